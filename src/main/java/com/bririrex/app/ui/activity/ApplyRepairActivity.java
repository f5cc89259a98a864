/*
 * Collects a repair application for one device: purchase channel, name, phone, order number, fault
 * text and up to three photos. It uploads the photos, then submits everything through the repair
 * service. Text watchers enforce maximum lengths as the user types by putting back the previous
 * text. Focus-loss checks show minimum-length and format errors, and validateAll repeats every
 * check when the user submits. Submitting runs ensureLoginThenUpload, then uploadImages, whose
 * upload callback counts finished files and calls submitApplication once all are done; with no
 * photos, uploadImages calls submitApplication itself. Shared fields carry the error flags, image
 * lists and upload counters between the watchers, background tasks and callbacks.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.hardware.AbstractCapability;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;
import com.bririrex.app.sdk.bz.repairmgr.model.ApplyRepair;
import com.bririrex.app.sdk.bz.repairmgr.model.Repair;
import com.bririrex.app.sdk.bz.repairmgr.model.RepairDevice;
import com.bririrex.app.sdk.bz.repairmgr.service.RepairService;
import com.bririrex.app.sdk.bz.usermgr.ServerApiConfig;
import com.bririrex.app.sdk.bz.usermgr.callback.CallbackAdapter;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.CacheManager;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconEditText;
import com.bririrex.app.ui.widget.gridview.DragReorderAdapter;
import com.bririrex.app.ui.widget.gridview.VGridView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 申请维修界面
 */
public class ApplyRepairActivity extends AbsActionbarActivity {
    /**
     * Tag for the log lines written while collecting and uploading images.
     */
    private static final String TAG = ApplyRepairActivity.class.getSimpleName();
    /* 最大图片数量 */
    private static final int MAX_IMAGE_COUNT = 3;
    /* 故障原因最大字数 */
    private int reasonLimit = 200;
    /* 上次输入的姓名内容 */
    private String lastNameText;
    /* 上次输入的电话内容 */
    private String lastPhoneText;
    /* 上次输入的订单号内容 */
    private String lastOrderNumberText;
    /* 是否超出姓名限制 */
    private boolean nameLimitExceeded;
    /* 是否超出电话限制 */
    private boolean phoneLimitExceeded;
    /* 是否超出订单号限制 */
    private boolean orderNumberLimitExceeded;
    /* 输入姓名是否无效 */
    private boolean nameInvalid;
    /* 输入电话是否无效 */
    private boolean phoneInvalid;
    /* 输入故障原因是否无效 */
    private boolean reasonInvalid;
    /* 输入订单号是否无效 */
    private boolean orderNumberInvalid;

    /**
     * Adapter over selectedImages; it also handles taps on tiles and on their delete icons.
     */
    private ImageGridAdapter imageAdapter;
    /**
     * Tiles shown in the grid. The list is kept so that a placeholder ResObj with a null
     * localPath, the add tile, sits last unless three photos are already chosen.
     */
    private List<ResObj> selectedImages;// 绑定到已选图片组件
    /**
     * Local paths gathered from selectedImages just before uploading, without duplicates; cleared
     * only after a failed submission.
     */
    private List<String> localImagePaths;
    /**
     * Remote paths reported by the upload callback, in the order uploads finish, later attached as
     * the device's fault images.
     */
    private List<String> uploadedImageUrls;



    /**
     * Scrolled to the top when no purchase channel is chosen on submit.
     */
    private ScrollView scrollView;
    /** 购买机型 */
    private TextView modelText;
    /** 购买渠道面板 */
    private LinearLayout channelLayout;
    /** 购买渠道 */
    private RadioGroup channelGroup1;
    /**
     * Second half of the channel choices; the shared listener keeps at most one of the two groups
     * checked.
     */
    private RadioGroup channelGroup2;
    /** 姓名 */
    private EditText nameEdit;
    /** 电话 */
    private EditText phoneEdit;
    /** 订单号 */
    private View orderNumberLayout;
    /**
     * Hidden together with its layout for channels 5 and 6, which need no order number.
     */
    private EditText orderNumberEdit;
    /** 申请原因 */
    private EmojiconEditText reasonEdit;
    /** 提交按钮 */
    private TextView submitButton;
    /**
     * Error labels under each input. Each is shown together with the error background of its field
     * and hidden again when that field is edited or corrected.
     */
    private TextView channelErrorText;
    private TextView nameErrorText;
    private TextView phoneErrorText;
    private TextView reasonErrorText;
    private TextView orderNumberErrorText;
    /** 申请原因字数限制 */
    private TextView reasonLimitText;


