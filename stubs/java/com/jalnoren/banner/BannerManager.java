package com.jalnoren.banner;

import android.app.Activity;

import com.jalnoren.app.App;
import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.LogUtil;

/**
 * Stand-in for the banner ad service, which is not rebuilt: it logs what it would show. Banners
 * are only for screens of 4.7 inches and more; screens that want one set enabled first.
 */
public class BannerManager {

    private static final BannerManager INSTANCE = new BannerManager();

    public boolean enabled;

    public static BannerManager getInstance() {
        return INSTANCE;
    }

    private boolean bigScreen() {
        Activity activity = App.getInstance().getCurrentActivity();
        return activity == null || ActivityUtil.getScreenInches(activity) >= 4.7;
    }

    public void showBanner(int type) {
        if (bigScreen()) {
            LogUtil.info("BannerManager", "show banner " + type);
        }
    }

    public void hideBanner() {
        if (bigScreen()) {
            LogUtil.info("BannerManager", "hide banner");
        }
    }
}
