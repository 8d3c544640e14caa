/*
 * Starts video screens for the host app: a local resource URL opens VideoOlActivity with its
 * extras, and any other call opens IqiyiVideoActivity. Both launches use request code 8401, and
 * onActivityResult turns that code's result into a PLAY_MOVIE_CALLBACK event carrying resultCode.
 */
package com.jalnoren.plugin.videool;

import android.content.Intent;
import android.text.TextUtils;

import com.jalnoren.app.App;
import com.jalnoren.base.BasePlugin;
import com.jalnoren.plugins.api.VideoPluginApi;
import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.EventUtil;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.plugin.videool.activity.IqiyiVideoActivity;
import com.jalnoren.plugin.videool.activity.VideoOlActivity;

public class PluginVideoOl extends BasePlugin implements VideoPluginApi {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8401) {
            EventUtil.sendEvent("PLAY_MOVIE_CALLBACK", "GLOBAL_PLAY_MOVIE_OK", "" + resultCode);
        }
    }

    @Override
    public void playVideoList(String url, String iqiyiId, String videoType, String backPath, String rightButtonPath) {
        LogUtil.debug("pluginVideool playVideoList 1111");
        long currentTime = System.currentTimeMillis();
        // Debounce: calls less than 500 ms after the last accepted one are dropped without
        // updating lastPlayTime. With an accepted call at 1000 ms, one at 1300 is ignored and one
        // at 1500 is accepted.
        if (currentTime - App.getInstance().lastPlayTime < 500) {
            return;
        }
        App.getInstance().lastPlayTime = currentTime;
        // 影片播放中
        App.getInstance().videoPlaying = true;
        Intent intent = new Intent(App.getInstance(), VideoOlActivity.class);
        // Only URLs starting with "res" play locally; null, empty or other URLs open the Iqiyi
        // screen with no URL or category, dropping every argument.
        if (!TextUtils.isEmpty(url) && url.startsWith("res")) {
            LogUtil.debug("LOCAL VIDEO");
            intent.putExtra("LOCAL_URL", url);
            intent.putExtra("IQY_ID", iqiyiId);
            if (!TextUtils.isEmpty(videoType)) {
                // A non-numeric videoType makes parseInt throw NumberFormatException, so no
                // activity is started.
                intent.putExtra("VIDEO_TYPE", Integer.parseInt(videoType));
            }
            intent.putExtra("BACK_PATH", backPath);
            intent.putExtra("RIGHT_BUTTON_PATH", rightButtonPath);
            ActivityUtil.startActivityForResult(intent, 8401);
        } else {
            LogUtil.debug("playIqiyiVideo");
            launchIqiyiVideo(null, null);
        }
    }

    @Override
    public void playSpecifiedCategoryVideoList(String iqyUrl, String category) {
        launchIqiyiVideo(iqyUrl, category);
    }

    private void launchIqiyiVideo(String iqyUrl, String category) {
        Intent intent = new Intent(App.getInstance(), IqiyiVideoActivity.class);

        // Empty values add no extra, so the activity gets the key only when there is something to
        // pass.
        if (!TextUtils.isEmpty(iqyUrl)) {
            intent.putExtra("URL", iqyUrl);
        }

        if (!TextUtils.isEmpty(category)) {
            intent.putExtra("CATEGORY", category);
        }

        ActivityUtil.startActivityForResult(intent, 8401);
    }

}
