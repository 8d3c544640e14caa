/*
 * Tests PlaylistPlayer over a four-item list cached under "IQIYI_JSON", recording each
 * VideoEventCallback call into calls. Files made by hold act as downloaded copies, and network
 * sets the connection type. Each test can then check which item is chosen, and whether a held
 * copy, the network or an error message is used.
 */
package com.jalnoren.plugin.videool.ad;

import static com.jalnoren.plugin.videool.Online.MOBILE;
import static com.jalnoren.plugin.videool.Online.NONE;
import static com.jalnoren.plugin.videool.Online.WIFI;
import static com.jalnoren.plugin.videool.Online.hold;
import static com.jalnoren.plugin.videool.Online.network;
import static org.junit.Assert.assertEquals;

import com.jalnoren.plugin.videool.Online;
import com.jalnoren.plugin.videool.listener.VideoEventCallback;
import com.jalnoren.utils.PrefsUtil;
import com.jalnoren.utils.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistPlayerTest {

    /**
     * B's copy is held under the cache key of this URL, while A and C are held under their
     * iqiyiId.
     */
    private static final String B_URL = "http://127.0.0.1:1/b.mp4";

    private final List<String> calls = new ArrayList<>();

    /**
     * A cached list: A (id a, album x), B (standby URL, album x), C (id c, album y), D (nothing, album x).
     */
    private PlaylistPlayer player(String albumId) {
        PrefsUtil.putString("IQIYI_JSON", "[{name:A,iqiyiId:a,category:x},{name:B,standbyUrl:'" + B_URL
                + "',category:x},{name:C,iqiyiId:c,category:y},{name:D,category:x}]");
        PlaylistPlayer player = new PlaylistPlayer(Online.recorder(VideoEventCallback.class, calls));
        // A null album covers all four items; album "x" covers A, B and D.
        player.setAlbumId(albumId);
        return player;
    }

    private void assertCalls(String... expected) {
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }

    @Test
    public void startsAtTheFirstHeldItemAndPlaysHeldCopiesBeforeAskingTheNetwork() throws Exception {
        String copyOfB = hold(UrlUtil.toCacheKey(B_URL));
        String copyOfA = hold("a");
        network(NONE);
        PlaylistPlayer player = player(null);
        player.loadPlaylist();
        // Index 0 is selected because A has a held copy; once that copy is deleted, loadPlaylist
        // selects B at index 1 instead.
        assertCalls("hideLoading", "selectVideo 0");
        player.playItem(0);
        player.playItem(1);
        assertCalls("showLoading", "playLocalVideo " + copyOfA, "showLoading", "playLocalVideo " + copyOfB);
        player.playItem(2);
        player.playItem(3);
        // C has an id but no copy and there is no network, giving showNetworkError; D has neither
        // an id nor a URL, giving showPlayError.
        assertCalls("showLoading", "showNetworkError", "showLoading", "showPlayError");

        new java.io.File(copyOfA).delete();
        player.loadPlaylist();
        assertCalls("hideLoading", "selectVideo 1");
    }

    @Test
    public void mobileDataAsksFirstUnlessSequential() {
        PlaylistPlayer player = player(null);
        network(NONE);
        player.play(2);
        network(MOBILE);
        player.play(2);
        player.playItem(2);
        // With no network, play reports showNoNetwork; on mobile data, play asks with a dialog,
        // while playItem goes straight to loading and shows a tip.
        assertCalls("showNoNetwork", "showMobileNetworkDialog", "showLoading", "showMobileNetworkTip");
        player.setSequential(true);
        player.play(3);
        // In sequential mode, play skips the mobile-data dialog and D then fails as unplayable.
        assertCalls("showLoading", "showPlayError");
    }

    @Test
    public void nextIsInOrderOnWifiAndTheNextHeldItemOtherwiseAndAnAlbumEnds() throws Exception {
        PlaylistPlayer all = player(null);
        PlaylistPlayer albumX = player("x");
        network(WIFI);
        all.playNext(0);
        all.playNext(3);
        albumX.playNext(2);
        // On Wi-Fi, next goes to the following index and wraps from 3 to 0; album x ends instead
        // of moving on.
        assertCalls("selectVideo 1", "selectVideo 0", "onAlbumFinished");

        network(MOBILE);
        all.playNext(1);
        albumX.playNext(0);
        assertCalls("showNetworkError", "onAlbumFinished");
        hold("c");
        all.playNext(3);
        all.playNext(2);
        // Off Wi-Fi only held items count: with nothing held, next reports a network error, and
        // once C is held, next selects index 2, even when starting from 2.
        assertCalls("selectVideo 2", "selectVideo 2");
    }
}
