/*
 * Uploads one file as several byte-range chunks at once, with one ChunkWorker per chunk, and
 * reports progress, errors and completion through a shared UploadDispatcher. The chunk records
 * come from splitting a single file record in the constructor, from a list passed to the other
 * constructor, or from resetChunks. start creates a worker per chunk, each with a listener that
 * sums chunk progress and reports only the first error. Once every listed worker is finished, the
 * listener posts a finish request and removes the stored record for the file. The state field
 * stops a second start during an upload, and pause and cancel are passed on to every worker.
 */
package com.b.a.a.a.transfer;

import android.os.Bundle;

import com.cloud.upload.sdk.core.base.UploadDispatcher;
import com.cloud.upload.sdk.core.base.UploadLimits;
import com.cloud.upload.sdk.core.common.ResultStatus;
import com.cloud.upload.sdk.core.common.UploadException;
import com.cloud.upload.sdk.core.common.UploadOptions;
import com.cloud.upload.sdk.core.session.UploadSession;
import com.cloud.upload.sdk.core.net.ApiClient;
import com.b.a.a.a.response.FileResponse;
import com.b.a.a.a.response.Md5Response;
import com.b.a.a.a.response.TransferListener;
import com.brivolor.sdk.upload.core.storage.RecordStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ChunkUploader {
    /**
     * isUploading compares only against STATE_UPLOADING; the other states are just assigned.
     */
    private static final int STATE_FINISHED = 4;
    private static final int STATE_IDLE = 1;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_UPLOADING = 2;
    private ScoredRecord fileInfo = null;
    private UploadSession session;
    /**
     * Copy-on-write, so listener callbacks can iterate the workers while start is still adding
     * them, without a ConcurrentModificationException.
     */
    private List<ChunkWorker> workers = new CopyOnWriteArrayList();
    private List<ScoredRecord> chunks = null;
    /**
     * chooseChunkCount recomputes this only for the single-file constructor; start iterates chunks
     * and never reads this count.
     */
    public int chunkCount = UploadLimits.MAX_CHUNK_COUNT;
    /**
     * Each constructor and resetChunks call setOptions on the instance from getInstance, so the
     * options go to that instance rather than to this uploader alone.
     */
    private UploadDispatcher dispatcher = UploadDispatcher.getInstance();
    private int state = STATE_IDLE;
    /**
     * Counts failed workers, not finished ones; start resets it to zero.
     */
    private int finishedCount = 0;

    /**
     * Splits at once, so chunks is ready before start.
     */
    public ChunkUploader(ScoredRecord fileInfo, UploadSession uploadSession, UploadOptions uploadOptions) {
        this.fileInfo = fileInfo;
        this.session = uploadSession;
        this.dispatcher.setOptions(uploadOptions);
        splitIntoChunks();
    }

    /**
     * Uses the given chunk records as they are; chunkCount keeps its default.
     */
    public ChunkUploader(List<ScoredRecord> list, UploadSession uploadSession, UploadOptions uploadOptions) {
        this.chunks = list;
        this.session = uploadSession;
        this.dispatcher.setOptions(uploadOptions);
    }

    // Picks the number of chunks from the file size.
    private void chooseChunkCount(long fileSize) {
        // Files below the threshold go as one chunk, files from the threshold up to 1024000 bytes
        // as two, and larger files as MAX_CHUNK_COUNT chunks.
        if (fileSize < UploadLimits.SINGLE_CHUNK_THRESHOLD) {
            this.chunkCount = 1;
        } else if (fileSize < 1024000L && fileSize >= UploadLimits.SINGLE_CHUNK_THRESHOLD) {
            this.chunkCount = 2;
        } else {
            this.chunkCount = UploadLimits.MAX_CHUNK_COUNT;
        }
    }

    // Counts one failed worker; true for the first, so one error is reported while the other
    // chunks may still finish.
    private synchronized boolean tryCompleteOnce() {
        // Synchronized so that two workers failing together cannot both see a count of 1.
        this.finishedCount++;
        return this.finishedCount == 1;
    }

    // Asks the server for the file's MD5 and compares it with the given one.
    private boolean verifyRemoteFile(String fileId, String md5) {
        // The MD5 query goes to the upload URL of the first chunk. fileId is sent as file_id and md5
        // as file_md5.
        ScoredRecord scoredRecord = this.chunks.get(0);
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("file_md5", md5));
        params.add(new BasicNameValuePair("file_id", fileId));
        try {
            Md5Response answer = Md5Response.parse(ApiClient.getInstance().get(scoredRecord.getUploadUrl(), params));
            // A match needs both a success code and an exact, case-sensitive string match; any
            // UploadException also yields false.
            if (ResultStatus.isSuccess(answer.getCode()) && md5.compareTo(answer.getMd5()) == 0) {
                return true;
            }
        } catch (UploadException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces only the chunk list and options; state and workers stay as they are until the next
     * start.
     */
    public void resetChunks(List<ScoredRecord> list, UploadOptions uploadOptions) {
        this.chunks = list;
        this.dispatcher.setOptions(uploadOptions);
    }

    private void splitIntoChunks() {
        if (this.fileInfo != null) {
            this.chunks = new ArrayList();
            long fileSize = this.fileInfo.getFileSize();
            chooseChunkCount(fileSize);
            // Integer division, so the last chunk also takes the leftover bytes. For example, a
            // 10-byte file in 3 chunks gives chunkSize = 3 and the ranges 0-2, 3-5 and 6-9.
            // i * chunkSize is computed as a long because chunkSize is long.
            long chunkSize = fileSize / this.chunkCount;
            // When chunkCount is 1 this loop is skipped, and the single chunk spans 0 to fileSize
            // - 1.
            for (int i = 0; i < this.chunkCount - 1; i++) {
                this.chunks.add(new ScoredRecord(this.fileInfo, i, 0, i * chunkSize, ((i + 1) * chunkSize) - 1));
            }
            // The last chunk takes the remainder of the file.
            this.chunks.add(new ScoredRecord(this.fileInfo, this.chunkCount - 1, 0, (this.chunkCount - 1) * chunkSize, fileSize - 1));
        }
    }

    public void start() {
        if (this.chunks != null) {
            // A second start during an upload reports an already-uploading error, code C00004,
            // through the dispatcher instead of throwing.
            if (isUploading()) {
                this.dispatcher.dispatchError(new UploadException("已经正在上传", "C00004"));
                return;
            }
            this.state = STATE_UPLOADING;
            List<ChunkWorker> list = this.workers;
            if (list != null) {
                for (ChunkWorker chunkWorker : list) {
                }
                // Drops the previous run's workers, so the listener's size check counts only this
                // run's workers.
                this.workers.clear();
            }
            // Lets a new run report its first error again.
            this.finishedCount = 0;
            for (final ScoredRecord scoredRecord : this.chunks) {
                // The access token is read when each worker is created.
                ChunkWorker worker = new ChunkWorker(scoredRecord, this.session.getAccessToken(), new TransferListener() {
                    // Once every worker is done, tells the server the file is complete.
                    @Override
                    public void onEvent(String url, Bundle bundle) {
                        // Runs on every event. The finish request is sent only once every chunk
                        // has its worker in the list and every worker reports finished.
                        boolean allFinished = ChunkUploader.this.workers.size() == ChunkUploader.this.chunks.size();
                        Iterator it = ChunkUploader.this.workers.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            } else if (!((ChunkWorker) it.next()).isFinished()) {
                                allFinished = false;
                                break;
                            }
                        }
                        if (allFinished) {
                            // The first chunk's file id names the whole file in the finish
                            // request.
                            ScoredRecord firstChunk = ChunkUploader.this.chunks.get(0);
                            if (firstChunk != null) {
                                ArrayList params = new ArrayList();
                                params.add(new BasicNameValuePair("range_finished", "true"));
                                params.add(new BasicNameValuePair("file_id", firstChunk.getFileId()));
                                params.add(new BasicNameValuePair("access_token", ChunkUploader.this.session.getAccessToken()));
                                try {
                                    // If the code is not a success, nothing is dispatched and the
                                    // state stays uploading.
                                    FileResponse answer = FileResponse.parse(ApiClient.getInstance().post(UploadLimits.FINISH_UPLOAD_URL, params));
                                    if (ResultStatus.isSuccess(answer.getCode())) {
                                        ChunkUploader.this.state = STATE_FINISHED;
                                        Bundle result = new Bundle();
                                        result.putString("code", "A00000");
                                        result.putString("msg", "");
                                        // The stored record is removed only after the server
                                        // confirms completion.
                                        RecordStore.getInstance().removeByKey(firstChunk.getFileId());
                                        ChunkUploader.this.dispatcher.dispatchFinished(url, result);
                                    }
                                } catch (UploadException e) {
                                    e.printStackTrace();
                                    ChunkUploader.this.dispatcher.dispatchError(e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(int index, String fileId, double percent, double speed) {
                        // Only this listener's own chunk is updated; the id and index must both
                        // match.
                        if (scoredRecord.getFileId().compareTo(fileId) == 0 && scoredRecord.getIndex() == index) {
                            scoredRecord.setProgress(percent);
                        }
                        // Sums the progress of all chunks and rounds half down. For example, 20.3
                        // + 27.4 = 47.7, which is sent as 48, while a total of 47.5 is sent as 47
                        // because the check needs strictly more than 0.5.
                        double total = 0.0d;
                        for (ScoredRecord chunk : ChunkUploader.this.chunks) {
                            total += chunk.getProgress();
                        }
                        int rounded = (int) total;
                        if (total - rounded > 0.5d) {
                            rounded++;
                        }
                        ChunkUploader.this.dispatcher.dispatchProgress(fileId, rounded, speed);
                    }

                    @Override
                    public void onError(UploadException uploadException) {
                        // Every worker's error passes through tryCompleteOnce, so errors after the
                        // first in a run are dropped.
                        if (ChunkUploader.this.tryCompleteOnce()) {
                            ChunkUploader.this.dispatcher.dispatchError(uploadException);
                        }
                    }
                });
                // Listed before it starts, so the last worker to finish sees every chunk's worker.
                this.workers.add(worker);
                worker.start();
            }
        }
    }

    public boolean isUploading() {
        return this.state == STATE_UPLOADING;
    }

    public void pause() {
        // Because paused is not uploading, start may be called again. It then clears the workers
        // and starts new ones for every chunk.
        this.state = STATE_PAUSED;
        for (ChunkWorker chunkWorker : this.workers) {
            chunkWorker.pause();
        }
    }

    /**
     * Sets idle but keeps the worker list; the next start clears it.
     */
    public synchronized void cancel() {
        this.state = STATE_IDLE;
        for (ChunkWorker chunkWorker : this.workers) {
            chunkWorker.cancel();
        }
    }
}
