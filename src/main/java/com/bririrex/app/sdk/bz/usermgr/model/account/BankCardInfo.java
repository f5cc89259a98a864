/*
 * Describes a bank card entry and looks up a bank's display name from its short key. The
 * key-to-name table is a static map shared by all instances and filled once from the bank_name XML
 * resource, using the SDK context. Both getBankName variants trigger that load before reading the
 * map.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.beltetix.app.sdk.R;

import java.util.HashMap;

public class BankCardInfo {

    private static String TAG = "BankCardInfo";

    @JsonIgnore
    private static boolean isLoaded;

    @JsonIgnore
    private static final HashMap<String, String> bankDic = new HashMap<String, String>();

    public BankCardInfo(String key) {
        this.key = key;
    }

    public BankCardInfo() {
    }

    public String key;//银行卡Randkey
    public boolean validated;
    public String bank;

    public String stat;
    public String[] messages;
    public String cardType;

    public String getBankName() {
        loadBankNamesInfo(SdkCore.getInstance().context);
        // Returns null when bank is null or not in the table, or when the table could not be
        // loaded because the context was null.
        return bankDic.get(bank);
    }

    @JsonIgnore
    public static String getBankName(String bankKey) {
        loadBankNamesInfo(SdkCore.getInstance().context);
        return bankDic.get(bankKey);
    }

    /**
     * 加载银行卡缩写与名称映射关系
     */
    public synchronized static void loadBankNamesInfo(Context context) {
        // A null context returns before isLoaded is set, so a later call can still load the table.
        if (context == null)
            return;

        if (isLoaded) {
            return;
        }
        bankDic.clear();
        XmlResourceParser xmlParser = context.getResources().getXml(R.xml.bank_name);

        // name and key are declared outside the loop, so a String tag that lacks one of the
        // attributes reuses the value from the previous tag.
        String name = "", key = "";
        try {
            while (xmlParser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xmlParser.getEventType() == XmlResourceParser.START_TAG) {
                    String tagName = xmlParser.getName();
                    if ("String".equalsIgnoreCase(tagName)) {
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            if ("name".equals(xmlParser.getAttributeName(i))) {
                                name = xmlParser.getAttributeValue(i);
                            } else if ("key".equals(xmlParser.getAttributeName(i))) {
                                key = xmlParser.getAttributeValue(i);
                            }
                        }
                        bankDic.put(key, name);
                    }
                }
                xmlParser.next();
            }
        } catch (Exception e) {
            Logger.exception(TAG, e);
        } finally {
            if (xmlParser != null) {
                xmlParser.close();
            }
        }
        // The flag is set even if parsing threw, so a partly filled table is kept and no reload is
        // attempted.
        isLoaded = true;
    }
}
