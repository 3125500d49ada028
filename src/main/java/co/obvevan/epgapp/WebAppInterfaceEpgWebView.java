/*
 * Holds the EpgActivity it was built with and forwards each page call to it unchanged. Only these
 * @JavascriptInterface methods are reachable from page scripts. The WebView calls them on its own
 * background thread, so the EpgActivity methods are entered off the main thread.
 */
package co.obvevan.epgapp;

// The guide web view's "Android" script object: each method calls the EpgActivity method of the same name.

import android.webkit.JavascriptInterface;

public class WebAppInterfaceEpgWebView {
    private EpgActivity epgActivity;

    public WebAppInterfaceEpgWebView(EpgActivity e) {
        epgActivity = e;
    }

    @JavascriptInterface
    public void playPvrJs(int recId, String mrl, int seekTo) {
        epgActivity.playPvrJs(recId, mrl, seekTo);
    }

    @JavascriptInterface
    public void playTimeShiftJs(int chId, int start, int stop) {
        epgActivity.playTimeShiftJs(chId, start, stop);
    }

    @JavascriptInterface
    public void webViewBackClickToUi() {
        epgActivity.webViewBackClickToUi();
    }

    @JavascriptInterface
    public void webViewBackBeforePlayUi() {
        epgActivity.webViewBackBeforePlayUi();
    }

    @JavascriptInterface
    public void hideWebViewUi() {
        epgActivity.hideWebViewUi();
    }

    @JavascriptInterface
    public void showToastUi(String s) {
        epgActivity.showToastUi(s);
    }
}
