/*
 * Holds a camera configuration as a byte buffer, 256 bytes unless replaced by decoded data. The
 * setters write single bytes at fixed offsets: code rate at 0, microphone state at 1 and access
 * state at 4. The buffer moves to and from text as Base64.
 */
package com.bririrex.app.sdk.bz.vod.model;

import android.util.Base64;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.Serializable;

public class VodCamConfInfo implements Serializable {

    private static final long serialVersionUID = -701921610279054097L;
    public static int CODE_RATE_1M = 1;
    public static int CODE_RATE_500K = 2;
    public static int CODE_RATE_300K = 3;

    public static int MIC_CLOSE     = 0;
    public static int MIC_OPEN      = 1;

    public static int ASSECE_PRIVATE    =   0;
    public static int ASSECE_PUBLIC        =   2;  //对所有有权限的可见
    public static int ASSECE_STORAGE     =   3;  //对存储卡可见
    public static int ASSECE_PUBLIC_AND_STORAGE     =   4;  //对存储卡 和分享链接可见

    public byte[] conf;

    public VodCamConfInfo(){
        conf = new byte[256];
    }

    public VodCamConfInfo(String base64) {
        conf = new byte[256];
        if (!StringUtils.isEmpty(base64)) {
            Logger.debug("VodCamConfInfo", "ecode conf:" + base64);
            // The decoded array replaces the 256-byte buffer and keeps the decoded length. If it
            // is shorter than 5 bytes, the setters index past its end.
            conf = Base64.decode(base64.getBytes(), Base64.DEFAULT);
            Logger.debug("VodCamConfInfo", "decode conf:" + new String(conf));
        }
    }

    public void setCodeRate(int rate){
        // The (byte) cast keeps only the low 8 bits. The declared rate values 1 to 3 fit.
        conf[0] = (byte)rate;
    }

    public void setMicState(int state){
        conf[1] = (byte)state;
    }

    public void setAssecceState(int state){
        conf[4] = (byte)state;
    }

    public String getBase64String(){
        // Base64.DEFAULT wraps lines at 76 characters, so 256 bytes become several lines of text.
        return Base64.encodeToString(conf, Base64.DEFAULT);
    }
}
