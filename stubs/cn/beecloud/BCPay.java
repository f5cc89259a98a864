package cn.beecloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.beecloud.async.BCCallback;
import cn.beecloud.entity.BCPayResult;

import java.util.Map;

/**
 * Stand-in for BeeCloud's BCPay (WeChat Pay / Alipay through BeeCloud; no registry serves it).
 * No payment app is here, so WeChat Pay is not available and every payment request answers,
 * on the main thread, with a result that is not paid (FAIL, "no payment channel"), unless a
 * test has chosen the answer through {@link #testResult}.
 */
public class BCPay {
    /** The answer to the next payments; only tests set it. null: not paid. */
    static BCPayResult testResult;
    private static BCPay instance;
    private static String wechatAppId;

    public static synchronized BCPay getInstance(Context context) {
        if (instance == null) {
            instance = new BCPay();
        }
        return instance;
    }

    public static void initWechatPay(Context context, String appId) {
        wechatAppId = appId;
    }

    public static boolean isWXAppInstalledAndSupported() {
        return false;
    }

    public static boolean isWXPaySupported() {
        return false;
    }

    public void reqWXPaymentAsync(String title, Integer totalFee, String billNum, Map<String, String> optional, BCCallback callback) {
        answer(callback);
    }

    public void reqAliPaymentAsync(String title, Integer totalFee, String billNum, Map<String, String> optional, BCCallback callback) {
        answer(callback);
    }

    private static void answer(final BCCallback callback) {
        final BCPayResult result = testResult != null ? testResult
                : new BCPayResult(BCPayResult.RESULT_FAIL, BCPayResult.APP_INTERNAL_ERR_CODE, BCPayResult.FAIL_NO_CHANNEL, "no payment channel on this device");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(result);
                }
            }
        });
    }
}
