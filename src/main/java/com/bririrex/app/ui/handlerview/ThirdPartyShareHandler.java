/*
 * Shows a share menu for a Resfrag, or for an EventInfo with its Resfrag, and sends the chosen
 * item to a third-party share channel. The first call to show or showEvent builds the popup and
 * three parallel tables: a position-to-platform map, title resources and icon resources. Later
 * calls reuse them, dismiss any open popup and store the new target. A tap on an item runs an
 * existence check in the background, reports the result to the Converter, then builds title,
 * description and link and calls the static share, which records statistics and dispatches by
 * platform.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.fennera.gazer.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.paiyouq.model.EventInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.report.model.ReportTypeCode;
import com.bririrex.app.sdk.bz.report.model.TrafficEvent;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.callback.Converter;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.ui.helper.AppInitializer;
import com.bririrex.app.ui.helper.ShareUtils;
import com.bririrex.app.ui.helper.ToastUtil;
import com.bririrex.app.ui.share.FacebookManager;
import com.bririrex.app.ui.share.SharePlatform;
import com.bririrex.app.ui.share.TwitterManager;
import com.bririrex.app.ui.share.WhatsAppShare;
import com.bririrex.app.ui.widget.ItemMenuPopup;
import com.bririrex.app.ui.widget.SharePopup;

import java.text.MessageFormat;
import java.util.HashMap;

public class ThirdPartyShareHandler extends AbsViewWrapper {

    /**
     * Typed as Object so showPlatforms and hideShare can drive either a SharePopup or an
     * ItemMenuPopup; this class only ever creates a SharePopup. Its being null marks that the
     * tables below are not built yet.
     */
    private Object shareView;
    /**
     * Entry i of titleResIds, iconResIds and key i of platformMap describe the same menu item, so
     * any change must keep all three aligned and of equal length.
     */
    private int[] titleResIds;
    private int[] iconResIds;
    /**
     * Keyed by the adapter position passed to onItemClick, which is how a tap is turned into a
     * platform.
     */
    private HashMap<Integer, SharePlatform> platformMap;
    private Resfrag resfrag;
    /**
     * Set only by showEvent and cleared by show; when non-null its web link replaces the Resfrag's
     * link in the shared content.
     */
    private EventInfo eventInfo;
    /**
     * Told of the check result on each tap; when null, the tap skips the existence check and
     * counts as allowed.
     */
    private Converter listener;


    public ThirdPartyShareHandler(Context context, View parent) {
        super(context, parent);
    }

    /**
     * Same as the four-argument show with isRest false.
     */
    public void show(Resfrag resfrag, View parent, Converter listener) {
        show(resfrag, parent, listener, false);
    }
    /**
     * Returns silently on a null Resfrag, on data that fails isDataOk, or on a null parent view.
     */
    public void show(Resfrag resfrag, View parent, Converter listener, boolean isRest) {
        if (resfrag == null) {
            return;
        }
        if (!resfrag.isDataOk() || parent == null) {
            return;
        }

        // The tables are built once per handler, chosen by GlobalConfig.overseas at that moment;
        // later calls keep them even if the flag changes.
        if (shareView == null) {
            platformMap = new HashMap<>();

            if (GlobalConfig.overseas) {
                shareView = new SharePopup();
                platformMap.put(0, SharePlatform.Facebook);
                platformMap.put(1, SharePlatform.Twitter);
                platformMap.put(2, SharePlatform.WhatsApp);
                platformMap.put(3, SharePlatform.WeChat_Friend);
                platformMap.put(4, SharePlatform.WeChat);

                platformMap.put(5, SharePlatform.OsCopy);

                titleResIds = new int[] { R.string.onroad_share_facebook, R.string.onroad_share_twitter,
                                          R.string.onroad_share_whatsapp, R.string.onroad_share_wechat_frient,
                                          R.string.onroad_share_wechat_quan, R.string.onroad_share_link };
                iconResIds = new int[] { R.drawable.onroad_share_facebook, R.drawable.onroad_share_twitter,
                                         R.drawable.onroad_share_whatsapp, R.drawable.wx_frient_menu,
                                         R.drawable.share_moments_menu, R.drawable.icon_share_copy_link };

            } else {
                shareView = new SharePopup();
                platformMap.put(0, SharePlatform.WeChat_Friend);
                platformMap.put(1, SharePlatform.WeChat);
                platformMap.put(2, SharePlatform.WeiBo);
                platformMap.put(3, SharePlatform.QQ);
                platformMap.put(4, SharePlatform.OsCopy);

                titleResIds = new int[] { R.string.onroad_share_wechat_frient, R.string.onroad_share_wechat_quan,
                                          R.string.onroad_share_sinaweibo, R.string.share_qq, R.string.onroad_share_link };
                iconResIds = new int[] { R.drawable.icon_share_weixin, R.drawable.icon_share_weixinquan,
                                         R.drawable.icon_share_weibo, R.drawable.icon_share_qq, R.drawable.icon_share_copy_link };
            }

        } else {
            // A handler already built closes its current popup before reopening it with the new
            // target.
            hideShare();
        }

        // Cleared so a tap after this call shares the Resfrag's own link and not a link left by an
        // earlier showEvent.
        this.eventInfo = null;
        this.resfrag = resfrag;
        this.listener = listener;

        showPlatforms(parent, isRest);
    }
    /**
     * Like show, but shares the event's Resfrag and link. With isOpenAlbum on the non-overseas
     * path, only the two WeChat entries appear. Because the tables are built only once, the first
     * call fixes which list later calls get.
     */
    public void showEvent(EventInfo eventInfo, View parent, Converter listener, boolean isRest, boolean isOpenAlbum) {
        if (eventInfo == null) {
            return;
        }
        Resfrag resfrag = eventInfo.resfrag;
        if (resfrag == null) {
            return;
        }
        if (!resfrag.isDataOk() || parent == null) {
            return;
        }
        if (shareView == null) {
            platformMap = new HashMap<>();
            if (GlobalConfig.overseas) {
                shareView = new SharePopup();
                platformMap.put(0, SharePlatform.Facebook);
                platformMap.put(1, SharePlatform.Twitter);
                platformMap.put(2, SharePlatform.WhatsApp);
                platformMap.put(3, SharePlatform.WeChat_Friend);
                platformMap.put(4, SharePlatform.WeChat);

                platformMap.put(5, SharePlatform.OsCopy);

                titleResIds = new int[] { R.string.onroad_share_facebook, R.string.onroad_share_twitter,
                        R.string.onroad_share_whatsapp, R.string.onroad_share_wechat_frient,
                        R.string.onroad_share_wechat_quan, R.string.onroad_share_link };
                iconResIds = new int[] { R.drawable.onroad_share_facebook, R.drawable.onroad_share_twitter,
                        R.drawable.onroad_share_whatsapp, R.drawable.wx_frient_menu,
                        R.drawable.share_moments_menu, R.drawable.icon_share_copy_link };

            } else {
                shareView = new SharePopup();
                if (isOpenAlbum) {
                    platformMap.put(0, SharePlatform.WeChat_Friend);
                    platformMap.put(1, SharePlatform.WeChat);

                    titleResIds = new int[] {R.string.onroad_share_wechat_frient, R.string.onroad_share_wechat_quan};
                    iconResIds = new int[] {R.drawable.icon_share_weixin, R.drawable.icon_share_weixinquan};
                } else {
                    platformMap.put(0, SharePlatform.WeChat_Friend);
                    platformMap.put(1, SharePlatform.WeChat);
                    platformMap.put(2, SharePlatform.WeiBo);
                    platformMap.put(3, SharePlatform.QQ);
                    platformMap.put(4, SharePlatform.OsCopy);

                    titleResIds = new int[] {R.string.onroad_share_wechat_frient, R.string.onroad_share_wechat_quan,
                            R.string.onroad_share_sinaweibo, R.string.share_qq, R.string.onroad_share_link };
                    iconResIds = new int[] {R.drawable.icon_share_weixin, R.drawable.icon_share_weixinquan,
                            R.drawable.icon_share_weibo, R.drawable.icon_share_qq, R.drawable.icon_share_copy_link };
                }
            }
        } else {
            hideShare();
        }

        this.eventInfo = eventInfo;
        this.resfrag = resfrag;
        this.listener = listener;

        showPlatforms(parent, isRest);
    }

    /**
     * Same as the full share with needStatistic true.
     */
    public static void share(SharePlatform platform,
                             String title,
                             String content,
                             String linkUrl,
                             String imageUrl,
                             TrafficEvent evt,
                             String albumId) {
        share(platform, title, content, linkUrl, imageUrl, evt, albumId, true);
    }

    /**
     * Records the statistic, fills in a title when both title and content are empty, then passes a
     * callback to the platform's share helper. The callback reports task completion for WeChat,
     * WeChat_Friend and WeiBo on success, and shows the share_no_client toast when onError gets
     * platformType 2.
     */
    public static void share(final SharePlatform platform,
                             String title,
                             String content,
                             String linkUrl,
                             String imageUrl,
                             final TrafficEvent evt,
                             String albumId,
                             boolean needStatistic) {
         reportShareStatistic(platform, needStatistic);

        Context context = VApplication.getAppContext();

        // Title fallback order: with no event or an event of type 0, the generic story title;
        // otherwise the event's wzdes, and if that is empty, a title formatted from the event's
        // area names and the key for its type code.
        if (StringUtils.isEmpty(title) && StringUtils.isEmpty(content)) {
            if (evt == null || evt.type == 0) {
                title = context.getString(R.string.comm_onroad_story_title);
            } else {
                title = evt.wzdes;
                if (StringUtils.isEmpty(title)) {
                    title = AppInitializer.formatEventTitle(
                            AppInitializer.getAreaNames(evt.areaCode, true, ReportTypeCode.getKeyByTypeCode(evt.type)),
                            ReportTypeCode.getKeyByTypeCode(evt.type));
                }
            }
        }

        ShareCallback callback = new ShareCallback() {
            @Override
            public void onSuccess() {
               reportToServer(platform);
                Logger.debug("ShareThirdPlatformHandler", "share platform :"+platform);
            }
            @Override
            public void onCancel() {}
            @Override
            public void onError(int platformType, Throwable throwable) {
                if (platformType == 2) {
                    ToastUtil.showLongRes(R.string.share_no_client);
                }
            }
            // Runs completeTask on a TaskExecutor thread, off the thread that delivered the
            // callback, and only for the three listed platforms.
            private void reportToServer(final SharePlatform platform) {
                if (platform == SharePlatform.WeChat ||
                        platform == SharePlatform.WeChat_Friend || platform == SharePlatform.WeiBo) {
                    TaskExecutor.execute(new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {
                            SdkCore.getInstance().userMgr.taskMgr.completeTask(1029);
                            return null;
                        }
                    });
                }
            }
        };
        // Platforms with no case here, and any added later, fall to default and are silently not
        // shared.
        switch (platform) {
            case WeChat:
                ShareUtils.getInstance().shareToWechatMoments(context, title, content, imageUrl, linkUrl, callback);
                break;
            case WeChat_Friend:
                ShareUtils.getInstance().shareToWechat(context, title, content, imageUrl, linkUrl, callback);
                break;
            case WeiBo:
                ShareUtils.getInstance().shareToSinaWeibo(context, title, content, null, imageUrl, linkUrl, albumId, callback);
                break;
            case Facebook:
                FacebookManager.getInstance().shareLink(title, content, linkUrl, imageUrl, callback);
                break;
            case Twitter:
                TwitterManager.shareText(title, content, linkUrl, imageUrl, callback);
                break;
            case WhatsApp:
                WhatsAppShare.shareTitledText(title, content, linkUrl, imageUrl, callback);
                break;
            // OsCopy does not use the callback: it shows the copied toast and puts only linkUrl on
            // the clipboard, ignoring title, content and image.
            case OsCopy:
                ToastUtil.showShortRes(R.string.string_cpoy);
                ShareUtils.getInstance().copyToClipboard(context, linkUrl);
                break;
            case QQ:
                ShareUtils.getInstance().shareToQQ(context, title, content, imageUrl, linkUrl, callback);
                break;
            default:
                break;
        }
    }

    /**
     * Adds one count per share for WeiBo, WeChat_Friend, QQ, WeChat and OsCopy. Facebook, Twitter
     * and WhatsApp record nothing, and needStatistic false skips all of them.
     */
    private static void reportShareStatistic(SharePlatform platform, boolean needStatistic) {
        if (!needStatistic) {
            Logger.debug("ShareThirdPlatformHandler", "no need 2 statistic thirdShare");
            return;
        }
        switch (platform) {
            case WeiBo:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.SHARE_WEIBO));
                break;
            case WeChat_Friend:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.SHARE_FRIEND));
                break;
            case QQ:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.SHARE_QQ));
                break;
            case WeChat:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.SHARE_FRIEND_CIRCLE));
                break;
            case OsCopy:
                SdkCore.getInstance().statisticMgr.recordInfo(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.SHARE_URL));
                break;
            default:
                break;
        }
    }

    /**
     * WeChat_Friend gets a fixed traffic text when the Resfrag has a traffic event. Otherwise it
     * gets the default WeChat text if des is empty, or the user text formatted with the nickname,
     * or "" without a user. WeChat gets a single space; every other platform gets des unchanged.
     */
    private String getShareDes(SharePlatform platform, Resfrag r) {
        String desc = r.des;
        if (r == null || platform == null) {
            return desc;
        }
        switch (platform) {
            case WeChat_Friend:
                if (r.trafficEvt != null) {
                    return getString(R.string.share_wechat_traffic_des);
                } else {
                    return StringUtils.isEmpty(r.des) ? getString(R.string.share_wechat_des) :
                            MessageFormat.format(getString(R.string.share_wechat_user_des), r.user != null ?
                                    r.user.getShowNickName() : "");
                }
            case WeChat:
                desc = " ";
                break;
            default:
                break;
        }
        return desc;
    }

    /**
     * Starts from r.getShareTitle() and replaces it only for the two WeChat platforms. A non-empty
     * des always wins; when des is empty, a traffic event picks the fixed traffic title, otherwise
     * the nickname is masked and formatted into the friend title.
     */
    private String getShareTitle(SharePlatform platform, Resfrag r) {
        String title = r.getShareTitle();
        if (r == null || platform == null) {
            return title;
        }
        switch (platform) {
            case WeChat_Friend:
                title = r.trafficEvt != null ? (StringUtils.isEmpty(r.des) ? getString(R.string
                        .share_wechat_friend_traffic_title) : r.des) :
                        (StringUtils.isEmpty(r.des) ? MessageFormat.format(getString(R.string.share_wechat_friend_title), r.user
                                != null ? maskPhone(r.user.getShowNickName()) : "") : r.des);
                break;
            // This case has no break and falls into default, which only breaks, so the title
            // computed here is what gets returned.
            case WeChat:
                title = r.trafficEvt != null ? (StringUtils.isEmpty(r.des) ? getString(R.string.share_wechat_traffic_title) : r.des) :
                        (StringUtils.isEmpty(r.des) ? MessageFormat.format(getString(R.string.share_wechat_title), r.user != null ?
                                maskPhone(r.user.getShowNickName()) : "") : r.des);
            default:
                break;
        }
        return title;
    }

    /**
     * Returns the input unchanged when it is empty or fails StringUtils.isMobile. Longer inputs
     * first lose their first four characters, and only an 11-character result is masked.
     */
    private String maskPhone(String phone) {

        if (TextUtils.isEmpty(phone) || !StringUtils.isMobile(phone)) {
            return phone;
        }

        phone = phone.length() > 11 ? phone.substring(4, phone.length()) : phone;
        if (phone.length() == 11){
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < phone.length(); i++) {
                // Keeps the first three and last four characters and replaces positions 3 to 6
                // with dots, so "12345678901" becomes "123....8901".
                if (i < 3 || i > 6) {
                    sb.append(phone.charAt(i));
                } else {
                    sb.append(".");
                }
            }
            phone = sb.toString();
        }

        return phone;
    }

    /**
     * Holds nothing of its own to free; the popup stays referenced until the handler is discarded.
     */
    @Override
    public void release() {
    }

    /**
     * 分享平台
     * @param parent
     */
    private void showPlatforms(View parent, boolean isRest) {
        // Opens whichever popup type shareView holds with the current tables. A SharePopup gets
        // the isRest flag, while an ItemMenuPopup always gets 2.
        if(shareView != null) {
            if(shareView instanceof SharePopup) {
                ((SharePopup) shareView).show(context, parent, titleResIds, iconResIds, itemClickListener, isRest);
            }
            if(shareView instanceof ItemMenuPopup) {
                ((ItemMenuPopup) shareView).show(context, parent, titleResIds, iconResIds, itemClickListener, 2);
            }
        }
    }

    /**
     * Does nothing before the first show call, when shareView is still null.
     */
    private void hideShare() {
        if(shareView != null) {
            if(shareView instanceof SharePopup) {
                ((SharePopup) shareView).dismiss();
            }
            if(shareView instanceof ItemMenuPopup) {
                ((ItemMenuPopup) shareView).dismiss();
            }
        }
    }

    /**
     * item事件
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        // The popup closes at once, before the check finishes, so a slow check leaves nothing on
        // screen.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            hideShare();

            //check allowed
           TaskExecutor.execute(new AsyncTask() {
                @Override
               protected Object doInBackground(Object[] objects) {
                   // Runs on the executor's background thread, because isFragExist goes through
                   // the SDK's resfrag manager.
                   return checkAllowed(objects);
               }

               @Override
               protected void onPostExecute(Object o) {
                   // onPostExecute runs on the main thread, so the listener callback and the share
                   // helpers are called from the UI thread.
                   handleResult((Boolean) o);
               }
               // With no listener there is no one to tell, so the check is skipped and the share
               // always goes ahead.
               protected Boolean checkAllowed(Object...objs) {
                   if (listener == null) {
                       return true;
                    }

                   return SdkCore.getInstance().userMgr.paiyouqService.resfragManager.isFragExist(resfrag.id);
               }

               // The listener hears the result whether it is true or false, but sharing happens
               // only when it is true.
               protected void handleResult(Boolean isAllowed) {
                   if (listener != null) {
                       listener.convert(isAllowed);
                   }
                   if (isAllowed) {
                       String webShareUlr = resfrag.getWebLink();
                       // An event's own web link wins over the Resfrag's link; the cover image and
                       // traffic event still come from the Resfrag.
                       String shareLink = eventInfo != null ? eventInfo.getWebLink() : webShareUlr;

                       // The position indexes platformMap directly, so a position without a key
                       // yields a null platform.
                       String shareTitle = getShareTitle(platformMap.get(position), resfrag);
                       String shareDes = getShareDes(platformMap.get(position), resfrag);

                       // Passes an empty albumId, which only the WeiBo branch of share uses.
                       share(platformMap.get(position), shareTitle, shareDes,
                               shareLink, resfrag.getShareCover(), resfrag.trafficEvt, "");
                   }
               }
            });

        }

    };

    /**
     * Result hooks passed to each platform share helper; onError's platformType is the value share
     * compares with 2 to decide on the missing-client toast.
     */
    public interface ShareCallback {
        void onSuccess();
        void onError(int platformType, Throwable throwable);
        void onCancel();
    }

}
