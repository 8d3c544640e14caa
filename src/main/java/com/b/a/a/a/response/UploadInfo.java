/*
 * Serializable record of one upload: its id, URL, file name, MD5 and the UploadSession that owns
 * it. Each string defaults to empty and the owner to null. The three-argument constructor sets
 * only id, URL and owner, so name and MD5 stay empty.
 */
package com.b.a.a.a.response;

import com.cloud.upload.sdk.core.session.UploadSession;

import java.io.Serializable;

public class UploadInfo implements Serializable{

	private String uploadId = "";
	private String fileName = "";
	private String md5 = "";
	private String uploadUrl = "";
	/**
	 * Java serialization writes this reference too, so unless it is null the UploadSession class
	 * must itself be serializable, or writing the record throws NotSerializableException.
	 */
	private UploadSession owner = null;

	public UploadInfo() {
		uploadId = "";
		uploadUrl = "";
		fileName = "";
		md5 = "";
		owner = null;
	}

    public UploadInfo(String id, String url, UploadSession ds) {
        uploadId = id;
        uploadUrl = url;
        owner = ds;
    }

    public UploadInfo(String id, String url, String fileName, String md5, UploadSession ds) {
    	this.uploadId = id;
        this.uploadUrl = url;
        this.fileName = fileName;
        this.md5 = md5;
        
        this.owner = ds;
    }
    
    public String getFileName() {
    	return fileName;
    }
    
    public void setFileName(String fileName) {
    	this.fileName = fileName;
    }
    
    public String getMd5() {
    	return md5;
    }
    
    public void setMd5(String md5) {
    	this.md5 = md5;
    }
    
    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public UploadSession getOwner() {
        return owner;
    }

    public void setOwner(UploadSession owner) {
        this.owner = owner;
    }
}
