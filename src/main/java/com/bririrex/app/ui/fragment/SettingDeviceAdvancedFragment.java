/*
 * Shows and edits a camera's advanced settings: each switch, spinner or seek bar mirrors a field
 * of the device's DeviceParamInfo, and a user change sends one key to the device. onDataError must
 * supply the device before onCreateView. onCreateView then binds the views, fills them from the
 * cached parameters, attaches click listeners and starts a background query. When the query
 * succeeds, its reply rewrites the cached parameters, checkAppInitialized reapplies visibility and
 * values, and only then are spinner listeners attached. Every save goes through sendSetting, whose
 * numeric action code selects the cached field to update on success or the control to roll back on
 * failure. Messages from the device manager close the pairing countdown and reveal the
 * video-region row.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririrex.app.sdk.GlobalMsgID;
import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.device.Device;
import com.bririrex.app.sdk.bz.device.DeviceMaps;
import com.bririrex.app.sdk.bz.device.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.DeviceManager;
import com.bririrex.app.sdk.bz.hardware.PhoneManager;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.transport.message.JsonResponse;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.activity.H265PreviewActivity;
import com.bririrex.app.ui.activity.VideoRegionChooseActivity;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DelayOperateDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.switcher.Switch;

import org.json.JSONObject;

/**
 * Implements MsgListener so the device manager can deliver the pairing message and the
 * video-region message to onMessage. Registration happens at the end of bindClickListeners, and
 * onDestroy ends it.
 */
public class SettingDeviceAdvancedFragment extends AbsFragment implements MsgListener {
    private View contentView;
    private DeviceManager devMgr;
    private Device device;
    /**
     * Same object as device.params, assigned in onDataError. toggleH265 writes through
     * device.params and sendSetting writes through paramInfo, and both reach this one instance.
     * Most switch-like fields decoded by the query use 0 for not reported, 1 for on and 2 for off.
     */
    private DeviceParamInfo paramInfo;
    private SeekBar fogSeekBar;
    /**
     * A format with one integer slot, filled with the current seek bar progress both at load time
     * and on every progress change.
     */
    private String fogIntensityFormat;
    private TextView fogIntensityText;
    private Button remotePairBtn;
    private TextView remotePairExpText;
    /**
     * Non-null only while a pairing countdown dialog is open. onTick checks it before updating the
     * message, and onMessage dismisses it and sets it back to null.
     */
    private DelayOperateDialog pairDialog;
    /**
     * Takes one integer: first the wait time reported by the device when the dialog opens, then
     * each remaining count passed to onTick.
     */
    private String pairTimeFormat;
    private View h265Layout;
    private Switch h265Switch;
    private View deformityLayout;
    private Switch deformitySwitch;
    private Switch videoOsdSwitch;
    private Switch bootSoundSwitch;
    private View speedOsdLayout;
    private Switch speedOsdSwitch;
    private Spinner gsensorSpinner;
    private Spinner parkingPowerSpinner;
    private Spinner parkingVideoSpinner;
    private Spinner splitTimeSpinner;
    private Spinner powerTimeSpinner;
    private Spinner powerGuardSpinner;
    private Switch trafficReportSwitch;
    private Switch timeRecSwitch;
    private Switch verticalMirrorSwitch;
    private Switch horizontalMirrorSwitch;
    private Switch realVerticalMirrorSwitch;
    private Switch realHorizontalMirrorSwitch;
    private Switch parkingSwitch;
    private Spinner parkingVideoAccSpinner;
    private Spinner parkingPowerAccSpinner;
    private ArrayAdapter<String> parkingVideoAccAdapter;
    /**
     * Replaced inside checkAppInitialized with an adapter built from a different string array when
     * the device reports ACC as connected, so this reference can change after the view is built.
     */
    private ArrayAdapter<String> parkingPowerAccAdapter;
    private Switch collisionAwakenSwitch;
    private TextView parkingVideoAccText;
    /**
     * Kept in a field once bindSpinnerListeners creates it. In the code here it is attached only
     * to parkingPowerAccSpinner.
     */
    private AdapterView.OnItemSelectedListener parkingPowerAccListener;
    private View gsensorLayout, parkingVideoLayout, splitTimeLayout, powerTimeLayout, parkingLayout, powerGuardLayout,
            trafficReportLayout, timeRecLayout, verticalMirrorLayout, horizontalMirrorLayout, realVerticalMirrorLayout,
            realHorizontalMirrorLayout, videoRegionLayout;
    private View.OnClickListener clickListener;
    private LinearLayout parkingPowerLayout, parkingPowerAccLayout, collisionAwakenLayout;
    private View parkingVideoAccLayout;
    /**
     * Holds scam_vertical_mirror on the fragment instead of in paramInfo. It therefore starts at
     * 0, which hides its row, every time the fragment is created, until a successful query fills
     * it.
     */
    private int realVerticalMirrorState;
    /**
     * The four region values stay at -1 until a DEVICE_VIDEO_REGION_GET_STATUS message brings a
     * region that passes isRegionValid. They are then passed to VideoRegionChooseActivity as its
     * starting values.
     */
    private int regionPx = -1;
    private int regionPy = -1;
    private int regionW = -1;
    private int regionH = -1;

    @Override
    public void onDataError(Object defaultDevice) {
        this.devMgr = SdkCore.getInstance().deviceMgr;
        device = (Device) defaultDevice;
        this.paramInfo = device.params;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = inflater.inflate(R.layout.setting_fragment_device_advanced_layout, null);
        onSetupView(inflater, contentView);
        this.updateTitle();

        return contentView;
    }

    /**
     * Empty here. It runs after inflation but before any widget field is bound, so code placed
     * here cannot use those fields yet.
     */
    protected void onSetupView(LayoutInflater inflater, View contentView) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds every widget, builds each spinner adapter with an initial selection from the cached
     * params, and then, in this order, applies visibility, attaches click listeners and starts the
     * remote query. Spinner listeners are left for loadRemoteSettings, so the selections made here
     * send nothing.
     */
    private void updateTitle() {
        this.remotePairBtn = contentView.findViewById(R.id.remote_ctrl_pair_enable_btn);

        this.remotePairExpText = contentView.findViewById(R.id.remote_ctrl_pair_exp_text);
        this.pairTimeFormat = this.getLocalizedString(R.string.setting_con_camera_remote_ctrl_pair_time);

        this.fogIntensityFormat = this.getLocalizedString(R.string.setting_lable_camera_rid_fog_intensity);
        this.fogIntensityText = contentView.findViewById(R.id.rid_fog_intensity_text);
        this.fogSeekBar = contentView.findViewById(R.id.rid_fog_seekbar);
        // Progress is sent unchanged as anti_fog when the user lets go, so 255 is the largest
        // value this bar can send.
        this.fogSeekBar.setMax(255);

        this.h265Layout = contentView.findViewById(R.id.h265_layout);
        this.h265Switch = contentView.findViewById(R.id.h265_switch);

        this.deformityLayout=contentView.findViewById(R.id.deformity_intensity_layout);
        this.deformitySwitch = contentView.findViewById(R.id.fetch_deformity_intensity_switch);

        this.videoOsdSwitch = contentView.findViewById(R.id.video_osd_switch);

        this.bootSoundSwitch = contentView.findViewById(R.id.boot_sound_switch);

        this.speedOsdLayout = contentView.findViewById(R.id.speed_osd_layout);
        this.speedOsdSwitch = contentView.findViewById(R.id.speed_osd_switch);

        String[] gsensorModes = this.getAppResources().getStringArray(R.array.gravity_sensor_mode);
        ArrayAdapter<String> gsensorAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.comm_spinner_simple_item,
                gsensorModes);
        gsensorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.gsensorLayout = contentView.findViewById(R.id.setting_gsensor_layout);
        this.gsensorSpinner = contentView.findViewById(R.id.gsensor_spinner_model);
        this.gsensorSpinner.setAdapter(gsensorAdapter);
        // checkAppInitialized hides the whole row and skips reselecting when gSensor is negative,
        // which is how a missing gsensor_mode reaches the view.
        this.gsensorSpinner.setSelection(paramInfo.gSensor);

