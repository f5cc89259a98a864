/*
 * Base class for services that route integer-keyed messages to registered MsgListener callbacks.
 * Subclasses supply the onStart, onStop and onRelease hooks. Callers add listeners with register
 * or registerWithPriority, push messages with dispatch, and remove listeners with the unregister
 * methods. Every method touches the listener table only while holding its monitor. Each per-ID
 * list stays sorted from highest to lowest priority, so dispatch visits listeners in that order.
 */
package com.bririrex.app.sdk.service;

import android.content.Context;

import com.bririrex.app.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 所有服务的基类
 */
public abstract class AbsService {

    /**
     * Replaced in init with the runtime class's simple name, so a LanguageMgr instance logs under
     * the tag LanguageMgr.
     */
    public String serviceName = "AbsService";

    /** 当前服务所依赖的上下文环境 */
    protected Context        context;
    /** 消息监听器 */
    private Map<Integer, List<Listener>> listeners;
    /** 等待中的消息数据，注册监听时若有对应数据会立即通知 */
    private Map<Integer, Object>         pendingData;

    public AbsService(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        serviceName = this.getClass().getSimpleName();
        listeners = new LinkedHashMap<Integer, List<Listener>>();
        pendingData = new LinkedHashMap<Integer, Object>();
    }

    public abstract void onStart();
    public abstract void onStop();
    public abstract void onRelease();

    public void register(int msgID, MsgListener l) {
        registerWithPriority(msgID, 0, l);
    }

    public void registerWithPriority(int msgID, int priority, MsgListener l) {
        if (l == null) return;
        synchronized (listeners) {
            List<Listener> ls = listeners.get(msgID);
            if (ls == null) {
                ls = new ArrayList<AbsService.Listener>();
                listeners.put(msgID, ls);
            }
            // A listener already present for this ID is not added again and keeps its first
            // priority. It still receives any pending data below.
            boolean registered = false;
            for (Listener listener : ls) {
                if (listener.listener.equals(l)) {
                    registered = true;
                    break;
                }
            }
            if (!registered) {
                Listener listener = new Listener(priority, l);
                ls.add(listener);
                // Collections.sort is stable and comparePriority ranks higher values first. So
                // adding a new 500 to listeners of 0 and 500 gives the old 500, the new 500, then
                // 0.
                Collections.sort(ls);
            }

            // 判断是否有请求在等待
            final Object data = pendingData.get(msgID);
            if (data != null) {
                l.onMessage(msgID, data);
            }
        }
    }


    public void dispatch(int msgID, Object msgData) {
        dispatch(msgID, msgData, true);
    }

    /**
     * With needResult true, delivery stops at the first listener whose onMessage returns true.
     * With false, every listener for the ID is called. Listeners run on the caller's thread while
     * the lock is held.
     */
    public void dispatch(int msgID, Object msgData, boolean needResult) {
        // Messages with this one ID are still delivered, just not logged.
        if (msgID != 721156) {
            Logger.d(serviceName, "IMsgArrival msgID: 0x" + Integer.toHexString(msgID) + "  msgData: " + msgData);
        }
        synchronized (listeners) {
            // 分发消息
            List<Listener> ls = listeners.get(msgID);
            if (ls != null) {
                boolean handle = false;
                for (Listener listener : ls) {
                    try {
                        handle = listener.listener.onMessage(msgID, msgData);
                    } catch (Exception e) {
                        Logger.logException(serviceName, e);
                    }
                    if (needResult && handle) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Matches by MsgListener.equals and removes at most one entry per ID. That is enough because
     * register never adds duplicates.
     */
    public void unregisterAll(MsgListener l) {
        if (l == null) return;
        synchronized (listeners) {
            for (Map.Entry<Integer, List<Listener>> en : listeners.entrySet()) {
                final List<Listener> ls = en.getValue();

                Iterator<Listener> iter = ls.iterator();
                Listener listener = null;
                while (iter.hasNext()) {
                    Listener next = iter.next();
                    if (next.listener.equals(l)) {
                        listener = next;
                        break;
                    }
                }
                // When nothing matched, listener is still null, and remove(null) leaves the list
                // unchanged because no null entries are ever added.
                ls.remove(listener);
            }
        }
    }

    public void unregister(int msgID, MsgListener l) {
        synchronized (listeners) {
            if (l == null || !listeners.containsKey(msgID)) return;
            List<Listener> ls = listeners.get(msgID);

            Iterator<Listener> iter = ls.iterator();
            Listener listener = null;
            while (iter.hasNext()) {
                Listener next = iter.next();
                if (next.listener.equals(l)) {
                    listener = next;
                    break;
                }
            }
            ls.remove(listener);
        }
    }

    private static class Listener implements Comparable {

        /**
         * Clamps priority into 0..1000, so -5 becomes 0 and 2000 becomes 1000.
         */
        public Listener(int priority, MsgListener l) {
            // 优先级限制在0~1000之间
            if (priority < 0) {
                priority = 0;
            } else if (priority > 1000) {
                priority = 1000;
            }
            this.priority = priority;
            listener = l;
        }

        public MsgListener listener;

        private int priority = 0;

        /**
         * 按优先级从高到低排序：
         * 1 --> 优先级低于rhs 0 --> 等于rhs -1 --> 高于rhs或rhs为null
         */
        public int comparePriority(Listener rhs) {
            if (rhs == null) return -1;
            return (rhs.priority > priority) ? 1 : ((rhs.priority >= priority) ? 0 : -1);
        }

        @Override
        public int compareTo(Object another) {
            return comparePriority((Listener) another);
        }

    }

}
