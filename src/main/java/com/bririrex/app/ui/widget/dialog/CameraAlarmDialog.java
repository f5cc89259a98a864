/*
 * A top-gravity dialog that summarizes incoming device alarm push messages. It lists at most the
 * first two and sends the user to PushMsgShowActivity on a row tap or the scan-more link. The
 * constructor copies the leading messages into alarmMsgs, builds the layout and binds
 * AlarmMsgAdapter to that copy. On dismiss, every message in the original list, not just the
 * displayed ones, is flagged as shown at the top and saved through the SDK push manager, and then
 * the list is cleared.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.utils.GeocodeUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.PushMsgShowActivity;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshAndSwipeMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CameraAlarmDialog extends BaseDialog implements View.OnClickListener{
	private int displayDuration = 5;
	private View contentView;
	private PullToRefreshAndSwipeMenu msgListView;
	private AlarmMsgAdapter adapter;
	private Context context;
	private List<VPushMsg> msgList;
	private List<VPushMsg> alarmMsgs = new ArrayList<VPushMsg>();
	private TextView scanMoreView;
	
	/**
	 * Copies only indices 0 and 1. With five messages alarmMsgs gets the first two, with one
	 * message it gets just that one, and an empty list leaves it empty.
	 */
	private void copyLeadingMessages() {
		int size = msgList.size();
		for (int i=0; i < size; i++) {
			if (i < 2) {
				alarmMsgs.add(msgList.get(i));
			}
		}
	}
	
	public CameraAlarmDialog(Context context, List<VPushMsg> msgs) {
		super(context, "camera_alarm_dlg");
		Logger.info("VDialog", msgs.toString());
		this.context = context;
		// Keeps the caller's list object itself, so the clear in dismiss empties the caller's list
		// too.
		this.msgList = msgs;
		copyLeadingMessages();
		Window window = getWindow();
		window.setGravity(Gravity.TOP);
		window.setWindowAnimations(R.style.dialog_style);
		contentView = getLayoutInflater().inflate(R.layout.camera_alarm_dlg, null);
		msgListView = (PullToRefreshAndSwipeMenu)contentView.findViewById(R.id.msg_lv);
		scanMoreView = (TextView)contentView.findViewById(R.id.scan_more);
		scanMoreView.setOnClickListener(this);
		DisplayMetrics dm = DisplayUtils.getDisplayMetrics(context);
		// Portrait uses the exact screen width in pixels, for example 1080 on a 1080x1920 screen,
		// while landscape matches the parent width. Height wraps the rows in both cases.
		if (dm.widthPixels < dm.heightPixels) {
			setDialogSize(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			setDialogSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		adapter = new AlarmMsgAdapter(context, alarmMsgs);
		msgListView.setAdapter(adapter);
		msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openAlarmList();
			}
			
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_more:
			openAlarmList();
			break;
		default:
			break;
		}
	}
	
    /**
     * Clear-top brings an existing PushMsgShowActivity forward instead of stacking another. The
     * dismiss that follows also marks and saves the messages.
     */
    private void openAlarmList() {
        Intent notificationIntent = new Intent(getContext(), PushMsgShowActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(notificationIntent);
        dismiss();
    }
    
	public void setDialogSize(int width, int height) {
		setContentView(contentView, new ViewGroup.LayoutParams(width, height));
	}
	
	/**
	 * Passes displayDuration (5) to BaseDialog.showFor, then enables cancelling by the back key
	 * and by touches outside the dialog.
	 */
	public void show() {
		super.showFor(displayDuration);
		this.setCancelable(true);
	    this.setCanceledOnTouchOutside(true);
	}
	
	public void dismiss() {
		super.dismiss();
		// Iterates msgList rather than alarmMsgs, so messages beyond the two displayed are flagged
		// as well.
		for (int i=0; i < msgList.size(); i++) {
		    VPushMsg vmsg = msgList.get(i);
		    //标记该消息已显示到顶部信息栏中
		    vmsg.msgIsShowTop = true;
		    SdkCore.getInstance().pushMgr.updateMsg(vmsg);
		}
		msgList.clear();
	}
	
	private static class AlarmItemHolder {
		public TextView titleView;
		public TextView tipView;
		public TextView locationView;
		public TextView timeView;
		public VNetworkImageView thumbView;
	}
	
	/**
	 * Row adapter over the copied list. getCount caps at two, matching what copyLeadingMessages
	 * keeps.
	 */
	private class AlarmMsgAdapter extends BaseAdapter {
		List<VPushMsg> msgs;
		private Context adapterContext;
		
		public AlarmMsgAdapter(Context context, List<VPushMsg> msgs) {
			super();
			this.msgs = msgs;
			this.adapterContext = context;
		}

		@Override
		public int getCount() {
			if (msgs.size() <= 2) {
				return msgs.size();
			}
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return msgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return msgs.get(position).msgId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlarmItemHolder holder = null;
			
			// Inflates a row and caches its child views in a holder on the first bind; recycled
			// rows reuse the holder from their tag.
			if (convertView == null) {
				convertView = View.inflate(adapterContext, R.layout.camera_alarm_msg_item, null);
				holder = new AlarmItemHolder();
				holder.thumbView = (VNetworkImageView) convertView.findViewById(R.id.msg_thumb_img_iv);
				holder.locationView = (TextView) convertView.findViewById(R.id.msg_location_tv);
				holder.timeView = (TextView) convertView.findViewById(R.id.msg_time_tv);
				holder.titleView = (TextView) convertView.findViewById(R.id.msg_title);
				holder.tipView = (TextView) convertView.findViewById(R.id.msg_tip_tv);
				convertView.setTag(holder);
			} else {
				holder = (AlarmItemHolder) convertView.getTag();
			}
			
			final AlarmItemHolder itemHolder = holder;
			
			final VPushMsg msg = msgs.get(position);
			// Hidden on every bind because only type 18 shows it, and a recycled row may still
			// have it visible.
			holder.tipView.setVisibility(View.GONE);
			
			// Type 4 rows read coordinates and time from the JSON in msg.extend. If that fails to
			// parse, an empty object is used, so optDouble yields NaN and optLong yields 0.
			if (msg.msgType == 4) {
				//停车碰撞
				holder.titleView.setText(context.getString(R.string.g4_dev_collide_alarm));
				holder.locationView.setVisibility(View.VISIBLE);
				holder.locationView.setText("");
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(msg.extend);
					// Caches the parsed object on the message; it is left unchanged when parsing
					// fails.
					msg.extentObj = jsonObject;
				} catch (Exception e) {
					jsonObject = new JSONObject();
				}
				holder.thumbView.setImageResource(R.drawable.device_parking_alarm_icon);
				String[] la_lo = new String[2];
				la_lo[0] = String.valueOf(jsonObject.optDouble("latitude"));
				la_lo[1] = String.valueOf(jsonObject.optDouble("longitude"));
				final double[] coords = CoordinateUtil.parseDms(la_lo, new double[2]);
				// Reverse geocoding runs off the UI thread. onPostExecute writes the address into
				// the holder captured at bind time, and a null result leaves the location text
				// blank.
				TaskExecutor.execute(new AsyncTask<Object, Void, VLocationInfo>() {

					@Override
					protected VLocationInfo doInBackground(Object... params) {
						return GeocodeUtils.geocode(new VLatLng(coords[0], coords[1], 0));
					}
					
					@Override
					protected void onPostExecute(VLocationInfo result) {
						showAddress(result);
					}
					
					protected void showAddress(VLocationInfo result) {
						if (result != null) {
							itemHolder.locationView.setText(adapterContext.getString(R.string.camera_alarm_location_tip)
									+ result.getFullAddress());
						}
					}
					
				});
				// Type 4 takes its time from the JSON "time" field, unlike the other types, which
				// use msgCreatTime.
				holder.timeView.setText(adapterContext.getString(R.string.camera_alarm_time_tip) + TimeUtils.formatDefault(jsonObject.optLong("time"), true));
			} else if (msg.msgType == 6) {
				//超温
				holder.thumbView.setImageResource(R.drawable.device_high_temperature_icon);
				holder.locationView.setVisibility(View.GONE);
				holder.titleView.setText(context.getString(R.string.g4_dev_high_temperature_alarm));
				holder.timeView.setText(adapterContext.getString(R.string.camera_alarm_time_tip) + TimeUtils.formatDefault(msg.msgCreatTime, true));
			} else if (msg.msgType == 8 || msg.msgType == 7) {
				//低电压
				holder.thumbView.setImageResource(R.drawable.vpush_msg_8_low_oltage);
				holder.locationView.setVisibility(View.GONE);
				holder.titleView.setText(context.getString(R.string.g4_dev_low_voltate_alarm));
				holder.timeView.setText(adapterContext.getString(R.string.camera_alarm_time_tip) + TimeUtils.formatDefault(msg.msgCreatTime, true));
			} else if (msg.msgType == 18) {
				holder.thumbView.setImageResource(
						msg.isSimActivite() ? R.drawable.sim_activate : R.drawable.sim_card_change);
				holder.locationView.setVisibility(View.GONE);
				holder.titleView.setText(context.getString(msg.isSimActivite() ? R.string.sim_activated : R.string.sim_card_change));
				holder.tipView.setVisibility(View.VISIBLE);
				holder.tipView.setText(context.getString(msg.isSimActivite() ? R.string.sim_activated_tip : R.string.sim_change_tip));
				holder.timeView.setText(adapterContext.getString(R.string.camera_alarm_time_tip)
						+ TimeUtils.formatDefault(msg.msgCreatTime, true));
			}

			
			return convertView;
		}
		
	}

}
