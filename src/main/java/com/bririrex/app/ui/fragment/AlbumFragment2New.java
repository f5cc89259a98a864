package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennera.gazer.R;

/**
 * The legacy album tab (GlobalConfig.usesLegacyAlbum()): the same lists and map, with an
 * edit button that turns the shown list's selection mode on and off. MainActivity reads
 * isEditMode and calls setEditMode(false) when back is pressed or the tab changes.
 */
public class AlbumFragment2New extends AlbumFragment {
    public boolean isEditMode;
    private ImageView editButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        editButton = (ImageView) root.findViewById(R.id.album_edit_btn);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(!isEditMode);
            }
        });
        return root;
    }

    public void setEditMode(boolean edit) {
        isEditMode = edit;
        if (edit) {
            currentDisplay().enterEditMode(null);
        } else {
            currentDisplay().exitEditMode();
        }
        editButton.setImageResource(edit ? R.drawable.comm_img_checkbox_full : R.drawable.comm_img_checkbox_empty_gray);
    }

    @Override
    protected void showMode(int newMode) {
        if (isEditMode) {
            setEditMode(false);
        }
        super.showMode(newMode);
    }

    @Override
    public boolean onBackPressed() {
        if (isEditMode) {
            setEditMode(false);
            return true;
        }
        return false;
    }
}
