/*
 * Builds a placeholder page in code: a full-size FrameLayout holding one centred TextView with
 * fixed text. The page needs no login and has no title.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fennera.gazer.R;

public class ContactFramgent extends AbsFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pageName = getLocalizedString(R.string.main_fragment_contact);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout card2 = new FrameLayout(getActivity());
		card2.setLayoutParams(params);
        // Converts 8 dp to pixels using the screen density. For example, at density 2.0 this gives
        // 16 px.
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getAppResources().getDisplayMetrics());
        TextView text = new TextView(getActivity());
        // params is the same object already given to card2, so card2's layout params also carry
        // these margins.
        params.setMargins(padding, padding, padding, padding);
        text.setLayoutParams(params);
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER);
        text.setText("CARD 2");
        card2.addView(text);
        return card2;
	}

	@Override
	protected boolean isLoginRequired() {
		return false;
	}

	@Override
	public String getTitle() {
		return null;
	}
}
