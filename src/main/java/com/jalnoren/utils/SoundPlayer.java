/*
 * Plays raw resource sounds through one MediaPlayer held by a singleton, with an optional callback
 * told of start, completion, error or stop. playWithCallback() stops the current sound first, and
 * finish() releases the player and clears both fields only while the ending player is still
 * current, so each sound gets at most one closing callback.
 */
package com.jalnoren.utils;

import android.media.MediaPlayer;

import com.jalnoren.app.App;
import com.jalnoren.callback.SoundCallback;

/**
 * Plays one raw sound at a time; a new sound or stop() ends the one playing.
 */
public class SoundPlayer {

    private static final SoundPlayer INSTANCE = new SoundPlayer();

    private MediaPlayer player;
    private SoundCallback callback;

    public static SoundPlayer get() {
        return INSTANCE;
    }

    public void play(int rawId) {
        playWithCallback(rawId, null);
    }

    public void playWithCallback(int rawId, SoundCallback soundCallback) {
        stop();
        MediaPlayer mp = null;
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared; that case and
            // a thrown exception both end in onError.
            mp = MediaPlayer.create(App.getInstance(), rawId);
        } catch (Exception e) {
            LogUtil.logError(e);
        }
        if (mp == null) {
            if (soundCallback != null) soundCallback.onError();
            return;
        }
        player = mp;
        callback = soundCallback;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                SoundCallback done = finish(m);
                if (done != null) done.onComplete();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer m, int what, int extra) {
                SoundCallback failed = finish(m);
                if (failed != null) failed.onError();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        mp.start();
        if (soundCallback != null) soundCallback.onStart();
    }

    /**
     * Releases m if it is the current player and returns its callback, else null.
     */
    private SoundCallback finish(MediaPlayer m) {
        // A listener firing for a player already replaced or stopped finds it no longer current
        // and gets null.
        if (m != player) return null;
        SoundCallback c = callback;
        player.release();
        player = null;
        callback = null;
        return c;
    }

    public void stop() {
        MediaPlayer m = player;
        if (m == null) return;
        m.stop();
        SoundCallback c = finish(m);
        if (c != null) c.onStop();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
