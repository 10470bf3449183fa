/*
 * Checks what init starts: one type-1 record on disk at once, a time request that carries gameId
 * and channelId as its query, and a first upload that holds that record and at least one beat.
 * Uploads are refused, so the files stay and can be counted at 7 s.
 */
package com.prilara.sdk;

import static com.prilara.sdk.TestServer.ofType;
import static com.prilara.sdk.TestServer.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initRecordsStartAsksServerTimeAndStartsHeartbeatsAndUploads() throws Exception {
        TestServer server = new TestServer(0L);
        server.uploadAnswer = "error";
        long start = System.currentTimeMillis();
        PrilaraManager.getInstance().init(RuntimeEnvironment.getApplication(), server.config());

        assertEquals(1, ofType(stored(), 1).size());
        // poll waits up to 5 s, because the request can arrive from a background thread after init
        // returns.
        assertEquals("gameId=game-1&channelId=channel-1", server.queries.poll(5, TimeUnit.SECONDS));
        JSONArray first = server.batches.poll(5, TimeUnit.SECONDS);
        assertEquals(1, ofType(first, 1).size());
        assertFalse(ofType(first, 5).isEmpty());

        Thread.sleep(start + 7000 - System.currentTimeMillis());
        // Beats at 0, 1, 3 and 5 s; the refused files are sent again by the 3 s and 5 s passes.
        assertEquals(4, ofType(stored(), 5).size());
        // At least the first batch plus one resend of the refused files.
        assertTrue(server.batches.size() >= 2);
    }
}
