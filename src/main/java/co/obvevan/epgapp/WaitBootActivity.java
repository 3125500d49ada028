/*
 * onCreate tags the heartbeat with src "boot" and starts boot(). boot()'s background task runs the
 * heartbeat and, only when it passes, syncAll(); onPostExecute then hands the result to afterBoot
 * on the main thread. syncAll keeps a fixed order because later steps read earlier files: the
 * image loop reads lineup.txt, and the brand image address comes from syncdb.txt. afterBoot
 * finishes this activity after starting the next screen, so back never returns to the launcher.
 */
package co.obvevan.epgapp;

// Launcher / splash: checks the heartbeat (src "boot"), fetches syncdb, lineup, the lineup's icons
// and promos, the brand image and the recordings on one AsyncTask, then opens the guide (extra boot=1).
// A failed heartbeat opens NoConnectActivity.

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class WaitBootActivity extends AppCompatActivity {
    private static final String TAG = "WaitBootActivity";
    private EpgAppUtils epgAppUtils;
    private SyncHeartbeat syncHbCmd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_boot);
        epgAppUtils = new EpgAppUtils();
        epgAppUtils.setContext(getApplicationContext());
        syncHbCmd = new SyncHeartbeat(getApplicationContext());
        syncHbCmd.src = "boot";
        boot();
    }

    public void boot() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.d(TAG, "heartbeat - boot");
                syncHbCmd.run();
                if (!syncHbCmd.test()) {
                    return false;
                }
                // syncAll's individual download results are not checked, so the heartbeat alone
                // decides whether the guide opens.
                syncAll();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                afterBoot(ok);
            }
        }.execute();
    }

    public void syncAll() {
        DownloadFileCommand dnl = new DownloadFileCommand();
        // Every request, image fetches included, carries this same serial parameter string.
        String fparams = "serial=" + epgAppUtils.getSerial();
        dnl.downloadFileSync(getApplicationContext(), epgAppUtils.getUrl("upapp_syncdb"), "syncdb.txt", fparams, 5000);
        dnl.downloadFileSync(getApplicationContext(), epgAppUtils.getUrl("upapp_lineup"), "lineup.txt", fparams, 5000);

        ConfigFileReader lineupReader = new ConfigFileReader(getApplicationContext(), "lineup.txt");
        lineupReader.setTemplate(ChannelRec.LINEUP_TEMPLATE);
        lineupReader.open();
        // A single pass over lineup.txt; eof is checked after each getNextLine, so the line read
        // at the end is not used.
        while (true) {
            String l = lineupReader.getNextLine("channel");
            if (lineupReader.eof) {
                break;
            }
            downloadImage(dnl, lineupReader.getFieldFromLine(l, "$blackIcon"), "blackicons/", fparams);
            downloadImage(dnl, lineupReader.getFieldFromLine(l, "$whiteIcon"), "whiteicons/", fparams);
            downloadImage(dnl, lineupReader.getFieldFromLine(l, "$epgPromoImg"), "promos/", fparams);
        }
        lineupReader.close();

        SyncNow sn = new SyncNow(getApplicationContext());
        sn.load();
        String brandEpgImg = sn.get("brandEpgImg");
        // An empty brandEpgImg skips the fetch; nothing here removes an earlier brandepgimg.png.
        if (brandEpgImg.length() > 0) {
            dnl.downloadFileSync(getApplicationContext(), brandEpgImg, "brandepgimg.png", fparams, 5000);
        }
        dnl.downloadFileSync(getApplicationContext(), epgAppUtils.getUrl("upapp_sync_pvr"), "pvr.txt", fparams, 5000);
    }

    private void downloadImage(DownloadFileCommand dnl, String url, String folder, String fparams) {
        // A channel with no address in an image field gives null or empty here and is skipped. The
        // local name comes from ChannelRec.imageFileName, built from the folder prefix and the
        // URL.
        if (url == null || url.length() < 1) {
            return;
        }
        dnl.downloadFileSync(getApplicationContext(), url, ChannelRec.imageFileName(folder, url), fparams, 5000);
    }

    /**
     * Reached from onPostExecute, so it runs on the main thread and can start activities directly.
     */
    public void afterBoot(boolean ok) {
        if (!ok) {
            Log.d(TAG, "switch: wait > noconnect");
            startActivity(new Intent(this, NoConnectActivity.class));
            finish();
            return;
        }
        // images may have changed: let the grid rebuild its cache
        ((EpgApplication) getApplication()).epgImageCacheProvider = null;
        Log.d(TAG, "switch: wait > epg");
        Intent intent = new Intent(this, EpgActivity.class);
        intent.putExtra("boot", "1");
        startActivity(intent);
        finish();
    }
}
