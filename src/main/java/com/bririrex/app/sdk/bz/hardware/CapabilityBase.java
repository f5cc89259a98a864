/*
 * Keeps a plain stored level next to abstract hooks for applying a level, reporting support and
 * applying two flags; setLevel only stores and does not call applyLevel.
 */
package com.bririrex.app.sdk.bz.hardware;

public abstract class CapabilityBase {
    private int level;

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public abstract void applyLevel(int level);

    public abstract boolean isSupported();

    public abstract boolean checkSupport(boolean includeSystem, boolean outputLog);

    public abstract void applyFlags(boolean includeSystem, boolean outputLog);
}
