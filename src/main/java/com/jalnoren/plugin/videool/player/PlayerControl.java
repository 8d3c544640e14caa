/*
 * Defines the play, resume and stop controls shared by players.
 */
package com.jalnoren.plugin.videool.player;

/**
 * 统一的播放控制接口
 */
public interface PlayerControl {

    void play();

    void resume();

    void stop();

    boolean isPlaying();

}
