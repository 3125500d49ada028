/*
 * Each run() sends the box serial and its src tag to the heartbeat call and keeps the outcome in
 * lastOk until the next run(). Callers set src, call run() off the main thread, then read test().
 * Any exception, from encoding, downloading or reading, counts as a failed heartbeat.
 */
package co.obvevan.epgapp;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;

/** Asks the server whether it is alive (upapp_heartbeat) into hb.txt; test() is true only when the last run's download succeeded and its answer starts with "ok". */
public class SyncHeartbeat {
    public static String TAG = "EPG";
    public String src = "";
    Context context;
    EpgAppUtils epgAppUtils = new EpgAppUtils();
    boolean lastOk = false;

    public SyncHeartbeat(Context context) {
        this.context = context;
        epgAppUtils.setContext(context);
    }

    public void run() {
        DownloadFileCommand dnl = new DownloadFileCommand();
        try {
            // src is URL-encoded because it goes into a form-style parameter string; the serial is
            // added as it stands.
            String params = "serial=" + epgAppUtils.getSerial() + "&src=" + URLEncoder.encode(src, "UTF-8");
            boolean ok = dnl.downloadFileSync(context, epgAppUtils.getUrl("upapp_heartbeat"), "hb.txt", params, 3000);
            // Because of the short-circuit, hb.txt is only read when the download succeeded, so an
            // old file from an earlier run can't make lastOk true.
            lastOk = ok && dnl.readFile(context, "hb.txt").trim().startsWith("ok");
        } catch (Exception e) {
            lastOk = false;
        }
        Log.d(TAG, "heartbeat ok=" + lastOk);
    }

    public boolean test() {
        return lastOk;
    }
}
