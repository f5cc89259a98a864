package com.bririrex.app.sdk.bz.res.model;

import com.bririrex.app.sdk.bz.cache.model.AlbumRegistry;
import com.bririrex.app.sdk.bz.device.Device;

/**
 * Key of a device's file list as the file list screen takes it ("file_list_key"): the album id
 * registered for the device's root device.
 */
public class ResListKeys {

    public static int getListKey(Device device) {
        return AlbumRegistry.getIdByFile(device.getRootDevice());
    }
}
