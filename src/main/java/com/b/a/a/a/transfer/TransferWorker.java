/*
 * Wraps a whole-file record in a ChunkWorker aimed at the session's source URL and relays its
 * progress, finish and error callbacks to the caller's UploadOptions.
 */
package com.b.a.a.a.transfer;

import android.os.Bundle;

import com.b.a.a.a.response.TransferListener;
import com.cloud.upload.sdk.core.common.UploadException;
import com.cloud.upload.sdk.core.common.UploadOptions;

/**
 * Sends a whole file in one transfer to the session's source URL and reports to the options.
 * resumeTransfer() sends it again after a pause.
 */
public class TransferWorker {
    private final ScoredRecord info;
    private final String sourceUrl;
    private final UploadOptions options;
    private ChunkWorker worker;

    public TransferWorker(ScoredRecord info, String sourceUrl, UploadOptions options) {
        this.info = info;
        this.sourceUrl = sourceUrl;
        this.options = options;
    }

    public void start() {
        // No access token is passed, so the query carries only file_id.
        worker = new ChunkWorker(info, sourceUrl, null, new TransferListener() {
            @Override
            public void onProgress(int index, String fileId, double percent, double speed) {
                // The cast truncates, so 99.9 percent is reported as 99.
                options.onProgress(fileId, (int) percent, speed);
            }

            @Override
            public void onError(UploadException e) {
                options.onError(e);
            }

            @Override
            public void onEvent(String url, Bundle bundle) {
                options.onFinished(url, bundle);
            }
        });
        worker.start();
    }

    public void pause() {
        if (worker != null) {
            worker.pause();
        }
    }

    /**
     * Builds a new ChunkWorker in place of the old one, so the file is sent again from the
     * record's first byte.
     */
    public void resumeTransfer() {
        start();
    }
}
