/*
 * Robolectric tests of the RecordStore and TokenStore singletons. Records are written through and
 * read back as new objects, matched by key or by type and key, merged by key with summed scores,
 * and removed. Tokens saved by the singleton are found by a new TokenStore together with their
 * owning session. The record store is shared across tests, so each record test removes the keys it
 * adds.
 */
package com.brivolor.sdk.upload.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.b.a.a.a.response.UploadInfo;
import com.b.a.a.a.transfer.ScoredRecord;
import com.cloud.upload.sdk.core.session.UploadSession;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final RecordStore records = RecordStore.getInstance();

    @Test
    public void recordStorePersistsAndReloads() {
        ScoredRecord a = new ScoredRecord("a", "/sd/a.mp4", 0, 10, "u");
        records.addOrReplaceByKey(a);
        records.addOrReplaceByKey(new ScoredRecord("b", "/sd/b.mp4", 0, 20, "u"));
        // getRecords reads the file again
        List<ScoredRecord> all = records.getRecords();
        // Takes the second-to-last record as a's copy, since a and b were appended last in that
        // order.
        ScoredRecord reloaded = all.get(all.size() - 2);
        assertNotSame(a, reloaded);
        assertEquals("/sd/a.mp4", reloaded.getName());
        assertEquals(2, records.findByKeys(new String[] {"a", "b"}).size());
        records.removeByKeys(new String[] {"a", "b"});
        assertTrue(records.findByKeys(new String[] {"a", "b"}).isEmpty());
    }

    @Test
    public void tokenStorePersistsAndReloadsWithItsOwner() throws Exception {
        UploadSession owner = new UploadSession(new JSONObject("{\"access_token\":\"t9\",\"source\":\"s\"}"));
        TokenStore.getInstance().add(new UploadInfo("up1", "url", "clip.mp4", "md5", owner));
        // a fresh store has only the file to read from
        UploadInfo read = new TokenStore().findByKeys("up1", "clip.mp4", "md5");
        assertNotNull(read);
        assertEquals("t9", read.getOwner().getAccessToken());
        // A fresh store returning url2 shows the later add under up1 replaced the earlier one.
        TokenStore.getInstance().add(new UploadInfo("up1", "url2", "clip.mp4", "md5", owner));
        assertEquals("url2", new TokenStore().find("up1").getUploadUrl());
        assertTrue(new TokenStore().contains("up1"));
    }

    @Test
    public void mergedRecordsSumTheScoresOfOneKey() {
        for (int type = 1; type <= 3; type++) {
            ScoredRecord r = new ScoredRecord("m", "/sd/m.mp4", type, 10, "u");
            // Scores 10, 20 and 30 for types 1 to 3 of key m sum to 60 when merged; n, never given
            // a score, merges to 0.
            r.setScore(type * 10);
            records.addOrReplaceByTypeAndKey(r);
        }
        records.addOrReplaceByKey(new ScoredRecord("n", "/sd/n.mp4", 1, 10, "u"));
        List<ScoredRecord> merged = records.getMergedRecords();
        for (ScoredRecord r : merged) {
            assertEquals(r.getKey().equals("m") ? 60.0 : 0.0, r.getScore(), 0);
        }
        // The three m records become one merged entry, so with n two remain.
        assertEquals(2, merged.size());
        records.removeByKeys(new String[] {"m", "n"});
    }

    @Test
    public void replaceMatchesTypeAndKey() {
        // The same key with types 1 and 2 keeps two records, and the second type-2 add replaces
        // the first.
        records.addOrReplaceByTypeAndKey(new ScoredRecord("k", "first", 1, 10, "u"));
        records.addOrReplaceByTypeAndKey(new ScoredRecord("k", "second", 2, 10, "u"));
        records.addOrReplaceByTypeAndKey(new ScoredRecord("k", "third", 2, 10, "u"));
        assertEquals("first", records.findByTypeAndKey(1, "k").getName());
        assertEquals("third", records.findByTypeAndKey(2, "k").getName());
        assertEquals(2, records.findAllByKey("k").size());
        // by key alone, the first record of that key gives way whatever its type
        records.addOrReplaceByKey(new ScoredRecord("k", "fourth", 3, 10, "u"));
        assertEquals("fourth", records.findByKey("k").getName());
        // Still two records: fourth took the slot of the type-1 record added first, not a new one.
        assertEquals(2, records.findAllByKey("k").size());
        records.removeByKey("k");
        // findByKey turning null shows both remaining k records are gone.
        assertNull(records.findByKey("k"));
    }
}
