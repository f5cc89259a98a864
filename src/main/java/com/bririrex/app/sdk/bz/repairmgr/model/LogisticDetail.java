package com.bririrex.app.sdk.bz.repairmgr.model;

import java.io.Serializable;

/**
 * Where a device under repair is to be sent: the order code and the receiving address.
 */
public class LogisticDetail implements Serializable {
    private static final long serialVersionUID = 1L;
    public String code;
    public Address address;

    public static class Address implements Serializable {
        private static final long serialVersionUID = 1L;
        public String username;
        public String phone;
        public String address;
    }
}
