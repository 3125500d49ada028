/*
 * Drives the guide's programme info panel and its web pages as a user would, by pressing keys and
 * clicking buttons on an EpgActivity running against the stub server. The helpers read the files
 * the app downloaded (val), click and drain the main looper (click), open the panel and wait for
 * the server's answer (info), and walk the grid cursor (step, moveTo). Each test first boots the
 * guide, calls mark before the action under test, and settles after it. It then checks the logged
 * requests, the shown views, the player's mrl, toasts and started intents against values from the
 * same downloaded files, so the expectations follow whatever the stub served.
 */
package co.obvevan.epgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The programme info panel and the web pages, run as a user runs them against the stub. */
public class InfoWebJobsTest extends EpgTestBase {

    /** Decoded value of a key=value file the app downloaded. */
    static String val(String file, String key) throws Exception {
        // Reads the raw value from the app's config file and decodes it with dec, so it can be
        // compared with the text the app renders. Use cfg in PlayerJobsTest when the raw,
        // undecoded value is needed.
        return dec(new ConfigFileReader(RuntimeEnvironment.getApplication(), file).get(key));
    }

    static void click(EpgActivity epg, int id) {
        epg.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, so the assertions that follow see
        // the resulting UI state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** I on the cursor's show, then the server's answer. */
    static void info(EpgActivity epg) throws Exception {
        key(epg, KeyEvent.KEYCODE_I);
        // settle waits for the panel's server request to finish; without it the panel fields would
        // still be empty when checked.
        settle();
    }

    /** A cursor key in the grid; a grid page reloads its shows 1 s later (wall clock). */
    static void step(EpgActivity epg, int keyCode) throws Exception {
        // The grid page start before the key is kept so that a page change can be detected; only a
        // page change needs the 1.1 s wait for the delayed reload.
        int grid = epg.gridStartEpochGmt;
        key(epg, keyCode);
        if (epg.gridStartEpochGmt != grid) {
            Thread.sleep(1100);
            settle();
        }
        // Redrawn in every case, so cursorShowRec refers to the show under the cursor in the frame
        // just drawn.
        drawGrid(epg);
    }

    static void moveTo(EpgActivity epg, int start) throws Exception {
        // Steps left while the cursor's show starts after the target and right while it starts
        // before it, for at most 24 steps. A target that lies between two show starts is never
        // matched, and the assertion below fails.
        for (int i = 0; i < 24 && epg.cursorShowRec.startEpoch != start; i++) {
            step(epg, epg.cursorShowRec.startEpoch > start ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals(start, epg.cursorShowRec.startEpoch);
    }

    /** The cursor's show on air: I, S, back and the recordings-list button. */
    @Test
    public void infoPanelRendersServerInfoDebugsClosesAndOpensRecordings() throws Exception {
        EpgActivity epg = bootGuide();
        ShowRec show = epg.cursorShowRec;
        mark();
        info(epg);
        // The info call carries the serial from serial.txt plus the show's channel id and start
        // epoch.
        assertTrue(requestsSinceMark().contains("/app/upapp_syncinfo?serial=" + val("serial.txt", "serial")
                + "&chId=" + show.chId + "&start=" + show.startEpoch));
        assertTrue(shown(epg, R.id.epgInfoView));
        // Title and subtitle are joined by a comma only when the subtitle is non-empty, e.g.
        // "News,Late edition", otherwise just "News".
        assertEquals(dec(show.title) + (show.subTitle.isEmpty() ? "" : "," + dec(show.subTitle)), text(epg, R.id.epgInfoShowTitle));
        assertEquals(dec(show.desc), text(epg, R.id.epgInfoTextViewDesc));
        // Channel line format: "#", the channel number, a space, the short public name, then two
        // trailing spaces.
        assertEquals("#" + epg.cursorChannelRec.chNo + " " + epg.cursorChannelRec.publicShort + "  ", text(epg, R.id.epgInfoShowChannel));
        assertTrue(shown(epg, R.id.buttonEpgInfoWatch));

        key(epg, KeyEvent.KEYCODE_S);
        AlertDialog debug = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(debug.isShowing());
        // The S key's debug dialog message begins with the media id from epg-info.txt, followed by
        // a newline.
        assertTrue(shadowOf(debug).getMessage().toString().startsWith("tvmediaId:" + val("epg-info.txt", "id") + "\n"));
        key(epg, KeyEvent.KEYCODE_BACK);
        assertFalse(shown(epg, R.id.epgInfoView));
        info(epg);
        key(epg, KeyEvent.KEYCODE_I);
        assertFalse(shown(epg, R.id.epgInfoView));

        info(epg);
        // Button roles come from the server's epg-info.txt; PVRLIST makes the button open the
        // recordings page in a separate WebViewActivity.
        assertEquals("PVRLIST", val("epg-info.txt", "buttonEpgInfoRecList"));
        click(epg, R.id.buttonEpgInfoRecList);
        Intent page = shadowOf(epg).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(STUB + "app/upapp_dvr2", page.getStringExtra("url"));
    }

    @Test
    public void watchButtonTunesTheShowsChannel() throws Exception {
        EpgActivity epg = bootGuide();
        waitMs(600); // the start's own tune, full screen on the cursor channel
        // H and then down move the cursor off the tuned channel; the assertion below shows the
        // cursor channel is not already playing, so the later tune can be observed.
        key(epg, KeyEvent.KEYCODE_H);
        key(epg, KeyEvent.KEYCODE_DPAD_DOWN);
        drawGrid(epg);
        int chId = epg.cursorChannelRec.chId;
        assertFalse(epg.videoLivePlayerController.mrl.contains("/live/" + chId + "/"));
        info(epg);
        assertEquals("TUNE", val("epg-info.txt", "buttonEpgInfoWatch"));
        click(epg, R.id.buttonEpgInfoWatch);
        assertFalse(shown(epg, R.id.epgInfoView));
        waitMs(600);
        assertTrue(epg.stateTvFullScreen);
        // Live URL form: routerLiveUrl + "/live/" + chId + "/live.m3u8".
        assertEquals(val("syncdb.txt", "routerLiveUrl") + "/live/" + chId + "/live.m3u8", epg.videoLivePlayerController.mrl);
    }

    @Test
    public void restartButtonPlaysTheShowFromItsStart() throws Exception {
        EpgActivity epg = bootGuide();
        ShowRec show = epg.cursorShowRec;
        info(epg);
        assertEquals("PLAYTIMESHIFT", val("epg-info.txt", "buttonEpgInfoRestart"));
        click(epg, R.id.buttonEpgInfoRestart);
        assertTrue(epg.stateReplay && epg.stateTvFullScreen);
        // Timeshift URL form: timeshiftUrl + "/app/upapp_pvr_timeshift?chId=…&start=…&stop=…",
        // with the show's own epochs in seconds.
        assertEquals(val("syncdb.txt", "timeshiftUrl") + "/app/upapp_pvr_timeshift?chId=" + show.chId + "&start="
                + show.startEpoch + "&stop=" + show.stopEpoch, epg.videoLivePlayerController.mrl);
    }

    /** The stub records the show that ended last on the first channel when it starts. */
    @Test
    public void playButtonPlaysTheRecording() throws Exception {
        EpgActivity epg = bootGuide();
        PvrRecordingRec rec = new PvrRecordingRec();
        // The same rec is reused for every line; the loop stops at the first recording on the
        // cursor channel whose stop (seconds × 1000) is already past. If no line matches, rec
        // keeps the last line parsed.
        for (String l : file("pvr.txt").split("\n")) {
            rec.parseFromLine(l);
            if (rec.xmltvId == epg.cursorChannelRec.xmltvChannelId && rec.stopEpoch * 1000L < System.currentTimeMillis()) {
                break;
            }
        }
        // Moves the cursor onto the recorded show so the info panel offers PLAYPVR for it.
        moveTo(epg, rec.startEpoch);
        info(epg);
        assertEquals("PLAYPVR", val("epg-info.txt", "buttonEpgInfoPlay"));
        click(epg, R.id.buttonEpgInfoPlay);
        assertTrue(epg.stateOnDemand);
        String mrl = val("epg-info.txt", "playPvrMrl");
        assertTrue(mrl.endsWith("/pvr/" + rec.id + "/index.m3u8"));
        assertEquals(mrl, epg.videoLivePlayerController.mrl);
    }

    /** OK on a future show opens its info; record then cancel through the server's api:// values. */
    @Test
    public void recordAndCancelButtonsCallTheServerToastAndRefresh() throws Exception {
        EpgActivity epg = bootGuide();
        long now = System.currentTimeMillis() / 1000;
        // Steps right until the cursor's show starts more than 300 s from now, at most 12 times.
        // For example, a show starting at now + 200 is still stepped past.
        for (int i = 0; i < 12 && epg.cursorShowRec.startEpoch - 300 <= now; i++) {
            step(epg, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        ShowRec show = epg.cursorShowRec;
        key(epg, KeyEvent.KEYCODE_DPAD_CENTER);
        settle();
        assertTrue(shown(epg, R.id.epgInfoView));
        assertTrue(shown(epg, R.id.buttonEpgInfoRec));
        assertFalse(shown(epg, R.id.buttonEpgInfoRecCancel));
        mark();
        click(epg, R.id.buttonEpgInfoRec);
        settle();
        String calls = requestsSinceMark();
        assertTrue(calls.contains("/app/upapp_pvr_rec?chId=" + show.chId + "&start=" + show.startEpoch + "&serial="));
        assertTrue(calls.contains("/app/upapp_syncinfo?"));
        assertEquals(val("epg-info-api-call.txt", "msg"), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Recording \"" + dec(show.title) + "\""));
        // A successful record call reports only through the toast; no alert dialog may have been
        // shown.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown(epg, R.id.buttonEpgInfoRecCancel));
        assertFalse(shown(epg, R.id.buttonEpgInfoRec));

        click(epg, R.id.buttonEpgInfoRecCancel);
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"" + dec(show.title) + "\" cancelled"));
        assertTrue(shown(epg, R.id.buttonEpgInfoRec));
    }

    /** Opens the page of the info panel's URL button (the stub's search for the show's title). */
    static String openUrlButton(EpgActivity epg) throws Exception {
        info(epg);
        // The URL button's value is a full http URL; the click loads it in the guide's own web
        // view rather than a new activity.
        String url = val("epg-info.txt", "buttonEpgInfoRecOther");
        assertTrue(url.startsWith("http"));
        click(epg, R.id.buttonEpgInfoRecOther);
        return url;
    }

    @Test
    public void urlButtonPageTakesRemoteKeysAndClosesOnMainPageHttpError() throws Exception {
        EpgActivity epg = bootGuide();
        String url = openUrlButton(epg);
        // The guide appends "&serial=" and the serial to the button's URL before loading it.
        assertTrue(shadowOf(epg.webView).getLastLoadedUrl().startsWith(url + "&serial="));
        assertTrue(epg.stateWebviewBrowsing && shown(epg, R.id.webView));
        assertFalse(shown(epg, R.id.epgInfoView));

        WebView page = epg.webView;
        final List<Integer> pageKeys = new ArrayList<Integer>();
        // A probe web view stands in for the page while the keys are sent, recording each key code
        // and consuming it; the real page is put back afterwards.
        epg.webView = new WebView(epg) { // probe: the keys the guide dispatches to its web view
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                pageKeys.add(event.getKeyCode());
                return true;
            }
        };
        int row = epg.epgOffsetV;
        keys(epg, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BACK);
        epg.webView = page;
        // Back reaches the page as KEYCODE_DEL, and the grid row stays where it was, so page
        // browsing takes the remote keys instead of the guide.
        assertEquals("[" + KeyEvent.KEYCODE_DPAD_DOWN + ", " + KeyEvent.KEYCODE_ENTER + ", " + KeyEvent.KEYCODE_DEL + "]", pageKeys.toString());
        assertEquals(row, epg.epgOffsetV);
        assertTrue(epg.stateWebviewBrowsing);

        android.webkit.WebViewClient client = shadowOf(epg.webView).getWebViewClient();
        // A 404 for a sub-resource such as the favicon leaves the page open; only a 404 for the
        // last loaded, main-frame URL closes it with the epg_error_404 toast.
        client.onReceivedHttpError(epg.webView, request(STUB + "favicon.ico"), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(epg.stateWebviewBrowsing);
        client.onReceivedHttpError(epg.webView, request(shadowOf(epg.webView).getLastLoadedUrl()), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(epg.stateWebviewBrowsing || shown(epg, R.id.webView));
        assertEquals(epg.getString(R.string.epg_error_404), ShadowToast.getTextOfLatestToast());
    }

    static WebResourceRequest request(final String url) {
        // A minimal request for url: always main frame, a GET, no redirect, no gesture, and null
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void guidePageBridgeToastsGoesBackHidesAndPlays() throws Exception {
        EpgActivity epg = bootGuide();
        openUrlButton(epg);
        // The page's JavaScript bridge is registered under the name "Android".
        WebAppInterfaceEpgWebView js = (WebAppInterfaceEpgWebView) shadowOf(epg.webView).getJavascriptInterface("Android");
        js.showToastUi("from the page");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from the page", ShadowToast.getTextOfLatestToast());
        js.webViewBackClickToUi();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(epg.stateWebviewBrowsing || shown(epg, R.id.webView));
        // Closing the page through the bridge brings back the action bar.
        assertTrue(epg.stateActionBar);

        openUrlButton(epg);
        js.hideWebViewUi();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(epg.stateWebviewBrowsing || shown(epg, R.id.webView));

        ShowRec show = epg.cursorShowRec;
        openUrlButton(epg);
        js.webViewBackBeforePlayUi();                           // the page's Replay link: close the page, then play
        js.playTimeShiftJs(show.chId, show.startEpoch, show.stopEpoch);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(epg.stateWebviewBrowsing || shown(epg, R.id.webView));
        assertTrue(epg.stateReplay && epg.stateTvFullScreen);
        assertTrue(epg.videoLivePlayerController.mrl.endsWith("/app/upapp_pvr_timeshift?chId=" + show.chId + "&start=" + show.startEpoch + "&stop=" + show.stopEpoch));
        // The third argument is in seconds: 5 gives a position of 5000 ms. A recording's on-demand
        // state replaces the replay state.
        js.playPvrJs(1, STUB + "pvr/1/index.m3u8", 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(epg.stateOnDemand && !epg.stateReplay);
        assertEquals(STUB + "pvr/1/index.m3u8", epg.videoLivePlayerController.mrl);
        assertEquals(5000, epg.videoLivePlayerController.getCurrentPositionMs());
    }

    @Test
    public void searchButtonOpensSearchPageWhoseBridgeReopensTheGuideToPlay() throws Exception {
        EpgActivity epg = bootGuide();
        // M opens the action bar that holds the search button.
        key(epg, KeyEvent.KEYCODE_M);
        click(epg, R.id.buttonActionSearch);
        Intent search = shadowOf(epg).getNextStartedActivity();
        assertEquals(STUB + "app/upapp_search", search.getStringExtra("url"));

        // The search page is built from the captured intent; it loads the URL plus "?" and the
        // whole trimmed content of serial.txt.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, search).setup().get();
        assertEquals(STUB + "app/upapp_search?" + file("serial.txt").trim(), shadowOf(page.webView).getLastLoadedUrl());
        Object js = shadowOf(page.webView).getJavascriptInterface("Android");
        ((WebViewActivity.WebAppInterfaceWebView) js).webViewBackBeforePlayUi();  // the Play link closes the page first
        ((WebViewActivity.WebAppInterfaceWebView) js).playPvrJs(1, STUB + "pvr/1/index.m3u8", 42);
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(EpgActivity.class.getName(), play.getComponent().getClassName());
        // The three play extras are joined with "|" so that one assertion checks all of them.
        assertEquals("1|" + STUB + "pvr/1/index.m3u8|42", play.getStringExtra("playPvrRecId") + "|"
                + play.getStringExtra("playPvrMrl") + "|" + play.getStringExtra("playPvrSeekTo"));
        assertNull(shadowOf(page).getNextStartedActivity());   // one guide, not two
        ((WebViewActivity.WebAppInterfaceWebView) js).playTimeShiftJs(102, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        // Each play call starts one more guide intent; this one carries the timeshift extras, and
        // the page finishes itself.
        play = shadowOf(page).getNextStartedActivity();
        assertEquals("102|1000|2000", play.getStringExtra("playTimeShiftChId") + "|"
                + play.getStringExtra("playTimeShiftStart") + "|" + play.getStringExtra("playTimeShiftStop"));
        assertTrue(page.isFinishing());
    }
}
