package com.EvleVik.Phonics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String GCM_SERVICE = "com.google.android.gsf";

    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File("/sdcard/evlevik");
    private final File save = new File(folder, "test.txt");

    /**
     * The save file is deleted before its folder, because File.delete fails on a folder that is
     * not empty.
     */
    @After
    public void removeFiles() {
        save.delete();
        folder.delete();
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game received through UnitySendMessage, as "object.method(value)". */
    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Idling first lets a dialog posted to the main looper be shown before the test looks for the
     * latest one.
     */
    private static AlertDialog dialog(String message) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Installing a full PackageInfo makes getPackageInfo find the package, which is how these
     * tests make an app or the GCM service present.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static String defaultText() {
        // The default file has 10 lines of "a" and then 148 lines of "0/0/0/0", 158 lines in all,
        // the same count that writeNumberedLines writes.
        return "a\r\n".repeat(10) + "0/0/0/0\r\n".repeat(148);
    }

    private String saved() throws Exception {
        return new String(Files.readAllBytes(save.toPath()), StandardCharsets.UTF_8);
    }

    /** A save file whose line i reads "L" + i. */
    private void writeNumberedLines() throws Exception {
        folder.mkdir();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 158; i++) {
            text.append("L").append(i).append("\r\n");
        }
        Files.write(save.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startAsksForAnIdOnlyWhenNoneIsStored() {
        launch(); // a device without the push service still starts, only unregistered
        assertNull(shadowOf(app).getNextStartedService());

        install(GCM_SERVICE);
        launch();
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(REGISTER, register.getAction());
        // The register request carries the sender id that MainActivity passes to
        // GCMRegistrar.register.
        assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));

        // Once an id is stored, launching does not ask for one and copies the stored id into
        // MainActivity.regId.
        app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "known").commit();
        launch();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("known", MainActivity.regId);
    }

    @Test
    public void toastMessageShowsTheText() {
        launch().ToastMessage("hello");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitSendsFinishAppOnYesOnly() {
        MainActivity activity = launch();
        activity.QuitApplication();
        click(dialog("Do you want to quit?"), AlertDialog.BUTTON_NEGATIVE);
        // "No" must send nothing to the game, so the log stays empty.
        assertEquals(List.of(), unity());

        activity.QuitApplication();
        click(dialog("Do you want to quit?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("ReceiveJar.FinishApp()"), unity());
    }

    @Test
    public void isAppExistsAnswersForOnePackage() {
        install("com.evlevik.a");
        MainActivity activity = launch();
        activity.IsAppExists("com.evlevik.a");
        idle();
        activity.IsAppExists("com.evlevik.b");
        idle();
        assertEquals(List.of("ReceiveJar.IsAppExists(true)", "ReceiveJar.IsAppExists(false)"), unity());
    }

    @Test
    public void isAppExistsAllGivesOneFlagPerSuffix() {
        install("com.evlevik.a");
        launch().IsAppExistsAll("a/b");
        idle();
        // Each slash-separated name is matched as the end of a package name, so with only
        // com.evlevik.a installed, "a/b" gives 1 and 0, joined by slashes.
        assertEquals(List.of("ReceiveJar.IsAppExistsAll(1/0)"), unity());
    }

    @Test
    public void loadAppStartsTheLaunchIntentOnYes() {
        ComponentName main = new ComponentName("com.evlevik.a", "com.evlevik.a.Main");
        // Registering main with a MAIN/LAUNCHER filter is what lets a launch intent for
        // com.evlevik.a resolve to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        MainActivity activity = launch();

        activity.LoadApp("com.evlevik.a", "Play?");
        click(dialog("Play?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        activity.LoadApp("com.evlevik.b", "Play?");
        click(dialog("Play?"), AlertDialog.BUTTON_POSITIVE);
        // com.evlevik.b has no launcher activity, so confirming starts nothing, and no exception
        // escapes.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alertDlgShowsTheTextUntilOk() {
        launch().AlertDlg("Well done");
        AlertDialog dialog = dialog("Well done");
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void goMarketViewsTheStorePageOnYes() {
        MainActivity activity = launch();
        activity.GoMarket("com.evlevik.a", "Buy?");
        click(dialog("Buy?"), AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.evlevik.a", view.getDataString());

        // With activity checking on, startActivity throws ActivityNotFoundException for an intent
        // that nothing handles, so this test passes only if GoMarket copes when the store page
        // cannot open.
        shadowOf(app).checkActivities(true); // no store app on this device
        activity.GoMarket("com.evlevik.a", "Buy?");
        click(dialog("Buy?"), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void isTxtExistsCreatesOnlyAMissingFile() throws Exception {
        MainActivity activity = launch();
        activity.IsTxtExists("test.txt");
        idle();
        assertEquals(defaultText(), saved());

        Files.write(save.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        activity.IsTxtExists("test.txt");
        idle();
        // An existing file is left as it is; only a missing file gets the default text.
        assertEquals("kept", saved());
    }

    @Test
    public void isTxtCreateResetsTheFile() throws Exception {
        writeNumberedLines();
        launch().IsTxtCreate("test.txt");
        idle();
        assertEquals(defaultText(), saved());
    }

    @Test
    public void isTxtLoadAndCheckIsClearSendLineNAndNothingPastTheEnd() throws Exception {
        writeNumberedLines();
        MainActivity activity = launch();
        activity.IsTxtLoad("test.txt", 12);
        activity.CheckIsClear("test.txt", 0);
        idle();
        activity.IsTxtLoad("test.txt", 158);
        activity.CheckIsClear("test.txt", 158);
        idle();
        // Line indexes count from 0, so 12 gives L12 and 0 gives L0, while 158 is past the last
        // line (L157) and sends nothing at all.
        assertEquals(List.of("ReceiveJar.ReceiveJarFunction(L12)", "ReceiveJar.CheckIsClear(L0)"), unity());
    }

    @Test
    public void isTxtLoadAllAndCheckIsClearAllSendLines10To153() throws Exception {
        writeNumberedLines();
        MainActivity activity = launch();
        activity.IsTxtLoadAll("test.txt");
        idle();
        activity.CheckIsClearAll("test.txt");
        idle();
        List<String> lines = new ArrayList<String>();
        for (int i = 10; i <= 153; i++) {
            lines.add("L" + i);
        }
        String joined = String.join(",", lines);
        assertEquals(List.of("ReceiveJar.ReceiveJarFunctionAll(" + joined + ")",
                "ReceiveJar.CheckIsClearAll(" + joined + ")"), unity());
    }

    @Test
    public void isTxtSaveReplacesOnlyLineN() throws Exception {
        writeNumberedLines();
        // Matching with CRLF on both sides replaces only the whole lines L12 and L13, so lines
        // such as L120 stay unchanged.
        String expected = saved().replace("\r\nL12\r\nL13\r\n", "\r\n1/2/3/4\r\n5/6/7/8\r\n");
        MainActivity activity = launch();
        activity.IsTxtSave("test.txt", 12, "1/2/3/4");
        activity.IsTxtSave("test.txt", 13, "5/6/7/8");
        idle();
        assertEquals(expected, saved());
    }

    @Test
    public void sendRegIdAsksForAnIdAgain() {
        install(GCM_SERVICE);
        MainActivity activity = launch();
        // This discards the REGISTER request made at launch (no id is stored yet), so the request
        // read next must come from SendRegID.
        shadowOf(app).getNextStartedService();
        activity.SendRegID();
        idle();
        assertEquals(REGISTER, shadowOf(app).getNextStartedService().getAction());
    }
}
