/*
 * Presents a grid of share options in a popup and, after a login check, opens the screen matching
 * the tapped option. The option list depends on locale and configuration, so it is built by
 * getShareList. It is rebuilt whenever message 720897 arrives through the registration made in the
 * constructor, and onDestroy removes that registration. Opening the popup staggers a slide-in
 * animation of the grid cells and tints the activity theme. Closing it restores the theme color.
 */
package com.bririrex.app.ui.handlerview;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.service.MsgListener;
import com.bririrex.app.sdk.service.locale.LocaleFeatures;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.CreatEventActivity;
import com.bririrex.app.ui.activity.MyJourneyActivity;
import com.bririrex.app.ui.activity.SharingExposureSelectActivity;
import com.bririrex.app.ui.activity.SharingImageSelectActivity;
import com.bririrex.app.ui.activity.SharingVedioSelectActivity;
import com.bririrex.app.ui.activity.VerfyPhoneActivity;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.widget.dialog.PopupDialog;
import com.bririrex.app.ui.widget.anim.SpringEvaluator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 分享
 */
public class ShareHandler extends AbsHandlerView implements MsgListener {

  /**
   * Static and shared by all instances; each constructor and each 720897 message replaces it, while
   * openShareType indexes into the adapter's own list.
   */
  private static ArrayList<ShareType> shareTypes;

  private View rootView;
  private GridView shareGridView;
  private ShareAdapter shareAdapter;
  private PopupDialog dialog;
  private ImageView cancelButton;
  private Activity activity;
  /**
   * Created on the constructing thread, whose looper then runs the delayed per-item animation
   * steps.
   */
  private Handler handler = new Handler();;

  public ShareHandler(Activity activity) {
    super(activity);

    // Subscribes this handler to message 720897, which rebuilds the share list in onMessage;
    // onDestroy undoes it with unregisterAll.
    SdkCore.getInstance().deviceMgr.register(720897, this);
    this.activity = activity;
    shareTypes = getShareList();
    // 必须先加载view对象
    rootView = View.inflate(activity, R.layout.onroad_share_handler, null);
    shareGridView = (GridView) rootView.findViewById(R.id.share_gridview);
    cancelButton = (ImageView) rootView.findViewById(R.id.cancle_btn);
    dialog = new PopupDialog(activity, rootView);
    dialog.applyBackground(true);

    // Position 0 starts as selectedPosition, so only the first option's icon is drawn enabled.
    shareAdapter = new ShareAdapter(shareTypes, 0);
    shareGridView.setAdapter(shareAdapter);
    bindClickListeners();
  }

