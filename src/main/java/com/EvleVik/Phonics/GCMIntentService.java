/*
 * Turns incoming push messages into a long toast and a status-bar notification that reopens
 * MainActivity. It also reports this device's registration ID to a remote server once registration
 * completes. The toast goes through a static handler, and each notification takes its id from the
 * static counter num. MainActivity.regId is shared with the activity: registGCM writes it and Send
 * reads it. The error and unregistration callbacks only log.
 */
package com.EvleVik.Phonics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String tag = "GCMIntentService";

    public static final String SEND_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Android creates services through a no-argument constructor, so this one passes the fixed
     * sender ID to the base class.
     */
    public GCMIntentService() {
        this(SEND_ID); // Sender ID
    }

    public GCMIntentService(String senderId) {
        super(senderId);
    }

    /**
     * Static, so it is shared by every instance. It is incremented after each notify, which gives
     * every message its own status-bar entry instead of replacing the previous one; the int would
     * wrap only after Integer.MAX_VALUE messages.
     */
    private static int num = 0;

    @Override
    protected void onMessage(Context context, Intent intent) {

        StringBuffer bufferMessageAll = new StringBuffer();

        String key_title = "";
        String key_content = "";


        // The push payload must carry a "content" extra, because replaceAll is called on it
        // directly. "title" may be absent and then prints as "null".
        Bundle bundle = intent.getExtras();

        key_title = bundle.getString("title");
        key_content = bundle.getString("content").replaceAll("\r\n", "\r\n");


        Log.d(tag, key_title + "\n" + key_content);

        // messageAll is "title\ncontent\n". It is used both as the toast text and as the
        // notification's title line.
        bufferMessageAll.append(key_title).append("\n");

        bufferMessageAll.append(key_content).append("\n");

        String messageAll = bufferMessageAll.toString();

        showMessage(context, messageAll);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front rather than
        // stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification notification = new Notification(R.drawable.app_icon,
                "Notice", System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.tickerText = key_title;
        // The title row shows the full two-line message, the text row shows the content behind a
        // fixed prefix, and the ticker shows only the title.
        notification.setLatestEventInfo(context, messageAll, "Learnly-" + key_content,
                pendingIntent);

        notificationManager.notify(num, notification);
        num++;
    }

    /**
     * Unpacks the Hashtable built by showMessage: "message" is the text and "context" is used to
     * build a long toast under a fixed heading.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> obj = (Hashtable<String, Object>) msg.obj;
            String message = (String) obj.get("message");
            Context context = (Context) obj.get("context");
            Toast.makeText(context, "Brightpage Notice \n " + message,
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The Runnable is invoked with run(), not posted, so it executes synchronously on the caller's
     * thread; only handler.sendMessage hands the work to the handler's thread.
     */
    public void showMessage(final Context context, final String message) {
        new Runnable() {

            @Override
            public void run() {
                Map<String, Object> obj = new Hashtable<String, Object>();
                Message msg = new Message();
                msg.what = 0;
                obj.put("message", message);
                obj.put("context", context);
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        }.run();
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(tag, "onError. errorId : " + errorId);
    }

    /**
     * Posts MainActivity.regId as the form field "regid", UTF-8 encoded, and logs the response
     * body when there is one. Any exception is printed and dropped, so the caller gets no failure
     * signal and nothing retries.
     */
    public void Send() {
        Toast.makeText(getApplicationContext(), "Send", Toast.LENGTH_SHORT).show();
        try {
            HttpClient client = new DefaultHttpClient();
            String getURL = "http://app-server.example/App/GcmReceive.asp";
            HttpPost post = new HttpPost(getURL);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("regid", MainActivity.regId));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
            post.setEntity(ent);
            HttpResponse responsePOST = client.execute(post);
            HttpEntity resEntity = responsePOST.getEntity();


            if (resEntity != null) {
                Log.i("1111111RESPONSE111111", MainActivity.regId);
                Log.i("RESPONSE", EntityUtils.toString(resEntity));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If no ID is stored yet (empty string), register starts an asynchronous request whose result
     * arrives later through onRegistered. Otherwise the stored ID is only logged.
     */
    private void registGCM(){
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        MainActivity.regId = GCMRegistrar.getRegistrationId(this);

        if ("".equals(MainActivity.regId)) {
            GCMRegistrar.register(this, SEND_ID);
        } else {
            Log.d("==============", MainActivity.regId);
        }

    }

    @Override
    protected void onRegistered(Context context, String regId) {
        // The regId argument is not used; the ID that Send reports is whatever GCMRegistrar has
        // stored at this point, read by registGCM into MainActivity.regId.
        registGCM();
        Send();
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d(tag, "onUnregistered. regId : " + regId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.d(tag, "onRecoverableError. errorId : " + errorId);
        // The base class's answer decides whether the library retries, so this override only adds
        // logging.
        return super.onRecoverableError(context, errorId);
    }

}
