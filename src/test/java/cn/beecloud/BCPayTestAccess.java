package cn.beecloud;

import cn.beecloud.entity.BCPayResult;

/** Test-only: lets a test choose the answer of the BeeCloud stand-in (null: not paid). */
public final class BCPayTestAccess {
    private BCPayTestAccess() {
    }

    public static void answerWith(BCPayResult result) {
        BCPay.testResult = result;
    }
}
