/*
 * Overrides onKeyDown for every key, back included, and consumes it, so no key reaches the default
 * handling.
 */
package co.obvevan.epgapp;

// Screensaver: a plain dark screen; any key returns to the guide.

import android.os.Bundle;
import android.view.KeyEvent;

public class ScreenSaverActivity extends GuideScreenActivity {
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
}
