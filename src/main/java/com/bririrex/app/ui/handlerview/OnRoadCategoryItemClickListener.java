/*
 * Routes taps on an on-road feed row to the matching action, chosen by the clicked view's id. Most
 * branches read a ViewHolder from the clicked view's tag and use its position to index
 * categoryView.fragList, so tags and list must agree when a click arrives. Detail, pager, travel
 * and report screens start from parentFragment when it is set and from the activity otherwise, so
 * the result goes back to whichever owns the view. Favourite, delete and share work is handed back
 * to OnRoadCategoryView, and some branches read or change its fragList, adapter and detailOpening
 * flag.
 */
package com.bririrex.app.ui.handlerview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.activity.OnRoadReportActivity;
import com.bririrex.app.ui.activity.OnroadImagesPagerActivity;
import com.bririrex.app.ui.activity.OnroadTravelDetailActivity;
import com.bririrex.app.ui.activity.PersonalHomePageActivity;
import com.bririrex.app.ui.activity.TraceDetailActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.handlerview.OnRoadCategoryView.ViewHolder;
import com.bririrex.app.ui.helper.LoginGate;
import com.bririrex.app.ui.helper.LoginGate.LoginCallback;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.third.roadeyes.activity.UserInfoActivityRE;
import com.bririrex.app.ui.widget.VNetworkImageView;

