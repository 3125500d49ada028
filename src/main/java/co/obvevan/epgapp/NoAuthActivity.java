/*
 * Extends AppCompatActivity directly, so back keeps the default behaviour rather than returning to
 * the guide. message() is the hook a subclass overrides to change the text. Both ways forward go
 * through retry(), which starts WaitBootActivity and closes this screen.
 */
package co.obvevan.epgapp;

// Not-authorised screen (empty lineup): says so; OK (button or DPAD_CENTER/ENTER) tries again through
// WaitBootActivity. NoConnectActivity is the same screen with its own message.

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class NoAuthActivity extends AppCompatActivity {
    private static final String TAG = "NoAuthActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_auth);
        ((TextView) findViewById(R.id.noAuthText)).setText(message());
        findViewById(R.id.noAuthOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // DPAD_CENTER and ENTER act like the OK button, so a remote can confirm; returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            retry();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resource id of the text shown; NoConnectActivity overrides it.
     */
    protected int message() {
        return R.string.scr_no_auth;
    }

    public void retry() {
        Log.d(TAG, "switch: retry > wait");
        startActivity(new Intent(this, WaitBootActivity.class));
        finish();
    }
}
