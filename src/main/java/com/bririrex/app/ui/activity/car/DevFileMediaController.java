/*
 * Shows the connected device's files in a swipeable photo pager and plays a chosen video. setFiles
 * fills the pager, and when a page becomes primary, setPrimaryItem records it as currentFile,
 * passes it to the hosting activity and resets the title and controls. Tapping a video's tag
 * switches the device to playback mode off the UI thread, then plays a local file URL directly or
 * streams a remote one through a local proxy. Player events come back through handleExtraMessage,
 * where end of media is replayed according to cycleMode. The host must be a
 * DevFilePlayerForActivity, and setupControls must run before setFiles, because it creates the
 * pager and adapter.
 */
package com.bririrex.app.ui.activity.car;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.FileItem;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.player.AbsMediaPlayer;
import com.bririrex.app.sdk.player.PlayerException;
import com.bririrex.app.sdk.player.cache.BasePlayer;
import com.bririrex.app.sdk.transport.config.TransportConstants;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.player.PlayerMediaController;
import com.bririrex.app.ui.video.StateTrackingPlayer;
import com.bririrex.app.ui.widget.CheckListAdapter;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.videolan.libvlc.EventHandler;

public class DevFileMediaController extends PlayerMediaController {
	private PhotoViewPager pager;
	private PhotoPagerAdapter adapter;
	/**
	 * Page view that is currently primary in the pager; its tag holds the page's PhotoView, and it
	 * is made INVISIBLE while a video plays over it.
	 */
	private View currentView = null;
	
	private List<FileItem> fileList;
	private DisplayMetrics displayMetrics;
	/**
	 * Same object as activity, cast in init, so the hosting activity must be a
	 * DevFilePlayerForActivity.
	 */
	private DevFilePlayerForActivity filePlayer;
    private Device device;
    private String baseUrl;
    private FileItem currentFile;
    /**
     * Items whose image could not be decoded and whose file does not exist; a toast is shown when
     * such an item becomes the current page.
     */
    private Set<FileItem> failedImages;
    /**
     * Set while a playback switch task runs so repeated taps don't start a second one; cleared in
     * handleSwitchResult whatever the result.
     */
    private boolean switchingToLive;
    /**
     * At most one proxy exists; it is stopped before a new one is made and in releaseProxy.
     */
    private StateTrackingPlayer localProxy;
    /**
     * deleting blocks a second confirm dialog until the first is confirmed or cancelled;
     * supportEdit controls the delete button and which URL form startLiveSwitch builds.
     */
    private boolean deleting, supportEdit;
    
    private View videoTagView, controlBarBottom, loadingView;
    private ImageView rewindButton, forwardButton, cycleMenuButton, deleteMenuButton;
    private Button editButton;
    private TextView qualityText, totalTimeText;
    private LinearLayout qualityLayout;
    protected PopupWindow qualityPopup;
    // 0 = repeat off, 1 = repeat one, 2 = repeat all
    protected int cycleMode = 0;
    /**
     * Stays -1 until setFiles stores a position clamped into the list's range.
     */
    private int pagerPosition = -1;
    // becomes 2 once the device has been switched for playback
    private int playbackMode = 1;
	
	/**
	 * init runs after super so activity is already set; it reads device.host, so a device must be
	 * connected when this is built.
	 */
	public DevFileMediaController(AbsActionbarActivity activity,AbsMediaPlayer player , View chromeView){
	    super(activity,player,chromeView);
		init();
	}
	
	public void initView(){
		bindView(view);
		setViewVisible(true);
	}
	
	private void init(){
		filePlayer = (DevFilePlayerForActivity) activity;
		displayMetrics = DisplayUtils.getDisplayMetrics(activity);
		device = SdkCore.getInstance().deviceMgr.getCurConnectDev();
	    
	    StringBuilder builder = new StringBuilder();
	    builder.append(TransportConstants.scheme).append("://").append(device.host);
	    builder.append(":").append(TransportConstants.port).append("/");
	    baseUrl = builder.toString();
		// Both collections are created once and reused, so setFiles clears and refills fileList
		// rather than replacing it.
		fileList = new ArrayList<>();
		failedImages = new HashSet<>();
	}
	
