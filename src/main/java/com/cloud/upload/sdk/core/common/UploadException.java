package com.cloud.upload.sdk.core.common;

/**
 * An upload failure with the SDK's result code.
 */
public class UploadException extends Exception {
    private final String code;

    public UploadException(String code) {
        super(code);
        this.code = code;
    }

    public UploadException(String msg, String code) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
