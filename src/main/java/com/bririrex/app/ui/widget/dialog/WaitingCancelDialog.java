/*
 * A waiting dialog with a message and a cancel button. Its show, showFor and dismiss, plus the
 * text and button updates, may be called from any thread. Calls made off the main thread become
 * messages for a Handler bound to the looper of the thread that built the dialog, and that handler
 * then runs the BaseDialog method. Cancelling happens once: it disables the button, then runs the
 * onCancelled hook and dismisses.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;

public class WaitingCancelDialog extends BaseDialog {
	private TextView cancelButton;
	private TextView waitingText;
	private boolean  cancelled;
    private DisplayMetrics metrics;
    /**
     * Message codes: 0 sets the text, 1 sets the button's clickability, 2 dismisses, 3 shows, and
     * 4 shows for arg1.
     */
    private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				waitingText.setText((String)msg.obj);
				break;
			case 1:
				cancelButton.setClickable((Boolean)msg.obj);
				break;
			case 2:
				WaitingCancelDialog.super.dismiss();
				break;	
			case 3:
				log("waiting_cancel_dlg");
				WaitingCancelDialog.super.show();
				break;	
			case 4:
				log("waiting_cancel_dlg");
				WaitingCancelDialog.super.showFor(msg.arg1);
				break;	
			default:
				break;
			}
		}
    	
    };

	public WaitingCancelDialog(Context context, String waitingTxt) {
		super(context, "waiting_cancel_dlg");
		metrics = context.getResources().getDisplayMetrics();		
		View view = View.inflate(context, GlobalConfig.isBeltetixCar() ? R.layout.widget_dialog_waiting_cancel_car : R.layout.widget_dialog_waiting_cancel, null);
		// Portrait uses 60% of the width by 40% of the height, so 1080x1920 gives 648x768.
		// Landscape swaps the axes, giving the same 648x768 on 1920x1080, or 25% by 48% (480x518)
		// when GlobalConfig.isBeltetixCar() is true.
		int w = (int) (metrics.widthPixels * 0.6);
		int h = (int) (metrics.heightPixels * 0.4);
		if(metrics.widthPixels > metrics.heightPixels){
			w = (int) (metrics.heightPixels * 0.6);
			h = (int) (metrics.widthPixels * 0.4);
			if (GlobalConfig.isBeltetixCar()) {
				w = (int) (metrics.widthPixels * 0.25);
				h = (int) (metrics.heightPixels * 0.48);
			}
		}
		setContentView(view, new ViewGroup.LayoutParams(w, h));
		cancelButton = (TextView) findViewById(R.id.cancel_btn);
		waitingText = (TextView) findViewById(R.id.waitting_text);
		waitingText.setText(waitingTxt);
		bindCancelButton();
	}
   
	private void bindCancelButton() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               cancelWaiting();
			}

		});
	}
	
	/**
	 * Empty hook, for subclasses to override, that runs on the handler just before the dismiss.
	 */
	public void onCancelled() {
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	/**
	 * Always goes through the handler, even on the main thread, so the change applies after the
	 * current message finishes.
	 */
	public void setWaitingText(String text) {
		Message msg = handler.obtainMessage(0,text);
        handler.sendMessage(msg);
	}
	public void setCancelButtonEnabled(boolean isEnabled) {
		Message msg = handler.obtainMessage(1,Boolean.valueOf(isEnabled));
        handler.sendMessage(msg);
	}
	
	public void cancelWaiting() {
		// The flag makes repeated taps or calls run the cancellation only once.
		if (!cancelled) {
			cancelled = true;
			setCancelButtonEnabled(false);
			handler.post(new Runnable() {

				@Override
				public void run() {
					onCancelled();
					dismiss();
				}
				
			});
		}
	}
	@Override
	public void dismiss() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.dismiss();
		} else {
			Message msg = handler.obtainMessage(2);
	        handler.sendMessage(msg);
		}
	}
	@Override
	public void show() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			log("waiting_cancel_dlg");
			super.show();
		} else {
			Message msg = handler.obtainMessage(3);
	        handler.sendMessage(msg);
		}
	}
	
	@Override
	public void showFor(int displayDuration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			log("waiting_cancel_dlg");
			super.showFor(displayDuration);
		} else {
			Message msg = handler.obtainMessage(4);
			msg.arg1 = displayDuration;
	        handler.sendMessage(msg);
		}
	}
}