    /**
     * Binds all controls and creates the pager adapter; the cycle icon is set from cycleMode so it
     * matches the mode this object already holds.
     */
    @Override
    public void setupControls() {
        editButton = (Button) view.findViewById(R.id.sr_edit_btn);
        editButton.setOnClickListener(this);
        seekTimeText = (TextView) view.findViewById(R.id.time_current);
        totalTimeText = (TextView) view.findViewById(R.id.time_total);
        cycleMenuButton = (ImageView) view.findViewById(R.id.continuous_play_menu);
    	cycleMenuButton.setOnClickListener(this);
    	cycleMenuButton.setImageResource(cycleMode == 0 ? R.drawable.player_sel_cycle_off
    	        : (cycleMode == 1 ? R.drawable.player_sel_cycle_one : R.drawable.player_sel_cycle_all));
    	deleteMenuButton = (ImageView) view.findViewById(R.id.del_menu);
        deleteMenuButton.setOnClickListener(this);               
        rewindButton = (ImageView) view.findViewById(R.id.rew);
        rewindButton.setOnClickListener(this);
        
        forwardButton = (ImageView) view.findViewById(R.id.ffwd);
        forwardButton.setOnClickListener(this);
        qualityText = (TextView) view.findViewById(R.id.menu_palyback_qualitvideo_tv);
        qualityLayout = (LinearLayout) view.findViewById(R.id.ll_qualitvideo);
        qualityLayout.setOnClickListener(this);
        pager = (PhotoViewPager)view.findViewById(R.id.pager);
        adapter = new PhotoPagerAdapter();
        pager.setAdapter(adapter);
        videoTagView = view.findViewById(R.id.video_tag_img);
        controlBarBottom= view.findViewById(R.id.controlbar_bottom);
        videoTagView.setOnClickListener(this);
        // Loading view owned by the activity; startLiveSwitch shows it and the MediaPlayerPlaying
        // event hides it.
        loadingView = filePlayer.getLoadingView();
        setBatteryVisible(false);
    }
    
    /**
     * Nothing changes until a page has become current; the delete button is shown only when
     * editing is supported.
     */
    private void updateDeleteMenuVisibility(){
        if(currentFile != null){
            deleteMenuButton.setVisibility(supportEdit ?View.VISIBLE:View.GONE);
        }
    }
    
    /**
     * The bottom bar is shown only for a video and only when visible is true, so photos never get
     * it.
     */
    private void setControlBarVisible(boolean visible){
    	if(currentFile != null){
    		controlBarBottom.setVisibility(currentFile.isVideo() && visible ? View.VISIBLE : View.GONE);
    	}
    }
    
    /**
     * true puts the screen into player state (video tag hidden, top bar shown, page image
     * INVISIBLE so layout is kept); false restores browsing. currentView is assigned in
     * setPrimaryItem before currentFile, so it is set whenever currentFile is.
     */
    private void updateControlVisibility(boolean isPlayer){
        if(currentFile != null){
            videoTagView.setVisibility(currentFile.isVideo() && !isPlayer ? View.VISIBLE : View.GONE);
            filePlayer.getTopBarView().setVisibility(isPlayer ? View.VISIBLE : View.GONE);
            currentView.setVisibility(isPlayer ? View.INVISIBLE : View.VISIBLE);
        } 
    }
    
    /**
     * A null list is ignored. The stored position is clamped: with 5 files, 7 becomes 4; with an
     * empty list, size minus one gives -1, which the second check raises to 0.
     */
    public void setFiles(List<FileItem> files, int pagerPosition,boolean isSuportEdit){
    	if(files != null){
    		Logger.info("DevFileMediaCtrller", "pagerPosition="+pagerPosition+",isSuportEdit="+isSuportEdit);
    		supportEdit = isSuportEdit;
    		fileList.clear();
    		fileList.addAll(files);
        	this.pagerPosition = pagerPosition;
        	if(this.pagerPosition >= files.size()){
        		this.pagerPosition = files.size() - 1;
        	}
        	if(this.pagerPosition < 0){
        		this.pagerPosition = 0;
        	}
        	// Notifying first lets the pager see the new count before the current item is set.
        	adapter.notifyDataSetChanged();
        	pager.setCurrentItem(pagerPosition);
    	}
    }
    
