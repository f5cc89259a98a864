/*
 * Flips the public enabled flag on each toggle, then submits a background NamedTask that runs
 * logTest.
 */
package com.bririrex.app.ui.helper;

import com.bririrex.app.sdk.utils.NamedTask;

public class TestLogger {

    public static boolean enabled = true;

    public static void toggle() {
        enabled = !enabled;
        new NamedTask("TestLog") {
            @Override
            public void execute() {
                logTest();
            }
        }.submit();
    }

    private static void logTest() {
    }
}
