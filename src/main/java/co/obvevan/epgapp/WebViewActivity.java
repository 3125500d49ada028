/*
 * onCreate enables JavaScript and sets a plain WebViewClient, so links load inside the view. It
 * then registers WebAppInterfaceWebView as the page's Android object and loads the given URL with
 * the serial added. Key handling is split: dispatchKeyEvent hands every non-back key straight to
 * the WebView, and back reaches onKeyDown through the normal path. Script calls arrive off the
 * main thread, so each one that touches the activity or the screen goes through runOnUiThread.
 */
package co.obvevan.epgapp;

// Full-screen web page (extra "url", serial appended); remote keys go to the page, back returns to
// the guide. The page's "Android" object reopens the guide with play-recording / play-timeshift extras.

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebViewActivity extends GuideScreenActivity {
    private static final String TAG = "WebViewActivity";
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        webView = (WebView) findViewById(R.id.webViewPage);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterfaceWebView(), "Android");
        EpgAppUtils epgAppUtils = new EpgAppUtils();
        epgAppUtils.setContext(getApplicationContext());
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = "";
        }
        // The serial joins with "&" when the address already has a query and starts one with "?"
        // otherwise: "page?a=1" gets "&serial=…", and "page" gets "?serial=…".
        url = url + (url.contains("?") ? "&" : "?") + "serial=" + epgAppUtils.getSerial();
        Log.d(TAG, "loadUrl:" + url);
        webView.loadUrl(url);
        // Focus goes to the WebView so the page receives remote navigation from the start.
        webView.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Non-back keys skip the superclass dispatch entirely, and the WebView's answer decides
        // whether they count as consumed.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return webView.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. The other branch only runs if a key reaches onKeyDown some
        // other way, because dispatchKeyEvent already routes non-back keys to the WebView.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToGuide();
            return true;
        }
        return webView.dispatchKeyEvent(event);
    }

    public void backToGuideUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                backToGuide();
            }
        });
    }

    /**
     * Starts the guide and finishes this page on the main thread, so the guide replaces the page
     * rather than stacking on top of it.
     */
    public void openGuideWith(final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                finish();
            }
        });
    }

    // The page's "Android" object.
    public class WebAppInterfaceWebView {
        @JavascriptInterface
        public void playPvrJs(int recId, String mrl, int seekTo) {
            Log.d(TAG, "playPvrJs:" + recId + " " + mrl + "@" + seekTo);
            Intent intent = new Intent(WebViewActivity.this, EpgActivity.class);
            // Numbers are stored as String extras, so a reader must use the string getter and
            // parse them; an int getter would get only its default.
            intent.putExtra("playPvrRecId", "" + recId);
            intent.putExtra("playPvrMrl", mrl);
            intent.putExtra("playPvrSeekTo", "" + seekTo);
            openGuideWith(intent);
        }

        @JavascriptInterface
        public void playTimeShiftJs(int chId, int start, int stop) {
            Log.d(TAG, "playTimeShiftJs:" + chId + " " + start + "-" + stop);
            Intent intent = new Intent(WebViewActivity.this, EpgActivity.class);
            intent.putExtra("playTimeShiftChId", "" + chId);
            intent.putExtra("playTimeShiftStart", "" + start);
            intent.putExtra("playTimeShiftStop", "" + stop);
            openGuideWith(intent);
        }

        @JavascriptInterface
        public void webViewBackClickToUi() {
            backToGuideUi();
        }

        @JavascriptInterface
        public void webViewBackBeforePlayUi() {
            Log.d(TAG, "webViewBackBeforePlayUi: the play call that follows opens the guide");
        }

        @JavascriptInterface
        public void hideWebViewUi() {
            backToGuideUi();
        }

        @JavascriptInterface
        public void showToastUi(final String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
