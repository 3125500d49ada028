/*
 * run() sends the serial and targetChannelId to the live-channel call and leaves the reply in
 * livech.txt for other code to read. The constructor leaves epgAppUtils null, so callers must
 * assign it and targetChannelId before run().
 */
package co.obvevan.epgapp;

import android.content.Context;
import android.util.Log;

/**
 * Fetches the show on air on targetChannelId (upapp_livech) into livech.txt.
 */
public class SyncLiveChannel {
    public static String TAG = "EPG";
    public EpgAppUtils epgAppUtils;
    public int targetChannelId;
    Context context;

    public SyncLiveChannel(Context context) {
        this.context = context;
    }

    public void run() {
        String params = "serial=" + epgAppUtils.getSerial() + "&chId=" + targetChannelId;
        boolean ok = new DownloadFileCommand().downloadFileSync(context, epgAppUtils.getUrl("upapp_livech"), "livech.txt", params, 3000);
        Log.d(TAG, "syncLiveChannel " + targetChannelId + " ok=" + ok);
    }
}
