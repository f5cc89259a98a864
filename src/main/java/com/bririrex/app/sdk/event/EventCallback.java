package com.bririrex.app.sdk.event;

/**
 * 事件回调：返回true表示事件已处理
 */
public interface EventCallback {
    boolean onEvent(int eventId, Object event);
}
