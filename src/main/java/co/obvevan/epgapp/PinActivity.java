/*
 * The expected PIN and the action arrive as extras. checkPin compares the typed text with the PIN
 * exactly, as strings.
 */
package co.obvevan.epgapp;

// PIN prompt: the extra "pin" entered runs the extra okAction ("sysinfo" = system status screen);
// a wrong PIN toasts and stays; back returns to the guide (backAction "").

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class PinActivity extends GuideScreenActivity {
    private static final String TAG = "PinActivity";
    public EditText pinEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        pinEdit = (EditText) findViewById(R.id.pinEdit);
        findViewById(R.id.pinOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPin();
            }
        });
    }

    public void checkPin() {
        String pin = getIntent().getStringExtra("pin");
        // With no pin extra the expected PIN is "", so an empty entry passes.
        if (pin == null) {
            pin = "";
        }
        if (!pinEdit.getText().toString().equals(pin)) {
            Log.d(TAG, "wrong pin");
            Toast.makeText(getApplicationContext(), getString(R.string.scr_pin_wrong), Toast.LENGTH_SHORT).show();
            // The field is cleared so the next try starts empty.
            pinEdit.setText("");
            return;
        }
        String okAction = getIntent().getStringExtra("okAction");
        Log.d(TAG, "pin ok, okAction=" + okAction);
        // Any okAction other than "sysinfo", or none at all, returns to the guide.
        if ("sysinfo".equals(okAction)) {
            Intent intent = new Intent(this, SystemStatusActivity.class);
            intent.putExtra("exitIntent", "epg");
            startActivity(intent);
            // finish keeps the PIN screen off the back stack.
            finish();
        } else {
            backToGuide();
        }
    }
}
