/*
 * Looks up the launcher intent of the package named in the extras and starts that app. This
 * activity shows its error text only when the launch did not happen. Back from it returns to the
 * guide through GuideScreenActivity.
 */
package co.obvevan.epgapp;

// Starts the Android app named by the extra "package"; when it can't, shows the extra "error"
// (or a default text). Back returns to the guide.

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class AndroidAppActivity extends GuideScreenActivity {
    private static final String TAG = "AndroidAppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_app);
        String pkg = getIntent().getStringExtra("package");
        String error = getIntent().getStringExtra("error");
        boolean started = false;
        try {
            // A null intent means the package has no launchable activity on this device, so the
            // error text is shown instead.
            Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch != null) {
                Log.d(TAG, "starting app:" + pkg);
                startActivity(launch);
                started = true;
            }
        } catch (Exception e) {
            Log.d(TAG, "cannot start app:" + pkg + " " + e);
        }
        if (!started) {
            // An absent or empty error extra falls back to the resource text.
            if (error == null || error.length() < 1) {
                error = getString(R.string.scr_android_app_error);
            }
            ((TextView) findViewById(R.id.androidAppText)).setText(error);
        }
    }
}
