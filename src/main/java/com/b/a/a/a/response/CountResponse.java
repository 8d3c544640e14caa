/*
 * Parses a JSON reply into a code, a message when the code is not a success, and an integer count
 * taken from the data object.
 */
package com.b.a.a.a.response;

import com.cloud.upload.sdk.core.common.ResultStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class CountResponse extends BaseResponse {
    private int count = -1;

    public CountResponse() {
        count = -1;
    }

    // -1 when the count is unknown
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Input with no opening brace gives count -1. A failing code stops after the message, so the
     * count stays -1. A JSONException, such as a missing data object or count key, is printed and
     * returns a fresh response that drops the code already read.
     */
    public static CountResponse parse(String content) {
        if (content.indexOf("{") < 0)
            return new CountResponse();

        try {
            CountResponse resp = new CountResponse();
            JSONObject jo = new JSONObject(content);
            resp.setCode(jo.optString("code"));

            if (!ResultStatus.isSuccess(resp.getCode())) {
                resp.setMsg(jo.optString("msg"));
                return resp;
            }
            JSONObject dataobj = jo.getJSONObject("data");
            if (dataobj != null) {
                resp.setCount(dataobj.getInt("count"));
            }
            return resp;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new CountResponse();
    }
}
