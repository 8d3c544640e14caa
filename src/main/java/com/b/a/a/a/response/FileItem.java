/*
 * Pairs a file name with a file id and stores the id in the inherited data field, so getData
 * returns the id.
 */
package com.b.a.a.a.response;

public class FileItem extends BaseResponse {
    private String fileName = "";

    public FileItem() {
        this.data = "";
        this.fileName = "";
    }

    public FileItem(String file_id, String file_name) {
        this.data = file_id;
        this.fileName = file_name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
