/*
 * Holds the code and file id read from a JSON reply; unlike the response classes, it does not
 * extend BaseResponse and both fields are public.
 */
package com.b.a.a.a.response;

import org.json.JSONException;
import org.json.JSONObject;

public class FileIdInfo {
	public String code  = "";
	public String fileId = "";
	
	public FileIdInfo() {
	}
	
	public FileIdInfo(String code, String fileId) {
		this.code = code;
		this.fileId = fileId;
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}



    /**
     * Both keys are read with optString, so missing keys give empty strings. Input without a
     * brace, or a body that fails to parse, leaves both fields empty.
     */
    public static FileIdInfo parse(String content) {
        if (content.indexOf("{") < 0)
            return new FileIdInfo();
        FileIdInfo info = new FileIdInfo();
        try {
            JSONObject jo = new JSONObject(content);
            info.setCode(jo.optString("code"));
            info.setFileId(jo.optString("file_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
	
}
