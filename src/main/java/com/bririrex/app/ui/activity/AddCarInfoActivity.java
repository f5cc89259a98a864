/*
 * Collects a vehicle's plate, type, frame number, engine number, series and query cities, checks
 * them, and saves them through the traffic manager, then returns the car info to the caller.
 * onCreate finds the views and reads the car info passed in the intent, using the stored copy if
 * one exists. It then makes sure the supported-area list is loaded before asking for a location
 * that preselects the plate province. The form fields are read back from the views before
 * checking, change detection and saving. SubmitTask saves off the main thread and puts carInfo's
 * old values back when the save returns a nonzero code.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.report.model.CarSeries;
import com.bririrex.app.sdk.bz.report.traffic.TrafficManager;
import com.bririrex.app.sdk.bz.usermgr.model.traffic.TrafficSupportArea;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.startup.MaskTransformationMethod;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.handlerview.CenterImgHandler;
import com.bririrex.app.ui.handlerview.LocationPlateNumberHandler;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;

import java.util.List;

public class AddCarInfoActivity extends AbsActionbarActivity implements View.OnClickListener {
    private static String     TAG = "AddCarInfoActivity";
    /**
     * Read from the "bundle_is_redit" extra; it picks the action bar title and skips the location
     * lookup when true.
     */
    private boolean           editMode = false;
    private TrafficManager    reportManager;
    private ActionBar         actionBar;

    private LinearLayout      carTypeSmallLayout;
    private ImageView         carTypeSmallIcon;
    private TextView          carTypeSmallText;
    private LinearLayout      carTypeBigLayout;
    private ImageView         carTypeBigIcon;
    private TextView          carTypeBigText;
    private LinearLayout      plateInputLayout;
    private TextView          plateHeadView;
    private EditText          plateNumEdit;
    private TextView          carTypeText;
    private View              carTypeLayout;
    private EditText          frameNumEdit;
    private View              frameNumTipIcon;
    private EditText          engineNumEdit;
    private View              engineNumTipIcon;
    private View              carTypeQueryRow;
    private View              cityQueryRow;
    private TextView          saveButton;
    private ProgressBar       progressBar;
    private View              disclaimerLayout;
    private TextView          carSeriesText;
    // 车牌省份选择
    private LocationPlateNumberHandler          plateNumberHandler;
    private LocationClient    locationClient;
    private MyLocationListenner myListener;
    // 车架号/发动机号提示图
    private CenterImgHandler  centerImgHandler;

    /* 界面数据--start */
    private int               carType;
    private String            plateHead;
    private String            plateNum;
    private String            frameNum;
    private String            engineNum;
    /**
     * Cities as one string; openCitySelector turns it into a list for the selector, and
     * onActivityResult turns the returned list back into a string.
     */
    private String            violationCitys;
    private CarSeries         carSeries;
	/**
	 * Copy of reportManager.supportArea, set once loading finishes; validateInput reads its
	 * new-car prefixes and the location listener reads its common-car prefixes, so both need it
	 * non-null.
	 */
	private TrafficSupportArea trafficArea;
    /* 界面数据--end */
    private CarInfo           carInfo;
    /**
     * Blocks a second save while one is running; set in submitCarInfo and cleared in handleResult.
     */
    private boolean           submitting;
    private InputMethodManager inputMethodManager;
    private LoadingDialog     loadingDialog;

    /**
     * Set by the plate watcher whenever the plate text is exactly 6 characters, and checked last
     * in validateInput.
     */
    private boolean newEnergy = false;//新能源车
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: findViews creates plateNumberHandler and checkAppInitialized sets
        // reportManager, and saveRunningTime needs both. showCarInfo needs the loaded fields.
        // Filters and watchers are attached last, so filling in a saved plate neither triggers the
        // new-energy toast nor gets cut short by the length filter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car_info);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        findViews();
        checkAppInitialized();
        saveRunningTime();
        initActionBar();
        showCarInfo();
        bindListeners();
        initInputFilters();
    }
    // 支持地区未加载时异步加载，之后开始定位
    private void saveRunningTime() {
    	// Both branches end the same way: they share the area with the plate picker and this
    	// screen, then start the location lookup. When the area is missing, it is loaded in the
    	// background behind a waiting dialog.
    	if (reportManager.supportArea == null) {
    		TaskExecutor.execute(new AsyncTask() {
    			@Override
    			protected void onPreExecute() {
    				super.onPreExecute();
    				 // A dialog is only created when none exists, so a second load does not stack
    				 // dialogs.
    				 if(loadingDialog == null) {
    		                loadingDialog = LoadingDialog.create(getAppContext(), getString(R.string.comm_waiting));
    		                loadingDialog.show();
    		            } 
    			}

    			@Override
    			protected Object doInBackground(Object[] params) {
    				// The load result is what onPostExecute receives, so a null result marks a
    				// failed load.
    				return reportManager.loadSupportArea();
    			}

    			@Override
    			protected void onPostExecute(Object object) {
    				super.onPostExecute(object);
    				 // The dialog is dismissed and dropped so a later load can create a fresh one.
    				 if(null != loadingDialog && loadingDialog.isShowing()) {
 		                loadingDialog.dismiss();
 		                loadingDialog = null;
 		            }
    				// A failed load closes the screen.
    				if (object == null) {
						finish();
						return;
					}
    				plateNumberHandler.trafficArea = reportManager.supportArea;
    				trafficArea = reportManager.supportArea;
    				startVerifyPhoneActivity();
    			}
    		});
		}else {
			plateNumberHandler.trafficArea = reportManager.supportArea;
			trafficArea = reportManager.supportArea;
			startVerifyPhoneActivity();
		}
	}
    /**
     * 初始化数据
     */
    private void checkAppInitialized() {
        Logger.log(TAG, "initData:");
        this.reportManager = SdkCore.getInstance().trafficMgr;
        // The caller may pass no car info, in which case an empty CarInfo is used below.
        this.carInfo = getIntent().getParcelableExtra("bundle_data_info");
        this.editMode = getIntent().getBooleanExtra("bundle_is_redit", false);
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (carInfo == null)
            carInfo = new CarInfo();
        // 已经保存过的
        CarInfo savedInfo = reportManager.findCarInfo(carInfo);
        if (savedInfo != null) {
            carInfo = savedInfo;
        }
        carType = carInfo.type;
        plateHead = carInfo.getPlateHead();
        plateNum = carInfo.getPlateNum();
        // The form starts from the display forms of the frame and engine numbers, not the raw
        // fields that isInfoChanged compares against.
        frameNum = carInfo.getShowFrameNum();
        engineNum = carInfo.getShowEngineNum();
        violationCitys = carInfo.getViolationCitysString();
        carSeries = carInfo.carSeries;
    }
    // 非编辑模式下启动定位
    private void startVerifyPhoneActivity() {
    	 // Only runs when adding a car; in edit mode the stored plate head is kept and no location
    	 // client is created.
    	 if (!editMode) {
 	        myListener = new MyLocationListenner();
 	        locationClient = new LocationClient(this);
 	        LocationClientOption option = new LocationClientOption();
 	        option.setIsNeedAddress(true);//获取地址
 	        // Address details are requested because the listener matches on the reported province
 	        // name.
 	        option.setAddrType("all");//设置地址类型
 	        locationClient.setLocOption(option);//设置参数
 	        locationClient.registerLocationListener(myListener);//注册定位监听
 	        locationClient.start();
 		}
	}
    private void initActionBar() {
        this.actionBar = getSupportActionBar();
        if (editMode)
            actionBar.setTitle(R.string.violation_reedit_car_info);
        else
            actionBar.setTitle(R.string.violation_add_car_info);
    }

    private void bindListeners() {
        carTypeSmallLayout.setOnClickListener(this);
        carTypeBigLayout.setOnClickListener(this);
        plateHeadView.setOnClickListener(this);
        frameNumTipIcon.setOnClickListener(this);
        engineNumTipIcon.setOnClickListener(this);
        carTypeQueryRow.setOnClickListener(this);
        cityQueryRow.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        disclaimerLayout.setOnClickListener(this);

        // One listener is shared by all three inputs. On focus, the cursor moves to the trimmed
        // text length, which never exceeds the real length. On blur, text that is only whitespace
        // is cleared, so "  " becomes "".
        focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view instanceof EditText) {
                    EditText editText = (EditText)view;
                    String text = editText.getText().toString().trim();
                    if (hasFocus) {
                        editText.setSelection(text.length()>0?text.length():0);
                    }else {
                        if(text.length() == 0) {
                            editText.setText("");
                        }
                    }
                }
            }
        };
        plateNumEdit.setOnFocusChangeListener(focusChangeListener);
        frameNumEdit.setOnFocusChangeListener(focusChangeListener);
        engineNumEdit.setOnFocusChangeListener(focusChangeListener);
    }
    private View.OnFocusChangeListener focusChangeListener ;
    private void findViews() {
        plateInputLayout = findViewById(R.id.car_number_input_layout);
        plateHeadView = findViewById(R.id.car_number_head);
        plateNumEdit = findViewById(R.id.car_number_edit);
        carTypeSmallLayout = findViewById(R.id.car_type_small_layout);
        carTypeSmallIcon = findViewById(R.id.car_type_small_icon);
        carTypeSmallText = findViewById(R.id.car_type_small_text);
        carTypeBigLayout = findViewById(R.id.car_type_big_layout);
        carTypeBigIcon = findViewById(R.id.car_type_big_icon);
        carTypeBigText = findViewById(R.id.car_type_big_text);
        carTypeText = findViewById(R.id.car_type_text);
        carTypeLayout = findViewById(R.id.car_type_layout);
        frameNumEdit = findViewById(R.id.vehicle_number_edit);
        frameNumTipIcon = findViewById(R.id.frame_number_tip_icon);
        engineNumEdit = findViewById(R.id.engine_number_edit);
        engineNumTipIcon = findViewById(R.id.engine_number_tip_icon);
        cityQueryRow = findViewById(R.id.city_query_row);
        carTypeQueryRow = findViewById(R.id.car_type_query_row);
        carSeriesText = findViewById(R.id.car_type_list_tv);
        saveButton = findViewById(R.id.save_query_layout);
        progressBar = findViewById(R.id.wait_progress);
        disclaimerLayout = findViewById(R.id.traffic_disclaimer_ly);

        // The plate picker is created here, before saveRunningTime gives it trafficArea. Its
        // callback copies the chosen text into the plate head view.
        if(plateNumberHandler == null) {
            plateNumberHandler = new LocationPlateNumberHandler(this);
            plateNumberHandler.setOnSelectTextChangeCallBack(new Converter() {
                @Override
                public Object convert(Object obj) {
                    plateHeadView.setText(obj+"");
                    return false;
                }
            });
        }
    }

    private void initInputFilters() {
        // Plate digits are capped at 6, since the head is a separate view. The frame number is
        // capped at 17, and validateInput rejects anything shorter, so exactly 17 is needed. The
        // engine number may have up to 20 characters.
        plateNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        frameNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
        engineNumEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        plateNumEdit.setTransformationMethod(new MaskTransformationMethod());
        plateNumEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Text that is empty or only whitespace leaves newEnergy and the background as
				// they were. Clearing a 6-character plate therefore leaves newEnergy true, but
				// validateInput rejects the empty plate first.
				if (!StringUtils.isEmpty(plateNumEdit.getText().toString().trim())) {
					// The untrimmed length is checked. For example, a 6-character entry switches
					// to the energy background and toasts on every edit that ends at 6 characters.
					// A 5-character entry falls back to the big or small background chosen by
					// carType.
					if(plateNumEdit.getText().toString().length() == 6 ){
						newEnergy = true;
						plateHeadView.setBackgroundResource(R.drawable.ba_traffic_car_energy);
						ToastUtil.showLongRes(R.string.car_owner_traffic_energy_tip);
					}else {
						newEnergy = false;
						if (carType == 1) {
							plateHeadView.setBackgroundResource(R.drawable.bg_traffic_car_big);
						}else {
							plateHeadView.setBackgroundResource(R.drawable.bg_traffic_car_smalll);
						}
					}
				}
				
			}
		});
        // The frame and engine watchers do nothing; only the masking transformation applies to
        // these fields.
        frameNumEdit.setTransformationMethod(new MaskTransformationMethod());
        frameNumEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        engineNumEdit.setTransformationMethod(new MaskTransformationMethod());
        engineNumEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    }

    private void showCarInfo() {
        // carInfo is never null after checkAppInitialized, so this return only guards direct
        // calls.
        if (carInfo == null)
            return;
        // Type 1 swaps the text label for the type layout; nothing here switches it back for other
        // types.
        if (carType == 1) {
            carTypeText.setVisibility(View.GONE);
            carTypeLayout.setVisibility(View.VISIBLE);
        }
        showCarSeries(carSeries);
        // An empty stored head keeps the head text the layout already shows.
        if(!StringUtils.isEmpty(plateHead)) plateHeadView.setText(plateHead);
        plateNumEdit.setText(plateNum);
        frameNumEdit.setText(frameNum);
        engineNumEdit.setText(engineNum);
        // Runs after the plate text is set, so the 6-character check in refreshCarTypeView sees
        // the stored plate.
        refreshCarTypeView();
    }

    private void togglePlateHandler() {
        hideKeyboard();
        // The picker normally already exists from findViews; it is rebuilt the same way if it is
        // ever null.
        if (plateNumberHandler == null) {
            plateNumberHandler = new LocationPlateNumberHandler(this);
            plateNumberHandler.setOnSelectTextChangeCallBack(new Converter() {
                @Override
                public Object convert(Object obj) {
                    plateHeadView.setText(obj+"");
                    return false;
                }
            });
        }
        // Each tap on the head view opens or closes the same picker.
        if (plateNumberHandler.isShowing()) {
            plateNumberHandler.dismiss();
        }
        else {
            plateNumberHandler.show();
        }
    }

    private void toggleFrameNumberTip() {
        toggleCenterImg();
    }

    /**
     * The frame-number and engine-number tips share one CenterImgHandler, so tapping either icon
     * toggles the same popup. The keyboard is hidden first so it does not cover the popup.
     */
    private void toggleCenterImg() {
        hideKeyboard();
        if (centerImgHandler == null) {
            centerImgHandler = new CenterImgHandler(this);
        }
        if (centerImgHandler.isShowing()) {
            centerImgHandler.dismiss();
        }
        else {
            centerImgHandler.show();
        }
    }

    private void toggleEngineNumberTip() {
        toggleCenterImg();
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    protected boolean isCustomActionBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Car type taps only change carType and restyle the buttons; the value is saved later by
        // doSave.
        switch (v.getId()) {
            case R.id.car_type_query_row://车系
                openCarTypeSelector();
                break;
            case R.id.car_type_small_layout:
                carType = 0;
                refreshCarTypeView();
                break;
            case R.id.car_type_big_layout:
                carType = 1;
                refreshCarTypeView();
                break;
            case R.id.car_number_head://选择车牌省份
                togglePlateHandler();
                break;
            case R.id.frame_number_tip_icon://车架号
                toggleFrameNumberTip();
                break;
            case R.id.engine_number_tip_icon:
                toggleEngineNumberTip();
                break;
            case R.id.city_query_row:
                openCitySelector();
                break;
            case R.id.save_query_layout:
                submitCarInfo();
                break;
            case R.id.traffic_disclaimer_ly:
                openDisclaimer();
                break;
            default:
                break;
        }
    }

    private void openCarTypeSelector() {
        Intent intent = new Intent(this, CarTypeSelectedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 48 routes the chosen series back through onActivityResult.
        startActivityForResult(intent, 48);
    }

    private void refreshCarTypeView() {
        // Type 1 gets the big styling. Any other value, including 0, gets the small styling.
        switch (carType) {
            case 1:
                carTypeSmallLayout.setBackgroundResource(R.drawable.onroad_report_car_type_nor);
                carTypeSmallIcon.setImageResource(R.drawable.onroad_report_car_small_nor);
                carTypeSmallText.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
                carTypeBigLayout.setBackgroundResource(R.drawable.onroad_report_car_type_pre);
                carTypeBigIcon.setImageResource(R.drawable.onroad_report_car_big_pre);
                carTypeBigText.setTextColor(getResources().getColor(R.color.comm_text_color_blue));
                plateHeadView.setBackgroundResource(R.drawable.bg_traffic_car_big);
                plateHeadView.setTextColor(getResources().getColor(R.color.comm_text_color_white));
                break;
            default:
                carTypeSmallLayout.setBackgroundResource(R.drawable.onroad_report_car_type_pre);
                carTypeSmallIcon.setImageResource(R.drawable.onroad_report_car_small_pre);
                carTypeSmallText.setTextColor(getResources().getColor(R.color.comm_text_color_blue));
                carTypeBigLayout.setBackgroundResource(R.drawable.onroad_report_car_type_nor);
                carTypeBigIcon.setImageResource(R.drawable.onroad_report_car_big_nor);
                carTypeBigText.setTextColor(getResources().getColor(R.color.comm_text_hint_color));
            	// Under the small type, a 6-character plate keeps the new-energy background. The
            	// big type always shows the big background.
            	if (plateNumEdit.getText().toString().length() == 6) {
            				plateHeadView.setBackgroundResource(R.drawable.ba_traffic_car_energy);//新能源车
                		}else {
                			plateHeadView.setBackgroundResource(R.drawable.bg_traffic_car_smalll);
                		}
                 
                plateHeadView.setTextColor(getResources().getColor(R.color.comm_text_color_white));
                break;
        }
    }

    private boolean validateInput() {
        // Reads the views back into the fields that isInfoChanged and doSave use. Checks run in
        // order and stop at the first failure, which shows its own toast.
        plateHead = plateHeadView.getText().toString().trim();
        plateNum = plateNumEdit.getText().toString().trim();
        frameNum = frameNumEdit.getText().toString().trim();
        engineNum = engineNumEdit.getText().toString().trim();

        if (StringUtils.isEmpty(plateNum) || StringUtils.isEmpty(plateHead)) {
            ToastUtil.showLongRes(R.string.traffic_report_car_number_hint);
            return false;
        }

        // The plate must have 5 or 6 characters after trimming: "A1234" passes, and "A123" gets
        // the plate tip.
        if (plateNum.length() < 5) {
            ToastUtil.showLongRes(R.string.car_owner_traffic_plate_tip);
            return false;
        }

        if (StringUtils.isEmpty(frameNum)) {
            ToastUtil.showLongRes(R.string.violation_frame_num_hint);
            return false;
        }

        if (frameNum.length() < 17) {
            ToastUtil.showLongRes(R.string.car_owner_traffic_frame_tip);
            return false;
        }

        if (StringUtils.isEmpty(engineNum)) {
            ToastUtil.showLongRes(R.string.violation_engine_num_hint);
            return false;
        }

        // A car series must have been picked; the selector is the only way carSeries is set after
        // loading.
        if (carSeries == null) {
            ToastUtil.showLongRes(R.string.violation_car_series);
            return false;
        }
        
        // For a 6-character plate, the head text must contain one of the area's new-car prefixes.
        // If none matches, the new-energy toast is shown and the check fails. This needs
        // trafficArea to be loaded.
        if (newEnergy) {
        	for (TrafficSupportArea.NewCarBean car : trafficArea.getNewCar()) {
        		if (plateHeadView.getText().toString().contains(car.getPrefix())) {
					return true;
				}
        	}
        	ToastUtil.showLongRes(R.string.violation_car_is_support_new_energy);
        	return false;
		}
        return true;
    }

    @Override
    public void finish() {
        // Open popups are dismissed before the screen closes, so none outlive it.
        if (plateNumberHandler != null && plateNumberHandler.isShowing()) {
            plateNumberHandler.dismiss();
        }
        if (centerImgHandler != null && centerImgHandler.isShowing()) {
            centerImgHandler.dismiss();
            centerImgHandler = null;
        }
        super.finish();
    }

    private boolean isInfoChanged() {
        // This also writes the view values into the fields, so calling it has side effects.
        plateHead = plateHeadView.getText().toString().trim();
        plateNum = plateNumEdit.getText().toString().trim();
        frameNum = frameNumEdit.getText().toString().trim();
        engineNum = engineNumEdit.getText().toString().trim();
        // The plate is compared as head plus number against the single stored plate string.
        String cinfo = plateHead + plateNum;

        // The result is true if any field differs. A null carSeries counts as unchanged for the
        // series check.
        return !(carType == carInfo.type && cinfo.equals(carInfo.plate)
                && frameNum.equals(carInfo.frameNum) && engineNum.equals(carInfo.engineNum)
                && violationCitys.equals(carInfo.violationCitys) && (carSeries == null || carSeries
                .equals(carInfo.carSeries)));
    }

    private void hideKeyboard() {
        // Moving focus to the root takes it from the inputs, which fires the focus listener's
        // whitespace clearing. The three calls cover each input's window token.
        plateNumEdit.getRootView().requestFocus();
        inputMethodManager.hideSoftInputFromWindow(plateNumEdit.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(frameNumEdit.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(engineNumEdit.getWindowToken(), 0);
    }

    private void confirmExit() {
        // A confirmation dialog appears only when the form differs from carInfo; both paths end
        // with RESULT_CANCELED.
        if (isInfoChanged()) {
            final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this,
                    getString(R.string.violation_reedit_quit_comfirm));
            dialog.show();
            dialog.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    putResult(true);
                    finish();
                }
            });
        }
        else {
            putResult(true);
            finish();
        }
    }

    private void putResult(boolean cancel) {
        // The launching intent is reused as the result, so the caller's other extras come back
        // unchanged alongside the current carInfo.
        Intent resultIntent = getIntent();
        resultIntent.putExtra("bundle_data_info", (Parcelable) carInfo);
        if (cancel)
            setResult(RESULT_CANCELED, resultIntent);
        else
            setResult(RESULT_OK, resultIntent);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open plate picker; the next one goes through the
        // exit check.
        if (plateNumberHandler != null && plateNumberHandler.isShowing()) {
            plateNumberHandler.dismiss();
        }
        else {
            confirmExit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button takes the same exit path as back, including the unsaved-changes
                // dialog.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class SubmitTask extends AsyncTask<Object, Object, Integer> {
        /**
         * These initializers take a snapshot of carInfo when the task is built on the main thread,
         * so handleResult can restore it after a failed save.
         */
        int     savedType    = carInfo.type;
        String  savedPlate   = carInfo.plate;
        String  savedFrameNum = carInfo.frameNum;
        String  savedEngineNum = carInfo.engineNum;
        String  savedViolationCitys = carInfo.violationCitys;
        CarSeries savedCarSeries = carInfo.carSeries;
        boolean changed;

        @Override
        protected void onPreExecute() {
            // The form is read and carInfo is changed on the main thread before saving; on a
            // nonzero result, the snapshot fields put the old values back.
            changed = isInfoChanged();
            if (changed) {
                carInfo.type = carType;
                carInfo.plate = plateHead + plateNum;
                carInfo.frameNum = frameNum;
                carInfo.engineNum = engineNum;
                carInfo.violationCitys = violationCitys;
                carInfo.carSeries = carSeries;
            }
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return doSave(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleResult(result);
        }

        protected Integer doSave(Object... params) {
            int result = 0;
            // With nothing changed, no save is made and 0 is returned, which handleResult treats
            // as success.
            if (changed) {
                result = reportManager.saveCarInfo(carInfo);
            }
            return result;
        }

        protected void handleResult(Integer result) {
            submitting = false;
            progressBar.setVisibility(View.GONE);
            // A zero result still needs carInfo.isInfoValid(); an invalid record shows
            // carInfo.msg, or a default message when that is empty, and the screen stays open.
            if (result == 0) {
                if (!carInfo.isInfoValid())// 信息无效
                {
                    String msg = StringUtils.isEmpty(carInfo.msg) ? getString(R.string.violation_carinfo_invalid) : carInfo.msg;
                    ToastUtil.showLong(msg);
                }
                else {
                    // When adding, the detail screen opens. In both modes the caller gets
                    // RESULT_OK with the saved info.
                    if (!editMode) {
                        Intent infoIntent = new Intent(AddCarInfoActivity.this,
                                CarInfoDetailNewActivity.class);
                        infoIntent.putExtra("bundle_data_info", (Parcelable) carInfo);
                        infoIntent.putExtra("bundle_is_history", false);
                        infoIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
                        startActivity(infoIntent);
                    }
                    putResult(false);
                    finish();
                }
            }
            else {
                // The rollback means a later cancel returns carInfo as it was before this attempt.
                carInfo.type = savedType;
                carInfo.plate = savedPlate;
                carInfo.frameNum = savedFrameNum;
                carInfo.engineNum = savedEngineNum;
                carInfo.violationCitys = savedViolationCitys;
                carInfo.carSeries = savedCarSeries;
                // Some result codes map to their own messages; any other nonzero code shows the
                // generic save-failed toast.
                if (result == 260)
                    ToastUtil.showLongRes(R.string.car_owner_unsport);
                else if (result == 258 || result == -62)
                    ToastUtil.showLongRes(R.string.car_owner_frame_number_error);
                else if (result == 259 || result == -63)
                    ToastUtil.showLongRes(R.string.car_owner_engine_error);
                else if (result == -3)
                    ToastUtil.showLongRes(R.string.car_owner_unsport_query);
                else if (result == -40)
                    ToastUtil.showLongRes(R.string.car_owner_accredit);
                else if (result == -43)
                    ToastUtil.showLongRes(R.string.car_owner_query_limit);
                else if (result == -6)
                    ToastUtil.showLongRes(R.string.car_owner_info_error);
                else if (result == -61)
                    ToastUtil.showLongRes(R.string.car_owner_plate_number_error);
                else
                    ToastUtil.showLongRes(R.string.comm_msg_save_failed);
            }
        }
    }

    private void submitCarInfo() {

        // Checks run on every tap, but a new task starts only when none is running; the progress
        // bar stays until handleResult.
        if (validateInput()) {
            if (!submitting) {
                submitting = true;
                progressBar.setVisibility(View.VISIBLE);
                TaskExecutor.execute(new SubmitTask());
            }
        }
    }

    private void openCitySelector() {
        Intent intent = new Intent(this, ProvinceSelectedActivity.class);
        // The current cities go in as the preselection, and request code 47 routes the result
        // back.
        intent.putParcelableArrayListExtra("extra_other_activity_city", CarInfo.getViolationCitys(violationCitys));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 47);
    }

    private void openDisclaimer() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The page address comes from a string resource, and the title is left empty.
        intent.putExtra("web_url", getString(R.string.traffic_disclaimer));
        intent.putExtra("title", "");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, and the superclass only sees successful
        // results.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 48:
                    CarSeries carSeries = (CarSeries)data.getParcelableExtra("extra_car_series");
                    this.carSeries = carSeries;
                    showCarSeries(carSeries);
                    break;
                case 47:
                    // The returned list is stored as a string; nothing is shown on screen, but
                    // isInfoChanged and doSave use it.
                    violationCitys = CarInfo.getViolationCityString(data.getParcelableArrayListExtra("extra_selected_city"));
                    Logger.log(TAG,violationCitys);
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showCarSeries(CarSeries carSeries) {
        // A named argument is shown in dark text. Otherwise the hint only replaces the text when
        // the field has no name either. For example, a null argument with a named carSeries field
        // leaves the current text alone.
        if (carSeries != null && !StringUtils.isEmpty(carSeries.name)) {
            Logger.log(TAG, "carSeries.name = " + carSeries.name);
            carSeriesText.setText(carSeries.name);
            carSeriesText.setTextColor(getResources().getColor(R.color.black_2f));
        }
        else {
            Logger.log(TAG, "updateSelectCarType return");
            if (this.carSeries == null || StringUtils.isEmpty(this.carSeries.name)) {
                carSeriesText.setText(R.string.violation_car_choose_hint);
                carSeriesText.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(myListener);
            locationClient.stop();
        }
        super.onDestroy();
    }
    /**
     * 定位SDK监听函数
     */
    private class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
        	// The reported province is matched by full name against the picker's entries. If that
        	// entry's short name is among the common-car prefixes, the head becomes the short name
        	// followed by "A". The province entry and the first city entry are then selected, and
        	// both lists refresh. Any exception, for example when trafficArea is missing, is
        	// printed and the head is left unchanged.
        	try {
        		String province = location.getProvince();
            	location.getCity();
            	Logger.log(TAG, "province:"+province);
            	for (int i = 0 ; i< plateNumberHandler.plateNumbers.size(); i++) {
            		LocationPlateNumberHandler.PlateNumberItem item = plateNumberHandler.plateNumbers.get(i);
            		if (item.name.equals(province)) {
    					List<TrafficSupportArea.CommonCarBean> commonCar = trafficArea.getCommonCar();
    					for (TrafficSupportArea.CommonCarBean commonCarBean : commonCar) {
    						if (item.shortName.equals(commonCarBean.getPrefix())) {
    							StringBuilder builder = new StringBuilder();
    							builder.append(item.shortName).append("A");
    							// The adapter selections are updated along with the text, so
    							// reopening the picker shows the located province as chosen.
    							plateNumberHandler.nameAdapter.selectIndex = i;
    							plateNumberHandler.cityAdapter.selectIndex = 0;
    							plateNumberHandler.provinceSelected = true;
    							plateHeadView.setText(builder);
    							plateNumberHandler.selectTextView.setText(builder);
        						plateNumberHandler.cityAdapter.notifyDataSetInvalidated();
        						plateNumberHandler.nameAdapter.notifyDataSetInvalidated();
    						}
    					}
    					
            		}
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
}
