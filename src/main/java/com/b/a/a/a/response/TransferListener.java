/*
 * Callbacks for a transfer: per-file progress and speed, upload errors, and URL events carrying a
 * Bundle.
 */
package com.b.a.a.a.response;

import android.os.Bundle;

import com.cloud.upload.sdk.core.common.UploadException;

public interface TransferListener {
    void onProgress(int index, String fileId, double percent, double speed);

    void onError(UploadException e);

    void onEvent(String url, Bundle b);
}
