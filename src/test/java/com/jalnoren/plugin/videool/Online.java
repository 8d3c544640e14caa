package com.jalnoren.plugin.videool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.jalnoren.app.App;
import com.jalnoren.utils.network.PlayResult;
import com.jalnoren.utils.network.PlaybackTracker;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test support for the online screen: network state, held copies and recorded callbacks.
 */
public final class Online {

    public static final int WIFI = ConnectivityManager.TYPE_WIFI;
    public static final int MOBILE = ConnectivityManager.TYPE_MOBILE;
    public static final int NONE = -1;

    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == NONE ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Gives PlaybackTracker a whole copy under key and returns its path.
     */
    public static String hold(String key) throws IOException {
        PlayResult result = PlaybackTracker.getInstance().getTask(null, key);
        File file = new File(result.path + result.fileName);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getPath();
    }

    /**
     * Empties FileProvider's static cache of folders: it keeps the first test's, and each test has
     * its own.
     */
    public static void freshFileProvider() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * An implementation of type that appends each call to calls as "name firstArgument".
     */
    public static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : " " + args[0]));
            return null;
        }));
    }

    /**
     * Runs the main looper until done holds, for at most twenty seconds.
     */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
