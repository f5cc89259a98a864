/*
 * Collects courier shipment details for a Repair passed in through the intent extras: logistics
 * company, tracking number, delivery name, phone, address, and a set of accessories checked in a
 * grid. onCreate binds the views, wires the grid's click rules, and installs a text watcher and a
 * focus-loss validator on each field plus the confirm action. It then starts two background loads:
 * the logistic detail, which fills the receiving-side labels and supplies the order code, and the
 * accessory list for the repair's model. Watchers roll back edits past fixed caps while typing,
 * and confirm runs validateAll before building a LogisticDevice for LogisticDeviceConfirmFragment.
 * Accessory selection lives in the activity's checkedStates map, shared by the grid click handler
 * and the adapter.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.hardware.AbstractCapability;
import com.bririrex.app.sdk.bz.repairmgr.model.Accessories;
import com.bririrex.app.sdk.bz.repairmgr.model.LogisticDetail;
import com.bririrex.app.sdk.bz.repairmgr.model.LogisticDevice;
import com.bririrex.app.sdk.bz.repairmgr.model.PartInfo;
import com.bririrex.app.sdk.bz.repairmgr.model.Repair;
import com.bririrex.app.sdk.bz.repairmgr.service.RepairService;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.LogisticDeviceConfirmFragment;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.TwoButtonDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The confirmation fragment reaches back through LogisticConfirmListener, whose onDeviceConfirmed
 * here closes the screen with a result. The form's ScrollView and the fragment container swap
 * visibility, so only one of them is shown at a time.
 */
public class LogisticDeviceActivity extends AbsActionbarActivity implements LogisticDeviceConfirmFragment.LogisticConfirmListener {
    private static final String TAG = LogisticDeviceActivity.class.getSimpleName();
    private RepairService repairService;
    /**
     * Non-null only while the accessory load is running. onPreExecute creates it only when it is
     * null, and showAccessories nulls it after dismissing, so a second load does not stack a
     * second dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * Its quality.id keys the detail request and becomes the payload id. Its model keys the
     * accessory request, and its name is sent as the payload model.
     */
    private Repair repair;
    /**
     * Supplies the receiving address shown in the three receive labels and the code sent as the
     * payload's order number.
     */
    private LogisticDetail logisticDetail;
    /**
     * Hosts the confirmation fragment. It is made visible, and scrollView hidden, when confirm
     * succeeds, and it is animated out again from showQuitDialog.
     */
    private ViewGroup container;
    private ScrollView scrollView;
    /**
     * Holds the fragment added on confirm; showQuitDialog drops the reference when it closes the
     * container.
     */
    private AbsFragment confirmFragment;
    //用于隐藏键盘
    private InputMethodManager inputMethodManager;
    /**
     * Maps grid position to checked state. It is created in checkAppInitialized, read by the
     * adapter's getView and getCheckedAccessories, and changed both by the grid click handler and
     * by the adapter's setters. Positions stay valid because the adapter only appends items. A
     * missing key reads as unchecked.
     */
    private Map<Integer, Boolean> checkedStates;
    /**
     * Vertical offset validateAll scrolls to when no accessory is checked. It is the accessories
     * layout's top as last measured in onWindowFocusChanged, and it stays 0 until the window first
     * gains or loses focus.
     */
    private int scrollTop;
    private TextView departmentView;
    private TextView receivePhoneView;
    private TextView receiveAddressView;
    private LinearLayout accessoriesLayout;
    private TextView accessoriesError;
    private TextView companyError;
    private TextView orderNumberError;
    private TextView nameError;
    private TextView phoneError;
    private TextView deliveryAddressError;
    private TextView addressLimitView;
    private EditText companyEdit;
    private EditText orderNumberEdit;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText addressEdit;
    private TextView confirmButton;
    private GridView accessoriesGrid;
    private AccessoriesAdapter accessoriesAdapter;