    /**
     * One page per file; since getItemPosition returns POSITION_NONE, every notifyDataSetChanged
     * rebuilds all pages.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        PhotoPagerAdapter() {
            inflater = activity.getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The tag was set to the page's PhotoView in instantiateItem; its bitmap is recycled
            // before the page leaves the pager.
            Object holder = ((View) object).getTag();
            if (holder != null && holder instanceof PhotoView) {
                PhotoView ivPicture = (PhotoView) holder;
                ivPicture.recycleBitmap();
            }
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public int getItemPosition(Object object){
        	return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Videos and hidden items decode a local image file, while other photos are fetched
            // from the device by name. If decoding runs out of memory the page is still added,
            // just without an image.
            View imageLayout = inflater.inflate(R.layout.image_listitem_pager_image_4car, view, false);
            PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
            View loadingView = imageLayout.findViewById(R.id.loading);
            loadingView.setVisibility(View.GONE);
            imageView.setMaxInitialScale(1.0f);
            imageView.setZoomable(true);
            try{
                FileItem thumb = fileList.get(position);
                if(thumb.isVideo()){
                  loadFileImage(thumb, imageView);
                }else{
                  if(thumb.isHidden){
                    loadFileImage(thumb, imageView);      
                  }else{
                    String imageUrl = baseUrl + thumb.name;
                    loadImageUrl(imageUrl	, imageView, loadingView);
                  }
                }
            }catch(OutOfMemoryError e){
                System.gc();
            }
            // destroyItem and setPrimaryItem both read the PhotoView back from this tag.
            imageLayout.setTag(imageView);
            ((ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
        
        @Override
        public void setPrimaryItem(View container,int position,Object object){
        	// The pager may call this many times for the same page. The previous page's PhotoView
        	// is released only when a different page becomes primary, and currentFile is refreshed
        	// only when the item is not equal to it.
        	Logger.info("DevFileMediaCtrller", "setPrimaryItem="+position);
        	if(currentView != null && currentView != object && currentView.getTag() != null && currentView.getTag() instanceof PhotoView){
        		((PhotoView)currentView.getTag()).release();
        	}
        	currentView = (View)object;
        	// Guards against a position past the end, for example right after a deletion shrank
        	// the list.
        	if(position < fileList.size()){
        		FileItem item = fileList.get(position);
        		if(!item.equals(currentFile)){
                    if(failedImages.contains(item)){
                        ToastUtil.showShortRes(R.string.album_thumb_not_exsit);
                    }
                    currentFile = item;
                    filePlayer.setCurrentFile(currentFile);
                    refreshCurrentFile();
        		}
        		
           }
        }
    }
    
    @Override
    protected void handleExtraMessage(Message msg) {
        switch (msg.what) {
            // Hides the loading view shown by startLiveSwitch once playback is really running.
            case EventHandler.MediaPlayerPlaying:
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }
                break;
            // playback complete
            case EventHandler.MediaPlayerEndReached:
                // Mode 1 reopens the same mediaUrl and mode 2 moves to the previous file; mode 0
                // just stops.
                if (cycleMode != 0) {
                    replayAfterComplete(cycleMode);
                }
                // The bar is pinned to its maximum and the current time copied from the total, so
                // the display reads as finished.
                progressSeekBar.setProgress(progressSeekBar.getMax());
                seekTimeText.setText(totalTimeText.getText());
                filePlayer.setPlaying(false);
                break;
            default:
                break;
        }
    }
    
    /**
     * Whenever the controller's visibility is applied, an open quality popup is closed and the
     * field cleared.
     */
    @Override
    public void applyVisibility(boolean visible) {
        if(qualityPopup != null){
        	qualityPopup.dismiss();
        	qualityPopup = null;
        }
    }
    
