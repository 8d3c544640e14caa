package com.jalnoren.utils;

import android.text.TextUtils;

public class AdUtils {

    /**
     * Promotion is on when config.properties sets promotion=1.
     */
    public static boolean isPromotionEnabled() {
        return "1".equals(ConfigUtil.getConfigValue("promotion"));
    }

    /**
     * Ad type "ad" is the maker's own material; any other type is a third party's.
     */
    public static boolean isThirdPartyAd(String adType) {
        return !TextUtils.isEmpty(adType) && !"ad".equals(adType);
    }

    public static String getOpenTypeName(String openType) {
        if ("1".equals(openType)) return "应用";
        if ("2".equals(openType)) return "链接";
        return "无跳转";
    }

    /**
     * The app's package and where it stands on this device, e.g. "com.a.b|已安装".
     */
    public static String getAdReportParams(String appKey) {
        String state = AppInstallChecker.isInstalled(appKey) ? "已安装"
                : AppInstallChecker.isDownloaded(appKey) ? "已下载" : "未安装";
        return appKey + "|" + state;
    }
}
