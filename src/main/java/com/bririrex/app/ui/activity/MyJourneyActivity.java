/*
 * Hosts MyJourneyFragment in the fl_my_journey container. At creation it uploads pending tracks if
 * the internet is connected, and it gives the fragment first say on back presses. journeyFragment
 * is assigned only in onAttachedToWindow, so onBackPressed depends on that having run first.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.paiyouq.track.MotionTrackManager;
import com.bririrex.app.ui.fragment.MyJourneyFragment;

public class MyJourneyActivity extends AbsActionbarActivity {

    private MyJourneyFragment journeyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_journey);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The upload is only started when connected. Otherwise the pending tracks are left for a
        // later run.
        if(networkManager.isInternetConnected()){
            MotionTrackManager.init().uploadPendingTracks();
        }
    }

    /**
     * The fragment drops the tracks that load while it is not shown, so it is added once the
     * window that shows it is there.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        journeyFragment = new MyJourneyFragment();
        // Using replace means that each attach swaps in a fresh fragment instead of stacking one
        // on top of another.
        fragmentTransaction.replace(R.id.fl_my_journey, journeyFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected boolean isDeviceConnectionRequired(){
        return false;
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the fragment returns false, that is, when it did not
        // consume the back press itself.
        if(!journeyFragment.onBackPressed()){
            super.onBackPressed();
        }
    }
}
