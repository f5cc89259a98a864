package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fennera.gazer.R;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.handlerview.AlbumMapModeView;

/**
 * The main screen's album tab: the app's videos (-20) or pictures (-10) by day, chosen with the
 * album_select_modes spinner (0 = videos, 1 = pictures), and a map of the located pictures
 * (AlbumMapModeView) toggled with the map button.
 */
public class AlbumFragment extends AbsTabFragment {
    protected AlbumListDisplay videoDisplay;
    protected AlbumListDisplay pictureDisplay;
    protected AlbumMapModeView mapModeView;
    protected View rootView;
    protected int mode;
    private Bundle savedState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        savedState = savedInstanceState;
        rootView = inflater.inflate(R.layout.album_fragment_layout, container, false);
        bindRootView(rootView);
        videoDisplay = (AlbumListDisplay) rootView.findViewById(R.id.album_video_display);
        pictureDisplay = (AlbumListDisplay) rootView.findViewById(R.id.album_picture_display);
        videoDisplay.setContainer(getActivity(), this, savedInstanceState);
        pictureDisplay.setContainer(getActivity(), this, savedInstanceState);
        videoDisplay.initByFileType(-20);
        pictureDisplay.initByFileType(-10);
        Spinner spinner = (Spinner) rootView.findViewById(R.id.album_mode_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.album_select_modes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        rootView.findViewById(R.id.album_map_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMode(mode == 2 ? 0 : 2);
            }
        });
        showMode(0);
        return rootView;
    }

    /** 0 videos, 1 pictures, 2 map; the map view is built the first time it is shown. */
    protected void showMode(int newMode) {
        mode = newMode;
        if (mode == 2 && mapModeView == null) {
            mapModeView = (AlbumMapModeView) ((ViewStub) rootView.findViewById(R.id.album_map_stub)).inflate();
            mapModeView.setContainer((AbsActionbarActivity) getActivity(), this, savedState);
        }
        videoDisplay.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        pictureDisplay.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        if (mapModeView != null) {
            mapModeView.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        }
    }

    protected AlbumListDisplay currentDisplay() {
        return mode == 1 ? pictureDisplay : videoDisplay;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoDisplay != null) {
            videoDisplay.refresh();
            pictureDisplay.refresh();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (currentDisplay() != null && currentDisplay().isEditMode()) {
            currentDisplay().exitEditMode();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        if (videoDisplay != null) {
            videoDisplay.release();
            pictureDisplay.release();
        }
        if (mapModeView != null) {
            mapModeView.release();
        }
        super.onDestroyView();
    }

    @Override
    public String getTitle() {
        return getLocalizedString(R.string.main_fragment_album);
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }
}
