/*
 * Tests the call-history sentences that CallLogHelper stores from the fake call log's rows for one
 * number. A direct readCallDetailsFromLog call writes lastCallHistoryMessage, and a delivered
 * search reply leads to a stored callHistory. Each run stores only one of several sentence kinds,
 * so sentences repeats the read and compares the set of results seen. Minutes come from summed
 * seconds rounded down.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.calldorado.android.ClientConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    /** The sentences readCallDetailsFromLog stores for the number, over enough runs to meet each kind. */
    private static Set<String> sentences(Context context, String number, String name) throws Exception {
        SharedPreferences config = context.getSharedPreferences(ClientConfig.PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> seen = new HashSet<>();
        for (int run = 0; run < 60; run++) {
            // Removed before each run so the wait below sees only this run's sentence.
            config.edit().remove("lastCallHistoryMessage").commit();
            CallLogHelper.getInstance(context).readCallDetailsFromLog(number, name);
            // Waits up to 5 s for the background read; a timeout adds null to the set, which fails
            // the comparison.
            for (int wait = 0; wait < 500 && !config.contains("lastCallHistoryMessage"); wait++) Thread.sleep(10);
            seen.add(config.getString("lastCallHistoryMessage", null));
        }
        return seen;
    }

    @Test
    public void aSearchReplyStoresASentenceAboutTheCallsWithTheCaller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCallLog log = TestCallLog.install();
        log.add("5551234", System.currentTimeMillis(), 95);
        // Seventy days back, this row counts only toward the total.
        log.add("5551234", System.currentTimeMillis() - 70L * 24 * 3600 * 1000, 300);
        SharedPreferences config = context.getSharedPreferences(ClientConfig.PREFS_NAME, Context.MODE_PRIVATE);

        TestReplies.deliver(context, "{\"kind\":\"search\",\"data\":{\"status\":0,\"phone\":\"5551234\",\"items\":[{\"name\":\"Ann\"}]}}");
        for (int wait = 0; wait < 500 && !config.contains("lastCallHistoryMessage"); wait++) Thread.sleep(10);
        String history = config.getString("callHistory", null);
        // Today's 95 s gives 1 minute; 95 + 300 = 395 s gives 6 minutes in total.
        assertTrue(history, Arrays.asList("Number of calls with Ann today: 1", "Minutes of calls with Ann today: 1",
                "Total minutes of calls with Ann: 6").contains(history));
    }

    @Test
    public void theSentenceCountsTodaysCallsAndMinutesFromTheLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCallLog log = TestCallLog.install();
        long now = System.currentTimeMillis();
        long older = now - 80L * 24 * 3600 * 1000;
        // Two calls today and one older call for the tested number; rows of other numbers must not
        // be counted.
        log.add("5551234", now, 95);
        log.add("5551234", now, 5);
        log.add("5551234", older, 300);
        log.add("5559876", older, 420);
        log.add("5550000", now, 660);

        // Today 95 + 5 = 100 s over 2 calls gives 1 minute; all three rows give 400 s, which is 6
        // minutes.
        assertEquals(new HashSet<>(Arrays.asList("Number of calls with Ann today: 2",
                "Minutes of calls with Ann today: 1",
                "Total minutes of calls with Ann: 6")), sentences(context, "5551234", "Ann"));
        // No call this month: only the total has a sentence, and the others store none.
        assertEquals(new HashSet<>(Arrays.asList("", "Total minutes of calls with 5559876: 7")),
                sentences(context, "5559876", null));
        // From ten minutes in total the total isn't told.
        assertEquals(new HashSet<>(Arrays.asList("Number of calls with Bo today: 1",
                "Minutes of calls with Bo today: 11")), sentences(context, "5550000", "Bo"));
    }
}
