package com.jalnoren.base;

import android.content.Intent;

/**
 * A plug-in the game loads. The game hands it the results of the screens it started.
 */
public abstract class BasePlugin {

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
