/*
 * onCreate builds one multi-line status text and logs it, then puts it into systemStatusText. The
 * ids come from EpgAppUtils, the router address from the synced profile, and the channel total
 * from a walk over lineup.txt using the lineup template.
 */
package co.obvevan.epgapp;

// System status screen: serial, subscriber and box ids, server and router addresses, lineup
// channel count. Back returns to the screen named by the extra exitIntent ("epg" or other = the guide).

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class SystemStatusActivity extends GuideScreenActivity {
    private static final String TAG = "SystemStatusActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_status);
        EpgAppUtils epgAppUtils = new EpgAppUtils();
        epgAppUtils.setContext(getApplicationContext());
        // loadIdentity runs before the serial, subscriber and box getters below, so they read the
        // stored identity.
        epgAppUtils.loadIdentity();
        SyncNow sn = new SyncNow(getApplicationContext());
        sn.load();
        String s = getString(R.string.scr_system_status) + "\n"
                + "Serial: " + epgAppUtils.getSerial() + "\n"
                + "Subscriber: " + epgAppUtils.getSubId() + "\n"
                + "Box: " + epgAppUtils.getStbId() + "\n"
                + "Server: " + epgAppUtils.getUrl("") + "\n"
                + "Router: " + sn.get("routerUrl") + "\n"
                + "Channels: " + countChannels();
        Log.d(TAG, s);
        ((TextView) findViewById(R.id.systemStatusText)).setText(s);
    }

    /**
     * Counts only channel lines whose $sub field is 1, so the total covers subscribed channels,
     * not the whole lineup. eof is tested right after each getNextLine, so the line returned at
     * the end is never counted; for example, four channel lines with $sub 1, 0, 1, 1 give 3.
     */
    public int countChannels() {
        ConfigFileReader lineupReader = new ConfigFileReader(getApplicationContext(), "lineup.txt");
        lineupReader.setTemplate(ChannelRec.LINEUP_TEMPLATE);
        lineupReader.open();
        int count = 0;
        while (true) {
            String l = lineupReader.getNextLine("channel");
            if (lineupReader.eof) {
                break;
            }
            if (lineupReader.getIntFieldFromLine(l, "$sub") == 1) {
                count++;
            }
        }
        lineupReader.close();
        return count;
    }
}