import java.util.ArrayList;
import java.util.List;

    /**
     * Keeps no state besides categoryView, so one instance can serve every row of the view.
     */
    class OnRoadCategoryItemClickListener implements View.OnClickListener {
        final OnRoadCategoryView categoryView;

        OnRoadCategoryItemClickListener(OnRoadCategoryView categoryView) {
            this.categoryView = categoryView;
        }

        @Override
        public void onClick(View v) {
            // Ids not listed here fall through to default and do nothing.
            switch (v.getId()) {
                // A tap on the comment area and a tap on the whole row open the same detail
                // screen, both with false as the second argument.
                case R.id.comment_area: {
                    //点击评论到详情, 到详情
                    categoryView.openDetail(v, false);
                    break;
                }
                case R.id.root: {
                    //到详情
                    categoryView.openDetail(v, false);
                    break;
                }

                case R.id.img_track_thumb: {
                    //只有轨迹图片点击
                    ViewHolder h = (ViewHolder) v.getTag(R.id.glide_image_holder);
                    // The viewed count is refreshed before the track check, so it is updated even
                    // when the row has no track and nothing opens.
                    categoryView.refreshViewedCount(h);

                    Resfrag frag = categoryView.fragList.get(h.position);
                    // Only rows that have a track open TraceDetailActivity; without one, the tap
                    // only updates the viewed count.
                    if (null != frag.track) {
                        Intent intent = new Intent(categoryView.getContext(), TraceDetailActivity.class);
                        intent.putExtra("from_which_activity", "OnRoadCategoryView");
                        intent.putExtra("extra_resfrag", (Parcelable) frag);
                        // SINGLE_TOP reuses the trace screen if it is already on top instead of
                        // stacking a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (null == categoryView.parentFragment) {
                            categoryView.activity.startActivity(intent);
                        } else {
                            categoryView.parentFragment.startActivity(intent);
                        }
                    }
                    break;
                }
                case R.id.cover_img: {
                    //旅拍图片点击
                    ViewHolder h =  (ViewHolder) v.getTag(R.id.glide_image_holder);
                    categoryView.refreshViewedCount(h);

                    final Resfrag frag = categoryView.fragList.get(h.position);
                    // Returns when resobjs is null, or when it is empty and there is no track; an
                    // empty list with a track still opens the pager, showing only the track
                    // thumbnail.
                    if (frag.resobjs == null || (frag.resobjs.size() <= 0 && frag.track == null)) {
                        return;
                    }
                    // A second launch is blocked while detailOpening is set; in this branch the
                    // flag is raised and lowered around the same synchronous start call.
                    if (categoryView.detailOpening)
                        return;

                    categoryView.detailOpening = true;

                    Intent intent = new Intent(categoryView.activity, OnroadImagesPagerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // loadFlags of the clicked image is passed as the start index into the image
                    // list.
                    intent.putExtra("img_pos", ((VNetworkImageView) v).loadFlags);
                    // Rows with more than one image pass the grid cell size as the pager's image
                    // cache size, and single-image rows pass the content size.
                    if (frag.resobjs.size() > 1) {
                        intent.putExtra("extra_image_cache_width", categoryView.gridWidth);
                        intent.putExtra("extra_image_cache_height", categoryView.gridHeight);
                    } else {
                        intent.putExtra("extra_image_cache_width", categoryView.contentWidth);
                        intent.putExtra("extra_image_cache_height", categoryView.contentHeight);
                    }
                    if (frag.track!=null) {
                        // the track thumbnail is shown as the first image
                        List<ResObj> imageList = new ArrayList<ResObj>();
                        // Builds an extra ResObj for the track thumbnail: a URL goes into
                        // remotePath, and any other value is stored as a local path.
                        ResObj trackImage = new ResObj();
                        if (StringUtils.isUrl(frag.track.thumbUrl)) {
                            trackImage.remotePath = frag.track.thumbUrl;
                        } else {
                            trackImage.localPath = frag.track.thumbUrl;
                        }
                        trackImage.name = FileUtils.getFileName(frag.track.thumbUrl);
                        trackImage.type = 4;
                        trackImage.location = frag.track.getLocationAll(false);
                        trackImage.createTime = frag.track.createTime;
                        imageList.add(trackImage);
                        imageList.addAll(frag.resobjs);
                        // The thumbnail is put at index 0, so the start index moves up by one; for
                        // example, loadFlags 2 on the tapped image gives pager index 3.
                        intent.putExtra("img_pos", ((VNetworkImageView) v).loadFlags+1);
                        // The cast holds because imageList is built as an ArrayList just above.
                        intent.putParcelableArrayListExtra("imgs_extr", (ArrayList<? extends Parcelable>) imageList);
                    }else{
                        intent.putParcelableArrayListExtra("imgs_extr", (ArrayList<? extends Parcelable>) frag.resobjs);
                    }
                    if (null == categoryView.parentFragment) {
                        // Uses the same request code 14 as the report launch in the more-menu
                        // branch.
                        categoryView.activity.startActivityForResult(intent, 14);
                    } else {
                        categoryView.parentFragment.startActivityForResult(intent, 14);
                    }
                    categoryView.detailOpening = false;
                    break;
                }
                case R.id.more_btn: {
                    // The more button keeps its holder as the plain view tag, not under the glide
                    // key.
                    final ViewHolder tag = (ViewHolder) v.getTag();
                    final Resfrag resfrag = categoryView.fragList.get(tag.position);
                    User curUser = SdkCore.getInstance().userMgr.getCurrentUser();
                    final String menuStr[];
                    // The owner of the frag or an admin gets a third Delete entry, but only while
                    // logged on; everyone else gets two entries. The first entry reads unfave or
                    // fave depending on enshrineByMe.
                    if (curUser != null
                            && (resfrag.user != null && resfrag.user.id == curUser.id || SdkCore.getInstance().userMgr.isAdmin(
                            curUser))
                            && curUser.isLogon) {
                        if (resfrag.enshrineByMe) {
                            menuStr = new String[]{categoryView.getString(R.string.comm_btn_unfave),
                                    categoryView.getString(R.string.comm_btn_report),
                                    categoryView.getString(R.string.comm_btn_delete)};
                        } else {
                            menuStr = new String[]{categoryView.getString(R.string.comm_btn_fave),
                                    categoryView.getString(R.string.comm_btn_report),
                                    categoryView.getString(R.string.comm_btn_delete)};
                        }
                    } else {
                        if (resfrag.enshrineByMe) {
                            menuStr = new String[]{categoryView.getString(R.string.comm_btn_unfave),
                                    categoryView.getString(R.string.comm_btn_report)};
                        } else {
                            menuStr = new String[]{categoryView.getString(R.string.comm_btn_fave),
                                    categoryView.getString(R.string.comm_btn_report)};
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(categoryView.activity);
                    // The handler uses the menu index: 0 is the fave toggle, 1 is report, and 2 is
                    // delete, which only exists in the three-entry menu.
                    builder.setItems(menuStr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The chosen action waits until the login gate calls back, and dialog
                            // and which are captured as finals for that callback.
                            LoginGate.requireLogin(categoryView.getActivity(), new LoginCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    handleMenuItem(dialog,which);
                                }
                            });
                        }
                        public void handleMenuItem(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    //收藏或取消收藏
                                    categoryView.performEnshrine(resfrag, tag, tag.position);
                                    break;
                                }
                                case 1: {
                                    //举报
                                    Intent intent = new Intent(categoryView.getActivity(), OnRoadReportActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("key_story_id", resfrag.id);
                                    // Request code 14 rebinds the shown rows when the report returns.
                                    if (null == categoryView.parentFragment) {
                                        categoryView.activity.startActivityForResult(intent, 14);
                                    } else {
                                        categoryView.parentFragment.startActivityForResult(intent, 14);
                                    }
                                    break;
                                }
                                case 2: {
                                    // The dialog here only routes the choice; the confirmation and
                                    // the delete itself are left to confirmDelete.
                                    categoryView.confirmDelete(resfrag);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    });
                    builder.show();
                    break;
                }
                case R.id.user_avatar: {
                    final ViewHolder tag = (ViewHolder) v.getTag();
                    Resfrag frag = categoryView.fragList.get(tag.position);
                    User user = frag.user;
                    // A frag with no user opens nothing.
                    if (user != null) {
                        Intent intent;
                        // Roadeyes builds open UserInfoActivityRE, and other builds open
                        // PersonalHomePageActivity, which also gets the user as show_user. Both
                        // screens receive extra_user and are always started from the activity,
                        // never from the fragment.
                        if (GlobalConfig.isRoadeyes()) {
                            intent = new Intent(categoryView.getActivity(), UserInfoActivityRE.class);
                        } else {
                            intent = new Intent(categoryView.getActivity(), PersonalHomePageActivity.class);
                            intent.putExtra("show_user", (Parcelable) user);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("extra_user", (Parcelable) user);
                        categoryView.getActivity().startActivity(intent);
                    }
                    break;
                }
                case R.id.web_url_layout: {
                    // The tag on this layout is the Resfrag itself, not a ViewHolder, so no
                    // fragList lookup is needed.
                    Resfrag frag = (Resfrag) v.getTag();
                    Intent intent = new Intent(categoryView.getActivity(), WebActivity.class);
                    // CLEAR_TOP finishes any activities above an existing WebActivity in the task
                    // and hands this intent to it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("web_url", frag.adLink);
                    intent.putExtra("title", "");
                    categoryView.context.startActivity(intent);
                    break;
                }
                case R.id.fav_area: {
                    final ViewHolder tag = (ViewHolder) v.getTag();
                    Resfrag ins = categoryView.fragList.get(tag.position);
                    categoryView.toggleFav(ins, tag, tag.position);
                    break;
                }
                case R.id.share_area: {
                    final ViewHolder tag = (ViewHolder) v.getTag();
                    final Resfrag insshare = categoryView.fragList.get(tag.position);
                    // loader.show reports back through the Converter with a Boolean. When it is
                    // false, the frag is removed from fragList and the svr_res_miss_err toast is
                    // shown.
                    categoryView.loader.show(insshare, v, new Converter() {
                        @Override
                        public Object convert(Object obj) {
                            if (!((Boolean) obj)) {
                                // Uses the same invalidate, remove and notify order as the
                                // enshrine callback uses for a missing frag.
                                categoryView.adapter.notifyDataSetInvalidated();
                                categoryView.fragList.remove(insshare);
                                categoryView.adapter.notifyDataSetChanged();
                                ToastUtil.showLongRes(R.string.svr_res_miss_err);
                            }
                            return null;
                        }
                    });
                    break;
                }
                case R.id.enshrine_area: {
                    //点赞
                    final ViewHolder tag = (ViewHolder) v.getTag();
                    final Resfrag resfrag = categoryView.fragList.get(tag.position);
                    // Tapping the like area goes through the same performEnshrine call as menu
                    // entry 0.
                    categoryView.performEnshrine(resfrag, tag, tag.position);
                    break;
                }
                case R.id.travel_title_link: {
                    // Returns while detailOpening is set and sets it before launching; unlike the
                    // image branch, this branch does not reset it.
                    if (categoryView.detailOpening) {
                        return;
                    }
                    categoryView.detailOpening = true;
                    final ViewHolder tag = (ViewHolder) v.getTag();
                    Resfrag frag = categoryView.fragList.get(tag.position);
                    Intent intent = new Intent(categoryView.activity, OnroadTravelDetailActivity.class);
                    intent.putExtra("extra_resfrag", (Parcelable) frag);
                    intent.putExtra("extra_image_cache_width", categoryView.contentWidth);
                    intent.putExtra("extra_image_cache_height", categoryView.contentHeight);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (null == categoryView.parentFragment) {
                        // Request code 5 keeps a return from the travel detail apart from the
                        // code-14 returns.
                        categoryView.activity.startActivityForResult(intent, 5);
                    } else {
                        categoryView.parentFragment.startActivityForResult(intent, 5);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
