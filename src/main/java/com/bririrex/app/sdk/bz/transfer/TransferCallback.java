/*
 * onTransferCreated fires once a shared location exists. onItemProcessed fires after every geocode
 * attempt, with a null location on failure.
 */
package com.bririrex.app.sdk.bz.transfer;

import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;

public abstract class TransferCallback {

    public abstract void onTransferCreated(VLocationInfo shared);

    public void onItemProcessed(VLatLng geoPoint, VLocationInfo location, ResObj resObj){}

    public abstract void onFinished();
}
