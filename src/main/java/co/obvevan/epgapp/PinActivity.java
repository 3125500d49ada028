package co.obvevan.epgapp;

// PIN prompt: the extra "pin" entered runs the extra okAction ("sysinfo" = system status screen);
// a wrong PIN toasts and stays; back runs backAction ("" or other = the guide).

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PinActivity extends AppCompatActivity {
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
        if (pin == null) {
            pin = "";
        }
        if (!pinEdit.getText().toString().equals(pin)) {
            Log.d(TAG, "wrong pin");
            Toast.makeText(getApplicationContext(), getString(R.string.scr_pin_wrong), Toast.LENGTH_SHORT).show();
            pinEdit.setText("");
            return;
        }
        String okAction = getIntent().getStringExtra("okAction");
        Log.d(TAG, "pin ok, okAction=" + okAction);
        if ("sysinfo".equals(okAction)) {
            Intent intent = new Intent(this, SystemStatusActivity.class);
            intent.putExtra("exitIntent", "epg");
            startActivity(intent);
        } else {
            startActivity(new Intent(this, EpgActivity.class));
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    public void back() {
        Log.d(TAG, "back, backAction=" + getIntent().getStringExtra("backAction"));
        startActivity(new Intent(this, EpgActivity.class));
        finish();
    }
}
