package co.obvevan.epgapp;

// Not-authorised screen (empty lineup): OK (button or DPAD_CENTER/ENTER) tries again through WaitBootActivity.

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class NoAuthActivity extends AppCompatActivity {
    private static final String TAG = "NoAuthActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_auth);
        findViewById(R.id.noAuthOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            retry();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void retry() {
        Log.d(TAG, "switch: retry > wait");
        startActivity(new Intent(this, WaitBootActivity.class));
        finish();
    }
}
