package com.jalnoren.utils.network;

import com.jalnoren.app.App;
import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.IoUtils;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.UrlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Caches the video that plays: one task at a time downloads its url into files/video/ in the
 * background, so the video can later play from disk. A file is only complete (state 5) once it
 * has its final name.
 */
public class PlaybackTracker {

    public interface Listener {
        void onResult(PlayResult result);
    }

    private static final PlaybackTracker INSTANCE = new PlaybackTracker();

    private Task running;

    public static PlaybackTracker getInstance() {
        return INSTANCE;
    }

    /**
     * The task that caches url under key; url may be null to only look up the key.
     */
    public synchronized PlayResult getTask(String url, String key) {
        PlayResult result = new PlayResult();
        result.url = url;
        result.path = new File(App.getInstance().getFilesDir(), "video").getAbsolutePath() + "/";
        result.fileName = UrlUtil.toCacheKey(key) + ".mp4";
        if (new File(result.path + result.fileName).exists()) {
            result.state = PlayResult.STATE_DONE;
        } else if (isRunning(result)) {
            result.state = PlayResult.STATE_RUNNING;
        }
        return result;
    }

    private boolean isRunning(PlayResult result) {
        return running != null && (running.result.path + running.result.fileName).equals(result.path + result.fileName);
    }

    /**
     * Downloads the task's url in the background, ending the task before it. A complete file or a
     * task without url does nothing.
     */
    public synchronized void startTask(PlayResult result) {
        if (result.state == PlayResult.STATE_DONE || result.url == null || isRunning(result)) {
            return;
        }
        stop();
        final Task task = new Task(result);
        result.state = PlayResult.STATE_RUNNING;
        running = task;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        }, "PlaybackTracker").start();
    }

    /**
     * Tells the listener how the task stands: at once, or when it ends if it is downloading.
     */
    public synchronized void query(PlayResult result, Listener listener) {
        if (isRunning(result)) {
            running.listeners.add(listener);
        } else {
            if (new File(result.path + result.fileName).exists()) {
                result.state = PlayResult.STATE_DONE;
            }
            listener.onResult(result);
        }
    }

    public synchronized void stop() {
        if (running != null) {
            running.cancelled = true;
            if (running.connection != null) {
                running.connection.disconnect();
            }
            running = null;
        }
    }

    public void release() {
        stop();
    }

    private void download(Task task) {
        PlayResult result = task.result;
        try {
            save(result.url, new File(result.path + result.fileName), task);
            result.state = PlayResult.STATE_DONE;
        } catch (IOException | RuntimeException e) { // stop() may disconnect it while it connects
            LogUtil.logWithTag("PlaybackTracker", e.toString());
            result.state = PlayResult.STATE_FAILED;
        }
        finish(task);
    }

    /**
     * Writes url to file through file.part, so file only exists once it is whole; a failure, or
     * a task (may be null) that is stopped, leaves neither.
     */
    public static void save(String url, File file, Task task) throws IOException {
        File part = new File(file.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (task != null) {
                task.connection = conn;
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            in = conn.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((task == null || !task.cancelled) && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            if ((task != null && task.cancelled) || !part.renameTo(file)) {
                throw new IOException("not completed: " + url);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    private void finish(final Task task) {
        final List<Listener> listeners;
        synchronized (this) {
            if (running == task) {
                running = null;
            }
            listeners = new ArrayList<>(task.listeners);
        }
        for (final Listener listener : listeners) {
            ActivityUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(task.result);
                }
            }, 0);
        }
    }

    public static class Task {
        final PlayResult result;
        final List<Listener> listeners = new ArrayList<>();
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Task(PlayResult result) {
            this.result = result;
        }
    }
}
