/*
 * Robolectric tests that drive ChunkUploader and TransferTask against a local UploadServer. Each
 * test starts the server on a fresh folder, points the static finish URL at it and opens an
 * UploadSession by posting to /session. The Recorder collects progress, errors and the finished
 * bundle, and its latches let the test thread wait for the background upload. Cases cover chunk
 * splitting, size thresholds, progress rounding, pause and resume, repeated starts and several
 * failure paths.
 */
package com.b.a.a.a.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.b.a.a.a.response.UploadResponse;
import com.brivolor.sdk.upload.core.storage.RecordStore;
import com.cloud.upload.sdk.core.base.UploadLimits;
import com.cloud.upload.sdk.core.common.UploadException;
import com.cloud.upload.sdk.core.common.UploadOptions;
import com.cloud.upload.sdk.core.net.ApiClient;
import com.cloud.upload.sdk.core.session.UploadSession;

import host.UploadServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UploadServer server;
    private UploadSession session;
    private final Recorder rec = new Recorder();

    @Before
    public void startServer() throws Exception {
        server = new UploadServer(tmp.newFolder("server"));
        server.start(0);
        // FINISH_UPLOAD_URL is static, so it is set again before every test;
        // failingFinishReportsTheError overrides it and relies on this reset for later tests.
        UploadLimits.FINISH_UPLOAD_URL = server.url("/finish");
        session = UploadResponse.parse(ApiClient.getInstance().post(server.url("/session"), new ArrayList<>())).getInfo();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void chunkedUploadJoinsAByteIdenticalFileAndDropsItsRecord() throws Exception {
        // 1024001 bytes split into three parts: two of 341333 bytes (1024001 / 3 rounded down) and
        // a last one of 341335 that takes the remainder, as the part names below show.
        byte[] data = randomBytes(1024001);
        ScoredRecord file = record("big", data);
        RecordStore.getInstance().addOrReplaceByKey(file);
        ChunkUploader uploader = new ChunkUploader(file, session, rec);
        uploader.start();
        assertTrue(rec.finished.await(30, TimeUnit.SECONDS));
        assertArrayEquals(data, Files.readAllBytes(server.file("big").toPath()));
        // Parts sit next to the joined file as big.<first>-<last> with inclusive byte offsets;
        // sorting is needed because File.list has no fixed order.
        String[] parts = server.file("big").getParentFile().list((d, n) -> n.startsWith("big."));
        Arrays.sort(parts);
        assertEquals(Arrays.asList("big.0-341332", "big.341333-682665", "big.682666-1024000"), Arrays.asList(parts));
        assertEquals("A00000", rec.bundle.getString("code"));
        // After a successful finish, the record added at the start is gone from RecordStore.
        assertNull(RecordStore.getInstance().findByKey("big"));
    }

    @Test
    public void singleTransferStoresTheWholeFileAfterPauseAndResume() throws Exception {
        byte[] data = randomBytes(300000);
        TransferTask task = new TransferTask(record("one", data), session, rec);
        task.start();
        task.pause();
        task.resume();
        // already running again: no second transfer
        task.start();
        assertTrue(rec.finished.await(30, TimeUnit.SECONDS));
        assertArrayEquals(data, Files.readAllBytes(server.file("one").toPath()));
        // Gives late callbacks time to arrive, then checks that 100 appears once and nothing
        // follows it.
        Thread.sleep(300);
        assertEquals(List.of(100), rec.progress.subList(rec.progress.indexOf(100), rec.progress.size()));
    }

    @Test
    public void chunkCountFollowsTheSizeThresholds() {
        long single = UploadLimits.SINGLE_CHUNK_THRESHOLD;
        // Sizes straddle the single-chunk threshold and the 1024000 boundary: just below the
        // threshold gives one chunk, just above and 1023999 give two, and 1024000 reaches the
        // maximum count.
        long[] sizes = {single - 1, single + 1, 1023999, 1024000};
        int[] counts = {1, 2, 2, UploadLimits.MAX_CHUNK_COUNT};
        for (int i = 0; i < sizes.length; i++) {
            ScoredRecord file = new ScoredRecord("f", "f", 0, sizes[i], "");
            assertEquals(counts[i], new ChunkUploader(file, session, rec).chunkCount);
        }
    }

    @Test
    public void summedProgressRoundsHalfDown() throws Exception {
        // One chunk of 256 KiB sent in 16 KiB pieces: 6.25, 12.5, 18.75 ... percent.
        new ChunkUploader(record("round", randomBytes(262144)), session, rec).start();
        assertTrue(rec.finished.await(30, TimeUnit.SECONDS));
        // 12.5 becomes 12 and 37.5 becomes 37 while 18.75 becomes 19, so only exact halves round
        // down; no 0 is reported before the first piece.
        assertEquals(Arrays.asList(6, 12, 19, 25, 31, 37, 44, 50, 56, 62, 69, 75, 81, 87, 94, 100), rec.progress);
    }

    @Test
    public void secondStartReportsAlreadyUploadingAndMissingRecordReportsC000010() throws Exception {
        ChunkUploader uploader = new ChunkUploader(record("twice", randomBytes(100000)), session, rec);
        uploader.start();
        // The C00004 error is read without waiting, so it is expected while the first upload is
        // still running.
        uploader.start();
        assertEquals("C00004", rec.errors.get(0).getCode());
        assertTrue(rec.finished.await(30, TimeUnit.SECONDS));

        // A null record is reported as C000010 through onError rather than thrown.
        new TransferTask(null, session, rec).start();
        assertEquals("C000010", rec.errors.get(1).getCode());
    }

    @Test
    public void failingChunksReportOneError() throws Exception {
        // The server rejects this token, so the chunk requests fail.
        UploadSession badToken = new UploadSession(new JSONObject("{\"access_token\":\"nope\"}"));
        new ChunkUploader(record("bad", randomBytes(600000)), badToken, rec).start();
        assertTrue(rec.failed.await(30, TimeUnit.SECONDS));
        // Waits for any further chunk errors; a count of one shows the failure is reported once
        // per upload.
        Thread.sleep(300);
        assertEquals(1, rec.errors.size());
        assertEquals("E00001", rec.errors.get(0).getCode());

        // a file cut short since its record was made: the first range is stored, the last fails
        Recorder cut = new Recorder();
        ScoredRecord shorter = record("cut", randomBytes(400000));
        // The record still claims 600000 bytes while the file on disk holds only 400000.
        new ChunkUploader(new ScoredRecord("cut", shorter.getName(), 0, 600000, shorter.getUploadUrl()), session, cut).start();
        assertTrue(cut.failed.await(30, TimeUnit.SECONDS));
        assertEquals(ApiClient.NETWORK_ERROR, cut.errors.get(0).getCode());
    }

    @Test
    public void failingFinishReportsTheError() throws Exception {
        // A finish URL the server does not serve; the upload is expected to end with
        // NETWORK_ERROR.
        UploadLimits.FINISH_UPLOAD_URL = server.url("/missing");
        new ChunkUploader(record("nofinish", randomBytes(600000)), session, rec).start();
        assertTrue(rec.failed.await(30, TimeUnit.SECONDS));
        assertEquals(ApiClient.NETWORK_ERROR, rec.errors.get(0).getCode());
    }

    private ScoredRecord record(String fileId, byte[] data) throws Exception {
        File file = tmp.newFile(fileId);
        Files.write(file.toPath(), data);
        return new ScoredRecord(fileId, file.getPath(), 0, data.length, server.url("/upload"));
    }

    private static byte[] randomBytes(int n) {
        byte[] data = new byte[n];
        // Seeding with n gives the same data on every run for a given size.
        new Random(n).nextBytes(data);
        return data;
    }

    /**
     * Copy-on-write lists and a volatile bundle because callbacks may come from upload threads
     * while the test thread reads them; each latch opens on the first finish or error.
     */
    static class Recorder implements UploadOptions {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final List<UploadException> errors = new CopyOnWriteArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        final CountDownLatch failed = new CountDownLatch(1);
        volatile Bundle bundle;

        @Override
        public void onProgress(String fileId, int percent, double speed) {
            progress.add(percent);
        }

        @Override
        public void onFinished(String url, Bundle bundle) {
            this.bundle = bundle;
            finished.countDown();
        }

        @Override
        public void onError(UploadException e) {
            errors.add(e);
            failed.countDown();
        }
    }
}
