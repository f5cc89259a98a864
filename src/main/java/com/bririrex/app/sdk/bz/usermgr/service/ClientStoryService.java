package com.bririrex.app.sdk.bz.usermgr.service;

import android.content.Context;

/**
 * The account's client-side story store; AccountService only creates it.
 */
public class ClientStoryService {
    private final Context context;

    public ClientStoryService(Context context) {
        this.context = context;
    }
}
