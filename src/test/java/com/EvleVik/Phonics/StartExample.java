package com.EvleVik.Phonics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start example, kept out of the plain test run: does Unity's part and no more. Robolectric
 * launches MainActivity as Android would, then this calls some of its public methods as a Unity
 * script does and prints what the game receives through UnitySendMessage.
 * Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        // a device with the GCM service
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.google.android.gsf");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.IsAppExists("com.EvleVik.Phonics");
        ShadowLooper.idleMainLooper();
        activity.IsTxtExists("example.txt");
        ShadowLooper.idleMainLooper();
        activity.IsTxtSave("example.txt", 10, "1/1/0/0");
        ShadowLooper.idleMainLooper();
        activity.IsTxtLoad("example.txt", 10);
        ShadowLooper.idleMainLooper();
        activity.CheckIsClear("example.txt", 11);
        ShadowLooper.idleMainLooper();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println(item.msg);
        }
    }
}
