/*
 * Both back paths call backToGuide. It starts EpgActivity with this screen's class name and
 * finishes this screen, so the screen isn't left on the back stack. Subclasses override onKeyDown
 * to change which keys lead back.
 */
package co.obvevan.epgapp;

// Base of the screens the guide opens: back (the key or the system's back) returns to the guide,
// naming the screen in the extra exitIntent, so the guide resumes as after any screen it opened.

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

public class GuideScreenActivity extends AppCompatActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToGuide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        backToGuide();
    }

    public void backToGuide() {
        Log.d(EpgActivity.TAG, "switch: " + getLocalClassName() + " > epg");
        Intent intent = new Intent(this, EpgActivity.class);
        // getLocalClassName gives the name relative to the app package, e.g. "PinActivity".
        intent.putExtra("exitIntent", getLocalClassName());
        startActivity(intent);
        finish();
    }
}
