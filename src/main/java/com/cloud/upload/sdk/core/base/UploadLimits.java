package com.cloud.upload.sdk.core.base;

public class UploadLimits {
    // A file of this many chunks at most is uploaded in parallel ranges.
    public static final int MAX_CHUNK_COUNT = 3;
    // Files below this size go up in one chunk.
    public static final long SINGLE_CHUNK_THRESHOLD = 512000L;
    // Where the finish call goes: the system property upload.finish.url, else this machine.
    public static String FINISH_UPLOAD_URL = System.getProperty("upload.finish.url", "http://127.0.0.1:8765/finish");
}
