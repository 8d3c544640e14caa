/*
 * Holds one ad material's fields: its placement, how a tap opens it, the app or link it points to,
 * and its media and duration, all kept as strings. Only the open URL, image, audio and duration
 * have setters and can change after the bean is built.
 */
package com.jalnoren.bean;

/**
 * One ad material. position: "1" pre-roll, "2" pause, "3" background; openType: "0" none,
 * "1" app, "2" link; isSystemBrowser "1" opens the link in the system browser.
 */
public class MaterialBean {

    private String adId;
    private String position;
    private String openType;
    private String openUrl;
    /**
     * Kept as a string, so it is tested against "1" rather than as a boolean.
     */
    private String isSystemBrowser;
    private String appKey;
    private String appName;
    private String fileName;
    private String thirdAdUrl;
    private String image;
    private String audio;
    /**
     * A string like the other fields; callers that need a number must parse it.
     */
    private String duration;

    public String getAdId() {
        return adId;
    }

    public String getPosition() {
        return position;
    }

    public String getOpenType() {
        return openType;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    /**
     * One of the four fields that can be replaced after the bean is built.
     */
    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getIsSystemBrowser() {
        return isSystemBrowser;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getThirdAdUrl() {
        return thirdAdUrl;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
