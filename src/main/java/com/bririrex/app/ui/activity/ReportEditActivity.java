/*
 * Builds and submits a traffic violation report from one recorded clip and three still images.
 * loadIntentData reads the intent and copies the three images to fixed working paths. It builds a
 * Resfrag holding the video ResObj followed by the three image ResObjs, and it merges the GPS from
 * the video record and the photo. initViews sizes the preview, registers for three video-service
 * events and starts playback. onResume geocodes the position into locationInfo, which
 * applyLocation, applyCaseType and refreshAdvandInfo use to fill the event and decide which form
 * sections show. Picker activities report back through onActivityResult, and submitReport
 * validates the form, copies it into the model and hands reportResfrag to ShareUploadHandler.
 */
package com.bririrex.app.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.cache.model.ImageFile;
import com.bririrex.app.sdk.bz.cache.model.VideoFile;
import com.bririrex.app.sdk.bz.gps.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.gps.model.VLocationInfo;
import com.bririrex.app.sdk.bz.cluster.VLatLng;
import com.bririrex.app.sdk.map.coord.CoordinateUtil;
import com.bririrex.app.sdk.map.coord.MapUtils;
import com.bririrex.app.sdk.map.coord.PlayServicesChecker;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.CityCode;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.report.model.ReportTypeCode;
import com.bririrex.app.sdk.bz.report.model.TrafficEvent;
import com.bririrex.app.sdk.network.StoreManager;
import com.bririrex.app.sdk.bz.usermgr.model.account.SecrecyInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.traffic.TrafficSupportArea;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.GeocodeUtils;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.NamedTask;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.handlerview.PlateNumberHandler;
import com.bririrex.app.ui.handlerview.ShareUploadHandler;
import com.bririrex.app.ui.helper.FormValidator;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.share.SharePlatform;
import com.bririrex.app.ui.video.VideoOperateMgr;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiInputFilter;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.switcher.Switch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to the video service's register calls, and onMessage handles those
 * events. onClick dispatches on view id for the views that initViews gives this listener.
 */
public class ReportEditActivity extends InternetNeedActivity implements View.OnClickListener{
    /**
     * Three days in milliseconds: 3*24*60*60*1000 = 259,200,000. The product still fits in an int
     * before it is widened to long. refreshOverTimeTip compares the clip's age against this value.
     */
    private final long overTimeMillis = 3*24*60*60*1000;//3天
    /**
     * Fixed working copies of the three report images. loadIntentData copies the incoming images
     * here, a chosen cover overwrites one of them, onMessage reloads them and onDestroy deletes
     * them. The paths are static constants, so every instance of this activity uses the same three
     * files.
     */
    public static final String trafficEvtImagePath1 = StoreManager.coverDir + "trafficEvt1.jpg";
    public static final String trafficEvtImagePath2 = StoreManager.coverDir + "trafficEvt2.jpg";
    public static final String trafficEvtImagePath3 = StoreManager.coverDir + "trafficEvt3.jpg";

    private EditText contactPhoneEdit, contactNameEdit, carNumberEdit;
    private EmojiconEditText reportReasonEdit;
    private EditText idCardNumEdit;
    private ImageView reportSiteImage;
    private TextView carNumberHead, reportReasonText, reportReasonHintText;
    private TextView nameText, idCardText, bankNumText, bankInfoText,noInfoText ;
    private TextView carTypeBigText;
    private ImageView carTypeBigIcon;
    private ImageView carTypeSmallIcon;
    private View carTypeSmallLayout, carTypeBigLayout;
    private TextView carTypeSmallText;
    private View carNumberLayout;
    /**
     * The SDK video service. It is used for event registration in initViews and onDestroy, and for
     * reading and setting the clip's status.
     */
    private VideoOperateService eventManager;
    private String srcVideoPath;
    private String videoResolution;
    /**
     * Level derived from videoResolution by getResolutionLevel. It is passed to every startVideo
     * call and stored on the video ResObj.
     */
    private int videoQuality;

    private Resfrag reportResfrag;
    private TrafficEvent trafficEvent;
    private ShareUploadHandler shareHandler;
    private PlateNumberHandler plateNumberHandler;
    private CarInfo carInfo ;
    private SecrecyInfo secrecyInfo ;
    private View advandInfoLayout ;
    private Switch advandInfoSwitch, shareWeiboSwitch;
    private TextView nameTitleText,idCardTitleText,bankNumTitleText,bankInfoTitleText,overTimeTipText;
    private View editAdvandInfoLayout;
    private View idCardLayout ;
    private View shareWeiboConfigLayout ;
    private View shareWeiboDivider ;
    /**
     * Mirrors shareWeiboSwitch and is set only by updateWeiboSwitch. submitReport shares only when
     * both this flag and shareWeiboDefault are true.
     */
    private boolean shareWeiboChecked;
    private TrafficSupportArea supportArea;
    private View highwayLayout;
    private View highwayDivider;
    private Switch highwaySwitch;
    /**
     * Open height used by showView and hideView, captured in onWindowFocusChanged. Any value under
     * 10 counts as not yet measured.
     */
    private int advandInfoHeight = 0 ;
    /**
     * True only while the current city code is none of the four case codes; applyCaseType sets it.
     */
    private boolean shareWeiboDefault;
    private View.OnFocusChangeListener focusChangeListener ;

    private VVideoView videoView;
    private LinearLayout imageLayout;
    private ImageView firstImageView;
    private ImageView secondImageView;
    private ImageView thirdImageView;
    private View firstFlagView;
    private View secondFlagView;
    private View thirdFlagView;
    private TextView addressText, siteHintText;
    private TextView timeText;
    private LinearLayout.LayoutParams videoLayoutParams;
    private LinearLayout.LayoutParams imageLayoutParams;

    /**
     * Defaults to 10 * 1000 = 10,000 ms. The "extra_video_duration" intent extra replaces it when
     * that extra is present.
     */
    private long videoDuration = 10 * 1000;
    /**
     * Set in loadIntentData when the clip's service status is 2 or more. While set, it blocks
     * submitReport and chooseCoverImage. onMessage clears it when event 196613 arrives and the
     * second working image exists.
     */
    private boolean isVideoUnusual;
    
    /**
     * Id of the flag view tapped last. onActivityResult reads it to choose which working image a
     * returned cover overwrites; any value other than flag1 or flag2 falls to the third image.
     */
    private int pendingFlagId = 0;
    /**
     * At most one of the four case flags is true at a time. applyCaseType sets them from
     * locationInfo.cityCode (315, 340, 257 or 58), and they decide the share row, the ID card and
     * highway rows, the ID card check and the sharing.
     */
    private boolean isCase315 = false;
    private boolean isCase340 = false;
    private boolean isCase257 = false;
    private boolean isCase58 = false;
    /**
     * Lets refreshAdvandInfo check the switch on the first valid show only, so later refreshes
     * keep the user's choice.
     */
    private boolean isAdvandFirstShow = true;
    /**
     * Image record that supplies the position geocoded for the address and the creation time shown
     * and checked for expiry. loadIntentData always assigns it, falling back to a new ImageFile.
     */
    private ImageFile photoGpsInfo = null;

    /**
     * Filled asynchronously from the city-code asset. It stays null until onPostExecute runs,
     * which is why sendToWeibo checks it for null.
     */
    private Map<String, String> cityTrafficPoliceMap;

    /**
     * Current report location. It starts as an empty VLocationInfo, and the onResume geocode or
     * the location chooser result replaces the reference. Code locks both on this object and on
     * the activity around those replacements.
     */
    private VLocationInfo locationInfo= new VLocationInfo();
    private JpegGpsInfo fileGpsInfo;
    /**
     * False only when both merged coordinates are in their zero string form. applyLocation uses it
     * to choose between the file GPS and the converted location coordinates.
     */
    private boolean hasValidGps;

