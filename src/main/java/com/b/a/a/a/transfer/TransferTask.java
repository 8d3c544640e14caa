/*
 * Controls one transfer of a ScoredRecord from an UploadSession's source and hands the work to a
 * TransferWorker. start must run first because it creates the worker, and pause and resume do
 * nothing until a worker exists. State moves between idle, running and paused, and isRunning
 * reports it.
 */
package com.b.a.a.a.transfer;

import com.cloud.upload.sdk.core.common.UploadException;
import com.cloud.upload.sdk.core.common.UploadOptions;
import com.cloud.upload.sdk.core.session.UploadSession;

public class TransferTask {
    private ScoredRecord info = null;
    private UploadSession source;
    private UploadOptions listener = null;
    private TransferWorker worker = null;
    
    private static final int STATE_IDLE = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_PAUSED = 3;
    private int state = STATE_IDLE;

    public TransferTask( ScoredRecord info,UploadSession source, UploadOptions listener) {
        this.info = info;
        this.listener = listener;
        this.source = source;
        worker = null;
    }
    
    public ScoredRecord getInfo() {
        return info;
    }

    public void setInfo(ScoredRecord info) {
        this.info = info;
    }

    public boolean isRunning() {
        return state == STATE_RUNNING;
    }

    public void start() {
        // With no record, the UploadOptions listener gets an UploadException with code C000010 and
        // the state stays idle.
        if (info == null)
        {
            listener.onError(new UploadException("C000010"));
            return;
        }
        if (isRunning()) {
            return;
        }
        // Only a running task ignores start; a start while paused builds a new worker instead of
        // resuming the old one.
        state = STATE_RUNNING;
        worker = new TransferWorker(info, source.getSource(), listener);
        worker.start();
    }

    public void pause() {
        if (worker != null) {
            state = STATE_PAUSED;
            worker.pause();
        }
    }

    public void resume() {
        if (worker != null) {
            state = STATE_RUNNING;
            worker.resumeTransfer();
        }
    }
}
