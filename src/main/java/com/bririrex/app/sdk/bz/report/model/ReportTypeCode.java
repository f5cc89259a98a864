/*
 * Converts between report type keys and codes, each method returning its argument unchanged.
 */
package com.bririrex.app.sdk.bz.report.model;

public class ReportTypeCode {

    public static int OTHER= 0;

    public static int getTypeCodeByKey(int key){
        return key;
    }

    public static int getKeyByTypeCode(int typeCode){
        return typeCode;
    }

}