    protected InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed when the form first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.onroad_activity_report_edit);
        // The order of these calls matters. initViews reads eventManager, srcVideoPath,
        // photoGpsInfo, carInfo and plateNumberHandler, which loadIntentData sets. The focus
        // listener and both refresh calls use views that initViews finds.
        loadIntentData();
        initViews();
        initFocusListener();
        refreshAdvandInfo();
        refreshOverTimeTip();
    }

    /**
     * Attached only to idCardNumEdit. When the field gains focus, the cursor moves to the end of
     * the trimmed text. When it loses focus, a whitespace-only value is emptied.
     */
    private void initFocusListener(){
        focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(v instanceof EditText){
                    EditText editText = (EditText)v;
                    String temp = editText.getText().toString().trim();
                    if(hasFocus){
                        // Example: the text "123  " trims to "123", so the cursor lands at index
                        // 3, before the trailing spaces. An empty field gives index 0.
                        int selectIndex = temp.length() > 0 ?  temp.length() : 0 ;
                        editText.setSelection(selectIndex);
                    }
                    else {
                        // A value such as "   " trims to length 0 and is replaced by an empty
                        // field, so the hint shows again.
                        if (temp.length() == 0)
                            editText.setText("");
                    }
                }
            }
        };
        idCardNumEdit.setOnFocusChangeListener(focusChangeListener);
    }

    /**
     * Finds and wires the views, sizes the preview and image row from the screen width, registers
     * for service events, starts playback and applies the car type. Because it reads fields that
     * loadIntentData sets, it must run after loadIntentData.
     */
    private void initViews() {
        videoView = (VVideoView) findViewById(R.id.videoView);
        imageLayout=(LinearLayout)findViewById(R.id.imageLayout);
        firstImageView = (ImageView) findViewById(R.id.image1);
        secondImageView = (ImageView) findViewById(R.id.image2);
        thirdImageView = (ImageView) findViewById(R.id.image3);
        firstFlagView = findViewById(R.id.flag1);
        secondFlagView = findViewById(R.id.flag2);
        thirdFlagView = findViewById(R.id.flag3);
        noInfoText = (TextView) findViewById(R.id.no_info_tv);

        firstImageView.setOnClickListener(this);
        secondImageView.setOnClickListener(this);
        thirdImageView.setOnClickListener(this);
        firstFlagView.setOnClickListener(this);
        secondFlagView.setOnClickListener(this);
        thirdFlagView.setOnClickListener(this);
        
        addressText = (TextView) findViewById(R.id.address);
        siteHintText = (TextView) findViewById(R.id.report_site_hind_text);
        findViewById(R.id.report_traffic_site_ly).setOnClickListener(this);
        reportSiteImage = (ImageView) findViewById(R.id.report_site_img);
        timeText = (TextView) findViewById(R.id.time);
        carTypeSmallLayout = findViewById(R.id.car_type_small_layout);
        carTypeSmallIcon = (ImageView) findViewById(R.id.car_type_small_icon);
        carTypeSmallText = (TextView) findViewById(R.id.car_type_small_text);
        carTypeBigLayout = findViewById(R.id.car_type_big_layout);
        carTypeBigIcon = (ImageView) findViewById(R.id.car_type_big_icon);
        carTypeBigText = (TextView) findViewById(R.id.car_type_big_text);
        carTypeSmallLayout.setOnClickListener(this);
        carTypeBigLayout.setOnClickListener(this);

        contactPhoneEdit = (EditText) findViewById(R.id.report_contact_phone);
        fillContactPhone();
        
        idCardLayout = findViewById(R.id.report_idcard_layout);
        idCardNumEdit = (EditText) findViewById(R.id.report_idcard_num);
        contactNameEdit = (EditText) findViewById(R.id.report_contact_name);
        // Contact names are filtered for emoji and capped at 5 characters.
        contactNameEdit.setFilters(new InputFilter[] { new EmojiInputFilter(), new InputFilter.LengthFilter(5) });
        
        carNumberLayout = findViewById(R.id.car_number_layout);
        carNumberHead = (TextView) findViewById(R.id.car_number_head);
        carNumberEdit = (EditText) findViewById(R.id.car_number_edit);
        carNumberHead.setOnClickListener(this);
        
        shareWeiboConfigLayout = findViewById(R.id.user_shareweibo_config_ly);
        shareWeiboDivider = findViewById(R.id.user_shareweibo_divider);
        
        findViewById(R.id.report_reason_layout).setOnClickListener(this);
        reportReasonText = (TextView) findViewById(R.id.report_reason_text);
        reportReasonHintText = (TextView) findViewById(R.id.report_reason_hind_text);
        reportReasonEdit = (EmojiconEditText) findViewById(R.id.report_reason_edit);
        // The reason text is capped at 2000 characters.
        reportReasonEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000)  });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int mRightSpacing = getResources().getDimensionPixelSize(R.dimen.onroad_share_margin_border_spacing);
        videoLayoutParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();
        // Worked example: a 1080 px wide screen with 40 px spacing gives a width of 1040 and a
        // 16:9 height of 1040*9/16 = 585.
        videoLayoutParams.width = dm.widthPixels - mRightSpacing;
        videoLayoutParams.height = videoLayoutParams.width * 9 / 16;
        videoView.setLayoutParams(videoLayoutParams);
        
        imageLayoutParams = (LinearLayout.LayoutParams) imageLayout.getLayoutParams();
        imageLayoutParams.width = dm.widthPixels - mRightSpacing;
        // The row fits two images side by side at 16:9. With a width of 1040 and spacing of 40,
        // the height is (1040-20)*9/16/2. In integer steps, 9180/16 = 573, and 573/2 = 286.
        imageLayoutParams.height = (imageLayoutParams.width - mRightSpacing/2) * 9 / 16 / 2;
        imageLayout.setLayoutParams(imageLayoutParams);

        // These registrations must come before the preview starts, so image updates reported by
        // the video service reach onMessage.
        eventManager.register(196612, this);
        eventManager.register(196613, this);
        eventManager.register(196614, this);
        
        // Decodes the working copies that loadIntentData already made.
        loadImages();
        
        // The view is added to the manager before playback starts. startVideo receives the clip,
        // the quality level, the duration, the first working image and the preview's pixel size
        // computed above.
        VideoOperateMgr.getInstance().addVideoView(this, videoView);
        videoView.setSupportSport(false);
        VideoOperateMgr.getInstance().startVideo(videoView, srcVideoPath, videoQuality,
                false,videoDuration, trafficEvtImagePath1, null, videoLayoutParams.width, videoLayoutParams.height);
        // Shows the clip's creation time, which loadIntentData copied into photoGpsInfo.
        timeText.setText(TimeUtils.formatDefault(photoGpsInfo.createTime, true));
        // The plate dialog hands its selection to this callback, which writes it into
        // carNumberHead. submitReport later joins that text with the typed number.
        plateNumberHandler.setOnSelectTextChangeCallBack(new Converter(){
            @Override
            public Object convert(Object arg0) {
                carNumberHead.setText(""+arg0);
                return false;
            }
        });
        // Calls onClick directly so the styling matches carInfo.type: 0 selects small, and any
        // other value selects big and sets the type to 1.
        if (carInfo.type == 0) {
            onClick(carTypeSmallLayout);
        }
        else{
            onClick(carTypeBigLayout);
        }

        getSupportActionBar().setTitle(getString(R.string.share_exposure_title));

        advandInfoLayout = findViewById(R.id.advand_info_ly);
        advandInfoSwitch = (Switch) findViewById(R.id.advand_info_config_switch);
        shareWeiboSwitch = (Switch) findViewById(R.id.shareweibo_config_switch);
        nameText = (TextView) findViewById(R.id.name_tv);
        idCardText = (TextView) findViewById(R.id.id_card_tv);
        bankNumText = (TextView) findViewById(R.id.bank_num_tv);
        bankInfoText = (TextView) findViewById(R.id.bank_info_tv);

        editAdvandInfoLayout = findViewById(R.id.edit_advand_info_ly);
        nameTitleText = (TextView) findViewById(R.id.name_title_tv);
        idCardTitleText = (TextView) findViewById(R.id.id_card_title_tv);
        bankNumTitleText = (TextView) findViewById(R.id.bank_num_title_tv);
        bankInfoTitleText = (TextView) findViewById(R.id.bank_info_title_tv);
        overTimeTipText = (TextView) findViewById(R.id.report_over_time_tip_tv);

        // Each title gets a trailing ": " before its value view.
        nameTitleText.setText(getString(R.string.edit_user_advand_name_title)+ ": " );
        idCardTitleText.setText(getString(R.string.edit_user_advand_id_card_title)+ ": " );
        bankNumTitleText.setText(getString(R.string.edit_user_advand_bank_num_title)+ ": " );
        bankInfoTitleText.setText(getString(R.string.edit_user_advand_bank_info_title)+ ": " );

        advandInfoSwitch.setOnClickListener(this);
        shareWeiboSwitch.setOnClickListener(this);
        editAdvandInfoLayout.setOnClickListener(this);
        highwayLayout = findViewById(R.id.report_traffic_highway_ly);
        highwayDivider = findViewById(R.id.report_traffic_highway_divide);
        highwaySwitch = (Switch) findViewById(R.id.report_traffic_highway_switch);
        highwaySwitch.setOnClickListener(this);
    }

    /**
     * Pre-fills the phone field only for a logged-in user whose temporary contact passes isMobile.
     * A value containing "-" contributes the piece after its first dash, so "x-y" fills "y".
     * Otherwise the whole value is used.
     */
    private void fillContactPhone(){
        User user = SdkCore.getInstance().userMgr.getUser();
        if(user !=null && user.isLogon) {
            String temporaryContact = user.getTemporaryContact();
            if(StringUtils.isMobile(temporaryContact)) {
                String[] parts = temporaryContact.split("-");
                if (parts.length >= 2)
                    contactPhoneEdit.setText(parts[1]);
                else
                    contactPhoneEdit.setText(temporaryContact);
            }
        }
    }

    /**
     * Reads the intent and builds the report model. reportResfrag gets contentType 1 and typeId 2,
     * and a new trafficEvent and carInfo are linked into it. The four ResObjs are added in a fixed
     * order (video, image 1, image 2, image 3). This method also merges the GPS sources and copies
     * the images to the working paths.
     */
    private void loadIntentData(){
        // Starts the asynchronous city map load; the map is not ready when this method returns.
        loadCityCodes();
        supportArea = SdkCore.getInstance().trafficMgr.supportArea;
        eventManager = SdkCore.getInstance().videoOperateService;
        srcVideoPath = getIntent().getStringExtra("extra_src_video_path");
        // Keeps the 10,000 ms default when the extra is absent.
        videoDuration = getIntent().getLongExtra("extra_video_duration", videoDuration);
        videoResolution = getIntent().getStringExtra("extra_video_resolution");
        // Without a resolution extra, the resolution is read from the clip file itself, with
        // "1920x1080" given as the second argument.
        if (StringUtils.isEmpty(videoResolution)) {
            videoResolution = VideoOperateService.getVideoResolution(srcVideoPath, "1920x1080");
        }
        Logger.debug("ReportEditActivity", "resolution="+videoResolution);
        videoQuality = VideoOperateService.getResolutionLevel(videoResolution);
        String image1 = getIntent().getStringExtra("extra_src_image_path1");
        String image2 = getIntent().getStringExtra("extra_src_image_path2");
        String image3 = getIntent().getStringExtra("extra_src_image_path3");
        
        shareHandler = new ShareUploadHandler(this,null);
        plateNumberHandler = new PlateNumberHandler(this);

        reportResfrag = new Resfrag();
        reportResfrag.contentType = 1;
        reportResfrag.typeId = 2;
        trafficEvent = new TrafficEvent();
        carInfo = new CarInfo();
        trafficEvent.carInfo = carInfo;
        reportResfrag.trafficEvt = trafficEvent;
        // Dereferences the user directly. secrecyInfo itself may be null, and later code checks
        // for that.
        secrecyInfo = SdkCore.getInstance().userMgr.getUser().secrecyInfo;
        fileGpsInfo = new JpegGpsInfo();

        //预览无GPS 从底层读gps
        VideoFile videoFile = SdkCore.getInstance().mediaCacheManager.videoDao.findByPath(srcVideoPath);
        // Without a cached record, a VideoFile is built from the path and its creation time is
        // parsed from the file name. The text after the tmp directory marker is split on "_", and
        // the first piece that matches a 14-digit yyyyMMddHHmmss stamp is used. The stamp must
        // have a year of 19xx or 20xx, a month of 01-12, a day of 01-31, an hour of 00-23 and
        // minutes and seconds of 00-59.
        if(videoFile == null){
            videoFile = new VideoFile(new File(srcVideoPath));
            Pattern p = Pattern.compile("((19|20)[0-9]{2}(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])(0[0-9]|1[0-9]|2[0-3])([0-5][0-9])([0-5][0-9]))");
            int i = srcVideoPath.indexOf("com.fennera.gazer/tmp");
            if(i != -1){
                String pathRear = srcVideoPath.substring(i+"com.fennera.gazer/tmp".length());
                String[] arr = pathRear.split("_");
                for (String tempStr : arr) {
                    // matches() needs the whole piece to be the stamp, so a piece with ".mp4"
                    // attached is not matched. Upper-casing does not change digits.
                    Matcher m = p.matcher(tempStr.toUpperCase(Locale.getDefault()));
                    if (m.matches()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        try {
                            videoFile.createTime = sdf.parse(m.group(1)).getTime();
                            // The loop stops at the first matching piece whether parsing succeeds
                            // or fails. On failure, createTime keeps whatever the VideoFile
                            // constructor set.
                            break;
                        } catch (ParseException e) {
                            Logger.exception("ReportEditActivity",e);
                            break;
                        }
                    }
                }
            }
        } 
        // The clip becomes the first ResObj; its thumbnail and description are set further down.
        ResObj mainEvtImage = ResObj.copyFromBaseFile(videoFile);
        // A service status of 2 or more marks the clip unusual. chooseCoverImage itself sets the
        // status to 2.
        if(SdkCore.getInstance().videoOperateService.getStatus(srcVideoPath) >= 2) {
            isVideoUnusual = true;
        }
        
        // The photo position comes from the cached record of image 1, else of image 2. Failing
        // both, a new ImageFile takes the EXIF coordinates of image 1 when they can be read.
        photoGpsInfo = SdkCore.getInstance().mediaCacheManager.imageDao.findByFilePath(image1);
        if (photoGpsInfo == null) {
            photoGpsInfo = SdkCore.getInstance().mediaCacheManager.imageDao.findByFilePath(image2);
        }
        if (photoGpsInfo == null) {
            photoGpsInfo = new ImageFile();
            JpegGpsInfo tmpGpsInfo = MapUtils.readExifGps(image1);
            Logger.debug("ReportEditActivity", "tmpGpsInfo = " + tmpGpsInfo);
            if (tmpGpsInfo != null) {
                photoGpsInfo.latitude = tmpGpsInfo.latitude;
                photoGpsInfo.longitude = tmpGpsInfo.longitude;
            }
        }
        // The clip's creation time is used as the time for both the photo and the file GPS.
        photoGpsInfo.createTime = videoFile.createTime;
        fileGpsInfo.time = videoFile.createTime;
        fileGpsInfo.latitude = videoFile.latitude;
        fileGpsInfo.longitude = videoFile.longitude;
        
        // The video coordinates win when neither is in its zero string form. Otherwise the photo
        // coordinates are copied into fileGpsInfo. Either way, both objects end up holding the
        // same latitude and longitude.
        if (!fileGpsInfo.latitude.equals("0000.00000")
                && !fileGpsInfo.longitude.equals("00000.00000")) {
            photoGpsInfo.latitude = fileGpsInfo.latitude;
            photoGpsInfo.longitude = fileGpsInfo.longitude;
        } else {
            fileGpsInfo.latitude = photoGpsInfo.latitude;
            fileGpsInfo.longitude = photoGpsInfo.longitude;
        }

        // The test uses OR, so a fix counts as valid when either coordinate is non-zero. Only both
        // being zero clears the flag.
        hasValidGps = !fileGpsInfo.latitude.equals("0000.00000") || !fileGpsInfo.longitude.equals("00000.00000");

        // The copy runs only when the source differs from the working path, so an image passed in
        // that is already a working file is not copied onto itself.
        if (!trafficEvtImagePath1.equals(image1)) {
            FileUtils.copyFile(image1, trafficEvtImagePath1, true);
        }
        // Each image ResObj carries the merged GPS and the clip's creation time.
        ResObj trafficEvtImage1 = ResObj.copyFromImagePath(trafficEvtImagePath1, fileGpsInfo, photoGpsInfo.createTime);
        if (!trafficEvtImagePath2.equals(image2)) {
            FileUtils.copyFile(image2, trafficEvtImagePath2, true);
        }
        ResObj trafficEvtImage2 = ResObj.copyFromImagePath(trafficEvtImagePath2, fileGpsInfo, photoGpsInfo.createTime);
        if (!trafficEvtImagePath3.equals(image3)) {
            FileUtils.copyFile(image3, trafficEvtImagePath3, true);
        }
        ResObj trafficEvtImage3 = ResObj.copyFromImagePath(trafficEvtImagePath3, fileGpsInfo, photoGpsInfo.createTime);
        // The first working image also serves as the clip's thumbnail and the report cover.
        mainEvtImage.thumbPath = trafficEvtImagePath1;
        reportResfrag.coverPath = trafficEvtImagePath1;
        trafficEvtImage1.des = "  ";
		trafficEvtImage2.des = "    ";
		trafficEvtImage3.des = "        ";
		mainEvtImage.des     = "      ";
		
		// Falls back to the intent duration when the record reports a duration of 0.
		if (mainEvtImage.duration == 0) {
            mainEvtImage.duration = videoDuration;
        }
        mainEvtImage.quality = videoQuality;
        mainEvtImage.isCompressed = false;
        // This order is relied on: onActivityResult takes indexes 1, 2 and 3 as the three images.
        reportResfrag.resobjs = new ArrayList<ResObj>();
        reportResfrag.resobjs.add(mainEvtImage);
        reportResfrag.resobjs.add(trafficEvtImage1);
        reportResfrag.resobjs.add(trafficEvtImage2);
        reportResfrag.resobjs.add(trafficEvtImage3);
    }
    
	/**
	 * Reads the city-code JSON asset and parses it on a background thread, then stores the map on
	 * the UI thread in onPostExecute. An unreadable or malformed asset still yields a map,
	 * possibly an empty one, never null. readAssetFile returns the text read so far, and
	 * parseCityCodeJson returns its map even after an exception.
	 */
	private void loadCityCodes() {
		TaskExecutor.execute(new AsyncTask<Object, Void, Map<String, String>>() {
			@Override
			protected Map<String, String> doInBackground(Object... params) {
				return loadCityMap(params);
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				setCityMap(result);
			}
			
			protected void setCityMap(Map<String, String> result) {
				cityTrafficPoliceMap = result;
				Logger.debug("ReportEditActivity", cityTrafficPoliceMap.toString());
			}

			protected Map<String, String> loadCityMap(Object... o) {
				String cityMapStr = readAssetFile("cityCodeAndTrafficPolice.json");
				Map<String, String> cityMap = parseCityCodeJson(cityMapStr);
				
				return cityMap;
			}
		});
	}
    
    /**
     * Decodes the three working images in the background and sets each decoded bitmap on its view
     * in onPostExecute. The bitmaps travel in the task's fields, and the result passed along is
     * always null. A missing file leaves its view unchanged. An OutOfMemoryError ends decoding,
     * keeps the bitmaps decoded before it and requests a collection.
     */
    private void loadImages(){
        TaskExecutor.execute(new AsyncTask<Object, Void, Bitmap>() {
        	Bitmap b1, b2, b3;
            @Override
            protected Bitmap doInBackground(Object... params) {
                return decodeImages(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showBitmaps(result);
            }
            
            protected Bitmap decodeImages(Object... o) {
            	try {
					// Each image is decoded for half the row width by the row height, for example
					// 520 x 286 for a 1040 px row.
					b1 = (new File(trafficEvtImagePath1).exists()) ? 
							ImageUtils.decodeScaled(trafficEvtImagePath1, imageLayoutParams.width / 2, imageLayoutParams.height) : null;
					b2 = (new File(trafficEvtImagePath2).exists()) ? 
							ImageUtils.decodeScaled(trafficEvtImagePath2, imageLayoutParams.width / 2, imageLayoutParams.height) : null;
					b3 = (new File(trafficEvtImagePath3).exists()) ? 
							ImageUtils.decodeScaled(trafficEvtImagePath3, imageLayoutParams.width / 2, imageLayoutParams.height) : null;
				} catch (OutOfMemoryError e) {
					System.gc();
				}
            	return null;
            }
            
            protected void showBitmaps(Bitmap bb) {
            	if (b1 != null) {
            		firstImageView.setImageBitmap(b1);
                }
                if (b2 != null) {
                	secondImageView.setImageBitmap(b2);
                }
                if (b3 != null) {
                	thirdImageView.setImageBitmap(b3);
                }
            }
        });
    }

    /**
     * Called on every resume, and does nothing once locationInfo has an address. Otherwise a
     * background task reverse-geocodes the photo position. With a valid fix and an address, it
     * also queries the server address list, retrying once after 100 ms when the first query
     * returns null. On the UI thread, it then applies the town, the location, the case flags and
     * the secrecy section.
     */
    private void loadLocationInfo() {
        //刷新loc
        if((locationInfo == null || !locationInfo.hasAddress())) {
            // The check is repeated after acquiring the monitor, so a caller that waited for the
            // lock sees the state left by the caller before it.
            synchronized (locationInfo) {
                if (locationInfo == null || !locationInfo.hasAddress()) {
                    TaskExecutor.execute(new AsyncTask<Object, Void, List<String>>() {
                        // Snapshot of locationInfo when the task is built. A result counts only
                        // while locationInfo is still this same object, so a location chosen
                        // meanwhile is not overwritten.
                        VLocationInfo startInfo = locationInfo;
                        @Override
                        protected List<String> doInBackground(Object... params) {
                            return fetchTrafficAddress(params);
                        }

                        @Override
                        protected void onPostExecute(List<String> result) {
                            onTrafficAddressLoaded(result);
                        }

                        protected List<String> fetchTrafficAddress(Object... o) {
                            // Reverse geocoding is skipped when the latitude is in its zero form.
                            // locationInfo is replaced only on a non-null result, and only if
                            // nothing replaced it since the task started.
                            if (!photoGpsInfo.latitude.equals("0000.00000")) {
                                VLocationInfo tmpInfo = GeocodeUtils.geocode(new VLatLng(photoGpsInfo.latitude, photoGpsInfo.longitude, 0));
                                if (tmpInfo != null) {
                                    // Locks the activity, the same monitor onActivityResult holds
                                    // when it installs a chosen location.
                                    synchronized (ReportEditActivity.this) {
                                        if (locationInfo == startInfo) {
                                            locationInfo = tmpInfo;
                                            // startInfo follows the new object so that the
                                            // snapshot check in onTrafficAddressLoaded still
                                            // passes for this task.
                                            startInfo = tmpInfo;
                                        }
                                    }
                                }
                            }
                            try {
                                // Without a valid fix, or without an address, no list is requested
                                // and null is returned. The geocoded address is still applied
                                // afterwards.
                                if (hasValidGps
                                        && locationInfo != null && locationInfo.hasAddress()){
                                    Logger.debug("test", "dataAddrs = " + locationInfo + ", street = " + locationInfo.street);
                                    List<String> dataAddrs = requestAddressList();
                                    if (dataAddrs != null) {
                                        return dataAddrs;
                                    }
                                    // Single retry after a 100 ms pause. Its result, null or not,
                                    // is returned as is.
                                    TimeUtils.sleep(100);
                                    return requestAddressList();
                                }
                            } catch (Exception e) {
                                Logger.error("ReportEditActivity", e.toString());
                            }
                            return null;
                        }

                        protected void onTrafficAddressLoaded(List<String> result) {
                            // Drops the result if the location was replaced since the task
                            // started, for example by the chooser.
                            if (locationInfo != startInfo) {
                                return;
                            }
                            // The first entry becomes the town only when splitting it on "---"
                            // gives exactly two parts. "A---B" qualifies, while "A" and
                            // "A---B---C" do not.
                            if (result != null && result.size()>0 && result.get(0).split("---").length == 2) {
                                locationInfo.town = result.get(0);
                            }
                            // View updates are skipped once the activity is destroyed.
                            if (!isActivityDestroyed() && locationInfo != null && locationInfo.hasAddress()) {
                                Logger.debug("ReportEditActivity", "locationInfo.trafficAddress = " + locationInfo.town);
                                applyLocation(locationInfo);
                                applyCaseType(locationInfo.cityCode);
                                refreshAdvandInfo();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Queries by street, or by district when the street is empty, sending the city code offset by
     * 4096. For example, city code 315 is sent as 4411. sendToWeibo subtracts the same 4096 from
     * trafficEvent.areaCode.
     */
    private List<String> requestAddressList() throws TransportException {
        String address = !TextUtils.isEmpty(locationInfo.street)? locationInfo.street : locationInfo.district;
        return SdkCore.getInstance().userMgr.paiyouqService.addressDao.queryAddresses(address, locationInfo.cityCode + 4096);
    }

    /** Opens the location chooser on the current locationInfo. */
    private void openLocationChooser(Intent it) {
        // These extra keys match the ones onActivityResult reads back under
        // CHOOSE_LOCATION_REQCODE.
        it.putExtra("dataAddrs", locationInfo.formatTemplate());
        it.putExtra("trafficAddr", locationInfo.town);
        it.putExtra("dataCityCode", locationInfo.cityCode);
        it.putExtra("dataLat", locationInfo.lat);
        it.putExtra("dataLnt", locationInfo.lng);
        it.putExtra("gpsType", locationInfo.gpsType);
        startActivityForResult(it, CHOOSE_LOCATION_REQCODE);
    }

    /**
     * Copies a location into trafficEvent and the address row. The server area code comes from
     * CityCode, and the city's traffic rules are reloaded in the background. With hasValidGps the
     * coordinates come from the merged file GPS. Otherwise the location's lat/lng are passed
     * through convertCoord with arguments 1 and 0 and marked gpsType 0. The town is preferred over
     * the full address.
     */
    private void applyLocation(VLocationInfo locationInfo){
        if(locationInfo != null) {
            trafficEvent.areaCode = CityCode.getSvrCityCode(locationInfo);
            updateCityTraffic(locationInfo.cityCode);
            if (hasValidGps) {
                VLatLng tmpQuality = new VLatLng(fileGpsInfo.latitude, fileGpsInfo.longitude, 0);
                trafficEvent.latitude = tmpQuality.latitude;
                trafficEvent.longitude = tmpQuality.longitude;
                trafficEvent.gpsType = tmpQuality.gpsType;
            } else {
                double[] latLnt = CoordinateUtil.convertCoord(locationInfo.lat, locationInfo.lng,
                        1, 0);
                trafficEvent.latitude = latLnt[0];
                trafficEvent.longitude = latLnt[1];
                trafficEvent.gpsType = 0;
            }
            trafficEvent.location = !StringUtils.isEmpty(locationInfo.town) ? locationInfo.town : locationInfo.getFullAddress();
            addressText.setText(trafficEvent.getShowAdress());

            // Only a non-empty location hides the hint and shows the selected icon. An empty one
            // leaves the hint and icon as they were.
            if (trafficEvent.location != null && !TextUtils.isEmpty(trafficEvent.location)) {
                siteHintText.setVisibility(View.GONE);
                reportSiteImage.setImageResource(R.drawable.share_edit_loaction_pre);
            }
        }
    }

    /**
     * Example: a clip created four days ago is 345,600,000 ms old, which exceeds 259,200,000, so
     * the tip shows. At two days old it stays hidden.
     */
    private void refreshOverTimeTip(){
        boolean isOverTime = (System.currentTimeMillis() - photoGpsInfo.createTime) > overTimeMillis;
        overTimeTipText.setVisibility(isOverTime?View.VISIBLE:View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_edit, menu);
        boolean result = super.onCreateOptionsMenu(menu);
        // Hides the preview item; onOptionsItemSelected treats that item as a no-op anyway.
        menu.findItem(R.id.preview_menu).setVisible(false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSuc = true;
        // Home asks for confirmation before leaving, and send runs submitReport. Any other item
        // goes to the base class, whose answer is returned.
        switch (item.getItemId()) {
        case android.R.id.home:
            confirmExit();
            break;
        case R.id.send_menu:
            submitReport();
            break;
            case R.id.preview_menu:
            break;
        default:
            isSuc = super.onOptionsItemSelected(item);
            break;

        }
        return isSuc;
    }

    /**
     * Checks each condition in turn and stops at the first failure with a message. The order is:
     * unusual video, empty plate number, no address, no reason tag, empty name, invalid phone
     * (shown as a field error), then for cases 315, 257 and 58 an invalid ID card. It then copies
     * the form into the model, stamps every ResObj with the short address and GPS, may share, and
     * starts the upload.
     */
    private void submitReport(){
        if(isVideoUnusual){
            ToastUtil.showLongRes(R.string.video_unusual_text);
            return;
        }

        if(StringUtils.isEmpty(carNumberEdit.getText().toString().trim())) {
            ToastUtil.showShortRes(R.string.traffic_report_car_number_hint);
            return;
        }
        if(locationInfo == null || !locationInfo.hasAddress()){
            ToastUtil.showShortRes(R.string.traffic_report_address_invalid);
            return;
        }
        // The reason is tracked by the tag. onActivityResult sets it to the reason code, and a
        // change of city clears it.
        if(reportReasonText.getTag() == null){
            ToastUtil.showShortRes(R.string.traffic_report_msg_wrong_type_invalid);
            return;
        }
        if(StringUtils.isEmpty(contactNameEdit.getText().toString())) {
            ToastUtil.showShortRes(R.string.traffic_report_name_invalid);
            return;
        }

        if(!StringUtils.isMobile(contactPhoneEdit.getText().toString().trim())){
            contactPhoneEdit.setError(getString(R.string.account_phone_error));
            contactPhoneEdit.requestFocus();
            return;
        }
        // these areas require a valid ID card number
        if (isCase315 ||
            isCase257||
            isCase58){
                if (StringUtils.isEmpty(idCardNumEdit.getText().toString()) || !FormValidator.isValidIdCard(idCardNumEdit.getText().toString())) {
                    ToastUtil.showLongRes(R.string.please_input_correct_identifyNum);
                    return;
                } else if (secrecyInfo != null && StringUtils.isEmpty(secrecyInfo.idCardNo) && StringUtils.isEmpty(secrecyInfo.realName)) {
                    secrecyInfo.realName = contactNameEdit.getText().toString();
                    secrecyInfo.idCardNo = idCardNumEdit.getText().toString();
                    TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return saveSecrecyInfo(params);
                        }

                        protected Integer saveSecrecyInfo(Object... o) {
                                return SdkCore.getInstance().userMgr.updateSecrecyInfo(secrecyInfo);
                        }
                    });
                }
            }

        trafficEvent.contactPhone = contactPhoneEdit.getText().toString();
        trafficEvent.userName = contactNameEdit.getText().toString();
        // The plate is the head text, a space and the typed number. For example, head "A" and
        // number "12345" give "A 12345".
        carInfo.plate = carNumberHead.getText() + " " + carNumberEdit.getText().toString();
        reportResfrag.des = reportReasonEdit.getString();
        // The report gets the full address, while each ResObj gets the short address and the GPS
        // from locationInfo.
        reportResfrag.location = locationInfo.getFullAddress();
        for (ResObj resObj : reportResfrag.resobjs) {
            ResObj.formatLocation(resObj, locationInfo.getShortAddress(), locationInfo.toGpsInfo());
        }

        // Sharing needs the switch checked and a city outside all four cases. shareWeiboDefault is
        // already false for those cases, so the explicit flags state the same rule again.
        if(shareWeiboChecked && shareWeiboDefault && !isCase315 && !isCase340 && !isCase257 && !isCase58) {
            sendToWeibo();
        }
        // The upload starts whether or not sharing was launched above.
        shareHandler.startUpload(ReportEditActivity.this, reportResfrag,true,false);
    }

    /**
     * Looks up the share source under areaCode minus 4096. For example, areaCode 4411 looks up key
     * "315". With an area code of 0, no map loaded yet or no entry for the key, neither the source
     * nor the share target is set.
     */
    private void sendToWeibo() {
        String sharePlatForm = null;
        if(trafficEvent!=null && trafficEvent.areaCode!=0 && cityTrafficPoliceMap!=null){
            int cityKey = trafficEvent.areaCode-4096;
            sharePlatForm = cityTrafficPoliceMap.get(String.valueOf(cityKey));
            if(sharePlatForm!= null) {
                shareHandler.setShareSource(sharePlatForm);
            }
        }
        if(sharePlatForm!= null) {
            shareHandler.launchShareTarget(SharePlatform.WeiBo);
        }
    }

    private void confirmExit(){
        // Confirming dismisses the dialog and finishes the activity. Nothing is saved, and the
        // working images are removed later by onDestroy.
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.traffic_report_quit_confirm));
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.autoDismiss = true;
        dialog.show();
    }
    
    @Override
    public void onBackPressed(){
        // Back first closes the plate dialog if it is showing. Only otherwise does it ask to quit.
        if(plateNumberHandler!=null && plateNumberHandler.isDialogShowing()){
            plateNumberHandler.dismissDialog();
        }else {
            confirmExit();
        }
    }

    private void hideSoftKeyboard() {
    	// Moves focus to the root view and hides the keyboard for both text fields before the
    	// plate dialog opens.
    	reportReasonEdit.getRootView().requestFocus();
        inputMethodManager.hideSoftInputFromWindow(carNumberEdit.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(reportReasonEdit.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        // The two car type buttons are exclusive. Small sets type 0 with white plate text, big
        // sets type 1 with black text, and each restyles both buttons. Image taps open the pager
        // at positions 0-2. Flag taps record the flag and open the cover chooser for that image.
        switch (v.getId()) {
        case R.id.car_type_small_layout:        	
        	carTypeSmallLayout.setBackgroundResource(R.drawable.onroad_report_car_type_pre);
        	carTypeSmallIcon.setImageResource(R.drawable.onroad_report_car_small_pre);
        	carTypeSmallText.setTextColor(getResources().getColor(R.color.comm_text_color_blue));
        	
        	carTypeBigLayout.setBackgroundResource(R.drawable.onroad_report_car_type_nor);
        	carTypeBigIcon.setImageResource(R.drawable.onroad_report_car_big_nor);
        	carTypeBigText.setTextColor(getResources().getColor(R.color.comm_text_hint_color));

        	carNumberEdit.setTextColor(getResources().getColor(R.color.comm_text_color_white));
        	carNumberHead.setTextColor(getResources().getColor(R.color.comm_text_color_white));
        	carNumberHead.setBackgroundResource(R.drawable.onroad_report_small_head_bg);
        	carNumberLayout.setBackgroundResource(R.drawable.bg_traffic_car_smalll);
            carInfo.type = 0;
            break;
        case R.id.car_type_big_layout:
        	carTypeSmallLayout.setBackgroundResource(R.drawable.onroad_report_car_type_nor);
        	carTypeSmallIcon.setImageResource(R.drawable.onroad_report_car_small_nor);
        	carTypeSmallText.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
        	
        	carTypeBigLayout.setBackgroundResource(R.drawable.onroad_report_car_type_pre);
        	carTypeBigIcon.setImageResource(R.drawable.onroad_report_car_big_pre);
        	carTypeBigText.setTextColor(getResources().getColor(R.color.comm_text_color_blue));
        	
        	carNumberEdit.setTextColor(getResources().getColor(R.color.comm_text_color_black));
        	carNumberHead.setTextColor(getResources().getColor(R.color.comm_text_color_black));
        	carNumberHead.setBackgroundResource(R.drawable.onroad_report_big_head_bg);
        	carNumberLayout.setBackgroundResource(R.drawable.bg_traffic_car_big);
            carInfo.type = 1;
            break;
        case R.id.car_number_head:
            hideSoftKeyboard();
            plateNumberHandler.showDialog();
            break;
        case R.id.image1:
            openImagePager(0);
            break;
        case R.id.flag1:
            pendingFlagId = R.id.flag1;
            chooseCoverImage(trafficEvtImagePath1);
            break;
        case R.id.image2:
            openImagePager(1);
            break;
        case R.id.flag2:
            pendingFlagId = R.id.flag2;
            chooseCoverImage(trafficEvtImagePath2);
            break;
        case R.id.image3:
            openImagePager(2);
            break;
        case R.id.flag3:
            pendingFlagId = R.id.flag3;
            chooseCoverImage(trafficEvtImagePath3);
            break;
        case R.id.report_traffic_site_ly:
            chooseLocation();
            break;
        case R.id.report_traffic_highway_switch:
            // trafficEvent.highway mirrors the switch after each tap.
            if (highwaySwitch.isChecked()) {
                trafficEvent.highway = true;
            } else {
                trafficEvent.highway = false;
            }
            Logger.debug("ReportEditActivity", "highWaySwitch.isChecked() = " + highwaySwitch.isChecked() + ", trafficEvt.highway = " + trafficEvent.highway);
            
            break;
        case R.id.report_reason_layout:
            Intent it = new Intent(this, OnRoadReportActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            // caseId is -1 by default and -2 for city 315. The city code extra is sent only when a
            // location object exists.
            long caseId = -1;
            if (locationInfo != null) {
	            if (locationInfo.cityCode == 315) {
	            	caseId = -2;
	            }
	            it.putExtra("key_city_code", locationInfo.cityCode);
            }
            it.putExtra("key_story_id", caseId);
            // The chosen reason returns under REASON_CHOOSE_REQCODE.
            startActivityForResult(it, REASON_CHOOSE_REQCODE);
            break;
        case R.id.shareweibo_config_switch:
            updateWeiboSwitch();
            break;
        case R.id.advand_info_config_switch:
            toggleAdvandInfo();
            break;
        case R.id.edit_advand_info_ly:
            openAdvandInfoEdit();
            break;
        default:
            break;
        }
    }

    /**
     * Copies the switch state into shareWeiboChecked. applyCaseType also calls this after setting
     * the switch itself, so the field follows that change as well.
     */
    private void updateWeiboSwitch(){
        if(shareWeiboSwitch.isChecked()){
            shareWeiboChecked = true;
        }else{
            shareWeiboChecked = false;
        }
    }

    /**
     * Expands or collapses the secrecy section to match the switch, animating its height.
     */
    private void toggleAdvandInfo(){
        if(advandInfoSwitch.isChecked()){
            Logger.debug("ReportEditActivity", "doShowAdvandInfo  animOpen");
            showView(advandInfoLayout);
        }else{
            Logger.debug("ReportEditActivity", "doShowAdvandInfo  animClose");
            hideView(advandInfoLayout);
        }
    }

    /**
     * Shows the user info section only for case 340. With valid secrecy info, it shows the switch,
     * fills the four read-only fields and the ID edit, and fills the contact name only when that
     * field is empty. Without valid info, the switch and section are hidden and the fields,
     * including the ID edit, are cleared. It runs at start, after geocoding, after a location is
     * chosen and after the edit screen returns.
     */
    private void refreshAdvandInfo(){
        if(isCase340) {
            findViewById(R.id.ueser_advand_info_ly).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.ueser_advand_info_ly).setVisibility(View.GONE);
        }
        if(secrecyInfo!=null && secrecyInfo.isValid()) {
            advandInfoSwitch.setVisibility(View.VISIBLE);
            if(isAdvandFirstShow) {
                advandInfoSwitch.setChecked(true);
                isAdvandFirstShow = false;
            }
            noInfoText.setVisibility(View.GONE);
            advandInfoLayout.setVisibility(View.VISIBLE);
            nameText.setText(StringUtils.isEmpty(secrecyInfo.realName)?"":secrecyInfo.realName);
            idCardText.setText(StringUtils.isEmpty(secrecyInfo.idCardNo)?"":secrecyInfo.idCardNo);
            bankNumText.setText(StringUtils.isEmpty(secrecyInfo.bankCardNo)?"":secrecyInfo.bankCardNo);
            bankInfoText.setText(StringUtils.isEmpty(secrecyInfo.bankInfo)?"":secrecyInfo.bankInfo);
            idCardNumEdit.setText(StringUtils.isEmpty(secrecyInfo.idCardNo)?"":secrecyInfo.idCardNo);
            if(StringUtils.isEmpty(contactNameEdit.getText().toString())){
                contactNameEdit.setText(StringUtils.isEmpty(secrecyInfo.realName)?"":secrecyInfo.realName);
            }
        }else {
            advandInfoSwitch.setVisibility(View.GONE);
            advandInfoSwitch.setChecked(false);
            noInfoText.setVisibility(View.VISIBLE);
            advandInfoLayout.setVisibility(View.GONE);
            nameText.setText("");
            idCardText.setText("");
            bankNumText.setText("");
            bankInfoText.setText("");
            idCardNumEdit.setText("");
        }
    }

    /**
     * Passes the user's current secrecy info, when present, to the edit screen. The edited copy
     * returns under EDIT_ADVAND_INFO_REQCODE and replaces secrecyInfo.
     */
    private void openAdvandInfoEdit(){
        Intent it = new Intent(this, UserAdvandInfoEditActivity.class);
        if(SdkCore.getInstance().userMgr.getUser().secrecyInfo != null)
            it.putExtra("advand_info_bundle", (Parcelable) SdkCore.getInstance().userMgr.getUser().secrecyInfo);
        startActivityForResult(it, EDIT_ADVAND_INFO_REQCODE);
    }
    
    private void chooseLocation() {
        // When the map config requires Play services and they are unavailable, the tap does
        // nothing.
        if (!GlobalConfig.googleMap || PlayServicesChecker.isPlayServicesAvailableInApp()) {
            final Intent it = new Intent(this, LocationChooseActivity.class);
            it.putExtra("is_from_reportedit", true);
            it.putExtra("is_gps_valid", hasValidGps);  
            
            // With a valid fix the photo position is geocoded again off the UI thread before the
            // chooser opens. If geocoding returns null the current locationInfo is passed. Without a
            // valid fix the current locationInfo is passed as it is.
            if (hasValidGps && locationInfo!=null) {
                NamedTask task = new NamedTask("share_once_mgr_trans") {
                    @Override
                    public void execute() {
                        // Locks the object locationInfo points to once geocoding is done. The
                        // assignment on the UI thread below swaps the reference, so later lockers
                        // may use a different monitor.
                        final VLocationInfo tmpInfo = GeocodeUtils.geocode(new VLatLng(photoGpsInfo.latitude, photoGpsInfo.longitude, 0));
                        synchronized (locationInfo) {

                            runOnUiThread(new Runnable(){
	                             @Override
	                             public void run() {
		                            if (tmpInfo != null) {
		                                locationInfo = tmpInfo;
		                                applyLocation(locationInfo);
		                            }
		                            openLocationChooser(it);
                            	 }
	                         });
                        }
                    }
                };
                // Queues the task; the chooser then opens from its UI runnable, not from here.
                task.submit();
                
            } else {
	            openLocationChooser(it);
            }
        }
    }
    
    /**
     * Refused while the clip is unusual. Otherwise it sets the clip's status to 2, the level
     * loadIntentData treats as unusual, and opens the cover chooser for the given working image.
     * The result returns under REQUEST_COVER_CHANGE.
     */
    private void chooseCoverImage(String traImgPath){
        if(isVideoUnusual){
            ToastUtil.showLongRes(R.string.video_unusual_text);
            return;
        }
        eventManager.setStatus(srcVideoPath, 2);
        Intent it = new Intent(this, ShareVideoSettingCoverActivity.class);
        it.putExtra("share_src_video_path", srcVideoPath);
        // The source clip path is passed as both the source and the zip path.
        it.putExtra("share_zip_video_path", srcVideoPath);
        it.putExtra("share_video_duration", videoDuration);
        it.putExtra("share_video_cover", traImgPath);
        it.putExtra("share_video_keep+resolution", true);
        it.putExtra("share_video_title", getString(R.string.traffic_report_replace_image));
        startActivityForResult(it, REQUEST_COVER_CHANGE);
        
    }
    
    /**
     * Shows the three working images starting at the tapped one. It uses startActivity, so no
     * result comes back here.
     */
    private void openImagePager(int position) {
        Intent intent = new Intent(this, ImagePagerSelectActivity.class);
        intent.putExtra("stem_from", 4);
        intent.putExtra("select_max_num", 3);
        intent.putExtra("start_position", position);
        String[] imagePaths = new String[]{trafficEvtImagePath1, trafficEvtImagePath2, trafficEvtImagePath3};
        intent.putExtra("external_select_list", imagePaths);
        intent.putExtra("all_res_list", imagePaths);
        intent.putExtra("select_inter_editpage", false);
        startActivity(intent);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Lets the video manager stop playback for this activity.
        VideoOperateMgr.getInstance().onActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Geocoding is retried on every resume until an address is known.
        loadLocationInfo();
        VideoOperateMgr.getInstance().onActivityResume(this);
    }

    @Override
    protected void onNetworkChanged(boolean available) {
        
    }

    /**
     * Request codes for the pickers; onActivityResult switches on them.
     */
    private static final int REQUEST_COVER_CHANGE = 17;
    private static final int CHOOSE_LOCATION_REQCODE = 1;
    private static final int EDIT_ADVAND_INFO_REQCODE = 2;
    private static final int REASON_CHOOSE_REQCODE = 19;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns early, so the base class onActivityResult is not called for
        // it.
        if (resultCode == RESULT_CANCELED) return;
        switch (requestCode) {
        case REQUEST_COVER_CHANGE:
            // The returned cover overwrites the working file for the flag tapped last, then all
            // three images are decoded again.
            String cover = data.getStringExtra("share_video_cover");
            if(pendingFlagId == R.id.flag1){
                ResObj imge = reportResfrag.resobjs.get(1);
                FileUtils.copyFile(cover, trafficEvtImagePath1, true);
            }else if(pendingFlagId == R.id.flag2){
                ResObj imge = reportResfrag.resobjs.get(2);
                FileUtils.copyFile(cover, trafficEvtImagePath2, true);
            }else{
                ResObj imge = reportResfrag.resobjs.get(3);
                FileUtils.copyFile(cover, trafficEvtImagePath3, true);
            }
            loadImages();
            break;
        case CHOOSE_LOCATION_REQCODE:
            Logger.debug("ReportEditActivity", "update location");
            String dataAddrs = data.getStringExtra("dataAddrs");
            String trafficAddr = data.getStringExtra("trafficAddr");
            int cityCode = data.getIntExtra("dataCityCode", 0);
            double lat = data.getDoubleExtra("dataLat", 0);
            double lnt = data.getDoubleExtra("dataLnt", 0);
            int gpsType = data.getIntExtra("gpsType", 0);
            // A new city makes the chosen reason invalid, so the text is cleared and the hint
            // shown. The tag is cleared too, so submitReport asks for a new reason.
            if(locationInfo!=null && locationInfo.cityCode!=cityCode){
            	reportReasonText.setText("");
                reportReasonText.setTag(null);
                reportReasonHintText.setVisibility(View.VISIBLE);
            }
            // Installs the new object under the activity lock, the monitor the geocode task also
            // uses. That task's snapshot check then fails and its result is dropped.
            synchronized (this) {
                locationInfo = new VLocationInfo(dataAddrs);
            }
            locationInfo.town = trafficAddr;
            locationInfo.cityCode = cityCode;
            locationInfo.lat = lat;
            locationInfo.lng = lnt;
            locationInfo.gpsType = gpsType;
            // Case flags are set before refreshAdvandInfo, which reads isCase340.
            applyCaseType(locationInfo.cityCode);
            refreshAdvandInfo();
            applyLocation(locationInfo);
            break;
        case EDIT_ADVAND_INFO_REQCODE:
            secrecyInfo = data.getParcelableExtra("advand_info_bundle");
            Logger.debug("ReportEditActivity", "secrecyInfo updated");
            refreshAdvandInfo();
            break;
        case REASON_CHOOSE_REQCODE:
            // A missing code defaults to ReportTypeCode.OTHER. The code becomes the reason tag
            // that submitReport requires.
            trafficEvent.type = data.getIntExtra("key_reason_code", ReportTypeCode.OTHER);
            trafficEvent.wzdes = data.getStringExtra("key_reason_desc");
        	reportReasonText.setText(trafficEvent.wzdes);
        	reportReasonText.setTag(trafficEvent.type);
            reportReasonHintText.setVisibility(View.GONE);
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a city code to exactly one flag or to none; for example, 257 sets only isCase257. Any
     * case hides the share row and unchecks its switch. Codes 315, 257 and 58 show the ID card
     * row, and 257 and 58 show the highway row. shareWeiboChecked is synced last.
     */
    private void applyCaseType(int cityCode) {
        if(cityCode == 315) {
            isCase315 = true;
            isCase340 = false;
            isCase257 = false;
            isCase58 = false;
        }else if(cityCode == 340) {
            isCase340 = true;
            isCase315 = false;
            isCase257 = false;
            isCase58 = false;
        }else if(cityCode == 257){
            isCase340 = false;
            isCase315 = false;
            isCase257 = true;
            isCase58 = false;
        }else if(cityCode == 58) {
            isCase340 = false;
            isCase315 = false;
            isCase257 = false;
            isCase58 = true;
        }else {
            isCase315 = false;
            isCase340 = false;
            isCase257 = false;
            isCase58 = false;
        }

        if(isCase315 || isCase340 || isCase257 || isCase58) {
            shareWeiboConfigLayout.setVisibility(View.GONE);
            shareWeiboDivider.setVisibility(View.GONE);
            shareWeiboDefault = false;
            shareWeiboSwitch.setChecked(shareWeiboDefault);
        } else {
            shareWeiboConfigLayout.setVisibility(View.VISIBLE);
            shareWeiboDivider.setVisibility(View.VISIBLE);
            shareWeiboDefault = true;
            shareWeiboSwitch.setChecked(shareWeiboDefault);
        }
        if(isCase315 || isCase257|| isCase58) {
            idCardLayout.setVisibility(View.VISIBLE);
        }else {
            idCardLayout.setVisibility(View.GONE);
        }

        if(isCase257 || isCase58){
            highwayLayout.setVisibility(View.VISIBLE);
            highwayDivider.setVisibility(View.VISIBLE);
        }else{
            highwayLayout.setVisibility(View.GONE);
            highwayDivider.setVisibility(View.GONE);
        }
        updateWeiboSwitch();
    }
    
    /**
     * Reloads the city's traffic rules in the background, passing true as the first argument.
     * Failures are only logged, and nothing runs on the UI thread afterwards.
     */
    private void updateCityTraffic(final int cityCode) {
        TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return updateInBackground(params);
            }

            protected Integer updateInBackground(Object... o) {
                try {
                    SdkCore.getInstance().trafficMgr.loadTrafficRules(true, cityCode);
                } catch (Exception e) {
                    Logger.error("ReportEditActivity", e.toString());
                }
                return 0;
            }
        });
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Takes the section's height the first time the window has focus and the height is at
        // least 10 px. Smaller values are treated as unmeasured and read again on a later focus
        // change.
        if(hasFocus && advandInfoHeight < 10){
            advandInfoHeight = advandInfoLayout.getHeight();
        }
    }

    private void showView(final View v) {
        // The view is made visible first so the growth from 0 is drawn.
        v.setVisibility(View.VISIBLE);
        ValueAnimator va = createHeightAnimator(v, 0, advandInfoHeight);
        va.start();
    }

    private void hideView(final View v){
        // The view becomes GONE only after the height reaches 0, so the collapse can be seen.
        ValueAnimator va = createHeightAnimator(v, advandInfoHeight, 0);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
            }
        });
        va.start();
    }

    /**
     * A 500 ms animation that writes each value into the view's layout height. After it ends, the
     * view keeps the final value as a fixed height.
     */
    private ValueAnimator createHeightAnimator(final View v, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }

        });
        return animator;
    }

	@Override
	protected boolean isDeviceConnectionRequired() {
		// This screen does not need a connected device.
		return false;
	}
	
	/**
	 * Flattens a top-level JSON object into key and string pairs; getString renders non-string
	 * values as text. On a JSONException, the pairs read so far are returned.
	 */
	private Map parseCityCodeJson(String cityMapStr) {
		Map<String, String> cityCodeMap = new HashMap<String, String>();
		try {
			JSONObject jsonObj = new JSONObject(cityMapStr);
			Iterator<String> keys = jsonObj.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				cityCodeMap.put(key, jsonObj.getString(key));
			}
		} catch (JSONException e) {
			Logger.exception("ReportEditActivity", e);
		}
		
		return cityCodeMap;
	}
	
	/**
	 * Reads an asset line by line and joins the lines with no separator. On an IOException, the
	 * text read so far is returned, which is empty if the open failed. The reader is closed on
	 * every path.
	 */
	private String readAssetFile(String fileName) {
		StringBuffer buf = new StringBuffer();
		BufferedReader bReader = null;
		try {
			bReader = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));
			String line = null;
			while ((line = bReader.readLine()) != null) {
				buf.append(line);
			}
		} catch (IOException e) {
			Logger.exception("ReportEditActivity", e);
		} finally {
		    IoUtils.closeQuietly(bReader);
		}
		return buf.toString();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the video service, releases the player and deletes the working images.
        // An exception during deletion is logged rather than thrown.
        eventManager.unregisterAll(this);
        videoView.release();
        try {
            FileUtils.deleteFile(trafficEvtImagePath1);
            FileUtils.deleteFile(trafficEvtImagePath2);
            FileUtils.deleteFile(trafficEvtImagePath3);
        } catch (Exception e) {
            Logger.error("ReportEditActivity", e.toString());
        }
    }

    @Override
    public boolean onMessage(int eventId, Object data) {
        switch (eventId) {
        case 196612:
            loadImageInto(firstImageView, trafficEvtImagePath1);
            VApplication.getInstance().mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    VideoOperateMgr.getInstance().startVideo(videoView, srcVideoPath, videoQuality,
                            false,videoDuration, trafficEvtImagePath1, null, videoLayoutParams.width, videoLayoutParams.height);
                }
            });
            break;
        case 196613:
            loadImageInto(secondImageView, trafficEvtImagePath2);
            if(new File(trafficEvtImagePath2).exists()){
                isVideoUnusual = false;
            }
            break;
        case 196614:
            loadImageInto(thirdImageView, trafficEvtImagePath3);
            break;
        default:
            break;
        }

        return super.onMessage(eventId, data);
    }

    /**
     * Decodes one image the same way loadImages does: scaled to half the row width by the row
     * height in the background, and set on the UI thread if decoding succeeded. A missing file or
     * an OutOfMemoryError leaves the view as it was.
     */
    private void loadImageInto(final ImageView iv, final String imgPath) {
        Logger.debug("ReportEditActivity", "updateImg imgPath = "+ imgPath);
        TaskExecutor.execute(new AsyncTask<Object, Void, Bitmap>() {
        	Bitmap b;
            @Override
            protected Bitmap doInBackground(Object... params) {
                return decodeImage(params);
            }
            
            @Override
            protected void onPostExecute(Bitmap result) {
                showImage(result);
            }
            
            protected Bitmap decodeImage(Object... o) {
            	try {
            		Logger.debug("ReportEditActivity", "new File(imgPath).exists() : " + new File(imgPath).exists());
					b = (new File(imgPath).exists()) ? 
							ImageUtils.decodeScaled(imgPath, imageLayoutParams.width / 2, imageLayoutParams.height) : null;
				} catch (OutOfMemoryError e) {
					System.gc();
				}
            	return null;
            }
            
            protected void showImage(Bitmap b2) {
            	if (b != null) {
            		iv.setImageBitmap(b);
                }
            }
        });
    }
}
