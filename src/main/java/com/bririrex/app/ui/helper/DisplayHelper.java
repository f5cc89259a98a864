/*
 * Converts between a four-step level and equal before/after event margins of 0, 5, 10 or 15, and
 * masks the middle of phone numbers for display.
 */
package com.bririrex.app.ui.helper;

import com.bririrex.app.sdk.bz.device.DeviceParamInfo;
import com.bririrex.app.sdk.utils.StringUtils;

public class DisplayHelper {

    /**
     * A level of 0 to 3 maps to margins of level × 5 on both sides, so 2 gives {10, 10}. Any other
     * level falls through to the zero-filled array {0, 0}.
     */
    public static int[] levelToMargins(int level) {
        int[] margins = new int[2];
        if (level == 0) {
            margins[0] = 0;
            margins[1] = 0;
        } else if (level == 1) {
            margins[0] = 5;
            margins[1] = 5;
        } else if (level == 2) {
            margins[0] = 10;
            margins[1] = 10;
        } else if (level == 3) {
            margins[0] = 15;
            margins[1] = 15;
        }
        return margins;
    }

    /**
     * Only the exact equal pairs 5/5, 10/10 and 15/15 give levels 1 to 3. Unequal pairs such as
     * 5/10, and every other value, give level 0.
     */
    public static int marginsToLevel(DeviceParamInfo info) {
        int level = 0;
        if (info.eventBefore != 0 || info.eventAfter != 0) {
            if (info.eventBefore == 5 && info.eventAfter == 5) {
                level = 1;
            } else if (info.eventBefore == 10 && info.eventAfter == 10) {
                level = 2;
            } else if (info.eventBefore == 15 && info.eventAfter == 15) {
                level = 3;
            }
        }
        return level;
    }

    /*-*
     * 功能:  如果号码长度不小于6， 就把第4位到倒数第3位替换为*
     */
    public static String maskPhone(String phone) {
        String s = "";
        if (StringUtils.isEmpty(phone)) {
            s = "";
        } else if (phone.length() >= 6) {
            StringBuilder ss = new StringBuilder();
            char c;
            for (int i = 0; i < phone.length(); i++) {
                c = phone.charAt(i);
                // The first three and the last two characters are kept: "abcdefgh" becomes
                // "abc***gh". Input shorter than 6 is returned unchanged, and null or empty input
                // gives "".
                if (i >= 3 && i < phone.length() - 2) {
                    ss.append('*');
                } else {
                    ss.append(c);
                }
            }
            s = ss.toString();
        } else {
            s = phone;
        }
        return s;
    }

}
