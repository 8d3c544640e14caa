package com.jalnoren.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.jalnoren.app.App;

/**
 * Helpers that work on the resumed activity, the main thread and the app's resources.
 */
public class ActivityUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void runOnUiThread(Runnable runnable) {
        Activity activity = App.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    /**
     * Starts the screen for result on the resumed activity; with none, as a new task without a
     * result.
     */
    public static void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = App.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Pixels for a length in the 1920x1080 design space.
     */
    public static int scale(float designValue) {
        return App.getScreenInfo().scale(designValue);
    }

    public static float getScreenRatio() {
        return (float) App.getInstance().longSide / App.getInstance().shortSide;
    }

    public static double getScreenInches(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    public static int getColor(int resId) {
        return App.getInstance().getResources().getColor(resId);
    }

    public static String getString(int resId) {
        return App.getInstance().getString(resId);
    }

    public static String getStringByName(String name) {
        Resources res = App.getInstance().getResources();
        return res.getString(res.getIdentifier(name, "string", App.getInstance().getPackageName()));
    }

    /**
     * Sets the image file at imagePath as the view's background; an unreadable file leaves it.
     */
    public static void setBackground(View view, String imagePath) {
        Drawable drawable = Drawable.createFromPath(imagePath);
        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        }
    }
}
