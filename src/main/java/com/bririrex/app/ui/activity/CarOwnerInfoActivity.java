/*
 * Drives a form screen that edits one CarOwnerInfo record in one of three modes, chosen by the
 * integer "info_state" in the launching intent. onCreate finds the views and loads the parcelable
 * records. It clones the record being edited into editInfo, then shows or hides each field row
 * from the mode, the stored values and, in mode 2, the rule counters. Text watchers then recolour
 * the save label whenever a visible row is empty. Saving validates the visible rows, copies the
 * trimmed text into editInfo, uploads it on a background task and, on success, stores it back and
 * finishes. finish() always packs the current record and mode into the result intent, and an image
 * screen launched with request code 3 can replace the record through onActivityResult.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwner;
import com.bririrex.app.sdk.bz.paiyouq.model.CarOwnerInfo;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.handlerview.CenterImgHandler;
import com.bririrex.app.ui.helper.FormValidator;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

public class CarOwnerInfoActivity extends InternetNeedActivity implements View.OnClickListener {
    /**
     * Record edited in states 0 and 1. It is replaced after a successful upload or by the image
     * screen's result, and finish() returns it to the caller in those states.
     */
    private CarOwnerInfo oldInfo;
    /**
     * Record edited in state 2. Its data holds the values and its rule holds counters; a counter
     * above zero forces the matching row visible even when the value is empty.
     */
    private CarOwner needInfo;
    /**
     * Mode read from the "info_state" extra: 0, 1 or 2. It stays 0 when the extra or the whole
     * extras bundle is missing, because both the field default and Bundle.getInt default to 0.
     */
    private int infoState;
    private InputMethodManager inputMethodManager;
    /**
     * Created lazily by toggleImgHandler. onBackPressed sets it to null after hiding the overlay,
     * so the next icon tap builds a new handler.
     */
    private CenterImgHandler imgHandler;
    private ProgressBar waitProgress;
    /**
     * Values sent by saveInfo. initData sets it from clone(), and onActivityResult sets it from a
     * clone of the record returned by the image screen.
     */
    private CarOwnerInfo editInfo;

    private EditText nameInput;
    private EditText phoneInput;
    private EditText driveCarPhoneInput;
    private EditText idCardInput;
    private EditText driveCardInput;
    private EditText recordNumInput;
    private EditText certificateInput;
    private EditText shapeCodeInput;
    private EditText fileNumberInput;

    private ImageView driveCardIcon;
    private ImageView recordNumIcon;
    private ImageView driveCertificateIcon;
    private ImageView driveShapeCodeIcon;
    private ImageView driveFileNumberIcon;

    private View saveLayout;
    private View uploadLayout;

    private TextView uploadText;
    private TextView saveText;

    private View nameLayout;
    private View phoneLayout;
    private View driveCarPhoneLayout;
    private View idCardLayout;
    private View driveCardLayout;
    private View recordNumLayout;
    private View certificateLayout;
    private View shapeCodeLayout;
    private View fileNumberLayout;

    /**
     * Connectivity changes are ignored by this screen.
     */
    @Override
    protected void onNetworkChanged(boolean isAvailable) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_owner_info_detail_layout);
        initViews();
        initData();
        updateFieldVisibility();
        bindTextWatchers();
        refreshSaveButton();
        hideKeyboard();
        setInputFilters();
    }

    /**
     * Looks up every row, input and icon. All icon, save and upload clicks go to this activity's
     * onClick.
     */
    private void initViews() {
        nameInput = findViewById(R.id.user_self_info_name);
        nameLayout = findViewById(R.id.user_self_info_name_layout);
        phoneInput = findViewById(R.id.user_self_info_phone);
        phoneLayout = findViewById(R.id.user_self_info_phone_layout);
        driveCarPhoneInput = findViewById(R.id.user_self_info_drive_car_phone);
        driveCarPhoneLayout = findViewById(R.id.user_self_info_drive_car_phone_layout);
        idCardInput = findViewById(R.id.user_self_info_id_card);
        idCardLayout = findViewById(R.id.user_self_info_id_card_layout);
        driveCardInput = findViewById(R.id.user_self_info_drive_card);
        driveCardLayout = findViewById(R.id.user_self_info_drive_card_layout);
        recordNumInput = findViewById(R.id.user_self_info_record_num);
        recordNumLayout = findViewById(R.id.user_self_info_record_num_layout);
        driveCardIcon = findViewById(R.id.user_self_info_drive_card_icon);
        recordNumIcon = findViewById(R.id.user_self_info_record_num_icon);
        driveCertificateIcon = findViewById(R.id.user_self_info_drive_certificate);
        driveShapeCodeIcon = findViewById(R.id.user_self_info_drive_shape_code);
        driveFileNumberIcon = findViewById(R.id.user_self_info_drive_file_number);
        certificateInput = findViewById(R.id.user_self_info_certificate);
        certificateLayout = findViewById(R.id.user_self_info_certificate_layout);
        shapeCodeInput = findViewById(R.id.user_self_info_shape_code);
        shapeCodeLayout = findViewById(R.id.user_self_info_shape_code_layout);
        fileNumberInput = findViewById(R.id.user_self_file_number_card);
        fileNumberLayout = findViewById(R.id.user_self_info_file_number_layout);
        uploadText = findViewById(R.id.upload_text);
        saveText = findViewById(R.id.save_text);
        saveLayout = findViewById(R.id.save_layout);
        uploadLayout = findViewById(R.id.upload_layout);
        waitProgress = findViewById(R.id.wait_progress);

        driveCardIcon.setOnClickListener(this);
        recordNumIcon.setOnClickListener(this);
        driveCertificateIcon.setOnClickListener(this);
        driveShapeCodeIcon.setOnClickListener(this);
        driveFileNumberIcon.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        uploadLayout.setOnClickListener(this);
    }

    /**
     * State 2 needs a "carowner_need_info" extra with non-null data. Every other state needs
     * "carowner_old_info", because the chosen record is dereferenced for clone() right away.
     */
    private void initData() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            infoState = data.getInt("info_state");
            oldInfo = data.getParcelable("carowner_old_info");
            needInfo = data.getParcelable("carowner_need_info");
            Logger.info(CarOwnerInfoActivity.class.getSimpleName(), "infoState = " + infoState);
        }
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The mode sets both the title and which record is cloned into editInfo.
        if (infoState == 2) {
            getSupportActionBar().setTitle(R.string.violation_car_user_info_et);
            editInfo = needInfo.data.clone();
        } else {
            getSupportActionBar().setTitle(R.string.violation_car_user_info);
            editInfo = oldInfo.clone();
        }
    }

    /**
     * Sets each row from the mode. State 0 hides four rows and leaves the rest as the layout
     * defines them, with empty inputs. State 1 shows optional rows only for values present in
     * oldInfo. State 2 shows a row when its rule counter is positive or its value is present.
     */
    private void updateFieldVisibility() {
        // 设置各控件的默认状态
        if (infoState == 0) {
            driveCarPhoneLayout.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);
            driveCardLayout.setVisibility(View.GONE);
            recordNumLayout.setVisibility(View.GONE);
        } else if (infoState == 1) {// 查看之前的车主信息

            if (oldInfo == null) {
                Logger.info(CarOwnerInfoActivity.class.getSimpleName(), "carOwnerInfo == null");
            } else {

                // Name and phone are only prefilled here. Their rows keep whatever visibility the
                // layout gives them in state 1.
                if (!StringUtils.isEmpty(oldInfo.ownerName)) {
                    nameInput.setText(oldInfo.ownerName);
                }
                if (!StringUtils.isEmpty(oldInfo.ownerPhone)) {
                    phoneInput.setText(oldInfo.ownerPhone);
                }

                // Each optional row is hidden first and shown again only if a value exists. Its
                // visibility therefore depends on the data alone: an empty filePhone keeps the row
                // GONE, so it is neither validated nor checked for changes.
                driveCarPhoneLayout.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(oldInfo.filePhone)) {
                    driveCarPhoneInput.setText(oldInfo.filePhone);
                    driveCarPhoneLayout.setVisibility(View.VISIBLE);
                }
                if (!StringUtils.isEmpty(oldInfo.ownerCard)) {
                    idCardInput.setText(oldInfo.ownerCard);
                    idCardLayout.setVisibility(View.VISIBLE);
                }

                driveCardLayout.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(oldInfo.driverLicenceCard)) {
                    driveCardInput.setText(oldInfo.driverLicenceCard);
                    driveCardLayout.setVisibility(View.VISIBLE);
                }

                recordNumLayout.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(oldInfo.driverLicenceFileNum)) {
                    recordNumInput.setText(oldInfo.driverLicenceFileNum);
                    recordNumLayout.setVisibility(View.VISIBLE);
                }

                certificateLayout.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(oldInfo.carRegisterNum)) {
                    certificateInput.setText(oldInfo.carRegisterNum);
                    certificateLayout.setVisibility(View.VISIBLE);
                }

                shapeCodeLayout.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(oldInfo.driverBarCode)) {
                    shapeCodeInput.setText(oldInfo.driverBarCode);
                    shapeCodeLayout.setVisibility(View.VISIBLE);
                }

                fileNumberLayout.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(oldInfo.driveBarCodeFileNum)) {
                    fileNumberInput.setText(oldInfo.driveBarCodeFileNum);
                    fileNumberLayout.setVisibility(View.VISIBLE);
                }

                // The upload row appears when any of the four image paths is set, using the state
                // 1 label text.
                uploadLayout.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(oldInfo.drivingLicensePath)
                    || !StringUtils.isEmpty(oldInfo.drivingSecondLicensePath)
                    || !StringUtils.isEmpty(oldInfo.majorViolationPath)
                    || !StringUtils.isEmpty(oldInfo.majorSecondViolationPath)) {
                    uploadLayout.setVisibility(View.VISIBLE);
                    uploadText.setText(R.string.violation_car_user_info_self_upload_lcok);
                }
            }
        } else if (infoState == 2) { // 填写需要的车主信息

            // All three parts are needed. If any is missing, no field is prefilled and the rows
            // keep the layout's visibility.
            if (needInfo == null || needInfo.data == null || needInfo.rule == null) {
                Logger.info(CarOwnerInfoActivity.class.getSimpleName(),
                            "carOwnerNeed == null:" + (needInfo == null) + " " + (needInfo.data == null) + " "
                                    + (needInfo.rule == null));
            } else {

                if (!StringUtils.isEmpty(needInfo.data.ownerName)) {
                    nameInput.setText(needInfo.data.ownerName);
                    nameLayout.setVisibility(View.VISIBLE);
                }
                if (!StringUtils.isEmpty(needInfo.data.ownerPhone)) {
                    phoneInput.setText(needInfo.data.ownerPhone);
                    phoneLayout.setVisibility(View.VISIBLE);
                }

                // Example: rule.filePhone = 1 with an empty data.filePhone leaves the row visible
                // but blank, so the save label turns red and validateInputs stops at this row.
                // rule.filePhone = 0 with a stored value still shows the row, prefilled.
                driveCarPhoneLayout.setVisibility(needInfo.rule.filePhone > 0 ? View.VISIBLE : View.GONE);
                if (!StringUtils.isEmpty(needInfo.data.filePhone)) {
                    driveCarPhoneInput.setText(needInfo.data.filePhone);
                    driveCarPhoneLayout.setVisibility(View.VISIBLE);
                }
                if (!StringUtils.isEmpty(needInfo.data.ownerCard)) {
                    idCardInput.setText(needInfo.data.ownerCard);
                    idCardLayout.setVisibility(View.VISIBLE);
                }

                driveCardLayout.setVisibility(needInfo.rule.driverLicenceCard > 0 ? View.VISIBLE : View.GONE);
                if (!StringUtils.isEmpty(needInfo.data.driverLicenceCard)) {
                    driveCardInput.setText(needInfo.data.driverLicenceCard);
                    driveCardLayout.setVisibility(View.VISIBLE);
                }

                recordNumLayout.setVisibility(needInfo.rule.driverLicenceFileNum > 0 ? View.VISIBLE : View.GONE);
                if (!StringUtils.isEmpty(needInfo.data.driverLicenceFileNum)) {
                    recordNumInput.setText(needInfo.data.driverLicenceFileNum);
                    recordNumLayout.setVisibility(View.VISIBLE);
                }

                certificateLayout.setVisibility(needInfo.rule.carRegisterNum > 0 ? View.VISIBLE : View.GONE);
                if (!StringUtils.isEmpty(needInfo.data.carRegisterNum)) {
                    certificateInput.setText(needInfo.data.carRegisterNum);
                    certificateLayout.setVisibility(View.VISIBLE);
                }

                shapeCodeLayout.setVisibility(needInfo.rule.driverBarCode > 0 ? View.VISIBLE : View.GONE);
                if (!StringUtils.isEmpty(needInfo.data.driverBarCode)) {
                    shapeCodeInput.setText(needInfo.data.driverBarCode);
                    shapeCodeLayout.setVisibility(View.VISIBLE);
                }

                fileNumberLayout.setVisibility(needInfo.rule.driveBarCodeFileNum > 0 ? View.VISIBLE : View.GONE);
                if (!StringUtils.isEmpty(needInfo.data.driveBarCodeFileNum)) {
                    fileNumberInput.setText(needInfo.data.driveBarCodeFileNum);
                    fileNumberLayout.setVisibility(View.VISIBLE);
                }

                // The upload row appears if any stored image path exists or any of the four image
                // rule counters is positive, and it uses the state 2 label text.
                uploadLayout.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(needInfo.data.drivingLicensePath)
                    || !StringUtils.isEmpty(needInfo.data.drivingSecondLicensePath)
                    || !StringUtils.isEmpty(needInfo.data.majorViolationPath)
                    || !StringUtils.isEmpty(needInfo.data.majorSecondViolationPath)
                    || needInfo.rule.drivingLicensePath > 0
                    || needInfo.rule.drivingSecondLicensePath > 0
                    || needInfo.rule.majorViolationPath > 0
                    || needInfo.rule.majorSecondViolationPath > 0) {
                    uploadLayout.setVisibility(View.VISIBLE);
                    uploadText.setText(R.string.violation_car_user_info_self_upload);
                }
            }
        }
    }

    /**
     * Caps the typed length: phone 11, ID card and licence 18, record and file number 12.
     * validateInputs requires at least the same lengths, so a visible row must hold exactly that
     * many characters; a 10-digit phone is rejected and a 12th digit cannot be typed.
     */
    private void setInputFilters() {
        phoneInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11) });
        idCardInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(18) });
        driveCardInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(18) });
        recordNumInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12) });
        fileNumberInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12) });
    }

    /**
     * Hides the keyboard, then toggles the overlay. resId is applied only when showing, so tapping
     * any icon while the overlay is up just hides it.
     */
    private void toggleImgHandler(int resId) {
        hideKeyboard();
        if (imgHandler == null) {
            imgHandler = new CenterImgHandler(this);
        }
        if (imgHandler.isCenterImgShowing()) {
            imgHandler.hideCenterImg();
        } else {
            imgHandler.setShowImg(resId);
            imgHandler.showCenterImg();
        }
    }

    /**
     * Asks the input method to hide for each input's window token in turn.
     */
    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(driveCarPhoneInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(idCardInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(driveCardInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(recordNumInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(certificateInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(shapeCodeInput.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(fileNumberInput.getWindowToken(), 0);
    }

    @Override
    public void onClick(final View view) {
        // The licence and record icons show the same image. Save proceeds only when validation
        // passes.
        switch (view.getId()) {
            case R.id.user_self_info_drive_card_icon:
            case R.id.user_self_info_record_num_icon:
                toggleImgHandler(R.drawable.vio_driver_listen_car_icon);
                break;
            case R.id.user_self_info_drive_certificate:
                toggleImgHandler(R.drawable.vio_driver_listen_certificate_icon);
                break;
            case R.id.user_self_info_drive_shape_code:
                toggleImgHandler(R.drawable.vio_driver_listen_shap_code_icon);
                break;
            case R.id.user_self_info_drive_file_number:
                toggleImgHandler(R.drawable.vio_driver_listen_file_number_icon);
                break;
            case R.id.save_layout:
                if (validateInputs()) {
                    saveInfo();
                }
                break;
            case R.id.upload_layout:// 上传证件
                // Launches with request code 3, which onActivityResult matches. It passes the
                // stored record for the current mode rather than editInfo, so text typed but not
                // yet saved is not sent.
                Intent intent = new Intent(this, CarDriveImgDataActivity.class);
                if (infoState == 2) {
                    intent.putExtra("carowner_need_info", (Parcelable) needInfo);
                } else {
                    intent.putExtra("carowner_old_info", (Parcelable) oldInfo);
                }
                intent.putExtra("info_state", infoState);
                startActivityForResult(intent, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the progress bar and reads the inputs into editInfo on the main thread before the task
     * starts. Only the upload call then runs in the background. A result of 0 counts as success:
     * the edited record replaces needInfo.data or oldInfo and the screen finishes, so finish()
     * returns the new values. Any other code shows a toast and keeps the screen open, with
     * editInfo still holding the typed values.
     */
    private void saveInfo() {
        waitProgress.setVisibility(View.VISIBLE);
        readInputsIntoInfo();
        TaskExecutor.execute(new AsyncTask<Object, Object, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return SdkCore.getInstance().trafficMgr.saveOwnerInfo(editInfo);
            }

            @Override
            protected void onPostExecute(Integer result) {
                waitProgress.setVisibility(View.GONE);
                super.onPostExecute(result);
                if (result.intValue() == 0) {
                    if (infoState == 2) {
                        needInfo.data = editInfo;
                    } else {
                        oldInfo = editInfo;
                    }
                    CarOwnerInfoActivity.this.finish();
                } else {
                    ToastUtil.showLongRes(R.string.comm_msg_save_failed);
                }
            }
        });
    }

    /**
     * Copies all nine trimmed inputs whatever their row visibility, so a hidden, never-filled row
     * writes an empty string. The image path fields are left untouched.
     */
    private void readInputsIntoInfo() {
        editInfo.ownerName = nameInput.getText().toString().trim();
        editInfo.ownerPhone = phoneInput.getText().toString().trim();
        editInfo.filePhone = driveCarPhoneInput.getText().toString().trim();
        editInfo.ownerCard = idCardInput.getText().toString().trim();
        editInfo.driverLicenceCard = driveCardInput.getText().toString().trim();
        editInfo.driverLicenceFileNum = recordNumInput.getText().toString().trim();
        editInfo.carRegisterNum = certificateInput.getText().toString().trim();
        editInfo.driverBarCode = shapeCodeInput.getText().toString().trim();
        editInfo.driveBarCodeFileNum = fileNumberInput.getText().toString().trim();
    }

    /**
     * Handles only RESULT_OK. In that branch the super call also runs only on success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                    // State 2 replaces needInfo, and 1 replaces oldInfo. 0 or a missing extra
                    // leaves both records and editInfo as they were. The visible inputs are not
                    // refilled from the new record.
                    int newState = data.getIntExtra("info_state", 0);
                    if (newState == 2) {
                        needInfo = data.getParcelableExtra("carowner_need_info");
                        editInfo = needInfo.data.clone();
                    }
                    if (newState == 1) {
                        oldInfo = data.getParcelableExtra("carowner_old_info");
                        editInfo = oldInfo.clone();
                    }
                    break;

                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Confirming dismisses the dialog and finishes, so finish() still posts the current record as
     * the result.
     */
    private void showDiscardDialog() {
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.share_video_filter_cancel));
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                CarOwnerInfoActivity.this.finish();
            }
        });
        dialog.cancelable = true;
        dialog.show();
    }

    /**
     * Compares only rows that are visible and whose stored value is non-empty, and returns true at
     * the first mismatch. Example: stored ownerName "A" and input "B" gives true. An empty stored
     * value with typed text is never counted. The stored record is needInfo.data in state 2,
     * otherwise oldInfo.
     */
    private boolean hasUnsavedChanges() {
        CarOwnerInfo source = infoState == 2 ? needInfo.data : oldInfo;
        if (nameLayout.getVisibility() == View.VISIBLE
                && !StringUtils.isEmpty(source.ownerName)
                && !source.ownerName.equals(nameInput.getText().toString().trim()))
            return true;
        if (phoneLayout.getVisibility() == View.VISIBLE
                && !StringUtils.isEmpty(source.ownerPhone)
                && !source.ownerPhone.equals(phoneInput.getText().toString().trim()))
            return true;
        if (driveCarPhoneLayout.getVisibility() == View.VISIBLE
                && !StringUtils.isEmpty(source.filePhone)
                && !source.filePhone.equals(driveCarPhoneInput.getText().toString().trim()))
            return true;
        if (idCardLayout.getVisibility() == View.VISIBLE
                && !StringUtils.isEmpty(source.ownerCard)
                && !source.ownerCard.equals(idCardInput.getText().toString().trim()))
            return true;
        if (driveCardLayout.getVisibility() == View.VISIBLE
                && !StringUtils.isEmpty(source.driverLicenceCard)
                && !source.driverLicenceCard.equals(driveCardInput.getText().toString().trim()))
            return true;
        if (recordNumLayout.getVisibility() == View.VISIBLE
                && !StringUtils.isEmpty(source.driverLicenceFileNum)
                && !source.driverLicenceFileNum.equals(recordNumInput.getText().toString().trim()))
            return true;
        if (certificateLayout.getVisibility() == View.VISIBLE
                && !StringUtils.isEmpty(source.carRegisterNum)
                && !source.carRegisterNum.equals(certificateInput.getText().toString().trim()))
            return true;
        if (shapeCodeLayout.getVisibility() == View.VISIBLE
                && !StringUtils.isEmpty(source.driverBarCode)
                && !source.driverBarCode.equals(shapeCodeInput.getText().toString().trim()))
            return true;
        if (fileNumberLayout.getVisibility() == View.VISIBLE
                && !StringUtils.isEmpty(source.driveBarCodeFileNum)
                && !source.driveBarCodeFileNum.equals(fileNumberInput.getText().toString().trim()))
            return true;
        return false;
    }

    /**
     * One watcher is shared by all nine inputs. Only afterTextChanged acts, re-running the save
     * label check after every edit.
     */
    private void bindTextWatchers() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int cursorPosition, int charsBefore, int charsAfter) {}
            @Override
            public void onTextChanged(CharSequence s, int cursorPosition, int charsBefore, int charsAdded) {}
            @Override
            public void afterTextChanged(Editable s) { refreshSaveButton(); }
        };
        nameInput.addTextChangedListener(watcher);
        phoneInput.addTextChangedListener(watcher);
        driveCarPhoneInput.addTextChangedListener(watcher);
        idCardInput.addTextChangedListener(watcher);
        driveCardInput.addTextChangedListener(watcher);
        recordNumInput.addTextChangedListener(watcher);
        certificateInput.addTextChangedListener(watcher);
        shapeCodeInput.addTextChangedListener(watcher);
        fileNumberInput.addTextChangedListener(watcher);
    }

    /**
     * Changes only the label colour and never disables the save button. Any visible row with blank
     * trimmed text turns it color_d65748; otherwise it is white. validateInputs still decides
     * whether saving happens.
     */
    private void refreshSaveButton() {
        boolean hasEmpty = (nameLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(nameInput.getText().toString().trim()))
                || (phoneLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(phoneInput.getText().toString().trim()))
                || (driveCarPhoneLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(driveCarPhoneInput.getText().toString().trim()))
                || (idCardLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(idCardInput.getText().toString().trim()))
                || (driveCardLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(driveCardInput.getText().toString().trim()))
                || (recordNumLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(recordNumInput.getText().toString().trim()))
                || (certificateLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(certificateInput.getText().toString().trim()))
                || (shapeCodeLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(shapeCodeInput.getText().toString().trim()))
                || (fileNumberLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(fileNumberInput.getText().toString().trim()));
        saveText.setTextColor(getResources().getColor(hasEmpty ? R.color.color_d65748 : R.color.white));
    }

    /**
     * Checks visible rows in screen order and stops at the first failure with one toast. Phone
     * must be non-empty, at least 11 characters and pass StringUtils.isMobile. The ID card must be
     * non-empty, at least 18 characters and pass FormValidator.isValidIdCard. Licence, record and
     * file number only check emptiness and minimum length, while the fine phone, certificate and
     * shape code rows need only be non-empty.
     */
    private boolean validateInputs() {
        if (nameLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(nameInput.getText().toString().trim())) {
            ToastUtil.showLongRes(R.string.onekey_report_bind_data_real_name_hint);
            return false;
        }
        if (phoneLayout.getVisibility() == View.VISIBLE) {
            if (StringUtils.isEmpty(phoneInput.getText().toString().trim())) {
                ToastUtil.showLongRes(R.string.edit_user_input_phone_no);
                return false;
            }
            if (phoneInput.getText().toString().trim().length() < 11) {
                ToastUtil.showLongRes(R.string.car_owner_traffic_phone_tip);
                return false;
            }
            if (!StringUtils.isMobile(phoneInput.getText().toString().trim())) {
                ToastUtil.showLongRes(R.string.edit_user_please_input_correct_phone_no);
                return false;
            }
        }
        if (driveCarPhoneLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(driveCarPhoneInput.getText().toString().trim())) {
            ToastUtil.showLongRes(R.string.edit_user_input_fine_phone_no);
            return false;
        }
        if (idCardLayout.getVisibility() == View.VISIBLE) {
            if (StringUtils.isEmpty(idCardInput.getText().toString().trim())) {
                ToastUtil.showLongRes(R.string.please_input_correct_identifyNum);
                return false;
            }
            if (idCardInput.getText().toString().trim().length() < 18) {
                ToastUtil.showLongRes(R.string.car_owner_traffic_id_car_tip);
                return false;
            }
            if (!FormValidator.isValidIdCard(idCardInput.getText().toString().trim())) {
                ToastUtil.showLongRes(R.string.please_input_correct_identifyNum);
                return false;
            }
        }
        if (driveCardLayout.getVisibility() == View.VISIBLE) {
            if (StringUtils.isEmpty(driveCardInput.getText().toString().trim())) {
                ToastUtil.showLongRes(R.string.violation_car_user_info_self_drive_car_hint);
                return false;
            }
            if (driveCardInput.getText().toString().trim().length() < 18) {
                ToastUtil.showLongRes(R.string.car_owner_traffic_drive_car_tip);
                return false;
            }
        }
        if (recordNumLayout.getVisibility() == View.VISIBLE) {
            if (StringUtils.isEmpty(recordNumInput.getText().toString().trim())) {
                ToastUtil.showLongRes(R.string.violation_car_user_info_self_record_num_hint);
                return false;
            }
            if (recordNumInput.getText().toString().trim().length() < 12) {
                ToastUtil.showLongRes(R.string.car_owner_traffic_drvie_listen_tip);
                return false;
            }
        }
        if (certificateLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(certificateInput.getText().toString().trim())) {
            ToastUtil.showLongRes(R.string.edit_user_input_certificate_no_tip);
            return false;
        }
        if (shapeCodeLayout.getVisibility() == View.VISIBLE && StringUtils.isEmpty(shapeCodeInput.getText().toString().trim())) {
            ToastUtil.showLongRes(R.string.edit_user_input_shape_code_no_tip);
            return false;
        }
        if (fileNumberLayout.getVisibility() == View.VISIBLE) {
            if (StringUtils.isEmpty(fileNumberInput.getText().toString().trim())) {
                ToastUtil.showLongRes(R.string.edit_user_input_file_number_tip);
                return false;
            }
            if (fileNumberInput.getText().toString().trim().length() < 12) {
                ToastUtil.showLongRes(R.string.car_owner_traffic_file_listen_tip);
                return false;
            }
        }
        return true;
    }

    /**
     * Back first closes an open image overlay and drops the handler. Otherwise it asks before
     * discarding changed values; with no changes it leaves normally, which calls finish() and sets
     * the result.
     */
    @Override
    public void onBackPressed() {
        if (imgHandler != null && imgHandler.isCenterImgShowing()) {
            imgHandler.hideCenterImg();
            imgHandler = null;
        } else if (hasUnsavedChanges()) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void finish() {
        if (needInfo != null && infoState == 2) {
            Intent data = new Intent();
            data.putExtra("carowner_need_info", (Parcelable) needInfo);
            data.putExtra("info_state", 2);
            setResult(RESULT_OK, data);
        }
        if (oldInfo != null && (infoState == 0 || infoState == 1)) {
            Intent result = new Intent();
            result.putExtra("carowner_old_info", (Parcelable) oldInfo);
            result.putExtra("info_state", hasUnsavedChanges() ? 1 : infoState);
            setResult(RESULT_OK, result);
        }
        super.finish();
    }
}
