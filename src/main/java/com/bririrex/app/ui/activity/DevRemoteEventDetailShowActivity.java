/*
 * Shows the event history of one device. onCreate finds the device from the uuid and bssid intent
 * extras and stores it, together with the vod service, in static fields that the static
 * LoadEventsTask reads off the UI thread. A query starts only when onNetworkChanged reports a
 * connection, through startVerifyPhoneActivity. The task's handleResult switches between the data
 * layout and the empty view, passes the list to EventAdapter and fills the header time from the
 * first event. EventAdapter maps eventType 0 to 9 to a text and an icon.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.vod.model.DeviceEvent;
import com.bririrex.app.sdk.bz.vod.request.VodService;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.task.WeakAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DevRemoteEventDetailShowActivity extends InternetNeedActivity{
	/**
	 * Static so that the static nested task can reach it without an activity reference; it is
	 * shared by all instances, and the last onCreate sets it.
	 */
	private static VodService eventService;
	private TextView emptyView;
	private RelativeLayout dataLayout;
	private TextView lastPoweroffTimeText;
	private ListView eventListView;
	private EventAdapter eventAdapter;
	/**
	 * Static for the same reason as eventService; LoadEventsTask reads its devUuid when it runs.
	 */
	private static Device currentDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.g4_dev_all_state);
		setContentView(R.layout.activity_dev_remote_event_detail_show_layout);
		
		String uuid = getIntent().getStringExtra("extra_uuid");
		String bssid = getIntent().getStringExtra("extra_bssid");
		// The device is looked up by both extras together; the task later dereferences the result
		// without a null check.
		currentDevice = SdkCore.getInstance().deviceMgr.getDevByUuidAndBssid(uuid, bssid);
		eventService = SdkCore.getInstance().vodService;
		// Binds views and the adapter; this must happen before any LoadEventsTask result arrives,
		// because handleResult writes straight into these fields.
		checkAppInitialized();
		initData();
	}
	
	private void checkAppInitialized(){
		emptyView = (TextView) findViewById(R.id.tv_empty);
		dataLayout=(RelativeLayout) findViewById(R.id.data_layout);
		lastPoweroffTimeText = (TextView) findViewById(R.id.last_poweroff_time_tv);
		eventListView = (ListView) findViewById(R.id.data_lv);
		eventAdapter = new EventAdapter(this);
		
		View footerView = View.inflate(this, R.layout.dev_remote_event_detail_item_header_layout, null);
		// The header is added before setAdapter; on older Android versions ListView rejects
		// addHeaderView after an adapter is set.
		eventListView.addHeaderView(footerView);
		eventListView.setAdapter(eventAdapter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            // After finishing, control still falls through to the superclass, whose value is
	            // returned.
	            break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	private void startVerifyPhoneActivity(){
		// Each call queues a new task, so every reconnect starts a fresh query.
		TaskExecutor.execute(new LoadEventsTask(this));
	}
	
	private void initData(){
		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	protected void onNetworkChanged(boolean isConnected) {
		// Only a transition to connected triggers a load; a disconnect leaves the shown data as it
		// is.
		if (isConnected) {
			startVerifyPhoneActivity();
		}
	}
	
	 /**
	  * A static nested class, so it gets the device and service through the outer static fields
	  * and reaches the activity only through its base class.
	  */
	 static class LoadEventsTask extends WeakAsyncTask<DevRemoteEventDetailShowActivity> {
		public LoadEventsTask(DevRemoteEventDetailShowActivity activity) {
			super(activity);
		}

		@Override
		protected Object doInBackground(Object...params) {
			return queryEvents(params);
		}

		protected List<DeviceEvent> queryEvents(Object...params) {
			// Runs in doInBackground; the service returns the list that handleResult receives.
			return eventService.queryDeviceEvents(currentDevice.devUuid);
		}

		@Override
		protected void handleResult(Object result) {
			// getHost() serves here as the accessor that returns the activity.
			DevRemoteEventDetailShowActivity activity = getHost();
			List<DeviceEvent> events = (List<DeviceEvent>)result;
			// Assumes a non-null list; an empty list hides the data layout and shows the empty
			// text instead.
			if (events.size() !=0 ) {
				activity.dataLayout.setVisibility(View.VISIBLE);
				activity.emptyView.setVisibility(View.GONE);
				activity.eventAdapter.setEvents(events);
				// The header time comes from element 0; with three events, the header shows the
				// first one's time, formatted the same way as the rows.
				DeviceEvent lastEvent = events.get(0);
				activity.lastPoweroffTimeText.setText(activity.getString(R.string.g4_dev_last_poweroff_time,TimeUtils.formatDefault(lastEvent.time,true)));
			} else {
				activity.dataLayout.setVisibility(View.GONE);
				activity.emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	class EventAdapter extends BaseAdapter {
		private List<DeviceEvent> events=new ArrayList<DeviceEvent>();
		private Context context;
		
		public EventAdapter(Context context) {
			this.context = context;
		}
		
		/**
		 * A null list is ignored and the previous events stay; otherwise the list is kept by
		 * reference and the view is redrawn.
		 */
		public void setEvents(List<DeviceEvent> events) {
		    if (events == null) {
				return;
			}
		    this.events = events;
		    notifyDataSetChanged();
		}

		@Override
		public int getCount() {
		    return events.size();
		}
	
		@Override
		public Object getItem(int position) {
			return events.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EventViewHolder holder;
			if (convertView == null) {
				holder = new EventViewHolder();
				convertView = View.inflate(context, R.layout.dev_remote_event_list_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.event_icon);
				holder.timeText = (TextView) convertView.findViewById(R.id.event_time);
				holder.descriptionText = (TextView) convertView.findViewById(R.id.event_description);
				convertView.setTag(holder);
			} else {
				holder = (EventViewHolder) convertView.getTag();
			}
			
			// Positions here are adapter positions; the ListView handles the header row itself.
			DeviceEvent event = events.get(position);
			setEventIcon(event,holder);
			setEventDescription(event,holder);
			holder.timeText.setText(TimeUtils.formatDefault(event.time,true));
			
			return convertView;
		}

		private void setEventDescription(DeviceEvent event,EventViewHolder holder) {
			// Types 0 to 9 set a text; any other type clears the text, so a reused row does not
			// keep what it showed before.
			switch (event.eventType) {
			case 0:
				holder.descriptionText.setText(context.getString(R.string.g4_dev_event_offline));
				break;
			case 1:
				holder.descriptionText.setText(context.getString(R.string.g4_dev_event_noraml));
				break;
			case 2:
				holder.descriptionText.setText(context.getString(R.string.g4_dev_event_standy));
				break;
			case 3:
				holder.descriptionText.setText(context.getString(R.string.g4_dev_event_parking));
				break;
			case 4:
				holder.descriptionText.setText(context.getString(R.string.g4_dev_event_poweroff));
				break;
			case 5:
				holder.descriptionText.setText(context.getString(R.string.g4_dev_event_remote_collision));
				break;
			case 6:
				holder.descriptionText.setText(context.getString(R.string.g4_dev_enent_remote_link_cam));
				break;
			case 7:
				holder.descriptionText.setText(context.getString(R.string.g4_dev_event_remote_opt_parking));
				break;
			case 8:
				holder.descriptionText.setText(context.getString(R.string.g4_dev_event_remote_opt_standby));
				break;
			case 9:
				holder.descriptionText.setText(context.getString(R.string.g4_dev_event_high_temperature));
				break;
			default:
				holder.descriptionText.setText("");
				break;
			}
		}
		
		private void setEventIcon(DeviceEvent event,EventViewHolder holder) {
			// Several types share icons: 0, 2, 4 and 8 use the standby icon, and 3 and 7 use the
			// parking icon.
			switch (event.eventType) {
			case 0:
				holder.icon.setImageResource(R.drawable.device_event_standby_icon);
				break;
			case 1:
				holder.icon.setImageResource(R.drawable.device_event_normal_icon);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.device_event_standby_icon);
				break;
			case 3:
				holder.icon.setImageResource(R.drawable.device_event_parking_icon);
				break;
			case 4:
				holder.icon.setImageResource(R.drawable.device_event_standby_icon);
				break;
			case 5:
				holder.icon.setImageResource(R.drawable.device_event_collision_icon);
				break;
			case 6:
				holder.icon.setImageResource(R.drawable.device_event_remote_icon);
				break;
			case 7:
				holder.icon.setImageResource(R.drawable.device_event_parking_icon);
				break;
			case 8:
				holder.icon.setImageResource(R.drawable.device_event_standby_icon);
				break;
			case 9:
				holder.icon.setImageResource(R.drawable.device_event_high_temperatur_icon);
			default:
				break;
			}
		}
	}
	
	/**
	 * Cached in each row's tag by getView, so a reused row skips findViewById.
	 */
	class EventViewHolder{
		ImageView icon;
		TextView timeText;
		TextView descriptionText;
	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
}
