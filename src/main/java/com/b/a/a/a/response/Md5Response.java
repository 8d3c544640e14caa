/*
 * Reads code, file id and MD5 from a JSON reply, storing the file id in the inherited data field
 * and the MD5 in its own field.
 */
package com.b.a.a.a.response;

import org.json.JSONException;
import org.json.JSONObject;

public class Md5Response extends BaseResponse {

    private String md5 = "";

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Missing keys become empty strings. Input without a brace, or one that fails to parse,
     * returns an empty response and prints nothing.
     */
    public static Md5Response parse(String content) {
        if (content.indexOf("{") < 0)
            return new Md5Response();

        try {
            JSONObject jo = new JSONObject(content);
            Md5Response resp = new Md5Response();
            resp.setCode(jo.optString("code"));
            resp.setData(jo.optString("file_id"));
            resp.setMd5(jo.optString("md5"));
            return resp;
        } catch (JSONException e) {
            // fall through to an empty response
        }

        return new Md5Response();
    }
}
