package com.bririrex.app.sdk.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * 封装一种弱引用的Android Handler
 */
public abstract class WeakHandler<T> extends Handler {
    HashSet<Integer> messageCodes = new HashSet<Integer>();
    private WeakReference<T> targetRef;

    /** 持有要被托管的弱引用对象 */
    public WeakHandler(T target) {
        this.targetRef = new WeakReference<T>(target);
    }

    /** 获取当前Handler实际操作的对象 */
    public T getOwner() {
        // Returns null once the owner has been collected; callers must check for that.
        return targetRef.get();
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        // Codes are recorded on both send and dispatch; the set only grows and is a plain HashSet,
        // so every access to it is made while holding its own lock.
        synchronized (this.messageCodes) {
            this.messageCodes.add(msg.what);
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    @Override
    public void dispatchMessage(Message msg) {
        synchronized (this.messageCodes) {
            this.messageCodes.add(msg.what);
        }
        super.dispatchMessage(msg);
    }

    /** 清除当前Handler包含的所有消息 */
    public void clearMessages() {
        // Code 0 is always removed, even if it was never recorded.
        removeMessages(0);
        synchronized (messageCodes) {
            for (Integer what : messageCodes) {
                removeMessages(what);
            }
        }
    }
}
