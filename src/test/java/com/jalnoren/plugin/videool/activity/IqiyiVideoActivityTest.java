/*
 * Tests IqiyiVideoActivity opened as PluginVideoOl starts it: playVideoList or
 * playSpecifiedCategoryVideoList, then the intent taken from the application's shadow. A
 * ContentServer serves stubs/content on the configured content_host port. The media info provider
 * keeps only the last prepared DataSource in source and reports duration, which tests change
 * before opening the screen or switching items. Online helpers set the network type (Wi-Fi by
 * default), clear FileProvider's folder cache and place held copies. AdService.load and
 * CacheUtils.putAdConfig prepare ad configuration under keys 16 and 13. The tests cover list
 * loading and errors, source choice and caching, controls, completion, mobile-data confirmation,
 * ads and app download.
 */
package com.jalnoren.plugin.videool.activity;

import static com.jalnoren.plugin.videool.Online.MOBILE;
import static com.jalnoren.plugin.videool.Online.NONE;
import static com.jalnoren.plugin.videool.Online.WIFI;
import static com.jalnoren.plugin.videool.Online.await;
import static com.jalnoren.plugin.videool.Online.freshFileProvider;
import static com.jalnoren.plugin.videool.Online.hold;
import static com.jalnoren.plugin.videool.Online.network;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnoren.app.App;
import com.jalnoren.plugin.videool.PluginVideoOl;
import com.jalnoren.plugin.videool.R;
import com.jalnoren.plugin.videool.widget.BBSeekBar;
import com.jalnoren.plugin.videool.widget.OlVideoView;
import com.jalnoren.plugins.helper.CacheUtils;
import com.jalnoren.utils.ConfigUtil;
import com.jalnoren.utils.PrefsUtil;
import com.jalnoren.utils.UrlUtil;
import com.jalnoren.utils.download.AppDownloadManager;
import com.jalnoren.utils.network.PlayResult;
import com.jalnoren.utils.network.PlaybackTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.AdService;
import host.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class IqiyiVideoActivityTest {

    private ContentServer server;
    private String host;
    private DataSource source;
    /**
     * Reported length of every prepared source, in ms; tests lower or raise it before the next
     * preparation.
     */
    private int duration = 60000;

    @Before
    public void start() throws Exception {
        host = ConfigUtil.getConfigValue("content_host");
        server = new ContentServer(new File("stubs/content"), URI.create(host).getPort()).start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            source = dataSource;
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
        // Wi-Fi by default, so no mobile-data confirmation appears unless a test switches the
        // network.
        network(WIFI);
        freshFileProvider();
    }

    @After
    public void stop() {
        // Stops the shared PlaybackTracker before the server goes away.
        PlaybackTracker.getInstance().stop();
        server.stop();
    }

    /**
     * Opens the screen the way the game does: the default list, or a list's category.
     */
    private ActivityController<IqiyiVideoActivity> controller;

    /**
     * The controller is kept so a test can step the screen through pause, stop and destroy after a
     * back tap.
     */
    private IqiyiVideoActivity open(String url, String category) {
        if (category == null) {
            new PluginVideoOl().playVideoList(url, null, null, null, null);
        } else {
            new PluginVideoOl().playSpecifiedCategoryVideoList(url, category);
        }
        Intent intent = shadowOf(App.getInstance()).getNextStartedActivity();
        controller = Robolectric.buildActivity(IqiyiVideoActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Returns the visibility constant rather than a boolean, so GONE and INVISIBLE can be told
     * apart.
     */
    private static int shown(IqiyiVideoActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Waits until the RecyclerView has laid out a holder for the position, then returns its item
     * view.
     */
    private static View item(IqiyiVideoActivity screen, int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.rv);
        assertTrue(await(() -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * source holds only the latest preparation, so a match that has since been replaced does not
     * count.
     */
    private boolean playing(String path) throws Exception {
        return await(() -> DataSource.toDataSource(path).equals(source));
    }

    @Test
    public void theListShowsFromTheCacheAtOnceElseAfterLoadingAndAFailedFetchShowsTheNetworkError() throws Exception {
        IqiyiVideoActivity waiting;
        // A loopback socket with a backlog of 1 that never accepts: the request gets no answer, so
        // loading stays visible. Closing the socket at the end of the block makes the fetch fail,
        // which brings up the error layer with wifi_error.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            waiting = open("http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort(), "songs");
            assertEquals(View.VISIBLE, shown(waiting, R.id.rl_loading));
        }
        assertTrue(await(() -> shown(waiting, R.id.rl_error) == View.VISIBLE));
        assertEquals(waiting.getString(R.string.wifi_error), ((TextView) waiting.findViewById(R.id.tv_error)).getText());

        // An empty URL with no category opens the default list. Its three items appear without a
        // fetch, and the first, "Red Song", is selected.
        IqiyiVideoActivity all = open("", null);
        View first = item(all, 0);
        assertEquals("Red Song", ((TextView) first.findViewById(R.id.tv_name)).getText());
        assertTrue(first.isSelected());
        assertEquals(3, ((RecyclerView) all.findViewById(R.id.rv)).getAdapter().getItemCount());

        // A category whose fetch fails still shows its one item and no error layer.
        IqiyiVideoActivity stories = open(host + "/missing.json", "stories");
        assertEquals(1, ((RecyclerView) stories.findViewById(R.id.rv)).getAdapter().getItemCount());
        assertEquals(View.GONE, shown(stories, R.id.rl_error));
    }

    @Test
    public void anItemPlaysItsHeldCopyElseTheLookedUpMp4ElseItsStandbyUrlAndIsCached() throws Exception {
        // Holds a whole copy for v1002 before the screen opens.
        String copy = hold("v1002");
        IqiyiVideoActivity screen = open("", null);
        // The first item plays the looked-up v1001.mp4, whose tracker task must then reach
        // STATE_DONE.
        assertTrue(playing(host + "/v1001.mp4"));
        assertTrue(await(() -> PlaybackTracker.getInstance().getTask(null, "v1001").state == PlayResult.STATE_DONE));
        // Item 1, whose copy is held, shows the download icon.
        assertEquals(View.VISIBLE, item(screen, 1).findViewById(R.id.iv_download).getVisibility());

        item(screen, 2).performClick();
        // The third item plays its standby URL and is cached under that URL's cache key.
        String standby = UrlUtil.toCacheKey(host + "/v1001.mp4");
        assertTrue(await(() -> PlaybackTracker.getInstance().getTask(null, standby).state == PlayResult.STATE_DONE));

        item(screen, 1).performClick();
        // Item 1 plays the held file itself and becomes the selected row.
        assertTrue(playing(copy));
        assertTrue(item(screen, 1).isSelected());
    }

    /**
     * The confirmation the screen asked for, answered with resultCode.
     */
    private int answer(IqiyiVideoActivity screen, int resultCode) throws Exception {
        // The confirmation is started from the looper, so the test waits for it to be queued.
        assertTrue(await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(asked.intent, resultCode, null);
        // Returns the request code, so each test can check which confirmation was asked.
        return asked.requestCode;
    }

    private static void tap(IqiyiVideoActivity screen, int id) throws InterruptedException {
        // Spaces every click at least 210 ms after the previous step.
        Thread.sleep(210);
        screen.findViewById(id).performClick();
    }

    @Test
    public void controlsPauseSeekShowTheTimeResizeGoBackAndReportThePlayTime() throws Exception {
        // Two hours, so the total reads 02:00:00; later 125000 ms (2 min 5 s) reads 02:05.
        duration = 2 * 3600 * 1000;
        IqiyiVideoActivity screen = open("", null);
        OlVideoView video = screen.findViewById(R.id.olvv);
        TextView current = screen.findViewById(R.id.tv_current);
        assertTrue(await(() -> "02:00:00".equals(((TextView) screen.findViewById(R.id.tv_total)).getText().toString())));
        BBSeekBar bar = screen.findViewById(R.id.bbsb);
        // Releasing at half the bar's width seeks to half the length: 01:00:00 of 02:00:00.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("01:00:00", current.getText().toString());

        Thread.sleep(1000);
        tap(screen, R.id.iv_play);
        assertTrue(video.getIsPause());
        tap(screen, R.id.iv_play);
        assertTrue(!video.getIsPause());
        // With the other panels hidden, the player's margins are 0; once they show again, both
        // margins are positive.
        ViewGroup.MarginLayoutParams window = (ViewGroup.MarginLayoutParams) screen.findViewById(R.id.rl_play).getLayoutParams();
        tap(screen, R.id.olvv);
        assertEquals(View.GONE, shown(screen, R.id.rl_others));
        assertEquals(List.of(0, 0), List.of(window.leftMargin, window.topMargin));
        tap(screen, R.id.olvv);
        assertEquals(View.VISIBLE, shown(screen, R.id.rl_others));
        assertTrue(window.leftMargin > 0 && window.topMargin > 0);

        duration = 125000;
        item(screen, 1).performClick();
        assertTrue(await(() -> "02:05".equals(((TextView) screen.findViewById(R.id.tv_total)).getText().toString())));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(screen, R.id.iv_back);
        assertTrue(screen.isFinishing());
        // Destroying the screen lets its play-time report reach the log.
        controller.pause().stop().destroy();
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Analytics")) {
            // Only the first 8 characters of each Analytics message are compared with the expected
            // codes.
            events.add(log.msg.substring(0, 8));
        }
        assertTrue(events.toString(), events.containsAll(List.of("30D95761", "3F38A19F")));
    }

    @Test
    public void completionPlaysTheNextItemAndTheEndOfAnAlbumClosesTheScreen() throws Exception {
        // 1000 ms clips: each 2 s idle ends the current one. First the second item (its quality-96
        // file) plays and is selected, then the album's end closes the screen.
        duration = 1000;
        IqiyiVideoActivity screen = open(host + "/videos.json", "songs");
        assertTrue(playing(host + "/v1001.mp4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(playing(host + "/v1002_96.mp4"));
        assertTrue(item(screen, 1).isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(await(screen::isFinishing));
    }

    @Test
    public void onMobileDataTheConfirmationDecidesAndTheErrorLayerRetries() throws Exception {
        // On mobile data, playback asks for confirmation 9003; a result of 0 leaves the error
        // layer up. Its retry asks 9004, and a result of 1 starts v1001.mp4.
        network(MOBILE);
        IqiyiVideoActivity screen = open("", null);
        assertEquals(9003, answer(screen, 0));
        assertEquals(View.VISIBLE, shown(screen, R.id.rl_error));
        tap(screen, R.id.olvv);
        assertEquals(View.VISIBLE, shown(screen, R.id.rl_others));
        tap(screen, R.id.btn_error);
        assertEquals(9004, answer(screen, 1));
        assertTrue(playing(host + "/v1001.mp4"));
    }

    /**
     * Same folder the server serves, used for ad files and the expected APK bytes.
     */
    private static final File CONTENT = new File("stubs/content");

    private static String text(IqiyiVideoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next intent the application started, so each intent is seen once; null when none
     * is queued.
     */
    private static Intent opened() {
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    private static boolean tracked(String path) throws Exception {
        // Polls the TrackerManager log for a line with the path followed by " 200".
        return await(() -> ShadowLog.getLogsForTag("TrackerManager").stream().anyMatch(log -> log.msg.contains(path + " 200")));
    }

    @Test
    public void adsShowTheBackgroundThePreRollUntilItsCountdownEndsAndThePauseAdUntilClosed() throws Exception {
        // Under config 16 the background bitmap is 240 px wide, and the pre-roll shows a 3 s
        // countdown while the local pre.mp3 plays. Tapping its image opens the landing page.
        AdService.load(CONTENT, 16, "16.json");
        IqiyiVideoActivity screen = open("", null);
        assertEquals(240, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_bg)).getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, shown(screen, R.id.rl_ad_pre_view));
        assertEquals("倒计时 :  3s", text(screen, R.id.tv_ad_pre_time));
        assertTrue(playing(CONTENT.getAbsolutePath() + "/ad/local16/pre_paster/pre.mp3"));
        tap(screen, R.id.rl_ad_pre_img);
        assertEquals(host + "/ad/landing.html", opened().getDataString());

        // Once the 3 s countdown ends, the pre-roll hides and the main video plays. Pausing then
        // shows the pause ad, and closing it leaves it INVISIBLE, not GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, shown(screen, R.id.rl_ad_pre_view));
        assertTrue(playing(host + "/v1001.mp4"));
        tap(screen, R.id.iv_play);
        assertEquals(View.VISIBLE, shown(screen, R.id.rl_ad_pau_view));
        tap(screen, R.id.iv_ad_pau_close);
        assertEquals(View.INVISIBLE, shown(screen, R.id.rl_ad_pau_view));
    }

    @Test
    public void thirdPartyAdsAreFetchedAndTheirImpressionsAndClicksReported() throws Exception {
        // The third-party config counts down 5 s; its impression and, after a tap, its click must
        // both be requested with status 200.
        AdService.load(CONTENT, 16, "16-third.json");
        IqiyiVideoActivity screen = open("", null);
        assertEquals("倒计时 :  5s", text(screen, R.id.tv_ad_pre_time));
        assertTrue(tracked("/ad/track/impression.txt"));
        tap(screen, R.id.rl_ad_pre_img);
        assertEquals(host + "/ad/landing.html", opened().getDataString());
        assertTrue(tracked("/ad/track/click.txt"));

        // a fetch that fails leaves the default image: taps before and after it open nothing
        CacheUtils.putAdConfig(16, "{adId:'1603',adType:api,mvMaterialList:[{adId:'1603',position:'1',thirdAdUrl:'" + host + "/ad/landing.html'}]}");
        IqiyiVideoActivity failed = open("", null);
        // Five spaced taps, each followed by an idle, must start no activity at all.
        for (int i = 0; i < 5; i++) {
            tap(failed, R.id.rl_ad_pre_img);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(null, opened());
    }

    @Test
    public void thePauseAdShowsOnlyWithMaterialAndItsTapFollowsTheNetwork() throws Exception {
        // A config whose only material is at position 3: pausing does not bring up the pause ad.
        CacheUtils.putAdConfig(16, "{adId:1,adType:ad,folderPath:'" + CONTENT + "/ad/local16',mvMaterialList:[{position:'3',fileName:bg}]}");
        IqiyiVideoActivity plain = open("", null);
        assertTrue(playing(host + "/v1001.mp4"));
        tap(plain, R.id.iv_play);
        assertTrue(((OlVideoView) plain.findViewById(R.id.olvv)).getIsPause());
        assertEquals(View.INVISIBLE, shown(plain, R.id.rl_ad_pau_view));

        AdService.load(CONTENT, 16, "16.json");
        IqiyiVideoActivity screen = open(host + "/videos.json", "stories");
        // The 3 s idle lets the pre-roll of config 16 end before the main video is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(playing(host + "/v1001.mp4"));
        tap(screen, R.id.iv_play);
        assertEquals(View.VISIBLE, shown(screen, R.id.rl_ad_pau_view));
        // Offline, tapping the pause ad only shows the network-error toast. On mobile data it asks
        // confirmation 8413, and accepting it downloads the app and opens its installer.
        network(NONE);
        tap(screen, R.id.iv_ad_pau_img);
        assertEquals(screen.getString(R.string.bb_network_error), ShadowToast.getTextOfLatestToast());
        network(MOBILE);
        tap(screen, R.id.iv_ad_pau_img);
        assertEquals(8413, answer(screen, 1));
        installerOpensFor("com.demo.pause");
    }

    @Test
    public void theRecommendButtonShowsItsAppAndATapDownloadsItThenOpensItsInstaller() throws Exception {
        // Config 13 shows the recommend button with a bitmap background. The first tap downloads
        // the APK, which must match ad/app.apk byte for byte, and a second tap opens an APK intent
        // at once.
        AdService.load(CONTENT, 13, "13.json");
        IqiyiVideoActivity screen = open("", null);
        assertEquals(View.VISIBLE, shown(screen, R.id.rl_video_recommend));
        assertTrue(screen.findViewById(R.id.rl_video_recommend_app).getBackground() instanceof BitmapDrawable);
        tap(screen, R.id.rl_video_recommend);
        installerOpensFor("com.demo.recommend");
        assertArrayEquals(Files.readAllBytes(new File(CONTENT, "ad/app.apk").toPath()),
                Files.readAllBytes(AppDownloadManager.getInstance().getApkFile("com.demo.recommend").toPath()));
        tap(screen, R.id.rl_video_recommend);
        assertEquals("application/vnd.android.package-archive", opened().getType());
    }

    /**
     * Waits for the installer of pkg's downloaded APK; it starts on the main looper, which runs
     * only in await, so what the screen started before it is dropped first.
     */
    private static void installerOpensFor(String pkg) throws Exception {
        // Clears earlier starts, so the first intent polled afterwards is the installer.
        shadowOf(App.getInstance()).clearNextStartedActivities();
        Intent[] started = new Intent[1];
        // opened() consumes intents, so the array keeps the first non-null one and later polls
        // cannot overwrite it.
        assertTrue(await(() -> started[0] != null || (started[0] = opened()) != null));
        // The installer gets a content URI ending in the package's APK name, typed as an Android
        // package archive.
        assertEquals("content", started[0].getData().getScheme());
        assertTrue(started[0].getData().getPath().endsWith("/" + pkg + ".apk"));
        assertEquals("application/vnd.android.package-archive", started[0].getType());
    }
}
