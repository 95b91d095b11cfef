/*
 * Android activity hosting the Unity player, driven by calls from the Unity side. At startup it
 * requests a GCM registration ID. Every public entry point only enqueues a numbered message, so
 * dialogs, toasts, package lookups and file I/O all run one at a time on the activity's main
 * thread. The file helpers share one text format under /sdcard/evlevik/: saveData writes 158 CRLF
 * lines, and the readers address them by zero-based index. appName is the shared field that the
 * handler sets immediately before sendLive or sendLiveAll reads it.
 */
package com.EvleVik.Phonics;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Bridge for Unity. Each public method posts a message code with its arguments, and the handler
 * does the work on the main thread. Results go back through UnitySendMessage to
 * the "ReceiveJar" object.
 */
public class MainActivity extends UnityPlayerActivity {

    private static final String SEND_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Shared with GCMIntentService, which both writes and reads it. It stays null until registGCM
     * reaches getRegistrationId, and stays null if checkDevice throws; an empty string means no ID
     * is stored yet.
     */
    public static String regId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        registGCM();

        super.onCreate(savedInstanceState);
    }

    private void registGCM() {
        try {
            GCMRegistrar.checkDevice(this);
        } catch (UnsupportedOperationException e) { // no push service: the app runs unregistered
            e.printStackTrace();
            return;
        }
        GCMRegistrar.checkManifest(this);
        // An empty result means no ID yet. register then works asynchronously, and the ID is
        // delivered to GCMIntentService.onRegistered, not returned here.
        regId = GCMRegistrar.getRegistrationId(this);

        if ("".equals(regId)) {
            GCMRegistrar.register(this, SEND_ID);
        } else {
            Log.d("==============", regId);
        }

    }

    /**
     * Sent as the IsAppExists result for a missing or an installed package, respectively.
     */
    static String trueText = "true";
    static String falseText = "false";
    /**
     * Holds a full package name for check and sendLive, but a "/"-separated list of name suffixes
     * for sendLiveAll.
     */
    String appName;


    /**
     * Arguments travel in the Message: obj holds the string (a String[] when there are two) and
     * arg1 the line number, so a second call made before the first is handled changes nothing
     * the first one reads.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // saveData2 only reads: it sends back line number arg1 of the file named in
                    // obj.
                    saveData2((String) msg.obj, msg.arg1);
                    break;
                case 1:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    finishMessage();
                    break;
                case 3:
                    appName = (String) msg.obj;
                    sendLive();
                    break;
                case 4:
                    // Index 0 is the package to launch and index 1 is the text of the confirmation
                    // dialog.
                    LoadApplication(((String[]) msg.obj)[0], ((String[]) msg.obj)[1]);
                    break;
                case 5:
                    MoveMarket(((String[]) msg.obj)[0], ((String[]) msg.obj)[1]);//[0]은 marketId를 의미함.
                    break;
                case 6:
                    loadData((String) msg.obj);
                    break;
                case 7:
                    saveData((String) msg.obj);
                    break;
                case 8:
                    // Index 0 is the file name, arg1 the zero-based line to replace, and index 1
                    // the new line text.
                    saveLine(((String[]) msg.obj)[0], msg.arg1, ((String[]) msg.obj)[1]);
                    break;
                case 9:
                    clearCheck((String) msg.obj, msg.arg1);
                    break;
                case 10:
                    // Only repeats the registration check; nothing is sent to a server here.
                    registGCM();
                    break;
                case 11:
                    appName = (String) msg.obj;
                    sendLiveAll();
                    break;
                case 12:
                    clearCheckAll((String) msg.obj);
                    break;
                case 13:
                    saveData2All((String) msg.obj);
                    break;
                case 14:
                    AlertDlgAction((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each entry point may be called from a thread other than the main thread, so it only builds
     * the message and returns; its result, if any, comes back later through UnitySendMessage.
     */
    public void ToastMessage(String _string) {
        handler.obtainMessage(1, _string).sendToTarget();
    }

    public void QuitApplication() {
        handler.sendEmptyMessage(2);
    }

    public void IsAppExists(String _appName) {
        handler.obtainMessage(3, _appName).sendToTarget();
    }

    public void IsAppExistsAll(String _appName) {
        handler.obtainMessage(11, _appName).sendToTarget();
    }

    public void LoadApp(String _id, String _question) {
        handler.obtainMessage(4, new String[]{_id, _question}).sendToTarget();
    }

    public void AlertDlg(String _question) {
        handler.obtainMessage(14, _question).sendToTarget();
    }

    public void GoMarket(String _marketId, String _question) {
        handler.obtainMessage(5, new String[]{_marketId, _question}).sendToTarget();
    }

    public void IsTxtExists(String _address) {
        handler.obtainMessage(6, _address).sendToTarget();
    }

    public void IsTxtCreate(String _address) {
        handler.obtainMessage(7, _address).sendToTarget();
    }

    /**
     * lin is zero-based: 0 selects the first line of the file.
     */
    public void IsTxtLoad(String _address, int lin) {
        handler.obtainMessage(0, lin, 0, _address).sendToTarget();
    }

    public void IsTxtLoadAll(String _address) {
        handler.obtainMessage(13, _address).sendToTarget();
    }

    public void IsTxtSave(String _address, int lin, String _str) {
        handler.obtainMessage(8, lin, 0, new String[]{_address, _str}).sendToTarget();
    }

    public void CheckIsClear(String _address, int lin) {
        handler.obtainMessage(9, lin, 0, _address).sendToTarget();
    }

    public void CheckIsClearAll(String _address) {
        handler.obtainMessage(12, _address).sendToTarget();
    }

    public void SendRegID() {
        handler.sendEmptyMessage(10);
    }

    /**
     * The dialog cannot be dismissed with the back key. "Yes" does not finish the activity itself;
     * it asks Unity's FinishApp to do so.
     */
    public void finishMessage() {
        //AlertDialog Customizing
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to quit?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage("ReceiveJar", "FinishApp", "");
                    }

                });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        //Finally Call Alert Dialog
        builder.show();
    }

    public void sendLive() {
        if (check() == false) { // check() method가 실행되어 반환값이 false면...
            UnityPlayer.UnitySendMessage("ReceiveJar", "IsAppExists", falseText);
        } else { // check() 메소드가 실행되어 반환값이 true면...
            UnityPlayer.UnitySendMessage("ReceiveJar", "IsAppExists", trueText);
        }
    }


    public void sendLiveAll() {
        // The argument is a "/"-separated list of name suffixes, each checked as "com.evlevik." +
        // suffix. For example, "a/b" with only com.evlevik.a installed gives "1/0".
        String[] TmpAppName = appName.split("/");

        // An empty argument still splits into one element, so the result always has at least one
        // flag.
        String ResultAppName = "";

        // one "1"/"0" flag per installed/missing package, joined with "/"
        for (int tan = 0; tan < TmpAppName.length; tan++) {
            try {
                // getApplicationInfo signals a missing package only by throwing
                // NameNotFoundException. That is the only exception caught here, so any other
                // failure propagates out of handleMessage.
                PackageManager pm = getPackageManager();
                pm.getApplicationInfo("com.evlevik." + TmpAppName[tan], 0);

                if (tan == 0)
                    ResultAppName += "1";
                else
                    ResultAppName += "/1";

            } catch (PackageManager.NameNotFoundException e) {
                if (tan == 0)
                    ResultAppName += "0";
                else
                    ResultAppName += "/0";
            }
        }
        UnityPlayer.UnitySendMessage("ReceiveJar", "IsAppExistsAll", ResultAppName);
    }


    /**
     * Unlike sendLiveAll, appName is used here as a complete package name with no prefix added.
     */
    public boolean check() { // Name is appName....(App Name)
        boolean infoExists = true;

        try {
            PackageManager pm = getPackageManager();
            pm.getApplicationInfo(appName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            infoExists = false;
        }
        return infoExists;
    }

    public void LoadApplication(final String name, String ment) {/////////////////////////////////////////////////////앱실행//////////////////

        //AlertDialog Customizing
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ment);
        builder.setCancelable(false);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        PackageManager pm = MainActivity.this.getPackageManager();

                        try {
                            // Returns null when the package is absent or has no launcher activity,
                            // in which case pressing "Yes" just closes the dialog.
                            Intent intent = pm.getLaunchIntentForPackage(name);
                            if (intent != null) {
                                startActivity(intent);
                            }
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        //Finally Call Alert Dialog
        builder.show();
    }

    public void AlertDlgAction(String ment) {
        //AlertDialog Customizing
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ment);
        builder.setCancelable(false);

        // Only a single dismiss button, so the dialog carries the message and no choice.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        //End Alertdialog
        builder.show();
    }

    public void MoveMarket(final String name, String ment) {//////////////////////////////////////////////////마켓 이동//////////////
        //AlertDialog Customizing
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ment);
        builder.setCancelable(false);

        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market scheme opens the store's details page for the given package
                        // name. Without a store app, startActivity throws the caught
                        // ActivityNotFoundException.
                        intent.setData(Uri.parse("market://details?id=" + name));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) { // no store app on the device
                            e.printStackTrace();
                        }
                    }
                });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        //End Alertdialog
        builder.show();
    }

    void loadData(String ad) {
        // creates the file when it does not exist yet
        try {
            // Opening and immediately closing the stream is used as an existence test. Only
            // FileNotFoundException leads to creation, other errors are ignored, and no reply is
            // sent to Unity either way.
            new FileInputStream("/sdcard/evlevik/" + ad).close();
        } catch (FileNotFoundException e) {
            saveData(ad);
        } catch (Exception e) {
        }
    }

    /**
     * FileOutputStream truncates, so calling this on an existing file resets it to the default
     * content. mkdir creates only the last folder, not missing parents.
     */
    void saveData(String ad) {
        try {
            File folder = new File("/sdcard/evlevik/");


            if (!folder.exists()) {
                folder.mkdir(); //폴더 생성합니다.
            }


            File file = new File("/sdcard/evlevik/" + ad);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));

            for (int i = 0; i < 158; i++) {
                if (i > 9)
                    bw.write("0/0/0/0\r\n");
                else
                    bw.write("a\r\n");
            }

            bw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads lin + 1 lines, keeping the last one; for example, lin = 2 returns the third line. If
     * lin is negative or past the end of the file, line ends up null, toString throws, the catch
     * swallows it, and Unity receives nothing.
     */
    public void saveData2(String ad, int lin) {
        try {
            InputStream instream = new FileInputStream("/sdcard/evlevik/" + ad);

            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = null;

                for (int i = 0; i <= lin; i++)
                    line = buffreader.readLine();


                instream.close();
                buffreader.close();

                UnityPlayer.UnitySendMessage("ReceiveJar", "ReceiveJarFunction", line.toString());
            }
        } catch (Exception _Exception) {
        }
    }

    public void saveData2All(String ad) {
        try {
            InputStream instream = new FileInputStream("/sdcard/evlevik/" + ad);

            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = null;

                // joins lines 10..153 with ","
                for (int i = 0; i <= 153; i++) {
                    if (i < 10)
                        line = buffreader.readLine();
                    else if (i == 10) {
                        line = buffreader.readLine();
                    } else {
                        line = line + "," + buffreader.readLine();
                    }
                }

                instream.close();
                buffreader.close();

                UnityPlayer.UnitySendMessage("ReceiveJar", "ReceiveJarFunctionAll", line.toString());
            }
        } catch (Exception _Exception) {
        }
    }

    /**
     * Rewrites through the temporary file imsi.txt in the same folder. Every call runs on the
     * handler's thread one after another, so the single fixed temporary name is never used by two
     * rewrites at once.
     */
    void saveLine(String ad, int line, String str) {

        File inFile = new File("/sdcard/evlevik/" + ad);
        File outFile = new File("/sdcard/evlevik/imsi.txt");
        try {

            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile)));

            int readCount = 0;
            String read = "";


            // copies the file, replacing the given line with str
            while ((read = br.readLine()) != null) {
                read += "\r\n";

                // readCount counts zero-based lines. If line is beyond the last line, the file is
                // copied unchanged, and every copied line ends in CRLF.
                if (readCount == line) {
                    bw.write(str + "\r\n");
                } else {
                    bw.write(read);
                }
                readCount++;
            }

            br.close();
            bw.flush();
            bw.close();


            // The original is removed first, and the temporary file then takes its name.
            inFile.delete();
            outFile.renameTo(inFile);

            br.close();
            bw.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as saveData2 and the same silent failure on a missing line; the result goes to
     * Unity's CheckIsClear instead.
     */
    public void clearCheck(String ad, int lin) {
        try {
            InputStream instream = new FileInputStream("/sdcard/evlevik/" + ad);

            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = null;

                for (int i = 0; i <= lin; i++)
                    line = buffreader.readLine();

                instream.close();
                buffreader.close();
                UnityPlayer.UnitySendMessage("ReceiveJar", "CheckIsClear", line.toString());
            }
        } catch (Exception _Exception) {
        }
    }

    public void clearCheckAll(String ad) {
        try {
            InputStream instream = new FileInputStream("/sdcard/evlevik/" + ad);

            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = null;

                for (int i = 0; i <= 153; i++) {
                    if (i == 10)
                        line = buffreader.readLine();
                    else {
                        line = line + "," + buffreader.readLine();
                    }
                }


                instream.close();
                buffreader.close();
                UnityPlayer.UnitySendMessage("ReceiveJar", "CheckIsClearAll", line.toString());
            }
        } catch (Exception _Exception) {
        }
    }

}
