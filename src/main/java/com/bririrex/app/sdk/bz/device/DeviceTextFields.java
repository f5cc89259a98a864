/*
 * Holds one text entry: a type, a key, its value and extra text.
 */
package com.bririrex.app.sdk.bz.device;

public class DeviceTextFields {

    public String type; // 类型
    public String key; //关键字
    public String value; //对应的值
    public String extra;
}
