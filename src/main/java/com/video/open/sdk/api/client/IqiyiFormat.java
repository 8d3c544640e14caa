package com.video.open.sdk.api.client;

/**
 * Stream formats the play info request asks for.
 */
public enum IqiyiFormat {
    MOBILE_MP4_SMOOTH("mp4_smooth");

    final String value;

    IqiyiFormat(String value) {
        this.value = value;
    }
}
