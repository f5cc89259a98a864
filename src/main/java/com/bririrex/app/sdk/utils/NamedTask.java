/*
 * Runnable base class that wraps a subclass's execute in start and end debug logs. Any Exception
 * is logged and passed to onError, and onFinish runs after that either way; submit and launch both
 * hand the task to the shared ThreadPoolManager.
 */
package com.bririrex.app.sdk.utils;

public abstract class NamedTask implements Runnable {
    ///不允许设置name，外部new NamedTask("xxx");记得这么设置任务名，这样任务在执行时必须为该任务设置有意义的任务名
    private String name = "VRunnable";

    public NamedTask(String name) {
        this.name = name;
    }

    public String getName() {
        // Concatenating with an empty string turns a null name into the text null instead of
        // returning null.
        return "" + name;
    }

    @Override
    public void run() {
        Logger.debug(name, "runnable  is start.");
        try {
            execute();
        } catch (Exception e) {
            Logger.error(name, e);
            onError(e);
        }
        onFinish();
        Logger.debug(name, "runnable  is end.");
    }

    protected void onError(Exception e){};

    protected void onFinish(){};

    public abstract void execute();

    public void submit() {
        ThreadPoolManager.submitTask(this);
    }

    public void launch() {
        submit();
    }

}
