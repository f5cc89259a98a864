/*
 * A PopupWindow that always appears at the bottom of its activity's decor view and can dim the
 * activity window while it is open. Each show method is routed through requestShow, which posts a
 * message to a WeakHandler. The handler does the actual show, applies the dim and fires
 * ShowDismissCallback.onShow. The popup is its own dismiss listener, so onDismiss restores full
 * window alpha and fires ShowDismissCallback.onDismiss. Outside code sees show and dismiss only
 * through that callback.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.Logger;

public class BottomDialog extends PopupWindow implements PopupWindow.OnDismissListener{
    private Activity activity;
	private boolean dimBackground = false;
	private boolean alphaEnabled = true;
	private float dimAlpha = 0.5f;
	private ShowDismissCallback callback;
	private int gravity;
	/**
	 * Holds this dialog weakly and shows it from the message queue rather than inside the caller.
	 * The show is skipped if the popup is already showing, so two requests queued before it
	 * appears show it once.
	 */
	private WeakHandler<BottomDialog> handler = new WeakHandler<BottomDialog>(this){
		@Override
		public void handleMessage(Message msg) {
			boolean shown = false;
			try {
				switch (msg.what) {
				case 6688:
					if (!isShowing()) {
						View view = activity.getWindow().getDecorView();
						if(dimBackground)
							setBackgroundAlpha(dimAlpha);
						if (callback != null) {
							callback.onShow();
						}
		                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
						// Set just before showAtLocation, so the catch below runs the dismissal
						// cleanup only for a failure from the actual show call.
						shown = true;
						// Calls the superclass directly because this class's own showAtLocation
						// only reposts the request; anchor, gravity and offsets passed by callers
						// are ignored.
						BottomDialog.super.showAtLocation(view, Gravity.BOTTOM, 0, 0);
					}
					break;

				default:
					break;
				}
			} catch (Exception e) {
				Logger.debug("BottomDialog", "show failed: " + e);
				// A failed add leaves the popup marked as showing; dismiss clears that and calls
				// onDismiss.
				if (shown && isShowing()) {
					dismiss();
				} else if (shown) {
					onDismiss();
				}
			}
		};
	};
	private View contentView;

	/**
	 * Ignores the listener because the constructors install this object through super. Replacing
	 * it would stop onDismiss from restoring alpha and firing the callback.
	 */
	@Deprecated
	@Override
	public void setOnDismissListener(OnDismissListener onDismissListener) {
		
	}
	
	/**
	 * Dimming also makes outside touches active and supplies a background drawable when none is
	 * set. Turning dimming off removes the background entirely.
	 */
	public void setDimBackground(boolean isDim) {
		dimBackground = isDim;
		if (dimBackground) {
			setOutsideTouchable(true);
			if (getBackground() == null) {
				setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.comm_empty_inexist));
			}
		} else {
			setBackgroundDrawable(null);
		}
	}
	
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	/** Whether a touch outside the popup closes it; a PopupWindow needs a background for that. */
	public void setOutsideCancelable(boolean cancelable) {
		setOutsideTouchable(cancelable);
		setFocusable(cancelable);
		if (cancelable && getBackground() == null) {
			setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
		}
	}

	public void setMatchWidth(boolean match) {
		setWidth(match ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** The popup is always shown at the bottom edge; this records the gravity it uses. */
	public void setAlignBottom(boolean alignBottom) {
		if (alignBottom) setGravity(Gravity.BOTTOM);
	}
	
    public BottomDialog(Activity act, View contentView) {
		super();
		this.activity = act;
		setAnimationStyle(R.style.widget_dialog_bottom_style);
		setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(contentView);
		this.contentView = contentView;
		super.setOnDismissListener(this);
	}

    /**
     * When willHeightMatchParent is true, the popup fills the window height and no animation style
     * is set; when false, it matches the other constructor.
     */
    public BottomDialog(Activity act, View contentView, boolean willHeightMatchParent) {
        super();
        activity = act;
        if (willHeightMatchParent) {
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            setAnimationStyle(R.style.widget_dialog_bottom_style);
            setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setContentView(contentView);
        this.contentView = contentView;
        super.setOnDismissListener(this);
    }

    public void setAlphaEnabled(boolean enabled) {
		alphaEnabled = enabled;
	}
	
	/**
	 * Changes the alpha of the whole activity window, for example to 0.5 with the default
	 * dimAlpha. Does nothing when alphaEnabled is false, so the reset to 1 in onDismiss is skipped
	 * as well.
	 */
	private void setBackgroundAlpha(float bgAlpha) {
		Logger.debug("BottomDialog", "setBackgroundAlpha bgAlpha = " + bgAlpha);
		if (alphaEnabled) {
			android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.alpha = bgAlpha;
			activity.getWindow().setAttributes(lp);
		}
	}
	
	public void requestShow() {
		handler.sendEmptyMessage(6688);
	}
	@Override
	public void showAsDropDown(View anchor) {
	    requestShow();
	}
	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
	    requestShow();
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
	    requestShow();
	}	
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
    
    public void setCallback(ShowDismissCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onDismiss() {
		if (dimBackground) {
			setBackgroundAlpha(1f);
		}
		if (callback != null) {
			callback.onDismiss();
		}
	}
	
	public interface ShowDismissCallback{
		public void onShow();
		public void onDismiss();
	}
}
