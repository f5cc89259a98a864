/*
 * Holds one public static array of 28 PNG file names and nothing else: a launch image, tab icons,
 * menu icons for the "mine" screen, and a few backgrounds and overlays.
 */
package com.bririrex.app.sdk.bz.resmgr;

public class ImageResourceNames {
    /**
     * Each tab entry comes as a _normal and _select pair, and the "new" tab variants have pairs of
     * their own.
     */
    public static String[] imageFileNames = new String[] { "launchImage.png",
            "tab_onTheRoad_normal.png",
            "tab_onTheRoad_select.png",
            "tab_onTheRoad_new_normal.png",
            "tab_onTheRoad_new_select.png",
            "tab_camera_normal.png",
            "tab_camera_select.png",
            "tab_share_normal.png",
            "tab_share_select.png",
            "tab_album_normal.png",
            "tab_album_select.png",
            "tab_me_normal.png",
            "tab_me_select.png",
            "tab_me_new_normal.png",
            "tab_me_new_select.png",
            "onTheRoad_illegal_query.png",
            "onTheRoad_official_video.png",
            "mine_message.png",
            "mine_rankingList.png",
            "mine_my_order.png",
            "mine_simcard_flow.png",
            "mine_setting.png",
            "mine_help.png",
            "mine_about.png",
            "onTheRoad_quick_entry_background.png",
            "navBar_background.png",
            "onTheRoad_banner_mask.png",
            "avatar_crown.png"
    } ;
}
