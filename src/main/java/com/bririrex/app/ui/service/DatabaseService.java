package com.bririrex.app.ui.service;

import android.content.Context;

import com.bririrex.app.sdk.provider.DdpDatabaseHelper;
import com.bririrex.app.sdk.utils.Logger;

/** Opens the app database once at start-up, so its tables are created or upgraded before screens query them. */
public class DatabaseService {
    public static void initDatabase(Context context) {
        DdpDatabaseHelper helper = new DdpDatabaseHelper(context.getApplicationContext());
        try {
            helper.getWritableDatabase();
        } catch (RuntimeException e) {
            Logger.log("DatabaseService", "initDatabase failed: " + e);
        } finally {
            helper.close();
        }
    }
}
