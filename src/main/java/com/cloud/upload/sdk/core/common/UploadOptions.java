package com.cloud.upload.sdk.core.common;

import android.os.Bundle;

/**
 * The caller's callbacks for one upload. They are called on the upload's own threads.
 */
public interface UploadOptions {
    void onProgress(String fileId, int percent, double speed);

    void onFinished(String url, Bundle bundle);

    void onError(UploadException e);
}
