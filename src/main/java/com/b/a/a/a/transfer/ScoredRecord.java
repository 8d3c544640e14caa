package com.b.a.a.a.transfer;

import java.io.Serializable;

/**
 * An upload record: a file, or one chunk (a byte range) of it. The key is the file id, the name
 * the local file's path.
 */
public class ScoredRecord implements Serializable {
    private String key = "";
    private String name = "";
    private int type = 0;
    private double score = 0;
    private long fileSize = 0;
    private String uploadUrl = "";
    private int index = 0;
    private long start = 0;
    private long end = 0;
    private double progress = 0;

    /** A whole file: one range over all its bytes. */
    public ScoredRecord(String fileId, String name, int type, long fileSize, String uploadUrl) {
        this.key = fileId;
        this.name = name;
        this.type = type;
        this.fileSize = fileSize;
        this.uploadUrl = uploadUrl;
        this.end = fileSize - 1;
    }

    /** Chunk index of file, bytes start to end inclusive. */
    public ScoredRecord(ScoredRecord file, int index, double score, long start, long end) {
        this(file.key, file.name, file.type, file.fileSize, file.uploadUrl);
        this.index = index;
        this.score = score;
        this.start = start;
        this.end = end;
    }

    public String getKey() {
        return key;
    }

    public String getFileId() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public int getIndex() {
        return index;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    // The share of the whole file's percent that this record has sent.
    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }
}
