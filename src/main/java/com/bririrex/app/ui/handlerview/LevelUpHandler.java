/*
 * Shows a level-up popup: the constructor inflates the dialog layout, wraps it in a PopupDialog
 * without its background and sets this handler as click listener on the close icon and the
 * new-privilege text. Callers pick the large icon with setLevel and then call show, and a tap on
 * either view dismisses the dialog.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.ui.widget.dialog.PopupDialog;

public class LevelUpHandler extends AbsHandlerView implements View.OnClickListener{
	private PopupDialog dialog;
	private View dialogView;
	private ImageView closeButton;
	private ImageView levelIcon;
	private TextView newPrivilegeText;
	private Activity activity;
	
	private int level;

	public LevelUpHandler(Activity activity) {
		super(activity);
		this.activity = activity;
		
		dialogView = View.inflate(activity,
                R.layout.level_up_dialog, null);
		closeButton = (ImageView) dialogView.findViewById(R.id.dialog_close);
		levelIcon = (ImageView) dialogView.findViewById(R.id.level_icon);
		newPrivilegeText = (TextView) dialogView.findViewById(R.id.level_new_privilege);
		dialog = new PopupDialog(activity,dialogView);
		dialog.applyBackground(false);
		// Runs last because it needs closeButton and newPrivilegeText already found in dialogView.
		bindListeners();
	}
	private void bindListeners(){
		closeButton.setOnClickListener(this);
		newPrivilegeText.setOnClickListener(this);
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onCreate(Bundle savedState) {
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

	/**
	 * Levels 1 to 10 each get their own large icon, and any other value, such as 0, a negative
	 * number or 11, falls back to the level 1 icon. The icon is set on the view at once, so
	 * calling this before show is enough.
	 */
	public void setLevel(int level){
		this.level = level;
		switch (level) {
		case 1:
			levelIcon.setImageResource(R.drawable.icon_big_level1);
			break;
		case 2:
			levelIcon.setImageResource(R.drawable.icon_big_level2);
			break;
		case 3:
			levelIcon.setImageResource(R.drawable.icon_big_level3);
			break;
		case 4:
			levelIcon.setImageResource(R.drawable.icon_big_level4);
			break;
		case 5:
			levelIcon.setImageResource(R.drawable.icon_big_level5);
			break;
		case 6:
			levelIcon.setImageResource(R.drawable.icon_big_level6);
			break;
		case 7:
			levelIcon.setImageResource(R.drawable.icon_big_level7);
			break;
		case 8:
			levelIcon.setImageResource(R.drawable.icon_big_level8);
			break;
		case 9:
			levelIcon.setImageResource(R.drawable.icon_big_level9);
			break;
		case 10:
			levelIcon.setImageResource(R.drawable.icon_big_level10);
			break;

		default:
			levelIcon.setImageResource(R.drawable.icon_big_level1);
			break;
		}
	}
	
	public boolean isShowing() {
		if (dialog != null) {
			return dialog.isShowing();
		}
		return false;
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Uses the dialog's delayed show rather than an immediate one.
	 */
	public void show() {

		if (dialog != null) {
			dialog.showDelayed();
		}
	}

	@Override
	public void onClick(View v) {
		// The close icon and the privilege text both only dismiss the dialog. Taps on any other
		// view are ignored.
		switch (v.getId()) {
		case R.id.dialog_close:
			dialog.dismiss();
			break;
		case R.id.level_new_privilege:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

}
