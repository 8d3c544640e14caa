/*
 * Base for parsed server replies: a code and message kept in a ResultStatus, plus one free-form
 * data string. Subclasses fill these from their parse methods, and getCode and getMsg read
 * straight through to the status object.
 */
package com.b.a.a.a.response;

import com.cloud.upload.sdk.core.common.ResultStatus;

public class BaseResponse {
    protected String data = "";
    protected ResultStatus status = ResultStatus.create();

    public BaseResponse() {
        data = "";
        status = ResultStatus.create();
    }
    /**
     * The field initializer has already created the status, so these constructors only overwrite
     * its code and message; data stays empty unless it is passed.
     */
    public BaseResponse(String code){
        status.setCode(code);
    }
    
    public BaseResponse(String code, String msg) {
        status.setCode(code);
        status.setMsg(msg);
    }

    public BaseResponse(String code, String msg, String data) {
        status.setCode(code);
        status.setMsg(msg);
        this.data = data;
    }

    public String getCode() {
        return status.getCode();
    }

    public void setCode(String code) {
        status.setCode(code);
    }

    public String getMsg() {
        return status.getMsg();
    }

    public void setMsg(String msg) {
        status.setMsg(msg);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public ResultStatus getStatus() {
        return status;
    }
}