        String[] parkingPowerModes = this.getAppResources().getStringArray(R.array.parking_power_mode);
        ArrayAdapter<String> parkingPowerAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.comm_spinner_simple_item,
                parkingPowerModes);
        parkingPowerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.parkingPowerLayout = contentView.findViewById(R.id.setting_parking_power_layout);
        this.parkingPowerSpinner = contentView.findViewById(R.id.parking_power_spinner_model);
        this.parkingPowerSpinner.setAdapter(parkingPowerAdapter);
        // Both parking power spinners start from gSensorMode, which is a single field. Which
        // spinner is visible depends on whether cardPath is empty.
        this.parkingPowerSpinner.setSelection(paramInfo.gSensorMode);

        //acc
        String[] parkingPowerAccModes = this.getAppResources().getStringArray(R.array.parking_power_mode_acc);
        this.parkingPowerAccAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.comm_spinner_simple_item,
                parkingPowerAccModes);
        this.parkingPowerAccAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.parkingPowerAccLayout = contentView.findViewById(R.id.ll_setting_parking_power_acc);
        this.parkingPowerAccSpinner = contentView.findViewById(R.id.spn_power_spinner_model_acc);
        this.parkingPowerAccSpinner.setAdapter(parkingPowerAccAdapter);
        // This adapter is swapped for another list in checkAppInitialized when ACC is reported,
        // and the selection is applied again there.
        this.parkingPowerAccSpinner.setSelection(paramInfo.gSensorMode);
        //Parking monitoring mode
        String[] parkingVideoModes = this.getAppResources().getStringArray(R.array.parking_video_mode);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(), R.layout.comm_spinner_simple_item,
                parkingVideoModes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.parkingVideoLayout = contentView.findViewById(R.id.setting_parking_video_layout);
        this.parkingVideoSpinner = contentView.findViewById(R.id.parking_video_spinner_model);
        this.parkingVideoSpinner.setAdapter(adapter);
        // The index comes from parkingMode through getParkingVideoIndex, so this spinner shows
        // only two states.
        this.parkingVideoSpinner.setSelection(getParkingVideoIndex());

        //Parking monitoring mode ACC
        String[] parkingVideoAccModes = this.getAppResources().getStringArray(R.array.parking_video_mode_acc);
        this.parkingVideoAccAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.comm_spinner_simple_item,
                parkingVideoAccModes);
        this.parkingVideoAccAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.parkingVideoAccLayout = contentView.findViewById(R.id.ll_setting_parking_video_acc);
        this.parkingVideoAccSpinner = contentView.findViewById(R.id.spn_parking_video_spinner_model_acc);
        this.parkingVideoAccSpinner.setAdapter(parkingVideoAccAdapter);
        // The index comes from the parking_status string held in cardPath, through
        // getParkingVideoAccIndex.
        this.parkingVideoAccSpinner.setSelection(getParkingVideoAccIndex());
        //Whether to wake up the machine due to a vibration collision
        this.collisionAwakenLayout = contentView.findViewById(R.id.ll_collision_awaken);
        this.collisionAwakenSwitch = contentView.findViewById(R.id.sw_collision_awaken);
        //ACC on notification
        this.parkingVideoAccText = contentView.findViewById(R.id.tv_setting_parking_video_acc);

        String[] splitTimeModes = this.getAppResources().getStringArray(R.array.record_split_time_mode);
        ArrayAdapter<String> splitTimeAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.comm_spinner_simple_item,
                splitTimeModes);
        splitTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.splitTimeLayout = contentView.findViewById(R.id.setting_split_time_layout);
        this.splitTimeSpinner = contentView.findViewById(R.id.split_time_spinner_model);
        this.splitTimeSpinner.setAdapter(splitTimeAdapter);
        // The record split time selection is stored in and read from the cameraIndex field.
        this.splitTimeSpinner.setSelection(paramInfo.cameraIndex);

        String[] powerTimeModes = this.getAppResources().getStringArray(R.array.power_time_mode);
        ArrayAdapter<String> powerTimeAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.comm_spinner_simple_item,
                powerTimeModes);
        powerTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.powerTimeLayout = contentView.findViewById(R.id.setting_power_time_layout);
        this.powerTimeSpinner = contentView.findViewById(R.id.power_time_spinner_model);
        this.powerTimeSpinner.setAdapter(powerTimeAdapter);
        // The power-off delay is kept as a spinner index in recordMode, which the query derives
        // from delay_poweroff_time.
        this.powerTimeSpinner.setSelection(paramInfo.recordMode);

        String[] powerGuardModes = this.getAppResources().getStringArray(R.array.power_guard_mode);
        ArrayAdapter<String> powerGuardAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.comm_spinner_simple_item,
                powerGuardModes);
        powerGuardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.powerGuardLayout = contentView.findViewById(R.id.setting_power_guard);
        this.powerGuardSpinner = contentView.findViewById(R.id.power_guard_spinner_model);
        // No initial selection here. checkAppInitialized selects sdcardStatus only when it is zero
        // or more.
        this.powerGuardSpinner.setAdapter(powerGuardAdapter);

        this.parkingLayout = contentView.findViewById(R.id.setting_parking_layout);
        this.parkingSwitch = contentView.findViewById(R.id.parking_switch);

        this.verticalMirrorLayout = contentView.findViewById(R.id.setting_vertical_mirror_layout);
        this.verticalMirrorSwitch = contentView.findViewById(R.id.vertical_mirror_switch);

        this.horizontalMirrorLayout = contentView.findViewById(R.id.setting_horizontal_mirror_layout);
        this.horizontalMirrorSwitch = contentView.findViewById(R.id.horizontal_mirror_switch);

        this.realVerticalMirrorLayout = contentView.findViewById(R.id.setting_real_vertical_mirror_layout);
        this.realVerticalMirrorSwitch = contentView.findViewById(R.id.real_vertical_mirror_switch);

        this.realHorizontalMirrorLayout = contentView.findViewById(R.id.setting_real_horizontal_mirror_layout);
        this.realHorizontalMirrorSwitch = contentView.findViewById(R.id.real_horizontal_mirror_switch);

        this.trafficReportLayout = contentView.findViewById(R.id.setting_onekey_traffic_report_layout);
        this.trafficReportSwitch = contentView.findViewById(R.id.onekey_traffic_report_switch);

        this.timeRecLayout = contentView.findViewById(R.id.setting_timerec_layout);
        this.timeRecSwitch = contentView.findViewById(R.id.timerec_switch);

        // 视频拍摄区域
        this.videoRegionLayout = contentView.findViewById(R.id.setting_lable_device_video_region_layout);

        // 根据设备参数，确定初始化项
        this.checkAppInitialized();

        // Click listeners go on now, because switches can be used with the cached values. The
        // query started next attaches the spinner listeners only after it succeeds.
        this.bindClickListeners();
        this.loadRemoteSettings();
    }

    /**
     * Applies the cached params to the page: visibility, checked state and spinner selection. It
     * sends no settings itself. It runs once when the view is built and again after each
     * successful query. Later blocks override earlier ones on purpose: the ACC branch hides the
     * parking switch row, the collision-wake block decides that row after the parking branch, and
     * the mirror override follows the two mirror blocks.
     */
    private void checkAppInitialized() {
        // Only button_match reported as on (1) shows the remote control pairing row. Not reported
        // (0) and off (2) both hide it.
        if (paramInfo.btnMatch == 1) {
            contentView.findViewById(R.id.setting_remote_ctrl_layout).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.setting_remote_ctrl_layout).setVisibility(View.GONE);
        }

        // The bar and its label are filled even though the next step hides the fog row in every
        // case.
        this.fogSeekBar.setProgress(paramInfo.ldcStatus);
        this.fogIntensityText.setText(String.format(fogIntensityFormat, paramInfo.ldcStatus));
        // 去雾强度
        this.contentView.findViewById(R.id.setting_rid_fog_intensity_layout).setVisibility(View.GONE);
        // 视频编码格式
        this.h265Switch.setChecked(paramInfo.btnMode == 1);
        if (paramInfo.btnMode == 0) {
            // 设备未做反馈，则隐藏此API
            this.h265Layout.setVisibility(View.GONE);
        } else {
            this.h265Layout.setVisibility(View.VISIBLE);
        }

        // ldc_switch uses the same 0/1/2 scheme. A value of 0 hides the row, and otherwise the
        // switch is checked only for 1.
        this.deformitySwitch.setChecked(paramInfo.ldcState == 1);
        if (paramInfo.ldcState == 0) {
            this.deformityLayout.setVisibility(View.GONE);
        } else {
            this.deformityLayout.setVisibility(View.VISIBLE);
        }

        // 画面OSD显示
        this.videoOsdSwitch.setChecked(paramInfo.ldcMode == 1);
        // The speed row needs two things: osd_speedswitch must be reported and the OSD itself must
        // be on. For example, ldcMode 2 with ldcLevel 1 hides the speed row while its switch stays
        // checked.
        if (paramInfo.ldcMode != 0) {
            this.contentView.findViewById(R.id.video_osd_layout).setVisibility(View.VISIBLE);

            this.speedOsdSwitch.setChecked(paramInfo.ldcLevel == 1);
            if (paramInfo.ldcLevel != 0 && paramInfo.ldcMode == 1) {
                this.speedOsdLayout.setVisibility(View.VISIBLE);
            } else {
                this.speedOsdLayout.setVisibility(View.GONE);
            }
        } else {
            // 未传该字段说明设备不支持图像OSD显示功能
            this.contentView.findViewById(R.id.video_osd_layout).setVisibility(View.GONE);
            this.speedOsdLayout.setVisibility(View.GONE);
        }

        // 开机声音提示
        this.bootSoundSwitch.setChecked(paramInfo.ldcExtra == 1);
        // 未传该字段说明设备不支持开机音频功能
        this.contentView.findViewById(R.id.boot_sound_layout).setVisibility(paramInfo.ldcExtra != 0 ? View.VISIBLE : View.GONE);

        // gSensor感应
        if (paramInfo.gSensor< 0) {
            this.gsensorLayout.setVisibility(View.GONE);
        } else {
            this.gsensorLayout.setVisibility(View.VISIBLE);
            this.gsensorSpinner.setSelection(paramInfo.gSensor);
        }

        // 停车监控: on:1,off:2
        if (paramInfo.parkingMode > 0) {
            this.parkingLayout.setVisibility(View.VISIBLE);
            this.parkingSwitch.setChecked(paramInfo.parkingMode == 1);

            this.timeRecSwitch.setChecked(paramInfo.sdRecordMode == 1);
            if (paramInfo.sdRecordMode > 0 && paramInfo.parkingMode == 1) {
                this.timeRecLayout.setVisibility(View.VISIBLE);
            } else {
                this.timeRecLayout.setVisibility(View.GONE);
            }
        } else {
            this.parkingLayout.setVisibility(View.GONE);
            this.timeRecLayout.setVisibility(View.GONE);
        }

        //停车监控提示
        if (StringUtils.isEmpty(paramInfo.cardPath)) {
            this.parkingPowerAccLayout.setVisibility(View.GONE);
            this.parkingVideoAccLayout.setVisibility(View.GONE);
            this.collisionAwakenLayout.setVisibility(View.GONE);
            if (paramInfo.gSensorMode < 0) {//停车监控
                this.parkingPowerLayout.setVisibility(View.GONE);
                this.parkingVideoLayout.setVisibility(View.GONE);
            } else {
                // With no power guard value (sdcardStatus below 0), the parking video spinner
                // replaces the parking switch row, and the power row gets extra space below it.
                if (paramInfo.sdcardStatus < 0) {
                    this.parkingLayout.setVisibility(View.GONE);
                    this.parkingVideoLayout.setVisibility(View.VISIBLE);
                    this.parkingVideoSpinner.setSelection(getParkingVideoIndex());
                    // The cast requires parkingPowerLayout to sit inside a LinearLayout. Under any
                    // other parent this line throws ClassCastException.
                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) parkingPowerLayout.getLayoutParams();
                    linearParams.bottomMargin = DisplayUtils.dpToPx(this.activity, 20.0F);
                    parkingPowerLayout.setLayoutParams(linearParams);
                } else {
                    this.parkingVideoLayout.setVisibility(View.GONE);
                }
                // Reached whenever gSensorMode is zero or more, with either power guard branch.
                this.parkingPowerLayout.setVisibility(View.VISIBLE);
                this.parkingPowerSpinner.setSelection(paramInfo.gSensorMode);
            }
        } else {
            this.parkingPowerLayout.setVisibility(View.GONE);
            this.parkingVideoLayout.setVisibility(View.GONE);
            //acc监控
            this.parkingPowerAccLayout.setVisibility(View.VISIBLE);
            this.parkingVideoAccLayout.setVisibility(View.VISIBLE);
            this.parkingLayout.setVisibility(View.GONE);
            this.parkingVideoAccSpinner.setSelection(getParkingVideoAccIndex());
            // Hides the ACC power row when cardPath is hibernate, before the adapter below is
            // chosen.
            updateParkingAccVisibility();
            // The two ACC power lists differ only by whether ACC is reported as connected. The new
            // adapter must be set before setSelection, or the selection would apply to the old
            // list.
            if (device.accConnected) {//ACC已接通
                String[] parkingPowerAccConnectModes = this.getAppResources().getStringArray(R.array.parking_power_mode_acc_connect);
                this.parkingPowerAccAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.comm_spinner_simple_item,
                        parkingPowerAccConnectModes);
                this.parkingPowerAccAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.parkingPowerAccSpinner.setAdapter(parkingPowerAccAdapter);
                this.parkingPowerAccSpinner.setSelection(paramInfo.gSensorMode);
                this.parkingVideoAccText.setText(R.string.car_talled_and_entered);
            } else {
                String[] parkingPowerAccModes = this.getAppResources().getStringArray(R.array.parking_power_mode_acc);
                this.parkingPowerAccAdapter = new ArrayAdapter<>(this.getActivity(), R.layout.comm_spinner_simple_item,
                        parkingPowerAccModes);
                this.parkingPowerAccAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.parkingPowerAccSpinner.setAdapter(parkingPowerAccAdapter);
                this.parkingPowerAccSpinner.setSelection(paramInfo.gSensorMode);
                this.parkingVideoAccText.setText(R.string.car_talled_and_entered_15);
            }
        }

        // 录像分段设置
        if (paramInfo.cameraIndex >= 0 && GlobalConfig.AppVariant.Custom_NE != GlobalConfig.variant) {
            this.splitTimeLayout.setVisibility(View.VISIBLE);
            this.splitTimeSpinner.setSelection(paramInfo.cameraIndex);
        } else {
            // 未传该字段说明设备不支持录像分段功能
            this.splitTimeLayout.setVisibility(View.GONE);
        }

        // 断电时间
        if (paramInfo.recordMode < 0) {
            this.powerTimeLayout.setVisibility(View.GONE);
        } else {
            this.powerTimeLayout.setVisibility(View.VISIBLE);
            this.powerTimeSpinner.setSelection(paramInfo.recordMode);
        }

        // 一键交通上报
        // 未传该字段说明设备不支持此功能
        if (paramInfo.timeWatermark > 0) {
            this.trafficReportLayout.setVisibility(View.VISIBLE);
            this.trafficReportSwitch.setChecked(paramInfo.timeWatermark == 1);
        } else {
            this.trafficReportLayout.setVisibility(View.GONE);
        }

        //竖向镜像
        if (paramInfo.videoMode > 0) {
            this.verticalMirrorLayout.setVisibility(View.VISIBLE);
            this.verticalMirrorSwitch.setChecked(paramInfo.videoMode == 1);
        } else {
            this.verticalMirrorLayout.setVisibility(View.GONE);
        }

        //横向镜像
        if (paramInfo.audioMode > 0) {
            this.horizontalMirrorLayout.setVisibility(View.VISIBLE);
            this.horizontalMirrorSwitch.setChecked(paramInfo.audioMode == 1);
        } else {
            this.horizontalMirrorLayout.setVisibility(View.GONE);
        }

        //部分产品屏蔽镜像设置
        if (GlobalConfig.isMirrorSettingHidden()) {
            this.verticalMirrorLayout.setVisibility(View.GONE);
            this.horizontalMirrorLayout.setVisibility(View.GONE);
        }

        //scam竖向镜像
        if (realVerticalMirrorState > 0) {
            this.realVerticalMirrorLayout.setVisibility(View.VISIBLE);
            this.realVerticalMirrorSwitch.setChecked(realVerticalMirrorState == 1);
        } else {
            this.realVerticalMirrorLayout.setVisibility(View.GONE);
        }

        //scam横向镜像
        if (paramInfo.pirState > 0) {
            this.realHorizontalMirrorLayout.setVisibility(View.VISIBLE);
            this.realHorizontalMirrorSwitch.setChecked(paramInfo.pirState == 1);
        } else {
            this.realHorizontalMirrorLayout.setVisibility(View.GONE);
        }

        //低电量下电前是否唤醒
        if (paramInfo.gpsState > 0 && paramInfo.gSensor != 3) {
            this.collisionAwakenLayout.setVisibility(View.VISIBLE);
            this.collisionAwakenSwitch.setChecked(paramInfo.gpsState == 1 ? true : false);
        } else {
            this.collisionAwakenLayout.setVisibility(View.GONE);
        }

        //电源保护
        if (paramInfo.sdcardStatus >= 0) {
            this.powerGuardLayout.setVisibility(View.VISIBLE);
            this.powerGuardSpinner.setSelection(paramInfo.sdcardStatus);
        } else {
            this.powerGuardLayout.setVisibility(View.GONE);
        }
    }

    //停车录像
    private int getParkingVideoIndex() {
        if (paramInfo.parkingMode != 1) {
            return 0;
        } else {
            return 1;
        }
    }

    //acc停车录像
    private int getParkingVideoAccIndex() {
        // Maps timelapse to 0, normal to 1 and hibernate to 2. An empty or unknown string also
        // gives 0. cardPath must not be null, and the query stores an empty string when
        // parking_status is missing.
        if (!paramInfo.cardPath.equals("timelapse")) {
            if (!paramInfo.cardPath.equals("normal")) {
                return paramInfo.cardPath.equals("hibernate") ? 2 : 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Turns a parking video spinner index into a parkingMode value: index 1 gives 1 (on), and 0 or
     * any other index gives 2 (off).
     */
    private int toParkingModeValue(int orgValue) {
        switch (orgValue) {
            case 0:
                return 2;
            case 1:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Index 1 gives on and every other index gives off. The parking video spinner uses it to build
     * parking_mode_switch.
     */
    private String toOnOff(int orgValue) {
        switch (orgValue) {
            case 0:
                return "off";
            case 1:
                return "on";
            default:
                return "off";
        }
    }

    /**
     * The reverse of getParkingVideoAccIndex for indexes 0 to 2, with any other index treated as
     * timelapse. For example, position 2 becomes hibernate, which maps back to index 2.
     */
    private String toParkingStatus(int orgValue) {
        switch (orgValue) {
            case 0:
                return "timelapse";
            case 1:
                return "normal";
            case 2:
                return "hibernate";
        }
        return "timelapse";
    }

    //触发远程控制遥控对频
    private void startRemotePair() {
        // Keeps the pair button disabled from before the request until the result has been
        // handled. In the code here, each path through onPostExecute enables it again.
        TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                remotePairBtn.setEnabled(false);
            }

            @Override
            protected Integer doInBackground(Object... params) {
                Response response = devMgr.buttonMatch(device);

                if (response instanceof JsonResponse) {
                    // The device's waittime is stored in device.reconnectCount and used as the
                    // countdown length. A missing waittime gives 0. A reply that is not a
                    // JsonResponse leaves the previous reconnectCount in place.
                    device.reconnectCount = ((JsonResponse) response).json.optInt("waittime");
                }

                return response.faultNo;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // When the fragment is no longer visible, the result is dropped without a dialog
                // or toast, and only the button is enabled again.
                if (!SettingDeviceAdvancedFragment.this.isVisible()) {
                    remotePairBtn.setEnabled(true);
                    return;
                }
                if (0 == result) {
                    // A fault number of 0 means the device accepted pairing, so a countdown dialog
                    // opens with the wait time in its message.
                    pairDialog = new DelayOperateDialog(getActivity(), String.format(pairTimeFormat, device.reconnectCount)) {
                        @Override
                        public void onTick(int dissCount) {
                            // Checks pairDialog because onMessage may already have dismissed the
                            // dialog and cleared the field when the pairing message arrived.
                            if (SettingDeviceAdvancedFragment.this.pairDialog != null) {
                                SettingDeviceAdvancedFragment.this.pairDialog.setMessage(
                                        String.format(SettingDeviceAdvancedFragment.this.pairTimeFormat, dissCount));
                            }
                        }
                    };
                    // The countdown starts at the same wait time shown in the first message.
                    pairDialog.showWithCountdown(device.reconnectCount);
                } else {
                    ToastUtil.showShortRes(R.string.setting_msg_camera_match_pair_fail);
                }
                remotePairBtn.setEnabled(true);
            }

        });
    }

    /** The camera's settings could not be read: the page says so and keeps the values it shows. */
    private void onLoadFailed() {
        ToastUtil.showShortRes(R.string.comm_msg_net_connected_fail);
    }

    /**
     * Queries the listed keys in the background and decodes the reply into paramInfo and
     * realVerticalMirrorState. Then, on the main thread, it either reports failure or refreshes
     * the page and attaches the spinner listeners. The cached fields change in doInBackground, but
     * the views read them only in onPostExecute.
     */
    private void loadRemoteSettings() {
        TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                // Stays -1 unless the whole decode finishes. A non-zero fault, a reply that is not
                // a JsonResponse, or an unusable reply all end in onLoadFailed.
                int result = -1;
                // No query is made until the device has reported its status (base info); the -1 result
                // then leads to onLoadFailed.
                if (device.statusLoaded) {
                    // The keys asked for in one request. Each one decoded below must be in this
                    // list, or the reply has no value for it.
                    String[] params_str = {"ldc_switch", "anti_fog", "gsensor_mode", "parking_power_mgr", "button_match",
                            "record_split_time", "osd_switch", "osd_speedswitch", "start_sound_switch",
                            "delay_poweroff_time", "parking_mode_switch", "timelapse_rec_switch", "vertical_mirror",
                            "horizontal_mirror", "quick_report", "power_guard_value", "scam_vertical_mirror", "scam_horizontal_mirror",
                            "video_codec", "parking_status", "bat_gwakeup_switch"};
                    Response response = devMgr.queryParams(device, params_str);
                    if (response.faultNo == 0) {
                        if (response instanceof JsonResponse) {
                            JSONObject json = JsonUtils.mergeParams(((JsonResponse) response).json);
                            // A reply is accepted when it has at least one of anti_fog, ldc_switch
                            // or osd_switch. When none is present, the cached params are left
                            // untouched.
                            if (StringUtils.isEmpty(json.toString()) || (!json.has("anti_fog") && !json.has("ldc_switch") && !json.has("osd_switch"))) {
                                return -1;
                            }
                            // anti_fog becomes 0 when absent, because optInt with no default
                            // returns 0.
                            paramInfo.ldcStatus = json.optInt("anti_fog");
                            // Each string state is mapped by position in the two arrays: na to 0,
                            // on to 1, off to 2.
                            paramInfo.ldcState = JsonUtils.jsonItemToInt(json, "ldc_switch",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            paramInfo.ldcMode = JsonUtils.jsonItemToInt(json, "osd_switch",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            paramInfo.ldcLevel = JsonUtils.jsonItemToInt(json, "osd_speedswitch",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            paramInfo.ldcExtra = JsonUtils.jsonItemToInt(json, "start_sound_switch",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            // The codec uses its own strings: h265 maps to 1 and h264 to 2, which
                            // toggleH265 and sendSetting action 19 write back the same way.
                            paramInfo.btnMode = JsonUtils.jsonItemToInt(json, "video_codec",
                                    new String[]{"na", "h265", "h264"}, new int[]{0, 1, 2});
                            paramInfo.btnMatch = JsonUtils.jsonItemToInt(json, "button_match",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            paramInfo.parkingMode = JsonUtils.jsonItemToInt(json, "parking_mode_switch",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            paramInfo.sdRecordMode = JsonUtils.jsonItemToInt(json, "timelapse_rec_switch",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            paramInfo.timeWatermark = JsonUtils.jsonItemToInt(json, "quick_report",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            paramInfo.videoMode = JsonUtils.jsonItemToInt(json, "vertical_mirror",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            paramInfo.audioMode = JsonUtils.jsonItemToInt(json, "horizontal_mirror",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            realVerticalMirrorState = JsonUtils.jsonItemToInt(json, "scam_vertical_mirror",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            paramInfo.pirState = JsonUtils.jsonItemToInt(json, "scam_horizontal_mirror",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            paramInfo.gpsState = JsonUtils.jsonItemToInt(json, "bat_gwakeup_switch",
                                    new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            // Both spinner values default to -1 when absent, which hides the
                            // gsensor row and the parking power rows.
                            paramInfo.gSensor = json.optInt("gsensor_mode", -1);
                            paramInfo.gSensorMode = json.optInt("parking_power_mgr", -1);
                            //停车
                            paramInfo.cardPath = json.optString("parking_status", "");
                            paramInfo.cameraIndex = json.optInt("record_split_time", -1);
                            // Buckets the delay into a spinner index: up to 10 gives 0, up to 30
                            // gives 1, up to 60 gives 2, up to 180 gives 3, and up to 300 gives 4.
                            // For example, 45 gives index 2, which the spinner later sends back as
                            // 60. A value above 300 matches no branch and leaves recordMode as it
                            // was.
                            int delay_poweroff_time = json.optInt("delay_poweroff_time", -1);
                            if (delay_poweroff_time < 0) {
                                paramInfo.recordMode = -1;
                            } else if (delay_poweroff_time <= 10) {
                                paramInfo.recordMode = 0;
                            } else if (delay_poweroff_time <= 30) {
                                paramInfo.recordMode = 1;
                            } else if (delay_poweroff_time <= 60) {
                                paramInfo.recordMode = 2;
                            } else if (delay_poweroff_time <= 180) {
                                paramInfo.recordMode = 3;
                            } else if (delay_poweroff_time <= 300) {
                                paramInfo.recordMode = 4;
                            }
                            //电源保护
                            if (!StringUtils.isEmpty(json.optString("power_guard_value"))) {
                                paramInfo.sdcardStatus = JsonUtils.jsonItemToInt(json, "power_guard_value",
                                        new String[]{"high", "mid", "low","na"}, new int[]{0, 1, 2, -1});
                            }
                            // The only place result becomes 0, after every field has been decoded.
                            result = response.faultNo;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A result that arrives after the fragment stops being visible changes no views.
                if (!SettingDeviceAdvancedFragment.this.isVisible() || paramInfo == null) {
                    return;
                }
                if (result != 0) {
                    SettingDeviceAdvancedFragment.this.onLoadFailed();
                } else {
                    // The pairing explanation depends on connectType: 1 picks one text and 2 or
                    // more picks the other. Any lower value leaves the text as it is.
                    if (device.connectType == 1) {
                        remotePairExpText.setText(getLocalizedString(R.string.setting_exp_camera_remote_ctrl_pair_1));
                    } else if (device.connectType >= 2) {
                        remotePairExpText.setText(getLocalizedString(R.string.setting_exp_camera_remote_ctrl_pair_2));
                    }

                    // Refresh must come before attaching the spinner listeners. The listeners then
                    // compare against the freshly loaded values, and the selections just restored
                    // cause no sends.
                    SettingDeviceAdvancedFragment.this.checkAppInitialized();
                    //绑定spinner监听
                    SettingDeviceAdvancedFragment.this.bindSpinnerListeners();
                }
            }
        });
    }

    private void bindClickListeners() {
        // The label follows every progress change, while the device receives only the value at
        // release.
        this.fogSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                DeviceMaps setting = new DeviceMaps();
                setting.intValues.put("anti_fog", seekBar.getProgress());
                // Action 1 stores the released progress in ldcStatus on success, or moves the bar
                // back to ldcStatus on failure.
                sendSetting(1, setting);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs when a failed save calls setProgress, so the label follows the
                // rollback.
                fogIntensityText.setText(String.format(fogIntensityFormat, progress));
            }
        });
        // One listener serves the pair button, the region row and every switch. Each switch case
        // sends the switch's current checked state as on or off, with an action code that
        // sendSetting uses for bookkeeping.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceMaps setting;
                switch (v.getId()) {
                    case R.id.remote_ctrl_pair_enable_btn:
                        startRemotePair();
                        break;
                    case R.id.h265_switch:
                        //硬解开关
                        if (PhoneManager.decodeLevel == PhoneManager.defaultLevel) {
                            toggleH265();
                        } else if (!h265Switch.isChecked()) {
                            toggleH265();
                        } else {
                            // The switch is set back to off until the preview screen returns a
                            // result. onActivityResult turns it on again and sends the change only
                            // if the user confirmed there.
                            h265Switch.setChecked(false);
                            Intent intent = new Intent(SettingDeviceAdvancedFragment.this.getActivity(), H265PreviewActivity.class);
                            startActivityForResult(intent, 0);
                        }
                        break;
                    case R.id.fetch_deformity_intensity_switch:
                        setting = new DeviceMaps();
                        setting.stringValues.put("ldc_switch", deformitySwitch.isChecked() ? "on" : "off");
                        sendSetting(0, setting);
                        break;
                    case R.id.video_osd_switch:
                        // 画面OSD显示
                        setting = new DeviceMaps();
                        setting.stringValues.put("osd_switch", videoOsdSwitch.isChecked() ? "on" : "off");
                        sendSetting(4, setting);
                        break;
                    case R.id.speed_osd_switch:
                        // 显示速度
                        setting = new DeviceMaps();
                        setting.stringValues.put("osd_speedswitch", speedOsdSwitch.isChecked() ? "on" : "off");
                        sendSetting(9, setting);
                        break;
                    case R.id.boot_sound_switch:
                        // 开机声音提示
                        setting = new DeviceMaps();
                        setting.stringValues.put("start_sound_switch", bootSoundSwitch.isChecked() ? "on" : "off");
                        sendSetting(5, setting);
                        break;
                    case R.id.sw_collision_awaken://低电量前开机
                        setting = new DeviceMaps();
                        setting.stringValues.put("bat_gwakeup_switch", collisionAwakenSwitch.isChecked() ? "on" : "off");
                        sendSetting(21, setting);
                        break;
                    case R.id.parking_switch:
                        // Turning parking monitoring on asks for confirmation first. Turning it
                        // off sends straight away.
                        if(parkingSwitch.isChecked()) {
                            final TwoButtonDialog dialog = DialogFactory.createInfoDialog(getActivity(), getLocalizedString(R.string.setting_lable_camera_parking_mode_tip));
                            dialog.setConfirmClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendParkingSwitch();
                                    dialog.dismiss();
                                }
                            });
                            dialog.setCancelListener(new Converter() {
                                @Override
                                public Object convert(Object obj) {
                                    //回弹
                                    parkingSwitch.setChecked(!parkingSwitch.isChecked());
                                    return null;
                                }
                            });
                            // Allows dismissing the dialog without choosing. The converter set
                            // above is the handler for cancelling.
                            dialog.cancelable = true;
                            dialog.show();
                        }else {
                            sendParkingSwitch();
                        }
                        break;
                    case R.id.timerec_switch:
                        // 延时录像
                        setting = new DeviceMaps();
                        setting.stringValues.put("timelapse_rec_switch", timeRecSwitch.isChecked() ? "on" : "off");
                        sendSetting(8, setting);
                        break;
                    case R.id.onekey_traffic_report_switch:
                        // 一键交通上报
                        setting = new DeviceMaps();
                        setting.stringValues.put("quick_report", trafficReportSwitch.isChecked() ? "on" : "off");
                        sendSetting(13, setting);
                        break;
                    case R.id.vertical_mirror_switch:
                        // 竖向镜像
                        setting = new DeviceMaps();
                        setting.stringValues.put("vertical_mirror", verticalMirrorSwitch.isChecked() ? "on" : "off");
                        sendSetting(10, setting);
                        break;
                    case R.id.horizontal_mirror_switch:
                        // 横向镜像
                        setting = new DeviceMaps();
                        setting.stringValues.put("horizontal_mirror", horizontalMirrorSwitch.isChecked() ? "on" : "off");
                        sendSetting(11, setting);
                        break;
                    case R.id.real_vertical_mirror_switch:
                        // scam竖向镜像
                        setting = new DeviceMaps();
                        setting.stringValues.put("scam_vertical_mirror", realVerticalMirrorSwitch.isChecked() ? "on" : "off");
                        sendSetting(16, setting);
                        break;
                    case R.id.real_horizontal_mirror_switch:
                        // scam横向镜像
                        setting = new DeviceMaps();
                        setting.stringValues.put("scam_horizontal_mirror", realHorizontalMirrorSwitch.isChecked() ? "on" : "off");
                        sendSetting(17, setting);
                        break;
                    case R.id.setting_lable_device_video_region_layout://分辨率拍摄区域选择
                        // Opens the region chooser with the last valid region received, or -1 for
                        // each value when none has arrived.
                        Intent intent = new Intent(getContext(), VideoRegionChooseActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("video_region_default_px", regionPx);
                        bundle.putInt("video_region_default_py", regionPy);
                        bundle.putInt("video_region_default_w", regionW);
                        bundle.putInt("video_region_default_h", regionH);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                }
            }
        };

        // Each control gets the same listener object, which tells the controls apart by view id.
        this.remotePairBtn.setOnClickListener(clickListener);
        this.deformitySwitch.setOnClickListener(clickListener);
        this.h265Switch.setOnClickListener(clickListener);
        this.videoOsdSwitch.setOnClickListener(clickListener);
        this.speedOsdSwitch.setOnClickListener(clickListener);
        this.bootSoundSwitch.setOnClickListener(clickListener);
        this.videoRegionLayout.setOnClickListener(clickListener);
        this.parkingSwitch.setOnClickListener(clickListener);
        this.collisionAwakenSwitch.setOnClickListener(clickListener);
        this.trafficReportSwitch.setOnClickListener(clickListener);
        this.timeRecSwitch.setOnClickListener(clickListener);
        this.verticalMirrorSwitch.setOnClickListener(clickListener);
        this.horizontalMirrorSwitch.setOnClickListener(clickListener);
        this.realVerticalMirrorSwitch.setOnClickListener(clickListener);
        this.realHorizontalMirrorSwitch.setOnClickListener(clickListener);

        // Both ids are handled in onMessage. devMgr comes from SdkCore's deviceMgr in onDataError,
        // and onDestroy removes the fragment from both.
        this.devMgr.register(262146, this);
        SdkCore.getInstance().deviceMgr.register(GlobalMsgID.DEVICE_VIDEO_REGION_GET_STATUS, this);
    }

    /**
     * Each listener sends only when the chosen position differs from the cached value. This guard
     * stops sends when the spinner reports its initial selection, and when a rollback reselects
     * the old value. For example, with gSensor cached as 1, a failed save of 2 reselects 1, and
     * the listener sees 1 equal to 1 and stays quiet.
     */
    private void bindSpinnerListeners() {
        this.gsensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if (paramInfo.gSensor != position) {
                    DeviceMaps setting = new DeviceMaps();
                    setting.intValues.put("gsensor_mode", position);
                    sendSetting(2, setting);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        this.parkingPowerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Sends the spinner position as-is for parking_power_mgr. On success, action 14
                // stores it back into gSensorMode.
                if (paramInfo.gSensorMode != position) {
                    DeviceMaps setting = new DeviceMaps();
                    setting.intValues.put("parking_power_mgr", position);
                    sendSetting(14, setting);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The ACC spinner shares the parking_power_mgr key and action 14 with the non-ACC spinner.
        // The save result reads the spinner shown for the current parking mode.
        this.parkingPowerAccListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (paramInfo.gSensorMode != position) {
                    DeviceMaps setting = new DeviceMaps();
                    setting.intValues.put("parking_power_mgr", position);
                    sendSetting(14, setting);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        };
        // Attached after the adapter swap done in checkAppInitialized, so it listens to whichever
        // ACC power list is currently shown.
        this.parkingPowerAccSpinner.setOnItemSelectedListener(parkingPowerAccListener);
        this.parkingVideoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sends parking_mode_switch as on or off under action 18. The parking switch sends
                // the same key under action 7, so the two controls update parkingMode through
                // different success branches.
                if (getParkingVideoIndex() != position) {
                    DeviceMaps setting = new DeviceMaps();
                    setting.stringValues.put("parking_mode_switch", toOnOff(position));
                    sendSetting(18, setting);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.parkingVideoAccSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                if (getParkingVideoAccIndex() != position) {
                    // Leaving hibernate (index 2) for timelapse or normal needs confirmation. Any
                    // other change, such as normal to hibernate, is sent straight away.
                    if (getParkingVideoAccIndex() == 2 && (position == 0 || position == 1)) {
                        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(getActivity(), getLocalizedString(R.string.setting_lable_camera_parking_mode_tip));
                        dialog.setConfirmClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DeviceMaps setting = new DeviceMaps();
                                setting.stringValues.put("parking_status", toParkingStatus(position));
                                sendSetting(20, setting);
                                dialog.dismiss();
                            }
                        });
                        dialog.setCancelListener(new Converter() {
                            @Override
                            public Object convert(Object obj) {
                                //回弹
                                Logger.info("SettingDeviceAdvancedFragment", "callBack getParkingVideoModeACC() = " + getParkingVideoAccIndex());
                                // Reselecting the cached index fires this listener again. The
                                // position then equals getParkingVideoAccIndex, so nothing is
                                // sent.
                                parkingVideoAccSpinner.setSelection(getParkingVideoAccIndex());
                                return null;
                            }
                        });
                        dialog.cancelable = true;
                        dialog.show();
                    } else {
                        DeviceMaps setting = new DeviceMaps();
                        setting.stringValues.put("parking_status", toParkingStatus(position));
                        sendSetting(20, setting);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.splitTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (paramInfo.cameraIndex != position) {
                    DeviceMaps setting = new DeviceMaps();
                    setting.intValues.put("record_split_time", position);
                    sendSetting(3, setting);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.powerTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns spinner indexes 0 to 4 into delays of 10, 30, 60, 180 and 300, the upper
                // limits the query uses for bucketing. An index beyond 4 would send 0.
                if (paramInfo.recordMode != position) {
                    int delayOffTime = 0;
                    if (position == 0) {
                        delayOffTime = 10;
                    } else if (position == 1) {
                        delayOffTime = 30;
                    } else if (position == 2) {
                        delayOffTime = 60;
                    } else if (position == 3) {
                        delayOffTime = 180;
                    } else if (position == 4) {
                        delayOffTime = 300;
                    }
                    DeviceMaps setting = new DeviceMaps();
                    setting.intValues.put("delay_poweroff_time", delayOffTime);
                    sendSetting(6, setting);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.powerGuardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (paramInfo.sdcardStatus != position) {
                    // Indexes 0, 1 and 2 send high, mid and low. Any other index sends mid.
                    String granularity = "mid";
                    if (position == 0) {
                        granularity = "high";
                    } else if (position == 1) {
                        granularity = "mid";
                    } else if (position == 2) {
                        granularity = "low";
                    }
                    DeviceMaps setting = new DeviceMaps();
                    setting.stringValues.put("power_guard_value", granularity);
                    sendSetting(15, setting);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * <停车监控的开关>
     */
    private void sendParkingSwitch() {
        // Sends the switch state under action 7. On success, sendSetting stores parkingMode and
        // decides whether the timelapse row shows.
        DeviceMaps setting = new DeviceMaps();
        setting.stringValues.put("parking_mode_switch", parkingSwitch.isChecked() ? "on" : "off");
        sendSetting(7, setting);
    }

    /**
     * Either rejects the change and flips the switch back, or sets the cached codec state and
     * sends video_codec under action 19.
     */
    private void toggleH265() {
        //切换到h265时特殊处理
        if (!DeviceUtils.isFrequencySwitchable(device)) {
            // The toast and the flip-back are posted to the main thread, because onActivityResult
            // is not the only caller that may be off the main thread.
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showLongRes(R.string.not_switch_frequency);
                    h265Switch.setChecked(!h265Switch.isChecked());
                }
            });
        } else {
            // Records the current time before the codec change whenever DeviceUtils says this
            // device needs time syncing.
            if (DeviceUtils.needSyncTime(device)) {
                DeviceUtils.saveSyncTime(System.currentTimeMillis());
            }
            // btnMode is set optimistically before the save. On failure the switch and btnMode
            // are both reverted before the dispatch.
            device.params.btnMode = h265Switch.isChecked() ? 1 : 2;
            DeviceMaps setting = new DeviceMaps();
            setting.stringValues.put("video_codec", h265Switch.isChecked() ? "h265" : "h264");
            sendSetting(19, setting);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && data != null) {
            boolean open = data.getBooleanExtra("key_open_h265", false);
            if (open) {
                h265Switch.setChecked(true);
                toggleH265();
            }
        }
    }

    /**
     * Saves one setting in the background. The action code says which cached field to update from
     * its control's current state on success, or which control to revert on failure. Each call
     * runs as its own task, so the control's state is read when the result arrives, not when the
     * save was sent.
     */
    private void sendSetting(int action, DeviceMaps setting) {
        final int f_action = action;
        TaskExecutor.execute(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                // A fault number of 0 counts as saved, and any other value goes to the failure
                // branch.
                Response resp = devMgr.saveParams(device, setting);
                return Integer.valueOf(resp.faultNo);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A result that arrives after the fragment is hidden neither updates the cache nor
                // rolls back any control.
                if (!SettingDeviceAdvancedFragment.this.isVisible() || paramInfo == null) {
                    return;
                }

                if (result == 0) {
                    // Success values come from the controls, not from the map that was sent:
                    // checked gives 1 and unchecked gives 2, and spinners give their selected
                    // position.
                    if (f_action == 0) {
                        SettingDeviceAdvancedFragment.this.paramInfo.ldcState = !deformitySwitch.isChecked() ? 2 : 1;
                    } else if (f_action == 4) {
                        SettingDeviceAdvancedFragment.this.paramInfo.ldcMode = videoOsdSwitch.isChecked() ? 1 : 2;
                        if (SettingDeviceAdvancedFragment.this.paramInfo.ldcLevel != 0 && SettingDeviceAdvancedFragment.this.paramInfo.ldcMode == 1) {
                            SettingDeviceAdvancedFragment.this.speedOsdLayout.setVisibility(View.VISIBLE);
                        } else {
                            SettingDeviceAdvancedFragment.this.speedOsdLayout.setVisibility(View.GONE);
                        }
                    } else if (f_action == 19) {
                        SettingDeviceAdvancedFragment.this.paramInfo.btnMode = !h265Switch.isChecked() ? 2 : 1;
                        // The new codec state is dispatched through the device manager under
                        // 53252, so listeners elsewhere receive the same btnMode.
                        SdkCore.getInstance().deviceMgr.dispatch(53252, Integer.valueOf(paramInfo.btnMode));
                    } else if (f_action == 9) {
                        SettingDeviceAdvancedFragment.this.paramInfo.ldcLevel = !speedOsdSwitch.isChecked() ? 2 : 1;
                    } else if (f_action == 5) {
                        SettingDeviceAdvancedFragment.this.paramInfo.ldcExtra = !bootSoundSwitch.isChecked() ? 2 : 1;
                    } else if (f_action == 1) {
                        SettingDeviceAdvancedFragment.this.paramInfo.ldcStatus = fogSeekBar.getProgress();
                    } else if (f_action == 2) {
                        SettingDeviceAdvancedFragment.this.paramInfo.gSensor = gsensorSpinner.getSelectedItemPosition();
                        // A gsensor_mode of 3 always hides the collision-wake row. Any other value
                        // shows it only when cardPath is non-empty and bat_gwakeup_switch was
                        // reported.
                        if (SettingDeviceAdvancedFragment.this.paramInfo.gSensor == 3) {//使用acc无需显示
                            SettingDeviceAdvancedFragment.this.collisionAwakenLayout.setVisibility(View.GONE);
                        } else {
                            if (!StringUtils.isEmpty(SettingDeviceAdvancedFragment.this.paramInfo.cardPath) && SettingDeviceAdvancedFragment.this.paramInfo.gpsState > 0) {//ACC的停车监控显示
                                SettingDeviceAdvancedFragment.this.collisionAwakenLayout.setVisibility(View.VISIBLE);
                            } else {
                                SettingDeviceAdvancedFragment.this.collisionAwakenLayout.setVisibility(View.GONE);
                            }
                        }
                    } else if (f_action == 14) {
                        // Reads the power spinner that matches the current parking mode, the same
                        // choice checkAppInitialized makes from cardPath.
                        SettingDeviceAdvancedFragment.this.paramInfo.gSensorMode = StringUtils.isEmpty(paramInfo.cardPath)
                                ? parkingPowerSpinner.getSelectedItemPosition() : parkingPowerAccSpinner.getSelectedItemPosition();
                    } else if (f_action == 18) {
                        SettingDeviceAdvancedFragment.this.paramInfo.parkingMode = toParkingModeValue(parkingVideoSpinner.getSelectedItemPosition());
                    } else if (f_action == 20) {
                        // Converting the ACC spinner index back to a string keeps cardPath in the
                        // form the query stores. For example, index 2 stores hibernate, which
                        // hides the ACC power row.
                        SettingDeviceAdvancedFragment.this.paramInfo.cardPath = toParkingStatus(parkingVideoAccSpinner.getSelectedItemPosition());
                        updateParkingAccVisibility();
                    } else if (f_action == 3) {
                        SettingDeviceAdvancedFragment.this.paramInfo.cameraIndex = splitTimeSpinner.getSelectedItemPosition();
                    } else if (f_action == 6) {
                        SettingDeviceAdvancedFragment.this.paramInfo.recordMode = powerTimeSpinner.getSelectedItemPosition();
                    } else if (f_action == 13) {
                        SettingDeviceAdvancedFragment.this.paramInfo.timeWatermark = !trafficReportSwitch.isChecked() ? 2 : 1;
                    } else if (f_action == 7) {
                        SettingDeviceAdvancedFragment.this.paramInfo.parkingMode = parkingSwitch.isChecked() ? 1 : 2;
                        // The timelapse row follows the same rule as in checkAppInitialized: it
                        // needs timelapse reported and parking on.
                        if (SettingDeviceAdvancedFragment.this.paramInfo.sdRecordMode > 0 && SettingDeviceAdvancedFragment.this.paramInfo.parkingMode == 1) {
                            SettingDeviceAdvancedFragment.this.timeRecLayout.setVisibility(View.VISIBLE);
                        } else {
                            SettingDeviceAdvancedFragment.this.timeRecLayout.setVisibility(View.GONE);
                        }
                    } else if (f_action == 10) {
                        SettingDeviceAdvancedFragment.this.paramInfo.videoMode = !verticalMirrorSwitch.isChecked() ? 2 : 1;
                    } else if (f_action == 11) {
                        SettingDeviceAdvancedFragment.this.paramInfo.audioMode = !horizontalMirrorSwitch.isChecked() ? 2 : 1;
                    } else if (f_action == 16) {
                        SettingDeviceAdvancedFragment.this.realVerticalMirrorState = !realVerticalMirrorSwitch.isChecked() ? 2 : 1;
                    } else if (f_action == 17) {
                        SettingDeviceAdvancedFragment.this.paramInfo.pirState = !realHorizontalMirrorSwitch.isChecked() ? 2 : 1;
                    } else if (f_action == 21) {
                        SettingDeviceAdvancedFragment.this.paramInfo.gpsState = !collisionAwakenSwitch.isChecked() ? 2 : 1;
                    } else if (f_action == 8) {
                        SettingDeviceAdvancedFragment.this.paramInfo.sdRecordMode = !timeRecSwitch.isChecked() ? 2 : 1;
                    } else if (f_action == 15) {
                        SettingDeviceAdvancedFragment.this.paramInfo.sdcardStatus = powerGuardSpinner.getSelectedItemPosition();
                    }
                } else {
                    // Switches are reverted by flipping their current state, because the tap has
                    // already changed them. Spinners and the seek bar are put back to the cached
                    // value, which still holds the last saved setting.
                    ToastUtil.showShortRes(R.string.comm_msg_save_failed);
                    // 发送失败，则回滚到上一状态
                    if (f_action == 0) {
                        // 图像变形系数
                        deformitySwitch.setChecked(!deformitySwitch.isChecked());
                    } else if (f_action == 4) {
                        // 画面OSD显示
                        videoOsdSwitch.setChecked(!videoOsdSwitch.isChecked());
                    } else if (f_action == 19) {
                        // 硬解开关
                        h265Switch.setChecked(!h265Switch.isChecked());
                        // The cached codec state is put back to match the reverted switch and
                        // dispatched again, undoing the optimistic write in toggleH265.
                        paramInfo.btnMode = h265Switch.isChecked() ? 1 : 2;
                        SdkCore.getInstance().deviceMgr.dispatch(53252, Integer.valueOf(paramInfo.btnMode));
                    } else if (f_action == 9) {
                        // 显示速度
                        speedOsdSwitch.setChecked(!speedOsdSwitch.isChecked());
                    } else if (f_action == 5) {
                        // 开机声音提示
                        bootSoundSwitch.setChecked(!bootSoundSwitch.isChecked());
                    } else if (f_action == 7) {
                        // 停车监控
                        parkingSwitch.setChecked(!parkingSwitch.isChecked());
                    } else if (f_action == 13) {
                        //一键交通上报
                        trafficReportSwitch.setChecked(!trafficReportSwitch.isChecked());
                    } else if (f_action == 10) {
                        // 竖向镜像
                        verticalMirrorSwitch.setChecked(!verticalMirrorSwitch.isChecked());
                    } else if (f_action == 11) {
                        // 横向镜像
                        horizontalMirrorSwitch.setChecked(!horizontalMirrorSwitch.isChecked());
                    } else if (f_action == 16) {
                        // scam竖向镜像
                        realVerticalMirrorSwitch.setChecked(!realVerticalMirrorSwitch.isChecked());
                    } else if (f_action == 17) {
                        // scam横向镜像
                        realHorizontalMirrorSwitch.setChecked(!realHorizontalMirrorSwitch.isChecked());
                    } else if (f_action == 21) {
                        collisionAwakenSwitch.setChecked(!collisionAwakenSwitch.isChecked());
                    } else if (f_action == 8) {
                        //延时录像
                        timeRecSwitch.setChecked(!timeRecSwitch.isChecked());
                    } else if (f_action == 1) {
                        // 去雾强度
                        fogSeekBar.setProgress(paramInfo.ldcStatus);
                    } else if (f_action == 2) {
                        // gSensor
                        gsensorSpinner.setSelection(paramInfo.gSensor);
                    } else if (f_action == 14) {
                        // 停车电源管理
                        if (StringUtils.isEmpty(paramInfo.cardPath)) {
                            // Reverts whichever power spinner matches the current parking mode,
                            // mirroring the success branch for action 14.
                            parkingPowerSpinner.setSelection(paramInfo.gSensorMode);
                        } else {
                            parkingPowerAccSpinner.setSelection(paramInfo.gSensorMode);
                        }
                    } else if (f_action == 18) {
                        //停车录像
                        parkingVideoSpinner.setSelection(getParkingVideoIndex());
                    } else if (f_action == 3) {
                        // 录像分段
                        splitTimeSpinner.setSelection(paramInfo.cameraIndex);
                    } else if (f_action == 6) {
                        // 延时断电
                        powerTimeSpinner.setSelection(paramInfo.recordMode);
                    } else if (f_action == 15) {//电源保护
                        powerGuardSpinner.setSelection(paramInfo.sdcardStatus);
                    }
                }
            }

        });
    }

    /**
     * Hibernate hides the ACC parking power row, and every other parking status shows it. It reads
     * cardPath, so cardPath must not be null.
     */
    private void updateParkingAccVisibility() {
        if (paramInfo.cardPath.equals("hibernate")) {
            this.parkingPowerAccLayout.setVisibility(View.GONE);
        } else {
            this.parkingPowerAccLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isLoginRequired() {
        // Only devType 1 requires a login for this page.
        return device.devType == 1;
    }

    @Override
    public String getTitle() {
        return this.getLocalizedString(R.string.setting_title_advanced);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // devMgr was taken from SdkCore's deviceMgr, so the second call covers the registration
        // made through SdkCore directly.
        this.devMgr.unregisterAll(this);
        SdkCore.getInstance().deviceMgr.unregisterAll(this);
    }

    @Override
    public boolean onMessage(int what, final Object msgData) {
        switch (what) {
            case 262146:
                // The pairing message closes the countdown early and clears the field, so a later
                // onTick finds null and skips its update.
                if (this.pairDialog != null) {
                    pairDialog.dismissDialog();
                    pairDialog = null;
                }
                break;
            case GlobalMsgID.DEVICE_VIDEO_REGION_GET_STATUS://接收设备推送sdk消息
                Logger.info("SettingDeviceAdvancedFragment", "GlobalMsgID.DEVICE_VIDEO_REGION_GET_STATUS msgData = " + msgData.toString());
                // The view changes are posted to the application's main handler so they run on the
                // UI thread, whichever thread delivered the message.
                VApplication.getInstance().mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The row is hidden first and shown again only for a JsonResponse whose
                        // region passes isRegionValid. Any other message leaves it hidden and
                        // keeps the previous region values.
                        videoRegionLayout.setVisibility(View.GONE);
                        if (msgData instanceof JsonResponse) {
                            JSONObject data = ((JsonResponse) msgData).json;
                            // 根据当前api数据返回，开放
                            int px = data.optInt("px");
                            // optInt gives 0 for a missing coordinate, so a reply missing all four
                            // still counts as a valid region of zeros.
                            int py = data.optInt("py");
                            int w = data.optInt("w");
                            int h = data.optInt("h");
                            if (isRegionValid(px, py, w, h)) {
                                regionPx = px;
                                regionPy = py;
                                regionW = w;
                                regionH = h;
                                videoRegionLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Accepts a region only when each of the four values lies between 0 and 10000 inclusive. For
     * example, 0, 0, 10000, 10000 passes, while a width of 10001 or a px of -1 fails.
     */
    private boolean isRegionValid(int px, int py, int w, int h) {
        if (px >= 0 && px <= 10000 && py >= 0 && py <= 10000 && w >= 0 && w <= 10000 && h >= 0 && h <= 10000) {
            return true;
        } else {
            return false;
        }
    }
}
