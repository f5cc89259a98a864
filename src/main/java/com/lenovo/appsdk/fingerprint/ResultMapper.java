/*
 * Converts a UAF status code and an Operation into a ResultCode, and builds a table of message
 * strings keyed by ResultCode. toResult first tries a mapping specific to the operation for the
 * common outcomes. It then falls back to one shared mapping, so a status the operation branch does
 * not handle still gets a code. getMessages looks up each message in a Properties object, with a
 * default text for every key. The two static methods share no state and need no call order.
 */
package com.lenovo.appsdk.fingerprint;

import com.lenovo.appsdk.uaf.UafStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 异常返回码处理
 */
public class ResultMapper
{
    /**
     * Selects which family of ResultCode values toResult returns for the success, failure,
     * cancellation and no-match outcomes.
     */
    public enum Operation
    {
        REG, AUTH, DEREG;
    }

    /**
     * 结构码转换
     */
    public static ResultCode toResult(Operation operation, UafStatus.Code uafCode)
    {
        // Each branch handles only the outcomes it lists. An unlisted status leaves the inner
        // switch without returning and drops to the shared switch below; for example, REG with
        // UPDATE returns ResultCode.UPDATE. A null uafCode makes whichever switch runs throw
        // NullPointerException.
        if (Operation.REG == operation)
        {   // 注册操作
            switch (uafCode)
            {
            case SUCCESS:
                return ResultCode.REG_SUCCESS;
            case FAILED:
                return ResultCode.REG_FAILED;
            case CANCELED:
                return ResultCode.REG_CANCELED;
            case NO_MATCH:
                return ResultCode.REG_NO_MATCH;
            }
        }
        else if (Operation.AUTH == operation)
        {   // 认证操作
            // AUTH maps the same four outcomes as REG to its own codes; for example, AUTH with
            // NO_MATCH returns AUTH_NO_MATCH.
            switch (uafCode)
            {
            case SUCCESS:
                return ResultCode.AUTH_SUCCESS;
            case FAILED:
                return ResultCode.AUTH_FAILED;
            case CANCELED:
                return ResultCode.AUTH_CANCELED;
            case NO_MATCH:
                return ResultCode.AUTH_NO_MATCH;
            }
        }
        else if (Operation.DEREG == operation)
        {   // 注销操作
            // This branch maps only SUCCESS and FAILED. DEREG with CANCELED therefore ends up as
            // the generic ResultCode.CANCELED, and DEREG with NO_MATCH reaches the default and
            // becomes ResultCode.FAILED.
            switch (uafCode)
            {
            case SUCCESS:
                return ResultCode.DEREG_SUCCESS;
            case FAILED:
                return ResultCode.DEREG_FAILED;
            }
        }
        else
        {
            // The three Operation constants are all compared above, so this branch runs only when
            // operation is null, and it returns the generic SUCCESS, FAILED or CANCELED codes.
            switch (uafCode)
            {
            case SUCCESS:
                return ResultCode.SUCCESS;
            case FAILED:
                return ResultCode.FAILED;
            case CANCELED:
                return ResultCode.CANCELED;
            }
        }

        // This fallback covers statuses that map to the same code for every operation. Its
        // CANCELED case is reached only from the DEREG branch, because every other branch already
        // returns for CANCELED.
        switch (uafCode)
        {
        case CANCELED:
            return ResultCode.CANCELED;
        case UPDATE:
            return ResultCode.UPDATE;
        case NETWORK_TIMEOUT:
            return ResultCode.NETWORK_TIMEOUT;
        case INCORRECT_ORIGIN:
            return ResultCode.INCORRECT_ORIGIN;
        case NOT_COMPATIBLE:
            return ResultCode.NOT_COMPATIBLE;
        case APP_NOT_FOUND:
            return ResultCode.APP_NOT_FOUND;
        case TRANSACTION_ERROR:
            return ResultCode.TRANSACTION_ERROR;
        case TSI_ERROR:
            return ResultCode.TSI_ERROR;
        case WAIT_USER_ACTION:
            return ResultCode.WAIT_USER_ACTION;
        case PROTOCOL_ERROR:
            return ResultCode.PROTOCOL_ERROR;
        case INSECURE_TRANSPORT:
            return ResultCode.INSECURE_TRANSPORT;
        case NOT_INSTALLED:
            return ResultCode.NOT_INSTALLED;
        case INSTALLED:
            return ResultCode.INSTALLED;
        // Any status not named in either switch becomes a plain failure. This includes NO_MATCH
        // when the operation is DEREG or null.
        default:
            return ResultCode.FAILED;
        }
    }

