package com.jalnoren.utils.network;

/**
 * A video cache task: the file path + fileName that url is saved to, and how far it got.
 */
public class PlayResult {

    public static final int STATE_NONE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_FAILED = 2;
    /**
     * The whole file is on disk.
     */
    public static final int STATE_DONE = 5;

    public int state;
    public String path;
    public String fileName;
    public String url;
}
