package com.jalnoren.callback;

/**
 * Told how a sound played by SoundPlayer goes; override what you need.
 */
public interface SoundCallback {

    default void onStart() {
    }

    default void onComplete() {
    }

    default void onPause() {
    }

    default void onStop() {
    }

    default void onError() {
    }
}
