/*
 * Shows the common wait layout stretched to match the parent in both directions, registered with
 * BaseDialog under a timestamped tag.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.ViewGroup.LayoutParams;

import com.fennera.gazer.R;

public class WaitingFullDialog extends BaseDialog {
	
    private static String              dialogTag = "WaitingFullDialog_"+System.currentTimeMillis();
	
	
	public WaitingFullDialog(Context context) {
		super(context, dialogTag);
		setLayout(R.layout.common_wait_layout,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);	
		// Reassigned after super, so the next instance is built with a fresh timestamp while this
		// one keeps the earlier value.
		dialogTag = "WaitingFullDialog_"+System.currentTimeMillis();
	}


}
