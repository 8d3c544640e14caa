/*
 * Runs an end-to-end chunked upload under Robolectric: starts UploadServer on a free loopback
 * port, points the finish URL at it, opens a session, writes 700 KB of seeded random data and
 * hands it to ChunkUploader, whose finish or error callback releases a latch; the server's joined
 * copy must then equal the written bytes.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.b.a.a.a.response.UploadResponse;
import com.b.a.a.a.transfer.ChunkUploader;
import com.b.a.a.a.transfer.ScoredRecord;
import com.cloud.upload.sdk.core.base.UploadLimits;
import com.cloud.upload.sdk.core.common.UploadException;
import com.cloud.upload.sdk.core.common.UploadOptions;
import com.cloud.upload.sdk.core.net.ApiClient;
import com.cloud.upload.sdk.core.session.UploadSession;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The upload SDK's short example, against the stand-in UploadServer on loopback, under
 * Robolectric: mvn -B -q test -Dtest=UploadExample (not a *Test, so plain mvn test skips it).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    @Test
    public void uploadInChunks() throws Exception {
        File root = new File("target/upload-example");
        UploadServer server = new UploadServer(new File(root, "server"));
        server.start(0);
        UploadLimits.FINISH_UPLOAD_URL = server.url("/finish");
        try {
            // A session: its access token goes with every range.
            UploadSession session = UploadResponse.parse(ApiClient.getInstance().post(server.url("/session"), new ArrayList<>())).getInfo();
            // A local file of 700 KB.
            File file = new File(root, "clip.mp4");
            byte[] data = new byte[700 * 1024];
            new Random(7).nextBytes(data);
            Files.write(file.toPath(), data);

            CountDownLatch done = new CountDownLatch(1);
            ScoredRecord record = new ScoredRecord("clip-1", file.getPath(), 0, file.length(), server.url("/upload"));
            ChunkUploader uploader = new ChunkUploader(record, session, new UploadOptions() {
                private int shown = -1;

                @Override
                public void onProgress(String fileId, int percent, double speed) {
                    if (percent != shown) {
                        shown = percent;
                        System.out.printf("%s: %d%% (%.0f KB/s)%n", fileId, percent, speed / 1024);
                    }
                }

                @Override
                public void onFinished(String url, Bundle bundle) {
                    System.out.println("finished: " + bundle);
                    done.countDown();
                }

                @Override
                public void onError(UploadException e) {
                    System.out.println("error " + e.getCode() + ": " + e.getMessage());
                    done.countDown();
                }
            });
            System.out.println("uploading " + data.length + " bytes in " + uploader.chunkCount + " chunks");
            uploader.start();
            assertTrue(done.await(60, TimeUnit.SECONDS));
            assertArrayEquals(data, Files.readAllBytes(server.file("clip-1").toPath()));
            System.out.println("the server's joined copy is byte-identical");
        } finally {
            server.stop();
        }
    }
}
