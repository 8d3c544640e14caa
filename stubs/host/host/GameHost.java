package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnoren.ad.PluginStatusListener;
import com.jalnoren.base.BasePlugin;
import com.jalnoren.plugin.unityads.PluginUnityAds;
import com.jalnoren.plugin.videool.PluginVideoOl;
import com.jalnoren.utils.ConfigUtil;
import com.jalnoren.utils.EventUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game that loads the plug-ins: a host program run under Robolectric,
 *   mvn -B -q test -Dtest=GameHost -Dhost.args="video res/demo.mp4 [iqiyiId videoType backPath rightButtonPath]"
 * (stubs/start wraps it). It starts ContentServer on stubs/content at the settings' content_host,
 * plays the device's part for MediaPlayer (every source gets media info of HOST_VIDEO_MS), calls
 * the plug-in as the game would, idles the main looper while the screen acts and prints what it
 * shows, hands the screen's result to the plug-in's onActivityResult, prints the events the game
 * receives through EventUtil and writes the last screen to target/host-screen.png. An argument
 * "viewId@ms" taps that view once the screen has run that long; what the screen opens is printed.
 * Not a test: surefire's default patterns leave it out of a plain "mvn test".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class GameHost {

    static final int HOST_VIDEO_MS = 3000;
    private static final long MAX_SCREEN_MS = 30000;

    private Activity game;
    private final List<String> taps = new ArrayList<>();

    @Test
    public void run() throws Exception {
        List<String> argList = new ArrayList<>();
        for (String arg : System.getProperty("host.args", "").trim().split("\\s+")) {
            (arg.contains("@") ? taps : argList).add(arg);
        }
        String[] args = argList.toArray(new String[0]);
        DataSource.setFileDescriptorTransform((fd, offset) -> "an opened file (asset) at offset " + offset);
        // The media info is fixed here: every source, whatever file or URL it names, reports a
        // length of HOST_VIDEO_MS, while a real device's MediaPlayer reports the length of the
        // video it actually opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            System.out.println("player source: " + describe(source));
            return new ShadowMediaPlayer.MediaInfo(HOST_VIDEO_MS, 100);
        });
        EventUtil.setListener((type, name, value) -> System.out.println("game event: " + type + " " + name + " " + value));
        int port = URI.create(ConfigUtil.getConfigValue("content_host")).getPort();
        File content = new File(System.getProperty("host.content", "stubs/content"));
        ContentServer server = new ContentServer(content, port).start();
        try {
            game = Robolectric.buildActivity(Activity.class).setup().get();
            switch (args[0]) {
                case "video":
                    PluginVideoOl video = new PluginVideoOl();
                    video.playVideoList(arg(args, 1), arg(args, 2), arg(args, 3), arg(args, 4), arg(args, 5));
                    runScreen(video);
                    break;
                case "online":
                case "category":
                    ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
                    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                    AdService.load(content, 13, "13.json");
                    AdService.load(content, 16, args[0].equals("online") && args.length > 1 ? args[1] : "16.json");
                    PluginVideoOl online = new PluginVideoOl();
                    if (args[0].equals("online")) {
                        online.playVideoList("", null, null, null, null);
                    } else {
                        online.playSpecifiedCategoryVideoList(arg(args, 1), arg(args, 2));
                    }
                    runScreen(online);
                    break;
                case "ad":
                    runAd(args.length > 1 ? args[1] : "");
                    break;
                default:
                    System.out.println("usage: video <url> [iqiyiId videoType backPath rightButtonPath] | online [16-third.json] | category <url> <category> | ad <key>; each may add viewId@ms taps");
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Calls the ad plug-in as the game does, idles past its 8 s check and prints what its listener
     * got and what the Unity Ads stand-in reported (the plug-in logs each SDK callback).
     */
    private static void runAd(String appKey) {
        PluginUnityAds ad = new PluginUnityAds();
        System.out.println("check: " + ad.check());
        ad.init(new PluginStatusListener() {
            @Override
            public void onStatus(String pluginName, String status) {
                System.out.println("listener: status " + pluginName + " " + status);
            }

            @Override
            public void onReady(String pluginName) {
                System.out.println("listener: ready " + pluginName);
            }

            @Override
            public void onError(String pluginName) {
                System.out.println("listener: error " + pluginName);
            }
        }, "host", appKey, "video");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        System.out.println("isLoaded: " + ad.isLoaded());
        ad.show("video");
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("UnityAds on")) {
                System.out.println("sdk: " + item.msg);
            }
        }
    }

    private static String arg(String[] args, int i) {
        return i < args.length ? args[i] : null;
    }

    /**
     * Runs the screen the plug-in started for result until it finishes, then hands its result to
     * the plug-in.
     */
    private void runScreen(BasePlugin plugin) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("no screen started");
            return;
        }
        Intent intent = started.intent;
        System.out.println("started " + intent.getComponent().getShortClassName() + " for result " + started.requestCode
                + " with " + intent.getExtras());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity screen = controller.get();
        shadowOf(game.getApplication()).clearNextStartedActivities();
        String last = "";
        String lastToast = null;
        long elapsed = 0;
        for (; elapsed < MAX_SCREEN_MS && !screen.isFinishing(); elapsed += 250) {
            for (String tap : taps) {
                long at = Long.parseLong(tap.substring(tap.indexOf('@') + 1));
                if (at > elapsed - 250 && at <= elapsed) {
                    System.out.println("[" + elapsed + " ms] tap " + tap);
                    Thread.sleep(210); // the screen drops a tap within 200 ms (real time) of the last
                    screen.findViewById(screen.getResources().getIdentifier(tap.substring(0, tap.indexOf('@')), "id",
                            screen.getPackageName())).performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20); // lets the screen's worker threads and the server answer
            for (Intent opened; (opened = shadowOf(game.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("[" + elapsed + " ms] opened " + opened.getAction() + " " + opened.getData() + " " + opened.getType());
            }
            String now = describe(screen);
            if (!now.equals(last)) {
                System.out.println("[" + elapsed + " ms] " + now);
                savePng(screen);
                last = now;
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                System.out.println("toast: " + toast);
                lastToast = toast;
            }
        }
        ShadowActivity shadow = shadowOf(screen);
        System.out.println(screen.isFinishing() ? "finished after " + elapsed + " ms with result " + shadow.getResultCode()
                : "still open after " + MAX_SCREEN_MS + " ms");
        if (screen.isFinishing()) {
            plugin.onActivityResult(started.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        controller.pause().stop().destroy();
    }

    private static String describe(Activity screen) {
        StringBuilder sb = new StringBuilder(screen.getClass().getSimpleName());
        walk(screen.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void walk(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                StringBuilder texts = new StringBuilder();
                walk(row, texts);
                sb.append("\n  row").append(row.isSelected() ? " (playing)" : "").append(":").append(texts.toString().replace("\n  ", " "));
            }
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("\n  ").append(v instanceof Button ? "button" : "text").append(": ").append(((TextView) v).getText());
        } else if (v instanceof ImageView && v.getId() != View.NO_ID) {
            sb.append("\n  image: ").append(v.getResources().getResourceEntryName(v.getId()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static String describe(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return String.valueOf(f.get(source));
        } catch (ReflectiveOperationException e) {
            return String.valueOf(source);
        }
    }

    private static void savePng(Activity screen) throws Exception {
        View decor = screen.getWindow().getDecorView();
        if (decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("host.png", "target/host-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
