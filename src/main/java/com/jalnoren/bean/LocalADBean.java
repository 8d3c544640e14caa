package com.jalnoren.bean;

import java.util.List;

/**
 * An ad configuration as cached per position (see CacheUtils.getAdConfig): the recommended app
 * and, for the video screen, its materials. adType "ad" means local files under folderPath;
 * any other type fetches each material from its thirdAdUrl.
 */
public class LocalADBean {

    private String adId;
    private String adType;
    private String appKey;
    private String appLink;
    private String appName;
    private String image;
    private String folderPath;
    private List<MaterialBean> mvMaterialList;

    public String getAdId() {
        return adId;
    }

    public String getAdType() {
        return adType;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppLink() {
        return appLink;
    }

    public String getAppName() {
        return appName;
    }

    public String getImage() {
        return image;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public List<MaterialBean> getMvMaterialList() {
        return mvMaterialList;
    }
}
