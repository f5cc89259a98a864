package com.bririrex.app.sdk.bz.report.config;

/**
 * Test values for violation payment, read from the local server config file (server_api_orderId,
 * server_api_payMoney); null when not set there.
 */
public class ViolationTestConfig {
    public static String testOrderId;
    public static String testPayMoney;
}