    /**
     * 错误状态码提示信息
     */
    @SuppressWarnings("rawtypes")
    public static Map getMessages()
    {
        // Each lookup below calls getProperty with a default, so a key missing from these
        // properties yields the second argument instead of null.
        Properties resultMap = new Properties();
        // This is a raw map from ResultCode constants to message strings. The value 33 is only the
        // starting capacity, and the map grows as the entries below are added.
        Map messages = new HashMap(33);
        // Entries are put only when the properties hold at least one key; otherwise the map is
        // returned with no entries.
        if (resultMap.size() != 0)
        {
            // Each property name matches its ResultCode constant name, so a message is replaced by
            // supplying a property with that same name.
            messages.put(ResultCode.SUCCESS, resultMap.getProperty("SUCCESS", "\u951f\u7f34\u7678\u62f7"));
            messages.put(ResultCode.REG_SUCCESS, resultMap.getProperty("REG_SUCCESS", "\u951f\u65a4\u62f7\u901a\u951f\u7f34\u7678\u62f7"));
            messages.put(ResultCode.AUTH_SUCCESS, resultMap.getProperty("AUTH_SUCCESS", "\u951f\u65a4\u62f7\u8bc1\u951f\u7f34\u7678\u62f7"));
            messages.put(ResultCode.DEREG_SUCCESS, resultMap.getProperty("DEREG_SUCCESS", "\u951f\u622a\u95ed\u6210\u7678\u62f7"));
            messages.put(ResultCode.CHECK_SUCCESS, resultMap.getProperty("CHECK_SUCCESS", "\u951f\u65a4\u62f7\u951f\u7f34\u7678\u62f7"));
            messages.put(ResultCode.FAILED, resultMap.getProperty("FAILED", "\u5931\u951f\u65a4\u62f7"));
            messages.put(ResultCode.REG_FAILED, resultMap.getProperty("REG_FAILED", "\u951f\u65a4\u62f7\u901a\u951f\u7f34\u7678\u62f7"));
            messages.put(ResultCode.AUTH_FAILED, resultMap.getProperty("AUTH_FAILED", "\u951f\u65a4\u62f7\u8bc1\u5931\u951f\u6770\uff4f\u62f7\u951f\u65a4\u62f7\u786e\u951f\u65a4\u62f7\u6307\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u786e"));
            messages.put(ResultCode.DEREG_FAILED, resultMap.getProperty("DEREG_FAILED", "\u951f\u622a\u618b\u62f7\u5931\u951f\u65a4\u62f7"));
            messages.put(ResultCode.CHECK_FAILED, resultMap.getProperty("CHECK_FAILED", "\u951f\u65a4\u62f7\u951f\u7ede\u044d\u62f7\u951f\ufffd"));
            messages.put(ResultCode.CANCELED, resultMap.getProperty("CANCELED", "\u53d6\u951f\u65a4\u62f7"));
            messages.put(ResultCode.REG_CANCELED, resultMap.getProperty("REG_CANCELED", "\u951f\u65a4\u62f7\u901a\u5931\u951f\u65a4\u62f7"));
            messages.put(ResultCode.AUTH_CANCELED, resultMap.getProperty("AUTH_CANCELED", "\u951f\u65a4\u62f7\u8bc1\u5931\u951f\u65a4\u62f7"));
            messages.put(ResultCode.NO_MATCH, resultMap.getProperty("NO_MATCH", "\u951f\u65a4\u62f7\u5339\u951f\u65a4\u62f7"));
            messages.put(ResultCode.REG_NO_MATCH, resultMap.getProperty("REG_NO_MATCH", "\u951f\u77eb\u4f19\u62f7\u6ce8\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u606f\u951f\u7ed3\u4ea4\u951f\u65a4\u62f7\u951f\u65a4\u62f7"));
            messages.put(ResultCode.AUTH_NO_MATCH, resultMap.getProperty("AUTH_NO_MATCH", "\u6307\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u7f3a\u5931"));
            messages.put(ResultCode.INSTALLED, resultMap.getProperty("INSTALLED", "\u652f\u951f\u65a4\u62f7\u6307\u951f\u72e1\u51e4\u62f7\u951f\u65a4\u62f7"));
            messages.put(ResultCode.NOT_INSTALLED, resultMap.getProperty("NOT_INSTALLED", "\u951f\u65a4\u62f7\u652f\u951f\u65a4\u62f7\u6307\u951f\u72e1\u51e4\u62f7\u951f\u65a4\u62f7"));
            messages.put(ResultCode.NETWORK_TIMEOUT, resultMap.getProperty("NETWORK_TIMEOUT", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u72b6\u6001\u951f\u94f0\u5321\u62f7\u951f\u65a4\u62f7\u6307\u951f\u65a4\u62f7"));
            messages.put(ResultCode.APP_NOT_FOUND, resultMap.getProperty("APP_NOT_FOUND", "\u5e94\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u6743\u5931\u951f\u65a4\u62f7"));
            messages.put(ResultCode.NOT_INITFIDO, resultMap.getProperty("NOT_INITFIDO", "\u6307\u951f\u72e1\u51e4\u62f7\u951f\u4eca\u4e0d\u5321\u62f7\u951f\u65a4\u62f7"));
            messages.put(ResultCode.ERROR_FIDOCONFIG, resultMap.getProperty("ERROR_FIDOCONFIG", "\u6307\u951f\u72e1\u51e4\u62f7\u951f\u4eca\u4e0d\u5321\u62f7\u951f\u65a4\u62f7"));
            messages.put(ResultCode.NOT_SETFIDOCONFIG, resultMap.getProperty("NOT_SETFIDOCONFIG", ""));
            messages.put(ResultCode.NOT_PARAMERROR, resultMap.getProperty("NOT_PARAMERROR", "\u6307\u951f\u72e1\u51e4\u62f7\u951f\u4eca\u4e0d\u5321\u62f7\u951f\u65a4\u62f7"));
            messages.put(ResultCode.MFAS_RESPONSE_IS_NULL, resultMap.getProperty("MFAS_RESPONSE_IS_NULL", "\u6307\u951f\u72e1\u51e4\u62f7\u951f\u4eca\u4e0d\u5321\u62f7\u951f\u65a4\u62f7"));
            messages.put(ResultCode.PROTOCOL_ERROR, resultMap.getProperty("PROTOCOL_ERROR", "\u6307\u951f\u72e1\u51e4\u62f7\u951f\u4eca\u4e0d\u5321\u62f7\u951f\u65a4\u62f7"));
            messages.put(ResultCode.INCORRECT_ORIGIN, resultMap.getProperty("INCORRECT_ORIGIN", ""));
            messages.put(ResultCode.INCOMPLETE_INF, resultMap.getProperty("INCOMPLETE_INF", ""));
            messages.put(ResultCode.NOT_COMPATIBLE, resultMap.getProperty("NOT_COMPATIBLE", ""));
            messages.put(ResultCode.TRANSACTION_ERROR, resultMap.getProperty("TRANSACTION_ERROR", ""));
            messages.put(ResultCode.TSI_ERROR, resultMap.getProperty("TSI_ERROR", ""));
            messages.put(ResultCode.TOKENINFO_IS_NULL, resultMap.getProperty("TOKENINFO_IS_NULL", ""));
            messages.put(ResultCode.UPDATE, resultMap.getProperty("UPDATE", ""));
            messages.put(ResultCode.WAIT_USER_ACTION, resultMap.getProperty("WAIT_USER_ACTION", ""));
            messages.put(ResultCode.INSECURE_TRANSPORT, resultMap.getProperty("INSECURE_TRANSPORT", ""));
        }
        // A new map is built on every call, so a caller's changes to it don't reach later calls.
        return messages;
    }
}
