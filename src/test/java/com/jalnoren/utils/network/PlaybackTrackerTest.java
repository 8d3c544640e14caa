/*
 * Tests PlaybackTracker's download tasks against a JDK HttpServer on loopback that serves seeded
 * random bytes at /v.mp4 and 404 for any other path. getTask makes a task for a URL and a key, and
 * startTask downloads it. query reports the task's final state, and await waits for that report by
 * idling the main looper. A download that succeeds must leave the whole file behind; one that
 * fails must leave no partial file, and its key must read as not downloaded.
 */
package com.jalnoren.utils.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTrackerTest {

    private final byte[] video = new byte[200_000];
    private final PlaybackTracker tracker = PlaybackTracker.getInstance();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Seed 7 gives the same 200 000 bytes on every run, and the saved file is compared with
        // them byte for byte.
        new Random(7).nextBytes(video);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/v.mp4");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? video.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(video);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        tracker.release();
        server.stop(0);
    }

    @Test
    public void aStartedTaskSavesTheWholeVideoAndReportsState5() throws Exception {
        PlayResult task = tracker.getTask(base + "/v.mp4", "iqy-1");
        assertEquals(PlayResult.STATE_NONE, task.state);
        tracker.startTask(task);

        PlayResult done = await(task);
        assertEquals(PlayResult.STATE_DONE, done.state);
        // The saved file is read from path and fileName joined with no separator between them.
        assertArrayEquals(video, Files.readAllBytes(new File(done.path + done.fileName).toPath()));
        // A later look-up by key alone finds the file.
        assertEquals(PlayResult.STATE_DONE, tracker.getTask(null, "iqy-1").state);
    }

    @Test
    public void aFailedDownloadLeavesNoFile() throws Exception {
        PlayResult task = tracker.getTask(base + "/missing.mp4", "iqy-2");
        tracker.startTask(task);

        assertEquals(PlayResult.STATE_FAILED, await(task).state);
        assertEquals(PlayResult.STATE_NONE, tracker.getTask(null, "iqy-2").state);
        assertFalse(new File(task.path + task.fileName + ".part").exists());
    }

    private PlayResult await(PlayResult task) throws InterruptedException {
        PlayResult[] reported = new PlayResult[1];
        tracker.query(task, result -> reported[0] = result);
        // Runs up to 500 rounds of idling plus a 20 ms sleep, about 10 s of real time, before a
        // report must have arrived.
        for (int i = 0; i < 500 && reported[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(reported[0]);
        return reported[0];
    }
}
