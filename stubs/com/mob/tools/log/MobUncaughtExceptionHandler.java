package com.mob.tools.log;

/**
 * Stand-in for MobTech's crash handler (part of MobSDK; no registry serves it). This stand-in
 * installs no handler and keeps no log, so turning them off changes nothing.
 */
public class MobUncaughtExceptionHandler {
    public static void disable() {
    }

    public static void closeLog() {
    }
}
