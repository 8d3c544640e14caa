package com.jalnoren.feature.event;

import android.content.Intent;

import com.jalnoren.app.App;
import com.jalnoren.utils.ActivityUtil;
import com.jalnoren.utils.LogUtil;

/**
 * Asks the user to confirm an action (type 4: play or open over mobile data, 6: download over
 * mobile data); the caller's onActivityResult gets requestCode with 1 for confirm and 0 for cancel.
 */
public class StatsEvent {

    public static void launch(int type, int requestCode, boolean flag, String title) {
        LogUtil.info("StatsEvent", "launch " + type + " " + requestCode + " " + flag + " " + title);
        Intent intent = new Intent(App.getInstance(), ConfirmActivity.class);
        intent.putExtra(ConfirmActivity.EXTRA_TITLE, title);
        intent.putExtra(ConfirmActivity.EXTRA_TYPE, type);
        ActivityUtil.startActivityForResult(intent, requestCode);
    }
}
