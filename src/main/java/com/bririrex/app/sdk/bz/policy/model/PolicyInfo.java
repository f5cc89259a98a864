/*
 * Privacy terms record pairing a terms code with the link to the terms text. Both are set by the
 * constructor and are public.
 */
package com.bririrex.app.sdk.bz.policy.model;

/**
 * Class Name: PolicyInfo
 * Description: 隐私条款实体对象
 */
public class PolicyInfo {

    public String termsCode;
    /**
     * 隐私条款地址
     */
    public String termsLink;

    public PolicyInfo(String termsCode, String termsLink) {
        this.termsCode = termsCode;
        this.termsLink = termsLink;
    }
    
    @Override
    public String toString() {
        return "PolicyInfo{" +
                "termscode='" + termsCode + '\'' +
                ", termslink='" + termsLink + '\'' +
                '}';
    }
}
