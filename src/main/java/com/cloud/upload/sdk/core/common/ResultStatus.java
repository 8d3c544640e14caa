/*
 * Holds the code and message of a server answer and tests codes against the success code.
 */
package com.cloud.upload.sdk.core.common;

/**
 * The code and message of a server answer. "A00000" is success.
 */
public class ResultStatus {
    public static final String SUCCESS = "A00000";

    private String code = "";
    private String msg = "";

    public static ResultStatus create() {
        return new ResultStatus();
    }

    public static boolean isSuccess(String code) {
        // Calling equals on the constant makes a null code count as failure rather than throw.
        return SUCCESS.equals(code);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
