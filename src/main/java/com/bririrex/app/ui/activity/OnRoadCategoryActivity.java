/*
 * Shows an OnRoadCategoryView for the category chosen in OnRoadFramgent. It takes the type, the
 * top list and the title from that fragment's static holder, then forwards the activity's
 * lifecycle, result and save-state calls to the view.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.ui.fragment.OnRoadFramgent;
import com.bririrex.app.ui.handlerview.OnRoadCategoryView;

import java.util.ArrayList;

public class OnRoadCategoryActivity extends AbsActionbarActivity{
    private ActionBar actionBar;
    private OnRoadCategoryView categoryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        // Without a holder the view gets type -1 and a null top list, and the action bar title is
        // left as it is.
        int type = -1;
        ArrayList<Resfrag> topResFrag = null;
        if (OnRoadFramgent.holder!=null){
            type = OnRoadFramgent.holder.type;
            topResFrag = OnRoadFramgent.holder.topResFrag;
            // A null title hides the title area rather than showing an empty one.
            if (OnRoadFramgent.holder.title==null){
                actionBar.setDisplayShowTitleEnabled(false);
            }else {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(OnRoadFramgent.holder.title);
            }
        }
        categoryView = new OnRoadCategoryView(this, null, type, topResFrag);
        setContentView(categoryView);
        enableGestures(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home closes the screen; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each forwarding method below runs the superclass first, then the view.
        categoryView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        categoryView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        categoryView.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        categoryView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The view writes its own state into the same bundle.
        categoryView.saveState(bundle);
    }

    /**
     * This screen does not need a connected device.
     */
    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
}
