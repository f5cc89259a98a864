/*
 * Supplies no-op defaults for three CapabilityBase hooks, reporting unsupported and ignoring
 * levels; applyFlags remains for subclasses.
 */
package com.bririrex.app.sdk.bz.hardware;

public abstract class AbstractCapability extends CapabilityBase {

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void applyLevel(int level) {

    }

    @Override
    public boolean checkSupport(boolean includeSystem, boolean outputLog) {
        return false;
    }
}
