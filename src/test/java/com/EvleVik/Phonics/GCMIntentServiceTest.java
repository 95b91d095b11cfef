/*
 * Tests the app's GCM push handling under Robolectric by replaying the intents GCM would send.
 * deliver() broadcasts each intent, takes the service intent that the receiver started, runs
 * GCMIntentService on it, and then drains the loopers so that the worker's work and anything it
 * posted to the main thread have happened. Each test then reads the outcome from Robolectric's
 * shadows: toasts, posted notifications, log lines and the registration id kept in preferences.
 * The registration test also runs the local GcmReceiveServer so that the service's post of the new
 * id reaches a real HTTP endpoint.
 */
package com.EvleVik.Phonics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import appserver.GcmReceiveServer;
import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * As GCM does: a broadcast to the receiver, which starts GCMIntentService with the intent; then
     * waits for the service's worker and for what it posts to the main looper.
     */
    private void deliver(Intent gcm) {
        app.sendBroadcast(gcm);
        // The broadcast is dispatched on the main looper, so idling it runs the receiver's
        // onReceive; without this step getNextStartedService would find no intent yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // IntentService.onStartCommand only queues the intent for its own worker thread, so
        // onHandleIntent has not run when this line returns.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        // Idling every looper includes the service's worker looper, and that is where
        // onHandleIntent and its callbacks run.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The main looper is drained again to run whatever the worker posted back to it, such as
        // the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void pushShowsAToastAndItsOwnNotification() {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "T1").putExtra("content", "C1"));
        // The toast text is built from the extras, so title T1 and content C1 give "Brightpage
        // Notice \n T1\nC1\n".
        assertEquals("Brightpage Notice \n T1\nC1\n", ShadowToast.getTextOfLatestToast());
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "T2").putExtra("content", "C2"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Two pushes must leave two notifications; if the second had replaced the first, the count
        // would be 1.
        assertEquals(2, all.size());
        Notification first = all.get(0);
        assertEquals("T1", first.tickerText);
        assertEquals(R.drawable.app_icon, first.icon);
        // Masking with the flag checks only that auto-cancel is set, whatever other flags the
        // notification has.
        assertEquals(Notification.FLAG_AUTO_CANCEL, first.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(MainActivity.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void registrationIsStoredAndPostedToTheAppServer() throws Exception {
        // GCMRegistrar.checkDevice looks for this package, so adding it makes the device count as
        // GCM-capable.
        shadowOf(app.getPackageManager()).addPackage("com.google.android.gsf");
        HttpServer server = GcmReceiveServer.start(80);
        try {
            deliver(new Intent(REGISTRATION).putExtra("registration_id", "id-18"));
        } finally {
            // The server is stopped in finally so that its port is freed even when delivery
            // throws.
            server.stop(0);
        }
        assertEquals("id-18", GCMRegistrar.getRegistrationId(app));
        assertEquals("id-18", MainActivity.regId);
        assertTrue(GcmReceiveServer.regIds.contains("id-18"));
        // The server answers "OK " plus the id, so this line shows that the service logged the
        // server's reply under RESPONSE.
        assertTrue(logs("RESPONSE").contains("OK id-18"));
    }

    @Test
    public void errorsAndUnregistrationAreLogged() {
        // This stores an id under the key that GCMRegistrar reads, so the later unregistered
        // intent has "old" to report.
        app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "old").commit();
        // Only SERVICE_NOT_AVAILABLE goes to onRecoverableError; any other error, such as
        // ACCOUNT_MISSING on the next line, goes to onError.
        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        deliver(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        deliver(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));

        List<String> logged = logs("GCMIntentService");
        assertTrue(logged.contains("onRecoverableError. errorId : SERVICE_NOT_AVAILABLE"));
        assertTrue(logged.contains("onError. errorId : ACCOUNT_MISSING"));
        assertTrue(logged.contains("onUnregistered. regId : old"));
        // After unregistering, the stored id is cleared, so it reads back as "".
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }
}
