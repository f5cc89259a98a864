/*
 * Lets the user attach up to four photos to a car-owner record, one per slot, and then save them.
 * Each slot's ImageView keeps an Integer state tag: 0 is empty, 1 is newly picked and not yet
 * uploaded, and 2 is stored or waiting for a remote file. Under its own id key the view also keeps
 * the path of a newly picked file. A tap on an empty slot goes from the camera or gallery through
 * a 3:2 crop into a shared scratch file, which is saved to a per-slot path and marks the slot 1.
 * Saving checks the visible slots, uploads the state-1 files, writes back their remote paths and
 * then stores the record in the background.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwner;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwnerInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.callback.CallbackAdapter;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.VersionUtil;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class CarDriveImgDataActivity extends AbsActionbarActivity implements OnClickListener, MsgListener {

    /**
     * Thumbnail bounds passed to ImageUtils.decodeSampled, index 1 first and then index 0, for
     * every slot preview.
     */
    private int[] thumbSize = { 500, 360 };
    /**
     * Static, so every instance shares it; initViews overwrites it with the screen width before
     * any crop can start.
     */
    private static int maxWidth = 1200;
    /**
     * Derived in initViews as two thirds of maxWidth, so the crop output matches the 3:2 aspect
     * that startCrop requests.
     */
    private static int maxHeight = 800;
	private View driveHost1Layout;
	private View driveHost2Layout;
	private View driveSecond1Layout;
	private View driveSecond2Layout;
	/**
	 * Slot number 1 to 4 of the slot last tapped. It is set on click and read later in
	 * onActivityResult, so setImageState, setLocalPath, currentLocalPath and newPhotoPath all act
	 * on that same slot.
	 */
	private int selectedIndex = 1;
	/**
	 * Scratch file shared by the camera output and the crop output; each pick deletes it first, so
	 * a stale photo cannot be read back.
	 */
	private static final String AVATAR_PATH = StoreManager.ownerDir + "ownerAvatar.jpg";
	
	private LoadingDialog loadingDialog = null;
	/**
	 * Upload bookkeeping written in onPreExecute on the UI thread and read and updated by the
	 * upload callbacks and the upload loop.
	 */
	private int uploadedCount = 0;
	private int totalUploads = 0;
	private String uploadProgressFormat;
	/**
	 * Set by the error callback; the upload loop checks it before queuing each task, so tasks not
	 * yet queued when it turns true are skipped.
	 */
	private boolean uploadAborted;

	private TextView saveText;
	private CarOwnerInfo ownerInfo;
	private CarOwner carOwner;
	/**
	 * Chooses which record is edited, which rows are shown and what finish() returns to the
	 * caller.
	 */
	private int infoState;//0：fromHomeActivity，1：fromCarOwnerInfoActivity，2：fromBind
	/**
	 * Camera/gallery menu; onBackPressed closes it before doing anything else.
	 */
	protected BottomDialog bottomDialog;

	private ImageView driveHost1Image, driveHost2Image, driveSecond1Image, driveSecond2Image;
	private ImageView driveHost1DeleteImg, driveHost2DeleteImg, driveSecond1DeleteImg, driveSecond2DeleteImg;
	private ImageView driveHost1Icon, driveHost2Icon, driveSecond1Icon, driveSecond2Icon;
	private View driveHost1IconLayout, driveHost2IconLayout, driveSecond1IconLayout, driveSecond2IconLayout;
	
	@Override
	protected boolean isDeviceConnectionRequired() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_drive_img_data_layout);
		getSupportActionBar().setTitle(R.string.violation_car_user_info_self_drive_img_title);
		// Registers for the message handled in onMessage; onDestroy unregisters it.
		SdkCore.getInstance().userMgr.register(1245185, this);
		initViews();
		// A screen finished for want of a record has no slot tags to check.
		if (ownerInfo == null) {
			return;
		}
		// Called with false, so it only paints the save text white or red to show whether all
		// visible slots are filled.
		checkRequiredImages(false);
	}

	private void initViews() {
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			infoState = extras.getInt("info_state");
			ownerInfo = extras.getParcelable("carowner_old_info");
			carOwner = extras.getParcelable("carowner_need_info");
			// In state 2 the record edited is carOwner.data itself, the same object, so every
			// change made through ownerInfo is also seen in the carOwner that finish() returns.
			if(infoState == 2){
				ownerInfo = carOwner.data;
			}
		}
		driveHost1Image = (ImageView) findViewById(R.id.drive_host_1);
		driveHost2Image = (ImageView) findViewById(R.id.drive_host_2);
		driveSecond1Image = (ImageView) findViewById(R.id.drive_second_1);
		driveSecond2Image = (ImageView) findViewById(R.id.drive_second_2);
		driveHost1DeleteImg = (ImageView) findViewById(R.id.drive_host1_delete_img);
		driveHost2DeleteImg = (ImageView) findViewById(R.id.drive_host2_delete_img);
		driveSecond1DeleteImg = (ImageView) findViewById(R.id.drive_second1_delete_img);
		driveSecond2DeleteImg = (ImageView) findViewById(R.id.drive_second2_delete_img);
		driveHost1Icon = (ImageView) findViewById(R.id.drive_host1_icon);
		driveHost2Icon = (ImageView) findViewById(R.id.drive_host2_icon);
		driveSecond1Icon = (ImageView) findViewById(R.id.drive_second1_icon);
		driveSecond2Icon = (ImageView) findViewById(R.id.drive_second2_icon);
		driveHost1Layout = findViewById(R.id.drive_host1_layout);
		driveHost2Layout = findViewById(R.id.drive_host2_layout);
		driveSecond1Layout = findViewById(R.id.drive_second1_layout);
		driveSecond2Layout = findViewById(R.id.drive_second2_layout);
		driveHost1IconLayout = findViewById(R.id.drive_host1_icon_layout);
		driveHost2IconLayout = findViewById(R.id.drive_host2_icon_layout);
		driveSecond1IconLayout = findViewById(R.id.drive_second1_icon_layout);
		driveSecond2IconLayout = findViewById(R.id.drive_second2_icon_layout);
		saveText = (TextView) findViewById(R.id.save_text);
		driveHost1Image.setOnClickListener(this);
		driveHost2Image.setOnClickListener(this);
		driveSecond1Image.setOnClickListener(this);
		driveSecond2Image.setOnClickListener(this);
		driveHost1DeleteImg.setOnClickListener(this);
		driveHost2DeleteImg.setOnClickListener(this);
		driveSecond1DeleteImg.setOnClickListener(this);
		driveSecond2DeleteImg.setOnClickListener(this);
		findViewById(R.id.drive_card_img).setOnClickListener(this);
		
		DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
        maxWidth = dm.widthPixels;
        // Integer division runs first: width 1080 gives 1080 / 3 = 360 and then 720; width 1081
        // also gives 360 and then 720.
        maxHeight = maxWidth / 3 * 2;
		// With no record nothing on this screen can work, so it finishes and sets up no slot.
		if(ownerInfo == null){
			Logger.e("CarDriveImgDataActivity", "carOwnerInfo==null finish");
			finish();
			return;
		}
		// Rows must be hidden before refresh and check, because checkRequiredImages only counts
		// rows that are still visible.
		updateLayoutVisibility();
		refreshImageStates();
	}
	
	private void updateLayoutVisibility() {
	    // States 0 and 1 show only slots that already have a remote path; any other state shows
	    // the slots whose rule flag in carOwner is non-zero.
	    if (infoState == 0 || infoState == 1) {
            if (StringUtils.isEmpty(ownerInfo.drivingLicensePath)) {
                findViewById(R.id.img_layout1).setVisibility(View.GONE);
            }
            if (StringUtils.isEmpty(ownerInfo.drivingSecondLicensePath)) {
                findViewById(R.id.img_layout2).setVisibility(View.GONE);
            }
            if (StringUtils.isEmpty(ownerInfo.majorViolationPath)) {
                findViewById(R.id.img_layout3).setVisibility(View.GONE);
            }
            if (StringUtils.isEmpty(ownerInfo.majorSecondViolationPath)) {
                findViewById(R.id.img_layout4).setVisibility(View.GONE);
            }
        } else {
            if (carOwner.rule.drivingLicensePath == 0) {
                findViewById(R.id.img_layout1).setVisibility(View.GONE);
            }
            if (carOwner.rule.drivingSecondLicensePath == 0) {
                findViewById(R.id.img_layout2).setVisibility(View.GONE);
            }
            if (carOwner.rule.majorViolationPath == 0) {
                findViewById(R.id.img_layout3).setVisibility(View.GONE);
            }
            if (carOwner.rule.majorSecondViolationPath == 0) {
                findViewById(R.id.img_layout4).setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * Sets each slot from the record. A local file present gives state 2 with a delete button. A
	 * remote path with no local file gives state 2 with a spinning icon, and the slot is disabled
	 * until a later refresh finds the file. Otherwise the slot is empty. The spinner branch needs
	 * the tag to be null or 0 and the other branches need it not to be 1, so a pending pick
	 * (state 1) is overwritten by none of them.
	 */
	private void refreshImageStates(){
		// The cast runs only when the tag is non-null, because || stops at the null test; this
		// guard pattern repeats for every slot.
		if(FileUtils.exists(ownerInfo.getLocalDrivingLicensePath()) && (driveHost1Image.getTag() == null || (Integer) driveHost1Image.getTag() != 1)){
			driveHost1Image.setTag(2);
			driveHost1DeleteImg.setVisibility(View.VISIBLE);
			driveHost1Image.clearAnimation();
			driveHost1Layout.setVisibility(View.GONE);
			driveHost1IconLayout.setVisibility(View.GONE);
			driveHost1Image.setEnabled(true);
		} else if (!StringUtils.isEmpty(ownerInfo.drivingLicensePath) && (driveHost1Image.getTag() == null || (Integer) driveHost1Image.getTag() == 0)){
			Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.animated_rotate_img);
			LinearInterpolator lir = new LinearInterpolator();
			rotateAnimation.setInterpolator(lir);
			driveHost1Icon.startAnimation(rotateAnimation);
			driveHost1DeleteImg.setVisibility(View.GONE);
			driveHost1Image.setTag(2);
			driveHost1Layout.setVisibility(View.GONE);
			driveHost1IconLayout.setVisibility(View.VISIBLE);
			driveHost1Image.setEnabled(false);
		}else if (driveHost1Image.getTag() == null || (Integer) driveHost1Image.getTag() != 1) {
			driveHost1Image.setTag(0);
			driveHost1Image.setEnabled(true);
			driveHost1Image.clearAnimation();
			driveHost1DeleteImg.setVisibility(View.GONE);
			driveHost1Layout.setVisibility(View.VISIBLE);
			driveHost1IconLayout.setVisibility(View.GONE);
		}
		if(FileUtils.exists(ownerInfo.getLocalDrivingSecondLicensePath()) && (driveHost2Image.getTag() == null || (Integer) driveHost2Image.getTag() != 1)){
			driveHost2Image.setTag(2);
			driveHost2DeleteImg.setVisibility(View.VISIBLE);
			driveHost2Image.clearAnimation();
			driveHost2Layout.setVisibility(View.GONE);
			driveHost2IconLayout.setVisibility(View.GONE);
			driveHost2Image.setEnabled(true);
		}else if(!StringUtils.isEmpty(ownerInfo.drivingSecondLicensePath)&&(driveHost2Image.getTag() == null || (Integer) driveHost2Image.getTag() == 0)){
			// Makes the icon visible before its rotation starts.
			driveHost2Icon.setVisibility(View.VISIBLE);
			Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.animated_rotate_img);
			LinearInterpolator lir = new LinearInterpolator();
			rotateAnimation.setInterpolator(lir);
			driveHost2Icon.startAnimation(rotateAnimation);
			driveHost2Layout.setVisibility(View.GONE);
			driveHost2Image.setTag(2);
			driveHost2DeleteImg.setVisibility(View.GONE);
			driveHost2IconLayout.setVisibility(View.VISIBLE);
			driveHost2Image.setEnabled(false);
		}else if (driveHost2Image.getTag() == null || (Integer) driveHost2Image.getTag() != 1) {
			driveHost2Image.clearAnimation();
			driveHost2Image.setTag(0);
			driveHost2DeleteImg.setVisibility(View.GONE);
			driveHost2Layout.setVisibility(View.VISIBLE);
			driveHost2IconLayout.setVisibility(View.GONE);
			driveHost2Image.setEnabled(true);
		}
		if(FileUtils.exists(ownerInfo.getLocalMajorViolationPath()) && (driveSecond1Image.getTag() == null || (Integer) driveSecond1Image.getTag() != 1)){
			driveSecond1Image.setTag(2);
			driveSecond1DeleteImg.setVisibility(View.VISIBLE);
			driveSecond1Image.clearAnimation();
			driveSecond1Layout.setVisibility(View.GONE);
			driveSecond1IconLayout.setVisibility(View.GONE);
			driveSecond1Image.setEnabled(true);
		}else if(!StringUtils.isEmpty(ownerInfo.majorViolationPath)&&(driveSecond1Image.getTag() == null || (Integer) driveSecond1Image.getTag() == 0)){
			driveSecond1Icon.setVisibility(View.VISIBLE);
			Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.animated_rotate_img);
			LinearInterpolator lir = new LinearInterpolator();
			rotateAnimation.setInterpolator(lir);
			driveSecond1Icon.startAnimation(rotateAnimation);
			driveSecond1Layout.setVisibility(View.GONE);
			driveSecond1Image.setTag(2);
			driveSecond1DeleteImg.setVisibility(View.GONE);
			driveSecond1IconLayout.setVisibility(View.VISIBLE);
			driveSecond1Image.setEnabled(false);
		}else if (driveSecond1Image.getTag() == null || (Integer) driveSecond1Image.getTag() != 1) {
			driveSecond1Image.clearAnimation();
			driveSecond1Image.setTag(0);
			driveSecond1DeleteImg.setVisibility(View.GONE);
			driveSecond1Layout.setVisibility(View.VISIBLE);
			driveSecond1IconLayout.setVisibility(View.GONE);
			driveSecond1Image.setEnabled(true);
		}
		if(FileUtils.exists(ownerInfo.getLocalMajorSecondViolationPath()) && (driveSecond2Image.getTag() == null || (Integer) driveSecond2Image.getTag() != 1)){
			driveSecond2Image.setTag(2);
			driveSecond2DeleteImg.setVisibility(View.VISIBLE);
			driveSecond2Image.clearAnimation();
			driveSecond2Layout.setVisibility(View.GONE);
			driveSecond2IconLayout.setVisibility(View.GONE);
			driveSecond2Image.setEnabled(true);
		}else if(!StringUtils.isEmpty(ownerInfo.majorSecondViolationPath)&&(driveSecond2Image.getTag() == null || (Integer) driveSecond2Image.getTag() == 0)){
			driveSecond2Icon.setVisibility(View.VISIBLE);
			Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.animated_rotate_img);
			LinearInterpolator lir = new LinearInterpolator();
			rotateAnimation.setInterpolator(lir);
			driveSecond2Icon.startAnimation(rotateAnimation);
			driveSecond2DeleteImg.setVisibility(View.GONE);
			driveSecond2Layout.setVisibility(View.GONE);
			driveSecond2Image.setTag(2);
			driveSecond2IconLayout.setVisibility(View.VISIBLE);
			driveSecond2Image.setEnabled(false);
		}else if (driveSecond2Image.getTag() == null || (Integer) driveSecond2Image.getTag() != 1) {
			driveSecond2Image.clearAnimation();
			driveSecond2Image.setTag(0);
			driveSecond2DeleteImg.setVisibility(View.GONE);
			driveSecond2Layout.setVisibility(View.VISIBLE);
			driveSecond2IconLayout.setVisibility(View.GONE);
			driveSecond2Image.setEnabled(true);
		}

        // Each branch taken above assigns a tag, and the null case always reaches one of them, so
        // after this refresh every slot tag is a non-null Integer, which the unguarded casts
        // elsewhere rely on.
        loadBitmaps();
	}
	
	/**
	 * Draws previews only from stored local files and skips state-1 slots, so a freshly cropped
	 * thumbnail set by setImageState is not replaced by the old stored photo.
	 */
	private void loadBitmaps() {
	    Bitmap bitmap;
        if (FileUtils.exists(ownerInfo.getLocalDrivingLicensePath()) && (Integer) driveHost1Image.getTag() != 1) {
            bitmap = ImageUtils.decodeSampled(ownerInfo.getLocalDrivingLicensePath(), thumbSize[1], thumbSize[0]);
            driveHost1Image.setImageBitmap(bitmap);
        }
        if (FileUtils.exists(ownerInfo.getLocalDrivingSecondLicensePath()) && (Integer) driveHost2Image.getTag() != 1) {
            bitmap = ImageUtils.decodeSampled(ownerInfo.getLocalDrivingSecondLicensePath(), thumbSize[1], thumbSize[0]);
            driveHost2Image.setImageBitmap(bitmap);
        }
        if (FileUtils.exists(ownerInfo.getLocalMajorViolationPath()) && (Integer) driveSecond1Image.getTag() != 1) {
            bitmap = ImageUtils.decodeSampled(ownerInfo.getLocalMajorViolationPath(), thumbSize[1], thumbSize[0]);
            driveSecond1Image.setImageBitmap(bitmap);
        }
        if (FileUtils.exists(ownerInfo.getLocalMajorSecondViolationPath()) && (Integer) driveSecond2Image.getTag() != 1) {
            bitmap = ImageUtils.decodeSampled(ownerInfo.getLocalMajorSecondViolationPath(), thumbSize[1], thumbSize[0]);
            driveSecond2Image.setImageBitmap(bitmap);
        }
	}

	@Override
	public void onClick(View view) {
		// Image taps carry the slot number 1 to 4 used by selectedIndex; the save button starts
		// the upload.
		switch (view.getId()) {
		case R.id.drive_host_1:
			onImageClick(driveHost1Image, 1);
			break;
		case R.id.drive_host1_delete_img:
			onDeleteClick(1);
			break;
		case R.id.drive_host_2:
			onImageClick(driveHost2Image, 2);
			break;
		case R.id.drive_host2_delete_img:
			onDeleteClick(2);
			break;
		case R.id.drive_second_1:
			onImageClick(driveSecond1Image, 3);
			break;
		case R.id.drive_second1_delete_img:
			onDeleteClick(3);
			break;
		case R.id.drive_second_2:
			onImageClick(driveSecond2Image, 4);
			break;
		case R.id.drive_second2_delete_img:
			onDeleteClick(4);
			break;
		case R.id.drive_card_img:
			uploadImages();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Validation warns and stops at the first empty visible slot; otherwise the state-1 files are
	 * collected on the UI thread and uploaded on a worker.
	 */
	private void uploadImages(){
		if(checkRequiredImages(true)){
			TaskExecutor.execute(new AsyncTask<Object, Object, Void>() {
				ArrayList<String> paths = new ArrayList<String>();
				@Override
				protected Void doInBackground(Object... params) {
					// When no slot is in state 1 the list is empty, so nothing is uploaded,
					// submitInfo is never reached and no dialog is shown.
					if(totalUploads != 0){
						uploadFiles(paths);
					}
					return null;
				}
				@Override
				protected void onPreExecute () {
					super.onPreExecute();
					// A slot is uploaded only when it is in state 1 and its picked-path tag is
					// set; stored state-2 photos are not sent again.
					if ((Integer) driveHost1Image.getTag() == 1 && driveHost1Image.getTag(R.id.drive_host_1) != null) {
						paths.add((String) driveHost1Image.getTag(R.id.drive_host_1));
					}
					if ((Integer) driveHost2Image.getTag() == 1 && driveHost2Image.getTag(R.id.drive_host_2) != null) {
						paths.add((String) driveHost2Image.getTag(R.id.drive_host_2));
					}
					if ((Integer) driveSecond1Image.getTag() == 1 && driveSecond1Image.getTag(R.id.drive_second_1) != null) {
						paths.add((String) driveSecond1Image.getTag(R.id.drive_second_1));
					}
					if ((Integer) driveSecond2Image.getTag() == 1 && driveSecond2Image.getTag(R.id.drive_second_2) != null) {
						paths.add((String) driveSecond2Image.getTag(R.id.drive_second_2));
					}
					
					Logger.info("CarDriveImgDataActivity", "uploadImg list " + paths.size());
					uploadAborted = false;
					uploadedCount = 0;
					// Reset here for every run, so counts from an earlier aborted attempt do not
					// carry over into the progress text or the completion test.
					totalUploads = paths.size();
					if(totalUploads != 0){
						uploadProgressFormat = getString(R.string.violation_car_user_info_self_drive_img_upload_progress);
						loadingDialog = LoadingDialog.create(CarDriveImgDataActivity.this, String.format(uploadProgressFormat, ""));
						loadingDialog.setTimeout(120);
						// The dialog starts at "1/total" before any callback fires; onStart then
						// adds a percentage.
						loadingDialog.setMessage(String.format(uploadProgressFormat, "1/" + totalUploads));
					}
				}
			});
		}
	}

	/**
	 * Runs on the background thread and builds one UploadInfo per path. All tasks share a single
	 * callback, which maps each finished upload back to its slot by local path.
	 */
	public void uploadFiles(ArrayList<String> img_List) {
		List<UploadInfo> infos = new ArrayList<UploadInfo>();
		for(String path : img_List){
			UploadInfo upload = new UploadInfo();
			upload.resType = UploadInfo.RES_TYPE_CAROWNER;
			upload.localPath = path;
			upload.des = UploadInfo.getTypePath(upload.resType);
			upload.createTime = System.currentTimeMillis();
			upload.duration = 0;
			// Compression is turned off because the files have already been cropped to screen
			// width.
			upload.isAllowCompress = false;
			infos.add(upload);
		}

		CallbackAdapter batchupload = new CallbackAdapter() {
			@Override
			public void onError(Object info, Exception e) {
				// Errors are handled only while the activity is resumed; the dialog is dismissed
				// and later tasks are stopped from being queued.
				if (isActivityResumed()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
							uploadAborted = true;
							ToastUtil.showLongRes(R.string.svr_network_err);
						}
					});
				}
			}

			@Override
			public void onStart(Object info) {
				UploadInfo up = (UploadInfo) info;
				// The slot shown is uploadedCount + 1 out of totalUploads; with 0 done out of 3
				// and 512 of 2048 bytes sent it reads "(1/3) 25%".
				String progress = "(" + ((uploadedCount + 1)) + "/" + totalUploads + ") ";
				// The 100L makes the multiplication long, so a large byte count times 100 cannot
				// overflow int before the division.
				progress += (up.current * 100L / up.total) + "%";
				loadingDialog.setMessage(String.format(uploadProgressFormat, progress));
			}
			
			@Override
			public void onSuccess(Object info) {
				super.onSuccess(info);
			}

			@Override
			public void onFinish(Object info) {
				// The count goes up before the check below, so the last of N finishes sees N >= N
				// and saves the record exactly once.
				uploadedCount++;
				UploadInfo up = (UploadInfo) info;
                // Matching is done against the picked-path tags set in setLocalPath, so those tags
                // must not change while an upload runs.
                if (up.localPath.equals(driveHost1Image.getTag(R.id.drive_host_1))) {
                    ownerInfo.drivingLicensePath = up.remotePath;
                } else if (up.localPath.equals(driveHost2Image.getTag(R.id.drive_host_2))) {
                    ownerInfo.drivingSecondLicensePath = up.remotePath;
                } else if (up.localPath.equals(driveSecond1Image.getTag(R.id.drive_second_1))) {
                    ownerInfo.majorViolationPath = up.remotePath;
                } else if (up.localPath.equals(driveSecond2Image.getTag(R.id.drive_second_2))) {
                    ownerInfo.majorSecondViolationPath = up.remotePath;
                }
				if (uploadedCount >= totalUploads) {
					submitInfo();
				}
			}
		};
		for (UploadInfo up : infos) {
			if (uploadAborted) {
				return;
			}
			SdkCore.getInstance().uploadMgr.uploadTask(up, batchupload);
		}
	}

	/**
	 * Saves the record on a worker and treats a return of 0 as success; only then are the local
	 * files renamed to match their remote names.
	 */
	private void submitInfo() {
		TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				int ret = SdkCore.getInstance().trafficMgr.saveOwnerInfo(ownerInfo);
				if(ret == 0){
					renameLocalFiles();
				}
				return ret;
			}
			@Override
			protected void onPostExecute(Integer ret) {
				showResult(ret);
			}
			
			protected void showResult(Integer ret){
				super.onPostExecute(ret);
				// The dialog is dismissed before finish(), because finish() only closes the
				// activity when no loading dialog is showing.
				loadingDialog.dismiss();
				if(ret == 0){
					ToastUtil.showLongRes(R.string.violation_car_user_info_self_drive_img_upload_success);
					finish();
				}else{
					ToastUtil.showLongRes(R.string.svr_network_err);
				}
			}
		});
	}

	/**
	 * Returns false when any visible slot is still in state 0. With beWarning it shows a toast
	 * naming the first such slot, turns the save text red and returns at once. Example: rows 1 and
	 * 3 visible, slot 3 empty, gives false, a red save text and, if warned, a toast for the third
	 * slot.
	 */
	private boolean checkRequiredImages(boolean beWarning) {
		boolean success = true;
        if (findViewById(R.id.img_layout1).getVisibility() == View.VISIBLE && (Integer) driveHost1Image.getTag() == 0) {
            success = false;
            if(beWarning){
            	ToastUtil.showLong(MessageFormat.format(getString(R.string.violation_car_info_tip), getString(R.string.violation_car_user_info_self_drive_img_host_1)));
            	saveText.setTextColor(getResources().getColor(R.color.color_d65748));
            	return false;
            }
        }
        if (findViewById(R.id.img_layout2).getVisibility() == View.VISIBLE && (Integer) driveHost2Image.getTag() == 0) {
            success = false;
            if(beWarning){
            	ToastUtil.showLong(MessageFormat.format(getString(R.string.violation_car_info_tip), getString(R.string.violation_car_user_info_self_drive_img_host_2)));
            	saveText.setTextColor(getResources().getColor(R.color.color_d65748));
            	return false;
            }
        }
        if (findViewById(R.id.img_layout3).getVisibility() == View.VISIBLE && (Integer) driveSecond1Image.getTag() == 0) {
            success = false;
            if(beWarning){
            	ToastUtil.showLong(MessageFormat.format(getString(R.string.violation_car_info_tip), getString(R.string.violation_car_user_info_self_drive_img_second_1)));
            	saveText.setTextColor(getResources().getColor(R.color.color_d65748));
            	return false;
            }
        }
        if (findViewById(R.id.img_layout4).getVisibility() == View.VISIBLE && (Integer) driveSecond2Image.getTag() == 0) {
            success = false;
            if(beWarning){
            	ToastUtil.showLong(MessageFormat.format(getString(R.string.violation_car_info_tip), getString(R.string.violation_car_user_info_self_drive_img_second_2)));
            	saveText.setTextColor(getResources().getColor(R.color.color_d65748));
            	return false;
            }
        }

        // Reached only without a warning, or when every visible slot is filled; it paints white on
        // success and red otherwise.
        saveText.setTextColor(getResources().getColor(success ? R.color.white : R.color.color_d65748));
		return success;
	}
	
	/**
	 * State 0 opens the pick menu, while states 1 and 2 both open the viewer at this slot; any
	 * other tag value does nothing.
	 */
	private void onImageClick(ImageView view, int idx) {
		selectedIndex = idx;
		if ((Integer) view.getTag() == 0) {
			showPickMenu();
		} else if ((Integer) view.getTag() == 1) {
			showImage(selectedIndex);
		} else if ((Integer) view.getTag() == 2) {
			showImage(selectedIndex);
		}
	}
	
	/**
	 * Only the view state changes to 0 with no bitmap; the slot's files, its picked-path tag and
	 * the record paths are left as they are.
	 */
	private void onDeleteClick(int idx) {
		selectedIndex = idx;
		setImageState(0, null);
		checkRequiredImages(false);
	}
	
	/**
	 * True when any slot holds a state-1 photo, which is what makes back ask for confirmation.
	 */
	private boolean hasPendingImages(){
		if ((Integer) driveHost1Image.getTag() == 1) {
			return true;
		} else if((Integer) driveHost2Image.getTag() == 1) {
			return true;
		} else if((Integer) driveSecond1Image.getTag() == 1) {
			return true;
		} else if((Integer) driveSecond2Image.getTag() == 1) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Confirming closes the screen through finish(), so the caller still gets the result set
	 * there.
	 */
	private void showExitDialog() {
		TwoButtonDialog idialog = DialogFactory.createInfoDialog(CarDriveImgDataActivity.this,
				getString(R.string.violation_car_user_info_self_drive_img_exit));
		idialog.setConfirmClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		idialog.cancelable = true;
		idialog.show();
	}

	/**
	 * Lists the viewable photos in slot order. A stored file is preferred when the slot is not
	 * empty, and a state-1 path is used otherwise. The slot number, 1 to 4, is turned into the
	 * index of that slot's photo: the count of photos listed before it, as empty or hidden slots
	 * list none.
	 */
	public void showImage(int position) {
		ArrayList<String> list = new ArrayList<String>();
		int index = 0;
		if (driveHost1Image.getTag() != null) {
			if (FileUtils.exists(ownerInfo.localDrivingLicensePath) && (Integer) driveHost1Image.getTag() != 0) {
				list.add(ownerInfo.localDrivingLicensePath);
			} else {
				if (driveHost1Image.getTag(R.id.drive_host_1) != null && (Integer) driveHost1Image.getTag() == 1) {
					list.add((String) driveHost1Image.getTag(R.id.drive_host_1));
				}
			}
		}
		// Records the index before slot 2 is added, so it equals the count of photos listed from
		// slot 1: 0 or 1.
		if (position == 2) {
			index = list.size();
		}
		// Example: slot 1 empty, slots 2 and 3 filled, position 3; slot 2 is listed at index 0, so
		// index becomes 1, which is where slot 3 goes.
		if (driveHost2Image.getTag() != null) {
			if (FileUtils.exists(ownerInfo.localDrivingSecondLicensePath) && (Integer) driveHost2Image.getTag() != 0) {
				list.add(ownerInfo.localDrivingSecondLicensePath);
			} else {
				if (driveHost2Image.getTag(R.id.drive_host_2) != null && (Integer) driveHost2Image.getTag() == 1) {
					list.add((String) driveHost2Image.getTag(R.id.drive_host_2));
				}
			}
		}
		if (position == 3) {
			index = list.size();
		}
		if (driveSecond1Image.getTag() != null) {
			if (FileUtils.exists(ownerInfo.localMajorViolationPath) && (Integer) driveSecond1Image.getTag() != 0) {
				list.add(ownerInfo.localMajorViolationPath);
			} else {
				if (driveSecond1Image.getTag(R.id.drive_second_1) != null && (Integer) driveSecond1Image.getTag() == 1) {
					list.add((String) driveSecond1Image.getTag(R.id.drive_second_1));
				}
			}
		}
		if (position == 4) {
			index = list.size();
		}
		if (driveSecond2Image.getTag() != null) {
			if (FileUtils.exists(ownerInfo.localMajorSecondViolationPath) && (Integer) driveSecond2Image.getTag() != 0) {
				list.add(ownerInfo.localMajorSecondViolationPath);
			} else {
				if (driveSecond2Image.getTag(R.id.drive_second_2) != null && (Integer) driveSecond2Image.getTag() == 1) {
					list.add((String) driveSecond2Image.getTag(R.id.drive_second_2));
				}
			}
		}
		String[] imgs = list.toArray(new String[list.size()]);
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("imgs_extr", imgs);
		intent.putExtra("img_pos", index);
		// The viewer is started only to display photos; results from it are not handled here.
		intent.putExtra("hide_ctrlmenu", true);
		this.startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open pick menu, then asks before discarding state-1 photos, and
		// only then leaves.
		if (bottomDialog != null && bottomDialog.isShowing()) {
			bottomDialog.dismiss();
			return;
		}
		if (hasPendingImages()) {
			showExitDialog();
		} else {
			super.onBackPressed();
		}
	}

	private void showPickMenu() {
		OnClickListener onlistener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.phone_img_layout:
					if (bottomDialog != null && bottomDialog.isShowing()) {
						bottomDialog.dismiss();
					}
					// The camera is started only when the permission check passes; otherwise the
					// tap just closes the menu.
					if(VersionUtil.checkCameraPermission(CarDriveImgDataActivity.this)){
						// 删除上一次的照片缓存
						FileUtils.deleteFile(AVATAR_PATH);
						File file = new File(AVATAR_PATH);
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						if (Build.VERSION.SDK_INT <= 23) {
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						} else {
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
									CarDriveImgDataActivity.this, "com.gazer.apps.camera.takephoto.fileprovider", file));
							CarDriveImgDataActivity.this.grantUriPermission("com.android.camera", Uri.fromFile(file),
									Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
						// Request 1 is the camera, 2 is the gallery and 3 is the crop;
						// onActivityResult switches on these codes.
						startActivityForResult(intent, 1);
					}
					break;
				case R.id.picture_img_layout:
					if (bottomDialog != null && bottomDialog.isShowing()) {
						bottomDialog.dismiss();
					}
					// 删除上一次的照片缓存
					FileUtils.deleteFile(AVATAR_PATH);
					// Gallery pick with request 2; the chosen image is cropped into AVATAR_PATH
					// afterwards.
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setType("image/*");
					startActivityForResult(intent, 2);
					break;
				case R.id.buttom_layout:
				case R.id.cancel_dlg_layout:
					if (bottomDialog != null && bottomDialog.isShowing()) {
						bottomDialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		};
		View btmView = View.inflate(this, R.layout.car_owner_drive_pitch_buttom_menu_layout, null);
		btmView.findViewById(R.id.phone_img_layout).setOnClickListener(onlistener);
		btmView.findViewById(R.id.picture_img_layout).setOnClickListener(onlistener);
		btmView.findViewById(R.id.cancel_dlg_layout).setOnClickListener(onlistener);
		btmView.findViewById(R.id.buttom_layout).setOnClickListener(onlistener);
		bottomDialog = new BottomDialog(this, btmView, true);
		bottomDialog.setDimBackground(true);
		bottomDialog.requestShow();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result ends every request code here, including a cancelled crop.
		if(resultCode == Activity.RESULT_CANCELED){
			return;
		}
		switch (requestCode) {
		case 2:// 图片库
			if (data == null || data.getData()==null) {
				return;
			}
			Uri inputUri = data.getData();
			if (inputUri != null) {
				// When the content Uri resolves to a file path, a file Uri is used for the crop
				// input; otherwise the original Uri is passed on.
				String url = ImageUtils.getFilePath(this, inputUri);
				Logger.info("CarDriveImgDataActivity", "inputUri:" + inputUri + " " + url);
				if (url != null) {
					File oldFile = new File(url);
					inputUri = Uri.fromFile(oldFile);
				}
				// The slot's stored local file is deleted at this point, before the crop result is
				// known.
				deleteCurrentFile();
				startCrop(inputUri, Uri.fromFile(new File(AVATAR_PATH)), maxWidth, maxHeight,
						3, true, false);
			}
			return;
		case 1:// 拍照
			File file = new File(AVATAR_PATH);
			// The camera wrote into AVATAR_PATH, so success also requires that file to exist.
			if (resultCode == Activity.RESULT_OK && file.exists()) {
				deleteCurrentFile();
				Uri uri;
				Logger.info("CarDriveImgDataActivity", "camera degree:" + ImageUtils.readExifRotation(AVATAR_PATH));
				if (Build.VERSION.SDK_INT <= 23) {
					uri = Uri.fromFile(file);
				} else {
					uri = Uri.fromFile(file);
					this.grantUriPermission("com.android.camera", uri,
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				// The camera photo is cropped in place: input and output are the same scratch
				// file.
				startCrop(uri, uri, maxWidth, maxHeight, 3, true, true);
			}
			break;
		case 3:
			// The crop was told to write to AVATAR_PATH rather than return data, so the result is
			// read back from that file.
			Uri outputUri = Uri.fromFile(new File(AVATAR_PATH));	
			Bitmap bitmap = loadBitmapFromUri(outputUri);
			if (bitmap != null) {
				handleCroppedBitmap(bitmap);
			}			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Per-slot target path for a newly cropped photo, chosen by the record from selectedIndex.
	 */
	private String newPhotoPath(){
		return ownerInfo.getNewLocalPhotoPath(selectedIndex);
	}
	
	/**
	 * Stored local photo of the selected slot; an out-of-range index falls back to slot 1.
	 */
	private String currentLocalPath() {
        if (selectedIndex == 1) {
            return ownerInfo.localDrivingLicensePath;
        } else if (selectedIndex == 2) {
            return ownerInfo.localDrivingSecondLicensePath;
        } else if (selectedIndex == 3) {
            return ownerInfo.localMajorViolationPath;
        } else if (selectedIndex == 4) {
            return ownerInfo.localMajorSecondViolationPath;
        }
        return ownerInfo.localDrivingLicensePath;
	}

	/**
	 * Keeps the picked file path on the slot's view under its own id key; upload, viewer and
	 * rename all read it from there.
	 */
	private void setLocalPath(String path) {
        if (selectedIndex == 1) {
            driveHost1Image.setTag(R.id.drive_host_1, path);
        }
        if (selectedIndex == 2) {
            driveHost2Image.setTag(R.id.drive_host_2, path);
        }
        if (selectedIndex == 3) {
            driveSecond1Image.setTag(R.id.drive_second_1, path);
        }
        if (selectedIndex == 4) {
            driveSecond2Image.setTag(R.id.drive_second_2, path);
        }
	}
	
	/**
	 * Runs on the worker after a successful save. For each slot with both a remote path and a
	 * picked path, the picked file is renamed within its own directory to FileUtils.getFileName of
	 * the remote path, and the record's local path is pointed at it. A slot is skipped when the
	 * target already exists or the source is missing.
	 */
	private void renameLocalFiles() {
		String insuranceNameNew1 = ownerInfo.drivingLicensePath;
		String localUrl1 = (String) driveHost1Image.getTag(R.id.drive_host_1);
		if (insuranceNameNew1 != null && localUrl1 != null) {
			Logger.info("CarDriveImgDataActivity", "localUrl1:" + localUrl1);
			String fileNewName1 = FileUtils.getParentPath(localUrl1) + "/"
					+ FileUtils.getFileName(insuranceNameNew1);
			if (!FileUtils.exists(fileNewName1) && FileUtils.exists(localUrl1)) {
				File f1 = new File(localUrl1);
				File f1New = new File(fileNewName1);
				f1.renameTo(f1New);
				// update
				ownerInfo.localDrivingLicensePath = fileNewName1;
				Logger.info("CarDriveImgDataActivity", "fileNewName1:" + fileNewName1);
			}
		}
		String insuranceNameNew2 = ownerInfo.drivingSecondLicensePath;
		String localUrl2 = (String) driveHost2Image.getTag(R.id.drive_host_2);
		if (insuranceNameNew2 != null && localUrl2 != null) {
			Logger.info("CarDriveImgDataActivity", "localUrl2:" + localUrl2);
			String fileNewName2 = FileUtils.getParentPath(localUrl2) + "/"
					+ FileUtils.getFileName(insuranceNameNew2);
			if (!FileUtils.exists(fileNewName2) && FileUtils.exists(localUrl2)) {
				File f2 = new File(localUrl2);
				File f2New = new File(fileNewName2);
				f2.renameTo(f2New);
				// update
				ownerInfo.localDrivingSecondLicensePath = fileNewName2;
				Logger.info("CarDriveImgDataActivity", "fileNewName2:" + fileNewName2);
			}
		}
		
		String insuranceNameNew3 = ownerInfo.majorViolationPath;
		String localUrl3 = (String) driveSecond1Image.getTag(R.id.drive_second_1);
		if (insuranceNameNew3 != null && localUrl3 != null) {
			Logger.info("CarDriveImgDataActivity", "localUrl3:" + localUrl3);
			String fileNewName3 = FileUtils.getParentPath(localUrl3) + "/"
					+ FileUtils.getFileName(insuranceNameNew3);
			if (!FileUtils.exists(fileNewName3) && FileUtils.exists(localUrl3)) {
				File f3 = new File(localUrl3);
				File f3New = new File(fileNewName3);
				f3.renameTo(f3New);
				// update
				ownerInfo.localMajorViolationPath = fileNewName3;
				Logger.info("CarDriveImgDataActivity", "fileNewName3:" + fileNewName3);
			}
		}
		String insuranceNameNew4 = ownerInfo.majorSecondViolationPath;
		String localUrl4 = (String) driveSecond2Image.getTag(R.id.drive_second_2);
		if (insuranceNameNew4 != null && localUrl4 != null) {
			Logger.info("CarDriveImgDataActivity", "localUrl4:" + localUrl4);
			String fileNewName4 = FileUtils.getParentPath(localUrl4) + "/"
					+ FileUtils.getFileName(insuranceNameNew4);
			if (!FileUtils.exists(fileNewName4) && FileUtils.exists(localUrl4)) {
				File f4 = new File(localUrl4);
				File f4New = new File(fileNewName4);
				f4.renameTo(f4New);
				// update
				ownerInfo.localMajorSecondViolationPath = fileNewName4;
				Logger.info("CarDriveImgDataActivity", "fileNewName4:" + fileNewName4);
			}
		}
	}
	
	/**
	 * Applies a state and bitmap to the selected slot only; state 0 hides the delete button and
	 * shows the empty placeholder, while any other state shows the delete button.
	 */
	private void setImageState(int state, Bitmap bitmap) {
	    if (selectedIndex == 1) {
	        driveHost1Image.setTag(state);
	        driveHost1Image.setImageBitmap(bitmap);
	        driveHost1DeleteImg.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
	        if(state == 0){
				driveHost1Layout.setVisibility(View.VISIBLE);
	        }
	    }
	    if (selectedIndex == 2) {
	        driveHost2Image.setTag(state);
	        driveHost2Image.setImageBitmap(bitmap);
	        driveHost2DeleteImg.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
	        if(state == 0){
				driveHost2Layout.setVisibility(View.VISIBLE);
	        }
	    }
	    if (selectedIndex == 3) {
	        driveSecond1Image.setTag(state);
	        driveSecond1Image.setImageBitmap(bitmap);
	        driveSecond1DeleteImg.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
	        if(state == 0){
				driveSecond1Layout.setVisibility(View.VISIBLE);
	        }
	    }
	    if (selectedIndex == 4) {
	        driveSecond2Image.setTag(state);
	        driveSecond2Image.setImageBitmap(bitmap);
	        driveSecond2DeleteImg.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
	        if(state == 0){
				driveSecond2Layout.setVisibility(View.VISIBLE);
	        }
	    }
	}
	
	/**
	 * Deletes the selected slot's stored local photo if it is present; this does not touch the
	 * picked-path tag.
	 */
	private void deleteCurrentFile() {
		String oldPath = currentLocalPath();
		if (FileUtils.exists(oldPath)) {
			Logger.info("CarDriveImgDataActivity", oldPath + " is delete ");
			FileUtils.deleteFile(oldPath);
		}
	}
	
	/**
	 * Both calls here pass isCrop true, so the crop action is always used. It asks for a 3:2 JPEG
	 * of w by h written to outputUri and no returned data, so the result arrives as a file under
	 * the given request code.
	 */
	private void startCrop(Uri inputUri, Uri outputUri, int w, int h, int requestCode, boolean isCrop, boolean altHandle){
		Intent intent;
		if(isCrop){
			intent = new Intent("com.android.camera.action.CROP");
		}else{
		    intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		}
		if (Build.VERSION.SDK_INT <= 23 || !altHandle) {
			intent.setDataAndType(inputUri, "image/*");
		} else {
			intent.setDataAndType(inputUri, "image/*");
		}
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 2);
		intent.putExtra("outputX", w);
		intent.putExtra("outputY", h);
		intent.putExtra("scale", true);
		if (Build.VERSION.SDK_INT <= 23 || !altHandle) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		}
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Returns null when the Uri cannot be opened, and the stream is closed in every case; callers
	 * treat null as "no photo".
	 */
	private Bitmap loadBitmapFromUri(Uri inputUri) {
		Bitmap bitmap = null;
		InputStream in = null;

		try {
			in = this.getContentResolver().openInputStream(inputUri);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException e) {
			Logger.error("CarDriveImgDataActivity", e);
		} finally {
			IoUtils.close(in);
		}

		return bitmap;
	}
	
	@SuppressLint("SimpleDateFormat")
	private void handleCroppedBitmap(Bitmap bitmap) {
		Logger.info("CarDriveImgDataActivity", "head image - bitmap = " + bitmap);
		if (bitmap != null) {
			File file = new File(newPhotoPath());
			ImageUtils.savePng(StoreManager.ownerDir, file.getName(), bitmap, true);
			setLocalPath(file.getAbsolutePath());
			setImageState(1, ImageUtils.decodeSampled(file.getAbsolutePath(), thumbSize[1], thumbSize[0]));
			// Repaints the save text, so it turns white once the last visible slot is filled.
			checkRequiredImages(false);
			if (bitmap != null && bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar home button goes through onBackPressed, so the pending-photo confirmation
		// applies to it as well.
		boolean rc = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}
		return rc;
	}
	
	@Override
	public void finish() {
		// For entry state 2 the caller gets back carOwner, whose data is the edited record; for
		// state 1 it gets back the record itself. State 0 sets no result.
		if(ownerInfo != null && infoState == 2){
			Intent data = new Intent();
			data.putExtra("carowner_need_info", (Parcelable) carOwner);
			data.putExtra("info_state", 2);
			setResult(RESULT_OK, data);
		}
		if(ownerInfo != null && infoState == 1){
			Intent data = new Intent();
			data.putExtra("carowner_old_info", (Parcelable) ownerInfo);
			data.putExtra("info_state", 1);
			setResult(RESULT_OK, data);
		}
		// While the loading dialog shows, this call only dismisses it and the activity stays open;
		// a later finish() then closes it.
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		} else {
			super.finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SdkCore.getInstance().userMgr.unregisterAll(this);
	}

	@Override
	public boolean onMessage(int what, Object obj) {
		// The message is passed to the base class first, and false is always returned.
		super.onMessage(what, obj);
		switch (what) {
		case 1245185:
			// The refresh and the save-text check are posted to the SDK handler rather than run in
			// the caller.
			SdkCore.getInstance().handler.post(new Runnable() {
				@Override
				public void run() {
					refreshImageStates();
					checkRequiredImages(false);
				}
			});
			break;
		}
		return false;
	}
}
