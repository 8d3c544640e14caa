/*
 * Starts VideoOlActivity directly with a single intent extra, either LIST_URL for a JSON list or
 * IQY_ID for one id. It runs against a ContentServer serving a per-test temporary folder on the
 * port of the configured content_host. The media info provider records every DataSource the player
 * prepares, so awaitPlaying just polls that list while pumping the main looper, and every video
 * lasts VIDEO_MS. Helpers write the list JSON and copy a sample mp4 for each item id, then read
 * rows back by binding the RecyclerView adapter directly. The tests cover quality choice, list
 * playback and caching, the list snapshot in prefs, offline playback of cached files, and the
 * failure layouts.
 */
package com.jalnoren.plugin.videool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnoren.plugin.videool.activity.VideoOlActivity;
import com.jalnoren.utils.ConfigUtil;
import com.jalnoren.utils.PrefsUtil;
import com.jalnoren.utils.SoundPlayer;
import com.jalnoren.utils.network.PlayResult;
import com.jalnoren.utils.network.PlaybackTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.ContentServer;

/**
 * VideoOlActivity as another caller starts it, against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoOlActivityTest {

    /**
     * Prefs key of the stored list snapshot; the tests write it as item JSON objects, each
     * followed by "---".
     */
    private static final String SNAPSHOT = "OL_VIDEO_LIST_JSON-";
    /** Long enough that no video ends while the screen waits for the server. */
    private static final int VIDEO_MS = 60_000;
    /**
     * Exact text the error view must show for an empty list or an unplayable video; compared as
     * is.
     */
    private static final String BUSY = "服务器开小差啦，过一会儿再试吧~~";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every prepared DataSource, in order; filled by the media info provider and searched by
     * awaitPlaying.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private ContentServer server;
    private String host;

    @Before
    public void serve() throws Exception {
        // The server listens on the port of the configured host, so the screen's requests reach
        // files in this test's temporary folder.
        host = ConfigUtil.getConfigValue("content_host");
        server = new ContentServer(folder.getRoot(), URI.create(host).getPort()).start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0);
        });
    }

    @After
    public void stop() {
        // PlaybackTracker is a singleton, so it is released here; otherwise what it holds would
        // outlive this test.
        PlaybackTracker.getInstance().release();
        server.stop();
    }

    @Test
    public void anIdPlaysItsBestMp4Quality96Then3Then2Then1() throws Exception {
        // Ordered from least to most preferred. For best = 2 the files q2_1, q2_2 and q2_3 exist,
        // and the screen must choose q2_3.mp4. Each round uses its own id, so earlier files cannot
        // match.
        String[] qualities = {"1", "2", "3", "96"};
        for (int best = 0; best < qualities.length; best++) {
            for (int q = 0; q <= best; q++) video("q" + best + "_" + qualities[q] + ".mp4");
            open("IQY_ID", "q" + best);
            awaitPlaying(host + "/q" + best + "_" + qualities[best] + ".mp4");
        }
    }

    @Test
    public void aListPlaysAndCachesItemByItemARowTapPlaysItAndATapOnTheVideoPauses() throws Exception {
        // Writes videos.json and also v1.mp4 to v3.mp4, so every row has a file to play.
        list(item("v1", "One"), item("v2", "Two"), item("v3", "Three"));
        VideoOlActivity screen = open("LIST_URL", host + "/videos.json");
        awaitPlaying(host + "/v1.mp4");
        assertEquals(Arrays.asList("One", "Two", "Three"), rows(screen));
        // the playing video is cached whole, and its row then shows the download icon
        await(() -> row(screen, 0).findViewById(R.id.iv_download).getVisibility() == View.VISIBLE);

        // Runs past the end of v1 so the screen moves on to v2 by itself.
        idle(VIDEO_MS + 100);
        awaitPlaying(host + "/v2.mp4");
        row(screen, 2).performClick();
        awaitPlaying(host + "/v3.mp4");

        idle(100);
        // Tapping the video view toggles pause: the play icon shows after the first tap and hides
        // after the second.
        screen.findViewById(R.id.ovv).performClick();
        assertTrue(shown(screen, R.id.iv_video_play));
        screen.findViewById(R.id.ovv).performClick();
        assertFalse(shown(screen, R.id.iv_video_play));
    }

    @Test
    public void theSnapshotPlaysFirstAndTheNetworkListOnlyAddsNewIds() throws Exception {
        // The snapshot holds v1 and v2 under old names, while the network list has v2 under a new
        // name and v3. Expected rows are "Old One", "Old Two", "Three": only the unseen id v3 is
        // added, yet the saved snapshot becomes the network list.
        PrefsUtil.putString(SNAPSHOT, item("v1", "Old One") + "---" + item("v2", "Old Two") + "---");
        list(item("v2", "New Two"), item("v3", "Three"));
        // v1 is not in the network list, so its file is created here.
        video("v1.mp4");
        VideoOlActivity screen = open("LIST_URL", host + "/videos.json");
        awaitPlaying(host + "/v1.mp4");
        await(() -> rows(screen).equals(Arrays.asList("Old One", "Old Two", "Three")));
        String saved = PrefsUtil.getString(SNAPSHOT, "");
        assertTrue(saved.contains("New Two") && saved.contains("Three") && !saved.contains("Old"));

        // an empty answer keeps the snapshot
        list();
        ShadowLog.clear();
        open("LIST_URL", host + "/videos.json");
        // The log line ending in "------size" marks that the list answer has been handled, and
        // only after it is the snapshot compared.
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("------size")));
        assertEquals(saved, PrefsUtil.getString(SNAPSHOT, ""));
    }

    @Test
    public void offlineOnlyWholeCachedItemsPlayAndShowTheDownloadIcon() throws Exception {
        PrefsUtil.putString(SNAPSHOT, item("v1", "One") + "---" + item("v2", "Two") + "---");
        // Places a whole copy of the sample at the tracker's path for v2; v1 gets no file.
        PlayResult cached = PlaybackTracker.getInstance().getTask(null, "v2");
        new File(cached.path).mkdirs();
        Files.copy(new File("stubs/content/v1001.mp4").toPath(), new File(cached.path + cached.fileName).toPath());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        VideoOlActivity screen = open("LIST_URL", host + "/videos.json");
        // Offline, the uncached v1 is passed over and the cached v2 file plays; only its row shows
        // the download icon.
        awaitPlaying(cached.path + cached.fileName);
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.iv_download).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.iv_download).getVisibility());
    }

    @Test
    public void failuresShowTheFailureLayoutWithTheNoWifiSoundAndRetryStartsAgain() throws Exception {
        VideoOlActivity screen = open("LIST_URL", host + "/missing.json");
        await(() -> shown(screen, R.id.rl_video_failed));
        assertTrue(SoundPlayer.get().isPlaying());
        View back = screen.findViewById(R.id.iv_video_back);
        // The back button is reached with a real DOWN then UP pair sent to the decor view, 5 px
        // inside the button's window position.
        int[] at = new int[2];
        back.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        // Runs the work those touches posted, after which the screen must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // v5.mp4 does not exist yet, so the screen fails; once the file is written, refresh hides
        // the failure layout and plays it.
        VideoOlActivity single = open("IQY_ID", "v5");
        await(() -> shown(single, R.id.rl_video_failed));
        video("v5.mp4");
        single.findViewById(R.id.btn_video_refresh).performClick();
        assertFalse(shown(single, R.id.rl_video_failed));
        awaitPlaying(host + "/v5.mp4");
    }

    @Test
    public void anEmptyListOrAnUnparsableVideoShowsServerBusyAndClosesWith0After3500ms() throws Exception {
        list();
        // Bytes that are not a video, so the IQY_ID case fails when the player parses it.
        Files.write(new File(folder.getRoot(), "v6.mp4").toPath(), "not a video".getBytes());
        for (String[] start : new String[][]{{"LIST_URL", host + "/videos.json"}, {"IQY_ID", "v6"}}) {
            VideoOlActivity screen = open(start[0], start[1]);
            await(() -> shown(screen, R.id.tv_video_error));
            assertEquals(BUSY, ((TextView) screen.findViewById(R.id.tv_video_error)).getText().toString());
            assertFalse(shown(screen, R.id.btn_video_refresh));
            // At 3400 ms the screen is still open and at 3600 ms it has finished with result 0, so
            // the close delay falls between the two.
            idle(3400);
            assertFalse(screen.isFinishing());
            idle(200);
            assertTrue(screen.isFinishing());
            assertEquals(0, shadowOf(screen).getResultCode());
        }
    }

    /**
     * One list item as the screen's JSON expects: name, iqiyiId and a type of 1.
     */
    private static String item(String id, String name) {
        return "{\"name\":\"" + name + "\",\"iqiyiId\":\"" + id + "\",\"type\":1}";
    }

    private void list(String... items) throws Exception {
        // The greedy regex keeps the last quoted v-number, which is the id. For item("v2", "Two")
        // it yields v2, and so v2.mp4.
        for (String item : items) video(item.replaceAll(".*\"(v\\d+)\".*", "$1") + ".mp4");
        // The list answer: status "1" with the items joined by commas into the data array, encoded
        // as UTF-8.
        Files.write(new File(folder.getRoot(), "videos.json").toPath(),
                ("{\"status\":\"1\",\"data\":[" + String.join(",", items) + "]}").getBytes("UTF-8"));
    }

    private void video(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Copies only when the file is absent, because Files.copy without REPLACE_EXISTING throws
        // on an existing target, and ids repeat across calls.
        if (!file.exists()) Files.copy(new File("stubs/content/v1001.mp4").toPath(), file.toPath());
    }

    private VideoOlActivity open(String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoOlActivity.class).putExtra(key, value);
        return Robolectric.buildActivity(VideoOlActivity.class, intent).setup().get();
    }

    private static RecyclerView list(VideoOlActivity screen) {
        return screen.findViewById(R.id.rv_video_list_rv);
    }

    /**
     * The row the list's adapter binds at a position.
     */
    @SuppressWarnings("unchecked")
    private static View row(VideoOlActivity screen, int position) {
        // Binds a fresh holder of view type 0 for the position instead of reading laid-out
        // children, so any position can be read whatever is on screen.
        RecyclerView list = list(screen);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> rows(VideoOlActivity screen) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(screen).getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(screen, i).findViewById(R.id.tv_song_name)).getText().toString());
        }
        return names;
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached.
     */
    private static boolean shown(VideoOlActivity screen, int id) {
        return screen.findViewById(id).isShown();
    }

    private void awaitPlaying(String source) throws InterruptedException {
        // Matches by DataSource equality against the string form of the source.
        await(() -> sources.contains(DataSource.toDataSource(source)));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // About 2000 × 10 ms of sleeping plus looper work; the assertion fails the test if done
        // never holds.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) { // up to 20 s for slow machines
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
