/*
 * Adapts a TokenSupplier to the SDK's federation-credential provider, which the SDK calls to
 * obtain STS credentials for each client.
 */
package com.beltetix.upload.aliyun;

import android.util.Log;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从 TokenSupplier 提供的 STS JSON 中解析临时凭证。
 */
public class StsCredentialProvider extends OSSFederationCredentialProvider {

  private TokenSupplier tokenSupplier;

  public StsCredentialProvider(TokenSupplier tokenSupplier) {
    this.tokenSupplier = tokenSupplier;
  }

  @Override
  public OSSFederationToken getFederationToken() {
    Log.v("STSGetter", "getFederationToken");
    String j = "";
    if (tokenSupplier != null) {
      // The supplier must return a String; any other type fails this cast with ClassCastException.
      j = (String) tokenSupplier.getStsJson();
    }
    OSSFederationToken t = null;
    try {
      // All four keys are required. Malformed JSON, a missing supplier or any missing key is
      // logged, and null is returned instead of a token.
      JSONObject json = new JSONObject(j);
      String ak = json.getString("AccessKeyId");
      String sk = json.getString("AccessKeySecret");
      String st = json.getString("SecurityToken");
      String expiration = json.getString("Expiration");
      t = new OSSFederationToken(ak, sk, st, expiration);
    } catch (JSONException e) {
      Log.e("STSGetter", e.toString());
    }
    return t;
  }
}
