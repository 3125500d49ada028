/*
 * Builds a report from the public fields and hands it to DownloadFileCommand on a background task,
 * so post() returns at once. Callers set epgAppUtils and the fields before calling post(), since
 * the URL and the serial both come from it.
 */
package co.obvevan.epgapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;

/** Reports a player problem to the server (upapp_alarm, answer in alarm.txt), on an AsyncTask. */
public class Alarm {
    public static String TAG = "EPG";
    public EpgAppUtils epgAppUtils;
    public String type = "";
    public int chId;
    public String data = "";
    public int epochAt;
    public int severity;
    Context context;

    public Alarm(Context context) {
        this.context = context;
    }

    public void post() {
        Log.d(TAG, "alarm " + type + " ch " + chId + ": " + data);
        final String url = epgAppUtils.getUrl("upapp_alarm");
        String p;
        try {
            // Only type and data are URL-encoded, because they are free text; the int fields go in
            // as they are, e.g. chId 7 gives "&chId=7".
            p = "type=" + URLEncoder.encode(type, "UTF-8") + "&chId=" + chId + "&data=" + URLEncoder.encode(data, "UTF-8")
                    + "&epochAt=" + epochAt + "&severity=" + severity + "&serial=" + epgAppUtils.getSerial();
        } catch (Exception e) {
            // If encoding throws, the alarm is dropped and nothing is sent.
            return;
        }
        final String params = p;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                // The 3000 ms timeout bounds the connect and each read.
                new DownloadFileCommand().downloadFileSync(context, url, "alarm.txt", params, 3000);
                return null;
            }
        }.execute();
    }
}
