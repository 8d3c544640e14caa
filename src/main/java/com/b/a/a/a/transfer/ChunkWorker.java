/*
 * Uploads one byte range of a local file on a thread of its own. run() opens a POST through
 * ApiClient with the ids in the query, streams the range from a RandomAccessFile, then reads and
 * checks the server's answer. Progress, the accepted answer and failures all go to the listener
 * passed in. pause() and cancel() set a volatile flag that run() checks before each piece.
 */
package com.b.a.a.a.transfer;

import android.os.Bundle;

import com.b.a.a.a.response.RangeResponse;
import com.b.a.a.a.response.TransferListener;
import com.cloud.upload.sdk.core.common.ResultStatus;
import com.cloud.upload.sdk.core.common.UploadException;
import com.cloud.upload.sdk.core.net.ApiClient;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Sends one record's byte range of its file, on a thread of its own, with the file id and the
 * access token, and a Content-Range header "bytes start-end/size". Reports the record's share of
 * the file's percent while sending, an event with the server's answer when the range is stored,
 * and an error on failure. pause() and cancel() stop it; a new worker sends the range again.
 */
public class ChunkWorker implements Runnable {
    /**
     * Bytes read and written per step, with a progress report after each; a 40000-byte range
     * reports at 16384, 32768 and 40000 bytes.
     */
    private static final int PIECE = 16384;
    // Marks a worker finished and tells its listener as one step, so only the last one sees all done.
    private static final Object FINISH_LOCK = new Object();
    private final ScoredRecord record;
    private final String url;
    private final String accessToken;
    private final TransferListener listener;
    /**
     * Written by the caller's thread in start() and pause() and read by run() on the worker
     * thread, hence volatile.
     */
    private volatile boolean stopped = false;
    private volatile boolean finished = false;

    public ChunkWorker(ScoredRecord record, String accessToken, TransferListener listener) {
        this(record, record.getUploadUrl(), accessToken, listener);
    }

    /**
     * Package-private, so a caller can send the record somewhere other than its own upload URL, as
     * TransferWorker does with the session source.
     */
    ChunkWorker(ScoredRecord record, String url, String accessToken, TransferListener listener) {
        this.record = record;
        this.url = url;
        this.accessToken = accessToken;
        this.listener = listener;
    }

    public void start() {
        // Clearing the flag lets a paused worker be started again; each start runs run() on a new
        // thread, which sends the range from its first byte.
        stopped = false;
        new Thread(this, "chunk-" + record.getIndex()).start();
    }

    public void pause() {
        stopped = true;
    }

    public void cancel() {
        pause();
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        long start = record.getStart();
        // Both ends are inclusive, so bytes 0 to 511999 give a length of 512000.
        long length = record.getEnd() - start + 1;
        List<BasicNameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("file_id", record.getFileId()));
        if (accessToken != null) {
            pairs.add(new BasicNameValuePair("access_token", accessToken));
        }
        long began = System.currentTimeMillis();
        try (RandomAccessFile file = new RandomAccessFile(record.getName(), "r")) {
            HttpURLConnection conn = ApiClient.getInstance().open(url, pairs, "POST");
            // For start 0, end 511999 and size 1024000 the header reads bytes 0-511999/1024000.
            conn.setRequestProperty("Content-Range", "bytes " + start + "-" + record.getEnd() + "/" + record.getFileSize());
            conn.setFixedLengthStreamingMode(length);
            file.seek(start);
            byte[] buf = new byte[PIECE];
            try (OutputStream out = conn.getOutputStream()) {
                for (long sent = 0; sent < length; ) {
                    // A stop ends the run here with no error report, and the rest of the range is
                    // not sent.
                    if (stopped) {
                        conn.disconnect();
                        return;
                    }
                    int n = file.read(buf, 0, (int) Math.min(PIECE, length - sent));
                    if (n < 0) {
                        throw new IOException("file shorter than its record");
                    }
                    out.write(buf, 0, n);
                    sent += n;
                    // Elapsed time is held to at least one millisecond so the division cannot be
                    // by zero; 32768 bytes after 500 ms give 65536 bytes per second.
                    double seconds = Math.max(1, System.currentTimeMillis() - began) / 1000.0;
                    // The percent is of the whole file, not the range: 16384 bytes of a
                    // 1024000-byte file give 1.6.
                    listener.onProgress(record.getIndex(), record.getFileId(), sent * 100.0 / record.getFileSize(), sent / seconds);
                }
            }
            RangeResponse answer = RangeResponse.parseRangeResponse(ApiClient.getInstance().read(conn));
            if (!ResultStatus.isSuccess(answer.getCode())) {
                throw new UploadException(answer.getMsg(), answer.getCode());
            }
            Bundle bundle = new Bundle();
            bundle.putString("code", answer.getCode());
            bundle.putString("msg", answer.getMsg());
            bundle.putString("file_id", answer.getData());
            bundle.putString("range", answer.getAcceptedRange());
            bundle.putString("range_md5", answer.getRangeMd5());
            synchronized (FINISH_LOCK) {
                finished = true;
                listener.onEvent(url, bundle);
            }
        } catch (IOException e) {
            fail(new UploadException(e.toString(), ApiClient.NETWORK_ERROR));
        } catch (UploadException e) {
            fail(e);
        }
    }

    private void fail(UploadException e) {
        // Failures from a stopped worker are not reported.
        if (!stopped) {
            listener.onError(e);
        }
    }
}
