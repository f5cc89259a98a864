/*
 * Holds one UUID row; new instances start with id -1000, empty strings and status 1.
 */
package com.bririrex.app.sdk.uuid.model;

public class UuidInfo{
    public int id = -1000;
    public String uuid = "";
    public String bindMac = "";
    public int status = 1;

    public UuidInfo(){
    }

    public UuidInfo(String uuid){
        this.uuid = uuid;
    }
}
