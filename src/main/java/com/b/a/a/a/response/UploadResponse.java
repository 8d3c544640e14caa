/*
 * Parses a reply's code and message and builds an UploadSession from its data object.
 */
package com.b.a.a.a.response;

import com.cloud.upload.sdk.core.session.UploadSession;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadResponse extends BaseResponse {

    private UploadSession info;

    public UploadSession getInfo() {
        return info;
    }

    public void setInfo(UploadSession info) {
        this.info = info;
    }

    public UploadResponse() {
    }

    /**
     * Calls BaseResponse(code, msg), so the second argument becomes the message, not the data
     * string.
     */
    public UploadResponse(String code, String data) {
        super(code, data);
    }

    /**
     * A missing data object leaves info null but keeps the code and message already read. Input
     * with no brace returns a response with an empty code and null info.
     */
    public static UploadResponse parse(String content) {
        if (content.indexOf("{") < 0)
            return new UploadResponse();
        UploadResponse suc = new UploadResponse();
        try {
            JSONObject jo = new JSONObject(content);
            suc.setCode(jo.optString("code"));
            suc.setMsg(jo.optString("msg"));
            JSONObject dataobj=jo.getJSONObject("data");
            UploadSession info=new UploadSession(dataobj);
            suc.setInfo(info);
        } catch (JSONException e) {
            // return what was parsed so far
        }
        return suc;
    }
}
