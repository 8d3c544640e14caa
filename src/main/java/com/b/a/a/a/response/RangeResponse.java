/*
 * Extends the file-id reply with two extra values for ranged transfers, a range MD5 and the
 * accepted range, which parseRangeResponse reads from range_md5 and file_range_accepted.
 */
package com.b.a.a.a.response;

import org.json.JSONException;
import org.json.JSONObject;

public class RangeResponse extends FileResponse {
    private String rangeMd5 = "";
    private String acceptedRange = "";
    
    /**
     * Returns the object built by parseRangeResponse, typed as FileResponse for callers that need
     * only code, message and id.
     */
    public static FileResponse parseRange(String content) {
		return parseRangeResponse(content);
	}
    
    public RangeResponse() {}
    
    /**
     * Passes code and file id to FileResponse, so the id ends up in data and no message is set.
     */
    public RangeResponse(String code, String md5, String range, String fileId) {
    	super(code, fileId);
    	rangeMd5 = md5;
    	acceptedRange = range;
    }
    
    public String getRangeMd5() {
        return rangeMd5;
    }

    public void setRangeMd5(String rangeMd5) {
        this.rangeMd5 = rangeMd5;
    }

    public String getAcceptedRange() {
        return acceptedRange;
    }

    public void setAcceptedRange(String acceptedRange) {
        this.acceptedRange = acceptedRange;
    }

    public static RangeResponse parseRangeResponse(String content) {
        if (content.indexOf("{") < 0)
            return new RangeResponse();
        RangeResponse fr = new RangeResponse();
        try {
            JSONObject jo = new JSONObject(content);

            fr.setCode(jo.optString("code"));
            fr.setMsg(jo.optString("msg"));
            fr.setRangeMd5(jo.optString("range_md5"));
            fr.setAcceptedRange(jo.optString("file_range_accepted"));
            fr.setData(jo.optString("file_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        	// On a parse failure the partly filled object is dropped and a blank response is
        	// returned, so no code read before the error survives.
        	return new RangeResponse();
        }

        return fr;
    }
}
