/*
 * Only the OK button moves forward; every other way out is the base class's return to the guide.
 */
package co.obvevan.epgapp;

// Warning shown before an Android-app channel that needs a mouse: OK goes on to AndroidAppActivity
// with the same extras; back returns to the guide.

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class MouseWarningActivity extends GuideScreenActivity {
    private static final String TAG = "MouseWarningActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mouse_warning);
        findViewById(R.id.mouseWarningOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startApp();
            }
        });
    }

    public void startApp() {
        Log.d(TAG, "switch: mousewarning > androidapp");
        Intent intent = new Intent(this, AndroidAppActivity.class);
        // All extras are copied, so package and error reach AndroidAppActivity unchanged. With no
        // extras, that screen gets no package and shows its error.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing here means back from the app screen goes to the guide, not to this warning.
        finish();
    }
}
