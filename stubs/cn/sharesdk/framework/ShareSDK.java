package cn.sharesdk.framework;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/** Stand-in for ShareSDK's platform registry (no registry serves ShareSDK): the four platforms the app names. */
public class ShareSDK {
    private static Platform[] platforms;

    public static synchronized Platform[] getPlatformList() {
        if (platforms == null) {
            platforms = new Platform[]{new Wechat(), new WechatMoments(), new QQ(), new SinaWeibo()};
        }
        return platforms.clone();
    }

    public static Platform getPlatform(String name) {
        for (Platform p : getPlatformList()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
