package co.obvevan.epgapp;

// Screensaver: a plain dark screen; any key returns to the guide.

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

public class ScreenSaverActivity extends AppCompatActivity {
    private static final String TAG = "ScreenSaverActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_saver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        backToGuide();
        return true;
    }

    @Override
    public void onBackPressed() {
        backToGuide();
    }

    public void backToGuide() {
        Log.d(TAG, "switch: saver > epg");
        startActivity(new Intent(this, EpgActivity.class));
        finish();
    }
}
