/*
 * Checks the batch and the lifetime of the files. The server runs an hour ahead and first refuses
 * the upload, so the test can check each record's fields, timestamp and order while the files
 * stay. It then accepts, and the next batch must hold the refused records, whose files must be
 * gone a second later.
 */
package com.prilara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void uploadSendsSortedBatchAndDeletesFilesOnlyOnSuccess() throws Exception {
        // With a one-hour offset, each clientTimestamp must fall within 60 s of local time +
        // 3,600,000.
        TestServer server = new TestServer(3_600_000L);
        server.uploadAnswer = "error";
        Context app = RuntimeEnvironment.getApplication();
        PrilaraManager.getInstance().init(app, server.config());

        JSONArray refused = server.batches.poll(5, TimeUnit.SECONDS);
        // Switching to success before the next pass lets that pass delete the files it sent.
        server.uploadAnswer = "{\"result\":\"success\"}";
        long expected = System.currentTimeMillis() + 3_600_000L;
        String userId = app.getSharedPreferences("prilara_sdk", Context.MODE_PRIVATE).getString("prilara_userid", "");
        long last = 0;
        for (int i = 0; i < refused.length(); i++) {
            JSONObject item = refused.getJSONObject(i);
            assertEquals(userId, item.getString("userId"));
            // The four fields are joined, so only their concatenation is compared.
            assertEquals(Build.MODEL + Build.BRAND + "0Android " + Build.VERSION.SDK_INT,
                    item.getString("model") + item.getString("manufacture") + item.getString("osType") + item.getString("osCode"));
            long timestamp = item.getLong("clientTimestamp");
            assertTrue(Math.abs(timestamp - expected) < 60_000L);
            // Records must be sent in non-decreasing clientTimestamp order.
            assertTrue(timestamp >= last);
            last = timestamp;
            assertFalse(item.has("localTime"));
        }
        assertFalse(userId.isEmpty());
        // Refused records must still be on disk.
        assertTrue(requestIds(TestServer.stored()).containsAll(requestIds(refused)));

        JSONArray accepted = server.batches.poll(5, TimeUnit.SECONDS);
        assertTrue(requestIds(accepted).containsAll(requestIds(refused)));
        Thread.sleep(1000);
        Set<String> left = requestIds(TestServer.stored());
        // No accepted record may still have a file: the intersection must be empty.
        left.retainAll(requestIds(accepted));
        assertTrue(left.isEmpty());
    }

    /**
     * requestId identifies one record across batches and files.
     */
    private static Set<String> requestIds(JSONArray events) throws Exception {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < events.length(); i++) {
            ids.add(events.getJSONObject(i).getString("requestId"));
        }
        return ids;
    }
}
