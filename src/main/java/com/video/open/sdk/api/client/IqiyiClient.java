package com.video.open.sdk.api.client;

import com.b.a.a.a.response.VideoUrlResponse;
import com.cloud.upload.sdk.core.common.ResultStatus;
import com.jalnoren.utils.ConfigUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the open video API: authorises with the app key and secret, then asks for the play
 * URLs of a video id. The API base comes from the settings (content_host + iqiyi_api_path) unless
 * one is given.
 */
public class IqiyiClient {

    private final String appKey;
    private final String appSecret;
    private final String apiBase;
    private final Auth auth = new Auth();

    public IqiyiClient(String appKey, String appSecret, String apiBase) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.apiBase = apiBase != null ? apiBase
                : ConfigUtil.getConfigValue("content_host") + ConfigUtil.getConfigValue("iqiyi_api_path");
    }

    /**
     * Asks for an access token once; later calls reuse it.
     */
    public Auth getAuth() throws IOException {
        if (!auth.isAuthorized()) {
            JSONObject jo = getJson("/auth?client_id=" + encode(appKey) + "&client_secret=" + encode(appSecret));
            if (ResultStatus.isSuccess(jo.optString("code"))) {
                auth.token = jo.optJSONObject("data").optString("access_token", null);
            }
        }
        return auth;
    }

    /**
     * Returns "return_code" (an IqiyiResult) and "url" (format → quality → url, as
     * VideoUrlResponse parses it).
     */
    public Map<String, Object> getPlayInfo(String id, IqiyiFormat format) throws IOException {
        String body = get("/playinfo?access_token=" + encode(auth.token) + "&id=" + encode(id)
                + "&format=" + format.value);
        VideoUrlResponse response = VideoUrlResponse.parse(body);
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("return_code", new IqiyiResult(response.getStatus()));
        info.put("url", response.getUrlsByFormat());
        return info;
    }

    /**
     * Turns a play URL, which may be relative to the API base, into one the player can open.
     */
    public String resolveUrl(String url) throws IOException {
        if (url == null || url.length() == 0) return null;
        return new URL(new URL(apiBase), url).toString();
    }

    private JSONObject getJson(String path) throws IOException {
        try {
            return new JSONObject(get(path));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private String get(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            if (in != null) in.close();
            conn.disconnect();
        }
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    public static class Auth {
        private String token;

        public boolean isAuthorized() {
            return token != null && token.length() > 0;
        }
    }
}
