/*
 * Checks that TelemetryIntentService reports only completed scan events, and marks them sent only
 * after TelemetryServer accepts them. alarm delivers the telemetry alarm to TelemetryReceiver,
 * runs the service it started, and waits until that service stops itself. The test stores one
 * completed and one in-progress event, then fires once with the telemetry path stopped and twice
 * with the server up.
 */
package com.velratro.android.security.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import com.velratro.android.security.db_manager.db_util.DatabaseHelper;
import com.velratro.android.security.db_manager.entities.EventMaster;
import com.velratro.android.security.Screens;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import standin.StandInServer;
import standin.TelemetryServer;

@RunWith(RobolectricTestRunner.class)
public class TelemetryIntentServiceTest {

    /** Fires the telemetry alarm and runs the service it starts until the service stops itself. */
    private static void alarm(Application app) throws Exception {
        // The receiver is given an empty intent, as the alarm carries no extras the test needs.
        new TelemetryReceiver().onReceive(app, new Intent());
        Intent send = Shadows.shadowOf(app).getNextStartedService();
        ServiceController<TelemetryIntentService> sender = Robolectric.buildService(TelemetryIntentService.class, send);
        sender.create().startCommand(0, 1);
        // Waiting for stopSelf means the sending, database marking and rescheduling are done
        // before the caller asserts.
        Screens.waitUntil(() -> Shadows.shadowOf(sender.get()).isStoppedBySelf());
    }

    @Test
    public void completedEventsAreSentAndMarkedOnlyWhenTheServerAccepts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        // The completed-status position is used both to insert the event and to query unsent
        // events, so the two must match.
        int complete = TeleEnumHelper.ScanCompleteStatus.toPosition();
        db.insertIntoEventMaster(new EventMaster(TeleEnumHelper.OnDemandScan.toPosition(), "", complete, "file", "", "", "1"));
        db.insertIntoEventMaster(new EventMaster(TeleEnumHelper.OnDemandScan.toPosition(), "",
                TeleEnumHelper.ScanInprogressStatus.toPosition(), "file", "", "", "1"));
        TelemetryServer.start();
        // Clearing after start drops reports left by earlier tests, so the count below starts at
        // zero.
        TelemetryServer.clear();

        // With the path stopped, the send fails and the completed event must stay unsent.
        StandInServer.stop("/telemetry");
        alarm(app);
        assertEquals(1, db.getUnsentEvents(complete).length());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long next = Shadows.shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // After a failure the next alarm is expected about 4 hours out (14,400,000 ms). The
        // one-minute margin covers the time between scheduling and this read.
        assertTrue(Math.abs(next - TimeUnit.HOURS.toMillis(4)) < TimeUnit.MINUTES.toMillis(1));

        TelemetryServer.start();
        alarm(app);
        // The second run finds nothing unsent, so exactly one report is expected in total.
        alarm(app);
        List<JSONObject> reports = TelemetryServer.reports();
        assertEquals(1, reports.size());
        JSONObject report = reports.get(0);
        assertEquals("Scheduled", report.getString("TriggerType"));
        assertNotNull(report.getString("InstallId"));
        // Only the completed event is sent; the in-progress one is left out.
        assertEquals(1, report.getJSONArray("Events").length());
        assertEquals("file", report.getJSONArray("Events").getJSONObject(0).getString("objectType"));
        // After the server accepts, the completed event no longer counts as unsent.
        assertEquals(0, db.getUnsentEvents(complete).length());
    }
}
