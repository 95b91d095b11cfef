// Stand-in for the GCM client library's GCMRegistrar (the library is not served): keeps the
// registration id in the app's preferences and sends GCM the registration request.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {

    private static final String REG_ID = "regId";
    private static final String GCM_PACKAGE = "com.google.android.gsf";

    /** GCM needs its service package on the device, the one that register() asks. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GCM_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GCM_PACKAGE);
        }
    }

    /** GCM delivers under the app's own C2D_MESSAGE permission, which the manifest must declare. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /** The stored registration id, or "" until GCM has given one. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(REG_ID, regId).commit();
    }

    /** Asks GCM for a registration id; it answers with a REGISTRATION intent. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GCM_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
