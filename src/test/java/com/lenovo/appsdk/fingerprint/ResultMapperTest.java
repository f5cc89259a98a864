package com.lenovo.appsdk.fingerprint;

import static org.junit.Assert.assertEquals;

import com.lenovo.appsdk.fingerprint.ResultMapper.Operation;
import com.lenovo.appsdk.uaf.UafStatus.Code;

import org.junit.Test;

/** Fingerprint (UAF) outcomes turned into the app's result codes per operation. */
public class ResultMapperTest {

    @Test
    public void operationCodesComeFirstThenTheSharedMapping() {
        assertEquals(ResultCode.REG_SUCCESS, ResultMapper.toResult(Operation.REG, Code.SUCCESS));
        assertEquals(ResultCode.AUTH_NO_MATCH, ResultMapper.toResult(Operation.AUTH, Code.NO_MATCH));
        // deregistration has no own cancel or no-match result
        assertEquals(ResultCode.CANCELED, ResultMapper.toResult(Operation.DEREG, Code.CANCELED));
        assertEquals(ResultCode.FAILED, ResultMapper.toResult(Operation.DEREG, Code.NO_MATCH));
        assertEquals(ResultCode.PROTOCOL_ERROR, ResultMapper.toResult(Operation.REG, Code.PROTOCOL_ERROR));
        assertEquals(ResultCode.SUCCESS, ResultMapper.toResult(null, Code.SUCCESS));
    }
}
