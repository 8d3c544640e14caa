/*
 * Parses a reply that lists playback URLs grouped by format. The parse method reads the code and
 * returns early with the message when it is not a success. Otherwise it asks parseFormat for the
 * mp4 and m3u8 entries of the data object and collects each one found into urlsByFormat, keyed by
 * format name.
 */
package com.b.a.a.a.response;

import com.cloud.upload.sdk.core.common.ResultStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUrlResponse extends BaseResponse {
    private List<Map<String, Map<String, String>>> urlList = new ArrayList<Map<String, Map<String, String>>>();

    public List<Map<String, Map<String, String>>> getUrlList() {
        return urlList;
    }

    public void setUrlList(List<Map<String, Map<String, String>>> urlList) {
        this.urlList = urlList;
    }

    /**
     * After parsing, maps a format name, mp4 or m3u8, to that format's own map from key to URL.
     */
    private Map<String, Map<String, String>> urlsByFormat = new HashMap<String, Map<String, String>>();

    public Map<String, Map<String, String>> getUrlsByFormat() {
        return urlsByFormat;
    }

    public void setUrlsByFormat(Map<String, Map<String, String>> urlsByFormat) {
        this.urlsByFormat = urlsByFormat;
    }

    /**
     * Returns null instead of throwing when the format key is absent or not an object, so one
     * missing format does not stop the other; the stack trace is still printed. optString turns
     * values that are not strings into text.
     */
    private static Map<String, String> parseFormat(JSONObject jo, String formatName) {
        try {
            JSONObject jof = jo.getJSONObject(formatName);
            Map<String, String> format_url_list = new HashMap<String, String>();
            Iterator<String> iter = jof.keys();
            String key = "";
            while (iter.hasNext()) {
                key = iter.next();
                String url = jof.optString(key);
                format_url_list.put(key, url);
            }
            return format_url_list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static VideoUrlResponse parse(String content) {
        if (content.indexOf("{") < 0)
            return new VideoUrlResponse();

        try {
            VideoUrlResponse resp = new VideoUrlResponse();
            JSONObject jo = new JSONObject(content);
            resp.setCode(jo.optString("code"));
            if (!ResultStatus.isSuccess(resp.getCode())) {
                resp.setMsg(jo.optString("msg"));
                return resp;
            }

            // A missing data object throws here, and the catch then returns a fresh response,
            // dropping the success code already read.
            JSONObject dataobj = jo.getJSONObject("data");

            if (dataobj != null) {
                Map<String, Map<String, String>> formats = new HashMap<String, Map<String, String>>();

                // Example: data {"mp4":{"hd":"u1"}} yields {mp4={hd=u1}}; the m3u8 lookup returns
                // null and that key is left out of the map.
                Map<String, String> mp4_format = parseFormat(dataobj, "mp4");
                if (mp4_format != null) {
                    formats.put("mp4", mp4_format);
                }

                Map<String, String> m3u8_format = parseFormat(dataobj, "m3u8");
                if (m3u8_format != null) {
                    formats.put("m3u8", m3u8_format);
                }

                resp.setUrlsByFormat(formats);
            }

            return resp;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new VideoUrlResponse();
    }
}