    //通过RepairActivity传递过来
    private int position;
    //用于验证手机号码
    private String lastPhoneText;
    /**
     * Each text field follows the same two-flag scheme. The OverLimit flag is raised when the
     * watcher rolls back an edit past the cap, and is lowered by a later edit whose inserted count
     * differs from the trimmed length. The Invalid flag is raised by a failed character or length
     * check and lowered at the start of the next onTextChanged. The last...Text fields hold the
     * text from just before the current edit, which the rollback restores.
     */
    private boolean phoneOverLimit;
    private boolean phoneInvalid;
    //用于验证姓名
    private boolean nameOverLimit;
    private String lastNameText;
    private boolean nameInvalid;
    //用于验证公司名称
    private boolean companyOverLimit;
    private String lastCompanyText;
    private boolean companyInvalid;
    //用于验证物流单号
    private boolean orderNumberOverLimit;
    private String lastOrderNumberText;
    private boolean orderNumberInvalid;
    //用于验证派送地址
    private int maxAddressLength = 75;
    private boolean addressInvalid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logistic_device);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        repairService = SdkCore.getInstance().repairMgr;
        // Extras are read before the loads below, which dereference repair; without extras repair
        // stays null. The setup calls then run in a fixed order: views are bound first, then the
        // grid and its adapter, then the watchers that touch both, and only then the two
        // background loads that write into them.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // The int read next under "logisticDevicePosition" is kept only to be handed back in
            // onDeviceConfirmed.
            repair = (Repair) extra.getSerializable("logisticDevice");
            //通过RepairActivity传递过来
            position = extra.getInt("logisticDevicePosition");
        }
        //初始化控件
        saveRunningTime();
        //初始化配件列表
        checkAppInitialized();
        //开始验证输入框
        startVerifyPhoneActivity();
        //加载代寄信息
        loadLogisticDetail();
        //加载配件数据
        loadAccessories();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Read here rather than in onCreate because getTop is zero until the view tree has been
        // laid out, which has happened by the time the window gains focus.
        scrollTop = accessoriesLayout.getTop();
    }

    /**
     * Binds the form, label and error views used throughout the class; the grid itself is bound in
     * checkAppInitialized.
     */
    private void saveRunningTime() {
        scrollView = (ScrollView) findViewById(R.id.logistic_device_layout);
        container = (ViewGroup) findViewById(R.id.fl_logistic_device_container);
        departmentView = (TextView) findViewById(R.id.tv_receive_department);
        receivePhoneView = (TextView) findViewById(R.id.tv_receive_phone);
        receiveAddressView = (TextView) findViewById(R.id.tv_receive_address);
        accessoriesLayout = (LinearLayout) findViewById(R.id.accessories_layout);
        companyEdit = (EditText) findViewById(R.id.et_logistic_company);
        orderNumberEdit = (EditText) findViewById(R.id.et_logistic_order_number);
        accessoriesError = (TextView) findViewById(R.id.tv_accessories_error);
        companyError = (TextView) findViewById(R.id.tv_logistic_company_error);
        orderNumberError = (TextView) findViewById(R.id.tv_logistic_number_error);
        nameEdit = (EditText) findViewById(R.id.et_delivery_name);
        phoneEdit = (EditText) findViewById(R.id.et_delivery_phone);
        addressEdit = (EditText) findViewById(R.id.et_delivery_address);
        nameError = (TextView) findViewById(R.id.tv_delivery_name_error);
        phoneError = (TextView) findViewById(R.id.tv_delivery_phone_error);
        deliveryAddressError = (TextView) findViewById(R.id.tv_delivery_address_error);
        addressLimitView = (TextView) findViewById(R.id.tv_address_limit);
        confirmButton = (TextView) findViewById(R.id.btn_confirm_logistic);
        // Starts the counter at the full 75, so it is correct before the address field is first
        // focused and typed into.
        addressLimitView.setText(String.valueOf(maxAddressLength));
    }

    private void checkAppInitialized() {
        // Sets up an empty adapter at once so the grid has something to bind; items arrive later
        // from fetchAccessories through addAccessories.
        checkedStates = new HashMap<>();
        accessoriesGrid = (GridView) findViewById(R.id.gv_accessories);
        List<Accessories> accessoriesList = new ArrayList<>();
        accessoriesAdapter = new AccessoriesAdapter(getAppContext(), accessoriesList);
        accessoriesGrid.setAdapter(accessoriesAdapter);
        accessoriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both states are read before any change, so the branches below decide from the
                // state at the moment of the click.
                boolean checked = accessoriesAdapter.isItemChecked(position);
                boolean selectedChecked = accessoriesAdapter.isSelectedChecked();
                Accessories accessories = accessoriesAdapter.getAccessories(position);
                // Any click on an item removes the red frame and message that validateAll puts up
                // when nothing is checked.
                accessoriesLayout.setBackgroundResource(R.color.white_full);
                accessoriesError.setVisibility(View.GONE);
                // The code-1700 item toggles exclusively. If a selectOnly choice is currently on,
                // it is turned off; otherwise selectOnly clears every other check and checks only
                // this item. For example, with positions 2 and 4 checked, clicking a 1700 item at
                // 0 leaves only 0 checked.
                if (accessories.code == 1700) {
                    if (selectedChecked) {
                        // Clears the flag before unchecking, so later clicks on other items no
                        // longer try to uncheck the recorded position.
                        accessoriesAdapter.selectedChecked = false;
                        //判断点击选配的时候，其余选择项要清空掉
                        accessoriesAdapter.setItemChecked(accessoriesAdapter.getSelectedPosition(), false);
                        accessoriesAdapter.notifyDataSetChanged();
                    } else {
                        //只会单选
                        accessoriesAdapter.selectOnly(position, true);
                    }
                } else if (accessories.code == 1716 || accessories.code == 1717 || accessories.code == 1718 || accessories.code == 1719) {
                    //取消选中状态
                    if (checked) {
                        // Codes 1716 to 1719 behave as a radio group. Clicking the checked member
                        // unchecks it. Clicking another member unchecks every checked member of
                        // the group and any selectOnly item, then checks the clicked one. Example:
                        // with 1716 at 3 checked, clicking 1718 at 5 leaves 5 checked and 3
                        // unchecked, while unrelated items keep their state.
                        accessoriesAdapter.setItemChecked(position, false);
                        accessoriesAdapter.notifyDataSetChanged();
                    } else {
                        //其余选项置为未被选中
                        for (Map.Entry<Integer, Boolean> entry : checkedStates.entrySet()) {
                            // setItemChecked here only overwrites values of keys already in the
                            // map, which HashMap allows during entry iteration; putting a new key
                            // inside this loop would be a structural change.
                            int key = entry.getKey();
                            Accessories accessories1 = accessoriesAdapter.getAccessories(key);
                            if (accessories1.code == 1716 || accessories1.code == 1717 || accessories1.code == 1718 || accessories1.code == 1719) {
                                accessoriesAdapter.setItemChecked(key, false);
                            }
                        }
                        //判断点击选配的时候，其余选择项要清空掉
                        if (selectedChecked) {
                            accessoriesAdapter.selectedChecked = false;
                            accessoriesAdapter.setItemChecked(accessoriesAdapter.getSelectedPosition(), false);
                        }
                        //选中状态
                        accessoriesAdapter.setItemChecked(position, true);
                        accessoriesAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Any other item is a plain toggle. Toggling it first drops a selectOnly item,
                    // so that item does not stay checked alongside others.
                    if (selectedChecked) {
                        accessoriesAdapter.selectedChecked = false;
                        accessoriesAdapter.setItemChecked(accessoriesAdapter.getSelectedPosition(), false);
                    }
                    // Toggles from the state read at click time: an unchecked item at 6 becomes
                    // true, a checked one becomes false, and the entry stays in the map either
                    // way.
                    accessoriesAdapter.setItemChecked(position, !checked);
                    accessoriesAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Attaches the input rules for all five fields and the confirm action. The company, tracking
     * number and name watchers share one pattern: beforeTextChanged snapshots the text,
     * onTextChanged clears old errors and rolls back an edit past the cap, and afterTextChanged
     * flags text that StringUtils.hasValidChars reports. Phone uses only length rules; address
     * uses only the character check and the counter.
     */
    private void startVerifyPhoneActivity() {
        companyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the text before this edit; it is what the rollback below restores.
                lastCompanyText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //这种情况优先级最高
                if (companyInvalid) {
                    companyInvalid = false;
                    companyEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                    companyError.setVisibility(View.GONE);
                }
                // When the previous pass rolled back, the rollback's own setText re-enters this
                // method with count equal to the whole restored text. The trimmed length then
                // matches count and the method returns, leaving the error shown. A later user edit
                // inserts fewer characters than the field holds, so the lengths differ and the
                // error is cleared before the cap is checked again.
                if (companyOverLimit) {
                    if (companyEdit.getText().toString().trim().length() != count) {
                        companyOverLimit = false;
                        companyEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                        companyError.setVisibility(View.GONE);
                    } else {
                        return;
                    }
                }
                // Cap of 10 trimmed characters. Trace: the field holds ten characters and one more
                // is typed. The trimmed length of 11 is over the cap, so the flag and message are
                // set, setText puts back the ten-character snapshot, and the nested call above
                // returns early. Because the text is trimmed, leading or trailing spaces do not
                // count toward the cap.
                if (companyEdit.getText().toString().trim().length() > 10) {
                    companyOverLimit = true;
                    companyEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    companyError.setVisibility(View.VISIBLE);
                    companyError.setText(MessageFormat.format(getString(R.string.char_more_limit_format), 10));
                    // This setText fires this watcher's three callbacks again before the cursor is
                    // moved below.
                    companyEdit.setText(lastCompanyText);
                    CharSequence text = companyEdit.getText();
                    // Moves the cursor to the end of the restored text so typing continues after
                    // it.
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, spanText.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including the rollback, so restored text is checked
                // too. The invalid styling set here is lifted at the top of the next
                // onTextChanged, then set again by this method if the text still fails.
                String companyText = companyEdit.getText().toString().trim();
                if (StringUtils.hasValidChars(companyText)) {
                    companyInvalid = true;
                    companyEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    companyError.setVisibility(View.VISIBLE);
                    companyError.setText(getString(R.string.input_emoji_error));
                }
            }
        });
        // Same pattern as the company watcher, with a cap of 25 trimmed characters.
        orderNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastOrderNumberText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //这种情况优先级最高
                if (orderNumberInvalid) {
                    orderNumberInvalid = false;
                    orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                    orderNumberError.setVisibility(View.GONE);
                }
                if (orderNumberOverLimit) {
                    if (orderNumberEdit.getText().toString().trim().length() != count) {
                        orderNumberOverLimit = false;
                        orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                        orderNumberError.setVisibility(View.GONE);
                    } else {
                        return;
                    }
                }
                // Example: with 25 characters held, pasting 5 more gives 30, so the whole paste is
                // undone and the 25-character text comes back.
                if (orderNumberEdit.getText().toString().trim().length() > 25) {
                    orderNumberOverLimit = true;
                    orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    orderNumberError.setVisibility(View.VISIBLE);
                    orderNumberError.setText(MessageFormat.format(getString(R.string.char_more_limit_format), 25));
                    orderNumberEdit.setText(lastOrderNumberText);
                    CharSequence text = orderNumberEdit.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, spanText.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String orderNumberText = orderNumberEdit.getText().toString().trim();
                if (StringUtils.hasValidChars(orderNumberText)) {
                    orderNumberInvalid = true;
                    orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    orderNumberError.setVisibility(View.VISIBLE);
                    orderNumberError.setText(getString(R.string.input_emoji_error));
                }
            }
        });
        // Same pattern again, with a cap of 14 trimmed characters.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastNameText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //这种情况优先级最高
                if (nameInvalid) {
                    nameInvalid = false;
                    nameEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                    nameError.setVisibility(View.GONE);
                }
                if (nameOverLimit) {
                    if (nameEdit.getText().toString().trim().length() != count) {
                        nameOverLimit = false;
                        nameEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                        nameError.setVisibility(View.GONE);
                    } else {
                        return;
                    }
                }
                // A paste that would take the name from 12 to 16 characters is undone entirely,
                // not cut to 14.
                if (nameEdit.getText().toString().trim().length() > 14) {
                    nameOverLimit = true;
                    nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    nameError.setVisibility(View.VISIBLE);
                    nameError.setText(MessageFormat.format(getString(R.string.char_more_limit_format), 14));
                    nameEdit.setText(lastNameText);
                    CharSequence text = nameEdit.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, spanText.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String nameText = nameEdit.getText().toString().trim();
                if (StringUtils.hasValidChars(nameText)) {
                    nameInvalid = true;
                    nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    nameError.setVisibility(View.VISIBLE);
                    nameError.setText(getString(R.string.input_emoji_error));
                }
            }

        });
        // Phone has only the rollback rules; character and format checks happen in validatePhone
        // and validateAll.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastPhoneText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //优先级最高编辑框的错误提示信息，这种情况最优先
                if (phoneInvalid) {
                    phoneInvalid = false;
                    phoneEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                    phoneError.setVisibility(View.GONE);
                }
                // Read once, so both checks below see the length from before any rollback; the
                // second check does not see the text the first one restored.
                String phoneText = phoneEdit.getText().toString().trim();
                if (phoneOverLimit) {
                    if (phoneText.length() != count) {
                        phoneOverLimit = false;
                        phoneEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                        phoneError.setVisibility(View.GONE);
                    } else {
                        //直接return掉，下面代码不执行
                        return;
                    }
                }
                // A 12-character entry is rolled back with the mobile tip when StringUtils.isMobile
                // accepts the first eleven characters (substring(0, 11)). Any entry longer than 12
                // characters is rolled back by the next check, with the landline tip.
                if (phoneText.length() > 11 && phoneText.length() <= 12 && StringUtils.isMobile(phoneText.substring(0, 11))) {
                    phoneOverLimit = true;
                    phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    phoneError.setVisibility(View.VISIBLE);
                    phoneError.setText(getString(R.string.phone_limit_tips));
                    phoneEdit.setText(lastPhoneText);
                    CharSequence text = phoneEdit.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, spanText.length());
                    }
                }
                // Twelve characters is the upper bound for any phone entry. Above 12 characters
                // only this cap applies, so lastPhoneText is put back once.
                if (phoneText.length() > 12) {
                    phoneOverLimit = true;
                    phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    phoneError.setVisibility(View.VISIBLE);
                    phoneError.setText(getString(R.string.telephone_limit_tips));
                    phoneEdit.setText(lastPhoneText);
                    CharSequence text = phoneEdit.getText();
                    if (text instanceof Spannable) {
                        Spannable spanText = (Spannable) text;
                        Selection.setSelection(spanText, spanText.length());
                    }
                }
            }

            // Left empty, so the phone field has no live character check.
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The address watcher keeps no snapshot and has no rollback. Length is only counted; the
        // minimum of 5 is enforced in validateAddress and validateAll.
        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //这种情况优先级最高
                if (addressInvalid) {
                    addressInvalid = false;
                    addressEdit.setBackgroundResource(R.drawable.repair_edit_bg);
                    deliveryAddressError.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same character check as the other watchers; the invalid style is lifted in
                // onTextChanged on the next edit.
                String addressText = addressEdit.getText().toString().trim();
                if (StringUtils.hasValidChars(addressText)) {
                    addressInvalid = true;
                    addressEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    deliveryAddressError.setVisibility(View.VISIBLE);
                    deliveryAddressError.setText(getString(R.string.input_emoji_error));
                }
                // The counter updates only while the field has focus, so text changed while
                // unfocused leaves it as it was.
                if (addressEdit.hasFocus()) {
                    String content = s.toString().trim();
                    // Example with the cap of 75: 70 trimmed characters show 5 in grey; 3 show 72
                    // in red, because fewer than 5 is too short; 0 show 75 in grey; and 80 show 0
                    // in red.
                    int restTextLength = maxAddressLength - content.length();
                    if (restTextLength <= 0) {
                        addressLimitView.setTextColor(ContextCompat.getColor(getAppContext(), R.color.red_f36858));
                        addressLimitView.setText("0");
                    } else {
                        if (content.length() < 5 && content.length() > 0) {
                            addressLimitView.setTextColor(ContextCompat.getColor(getAppContext(), R.color.red_f36858));
                        } else {
                            addressLimitView.setTextColor(ContextCompat.getColor(getAppContext(), R.color.color_9c9595));
                        }
                        addressLimitView.setText(String.valueOf(restTextLength));
                    }
                }
            }
        });
        // Each field runs its single-field validator when it loses focus. An empty field only
        // marks its Invalid flag and shows nothing, so leaving a blank field is not flagged until
        // confirm.
        companyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validateCompany();
                }
            }
        });
        orderNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validateOrderNumber();
                }
            }
        });
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validateName();
                }
            }
        });
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePhone();
                }
            }
        });
        addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    validateAddress();
                }
            }
        });
        companyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                companyEdit.setCursorVisible(true);
            }
        });
        //设置确认按钮
        confirmButton.setOnClickListener(new View.OnClickListener() {
            // Confirm runs validateAll first so every failing field is styled at once. Only then
            // is the payload built, so no fragment is shown for input that failed validation.
            @Override
            public void onClick(View v) {
                //验证输入框
                if (!validateAll()) {
                    return;
                }
                // Values are trimmed the same way validateAll trimmed them, so the payload holds
                // exactly the strings that passed.
                String logisticCompany = companyEdit.getText().toString().trim();
                String logisticOrderNumber = orderNumberEdit.getText().toString().trim();
                String deliveryName = nameEdit.getText().toString().trim();
                String deliveryPhone = phoneEdit.getText().toString().trim();
                String deliveryAddress = addressEdit.getText().toString().trim();
                // Payload handed to the confirmation fragment; its id and model come from the
                // Repair extra.
                LogisticDevice logisticDevice = new LogisticDevice();
                logisticDevice.id = repair.quality.id;
                logisticDevice.logisticsCompany = logisticCompany;
                logisticDevice.logisticsCode = logisticOrderNumber;
                logisticDevice.username = deliveryName;
                logisticDevice.phone = deliveryPhone;
                logisticDevice.address = deliveryAddress;
                logisticDevice.model = repair.name;
                // logisticDetail is assigned only when fetchLogisticDetail returns a non-null
                // result. Confirm does not go on until it is set.
                if (logisticDetail == null) {
                    ToastUtil.showLongRes(R.string.svr_network_err);
                    return;
                }
                // Must come after the null check above, since a missing detail would otherwise be
                // dereferenced here.
                logisticDevice.orderNumber = logisticDetail.code;
                //添加配件信息
                ArrayList<Accessories> checkedAccessories = accessoriesAdapter.getCheckedAccessories();
                // validateAll has already required at least one checked accessory, so on this path
                // the list is non-empty.
                if (checkedAccessories != null && !checkedAccessories.isEmpty()) {
                    // The list is created only if LogisticDevice does not already provide one.
                    if (logisticDevice.partInfo == null) {
                        logisticDevice.partInfo = new ArrayList<>();
                    }
                    // Each checked accessory becomes a PartInfo carrying only its code and name.
                    // The order follows getCheckedAccessories, which iterates the HashMap rather
                    // than the grid.
                    for (int i = 0; i < checkedAccessories.size(); i++) {
                        Accessories accessories = checkedAccessories.get(i);
                        PartInfo partInfo = new PartInfo();
                        partInfo.code = accessories.code;
                        partInfo.name = accessories.name;
                        logisticDevice.partInfo.add(partInfo);
                    }
                }
                // Over-limit styling is cleared and the keyboard hidden before the form is covered
                // by the fragment.
                clearErrorStyles();
                hideKeyboard();
                // A new fragment is made each time, and onDataError receives the payload before
                // the transaction commits.
                confirmFragment = new LogisticDeviceConfirmFragment();
                confirmFragment.onDataError(logisticDevice);
                // Adding to the back stack is what makes handleBack see a count above zero and
                // route Back to showQuitDialog while the fragment is up. commitAllowingStateLoss
                // lets the commit run even after state has been saved.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fl_logistic_device_container, confirmFragment)
                        .addToBackStack(null).commitAllowingStateLoss();
                //开启fragment动画
                container.setAnimation(AnimationUtils.loadAnimation(getAppContext(), getOpenEnterAnim()));
                // The swap runs only when the container is hidden, so a repeated confirm does not
                // restart the form's exit animation.
                if (container.getVisibility() != View.VISIBLE) {
                    container.setAnimation(AnimationUtils.loadAnimation(getAppContext(), getOpenEnterAnim()));
                    container.setVisibility(View.VISIBLE);
                    scrollView.setAnimation(AnimationUtils.loadAnimation(getAppContext(), getOpenExitAnim()));
                    scrollView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * If there is no connection, checkNetworkAndConnect decides. When its callback reports
     * isNormalMode, the fetch runs. Otherwise a network toast appears, the labels stay blank and
     * logisticDetail stays null, so confirm later stops with the same toast.
     */
    private void loadLogisticDetail() {
        if (!networkManager.isInternetConnected()) {
            networkManager.checkNetworkAndConnect(new AbstractCapability() {
                @Override
                public void applyFlags(boolean isNormalMode, boolean isImageMode) {
                    if (isNormalMode) {
                        fetchLogisticDetail();
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                }
            });
        } else {
            fetchLogisticDetail();
        }
    }

    /**
     * Raw AsyncTask: the request runs in doInBackground, and the result is cast to LogisticDetail
     * in onPostExecute. Only there are the activity field and the labels written.
     */
    private void fetchLogisticDetail() {
        TaskExecutor.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return fetchDetail(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                showDetail((LogisticDetail) o);
            }

            protected LogisticDetail fetchDetail(Object[] params) {
                // Blocking service call, made from doInBackground only.
                return repairService.getLogisticDetail(repair.quality.id);
            }

            protected void showDetail(LogisticDetail logisticDetail) {
                super.onPostExecute(logisticDetail);
                // A null result leaves any earlier detail and the labels untouched.
                if (logisticDetail == null) {
                    return;
                }
                // Stored before the labels are filled, so confirm can read code as soon as this
                // returns.
                LogisticDeviceActivity.this.logisticDetail = logisticDetail;
                // Each label falls back to an empty string when the detail carries no address.
                // Otherwise the two format strings wrap the address username and phone.
                departmentView.setText(LogisticDeviceActivity.this.logisticDetail.address == null ? "" : MessageFormat
                        .format(getString(R.string.receive_department_format), LogisticDeviceActivity.this.logisticDetail.address.username));
                receivePhoneView.setText(LogisticDeviceActivity.this.logisticDetail.address == null ? "" : MessageFormat
                        .format(getString(R.string.receive_phone_format), LogisticDeviceActivity.this.logisticDetail.address.phone));
                receiveAddressView.setText(LogisticDeviceActivity.this.logisticDetail.address == null ? "" : LogisticDeviceActivity.this.logisticDetail.address.address);
            }
        });
    }

    /**
     * Same connectivity gate as loadLogisticDetail, for the accessory list.
     */
    private void loadAccessories() {
        if (!networkManager.isInternetConnected()) {
            networkManager.checkNetworkAndConnect(new AbstractCapability() {
                @Override
                public void applyFlags(boolean isNormalMode, boolean isImageMode) {
                    if (isNormalMode) {
                        fetchAccessories();
                    } else {
                        ToastUtil.showLongRes(R.string.svr_network_err);
                    }
                }
            });
        } else {
            fetchAccessories();
        }
    }

    private void fetchAccessories() {
        TaskExecutor.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return listInBackground(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                showAccessories((List<Accessories>) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Creation is skipped while a dialog already exists, so at most one is shown.
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog.create(getAppContext(), getString(R.string.comm_waiting));
                    loadingDialog.show();
                }
            }

            protected List<Accessories> listInBackground(Object... list) {
                // The list is keyed by the repair's model, whereas the detail request uses its
                // quality id.
                return repairService.listAccessories(repair.model);
            }

            protected void showAccessories(List<Accessories> accessoriesList) {
                super.onPostExecute(accessoriesList);
                // The dialog is dismissed whatever the result, and nulled so a later load can show
                // a fresh one.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // With no items the grid stays empty, and since validateAll needs a checked
                // accessory, confirm cannot pass.
                if (accessoriesList == null || accessoriesList.isEmpty()) {
                    return;
                }
                // Items reach the adapter only from here.
                accessoriesAdapter.addAccessories(accessoriesList);
            }
        });
    }

    /**
     * On a press that starts outside the focused EditText, the keyboard is hidden and over-limit
     * styling cleared, then the event goes through normal dispatch. Every other action skips
     * Activity.dispatchTouchEvent and goes straight to the window, falling back to onTouchEvent
     * when the window does not consume it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isTouchOutside(view, event)) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                //清空超出长度的错误提示信息
                clearErrorStyles();
            }
            // Still dispatched normally, so the touched view receives the press and can take
            // focus.
            return super.dispatchTouchEvent(event);
        }
        return getWindow().superDispatchTouchEvent(event) || onTouchEvent(event);
    }

    /**
     * True only when the focused view is an EditText and the point lies outside its bounds in
     * window coordinates. Null or non-EditText focus returns false, which also keeps view non-null
     * for the caller.
     */
    private boolean isTouchOutside(View view, MotionEvent event) {
        if (view != null && (view instanceof EditText)) {
            int[] l = {
                    0, 0
            };
            view.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + view.getHeight(), right = left
                    + view.getWidth();
            // Comparisons are strict, so a press exactly on an edge counts as outside. Example: an
            // EditText at left 40 and top 300, 500 wide and 100 high, contains x strictly between
            // 40 and 540 and y strictly between 300 and 400.
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event
                    .getY() < bottom);
        }
        return false;
    }

    /**
     * Restores only the visuals of fields whose OverLimit flag is set. The flags stay set, and
     * errors from the Invalid checks stay visible.
     */
    private void clearErrorStyles() {
        if (companyOverLimit) {
            companyEdit.setBackgroundResource(R.drawable.repair_edit_bg);
            companyError.setVisibility(View.GONE);
        }
        if (orderNumberOverLimit) {
            orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_bg);
            orderNumberError.setVisibility(View.GONE);
        }
        if (nameOverLimit) {
            nameEdit.setBackgroundResource(R.drawable.repair_edit_bg);
            nameError.setVisibility(View.GONE);
        }
        if (phoneOverLimit) {
            phoneEdit.setBackgroundResource(R.drawable.repair_edit_bg);
            phoneError.setVisibility(View.GONE);
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show together. Each
     * Invalid flag is set true before its checks and cleared only on the passing branch. The
     * result is true only when an accessory is checked and all five flags end up false. Because
     * each failing field calls requestFocus in turn, the last failing field in the order company,
     * tracking number, name, phone, address ends up focused.
     */
    private boolean validateAll() {
        boolean isValid = true;
        String logisticCompany = companyEdit.getText().toString().trim();
        String logisticOrderNumber = orderNumberEdit.getText().toString().trim();
        String deliveryName = nameEdit.getText().toString().trim();
        String deliveryPhone = phoneEdit.getText().toString().trim();
        String deliveryAddress = addressEdit.getText().toString().trim();
        List<Accessories> checkedAccessories = accessoriesAdapter.getCheckedAccessories();
        // A missing accessory marks the grid block and scrolls to scrollTop, but the field checks
        // still run.
        if (checkedAccessories.isEmpty()) {
            accessoriesLayout.setBackgroundResource(R.drawable.repair_error_layout_bg);
            accessoriesError.setVisibility(View.VISIBLE);
            accessoriesError.setText(getString(R.string.choose_accessories));
            scrollView.smoothScrollTo(0, scrollTop);
        }
        companyInvalid = true;
        // Empty text and text under 2 characters get the same minimum-length message; text of
        // passing length then goes through the character check.
        if (TextUtils.isEmpty(logisticCompany)) {
            companyEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            // Moving focus away from an earlier field also fires that field's focus-loss
            // validator, which re-checks it with matching rules.
            companyEdit.requestFocus();
            companyError.setVisibility(View.VISIBLE);
            companyError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
        } else if (logisticCompany.length() < 2) {
            companyEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            companyEdit.requestFocus();
            companyError.setVisibility(View.VISIBLE);
            companyError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
        } else if (StringUtils.hasValidChars(logisticCompany)) {
            companyEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            companyEdit.requestFocus();
            companyError.setVisibility(View.VISIBLE);
            companyError.setText(getString(R.string.input_emoji_error));
        } else {
            companyInvalid = false;
        }
        orderNumberInvalid = true;
        // The tracking number needs at least 5 trimmed characters, then the same character check.
        if (TextUtils.isEmpty(logisticOrderNumber)) {
            orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            orderNumberEdit.requestFocus();
            orderNumberError.setVisibility(View.VISIBLE);
            orderNumberError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 5));
        } else if (logisticOrderNumber.length() < 5) {
            orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            orderNumberEdit.requestFocus();
            orderNumberError.setVisibility(View.VISIBLE);
            orderNumberError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 5));
        } else if (StringUtils.hasValidChars(logisticOrderNumber)) {
            orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            orderNumberEdit.requestFocus();
            orderNumberError.setVisibility(View.VISIBLE);
            orderNumberError.setText(getString(R.string.input_emoji_error));
        } else {
            orderNumberInvalid = false;
        }
        nameInvalid = true;
        // The name needs at least 2 trimmed characters, then the same character check.
        if (TextUtils.isEmpty(deliveryName)) {
            nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            nameEdit.requestFocus();
            nameError.setVisibility(View.VISIBLE);
            nameError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
        } else if (deliveryName.length() < 2) {
            nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            nameEdit.requestFocus();
            nameError.setVisibility(View.VISIBLE);
            nameError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
        } else if (StringUtils.hasValidChars(deliveryName)) {
            nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            nameEdit.requestFocus();
            nameError.setVisibility(View.VISIBLE);
            nameError.setText(getString(R.string.input_emoji_error));
        } else {
            nameInvalid = false;
        }
        // Phone rules by trimmed length: empty shows the 11-character minimum; 1 to 10 characters
        // show the phone error; exactly 11 must pass isMobile or isLandline; exactly 12 must pass
        // isLandline; anything longer is accepted by this method.
        phoneInvalid = true;
        if (TextUtils.isEmpty(deliveryPhone)) {
            phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            phoneEdit.requestFocus();
            phoneError.setVisibility(View.VISIBLE);
            phoneError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 11));
        } else if (deliveryPhone.length() < 11) {
            phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            phoneEdit.requestFocus();
            phoneError.setVisibility(View.VISIBLE);
            phoneError.setText(getString(R.string.input_phone_error));
        } else if (deliveryPhone.length() == 11) {
            if (StringUtils.isMobile(deliveryPhone)) {
                phoneInvalid = false;
            } else if (StringUtils.isLandline(deliveryPhone)) { //11位座机可能
                phoneInvalid = false;
            } else {
                phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                phoneEdit.requestFocus();
                phoneError.setVisibility(View.VISIBLE);
                phoneError.setText(getString(R.string.input_phone_error));
            }
        } else if (deliveryPhone.length() == 12) {
            if (!StringUtils.isLandline(deliveryPhone)) {    //12位固话可能
                phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                phoneEdit.requestFocus();
                phoneError.setVisibility(View.VISIBLE);
                phoneError.setText(getString(R.string.input_phone_error));
            } else {
                phoneInvalid = false;
            }
        } else {
            // Over 12 characters passes here; typing past 12 is rolled back by the phone watcher.
            phoneInvalid = false;
        }
        addressInvalid = true;
        // The address needs at least 5 trimmed characters and must pass the character check; there
        // is no upper limit here.
        if (TextUtils.isEmpty(deliveryAddress)) {
            addressEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            addressEdit.requestFocus();
            deliveryAddressError.setVisibility(View.VISIBLE);
            deliveryAddressError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 5));
        } else if (deliveryAddress.length() < 5) {
            addressEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            addressEdit.requestFocus();
            deliveryAddressError.setVisibility(View.VISIBLE);
            deliveryAddressError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 5));
        } else if (StringUtils.hasValidChars(deliveryAddress)) {
            addressEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
            addressEdit.requestFocus();
            deliveryAddressError.setVisibility(View.VISIBLE);
            deliveryAddressError.setText(getString(R.string.input_emoji_error));
        } else {
            addressInvalid = false;
        }
        //验证总体和验证单个相较的话，总体验证先判断必选项，再判断失效判断
        if (checkedAccessories.isEmpty() || companyInvalid || orderNumberInvalid || nameInvalid || phoneInvalid || addressInvalid) {
            // Accessories have no flag, so they are tested directly alongside the five Invalid
            // flags.
            isValid = false;
        }
        return isValid;
    }

    private void hideKeyboard() {
        // Fetches the manager again and hides the keyboard for each field's window token, so it
        // closes whichever field had it.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(companyEdit.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(orderNumberEdit.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);
    }

    /**
     * Single-field check run on focus loss. Empty text returns false and marks companyInvalid but
     * shows no error. Example: "A" shows the 2-character minimum, while "AB" clears the flag and
     * returns true when StringUtils.hasValidChars returns false for it.
     */
    private boolean validateCompany() {
        boolean isValid = false;
        String logisticCompany = companyEdit.getText().toString().trim();
        companyInvalid = true;
        if (!TextUtils.isEmpty(logisticCompany)) {
            if (logisticCompany.length() < 2) {
                companyEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                companyError.setVisibility(View.VISIBLE);
                companyError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
            } else if (StringUtils.hasValidChars(logisticCompany)) {
                companyEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                companyError.setVisibility(View.VISIBLE);
                companyError.setText(getString(R.string.input_emoji_error));
            } else {
                companyInvalid = false;
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Same as validateCompany with a 5-character minimum: "1234" shows the minimum message, and
     * "12345" passes when the character check does.
     */
    private boolean validateOrderNumber() {
        boolean isValid = false;
        String logisticOrderNumber = orderNumberEdit.getText().toString().trim();
        orderNumberInvalid = true;
        if (!TextUtils.isEmpty(logisticOrderNumber)) {
            if (logisticOrderNumber.length() < 5) {
                orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                orderNumberError.setVisibility(View.VISIBLE);
                orderNumberError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 5));
            } else if (StringUtils.hasValidChars(logisticOrderNumber)) {
                orderNumberEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                orderNumberError.setVisibility(View.VISIBLE);
                orderNumberError.setText(getString(R.string.input_emoji_error));
            } else {
                orderNumberInvalid = false;
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Same pattern with a 2-character minimum.
     */
    private boolean validateName() {
        boolean isValid = false;
        String deliveryName = nameEdit.getText().toString().trim();
        nameInvalid = true;
        if (!TextUtils.isEmpty(deliveryName)) {
            if (deliveryName.length() < 2) {
                nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                nameError.setVisibility(View.VISIBLE);
                nameError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 2));
            } else if (StringUtils.hasValidChars(deliveryName)) {
                nameEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                nameError.setVisibility(View.VISIBLE);
                nameError.setText(getString(R.string.input_emoji_error));
            } else {
                nameInvalid = false;
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Empty text, or text shorter than 11 characters, returns false with the Invalid flag set but
     * no error shown, whereas validateAll reports under 11. At exactly 11, the error appears only
     * when the text is neither mobile nor landline and the field no longer has focus. At 12, it
     * must be a landline. Longer text passes.
     */
    private boolean validatePhone() {
        boolean isValid = false;
        String deliveryPhone = phoneEdit.getText().toString().trim();
        phoneInvalid = true;
        if (!TextUtils.isEmpty(deliveryPhone) && deliveryPhone.length() >= 11) {
            if (deliveryPhone.length() == 11) {
                // hasFocus is false in the focus-loss callback, so from there this condition
                // reduces to the two format checks.
                if (!StringUtils.isMobile(deliveryPhone) && !phoneEdit.hasFocus() && !StringUtils.isLandline(deliveryPhone)) {
                    phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    phoneError.setVisibility(View.VISIBLE);
                    phoneError.setText(getString(R.string.input_phone_error));
                    return isValid;
                }
            } else if (deliveryPhone.length() == 12) {
                if (!StringUtils.isLandline(deliveryPhone)) {  //12位固话可能
                    phoneEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                    phoneError.setVisibility(View.VISIBLE);
                    phoneError.setText(getString(R.string.input_phone_error));
                    return isValid;
                }
            }
            // Reached by every length of 11 or more that did not return above.
            phoneInvalid = false;
            isValid = true;
        }
        return isValid;
    }

    /**
     * Same pattern with a 5-character minimum and no upper bound.
     */
    private boolean validateAddress() {
        boolean isValid = false;
        String deliveryAddress = addressEdit.getText().toString().trim();
        addressInvalid = true;
        if (!TextUtils.isEmpty(deliveryAddress)) {
            if (deliveryAddress.length() < 5) {
                addressEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                deliveryAddressError.setVisibility(View.VISIBLE);
                deliveryAddressError.setText(MessageFormat.format(getString(R.string.char_less_limit_format), 5));
            } else if (StringUtils.hasValidChars(deliveryAddress)) {
                addressEdit.setBackgroundResource(R.drawable.repair_edit_error_bg);
                deliveryAddressError.setVisibility(View.VISIBLE);
                deliveryAddressError.setText(getString(R.string.input_emoji_error));
            } else {
                addressInvalid = false;
                isValid = true;
            }
        }
        return isValid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The action bar's home button follows the same path as Back.
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }

    @Override
    public void onDeviceConfirmed() {
        // Called by the confirmation fragment. The intent carries the position received at start,
        // and the caller receives it with result code 3.
        Intent intent = new Intent(this, RepairActivity.class);
        intent.putExtra("logisticDevicePosition", position);
        setResult(3, intent);
        finish();
    }

    //返回视图栈，如果视图栈不为空，退出视图栈，如果视图栈为空，退出活动
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed to handleBack; returning true stops the default key
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Routes the framework's back call through the same logic as the key and the home button.
        handleBack();
    }

    /**
     * With the confirmation fragment on the back stack, Back asks before closing it. With only the
     * form, Back asks before leaving, unless the form is untouched.
     */
    private void handleBack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            showQuitDialog(fragmentManager);
        } else {
            confirmQuit();
        }
    }

    private void confirmQuit() {
        // Uses raw length, not trimmed length, so a field holding only spaces still counts as
        // touched and triggers the dialog.
        if (companyEdit.length() == 0 && orderNumberEdit.length() == 0 && nameEdit.length() == 0 && phoneEdit.length() == 0
                && addressEdit.length() == 0 && accessoriesAdapter.getCheckedAccessories().isEmpty()) {
            finish();
        } else {
            // Confirming dismisses the dialog and finishes the activity, discarding the input.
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

    /**
     * Confirming returns from the fragment to the form rather than leaving the activity. The form
     * is animated back in, and the container's exit animation gets a listener built from the
     * fragment manager and container.
     */
    private void showQuitDialog(final FragmentManager fragmentManager) {
        final TwoButtonDialog dialog = DialogFactory.createInfoDialog(this, getString(R.string.quit_apply_repair_content));
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //关闭fragment动画
                if (container.getVisibility() == View.VISIBLE) {
                    // Runs only while the container is shown; when it is hidden, the dialog just
                    // closes.
                    confirmFragment = null;
                    scrollView.setAnimation(AnimationUtils.loadAnimation(getAppContext(), getCloseEnterAnim()));
                    scrollView.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils
                            .loadAnimation(getAppContext(), getCloseExitAnim());
                    animation.setAnimationListener(new AbsFragment.FragmentCloseExitAnimListener(fragmentManager, container));
                    container.setAnimation(animation);
                }
            }
        });
        dialog.setInfoCentered(true);
        dialog.show();
    }

    /**
     * Renders accessories in the grid, with state kept in the activity's checkedStates so the
     * click handler and this adapter see one map. selectedPosition and selectedChecked track the
     * item last chosen through selectOnly.
     */
    private class AccessoriesAdapter extends BaseAdapter {
        private List<Accessories> accessoriesList;
        private LayoutInflater inflater;
        //用于判断选择项是否点击，判断是否已经选中，之后把已经选中的配置项取消掉
        private int selectedPosition;
        //用于判断选择项是否选中状态，只能单选
        private boolean selectedChecked;

        AccessoriesAdapter(Context context, List<Accessories> accessories) {
            accessoriesList = accessories;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return accessoriesList.size();
        }

        public Accessories getAccessories(int position) {
            return accessoriesList.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getAccessories(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id; items are only appended, so it stays stable.
            return position;
        }

        /**
         * Rows are recycled through a holder stored as the view tag, so the checkbox is set on
         * every bind, not only at inflation.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Accessories accessories = getAccessories(position);
            AccessoriesViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.repair_accessories_list_item, parent, false);
                holder = new AccessoriesViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_accessories);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_accessories);
                convertView.setTag(holder);
            } else {
                holder = (AccessoriesViewHolder) convertView.getTag();
            }
            // A missing key means unchecked.
            boolean checked = checkedStates.containsKey(position) ? checkedStates.get(position) : false;
            holder.checkBox.setChecked(checked);
            String name = accessories.name;
            // Names longer than 6 characters are split onto two lines, one character before the
            // midpoint. Example: an 8-character name splits at 3 into 3 + 5 characters; a
            // 7-character name splits at 2 into 2 + 5.
            if (name.length() > 6) {
                String newName = name.substring(0, name.length() / 2 - 1) + "\n" + name.substring(name.length() / 2 - 1, name.length());
                holder.nameView.setText(newName);
            } else {
                holder.nameView.setText(name);
            }
            return convertView;
        }

        /**
         * Clears every other state before checking this position, and records the position so the
         * click handler can later uncheck it. The map is left with exactly one entry.
         */
        public void selectOnly(int position, boolean checked) {
            checkedStates.clear();
            checkedStates.put(position, checked);
            selectedChecked = checked;
            selectedPosition = position;
            notifyDataSetChanged();
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public boolean isSelectedChecked() {
            return selectedChecked;
        }

        /**
         * Always stores an entry, even for false, so unchecked items stay as keys and are skipped
         * by value when read.
         */
        public void setItemChecked(int position, boolean checked) {
            checkedStates.put(position, checked);
        }

        /**
         * A missing key reads as false; get is called twice.
         */
        public boolean isItemChecked(int position) {
            return checkedStates.get(position) == null ? false : checkedStates.get(position);
        }

        /**
         * Collects items whose stored value is true. The order is the HashMap's iteration order,
         * not grid position, and keys index straight into accessoriesList.
         */
        public ArrayList<Accessories> getCheckedAccessories() {
            ArrayList<Accessories> checkedAccessories = new ArrayList<>();
            for (Map.Entry<Integer, Boolean> entry : checkedStates.entrySet()) {
                int key = entry.getKey();
                boolean value = entry.getValue();
                if (value) {
                    Accessories accessories = accessoriesList.get(key);
                    checkedAccessories.add(accessories);
                }
            }
            return checkedAccessories;
        }

        public void addAccessories(List<Accessories> accessories) {
            accessoriesList.addAll(accessories);
            notifyDataSetChanged();
        }

        /**
         * Cached row views, stored as the row's tag.
         */
        private class AccessoriesViewHolder {
            TextView nameView;
            CheckBox checkBox;
        }
    }
}
