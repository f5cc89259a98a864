/*
 * Shows the details of one push message and, when it has a link, opens what that link points to.
 * onCreate reads the VPushMsg and a jump-to-main flag from the intent extras. initViews inflates a
 * header into a pull-to-refresh list whose adapter has no rows, so all content lives in that
 * header. initData then fills in the date and text and shows the link row only when the message
 * has a link. Tapping the link row either fetches the linked story in the background and opens one
 * of two detail screens, or opens WebActivity with the link. When the flag is set, finish brings
 * MainActivity forward first.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkApplication;
import com.bririrex.app.sdk.bz.hardware.CapabilityBase;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.usermgr.ValueHolder;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshListView;

/**
 * 消息页
 */
public class PushMsgDetailActivity extends InternetNeedActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener<ListView>{
    private VPushMsg pushMsg;
    /**
     * Read from extra_jumpInto_main; false when the extra is absent.
     */
    private boolean jumpToMain = false;

    private ViewGroup headerView;
    
    private TextView commentNoTv, createDateTv;
    private CircleNetworkImageView userAvatar;
    private EmojiconTextView titleTv,desTitleTv,desAreaTv;
	private PullToRefreshListView refreshList;
	private PlaceholderAdapter adapter;
	private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_msg_detail_activity_detail);
        getSupportActionBar().setTitle(R.string.activity_title_paiu_detail);
        Bundle arguments = getIntent().getExtras();
        // The message arrives as a Serializable extra; every later method reads from this field.
        pushMsg = (VPushMsg) arguments.getSerializable("extra_vPushMsg");
        jumpToMain = arguments.getBoolean("extra_jumpInto_main", false);
        
        initViews();
        // initData must follow initViews because it writes into the header views assigned there.
        initData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                finish();
            }
            return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    @Override
    public void finish() {
    	if(jumpToMain){
    		Intent intent = new Intent(this,MainActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task has the
            // activities above it cleared instead of a new copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
    	}
    	super.finish();
    }

    @Override
    protected void onNetworkChanged(boolean isConnect) {
    	
    }

    private void initData(){
    	initWebLink();
      
        showCreateDate(pushMsg);
        showContent(pushMsg);
    }  	
            

    private void showCreateDate(VPushMsg pushMsg) {
        // Shows the creation time relative to now, as produced by TimeUtils.timeAgo.
        createDateTv.setText(TimeUtils.timeAgo(getBaseContext(),pushMsg.msgCreatTime));
    }
    private void showContent(VPushMsg pushMsg) {
    	desTitleTv.setString(pushMsg.msgTheme);
    	desAreaTv.setString(pushMsg.msgContent);
	}

    private void initViews(){
        loadingView = findViewById(R.id.wait_progress);
        // Hidden until the link row is tapped; each branch of onClick hides it again.
        loadingView.setVisibility(View.GONE);

    	refreshList = (PullToRefreshListView) findViewById(R.id.push_msg_detail_pull_refresh_list);
    	// The adapter has no rows, so the list exists only to host the header and its scrolling.
    	adapter = new PlaceholderAdapter();
		refreshList.setAdapter(adapter);
        headerView =(ViewGroup) View.inflate(this, R.layout.push_msg_detail_head, null);	
        ListView mlistView=refreshList.getRefreshableView();
        mlistView.addHeaderView(headerView);
    	// Pull from the end is enabled, but onRefresh does nothing.
    	refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    	refreshList.setOnRefreshListener(this);

    	commentNoTv = (TextView) headerView.findViewById(R.id.comment_no);
        userAvatar = (CircleNetworkImageView) headerView.findViewById(R.id.user_avatar);
        userAvatar.setDefaultImageResId(R.drawable.user_img_unknown_user);
        createDateTv = (TextView) headerView.findViewById(R.id.frag_create_date);
        titleTv = (EmojiconTextView) headerView.findViewById(R.id.frag_title);
        desTitleTv = (EmojiconTextView) headerView.findViewById(R.id.des_title);
        desAreaTv = (EmojiconTextView) headerView.findViewById(R.id.des_area);
        
        findViewById(R.id.comment_foot_view).setVisibility(View.GONE);
    
    }
    private void initWebLink(){
    	View webLinkLayout = headerView.findViewById(R.id.web_url_layout);
    	TextView tagView = (TextView) headerView.findViewById(R.id.main_frag_tag); 
    	// nullToEmpty lets a null link and an empty link both hide the row and its tag, so no
    	// click listener is attached.
    	if(!StringUtils.isEmpty(StringUtils.nullToEmpty(pushMsg.msgLink))) {
    		webLinkLayout.setVisibility(View.VISIBLE);
    		tagView.setVisibility(View.VISIBLE);
      	    webLinkLayout.setOnClickListener(this);
        }else{
        	webLinkLayout.setVisibility(View.GONE);
        	tagView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
	    switch (v.getId()) {
        case R.id.web_url_layout: {      	
        	loadingView.setVisibility(View.VISIBLE);
            networkManager.checkNetworkAndConnect((CapabilityBase) null);
            
        	// Story links are resolved by id into a Resfrag before a detail screen opens; every
        	// other link opens in WebActivity.
        	if(pushMsg.isStoryType()){
        		TaskExecutor.execute(new AsyncTask<Object, Void, Resfrag>() {
					@Override
					protected Resfrag doInBackground(Object... params) {
			    		return loadInBackground(params);		
					}

					@Override
					protected void onPostExecute(Resfrag result) {
						showResult(result);
					}
					
					protected Resfrag loadInBackground(Object... params) {
						ValueHolder valueHolder  = SdkApplication.getInstance().userMgr.paiyouqService.getResfragById(pushMsg.getMsgLinkStoryId());
						Resfrag resFrag = null;				
						// A tag of 0 is treated as success and the value is cast to Resfrag; any
						// other tag logs an error and yields null.
						if(valueHolder.tag == 0){
							resFrag = (Resfrag) valueHolder.value;
						}else{
							Logger.e("PushMsgDetailActivity", "querySingleFrag farld");
						}
						
						return resFrag;
					}
					protected void showResult(Resfrag msg) {
						// The spinner is hidden even on failure; a null result opens nothing and
						// shows no message.
						loadingView.setVisibility(View.GONE);
						if(msg != null){
							// storyShowType 2 opens the travel detail screen for a result with
							// request code 5; any other value opens the video detail screen
							// without expecting a result.
							switch (msg.storyShowType) {
							case 2:{
								Intent intent = new Intent(PushMsgDetailActivity.this, OnroadTravelDetailActivity.class);
				                intent.putExtra("extra_resfrag", (Parcelable) msg);
				                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				                startActivityForResult(intent, 5);
							}break;
							default:{
								Intent intent = new Intent(PushMsgDetailActivity.this, OnroadDetailActivityVideo.class);
								intent.putExtra("extra_resfrag", (Parcelable) msg);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				                startActivity(intent);
							}break;
							}
						}
					}
				});     		
        	}else{
        		Intent intent = new Intent(this, WebActivity.class);
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		intent.putExtra("web_url", pushMsg.msgLink);
        		// The title extra is passed as an empty string.
        		intent.putExtra("title", "");
        		startActivity(intent);
        		loadingView.setVisibility(View.GONE);
        	}
        }
        break;
	    default:
	        break;
    	}
}


	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		
	}
	/**
	 * 占位使用
	 */
	static class PlaceholderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Always zero rows, so the list shows only the header view.
			return 0;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return convertView;
		}
    }
}
