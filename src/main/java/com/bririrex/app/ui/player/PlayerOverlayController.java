/*
 * Base class for overlays on the player screen. It keeps a visible flag, switches the root view
 * between VISIBLE and GONE, hides itself after a delay through a handler message, and tells
 * listeners about each change. Subclasses bind their child views and define applyVisibility. show
 * means showDelayed(0), which keeps the overlay up with no auto-hide. release cancels the timer,
 * drops listeners and hides a showing overlay.
 */
package com.bririrex.app.ui.player;

import android.os.Message;
import android.view.View;

import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.ui.activity.AbsActionbarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放界面上可见性的操作
 */
public abstract class PlayerOverlayController{
    public View view;
    protected AbsActionbarActivity activity;
    protected AbsMediaPlayer player;
    private boolean visible = false;
    private List<VisibilityListener> listeners = new ArrayList<PlayerOverlayController.VisibilityListener>();
    
    public PlayerOverlayController(AbsActionbarActivity activity, AbsMediaPlayer player, View view) {
        this.activity = activity;
        this.view = view;
        this.player = player;
    }
    
    protected abstract void bindView(View controlRoot);

    public abstract void applyVisibility(boolean visible);
    
    //绑定控件并直接隐藏，不通知监听者
    public void hideImmediately() {
        bindView(view);
        // The visible flag is not changed here, so isShowing can still return true after this
        // call.
        setViewVisible(false);
    }
    
    public void setPlayer(AbsMediaPlayer player) {
        this.player = player;
    }
    
    public void show(){
        showDelayed(0);
    }
    
    //将要显示
    public void onShow(){
    }
    //已经显示
    public void onShown(){
    	
    }
    
    public void showDelayed(int delay) {
        // onShow runs before the flag and the view change; onShown runs after the auto-hide timer
        // has been set.
        onShow();
        visible = true;
        setViewVisible(true);
        // A delay of 0 means the overlay stays up with no auto-hide. Either way an already pending
        // auto-hide is removed; any other delay replaces it.
        hideHandler.removeMessages(HIDE_MSG);
        if (delay != 0) {
            hideHandler.sendMessageDelayed(hideHandler.obtainMessage(HIDE_MSG), delay);
        }
        
        onShown();
        
        for (VisibilityListener l : listeners) {
            l.onVisibilityChanged(true);
        }
    }
    
    public boolean isShowing() {
        return visible;
    }
    
    public boolean isEnabled() {
        return true;
    }
    
    /**
     * applyVisibility receives the immediately flag. The flag is cleared only after the listeners
     * run, so a listener that calls isShowing still gets true.
     */
    public void hide(boolean immediately) {
        applyVisibility(immediately);
        setViewVisible(false);
        for (VisibilityListener l : listeners) {
            l.onVisibilityChanged(false);
        }
        visible = false;
    }
    
    public boolean hideWithCallback(boolean immediately, Converter cb) {
        hide(immediately);
        if (cb != null) {
            // The callback always receives false, and the method always returns true.
            cb.convert(false);
        }
        return true;
    }
    
    protected void setViewVisible(boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
    
    private static final int HIDE_MSG = 1;
    
    private WeakHandler<PlayerOverlayController> hideHandler = new WeakHandler<PlayerOverlayController>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_MSG:
                    // An auto-hide calls hide(false), so it is never immediate.
                    PlayerOverlayController.this.hide(false);
                    break;
                
                default:
                    break;
            }
        }
    };
    
    public void addListener(VisibilityListener listener) {
        listeners.add(listener);
    }

    
    public void release() {
        hideHandler.removeMessages(HIDE_MSG);
        hideHandler.clearMessages();
        // Listeners are cleared before the final hide, so that hide notifies no one.
        listeners.clear();
        if(isShowing()){
            hide(false);
        }
    }

    public interface VisibilityListener {
        public void onVisibilityChanged(boolean visible);
    }
}
