/*
 * Answers the time request with a 200 that has no serverTimestamp, and expects the same fallback
 * to the stored two-hour offset as when the request fails.
 */
package com.prilara.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeAnswerWithoutTimestampTest {

    @Test
    public void timeAnswerWithoutTimestampUsesStoredOffset() throws Exception {
        TestServer server = new TestServer(0L);
        server.timeAnswer = "{\"result\":\"error\"}";
        StoredOffsetTest.assertStoredOffsetUsed(server);
    }
}
