/*
 * Base for work aimed at a device and identified by an id. Subclasses react to each stage of a
 * DownloadProgress: added, removed, updated, finished or failed.
 */
package com.bririrex.app.sdk.bz.task;

import com.bririrex.app.sdk.bz.cache.model.DownloadProgress;
import com.bririrex.app.sdk.bz.device.Device;

public abstract class Task {
    public Device target;

    public int id;

    public Task() {
        // No device and id -1 until a subclass or caller sets them.
        this(null, -1);
    }
    
    public Task(Device target, int id) {
        this.target = target;
        this.id = id;
    }

    public abstract void onAdded(DownloadProgress progress);

    public abstract void onRemoved(DownloadProgress progress);

    public abstract void onUpdated(DownloadProgress progress);

    public abstract void onFinished(DownloadProgress progress);

    public abstract void onFailed(DownloadProgress progress);
}
