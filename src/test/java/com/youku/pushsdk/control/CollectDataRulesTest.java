/*
 * Checks the sending rules of the collect-data manager against a running service: a daily cap
 * taken from the test parameters, a per-day counter and stored day kept in preferences, age-based
 * deletion of stored message ids, and reading of the test-parameter file when a service is created
 * on the test host. Sent events are counted from the lines the analytics logger wrote.
 */
package com.youku.pushsdk.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.youku.pushsdk.PushTestBase;
import com.youku.pushsdk.data.EventDataPackage;
import com.youku.pushsdk.db.DBHelper;
import com.youku.pushsdk.util.PushUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;

public class CollectDataRulesTest extends PushTestBase {

    private void send(String event) {
        CollectDataManager.getInstance().send(new EventDataPackage(event, new HashMap<String, String>()));
    }

    private long sent(String event) {
        // Matches by prefix, so any event whose name begins with the given one is counted too.
        return events().stream().filter(e -> e.startsWith(event)).count();
    }

    @Test
    public void dailyLimitLetsOneMoreEventOutThenStops() throws Exception {
        PushUtil.test_send_times = 3;
        newService();
        for (int i = 0; i < 5; i++) {
            send("limited");
        }
        // Five sends against a cap of 3 are expected to give four reported events; the sleep then
        // gives a fifth time to appear before the count is checked again.
        await("sends", () -> sent("limited") == 4);
        Thread.sleep(500);
        assertEquals(4, sent("limited"));
        // The stored daily counter stays at the cap even though four events went out.
        assertEquals(3, PushUtil.getSendTimesPreference(app, "send_info_times_today", 0));
    }

    @Test
    public void theDayIsStoredAndANewDayResetsTheCount() throws Exception {
        newService();
        send("first");
        await("first send", () -> sent("first") == 1);
        int today = Calendar.getInstance().get(Calendar.DATE);
        assertEquals(today, PushUtil.getSendTimesPreference(app, "last_day", 0));

        // today % 28 + 1 always lies in 1..28 and never equals today: day 28 gives 1, day 5 gives
        // 6, day 31 gives 4. The stored day therefore differs, and the next send must be treated
        // as a new day.
        PushUtil.setSendTimesPreference(app, "last_day", today % 28 + 1);
        PushUtil.setSendTimesPreference(app, "send_info_times_today", 1000);
        send("next day");
        await("send on a new day", () -> sent("next day") == 1);
        // The new day restarts the counter at 1 despite the 1000 stored, so the over-cap value
        // does not block the send.
        assertEquals(1, PushUtil.getSendTimesPreference(app, "send_info_times_today", 0));
    }

    @Test
    public void deleteExpireDataRemovesOnlyOlderRecords() throws Exception {
        DBHelper db = DBHelper.getInstance();
        db.insert("expiry_a", 1);
        Thread.sleep(200);
        db.insert("expiry_a", 2);
        // Records older than 100 ms go; the 200 ms sleep puts the first record past that age and
        // leaves the second under it.
        db.deleteExpireData(100);
        assertFalse(db.queryMessageId("expiry_a", 1));
        assertTrue(db.queryMessageId("expiry_a", 2));
    }

    @Test
    public void testHostReadsTheTestParametersFile() throws Exception {
        PushUtil.setDebugPreference(app, true);
        newService();
        // No parameter file exists yet, so creating the service leaves both values at 0.
        assertEquals(0, PushUtil.test_send_times);
        assertEquals(0, PushUtil.test_check_period);

        File params = new File(Environment.getExternalStorageDirectory(), "youku/pushservice/test_param.properties");
        params.getParentFile().mkdirs();
        Files.write(params.toPath(), "test_send_times=5\ntest_check_period=60000\n".getBytes());
        // A second creation reads the file just written, which shows the values are read on each
        // service creation.
        newService();
        assertEquals(5, PushUtil.test_send_times);
        assertEquals(60000, PushUtil.test_check_period);
    }
}