    private void showQualityMenu() {
        String[] items = activity.getResources().getStringArray(R.array.video_qualit_for_playback);
        // The checked row is 1 when the current URL is a thumbnail video name, else 0.
        CheckListAdapter qualitVideoAdapter = new CheckListAdapter(activity, items, R.layout.player_sub_menu_line, VideoFile.isThumbVideoName(mediaUrl) ? 1 : 0);
        View contentView = View.inflate(activity, R.layout.menu_2k_videoqualit_select, null);
        ListView listView = (ListView) contentView.findViewById(R.id.select_item_view);
        listView.setAdapter(qualitVideoAdapter);
        qualityPopup = new PopupHelper().showVideoQualitySwitch(activity, qualityText, contentView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 1 asks for the thumbnail version and any other row for the big version. A
                // switch happens only when the current URL is the other kind and the counterpart
                // exists; otherwise a toast is shown or nothing changes. The popup is dismissed in
                // every case.
                if (position == 1) {
                    if (!VideoFile.isThumbVideoName(mediaUrl)) {
                        String videoPath = VideoFile.getThumbVideoIfExists(mediaUrl);
                        if (videoPath != null) {
                            mediaUrl = videoPath;
                            playUrl(mediaUrl);
                            qualitVideoAdapter.setCheckedIndex(position);
                        } else {
                            ToastUtil.showShortRes(R.string.live_player_video_qualit_switch_no_nd);
                        }
                    }
                } else {
                    if (VideoFile.isThumbVideoName(mediaUrl)) {
                        String videoPath = VideoFile.getBigVideoIfExists(mediaUrl);
                        if (videoPath != null) {
                            mediaUrl = videoPath;
                            playUrl(mediaUrl);
                            qualitVideoAdapter.setCheckedIndex(position);
                        } else {
                            ToastUtil.showShortRes(R.string.live_player_video_qualit_switch_no_fhd);
                        }
                    }
                }
                Logger.info("DevFileMediaCtrller", "after switch videoPath:"+ mediaUrl);
                qualityPopup.dismiss();
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        
        // The base class handles its own controls first; this switch adds the ones bound in
        // setupControls.
        super.onClick(v);
        switch (v.getId()) {
        	case R.id.video_tag_img:
        		startLiveSwitch();
        		break;
            case R.id.continuous_play_menu:
            	cycleRepeatMode();
                break;
            case R.id.del_menu:
            	deleteCurrentFile();
                break;
            case R.id.rew:
                playPrevious();
                break;
            case R.id.ffwd:
            	playNext();
                break;
            case R.id.ll_qualitvideo:
            	showQualityMenu();
                break;
            case R.id.sr_edit_btn:
                onEditClicked();
            default:
                break;
        }
    }
    
    private void onEditClicked(){
    }
    
    /**
     * deleting is set before the dialog opens and cleared both on confirm, whatever the outcome,
     * and on cancel, so only one confirm dialog can be open.
     */
    private void deleteCurrentFile(){
    	if(currentFile != null && !deleting){
    		deleting = true;
	        final String filePath = currentFile.localUrl.replace("file://", "");
	        TwoButtonDialog dialog = DialogFactory.createInfoDialog(activity, activity.getString(R.string.delete_file_confirm));
	        dialog.cancelable = true;
	        dialog.setConfirmClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	              // Videos go through deleteImage and other files through deleteImageFile, chosen
	              // by currentFile's type when confirm is pressed.
	              if(currentFile.isVideo() ? SdkCore.getInstance().mediaCacheManager.deleteImage(filePath) : SdkCore.getInstance().mediaCacheManager.deleteImageFile(filePath) ){
	                ToastUtil.showShortRes(R.string.album_msg_all_file_deleted);
	                // Removing the item and notifying rebuilds every page; the host list is
	                // refreshed, and the activity finishes once nothing is left to show.
	                fileList.remove(currentFile);
	                adapter.notifyDataSetChanged();
	                filePlayer.refreshList(true);
	                if(fileList.isEmpty()){
	                    activity.finish();
	                }
	              }else{
	                ToastUtil.showShortRes(R.string.comm_file_del_failed);
	              }
	              dialog.dismiss();
	              deleting = false;
	            }
	        });
	        dialog.setCancelListener(new Converter() {
                @Override
                public Object convert(Object input) {
                    deleting = false;
                    return null;
                }
            });
	        dialog.show();
    	}
    }
    
    /**
     * Only a video can be switched, and only one switch at a time; the player is paused and the
     * loading view shown before the task starts.
     */
    private void startLiveSwitch() {
        if(currentFile != null && currentFile.isVideo() && !switchingToLive){
        	loadingView.setVisibility(View.VISIBLE);
        	filePlayer.pauseForSwitch();
        	switchingToLive = true;
        	final String currFileName = currentFile.name;
        	// Video items are cast to VideoFile to read their start time, which is passed to the
        	// device as text.
        	final String startTime = String.valueOf(((VideoFile)currentFile).startTime);
        	String url;
        	if(supportEdit) {
        	  if(currentFile.isHidden){
        	    url = "file://" + currentFile.localUrl;
        	  }else{
        	    StringBuilder builder = new StringBuilder();
                builder.append("http://").append(device.host);
                builder.append(":").append(80).append("/").append(currentFile.getFileName());
                url = builder.toString();
                Logger.info("DevFileMediaCtrller", "Single tread download: "+builder);
        	  }
            } else {
                url = device.getRootDevice().buildUrl(currentFile.name);
            }
        	final String playUrl = url;
        	// The seek bar is disabled on the UI thread before the switch and enabled again in
        	// handleSwitchResult once the background call returns.
        	TaskExecutor.execute(new AsyncTask() {
				@Override
				protected void onPreExecute(){
					progressSeekBar.setEnabled(false);
				}
                @Override
				protected Object doInBackground(Object[] params) {
					return runSwitch(params);
				}
                @Override
				protected void onPostExecute(Object result) {
					Boolean bsuccess = (Boolean)result;
					handleSwitchResult(bsuccess);
				}
			    protected Boolean runSwitch(Object... params){
                    // After one successful switch playbackMode is 2, so later switches skip the
                    // device call and report success at once.
                    if(playbackMode == 2){
                        return true;
                    }else{
    					return SdkCore.getInstance().liveMgr.switchPlayType(
    					        device.getRootDevice(), 2, startTime);
                    }
				}
                // On success the mode is remembered, player controls are shown and the URL is
                // played; on failure the error is only logged.
                protected void handleSwitchResult(Boolean bsuccess) {
					progressSeekBar.setEnabled(true);
					if(!bsuccess){
                        Logger.error("DevFileMediaCtrller", "playSeekBar playbackLiveSwitch falied.");
                    }else{
                    	playbackMode = 2;
                    	updateControlVisibility(true);
                    	setControlBarVisible(true);
                    	playUrl(playUrl);
                    }
                    switchingToLive = false;
                }
			});
        }
    }
    
    /**
     * The parameter shadows the field; 2 means repeat all and steps to the previous file, anything
     * else replays the current URL.
     */
    private void replayAfterComplete(int cycleMode){
        if (cycleMode == 2) {
        	playPrevious();
        } else {
            playUrl(mediaUrl);
        }
    }
    
    @Override
    public void onShow(){
    	super.onShow();
    	onPlayStarted();
    }
    
    private void onPlayStarted(){
    }
    
    /**
     * Advances 0 to 1 to 2 and back to 0; for example, from 2 the increment gives 3, and 3 mod 3
     * is 0. The icon and a toast then show the new mode.
     */
    private void cycleRepeatMode() {
        cycleMode = ++cycleMode % 3;
        int repeatImg = R.drawable.player_sel_cycle_off;
        int strRes = R.string.player_recycle_off;
        if (cycleMode == 2) {
            repeatImg = R.drawable.player_sel_cycle_all;
            strRes = R.string.player_recycle_all;
        } else if (cycleMode == 1) {
            repeatImg = R.drawable.player_sel_cycle_one;
            strRes = R.string.player_recycle_one;
        }
        cycleMenuButton.setImageResource(repeatImg);
        ToastUtil.showShortRes(strRes);
    }
    
    //上一个视频
    protected void playPrevious() {
        mediaUrl = ((LocalPlayerActivity) activity).prevFileUrl();
        playUrl(mediaUrl);
    }
    
    //下一个视频
    private void playNext() {
        mediaUrl = ((LocalPlayerActivity) activity).nextFileUrl();
        playUrl(mediaUrl);
    }
  
    
    //重新打开其他路径的url
    private void playUrl(String url) {
        Logger.info("DevFileMediaCtrller", "play another url.");
        if(player.isPlaying()){
            player.prepare();
        }
        mediaUrl = url;
        try {
            if(mediaUrl.startsWith("file://")){
                player.openFile(mediaUrl, getSeekStep());
            }else{
                prepareLocalProxy(url);
            }
        } catch (PlayerException e) {
            Logger.exception("DevFileMediaCtrller", e);
        }
        ((AbsPlayerActivity)activity).setMediaPath(mediaUrl);
        setTitleFromPath(url);
        onPlayStarted();
    }
  
    @Override
    public int getSeekStep(){
        // Hidden files use step 2 and others step 1; this reads currentFile, so a page must
        // already be current.
        return currentFile.isHidden ? 2 : 1;
    }
    
    /**
     * Time labels and the seek bar are left alone while the user drags it (seeking); the maximum
     * is reset only when the duration differs from it.
     */
    @Override
    protected void scheduleRefresh(boolean showWindow){
        Logger.info("DevFileMediaCtrller", "refreshControlBar");
        super.scheduleRefresh(showWindow);
        if(!seeking){
          showTime(totalTimeText, player.getDuration(), 1);
          showTime(seekTimeText, player.getPosition(), 1) ;
          if(player.getDuration() != progressSeekBar.getMax()){
            progressSeekBar.setMax((int)player.getDuration());
          }
          progressSeekBar.setProgress((int) player.getPosition());
        }
    }
    
    public boolean isSeekable(){
        return false;
    }
    
    /**
     * Called on every page change: the title follows the new file, the bottom bar is hidden, and
     * the browsing state is restored.
     */
    private void refreshCurrentFile(){
        setTitleFromPath(currentFile.name);
        updateDeleteMenuVisibility();
        setControlBarVisible(false);
        updateControlVisibility(false);
    }
  
    /**
     * Videos show their cached thumbnail image and other files their local file. A null decode
     * marks the item failed only if its file is missing, and a successful decode clears that mark.
     */
    protected void loadFileImage(FileItem thumb,PhotoView imageView){
     if(thumb != null){
       Bitmap bmap = null;
       String imagePath = thumb.cacheImgUrl;
       if(!thumb.isVideo()){
         imagePath = thumb.localUrl;
       }
       try {
          bmap = ImageUtils.decodeScaledFit(imagePath, displayMetrics.widthPixels, displayMetrics.heightPixels, false);
          if (bmap != null) {
            failedImages.remove(thumb);
            imageView.setBitmap(bmap);
          }else if(!FileUtils.exists(imagePath)){
            failedImages.add(thumb);
          }
        }catch (OutOfMemoryError e) {
          if (bmap != null) {
            bmap.recycle();
          }
          System.gc();
          // After running out of memory the decode is retried at half size, for example 1080 by
          // 1920 becomes 540 by 960, and the result is set even if null.
          bmap = ImageUtils.decodeScaledFit(imagePath, displayMetrics.widthPixels/2, displayMetrics.heightPixels/2, false);
          imageView.setBitmap(bmap);
        }
      }
    }
    
    /**
     * Uses the file cache first. Otherwise the loading view stays visible until the loader
     * delivers a bitmap or reports an error; a response without a bitmap leaves it showing.
     */
    protected void loadImageUrl(String imageUrl,final PhotoView imageView,final View loadingView) {
      if (!StringUtils.isEmpty(imageUrl)) {
        Bitmap bitmap = CacheManager.fileCache.getBitmap(imageUrl);
        if(bitmap != null){
          imageView.setBitmap(bitmap);
        }else{
            loadingView.setVisibility(View.VISIBLE);
            CacheManager.imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    // Volley's ImageLoader can first deliver an immediate response with no bitmap;
                    // the null check keeps the loading view up until a real bitmap arrives.
                    if (container.getBitmap() != null) {
                        imageView.setBitmap(container.getBitmap());
                        loadingView.setVisibility(View.GONE);
                    }
                }
            } ,true);
        }
      }
    }
    
    /**
     * Any earlier proxy is stopped first. A cache file named by the MD5 of the source URL is
     * played directly with step 2; without one, a StateTrackingPlayer proxy serves the source on
     * the loopback address and its local URL is played with step 1. Errors are logged and mediaUrl
     * may then keep the value playUrl set.
     */
    private void prepareLocalProxy(String videoPath) {
        if (localProxy != null) {
            localProxy.stop();
            localProxy = null;
        }
        try {
            File cachedFile = new File(StoreManager.cacheDir + StringUtils.md5(videoPath));
            if (cachedFile.exists()) {
                mediaUrl = VideoFile.toFileUrl(cachedFile.getAbsolutePath());
                player.openFile(mediaUrl, 2);
            } else {
                // stream through a local proxy on the loopback address
                localProxy = new StateTrackingPlayer(videoPath, localProxyListener);
                mediaUrl = String.format("http://127.0.0.1:%s/%s", localProxy.getPort(), videoPath);
                player.openFile(mediaUrl, 1);
            }
        } catch (Exception e) {
            Logger.exception("DevFileMediaCtrller", e);
        }
    }
    
    /**
     * Same teardown as at the start of prepareLocalProxy; it does nothing when no proxy exists.
     */
    public void releaseProxy() {
        if (localProxy != null) {
            localProxy.stop();
            localProxy = null;
        }
    }
    
    /**
     * Posting MediaPlayerEndReached to the shared handler sends proxy completion through the same
     * repeat handling as the player's own end event.
     */
    private BasePlayer.CompleteCallback localProxyListener = new BasePlayer.CompleteCallback() {
        @Override
        public void onComplete() {
            messageHandler.sendEmptyMessage(EventHandler.MediaPlayerEndReached);
        }
    };

    @Override
    protected int getPauseImageResource() {
      return R.drawable.player_sel_pause_4car;
    }

    @Override
    protected int getPlayImageResource() {
      return R.drawable.player_sel_play_4car;
    }

    /**
     * Once the player is ready the time labels and seek bar are refreshed with the window shown.
     */
    @Override
    protected void onReady() {
      scheduleRefresh(true);
    }
}
