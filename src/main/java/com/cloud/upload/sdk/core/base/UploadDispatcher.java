/*
 * A single shared dispatcher that forwards progress, finish and error calls to whichever
 * UploadOptions was set last.
 */
package com.cloud.upload.sdk.core.base;

import android.os.Bundle;

import com.cloud.upload.sdk.core.common.UploadException;
import com.cloud.upload.sdk.core.common.UploadOptions;

/**
 * Hands an upload's progress, finish and errors to the options last set.
 */
public class UploadDispatcher {
    private static final UploadDispatcher instance = new UploadDispatcher();
    /**
     * Volatile so options set on one thread are seen by the upload threads that dispatch; every
     * dispatch calls it directly, so setOptions must come first.
     */
    private volatile UploadOptions options;

    public static UploadDispatcher getInstance() {
        return instance;
    }

    public void setOptions(UploadOptions options) {
        this.options = options;
    }

    public void dispatchError(UploadException e) {
        options.onError(e);
    }

    public void dispatchProgress(String fileId, int percent, double speed) {
        options.onProgress(fileId, percent, speed);
    }

    public void dispatchFinished(String url, Bundle bundle) {
        options.onFinished(url, bundle);
    }
}
