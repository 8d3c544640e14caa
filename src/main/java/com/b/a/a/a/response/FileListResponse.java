/*
 * Wraps a list of FileItem entries together with the code of a reply.
 */
package com.b.a.a.a.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileListResponse extends BaseResponse {
    private List<FileItem> files = new ArrayList<FileItem>();
    
    public List<FileItem> getFiles() {
        return files;
    }
    public void setFiles(List<FileItem> files) {
        this.files = files;
    }

    /**
     * Reads the code field through optString, so a missing code gives an empty string; input
     * without a brace or that fails to parse returns a response with an empty code.
     */
    public static FileListResponse parse(String content) {
        if (content.indexOf("{") < 0)
            return new FileListResponse();
        FileListResponse resp = new FileListResponse();
        try {
            JSONObject jo = new JSONObject(content);
            resp.setCode(jo.optString("code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }        
        return resp;
    }
}