    private VGridView imageGrid;
    /**
     * Used to hide the soft keyboard when a touch lands outside the focused text field.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Shared by the upload and submit steps, and set to null whenever it is dismissed so the next
     * step creates a fresh one.
     */
    private LoadingDialog progressDialog;
    private RepairService repairService;
    /**
     * Entry passed in by the caller; its name fills the model field, and its uuid and model go
     * into the submitted device record.
     */
    private Repair repair;
    /* 故障图片缩略图尺寸 */
    private int thumbSize;
    /**
     * Format string read once per upload run; the progress messages fill it with a count and
     * percentage.
     */
    private String progressFormat;
    /**
     * Read from the intent and sent back in the result intent after a successful submission.
     */
    private int applyPosition;
    /**
     * Channel seen at the previous radio change, 0 before any choice; compared with the new choice
     * to decide whether the order number is cleared.
     */
    private long purchaseChannel;
    /**
     * Number of photos in the current upload run; 0 means the application is submitted without
     * photos.
     */
    private int totalImageCount;
    /**
     * Uploads finished so far; when it reaches totalImageCount the application is submitted.
     */
    private int uploadedImageCount;
    /**
     * Set by the upload error callback; startImageUploads checks it before starting each upload.
     */
    private boolean uploadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.apply_repair));
        setContentView(R.layout.activity_apply_repair);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        repairService = SdkCore.getInstance().repairMgr;

        // Extras are read before the views are bound, because checkAppInitialized writes the
        // repair name into the model field.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            applyPosition = extras.getInt("applyRepairPosition");
            repair = (Repair) extras.getSerializable("applyRepair");
        }

        // Views must be found first, since the image grid setup and the listeners both use these
        // fields.
        checkAppInitialized();
        initImageGrid();
        startVerifyPhoneActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through the same leave-confirmation as the back key and reports the item
        // handled; other items go to the base class.
        boolean backPress = true;

        switch (item.getItemId()) {
            case android.R.id.home:// back
                saveRunningTime();
                break;
            default:
                backPress = super.onOptionsItemSelected(item);
                break;
        }

        return backPress;
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not called; the activity closes only through
        // saveRunningTime.
        saveRunningTime();
    }

    /**
     * 已填写内容时提示是否退出
     */
    private void saveRunningTime() {
        // The form counts as empty when no channel is chosen and all four text fields are empty;
        // chosen photos are not considered. An empty form closes at once, otherwise a dialog asks
        // first and only its confirm button finishes the activity.
        if (getPurchaseChannel() == 0 && orderNumberEdit.length() == 0 && nameEdit.length() == 0 && phoneEdit.length() == 0 && reasonEdit.length() == 0) {
            finish();
        } else {
            final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.quit_apply_repair_content));
            dialog.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setInfoCentered(true);
            dialog.show();
        }
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        // Declares that this screen works without a connected device.
        return false;
    }

    /**
     * 初始化视图
     */
    private void checkAppInitialized() {
        scrollView = (ScrollView) findViewById(R.id.apply_repair_scroll_view);
        modelText = (TextView) findViewById(R.id.tv_model);
        channelLayout = (LinearLayout) findViewById(R.id.purchase_channel_layout);
        channelGroup1 = (RadioGroup) findViewById(R.id.rg_purchase_channel1);
        channelGroup2 = (RadioGroup) findViewById(R.id.rg_purchase_channel2);
        nameEdit = (EditText) findViewById(R.id.et_name);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        orderNumberLayout = findViewById(R.id.order_number_layout);
        orderNumberEdit = (EditText) findViewById(R.id.et_order_number);
        reasonEdit = (EmojiconEditText) findViewById(R.id.et_repair_reason);
        channelErrorText = (TextView) findViewById(R.id.tv_channel_error);
        nameErrorText = (TextView) findViewById(R.id.tv_name_error);
        phoneErrorText = (TextView) findViewById(R.id.tv_phone_error);
        reasonErrorText = (TextView) findViewById(R.id.tv_reason_error);
        orderNumberErrorText = (TextView) findViewById(R.id.tv_order_number_error);
        reasonLimitText = (TextView) findViewById(R.id.tv_reason_limit);
        submitButton = (TextView) findViewById(R.id.btn_submit_repair);
        /* 机型 */
        modelText.setText(repair != null ? repair.name : "");
        // The counter starts at the full limit of 200 and counts down in the reason watcher.
        reasonLimitText.setText(String.valueOf(reasonLimit));
    }

    /**
     * 设置输入校验及点击监听
     */
    private void startVerifyPhoneActivity(){

        // One listener instance is shared at first; it attaches fresh instances whenever it clears
        // the other group.
        PurchaseChannelListener purchaseChannelListener = new PurchaseChannelListener();
        channelGroup1.setOnCheckedChangeListener(purchaseChannelListener);
        channelGroup2.setOnCheckedChangeListener(purchaseChannelListener);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the text before each change, put back when the change makes the name
                // too long.
                lastNameText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears an earlier emoji or minimum-length error for the name.
                if (nameInvalid) {
                    nameInvalid = false;
                    nameEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                    nameErrorText.setVisibility(View.GONE);
                }

                // Length of the text after the change, trimmed, so leading and trailing spaces
                // don't count toward the limit.
                int trimCount = nameEdit.getText().toString().trim().length();
                // Putting back the old text calls this watcher again, with the whole restored text
                // as the inserted count. trimCount then equals count, so the error stays visible;
                // any other edit clears the limit error. Typing a 15th character restores the 14
                // saved characters, and the repeated call sees trimCount 14 and count 14 and
                // returns.
                if (nameLimitExceeded) {
                    if (trimCount == count) {
                        return;
                    } else {
                        nameLimitExceeded = false;
                        nameEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                        nameErrorText.setVisibility(View.GONE);
                    }
                }

                // Names longer than 14 trimmed characters are refused: the error shows the limit,
                // and the text from before the edit is put back with the cursor moved to its end.
                int minutes = 14;
                if (trimCount > minutes) {
                    nameLimitExceeded = true;
                    nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    nameErrorText.setVisibility(View.VISIBLE);
                    nameErrorText.setText(MessageFormat.format(getString(R.string.char_more_limit_format), minutes));

                    nameEdit.setText(lastNameText);
                    Editable editable = nameEdit.getText();
                    Spanned spanned = editable;
                    if (spanned instanceof Spannable) {
                        Selection.setSelection((Spannable) spanned, spanned.length());
                    }
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including a revert. When StringUtils.hasValidChars
                // reports true for the trimmed name, the emoji error is shown and nameInvalid is
                // set; the next edit clears both.
                if (StringUtils.hasValidChars(nameEdit.getText().toString().trim())) {
                    nameInvalid = true;
                    nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    nameErrorText.setVisibility(View.VISIBLE);
                    nameErrorText.setText(getString(R.string.input_emoji_error));
                }
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the phone text before each change, used to undo an edit that is too
                // long.
                lastPhoneText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears an earlier format error for the phone.
                if (phoneInvalid) {
                    phoneInvalid = false;
                    phoneEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                    phoneErrorText.setVisibility(View.GONE);
                }
                // Two caps apply to the trimmed text. Above 11 characters with the first eleven
                // passing StringUtils.isMobile, the mobile limit tip is shown. Above 12 characters
                // in every case, the landline limit tip is shown. Either cap puts back the text
                // from before the edit.
                String trimStr = phoneEdit.getText().toString().trim();

                // Same guard as the name watcher: the repeated call caused by a revert sees the
                // trimmed length equal to count and returns, keeping the tip shown.
                if (phoneLimitExceeded) {
                    if (trimStr.length() == count) {
                        return;
                    } else {
                        phoneLimitExceeded = false;
                        phoneEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                        phoneErrorText.setVisibility(View.GONE);
                    }
                }

                /* 前11位是手机号 */
                if (trimStr.length() > 11 && trimStr.length() <= 12 && StringUtils.isMobile(trimStr.substring(0, 11))) {
                    phoneLimitExceeded = true;
                    phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    phoneErrorText.setVisibility(View.VISIBLE);
                    phoneErrorText.setText(getString(R.string.phone_limit_tips));

                    phoneEdit.setText(lastPhoneText);
                    Editable editable = phoneEdit.getText();
                    Spanned spanned = editable;
                    if (spanned instanceof Spannable) {
                        Selection.setSelection((Spannable) spanned, spanned.length());
                    }
                }
                // Tested with the trimStr read before any revert. Above 12 characters only this
                // cap applies, so lastPhoneText is put back once and the landline tip is shown.
                if (trimStr.length() > 12) {
                    phoneLimitExceeded = true;
                    phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    phoneErrorText.setVisibility(View.VISIBLE);
                    phoneErrorText.setText(getString(R.string.telephone_limit_tips));

                    phoneEdit.setText(lastPhoneText);
                    Editable editable = phoneEdit.getText();
                    Spanned spanned = editable;
                    if (spanned instanceof Spannable) {
                        Selection.setSelection((Spannable) spanned, spanned.length());
                    }
                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        orderNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the order number before each change, used to undo an edit that is
                // too long.
                lastOrderNumberText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (orderNumberInvalid) {
                    orderNumberInvalid = false;
                    orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                    orderNumberErrorText.setVisibility(View.GONE);
                }

                int trimCount = orderNumberEdit.getText().toString().trim().length();
                // Same revert guard as the name watcher; any other edit clears the limit error.
                if (orderNumberLimitExceeded) {
                    if (trimCount == count) {
                        return;
                    } else {
                        orderNumberLimitExceeded = false;
                        orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                        orderNumberErrorText.setVisibility(View.GONE);
                    }
                }

                // The cap depends on the channel chosen now: 18 characters for channels 1 and 2,
                // 11 for channels 3 and 4. There is no cap for channels 5 and 6 or when no channel
                // is chosen.
                long channel = getPurchaseChannel();
                if (channel == 1 || channel == 2) {
                    int threshold = 18;
                    if (trimCount > threshold) {
                        orderNumberLimitExceeded = true;
                        orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                        orderNumberErrorText.setVisibility(View.VISIBLE);
                        orderNumberErrorText.setText(MessageFormat.format(getString(R.string.char_more_limit_format), threshold));

                        orderNumberEdit.setText(lastOrderNumberText);
                        Editable editable = orderNumberEdit.getText();
                        Spanned spanned = editable;
                        if (spanned instanceof Spannable) {
                            Selection.setSelection((Spannable) spanned, spanned.length());
                        }
                    }
                } else if (channel == 3 || channel == 4) {
                    int spaceCount = 11;
                    if (trimCount > spaceCount) {
                        orderNumberLimitExceeded = true;
                        orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                        orderNumberErrorText.setVisibility(View.VISIBLE);
                        orderNumberErrorText.setText(MessageFormat.format(getString(R.string.order_number_limit_format), spaceCount));

                        orderNumberEdit.setText(lastOrderNumberText);
                        Editable editable = orderNumberEdit.getText();
                        Spanned spanned = editable;
                        if (spanned instanceof Spannable) {
                            Selection.setSelection((Spannable) spanned, spanned.length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        reasonEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears an earlier minimum-length error for the reason.
                if (reasonInvalid) {
                    reasonInvalid = false;
                    reasonEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                    reasonErrorText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter only updates while the reason field has focus. Remaining is 200
                // minus the trimmed length. With 150 characters it shows 50 in grey; with one
                // character it shows 199 in red, since that is below the two-character minimum; at
                // 200 or more it shows 0 in red. The text itself is not cut.
                if (reasonEdit.hasFocus()) {
                    String trimString = s.toString().trim();
                    int len = reasonLimit - trimString.length();
                    if (len <= 0) {
                        reasonLimitText.setTextColor(ContextCompat.getColor(getAppContext(), R.color.red_f36858));
                        reasonLimitText.setText("0");
                    } else {
                        if (trimString.length() < 2 && trimString.length() > 0) {
                            reasonLimitText.setTextColor(ContextCompat.getColor(getAppContext(), R.color.red_f36858));
                        } else {
                            reasonLimitText.setTextColor(ContextCompat.getColor(getAppContext(), R.color.color_9c9595));
                        }
                        reasonLimitText.setText(String.valueOf(len));
                    }
                }
            }
        });

        // Focus-loss checks show errors as soon as the user leaves a field; their boolean results
        // are not used by these listeners.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateNameOnFocusLost();
                }
            }
        });

        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePhoneOnFocusLost();
                }
            }
        });

        orderNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateOrderNumberOnFocusLost();
                }
            }
        });

        reasonEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateReasonOnFocusLost();
                }
            }
        });

        // Tapping the name field makes its cursor visible again.
        nameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setCursorVisible(true);
            }
        });

        // 申请
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateAll checks every field and shows all errors. Only a fully valid form
                // clears leftover limit styling and starts the upload and submit chain.
                if (validateAll()) {
                    clearErrorStates();
                    ensureLoginThenUpload();
                }
            }
        });
    }


    private void initImageGrid() {
        imageGrid = (VGridView) findViewById(R.id.gv_repair_images);
        /* 60dp 转 px */
        thumbSize = (int) (60.0F * getResources().getDisplayMetrics().density + 0.5F);
        imageAdapter = new ImageGridAdapter();
        selectedImages = new ArrayList<>();
        localImagePaths = new ArrayList<>();
        uploadedImageUrls = new ArrayList<>();
        // The list starts with only the placeholder, so the grid first shows a single add tile.
        selectedImages.add(new ResObj());
        imageGrid.setAdapter(imageAdapter);
        // The adapter opens the picker or the viewer depending on the tapped tile.
        imageGrid.setOnItemClickListener(imageAdapter);
    }

    /**
     * 检查通过后上传图片
     */
    private void ensureLoginThenUpload() {
        // When NetworkSwitchMonitor.isCheckRequired() returns true, uploading starts at once.
        // Otherwise a check is requested, and uploading starts only on a positive result; a
        // negative result shows the network error toast and nothing is submitted.
        if (NetworkSwitchMonitor.isCheckRequired()) {
            uploadImages();
        } else {
            NetworkSwitchMonitor.requestCheck(new AbstractCapability() {

                @Override
                public void applyFlags(boolean checkResult, boolean success) {
                    if (checkResult) {
                        uploadImages();
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                }
            });
        }
    }

    /**
     * Receives events for every photo upload. onStart updates the progress text, onFinish counts
     * completed files and starts submitApplication when the count reaches totalImageCount, and
     * onError stops further uploads and closes the dialog.
     */
    private CallbackAdapter uploadCallback = new CallbackAdapter() {

        @Override
        public void onError(Object uploadObj, Exception e) {
            super.onError(uploadObj, e);
            // Errors that arrive while the activity isn't resumed are dropped here, before any
            // state or dialog change.
            if (!isActivityResumed()) {
                return;
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Set on the UI thread; the upload loop reads it before handing over each
                    // remaining file.
                    uploadFailed = true;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    ToastUtil.showLongRes(R.string.svr_network_err);
                }
            });
        }

        @Override
        public void onStart(Object UploadInfo) {
            UploadInfo info = (UploadInfo) UploadInfo;
            if (info != null && progressDialog != null && progressDialog.isShowing()) {
                // The 100L multiplier makes the product long. With current 512 and total 2048 this
                // gives 25, and with one file already done out of three the message reads (2/3)
                // 25%.
                long percent = info.current * 100L / info.total;
                progressDialog.setMessage(String.format(progressFormat, "("+(uploadedImageCount+1)+"/"+totalImageCount+") "+percent+"%"));
            }
        }


        @Override
        public void onFinish(Object UploadInfo) {
            // Counts finished uploads and records each remote path. The upload that brings the
            // count up to the total starts the submission, which then sees every remote path.
            uploadedImageCount++;
            UploadInfo info = (UploadInfo) UploadInfo;
            Logger.info("upload image", "upload url = " + info.remotePath);
            uploadedImageUrls.add(info.remotePath);
            if (uploadedImageCount >= totalImageCount) {
                submitApplication();
            }
        }
    };

    /**
     * Runs in three steps. onPreExecute, on the UI thread, gathers paths and opens the progress
     * dialog. doInBackground hands the files to the upload manager. onPostExecute submits directly
     * only when there were no photos, since otherwise the upload callback does it.
     */
    private void uploadImages() {
        TaskExecutor.execute(new AsyncTask<Object, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Paths must be gathered before counting, because the count decides whether any
                // upload or dialog happens.
                uploadFailed = false;
                uploadedImageCount = 0;
                uploadedImageUrls.clear();
                localImagePaths.clear();
                collectLocalImagePaths();
                totalImageCount = localImagePaths.size();
                if (totalImageCount == 0) {
                    return;
                }
                progressFormat =  getString(R.string.violation_car_user_info_self_drive_img_upload_progress);
                // An existing dialog is reused; a new one starts with 1/total as its progress
                // message.
                if (progressDialog == null) {
                    progressDialog = LoadingDialog.create(getAppContext(), String.format(progressFormat, ""));
                    progressDialog.show();
                    progressDialog.setMessage(String.format(progressFormat, 1+"/"+totalImageCount));
                }
            }

            @Override
            protected Void doInBackground(Object... params) {
                if (totalImageCount == 0) {
                    return null;
                }
                startImageUploads();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // With no photos no upload callback will fire, so submission starts here.
                if (totalImageCount == 0) {
                    submitApplication();
                }
            }
        });
    }

    /**
     * 收集本地图片路径
     */
    private void collectLocalImagePaths() {
        // Null entries are skipped; the placeholder has a null localPath and adds nothing, and a
        // path already in localImagePaths is not added twice.
        for (ResObj info : selectedImages) {
            if (info == null) {
                continue;
            }
            String localPath = info.localPath;
            if (localPath != null && !TextUtils.isEmpty(localPath) && localImagePaths.indexOf(localPath) == -1) {
                Logger.info(TAG, "upload image = " + localPath);
                localImagePaths.add(localPath);
            }
        }
        Logger.info(TAG, "image size = " + selectedImages.size());
        Logger.info(TAG, "local image size = " + localImagePaths.size());
    }

    /**
     * 开始上传照片
     */
    private void startImageUploads() {
        // Builds one UploadInfo per path, with resType 17, compression off, zero duration and the
        // des path that UploadInfo.getTypePath gives for that type.
        List<UploadInfo> list = new ArrayList<>();
        for (String localPath : localImagePaths) {
            if (localPath == null || TextUtils.isEmpty(localPath)) {
                continue;
            }
            UploadInfo info = new UploadInfo();
            info.resType = UploadInfo.RES_TYPE_REPAIR;
            info.localPath = localPath;
            info.des = UploadInfo.getTypePath(info.resType);
            info.createTime = System.currentTimeMillis();
            info.duration = 0l;
            info.isAllowCompress = false;
            list.add(info);
        }

        // Files are handed to uploadMgr one after another. The failure flag only stops files that
        // have not yet been handed over. uploadSecure is used when ServerApiConfig reports HTTPS
        // enabled.
        for (UploadInfo info : list) {
            if (uploadFailed) {
                break;
            }
            if (ServerApiConfig.isHttpsEnabled()) {
                SdkCore.getInstance().uploadMgr.uploadSecure(info, uploadCallback);
            } else {
                SdkCore.getInstance().uploadMgr.upload(info, uploadCallback);
            }
        }
    }

    private void submitApplication() {
        // Form values are read here, before the background task, so doInBackground doesn't touch
        // the views.
        final long source = getPurchaseChannel();
        final String realName = nameEdit.getText().toString().trim();
        final String phone = phoneEdit.getText().toString().trim();
        final String buyCode = orderNumberEdit.getText().toString().trim();
        final String faultDesc = reasonEdit.getString();
        TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(getString(R.string.submit_apply_repair_in_process));
                } else {
                    progressDialog = LoadingDialog.create(getAppContext(), getString(R.string.submit_apply_repair_in_process));
                    progressDialog.show();
                }
            }

            @Override
            protected Integer doInBackground(Object... params) {
                ApplyRepair apply = new ApplyRepair();
                apply.devSource = source;
                // applySource is always 1 for applications made from this screen; devSource is the
                // purchase channel code.
                apply.applySource = 1;
                apply.realname = realName;
                apply.username = SdkCore.getInstance().userMgr.getCurrentUser().loginName;
                apply.phone = phone;
                // The order number is sent only for channels 1 to 4; channels 5 and 6 hide that
                // field.
                if (source == 1 || source == 3 || source == 2 || source == 4) {
                    apply.buyCode = buyCode;
                }
                // A new ApplyRepair gets one RepairDevice here when its list is null. That first
                // device carries the repair uuid and model, the fault text and the uploaded
                // images.
                if (apply.qualityDevices == null) {
                    apply.qualityDevices = new ArrayList<>();
                    apply.qualityDevices.add(new RepairDevice());
                }

                RepairDevice device = apply.qualityDevices.get(0);
                device.uuid = repair.uuid;
                Device currentDevice = SdkCore.getInstance().deviceMgr.getCurConnectDev();
                // Serial number of the currently connected device, or empty when there is none.
                device.sn = currentDevice != null ? currentDevice.cameraNo : "";
                device.faultDes = faultDesc;
                if (device.faultImg == null) {
                    device.faultImg = new ArrayList<>();
                }
                // All remote paths from this run's uploads; empty when no photos were chosen.
                device.faultImg.addAll(uploadedImageUrls);
                device.model = repair.model;
                // The service's integer result goes to onPostExecute, where 0 means success.
                return repairService.applyRepair(apply);
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // On success the position received at start goes back in the result intent before
                // the activity closes. On failure the image lists and counters are reset, so the
                // next submit gathers and uploads the photos again.
                if (result == 0) {
                    ToastUtil.showShort(getString(R.string.submit_apply_repair_success));
                    Intent data = new Intent(ApplyRepairActivity.this, RepairActivity.class);
                    data.putExtra("applyRepairPosition", applyPosition);
                    setResult(RESULT_CANCELED, data);
                    finish();
                } else {
                    ToastUtil.showShort(getString(R.string.submit_apply_repair_failed));
                    localImagePaths.clear();
                    uploadedImageUrls.clear();
                    totalImageCount = 0;
                    uploadedImageCount = 0;
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the one used when the add tile opens SharingImageSelectActivity. Any
        // result other than cancel replaces the chosen photos.
        switch (requestCode) {
            case 2:
                if (resultCode != RESULT_CANCELED) {
                    String[] selectedImagePath = data.getStringArrayExtra("select_result_list");
                    setSelectedImages(selectedImagePath);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 填充绑定的数据列表
     */
    private void setSelectedImages(String[] paths){
        // Rebuilds the list from the picker's result. Each path is inserted just before the
        // placeholder, and when the list grows past three entries its last entry, the placeholder,
        // is dropped. For three paths the list goes [+], [a,+], [a,b,+], [a,b,c,+], then [a,b,c].
        selectedImages.clear();
        selectedImages.add(new ResObj());
        for (String path : paths) {
            ResObj obj = new ResObj();
            obj.localPath = path;
            selectedImages.add(selectedImages.size() - 1, obj);
            if (selectedImages.size() > MAX_IMAGE_COUNT) {
                selectedImages.remove(selectedImages.size() - 1);
            }
        }
        imageAdapter.notifyDataSetChanged();
    }
    /**
     * Grid adapter over selectedImages; it also receives clicks on each tile's delete icon and on
     * the tiles themselves.
     */
    private class ImageGridAdapter extends DragReorderAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {

        @Override
        public void swapItems(int fromPosition, View fromView, int toPosition, View toView) {
        }

        @Override
        public int getCount() {
            return selectedImages.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public ResObj getItemAt(int position) {
            return selectedImages.get(position);
        }

        @Override
        public View createItemView(int position, View convertView) {
            ImageViewHolder holder;
            // Views are inflated once and reused through their tag. The delete icon carries the
            // holder so its click handler can find the tile's entry.
            if (convertView == null) {
                holder = new ImageViewHolder();
                convertView = View.inflate(getAppContext(), R.layout.repair_image_item, null);
                holder.thumbView = (ImageView) convertView.findViewById(R.id.thumb_img);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.delete_img);
                holder.deleteView.setOnClickListener(this);
                holder.deleteView.setTag(holder);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            // Each thumbnail is sized to the square computed in initImageGrid.
            ViewGroup.LayoutParams lp = holder.thumbView.getLayoutParams();
            lp.width = thumbSize;
            lp.height = thumbSize;
            holder.thumbView.setLayoutParams(lp);

            holder.resObj = getItemAt(position);
            // A null localPath marks the add tile, which gets no delete icon and shows the add
            // drawable.
            if (holder.resObj.localPath == null) {
                holder.deleteView.setVisibility(View.GONE);
                holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.thumbView.setImageResource(R.drawable.share_edit_grid_more);
            } else {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                final ImageViewHolder fHolder = holder;
                // The thumbnail is decoded off the UI thread. The task keeps the entry it was
                // started for, and showThumb draws only if the holder still shows that entry, so a
                // reused view never gets another tile's picture.
                TaskExecutor.execute(new AsyncTask<Object, Void, Bitmap>() {
                    ResObj resObj = fHolder.resObj;

                    @Override
                    protected Bitmap doInBackground(Object... params) {
                        return loadThumb(params);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        showThumb(result);
                    }

                    protected Bitmap loadThumb(Object... params) {
                        Bitmap bitmap = null;
                        try {
                            if (resObj != null) {
                                // Decodes a scaled bitmap with 200 and 200 as its size arguments.
                                // Running out of memory clears the memory cache and requests a
                                // collection; the result stays null in that case and on any other
                                // exception.
                                bitmap = ImageUtils.decodeScaled(fHolder.resObj.localPath, 200, 200);
                            }
                        } catch (OutOfMemoryError error) {
                            CacheManager.fileCache.clearMemory();
                            System.gc();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return bitmap;
                    }

                    protected void showThumb(Bitmap bitmap) {
                        if (resObj == fHolder.resObj) {
                            // A null bitmap, from a failed decode, shows the empty-thumbnail
                            // drawable instead.
                            if (bitmap == null) {
                                fHolder.thumbView.setImageResource(R.drawable.album_file_thumb_null_img);
                            } else {
                                fHolder.thumbView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Removes the tapped tile's entry. An empty list gets the placeholder back. Otherwise
            // the loop leaves hasFix telling whether the final entry has a null path, and since
            // the placeholder sits last, a missing one is re-added. Deleting b turns [a,b,c] into
            // [a,c,+].
            ImageViewHolder holder = (ImageViewHolder) v.getTag();
            if (holder.resObj != null){
                if (selectedImages.remove(holder.resObj)){
                    if (selectedImages.isEmpty()) {
                        selectedImages.add(new ResObj());
                    } else {
                        boolean hasFix = false;
                        for (ResObj info :selectedImages) {
                            hasFix = info.localPath == null;
                        }
                        if (!hasFix){
                            selectedImages.add(new ResObj());
                        }
                    }
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Links a tile's views to the entry they currently show; the thumbnail task compares
         * against resObj.
         */
        private class ImageViewHolder {
            ImageView thumbView;
            ImageView deleteView;
            ResObj resObj;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ImageViewHolder holder = (ImageViewHolder) view.getTag();
            // The add tile opens the picker with a maximum of three and the current paths, the
            // placeholder adding a null; the result comes back through request code 2. A photo
            // tile opens the viewer on the non-empty paths at the tapped position, which lines up
            // because the placeholder is last.
            if (holder.resObj.localPath == null) {
                Intent intent = new Intent(getAppContext(), SharingImageSelectActivity.class);
                intent.putExtra("select_max_num", MAX_IMAGE_COUNT);
                if (selectedImages.isEmpty()) {
                    intent.putExtra("external_select_list", new String[0]);
                } else {
                    String[] selectedImage = new String[selectedImages.size()];
                    for (int index = 0; index < selectedImages.size(); index++) {
                        selectedImage[index] = selectedImages.get(index).localPath;
                    }
                    intent.putExtra("external_select_list", selectedImage);
                }
                startActivityForResult(intent, 2);
            } else {
                List<String> originalList = new ArrayList<>();
                for (ResObj info : selectedImages) {
                    if (info.localPath != null && !info.localPath.equals("")) {
                        originalList.add(info.localPath);
                    }
                }

                /* 原图地址集合 */
                String[] originalPaths = originalList.toArray(new String[originalList.size()]);
                Logger.info(TAG, "original image size = " + originalList.size() + ", image size = " + originalPaths.length);
                /* 查看图片 */
                Intent intent = new Intent(ApplyRepairActivity.this, ImagePagerActivity.class);
                intent.putExtra("imgs_extr", originalPaths);
                intent.putExtra("img_pos", position);
                intent.putExtra("hide_ctrlmenu", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a touch down outside the focused EditText, the keyboard is hidden and limit-error
        // styling is removed; the event is then dispatched normally. Other actions go to the
        // window and then to onTouchEvent, the same path the default dispatch takes for them.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isTouchOutsideEditText(view, ev)) {
                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                clearErrorStates();
            }
            return super.dispatchTouchEvent(ev);
        } else {
            return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
        }
    }

    /**
     * 点击事件是否在EditText外部
     */
    private boolean isTouchOutsideEditText(View view, MotionEvent ev) {
        // Only a focused EditText is tested. Its bounds come from its position in the window plus
        // its size, and a point exactly on an edge counts as outside.
        if (view != null && (view instanceof EditText)) {
            int location[] = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int right = left + view.getWidth();
            int bottom = top + view.getHeight();
            return !(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom);
        }
        return false;
    }

    /**
     * 清空错误状态
     */
    private void clearErrorStates() {
        // Only the styling of limit errors is hidden. The flags stay set, so the next edit in that
        // field takes its watcher's limit-exceeded branch. Format errors tracked by the other
        // flags are left as they are.
        if (nameLimitExceeded) {
            nameEdit.setBackgroundResource(R.drawable.repair_edit_bg);
            nameErrorText.setVisibility(View.GONE);
        }
        if (phoneLimitExceeded) {
            phoneEdit.setBackgroundResource(R.drawable.repair_edit_bg);
            phoneErrorText.setVisibility(View.GONE);
        }
        if (orderNumberLimitExceeded) {
            orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_bg);
            orderNumberErrorText.setVisibility(View.GONE);
        }
    }

    /**
     * 判断是否填写完整
     */
    private boolean validateAll() {
        // Every field is checked even after an earlier one fails, so all errors show at once. Each
        // failing field requests focus, which leaves the last failing field focused.
        final long channel = getPurchaseChannel();
        String name = nameEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String orderNumber = orderNumberEdit.getText().toString().trim();
        String reason = reasonEdit.getText().toString().trim();

        /* 购买渠道 */
        if (channel == 0) {
            channelLayout.setBackgroundResource(R.drawable.repair_error_layout_bg);
            channelErrorText.setVisibility(View.VISIBLE);
            channelErrorText.setText(getString(R.string.choose_purchase_channel));

            // A missing channel marks the channel panel and scrolls it into view.
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }

        /* 姓名 */
        nameInvalid = true;
        // A name needs at least 2 trimmed characters and must pass the emoji check; the empty and
        // too-short cases show the same 2-character message.
        if (TextUtils.isEmpty(name)) {
            nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            nameEdit.requestFocus();
            nameErrorText.setVisibility(View.VISIBLE);
            nameErrorText.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
        } else if (name.length() < 2) {
            nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            nameEdit.requestFocus();
            nameErrorText.setVisibility(View.VISIBLE);
            nameErrorText.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
        } else if (StringUtils.hasValidChars(name)) {
            nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            nameEdit.requestFocus();
            nameErrorText.setVisibility(View.VISIBLE);
            nameErrorText.setText(getString(R.string.input_emoji_error));
        } else {
            nameInvalid = false;
        }

        /* 电话 */
        phoneInvalid = true;
        // Phone rules by trimmed length: under 11 fails; exactly 11 passes as a mobile or landline
        // number; exactly 12 must be a landline number; longer values are accepted by this check.
        if (TextUtils.isEmpty(phone)) {
            phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            phoneEdit.requestFocus();
            phoneErrorText.setVisibility(View.VISIBLE);
            phoneErrorText.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 11));
        } else if (phone.length() < 11) {
            phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            phoneEdit.requestFocus();
            phoneErrorText.setVisibility(View.VISIBLE);
            phoneErrorText.setText(getString(R.string.input_phone_error));
        } else if (phone.length() == 11) {
            if (StringUtils.isMobile(phone)) {
                phoneInvalid = false;
            } else if (!StringUtils.isLandline(phone)) {
                phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                phoneEdit.requestFocus();
                phoneErrorText.setVisibility(View.VISIBLE);
                phoneErrorText.setText(getString(R.string.input_phone_error));
            } else {
                phoneInvalid = false;
            }
        } else if (phone.length() == 12) {
            if (!StringUtils.isLandline(phone)) {
                phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                phoneEdit.requestFocus();
                phoneErrorText.setVisibility(View.VISIBLE);
                phoneErrorText.setText(getString(R.string.input_phone_error));
            } else {
                phoneInvalid = false;
            }
        } else {
            phoneInvalid = false;
        }

        /* 实体店及其他渠道无需填写订单号 */
        if (channel != 5 && channel != 6) {
            /* 订单号 */
            orderNumberInvalid = true;
            // For channels other than 5 and 6, an order number is required. It needs at least 17
            // trimmed characters for channels 1 and 2 and at least 11 for channels 3 and 4; any
            // non-empty value passes when no channel is chosen.
            if (TextUtils.isEmpty(orderNumber)) {
                orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                orderNumberEdit.requestFocus();
                orderNumberErrorText.setVisibility(View.VISIBLE);
                orderNumberErrorText.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 11));
            } else if (channel == 1 || channel == 2) {
                if (orderNumber.length() < 17) {
                    orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    orderNumberEdit.requestFocus();
                    orderNumberErrorText.setVisibility(View.VISIBLE);
                    orderNumberErrorText.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 17));
                } else {
                    orderNumberInvalid = false;
                }
            } else if (channel == 3 || channel == 4) {
                if (orderNumber.length() < 11) {
                    orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    orderNumberEdit.requestFocus();
                    orderNumberErrorText.setVisibility(View.VISIBLE);
                    orderNumberErrorText.setText(MessageFormat.format(getString(R.string.order_number_limit_format), 11));
                } else {
                    orderNumberInvalid = false;
                }
            } else {
                orderNumberInvalid = false;
            }
        }

        /* 申请原因 */
        reasonInvalid = true;
        // The reason needs at least 2 trimmed characters; the empty and too-short cases show the
        // same message.
        if (TextUtils.isEmpty(reason)) {
            reasonEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            reasonEdit.requestFocus();
            reasonErrorText.setVisibility(View.VISIBLE);
            reasonErrorText.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
        } else if (reason.length() < 2) {
            reasonEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            reasonEdit.requestFocus();
            reasonErrorText.setVisibility(View.VISIBLE);
            reasonErrorText.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
        } else {
            reasonInvalid = false;
        }

        /* 实体店及其他渠道无需填写订单号 */
        if (channel == 5 || channel == 6) {
            // Channels 5 and 6 ignore orderNumberInvalid, which may still hold a value from an
            // earlier check or channel.
            if (nameInvalid || phoneInvalid || reasonInvalid) {
                return false;
            }
        } else {
            if (nameInvalid || phoneInvalid || reasonInvalid || orderNumberInvalid) {
                return false;

            }
        }

        return true;
    }

    /**
     * 姓名失去焦点判断
     */
    private boolean validateNameOnFocusLost() {
        // An empty name shows no error here and returns false with nameInvalid set; only
        // validateAll reports the empty case.
        String name = nameEdit.getText().toString().trim();

        nameInvalid = true;
        if (!TextUtils.isEmpty(name)) {
            if (name.length() < 2) {
                nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                nameErrorText.setVisibility(View.VISIBLE);
                nameErrorText.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
            } else if (StringUtils.hasValidChars(name)) {
                nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                nameErrorText.setVisibility(View.VISIBLE);
                nameErrorText.setText(getString(R.string.input_emoji_error));
            } else {
                nameInvalid = false;
                return true;
            }
        }

        return false;
    }

    /**
     * 电话失去焦点判断
     */
    private boolean validatePhoneOnFocusLost() {
        String phone = phoneEdit.getText().toString().trim();
        phoneInvalid = true;
        // Empty input or fewer than 11 characters shows nothing here and returns false. An
        // 11-character value that is neither mobile nor landline gets an error while the field
        // lacks focus, and 12 characters must be a landline number. Longer values return true.
        if (!TextUtils.isEmpty(phone) && phone.length() >= 11) {
            if (phone.length() == 11) {
                if (!StringUtils.isMobile(phone)) {
                    if (!phoneEdit.hasFocus() && !StringUtils.isLandline(phone)) {
                        phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                        phoneErrorText.setVisibility(View.VISIBLE);
                        phoneErrorText.setText(getString(R.string.input_phone_error));
                        return false;
                    }
                }
            } else if (phone.length() == 12 && !StringUtils.isLandline(phone)) {
                phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                phoneErrorText.setVisibility(View.VISIBLE);
                phoneErrorText.setText(getString(R.string.input_phone_error));
                return false;
            }
            phoneInvalid = false;
            return true;
        }

        return false;
    }

    /**
     * 订单号失去焦点判断
     */
    private boolean validateOrderNumberOnFocusLost() {
        final long channel = getPurchaseChannel();
        String orderNumber = orderNumberEdit.getText().toString().trim();

        orderNumberInvalid = true;
        // Empty input returns false with no message. Channels 5 and 6 accept any non-empty number,
        // channels 1 and 2 need 17 characters, and channels 3 and 4 need 11; with no channel any
        // non-empty value passes.
        if (!TextUtils.isEmpty(orderNumber)) {
            if (channel == 5 || channel == 6) {
                orderNumberInvalid = false;
                return true;
            }
            if (channel == 1 || channel == 2) {
                if (orderNumber.length() < 17) {
                    orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    orderNumberErrorText.setVisibility(View.VISIBLE);
                    orderNumberErrorText.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 17));
                    return false;
                }
            } else if (channel == 3 || channel == 4) {
                if (orderNumber.length() < 11) {
                    orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    orderNumberErrorText.setVisibility(View.VISIBLE);
                    orderNumberErrorText.setText(MessageFormat.format(getString(R.string.order_number_limit_format), 11));
                    return false;
                }
            }
            orderNumberInvalid = false;
            return true;
        }

        return false;
    }

    /**
     * 申请原因失去焦点判断
     */
    private boolean validateReasonOnFocusLost() {
        String reason = reasonEdit.getText().toString().trim();

        reasonInvalid = true;
        // Empty input returns false with no message; one character shows the 2-character minimum.
        if (!TextUtils.isEmpty(reason)) {
            if (reason.length() < 2) {
                reasonEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                reasonErrorText.setVisibility(View.VISIBLE);
                reasonErrorText.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
            } else {
                reasonInvalid = false;
                return true;
            }
        }

        return false;
    }

    /**
     * 获取购买渠道
     */
    private long getPurchaseChannel() {
        // Maps the checked buttons to codes: group one gives 1, 3 or 5, group two gives 2, 4 or 6,
        // and 0 means nothing is checked. Group one is read first and is used if both groups hold
        // a check.
        long channel = 0;
        int id1 = channelGroup1.getCheckedRadioButtonId();
        int id2 = channelGroup2.getCheckedRadioButtonId();
        switch (id1) {
            case R.id.rbtn_tianmao_flagship:
                channel = 1;
                break;
            case R.id.rbtn_jingdong_self_support:
                channel = 3;
                break;
            case R.id.rbtn_physical_store:
                channel = 5;
                break;
            default:
                break;
        }
        if (channel == 0) {
            switch (id2) {
                case R.id.rbtn_taobao_other:
                    channel = 2;
                    break;
                case R.id.rbtn_jingdong_other:
                    channel = 4;
                    break;
                case R.id.rbtn_other:
                    channel = 6;
                    break;
            }
        }

        return channel;
    }

    private class PurchaseChannelListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            // Checking one group clears the other. The other group's listener is removed during
            // clearCheck so that clearing doesn't run this handler for that group; a fresh
            // listener is attached afterwards.
            switch (group.getId()) {
                case R.id.rg_purchase_channel1:
                    channelGroup2.setOnCheckedChangeListener(null);
                    channelGroup2.clearCheck();
                    channelGroup2.setOnCheckedChangeListener(new PurchaseChannelListener());
                    break;
                case R.id.rg_purchase_channel2:
                    channelGroup1.setOnCheckedChangeListener(null);
                    channelGroup1.clearCheck();
                    channelGroup1.setOnCheckedChangeListener(new PurchaseChannelListener());
                    break;
            }
            // Any choice removes the missing-channel error shown by validateAll.
            channelLayout.setBackgroundResource(R.color.white_full);
            channelErrorText.setVisibility(View.GONE);

            // Switching within a pair, 1 and 2 or 3 and 4, keeps the typed order number because
            // both share length rules. Moving to the other pair clears the number and its error.
            // Channels 5 and 6 hide the field but keep its text.
            switch (checkedId) {
                case R.id.rbtn_tianmao_flagship:
                case R.id.rbtn_taobao_other:
                    orderNumberLayout.setVisibility(View.VISIBLE);
                    if (purchaseChannel != 1 && purchaseChannel != 2) {
                        orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                        orderNumberErrorText.setVisibility(View.GONE);
                        orderNumberEdit.setText("");
                    }
                    break;
                case R.id.rbtn_jingdong_self_support:
                case R.id.rbtn_jingdong_other:
                    orderNumberLayout.setVisibility(View.VISIBLE);
                    if (purchaseChannel != 3 && purchaseChannel != 4) {
                        orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                        orderNumberErrorText.setVisibility(View.GONE);
                        orderNumberEdit.setText("");
                    }
                    break;
                case R.id.rbtn_physical_store:
                case R.id.rbtn_other:
                    orderNumberLayout.setVisibility(View.GONE);
                    orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                    orderNumberErrorText.setVisibility(View.GONE);
                    break;
            }

            // Stored after the switch so the next change is compared with this choice.
            purchaseChannel = getPurchaseChannel();
        }
    }

}
