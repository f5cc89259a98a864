/*
 * Shows the cameras known to the SDK device manager as one header block for the current camera
 * plus a list of the remaining cameras, newest access first. onCreate attaches CameraListAdapter
 * to an empty list and then calls onDeviceConfirmed. That method copies the manager's list, drops
 * the entries the filter marks, sorts the rest, picks the header device and takes it out of the
 * list, fills the header and notifies the adapter. The adapter reads deviceList directly for every
 * row. The activity listens for device state only when the manager's list is non-empty,
 * unregisters in onDestroy, and onSuccess can only switch the header icon to offline.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device3.CommandCallback;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraListActivity extends AbsActionbarActivity  implements CommandCallback {
	/**
	 * Rows for CameraListAdapter; the header device is removed from it, so a filled header with an
	 * empty list is possible.
	 */
	private List<Device> deviceList = new ArrayList<Device>();
	private ListView listView;
	private CameraListAdapter adapter;
	
	private ImageView statusImage;
	private TextView nameText;
	private TextView versionText;
	private View snLayout;
	private TextView snText;
	private View realNameLayout;
	private TextView realNameText;
	private TextView realVersionText;
    private TextView  lastTimeText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.mine_camera_version_text);
		setContentView(R.layout.mine_camera_list_layout);
		listView = (ListView)this.findViewById(R.id.camera_list);
		statusImage = (ImageView) this.findViewById(R.id.camera_online_status_img);
		nameText = (TextView) this.findViewById(R.id.camera_name);
		versionText = (TextView)this.findViewById(R.id.camera_version);
		snLayout = this.findViewById(R.id.camera_sn_layout);
		snText = (TextView)this.findViewById(R.id.camera_sn_number);
		realNameLayout = this.findViewById(R.id.camera_real_name_layout);
		realNameText = (TextView) this.findViewById(R.id.camera_real_name);
		realVersionText = (TextView) this.findViewById(R.id.camera_real_version);
		lastTimeText = (TextView) findViewById(R.id.camera_item_last_time);
		
		// The adapter is attached while deviceList is still empty; the notifyDataSetChanged at the
		// end of onDeviceConfirmed makes it show the filled list.
		adapter = new CameraListAdapter();
		listView.setAdapter(adapter);
		onDeviceConfirmed();
	}
	
	private void onDeviceConfirmed() {
		// With no devices this returns before the listener is registered, so the header keeps its
		// layout defaults and the list stays empty.
		if (SdkCore.getInstance().deviceMgr.getDevList().isEmpty()) {
			return;
		}
		
		SdkCore.getInstance().deviceMgr.addDeviceStateListener(this);
		Device currentDevice = SdkCore.getInstance().deviceMgr.getCurConnectDev();
		Logger.info("CameraListActivity","deviceList size ="+SdkCore.getInstance().deviceMgr.getDevList().size());
		// Copying into the field means the removals below change only this screen's list, not the
		// manager's.
		deviceList.addAll(SdkCore.getInstance().deviceMgr.getDevList());
        // Filtered devices are collected first and removed after the loop, because removing inside
        // the for-each would throw ConcurrentModificationException.
        List<Device> deviceListWithFlag=new ArrayList<Device>();
        for (Device device : deviceList) {
            // The entries that stay are those that fail isVirtual() and have a non-empty ssid.
            if (device.isVirtual() || StringUtils.isEmpty(device.ssid)) {
                deviceListWithFlag.add(device);
            }
        }
        deviceList.removeAll(deviceListWithFlag);
        // If every device was filtered out, the header keeps its defaults, but the listener is
        // already registered.
        if (deviceList.size() == 0) {
            return;
        }
        CameraListActivity.sortByLastTime(deviceList);
		// The status icon is only set when the manager reports a current device; otherwise the
		// most recently accessed remaining device (index 0 after sorting) becomes the header and
		// the icon is left as laid out.
		if (currentDevice != null) {
			   if (!currentDevice.isConnected) {
			    	statusImage.setImageResource(R.drawable.mine_camera_list_offlin_img);
				}else {
		        	// A connected device gets the online icon only when this check also returns
		        	// true; otherwise it shows offline.
		        	boolean isRemoteConnectivity = SdkCore.getInstance().phoneMgr.networkManager.controller.checkCameraWifi(currentDevice.bssid, currentDevice.ssid,currentDevice.host);
					statusImage.setImageResource(isRemoteConnectivity ? 
							R.drawable.mine_camera_list_onlin_img : R.drawable.mine_camera_list_offlin_img);
				}
		} else {
			currentDevice = deviceList.get(0);
		}
		// A device with a parent is replaced by that parent in the header, after the icon was
		// already chosen from the original device's state.
		if(currentDevice.getParentDevice()!=null){
		    currentDevice =currentDevice.getParentDevice();
		}
		// Keeps the header device out of the rows; if it is not in the list, for example a parent
		// or a filtered device, nothing is removed.
		deviceList.remove(currentDevice);
		if (StringUtils.isEmpty(currentDevice.deviceName)) {
			nameText.setText(currentDevice.ssid);
		}else {
			nameText.setText(currentDevice.deviceName);
		}
		versionText.setText(currentDevice.version);
		if (!StringUtils.isEmpty(currentDevice.cameraNo)) {
			snLayout.setVisibility(View.VISIBLE);
			snText.setText(currentDevice.cameraNo);
		}
        // A zero access time is shown as the literal "0" rather than being formatted.
        if(currentDevice.lastAccessDate==0){
            lastTimeText.setText("0");
        }else{
            lastTimeText.setText(TimeUtils.formatDefault(currentDevice.lastAccessDate, true));
        }
		// Child details appear only when isChild() is true and a first child exists; the name
		// falls back to the child's model when its deviceName is empty.
		if (currentDevice.isChild()&&(currentDevice.getFirstChild())!=null) {
			realNameLayout.setVisibility(View.VISIBLE);
			if (StringUtils.isEmpty(currentDevice.getFirstChild().deviceName)) {
				realNameText.setText(currentDevice.getFirstChild().model);
			}else {
				realNameText.setText(currentDevice.getFirstChild().deviceName);
			}
			
			realVersionText.setText(currentDevice.getFirstChild().version);
		}
		adapter.notifyDataSetChanged();
	}
	
    /**
     * Sorts the given list in place and ignores a null list; a null element compares equal to
     * everything. Example: dates 300 and 100 give -1, so 300 comes first; equal dates give 0, and
     * the stable Collections.sort keeps their order.
     */
    public static void sortByLastTime(List<Device> list) {
        if (list != null) {
            Collections.sort(list, new Comparator<Device>() {
                // 按最后访问时间倒序
                @Override
                public int compare(Device lhs, Device rhs) {
                    int result = 0;
                    if (lhs != null && rhs != null) {
                        if (lhs.lastAccessDate > rhs.lastAccessDate) {
                            result = -1;
                        } else if (lhs.lastAccessDate < rhs.lastAccessDate) {
                            result = 1;
                        }
                    }
                    return result;
                }
            });
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		// The up/home button closes the screen; other items go to the base class.
		case android.R.id.home:
			this.finish();
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
	
	class CameraListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every optional part below is set both visible and gone; otherwise
		 * a reused row would keep the serial or child block of an earlier device.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CameraViewHolder holder = null;
			if (convertView == null) {
				holder = new CameraViewHolder();
				convertView = View.inflate(CameraListActivity.this, R.layout.mine_camera_list_item_layout, null);
				holder.nameText = (TextView) convertView.findViewById(R.id.camera_name);
				holder.versionText = (TextView)convertView.findViewById(R.id.camera_version);
				holder.lastTimeText = (TextView) convertView.findViewById(R.id.camera_item_last_time);
				holder.snLayout = convertView.findViewById(R.id.camera_sn_layout);
				holder.snText = (TextView)convertView.findViewById(R.id.camera_sn_number);				
				holder.realNameLayout = convertView.findViewById(R.id.camera_real_name_layout);
				holder.realNameText = (TextView) convertView.findViewById(R.id.camera_real_name);
				holder.realVersionText = (TextView) convertView.findViewById(R.id.camera_real_version);
				
				convertView.setTag(holder);
			}else {
				holder = (CameraViewHolder) convertView.getTag();
			}
			Device device = deviceList.get(position);
			if (StringUtils.isEmpty(device.deviceName)) {
				holder.nameText.setText(device.ssid);
			}else {
				holder.nameText.setText(device.deviceName);
			}
			holder.versionText.setText(device.version);
			if (!StringUtils.isEmpty(device.cameraNo)) {
				holder.snLayout.setVisibility(View.VISIBLE);
				holder.snText.setText(device.cameraNo);
			}else {
				holder.snLayout.setVisibility(View.GONE);
				holder.snText.setText("");
			}
          if(device.lastAccessDate==0){
              holder.lastTimeText.setText("0");
          }else{
              holder.lastTimeText.setText(TimeUtils.formatDefault(device.lastAccessDate, true));
          }
			if (device.isChild()&&(device.getFirstChild())!=null) {
				holder.realNameLayout.setVisibility(View.VISIBLE);
				if (StringUtils.isEmpty(device.getFirstChild().deviceName)) {
					holder.realNameText.setText(device.getFirstChild().model);
				}else {
					holder.realNameText.setText(device.getFirstChild().deviceName);
				}
				holder.realVersionText.setText(device.getFirstChild().version);
			}else {
				holder.realNameLayout.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	class CameraViewHolder{
		public TextView nameText;
		public TextView versionText;
		public TextView lastTimeText;
		public View snLayout;
		public TextView snText;
		public View realNameLayout;
		public TextView realNameText;
		public TextView realVersionText;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called even when onDeviceConfirmed returned before registering this listener.
		SdkCore.getInstance().deviceMgr.removeDeviceStateListener(this);
	}

	@Override
	public void onSuccess(Device device) {
	    // A null device is ignored, and a connected device leaves the icon unchanged, so this
	    // callback never restores the online icon.
	    if(device==null){
	        return ;
	    }
		if (!device.isConnected) {
			statusImage.setImageResource(R.drawable.mine_camera_list_offlin_img);
		}
		
	}

	@Override
	public void onFailure(Device device) {		
	}

	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}

}
