package cn.beecloud.async;

/** Stand-in for BeeCloud's result callback (no registry serves the SDK). */
public interface BCCallback {
    void done(BCResult result);
}
