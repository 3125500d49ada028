/*
 * Forwards the home-key broadcast to the guide activity given through setEpgActivity. Until that
 * is set, or for any other action, it only logs.
 */
package co.obvevan.epgapp;

// Receiver the guide registers: the home key (ACTION_CLOSE_SYSTEM_DIALOGS) calls
// EpgActivity.onHomeKeyPress().

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EpgBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "EpgBroadcastReceiver";
    private EpgActivity epgActivity;

    public void setEpgActivity(EpgActivity e) {
        epgActivity = e;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive:" + intent.getAction());
        // The action is checked first, so other broadcasts never reach the guide.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) && epgActivity != null) {
            epgActivity.onHomeKeyPress();
        }
    }
}
