package cn.beecloud.async;

/** Stand-in for BeeCloud's result base type (no registry serves the SDK). */
public interface BCResult {
}
