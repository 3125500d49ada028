/*
 * Changes only the text; the layout, the buttons and retry come from NoAuthActivity.
 */
package co.obvevan.epgapp;

// No-connection screen (heartbeat failed): the not-authorised screen with its own message; OK tries
// again through WaitBootActivity.

public class NoConnectActivity extends NoAuthActivity {

    @Override
    protected int message() {
        return R.string.scr_no_connect;
    }
}
