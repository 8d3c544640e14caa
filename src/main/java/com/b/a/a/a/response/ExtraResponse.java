/*
 * Turns a JSON reply into a code and a flat map of string values copied from its data object. The
 * parse method reads the code first and stops with only a message when that code is not a success;
 * otherwise it copies each data entry into extras.
 */
package com.b.a.a.a.response;

import com.cloud.upload.sdk.core.common.ResultStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraResponse extends BaseResponse {
    private Map<String, String> extras = new HashMap<String, String>();

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public static ExtraResponse parse(String content) {
        if (content.indexOf("{") < 0)
            return new ExtraResponse();

        try {
            ExtraResponse resp = new ExtraResponse();
            JSONObject jo = new JSONObject(content);
            resp.setCode(jo.optString("code"));

            if (!ResultStatus.isSuccess(resp.getCode())) {
                resp.setMsg(jo.optString("msg"));
                return resp;
            }

            JSONObject dataobj = jo.getJSONObject("data");
            if (dataobj != null) {
                Iterator<String> iter = dataobj.keys();
                String key = "";
                while (iter.hasNext()) {
                    key = iter.next();
                    // Keys are trimmed, so two data keys that differ only in surrounding spaces
                    // collapse to one entry, and the later one in iteration order wins. optString
                    // turns numbers or nested objects into their text form.
                    resp.extras.put(key.trim(), dataobj.optString(key));
                }
            }

            return resp;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after any JSONException, so partly copied extras are discarded and an empty
        // response is returned.
        return new ExtraResponse();
    }
}
