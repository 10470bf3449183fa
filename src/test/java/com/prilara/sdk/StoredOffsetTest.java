/*
 * Checks that when the time request fails with a 500 from a null-offset server, clientTimestamp
 * uses the offset saved under diffTime, here two hours. TimeAnswerWithoutTimestampTest reuses the
 * helper.
 */
package com.prilara.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StoredOffsetTest {

    @Test
    public void failedTimeRequestUsesStoredOffset() throws Exception {
        assertStoredOffsetUsed(new TestServer(null));
    }

    /** Inits against the server with a stored offset of two hours and checks the first batch. */
    static void assertStoredOffsetUsed(TestServer server) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes before it returns, so the offset is saved before init reads it.
        app.getSharedPreferences("prilara_sdk", Context.MODE_PRIVATE).edit().putLong("diffTime", 7_200_000L).commit();
        PrilaraManager.getInstance().init(app, server.config());

        JSONArray batch = server.batches.poll(5, TimeUnit.SECONDS);
        // Taken after the batch arrives; the 60 s tolerance covers the time between recording and
        // this line. For example, a record made at local time T must carry close to T + 7,200,000.
        long expected = System.currentTimeMillis() + 7_200_000L;
        for (int i = 0; i < batch.length(); i++) {
            assertTrue(Math.abs(batch.getJSONObject(i).getLong("clientTimestamp") - expected) < 60_000L);
        }
    }
}
