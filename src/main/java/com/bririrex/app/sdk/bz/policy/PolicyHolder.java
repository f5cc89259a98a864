/*
 * Static holder for the accepted privacy policy version, the acceptance flag and the current
 * PolicyInfo. Every caller shares one copy, and nothing is stored beyond the process.
 */
package com.bririrex.app.sdk.bz.policy;

import com.bririrex.app.sdk.bz.policy.model.PolicyInfo;

/**
 * Class Name: PolicyHolder
 * Description: 用于暂存当前版本使用的协议信息
 */
public class PolicyHolder {
    // 隐私政策版本号
    public static String policyVersion;
    // 隐私政策是否接受
    public static boolean policyAccepted;

    private static PolicyInfo currentPolicy;

    public static PolicyInfo getCurrentPolicy() {
        return currentPolicy;
    }

    public static void setCurrentPolicy(PolicyInfo currentPolicy) {
        PolicyHolder.currentPolicy = currentPolicy;
    }
}
