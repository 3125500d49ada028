/*
 * syncDayForEpoch blocks on the download, so it must be called off the main thread. epgAppUtils
 * must be set first, because it supplies both the serial and the URL.
 */
package co.obvevan.epgapp;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Fetches the EPG of an epoch's GMT day (upapp_epg, day=yyyy-MM-dd) into epgdata/yyyy-MM-dd.txt. */
public class SyncEpgSlot {
    public static String TAG = "EPG";
    public EpgAppUtils epgAppUtils;
    Context context;

    public SyncEpgSlot(Context context) {
        this.context = context;
    }

    public boolean syncDayForEpoch(int epoch) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The epoch is widened to long before multiplying to milliseconds. Days are cut in GMT, so
        // 86400 and 172799 share one file and 172800 starts the next.
        String day = sdf.format(new Date((long) epoch * 1000l));
        String params = "serial=" + epgAppUtils.getSerial() + "&day=" + day;
        // 10 s for the connect and each read; the download's result is returned unchanged.
        boolean ok = new DownloadFileCommand().downloadFileSync(context, epgAppUtils.getUrl("upapp_epg"), "epgdata/" + day + ".txt", params, 10000);
        Log.d(TAG, "syncDayForEpoch " + day + " ok=" + ok);
        return ok;
    }
}
