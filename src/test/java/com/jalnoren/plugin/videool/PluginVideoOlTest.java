/*
 * Tests PluginVideoOl.playVideoList end to end under Robolectric. The play helper requires each
 * call to start an activity for result with request code 8401 from a plain host activity, then
 * builds that activity from the captured intent and drives it. ShadowMediaPlayer's info provider
 * counts each prepared source in plays and reports a 1000 ms clip, so moving the main looper clock
 * about 1100 ms ends one play. EventUtil events are collected as "type name value" strings so the
 * result relayed through onActivityResult can be checked.
 */
package com.jalnoren.plugin.videool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.jalnoren.plugin.videool.activity.IqiyiVideoActivity;
import com.jalnoren.plugin.videool.activity.VideoOlActivity;
import com.jalnoren.utils.EventUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginVideoOlTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so plugin, events and plays start
     * fresh every time.
     */
    private final PluginVideoOl plugin = new PluginVideoOl();
    private final List<String> events = new ArrayList<>();
    private int plays;
    private Activity game;

    @Before
    public void setUp() {
        // Maps each file-descriptor data source to a string key built from its offset, so videos
        // opened from packaged files get a DataSource the shadow player can describe.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each preparation counts as one play and lasts 1000 ms with zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            plays++;
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        EventUtil.setListener((type, name, value) -> events.add(type + " " + name + " " + value));
        // The plugin's activity starts are read back from this activity's shadow.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aLocalVideoOfType1PlaysTwiceThenTheGameGetsResult1() {
        VideoOlActivity screen = play("res/demo.mp4", "1", null, null);
        // 1100 ms is past one 1000 ms clip: type "1" has prepared twice by now and the screen is
        // still open; after another 1100 ms it finishes with result 1.
        idle(1100);
        assertEquals(2, plays);
        assertFalse(screen.isFinishing());
        idle(1100);
        assertEquals(1, resultOf(screen));

        // Passing result 1 back under request code 8401 must produce exactly one event.
        plugin.onActivityResult(8401, 1, null);
        assertEquals(Collections.singletonList("PLAY_MOVIE_CALLBACK GLOBAL_PLAY_MOVIE_OK 1"), events);
    }

    @Test
    public void otherTypesEndAfterOnePlay() {
        VideoOlActivity screen = play("res/demo.mp4", "0", null, null);
        // With type "0", one 1000 ms play ends the screen with result 1 and there is no second
        // preparation.
        idle(1100);
        assertEquals(1, plays);
        assertEquals(1, resultOf(screen));
    }

    @Test
    public void backClosesWith0AndNextWith2ShownOnlyWhenItsImageLoads() throws Exception {
        // The next image path does not load, so the next button stays GONE while back is still
        // usable.
        VideoOlActivity screen = play("res/demo.mp4", "1", "res/back.png", "res/missing.png");
        assertEquals(View.GONE, screen.findViewById(R.id.iv_video_next).getVisibility());
        screen.findViewById(R.id.iv_video_back).performClick();
        assertEquals(0, resultOf(screen));

        // Waits out the 500 ms window in which a repeated playVideoList call is dropped.
        Thread.sleep(500);
        screen = play("res/demo.mp4", "1", "res/back.png", "res/next.png");
        screen.findViewById(R.id.iv_video_next).performClick();
        assertEquals(2, resultOf(screen));
    }

    @Test
    public void aSecondCallWithin500msIsDroppedAndOnlyResUrlsAreLocal() throws Exception {
        plugin.playVideoList("res/demo.mp4", null, null, null, null);
        // The same call again within 500 ms must start nothing, so only one intent is queued.
        plugin.playVideoList("res/demo.mp4", null, null, null, null);
        ShadowActivity shadow = shadowOf(game);
        assertEquals(VideoOlActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(shadow.getNextStartedActivityForResult());

        Thread.sleep(500);
        // An http URL with an id opens IqiyiVideoActivity, still under request code 8401 and
        // without a LOCAL_URL extra.
        plugin.playVideoList("http://content/res/demo.mp4", "v1", "1", null, null);
        ShadowActivity.IntentForResult online = shadow.getNextStartedActivityForResult();
        assertEquals(8401, online.requestCode);
        assertEquals(IqiyiVideoActivity.class.getName(), online.intent.getComponent().getClassName());
        assertNull(online.intent.getStringExtra("LOCAL_URL"));
    }

    private VideoOlActivity play(String url, String type, String backPath, String nextPath) {
        plugin.playVideoList(url, null, type, backPath, nextPath);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(8401, started.requestCode);
        return Robolectric.buildActivity(VideoOlActivity.class, started.intent).setup().get();
    }

    /**
     * Checks isFinishing first, so the returned code is the one the screen set before it closed.
     */
    private static int resultOf(Activity screen) {
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultCode();
    }

    /**
     * Advances the main looper clock by ms, running every task that falls due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
