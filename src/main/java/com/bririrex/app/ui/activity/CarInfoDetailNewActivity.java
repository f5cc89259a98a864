/*
 * Shows one car's traffic violations: a header with plate, brand logo, cities and unhandled count,
 * points and fine; a grid of violation rows under section headers; and pay and history buttons at
 * the bottom. onCreate runs a fixed sequence. Views are bound first, then the intent is read into
 * carInfo and isHistory, and only then are the adapter, header, empty view and buttons filled from
 * that state. The isHistory flag switches the whole screen between handled violations, with the
 * car header and buttons hidden, and unhandled ones. Editing the car returns through
 * onActivityResult with request code 1, which reloads carInfo and rebinds everything. finish hands
 * the current carInfo back to the caller.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.report.model.ViolationInfo;
import com.bririrex.app.sdk.bz.report.traffic.TrafficManager;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.gridview.StickyGrid.HeaderedListAdapter;
import com.bririrex.app.ui.widget.gridview.StickyGrid.StickyGridAdapter;
import com.bririrex.app.ui.widget.gridview.StickyGrid.StickyGridHeadersGridView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 详情
 */
public class CarInfoDetailNewActivity extends InternetNeedActivity implements View.OnClickListener,
        MsgListener {
  /**
   * Set to the instance in onCreate and set to null by onDestroy, so it is null whenever no
   * instance has been created or the last one to be destroyed cleared it.
   */
  public static Activity activity;
  private static String logTag = "CarInfoDetailNewActivity";
  /**
   * Assigned in readIntentData and used again in onActivityResult to look up the managed copy of
   * an edited car.
   */
  private TrafficManager reportManager;
  private View violationHeadView;
  // 车牌号
  private TextView plateText;
  // 品牌图标
  private ImageView logoView;

  /**
   * Visible only while carInfo.isInfoValid() is false; see bindCarInfo.
   */
  private ImageView incorrectInfoView;
  // 品牌名称
  private TextView brandText;
  // 城市
  private TextView cityText;
  // 未处理的条数
  private TextView unHandleNumText;
  // 违章总计点数
  private TextView pointText;
  // 违章总计罚金
  private TextView fineText;
  // 空界面
  private View emptyLayout;
  private TextView emptyText;
  // 编辑车信息按钮
  private ImageView editView;
  // 内容
  private StickyGridHeadersGridView gridView;
  // 底部按钮
  private View bottomLayout;
  private LinearLayout payButton;
  private LinearLayout historyButton;
  private View divider;
  private ViolationAdapter adapter;

  /**
   * Read from the "bundle_is_history" extra. When true the list keeps handled violations and the
   * car header and bottom buttons are hidden.
   */
  private boolean isHistory;

  private boolean isQueryViolation;

  /**
   * Pixel heights from dimension resources; updateEmptyView uses the full height in history mode
   * and this one otherwise.
   */
  private int emptyViewHeight;
  private int emptyViewFullHeight;

  private View carContentLayout;
  private TextView backText;

  /**
   * Unparcelled from the intent, then replaced by the traffic manager's matching instance when one
   * is found; may stay null if reading the intent fails.
   */
  private CarInfo carInfo;

  private ActionBar actionBar;
  // 自定义actionbar view
  private View actionBarView;
  private View payExplainView;

  /**
   * The order of these calls matters: bindViews must run before anything touches a view, and
   * readIntentData must run before setupAdapter, bindCarInfo, updateEmptyView and
   * updateBottomButtons, which all read carInfo and isHistory.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.carinfo_detail_activity_new_layout);
    activity = this;
    // 初始化组件
    this.bindViews();

    this.initSdk();

    // 组件初始化
    this.initActionBar();

    // 读取传递的数据
    this.readIntentData();

    // 设置列表
    this.setupAdapter();

    // 绑定车辆数据
    this.bindCarInfo();

    // 判断内容是否为空
    this.updateEmptyView();

    // 判断是否显示底部按钮
    this.updateBottomButtons();

    // 事件绑定
    this.bindClickListeners();
  }

  private void bindViews() {
    violationHeadView = findViewById(R.id.view_violation_activity_list_head);
    carContentLayout = findViewById(R.id.car_content_ly);
    plateText = (TextView) findViewById(R.id.plate_tv);
    logoView = (ImageView) findViewById(R.id.car_logo_iv);
    incorrectInfoView = (ImageView) findViewById(R.id.car_incorrect_info);
    brandText = (TextView) findViewById(R.id.brand_name_tv);
    cityText = (TextView) findViewById(R.id.violation_city_tv);
    unHandleNumText = (TextView) findViewById(R.id.un_handle_num_tv);
    pointText = (TextView) findViewById(R.id.point_tv);
    fineText = (TextView) findViewById(R.id.fine_tv);
    emptyLayout = findViewById(R.id.empty_layout);
    emptyText = (TextView) findViewById(R.id.empty_tv);
    editView = (ImageView) findViewById(R.id.iv_edit_car);
    gridView = (StickyGridHeadersGridView) findViewById(R.id.gridview);
    // Section headers scroll with the rows instead of pinning to the top.
    gridView.setAreHeadersSticky(false);
    bottomLayout = findViewById(R.id.buttom_ly);
    payButton = (LinearLayout) findViewById(R.id.pay_bt_tv);
    historyButton = (LinearLayout) findViewById(R.id.history_bt_tv);
    divider = findViewById(R.id.divider);
  }

  private void initSdk() {
    // Only triggers the query; nothing in this class reads its result.
    SdkCore.getInstance().trafficMgr.queryFavorable();
  }

  /**
   * Every listener here is this activity, so all taps are routed through onClick by view id.
   */
  private void bindClickListeners() {
    payButton.setOnClickListener(this);
    historyButton.setOnClickListener(this);
    editView.setOnClickListener(this);
    Logger.debug(logTag, "carContentLy.setOnClickListener(this);");
    carContentLayout.setOnClickListener(this);
  }


  private void initActionBar() {
    actionBar = this.getSupportActionBar();
    initCustomActionBar();
  }

  private void readIntentData() {
    // Any failure here is only logged. carInfo may then stay null, and setupAdapter then fills
    // the list with no violations.
    try {
      reportManager = SdkCore.getInstance().trafficMgr;
      carInfo = getIntent().getParcelableExtra("bundle_data_info");
      isHistory = getIntent().getBooleanExtra("bundle_is_history", false);
      isQueryViolation = getIntent().getBooleanExtra("bundle_is_query_violation", false);
      // When the manager returns a non-null match for the passed car, that instance replaces the
      // unparcelled copy, so the screen shows the manager's state rather than the snapshot in the
      // intent.
      CarInfo mManagerCarInfo = reportManager.findCarInfo(carInfo);
      if (mManagerCarInfo != null) {
        carInfo = mManagerCarInfo;
      }
      emptyViewHeight = getResources().getDimensionPixelSize(R.dimen.violation_empty_view_height);
      emptyViewFullHeight =
          getResources().getDimensionPixelSize(R.dimen.violation_empty_view_full_height);
    } catch (Exception e) {
      Logger.e(logTag, e.toString());
    }
  }

  private void setupAdapter() {
    // 设置列表
    adapter = new ViolationAdapter();
    // Runs before bindCarInfo's null guard, so a missing "bundle_data_info" extra gives no rows.
    adapter.updateList(carInfo == null ? null : carInfo.violationInfoList, isHistory);
    // Setting the adapter here makes the grid draw before the header fields are bound.
    gridView.setAdapter(adapter);
  }

  /**
   * No-op when carInfo is null. The switch has only a default branch, so every car type takes the
   * same path.
   */
  private void bindCarInfo() {
    if (carInfo == null)
      return;
    switch (carInfo.type) {
      default:
        if (isHistory) {
          carContentLayout.setVisibility(View.GONE);
        } else {
          carContentLayout.setVisibility(View.VISIBLE);
        }
        if (carInfo.carSeries != null && carInfo.carSeries.carBrand != null) {
          // The logo bitmap is loaded on a background thread and applied in onPostExecute on the
          // UI thread. A null bitmap leaves the logo view's visibility unchanged rather than
          // hiding it.
          TaskExecutor.execute(new AsyncTask<Object, Integer, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Object... params) {
              // Reads the carInfo field when the task runs, not when it was created, so a car
              // replaced meanwhile by onActivityResult supplies the path.
              String logoPath = carInfo.carSeries.getShowLogoPath();
              Logger.debug(logTag, "logoPath=" + logoPath);
              return ImageUtils.loadBitmap(logoPath);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
              setLogo(result);
            }

            protected void setLogo(Bitmap result) {
              if (result != null) {
                logoView.setImageBitmap(result);
                logoView.setVisibility(View.VISIBLE);
              }
            }
          });
        } else {
          logoView.setVisibility(View.GONE);
        }
        // 车牌
        plateText.setText(carInfo.plate);
        if (carInfo.carSeries == null) {
          brandText.setText("");
        } else {
          brandText.setText(carInfo.carSeries.name);
        }
        // 城市
        cityText.setText(carInfo.getViolationCitysShowString());
        // 未处理数量
        unHandleNumText.setText(carInfo.getUnHandleNum() + "");
        // 点数
        pointText.setText(carInfo.getUnHandlePoint() + "");
        // 罚金
        fineText.setText(carInfo.getUnHandleFine() + "");
        if (!carInfo.isInfoValid()) {
          incorrectInfoView.setVisibility(View.VISIBLE);
        } else {
          incorrectInfoView.setVisibility(View.GONE);
        }
        break;
    }
  }

  /**
   * Chooses between the list and an empty message sized per mode. For example, in history mode
   * with getHandleNum() of 0 the text becomes the "no handled" string, the layout takes
   * emptyViewFullHeight and the grid is hidden. Outside history mode the unhandled count drives
   * the same choice with the shorter height.
   */
  private void updateEmptyView() {
    if (carInfo == null)
      return;
    if (isHistory) {
      if (carInfo.getHandleNum() <= 0) {
        // 修改布局的高度
        emptyText.setText(R.string.violation_empty_handle);
        // The cast relies on the empty layout's parent being a LinearLayout in the activity
        // layout.
        LinearLayout.LayoutParams params =
            (LinearLayout.LayoutParams) emptyLayout.getLayoutParams();
        params.height = emptyViewFullHeight;
        emptyLayout.setLayoutParams(params);
        emptyLayout.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);

      } else {
        emptyLayout.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
      }
    } else {
      if (carInfo.getUnHandleNum() <= 0) {
        emptyText.setText(R.string.violation_empty_unhandle);
        // 修改布局的高度
        LinearLayout.LayoutParams params =
            (LinearLayout.LayoutParams) emptyLayout.getLayoutParams();
        params.height = emptyViewHeight;
        emptyLayout.setLayoutParams(params);
        emptyLayout.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);

      } else {
        emptyLayout.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
      }
    }

  }

  /**
   * In normal mode the pay button and its divider appear only when there are unhandled violations.
   * The history button is enabled only while the car info is valid.
   */
  private void updateBottomButtons() {
    if (carInfo == null)
      return;
    if (isHistory) {
      bottomLayout.setVisibility(View.GONE);
    } else {
      bottomLayout.setVisibility(View.VISIBLE);
      if (carInfo.getUnHandleNum() > 0) {
        payButton.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
      } else {
        payButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
      }
      historyButton.setEnabled(carInfo.isInfoValid());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }
  /**
   * Replaces the standard bar with a custom view that fills it. The back area finishes the
   * activity and the pay-explain area opens the web page.
   */
  @SuppressLint("InflateParams")
  @Override
  public void initCustomActionBar() {
    super.initCustomActionBar();

    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

    actionBarView = getLayoutInflater().inflate(R.layout.violation_query_custom_layout, null);
    ActionBar.LayoutParams params =
        new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT);
    actionBar.setCustomView(actionBarView, params);
    backText = (TextView) actionBarView.findViewById(R.id.tv_back);
    payExplainView = actionBarView.findViewById(R.id.rl_pay_explain);
    ViewParent parent = actionBarView.getParent();
    // A Toolbar parent adds its own padding and content insets. Zeroing both lets the custom view
    // reach the edges.
    if (parent instanceof Toolbar) {
      Toolbar parentToolBar = ((Toolbar) parent);
      parentToolBar.setPadding(0, 0, 0, 0);
      parentToolBar.setContentInsetsAbsolute(0, 0);
    }
    actionBarView.findViewById(R.id.rl_back).setOnClickListener(this);
    payExplainView.setOnClickListener(this);
    // The pay-explain view is hidden in both branches, though its click listener is still
    // attached.
    if (isHistory) {
      // 历史详情
      backText.setText(R.string.violation_histoty);
      payExplainView.setVisibility(View.GONE);
    } else {
      backText.setText(R.string.violation_activity_title);
      payExplainView.setVisibility(View.GONE);
    }
  }

  /**
   * 跳转到修改页面
   */
  private void openEditCarInfo() {
    Logger.debug(logTag, "reEditCarinfo");
    Intent intent = new Intent(CarInfoDetailNewActivity.this, AddCarInfoActivity.class);
    intent.putExtra("bundle_data_info", (Parcelable) carInfo);
    intent.putExtra("bundle_is_redit", true);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 1 is the only case handled in onActivityResult, where the edited car comes back
    // under "bundle_data_info".
    startActivityForResult(intent, 1);
  }

  /**
   * 跳转到网页显示支付说明
   */
  private void openPayExplain() {
    Intent intent = new Intent(this, WebActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("web_url", getString(R.string.violation_payment_url));
    intent.putExtra("title",
        getString(R.string.violation_car_user_info_pay_info_text));
    startActivity(intent);
  }

  /**
   * Dispatches every click by view id; ids without a case are ignored.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.history_bt_tv:
        // 查看历史违章记录
        openHistoryDetail();
        break;
      case R.id.pay_bt_tv:
        // 支付违章
        payViolations();
        break;
      case R.id.car_content_ly:
      case R.id.iv_edit_car:
        openEditCarInfo();
        break;
      case R.id.tv_violation_order_detail:
        // The tag is the violation id that bindItem boxes onto the order-detail view. A missing
        // tag or an id of 0 opens nothing.
        if (v.getTag() != null) {
          int orderId = (Integer) v.getTag();
          if (orderId != 0) {
            Intent intent = new Intent(this, ViolationOrderActiviyt.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("violation_id", orderId);
            startActivity(intent);
          }
        }
        break;
      case R.id.rl_back:
        finish();
        break;
      case R.id.rl_pay_explain:
        openPayExplain();
        break;
      default:
        break;
    }
  }

  /**
   * Checks the unhandled list again before opening payment and shows a toast when it is empty,
   * even though the pay button is only shown when getUnHandleNum() is positive.
   */
  private void payViolations() {
    if (!hasUnHandled()) {
      ToastUtil.showLongRes(R.string.order_pay_not_need);
    } else {
      Intent intent = new Intent(CarInfoDetailNewActivity.this, CarOwnerPayActivity.class);
      intent.putExtra("report_carinfo_data", (Parcelable) carInfo);
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
    }
  }

  private boolean hasUnHandled() {
    return !carInfo.getUnHandleList().isEmpty();
  }

  private void openHistoryDetail() {
    // Passes the same car to CarInfoDetailActivity with no history flag; the result of that screen
    // is not awaited.
    Intent intent = new Intent(CarInfoDetailNewActivity.this, CarInfoDetailActivity.class);
    intent.putExtra("bundle_data_info", (Parcelable) carInfo);
    startActivity(intent);
  }

  /**
   * Stored as the tag of both the row and its content layout. position is overwritten on every
   * bind, so it always reflects the row last drawn into the recycled view.
   */
  public static class ItemViewHolder {
    public int position;
    // 第一个孩子为空
    public View emptyLayout;
    // 非空
    public View contentLayout;
    /** 违章时间 */
    public TextView timeText;
    /** 违章省份地区点 */
    public TextView addressText;
    /** 违章行为 */
    public TextView reasonText;
    /** 罚金 */
    public TextView fineText;
    /** 扣分 */
    public TextView pointsText;
    /** 处理状态 */
    public TextView statusText;
    /** 超期罚金布局 */
    public View overFineLayout;
    public TextView overFineText;
    /** 订单详情 */
    public TextView orderDetailText;

  }
  /* 头部定义 */
  public static class HeadViewHolder {
    // 可处罚标志图标
    private ImageView payableIcon;
    // 可|不可处罚账目
    private TextView accountText;
    // 处理中账目
    private TextView handlingAccountText;
    // tips
    private TextView tipsText;
  }

  /**
   * Backs the grid with a filtered and sorted copy of the car's violations. It never reports zero
   * rows, because an empty list yields one placeholder row that bindItem draws as the empty
   * layout. Section headers are keyed by each row's payable value.
   */
  class ViolationAdapter extends BaseAdapter implements HeaderedListAdapter {
    /**
     * Cleared and refilled by updateList. It is never null, so the null checks in the count
     * methods cannot fire.
     */
    List<ViolationInfo> violationList = new ArrayList<>();

    @Override
    public Object getItem(int position) {
      return getViolation(position);
    }

    /**
     * A null list leaves the adapter empty. History mode keeps handled violations and normal mode
     * keeps unhandled ones, and both skip exception entries and entries already present by equals.
     * For example, [A handled, B unhandled, B again] in normal mode gives [B]. The result is then
     * sorted by ViolationInfo's natural order.
     */
    public void updateList(List<ViolationInfo> lists, boolean isHistory) {
      violationList.clear();
      if (lists != null) {
        if (isHistory) { // 历史违章记录
          for (ViolationInfo info : lists) {
            if (info.isHandled() && !violationList.contains(info) && !info.isException()) {
              violationList.add(info);
            }
          }
        } else { // 未处理违章记录
          for (ViolationInfo info : lists) {
            Logger.debug(
                logTag,
                "info = " + info.toString() + ", info.isHandled() = " + info.isHandled()
                    + ", violationList.contains(info) = " + violationList.contains(info)
                    + ", info.isException() = " + info.isException());
            if (!info.isHandled() && !violationList.contains(info) && !info.isException()) {
              violationList.add(info);
            }
          }
        }
        Collections.sort(violationList);
      }
    }

    @Override
    public int getCount() {
      // An empty list still reports 1, so the placeholder row is drawn.
      return violationList.isEmpty() ? 1 : violationList.size();
    }

    public ViolationInfo getViolation(int position) {
      // Returns null both for an empty list and for the placeholder position, which bindItem and
      // getHeaderView treat as "no violation".
      return violationList.isEmpty() || position >= violationList.size() ? null
          : violationList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ItemViewHolder holder;
      Logger.debug(logTag, "position=" + position);
      if (convertView == null) {
        holder = new ItemViewHolder();
        // Rows are inflated from the base context rather than the activity, unlike the header
        // views.
        convertView =
            View.inflate(CarInfoDetailNewActivity.this.getBaseContext(),
                R.layout.violation_list_new_item, null);
        holder.emptyLayout = convertView.findViewById(R.id.empty_layout);
        holder.contentLayout = convertView.findViewById(R.id.content_layout);
        holder.timeText = (TextView) convertView.findViewById(R.id.violation_time_tv);
        holder.addressText = (TextView) convertView.findViewById(R.id.violation_add_tv);
        holder.reasonText = (TextView) convertView.findViewById(R.id.violation_reason_tv);
        holder.fineText = (TextView) convertView.findViewById(R.id.violation_fine_tv);
        holder.pointsText = (TextView) convertView.findViewById(R.id.violation_point_tv);
        holder.statusText = (TextView) convertView.findViewById(R.id.handle_status_tv);
        holder.overFineLayout = convertView.findViewById(R.id.ll_over_fine);
        holder.overFineText = (TextView) convertView.findViewById(R.id.tv_violation_over_fine);
        holder.orderDetailText = (TextView) convertView.findViewById(R.id.tv_violation_order_detail);
        // The order-detail text is wired to the activity once at inflation; bindItem only updates
        // its tag and visibility.
        holder.orderDetailText.setOnClickListener(CarInfoDetailNewActivity.this);
        holder.contentLayout.setTag(holder);
        convertView.setTag(holder);
      } else {
        holder = (ItemViewHolder) convertView.getTag();
      }
      holder.position = position;
      bindItem(holder, getViolation(position));
      return convertView;
    }

    /**
     * A null info shows the empty layout and hides the content. Otherwise every field is rebound,
     * because the view may be recycled from another row.
     */
    private void bindItem(ItemViewHolder holder, ViolationInfo info) {
      if (info == null) {
        holder.emptyLayout.setVisibility(View.VISIBLE);
        holder.contentLayout.setVisibility(View.GONE);
      } else {
        holder.emptyLayout.setVisibility(View.GONE);
        holder.contentLayout.setVisibility(View.VISIBLE);
        holder.timeText.setText(info.violationTime);
        holder.addressText.setText(info.violationLocation);
        holder.reasonText.setText(info.violationBehavior);
        holder.fineText.setText(MessageFormat.format(
                getString(R.string.violation_fine_txt),
                // 罚金
                info.fine));
        holder.pointsText.setText(info.violationPoints + "");
        // 处理状态
        switch (info.handleStatus) {
          case 1:
            holder.statusText.setText(R.string.violation_handle_status_un_pay);
            break;
          case 2:
            holder.statusText.setText(R.string.violation_handle_status_payed);
            break;
          case 3:
            holder.statusText.setText(R.string.violation_handle_status_handling);
            break;
          case 5:
            holder.statusText.setText(R.string.violation_handle_status_handled);
            break;
          case 6:
            holder.statusText.setText(R.string.violation_handle_status_handle_faild);
            break;
          case 0:
          default:
            holder.statusText.setText(R.string.violation_handle_status_un_handle);
            break;
        }
        // 含有订单才显示订单详情
        if (info.hasOrder()) {
          holder.orderDetailText.setVisibility(View.VISIBLE);
        } else {
          holder.orderDetailText.setVisibility(View.GONE);
        }
        // The id is tagged even when the order link is hidden, so the tag always belongs to the
        // row's current violation.
        holder.orderDetailText.setTag(info.id);
        // 显示超期罚金
        if (info.payable == 0 && info.znj > 0) {
          holder.overFineLayout.setVisibility(View.VISIBLE);
          holder.overFineText.setText(MessageFormat.format(
                  getString(R.string.violation_fine_txt), info.znj));
        } else {
          holder.overFineLayout.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public long getHeaderId(int position) {
      // Positions past the list, including the placeholder row of an empty list, fall into section
      // 0.
      return position >= violationList.size() ? 0 : violationList.get(position).payable;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
      HeadViewHolder holder;
      if (convertView == null) {
        holder = new HeadViewHolder();
        convertView =
            View.inflate(CarInfoDetailNewActivity.this, R.layout.violation_list_view_head_layout,
                null);
        holder.payableIcon = (ImageView) convertView.findViewById(R.id.iv_payable);
        holder.accountText = (TextView) convertView.findViewById(R.id.tv_account);
        holder.handlingAccountText = (TextView) convertView.findViewById(R.id.tv_handling_account);
        holder.tipsText = (TextView) convertView.findViewById(R.id.tv_tips);
        convertView.setTag(holder);
      } else {
        holder = (HeadViewHolder) convertView.getTag();
      }
      // With no violation at this position, the header keeps whatever a recycled view last showed,
      // or the layout defaults.
      if (getViolation(position) != null) {
        // 可处罚icon
        int payable = getViolation(position).payable;
        holder.payableIcon.setImageResource(getPayIconRes(payable));
        // 可处罚数量
        holder.accountText.setText(buildPayCountSpan(payable));
        if (payable == 1) {
          // 处理中数量
          holder.handlingAccountText.setVisibility(View.VISIBLE);
          holder.handlingAccountText.setText(getHandlingCountText());
        } else {
          holder.handlingAccountText.setVisibility(View.GONE);
        }
        holder.tipsText.setText(getPayTipText(payable));
      }

      return convertView;
    }

    /**
     * Only payable 0 gets the "disabled" tip; 1 and any other value get the "enabled" tip.
     */
    private String getPayTipText(int payable) {
      String str = null;
      switch (payable) {
        case 0:
          str = getString(R.string.violation_pay_disable_tip_txt);
          break;
        case 1:
          str = getString(R.string.violation_pay_enable_tip_txt);
          break;
        default:
          str = getString(R.string.violation_pay_enable_tip_txt);
          break;
      }
      return str;
    }

    /**
     * Formats the payable or non-payable count into its template and colours in red the first
     * place where the count's digits appear. For example, with 3 payable rows the first "3" in the
     * formatted text is coloured. The default case formats the payable text with no colour span.
     */
    private SpannableStringBuilder buildPayCountSpan(int payable) {
      SpannableStringBuilder spanString = null;
      String format = null;
      String number = null;
      switch (payable) {
        case 0:
          format =
              MessageFormat.format(getString(R.string.violation_pay_disable_num), countUnpayable());
          number = countUnpayable() + "";
          spanString = new SpannableStringBuilder(format);
          spanString.setSpan(
              new ForegroundColorSpan(getResources().getColor(R.color.comm_text_color_red)),
              format.indexOf(number), format.indexOf(number) + number.length(),
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          break;
        case 1:
          format =
              MessageFormat.format(getString(R.string.violation_pay_enable_num), countPayable());
          number = countPayable() + "";
          spanString = new SpannableStringBuilder(format);
          spanString.setSpan(
              new ForegroundColorSpan(getResources().getColor(R.color.comm_text_color_red)),
              format.indexOf(number), format.indexOf(number) + number.length(),
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          break;
        default:
          format =
              MessageFormat.format(getString(R.string.violation_pay_enable_num), countPayable());
          spanString = new SpannableStringBuilder(format);
          break;
      }
      return spanString;
    }

    /**
     * Only payable 0 gets the disabled icon; every other value keeps the enabled one.
     */
    private int getPayIconRes(int payable) {
      int resId = R.drawable.violation_pay_enable_icon;
      switch (payable) {
        case 0:
          resId = R.drawable.violation_pay_disable_icon;
          break;

        default:
          break;
      }
      return resId;
    }

    /**
     * 处理中数量显示
     */
    private String getHandlingCountText() {
      return MessageFormat.format(getString(R.string.violation_handling_num), countHandling());
    }

    /**
     * 可处理的违章数量
     */
    public int countPayable() {
      if (violationList == null || violationList.isEmpty())
        return 0;
      int num = 0;
      for (ViolationInfo info : violationList) {
        if (info.payable == 1)
          num++;
      }
      return num;
    }

    /**
     * 不可处理的违章数量
     */
    public int countUnpayable() {
      if (violationList == null || violationList.isEmpty())
        return 0;
      int num = 0;
      for (ViolationInfo info : violationList) {
        if (info.payable == 0)
          num++;
      }
      return num;
    }

    /**
     * 处理中数量
     */
    public int countHandling() {
      if (violationList == null || violationList.isEmpty())
        return 0;
      int num = 0;
      for (ViolationInfo info : violationList) {
        if (info.payable == 1 && info.handleStatus == 3)
          num++;
      }
      return num;
    }
  }

  /**
   * Only a RESULT_OK reply with data to request 1 and a non-null car triggers a refresh. The
   * header, empty view and buttons are rebound first, and then the adapter list is rebuilt from
   * the possibly replaced carInfo.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK && data != null) {
      switch (requestCode) {
        case 1:
          CarInfo responseCarInfo = data.getParcelableExtra("bundle_data_info");
          if (responseCarInfo != null) {
            CarInfo mManagerCarInfo = reportManager.findCarInfo(responseCarInfo);
            if (mManagerCarInfo != null) {
              carInfo = mManagerCarInfo;
            }
            // 绑定车辆数据
            bindCarInfo();
            // 判断内容是否为空
            updateEmptyView();
            // 判断是否显示底部按钮
            updateBottomButtons();
            adapter.notifyDataSetInvalidated();
            adapter.updateList(carInfo.violationInfoList, isHistory);
            adapter.notifyDataSetChanged();
          }
          break;

        default:
          break;
      }
    }
  }

  @Override
  protected boolean isDeviceConnectionRequired() {
    // Tells the base activity that this screen does not need a device connection.
    return false;
  }

  @Override
  protected void onNetworkChanged(boolean connected) {
  }

  @Override
  public boolean onMessage(int what, Object arg2) {
    return false;
  }

  /**
   * Every close, including the custom back area and the system back key, which calls finish by
   * default, reports RESULT_OK. The reply is the launching intent with "bundle_data_info" replaced
   * by the current carInfo, which may be a car edited here.
   */
  @Override
  public void finish() {
    Intent intent = getIntent();
    intent.putExtra("bundle_data_info", (Parcelable) carInfo);
    this.setResult(Activity.RESULT_OK, intent);
    super.finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clears the static reference so it no longer holds this destroyed instance.
    activity = null;
  }
}
