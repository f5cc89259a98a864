package com.bririrex.app.sdk.bz.common;

/**
 * 网络检查的回调：检查过程中的状态、是否中断、提示标志，以及最终是否支持
 */
public interface NetworkChecker {
    /** 检查结束；supported为网络可用，currentIsTemp为当前连接是临时网络。返回true表示已处理 */
    boolean checkSupport(boolean supported, boolean currentIsTemp);

    void onStateChanged(int state);

    /** 返回true时终止检查 */
    boolean isInterrupted();

    void applyFlags(boolean shouldTipWaitting, boolean shouldTipResult);
}
