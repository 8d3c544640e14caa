/*
 * Carries an upload reply and stores its file id, read from file_id along with code and msg, in
 * the inherited data field.
 */
package com.b.a.a.a.response;

import org.json.JSONException;
import org.json.JSONObject;

public class FileResponse extends BaseResponse {
    public FileResponse(String code, String fileid) {
        super(code);
        this.data = fileid;
    }

    public FileResponse() {
    }

    /**
     * Each key is read with optString, so a body without a brace, or one that fails to parse,
     * yields empty code, message and id.
     */
    public static FileResponse parse(String content) {
        if (content.indexOf("{") < 0)
            return new FileResponse();
        FileResponse fr = new FileResponse();
        try {
            JSONObject jo = new JSONObject(content);

            fr.setCode(jo.optString("code"));
            fr.setMsg(jo.optString("msg"));
            fr.setData(jo.optString("file_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fr;
    }
}