  public void bindClickListeners() {
    cancelButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismissDialog();

      }
    });

    rootView.findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismissDialog();
      }
    });
  }

  /**
   * The dialog itself is shown by animateItemsIn through showDelayed; the theme tint set here is
   * reset in dismissDialog.
   */
  public void showDialog() {
    animateItemsIn(shareGridView);
    ((AbsActionbarActivity) activity).setThemeColor(R.color.white_alpha59);
  }

  public boolean isDialogShowing() {
    return dialog.isShowing();
  }

  /**
   * Every exit path (cancel button, tap on the root view, or an opened option) comes through here,
   * so the theme color is always restored.
   */
  public void dismissDialog() {

    dialog.dismiss();
    ((AbsActionbarActivity) activity).setThemeColor(R.color.comm_theme_color);
  }

  @Override
  public void getView2() {

  }

  @Override
  public void onDestroy() {
    // Drops every message registration of this handler, including the one for 720897.
    SdkCore.getInstance().deviceMgr.unregisterAll(this);
  }

  /**
   * Returns null if selectedPosition is outside the current list.
   */
  public ShareType getSelectType() {
    return shareAdapter.getShareType(shareAdapter.selectedPosition);
  }

  public static class ShareType {
    public int type;
    public int titleId;
    public int imageId;

    ShareType(int type, int titleId, int imageId) {
      super();
      this.type = type;
      this.titleId = titleId;
      this.imageId = imageId;
    }

    @Override
    public String toString() {
      return "VType [typeStringId=" + titleId + ", typeImageId=" + imageId + "]";
    }
  }

  /**
   * Its list reference is replaced by setShareTypes when the option set is rebuilt.
   */
  public class ShareAdapter extends BaseAdapter implements View.OnClickListener {
    List<ShareType> shareTypes;
    int selectedPosition;
    HashSet<ShareViewHolder> viewHolders = new HashSet<ShareViewHolder>();

    public ShareAdapter(List shareTypes, int selectedPosition) {
      super();
      this.shareTypes = shareTypes;
      this.selectedPosition = selectedPosition;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the grid to redraw.
     */
    public void setShareTypes(List shareTypes) {
      this.shareTypes = shareTypes;
    }

    /**
     * The final view is captured so the login callback can later read its tag and position. When
     * shareFromActivity returns false the popup closes at once; otherwise closing is left to the
     * callback.
     */
    @Override
    public void onClick(final View v) {
      LoginGate.LoginCallback callback = new LoginGate.LoginCallback() {
        @Override
        public void onResult(boolean ret) {
          // The result flag is not read; a locked account shows a toast (with the remaining lock
          // time when one is given) and closes the popup instead of opening anything.
          if (SdkCore.getInstance().userMgr.isUserLocked()) {
            if (!StringUtils.isEmpty(SdkCore.getInstance().userMgr.getLockRemainTime())) {
              ToastUtil.showLong(MessageFormat.format(getString(R.string.limt_error_tip), SdkCore.getInstance().userMgr.getLockRemainTime()));
            } else {
              ToastUtil.showLongRes(R.string.account_share_commit_limt_error);
            }
            dismissDialog();
          } else {
            openShareType(v);
          }
        }
      };
      if (!ShareUtils.shareFromActivity(activity, callback)) {
        dismissDialog();
      }
    }

    public void openShareType(View v) {
      ShareViewHolder holder = (ShareViewHolder) v.getTag();
      int position = holder.position;
      // Branches on the stored type rather than on position, because optional entries may be
      // absent. Without the track entry, position 2 holds type 3.
      switch (shareTypes.get(position).type) {
        case 0:
          Intent intent = new Intent(activity, SharingImageSelectActivity.class);
          intent.putExtra("select_inter_editpage", true);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          activity.startActivity(intent);
          break;
        case 1:
          intent = new Intent(activity, SharingVedioSelectActivity.class);
          intent.putExtra("select_inter_editpage", true);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("extra_video_share", true);
          activity.startActivity(intent);
          break;
        case 2:
          // Clears any previously selected track before the journey list opens from the share
          // flow.
          SdkCore.getInstance().motionTrackManager.setSelectedTrack(null);
          Intent traceList = new Intent(activity, MyJourneyActivity.class);
          traceList.putExtra("IS_JUMP_FROM_SHARE", true);
          activity.startActivity(traceList);
          break;
        case 3:
          intent = new Intent(activity, SharingExposureSelectActivity.class);
          intent.putExtra("select_inter_editpage", true);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          activity.startActivity(intent);
          break;
        case 4:
          // Opens event creation only when the user has a non-empty temporary contact, otherwise
          // phone verification first.
          if (hasTemporaryContact()) {
            startCreateEventActivity();
          } else {
            startVerifyPhoneActivity();
          }
          break;
        default:
          break;
      }
      // Runs for every type, including unknown ones, so the popup always closes after a tap that
      // reaches here.
      dismissDialog();
    }

    @Override
    public int getCount() {
      return null == shareTypes ? 0 : shareTypes.size();
    }

    @Override
    public Object getItem(int i) {
      return getShareType(i);
    }

    public ShareType getShareType(int i) {
      return (null != shareTypes && i >= 0 && shareTypes.size() > i ? shareTypes.get(i) : null);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
      View view = convertView;
      ShareViewHolder holder = null;
      if (view == null) {
        holder = new ShareViewHolder();
        holder.rootView = View.inflate(context, R.layout.item_share_layout, null);
        holder.titleText = (TextView) holder.rootView.findViewById(R.id.txt_type_item);
        holder.iconView = (ImageView) holder.rootView.findViewById(R.id.img_type_item);
        view = holder.rootView;
        view.setTag(holder);
        view.setOnClickListener(this);
        viewHolders.add(holder);
      } else {
        holder = (ShareViewHolder) view.getTag();
      }
      // The stored position is what openShareType reads back from the tag after a click.
      holder.position = i;
      if (i == selectedPosition) {
        holder.iconView.setEnabled(true);
      } else {
        holder.iconView.setEnabled(false);
      }

      // getShareType cannot return null here, since the grid only asks for positions below
      // getCount.
      holder.titleText.setText(getShareType(i).titleId);
      holder.iconView.setImageResource(getShareType(i).imageId);
      return view;
    }

    class ShareViewHolder {
      View rootView;
      TextView titleText;
      ImageView iconView;
      int position;
    }
  }

  @Override
  public boolean onMessage(int msgId, Object obj) {
    switch (msgId) {
      case 720897:
        shareTypes = getShareList();
        shareAdapter.setShareTypes(shareTypes);
        shareAdapter.notifyDataSetChanged();
        break;
      default:
        break;
    }
    // Always returns false, whichever message arrives.
    return false;
  }

  private void startCreateEventActivity() {
    Intent intent = new Intent(activity, CreatEventActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    activity.startActivity(intent);
  }

  /**
   * Picture and video entries are always present; track, exposure report and event entries are
   * added only when their checks pass, in the order 0 to 4.
   */
  private static ArrayList<ShareType> getShareList() {
    ArrayList<ShareType> shareList = new ArrayList<ShareType>();
    shareList.add(new ShareType(0, R.string.share_picture_title, R.drawable.onroad_share_pic));
    shareList.add(new ShareType(1, R.string.share_video_title, R.drawable.onroad_share_video));
    if (LocaleFeatures.isTrackShareAvailable(null)) {
      shareList.add(new ShareType(2, R.string.share_trace_title, R.drawable.onroad_share_track));
    }
    if (LocaleFeatures.isReportAvailable(null)) {
      shareList.add(new ShareType(3, R.string.share_exposure_title, R.drawable.onroad_share_report));
    }
    if (GlobalConfig.isLocaleCheckNoop()) {
      shareList.add(new ShareType(4, R.string.create_active, R.drawable.onroad_share_active));
    }
    return shareList;
  }

  @Override
  public void onCreate(Bundle savedInstState) {

  }

  @Override
  public void onStop() {

  }

  private void animateItemsIn(final ViewGroup container) {
    dialog.showDelayed();
    // Posting defers the loop until the grid has laid out its children, so getChildCount reflects
    // the visible cells.
    container.post(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < container.getChildCount(); i++) {
          final View childAt = container.getChildAt(i);
          // Skips a child with the cancel button's id so it is not hidden or animated.
          if (childAt.getId() == R.id.cancle_btn) {
            continue;
          }
          // Hidden first so the cell does not flash in its final spot before its delayed slide
          // begins.
          childAt.setVisibility(View.INVISIBLE);
          final int j = i;
          // Each cell starts 50 ms after the previous one: the fifth child (i = 4) starts after
          // 200 ms. It then slides from 600 px below to its place over 300 ms, with the spring
          // evaluator shaping the motion.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              childAt.setVisibility(View.VISIBLE);

              final ObjectAnimator anim = ObjectAnimator.ofFloat(childAt, "translationY",
                new float[] {600, 0});
              anim.setDuration(300);
              SpringEvaluator translationYEvaluator = new SpringEvaluator();
              translationYEvaluator.setDuration(150);
              anim.setEvaluator(translationYEvaluator);
              anim.start();
            }
          }, 50 * j);

        }
      }
    });
  }

  /**
   * 反馈是否有临时联系方式
   */
  private boolean hasTemporaryContact() {
    return !StringUtils.isEmpty(SdkCore.getInstance().userMgr.getUser().getTemporaryContact());
  }

  private void startVerifyPhoneActivity() {
    Intent intent = new Intent(activity, VerfyPhoneActivity.class);
    // Flag value 47 tells the verification screen how it was started; its meaning is defined by
    // that activity.
    intent.putExtra("extra_start_flag", 47);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    activity.startActivity(intent);
  }
}
