package com.cloud.upload.sdk.core.session;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The session data the server returns for an upload: its access token and upload source.
 */
public class UploadSession implements Serializable {
    private String accessToken = "";
    private String source = "";

    public UploadSession(JSONObject data) {
        accessToken = data.optString("access_token");
        source = data.optString("source");
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSource() {
        return source;
    }
}
