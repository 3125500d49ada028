/*
 * Exercises the guide's player end to end against the stub server: live tuning and last-channel
 * memory, the record key, pausing into timeshift and returning to live, recordings with saved
 * positions and end pages, captions, and connection failures that lead to backup URLs, NoAuth or
 * NoConnect. Time moves through stepPlayer, which steps the player and the tasks it starts, and
 * through the until helper built on it; tests assert on the controller's mrl, type, position and
 * error fields. The requests logged since mark show which server calls the app made. Files the app
 * writes (lastchannel.txt, cc.txt) are read back to show that state survives building a fresh
 * EpgActivity. Some tests reach into the controller by reflection to feed ExoPlayer errors to its
 * listener directly.
 */
package co.obvevan.epgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Live TV, record, timeshift, recordings, captions, connection trouble and resume from extras, and the player's rules. */
public class PlayerJobsTest extends EpgTestBase {

    @Test
    public void liveTvTunesWithInfoSwitchesChannelsAndKeepsTheLastOne() throws Exception {
        EpgActivity epg = bootGuide();
        waitMs(600);
        ChannelRec first = epg.channelRecs[0], second = epg.channelRecs[1];
        VideoLivePlayerController p = epg.videoLivePlayerController;
        // The 600 ms wait above lets the start's own tune put the screen in full screen first.
        key(epg, KeyEvent.KEYCODE_ENTER);                       // OK in full screen: back to the guide
        assertFalse(epg.stateTvFullScreen);
        assertTrue(shown(epg, R.id.epgGridView));
        key(epg, KeyEvent.KEYCODE_DPAD_DOWN);
        drawGrid(epg);
        mark();
        key(epg, KeyEvent.KEYCODE_ENTER);                       // OK on the next channel's current show
        assertTrue(epg.stateTvFullScreen);
        // until steps up to 15000 ms of player time, in 100 ms slices, until the player reports
        // started.
        assertTrue(until(() -> p.started, 15000));
        String router = cfg("syncdb.txt", "routerLiveUrl");
        assertEquals(router + "/live/" + second.chId + "/live.m3u8", p.mrl);
        String req = requestsSinceMark();
        // The live HLS playlist GET and the upapp_livech info call for the new channel must both
        // appear after mark.
        assertTrue(req, req.contains("GET /live/" + second.chId + "/live.m3u8"));
        assertTrue(req, req.contains("upapp_livech?serial=") && req.contains("&chId=" + second.chId));
        assertEquals(dec(cfg("livech.txt", "title")), text(epg, R.id.textViewLiveTitle));
        assertTrue(text(epg, R.id.textViewLiveDesc).endsWith(dec(cfg("livech.txt", "desc"))));
        // lastchannel.txt holds the channel now tuned and the one before it; the next start reads
        // it back.
        assertEquals("currentChNo=" + second.chNo + "\ncurrentLastChNo=" + first.chNo + "\n", file("lastchannel.txt"));
        // LAST_CHANNEL swaps between the two saved channels; a second press returns to the second
        // channel.
        key(epg, KeyEvent.KEYCODE_LAST_CHANNEL);
        assertEquals(router + "/live/" + first.chId + "/live.m3u8", p.mrl);
        key(epg, KeyEvent.KEYCODE_LAST_CHANNEL);
        assertEquals(second.chNo, epg.currentChNo);
        key(epg, KeyEvent.KEYCODE_DPAD_DOWN);                   // one channel down (lower number), tuned after 1 s
        waitMs(1100);
        assertEquals(router + "/live/" + first.chId + "/live.m3u8", p.mrl);
        key(epg, KeyEvent.KEYCODE_CHANNEL_UP);                  // one channel up
        waitMs(1100);
        assertEquals(router + "/live/" + second.chId + "/live.m3u8", p.mrl);
        key(epg, KeyEvent.KEYCODE_ENTER);
        assertFalse(epg.stateTvFullScreen);
        // A freshly built guide tunes the channel saved in lastchannel.txt, not the first channel.
        EpgActivity next = bootGuide();                             // the next start tunes the saved channel
        waitMs(600);
        assertEquals(router + "/live/" + second.chId + "/live.m3u8", next.videoLivePlayerController.mrl);
        key(next, KeyEvent.KEYCODE_LAST_CHANNEL);               // and knows the one before
        assertEquals(router + "/live/" + first.chId + "/live.m3u8", next.videoLivePlayerController.mrl);
    }

    @Test
    public void recordKeyRecordsTheShowAndResyncsTheRecordings() throws Exception {
        EpgActivity epg = live();
        ShowRec show = epg.cursorShowRec;
        mark();
        key(epg, KeyEvent.KEYCODE_R);
        // The toast appears at once, before the server answers; settle then lets the record and
        // resync calls finish.
        assertEquals(epg.getString(R.string.epg_recdirect), ShadowToast.getTextOfLatestToast());
        settle();
        String req = requestsSinceMark();
        assertTrue(req, req.contains("upapp_recdirect?chId=" + show.chId + "&start=" + show.startEpoch + "&stop=" + show.stopEpoch));
        // The recordings resync must come after the record call; if it is missing, indexOf returns
        // -1 and the check fails.
        assertTrue(req, req.indexOf("upapp_sync_pvr?") > req.indexOf("upapp_recdirect"));
        assertTrue(file("pvr.txt").contains("|" + show.xmltvId + "|" + show.startEpoch + "|" + show.stopEpoch + "|"));
        // Recordings are grouped by channel id; the show gets a recording dot only if one of them
        // starts at its start epoch. A null group leaves dot false.
        PvrRecordingRecColl recs = epg.pvrRecs.get(show.chId);
        boolean dot = false;
        for (int i = 0; recs != null && i < recs.length(); i++) {
            dot |= recs.get(i).startEpoch == show.startEpoch;
        }
        assertTrue(dot);
    }

    @Test
    public void pauseTimeshiftsAndRewindsReturnsToLiveReplaysAndRestarts() throws Exception {
        EpgActivity epg = live();
        VideoLivePlayerController p = epg.videoLivePlayerController;
        String liveMrl = p.mrl;
        int chId = epg.currentChId;
        key(epg, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);            // pause on a (non-TV) box: timeshift, paused
        // The pause URL stops at "now" and starts at some digits-only epoch, so only the shape of
        // the URL is checked.
        assertTrue(p.mrl, p.mrl.matches(Pattern.quote(cfg("syncdb.txt", "timeshiftUrl"))
                + "/app/upapp_pvr_timeshift\\?chId=" + chId + "&start=\\d+&stop=now"));
        assertEquals(epg.getString(R.string.epg_timeshifting_paused), ShadowToast.getTextOfLatestToast());
        assertTrue(until(() -> p.started, 15000));
        long pos = p.getCurrentPositionMs();
        stepPlayer(1000);
        // While paused, 1000 ms of player steps leave the position unchanged.
        assertEquals(pos, p.getCurrentPositionMs());
        key(epg, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);            // unpause
        assertEquals(epg.getString(R.string.epg_unpaused), ShadowToast.getTextOfLatestToast());
        stepPlayer(1000);
        pos = p.getCurrentPositionMs();
        key(epg, KeyEvent.KEYCODE_DPAD_LEFT);                   // rewind 20 s
        // Left in timeshift rewinds 20 s; 300 ms of tolerance allows for playback moving on
        // meanwhile.
        assertEquals(pos - 20000, p.getCurrentPositionMs(), 300);
        key(epg, KeyEvent.KEYCODE_ENTER);                       // action bar, then back to live
        click(epg, R.id.buttonActionFwNow);
        assertEquals(liveMrl, p.mrl);
        assertEquals(epg.getString(R.string.epg_timeshifting_back), ShadowToast.getTextOfLatestToast());
        // restart the show on air from its start (times from the live-channel data), forward 30 s, stop
        key(epg, KeyEvent.KEYCODE_MENU);
        click(epg, R.id.buttonActionRestart);
        // Restart uses the show times from livech.txt, not from the grid.
        assertTrue(p.mrl, p.mrl.endsWith("/app/upapp_pvr_timeshift?chId=" + chId + "&start=" + cfg("livech.txt", "startEpoch")
                + "&stop=" + cfg("livech.txt", "stopEpoch")));
        assertTrue(until(() -> p.started, 15000));
        pos = p.getCurrentPositionMs();
        // Under 5 s in shows playback began at the show's start.
        assertTrue(pos < 5000);
        click(epg, R.id.buttonActionFw);
        // Forward in a timeshift jumps 30 s.
        assertEquals(pos + 30000, p.getCurrentPositionMs(), 300);
        click(epg, R.id.buttonActionStop);
        waitMs(600);
        assertEquals(liveMrl, p.mrl);
        // replay a past show from its info panel (guide, 4 h back, info, PLAYTIMESHIFT); its end returns to live
        key(epg, KeyEvent.KEYCODE_ENTER);
        key(epg, KeyEvent.KEYCODE_MENU);
        click(epg, R.id.buttonActionDate);
        click(epg, R.id.buttonActionJumpM4h);
        settle();
        drawGrid(epg);
        ShowRec past = epg.cursorShowRec;
        click(epg, R.id.buttonActionInfo);
        settle();
        assertEquals("PLAYTIMESHIFT", cfg("epg-info.txt", "buttonEpgInfoRestart"));
        click(epg, R.id.buttonEpgInfoRestart);
        assertTrue(p.mrl, p.mrl.endsWith("/app/upapp_pvr_timeshift?chId=" + chId + "&start=" + past.startEpoch + "&stop=" + past.stopEpoch));
        assertTrue(until(() -> p.started, 15000));
        // Seeking to the last second makes the timeshift end; its end switches the player back to
        // live within 10 s of player time.
        p.seekToMs(p.getCurrentDurationMs() - 1000);            // (forwarded to its last second)
        assertTrue(until(() -> p.currentType == p.TYPE_LIVE, 10000));
        assertEquals(liveMrl, p.mrl);
        assertEquals(epg.getString(R.string.epg_timeshifting_back), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingPlaysFromAPositionPausesSeeksStopsAndEndsOnTheEndedPage() throws Exception {
        EpgActivity epg = live();
        VideoLivePlayerController p = epg.videoLivePlayerController;
        // Takes the recording id, its mrl and a seconds value from the first Play link on the
        // recordings page the stub serves.
        Matcher m = find("app/upapp_dvr2?serial=x", "Android\\.playPvrJs\\((\\d+), '([^']+)', (\\d+)\\)");
        int id = Integer.parseInt(m.group(1));
        WebAppInterfaceEpgWebView js = (WebAppInterfaceEpgWebView) shadowOf(epg.webView).getJavascriptInterface("Android");
        js.playPvrJs(id, m.group(2), 60);                       // the recordings page's Play link, at 60 s
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(m.group(2), p.mrl);
        assertTrue(until(() -> p.started, 15000));
        long pos = p.getCurrentPositionMs();
        // The start position of 60 s gives at least 60000 ms and, with at most 15 s of stepping
        // before start, under 65000 ms.
        assertTrue("" + pos, pos >= 60000 && pos < 65000);
        long dur = p.getCurrentDurationMs();
        key(epg, KeyEvent.KEYCODE_ENTER);                       // the recording's action bar
        mark();
        click(epg, R.id.buttonActionPause);
        assertEquals(epg.getString(R.string.epg_paused), ShadowToast.getTextOfLatestToast());
        settle();
        // Pausing posts the position in whole seconds together with the content id.
        assertTrue(requestsSinceMark().contains("upapp_sync_pvr_pos?pos=" + p.getCurrentPositionSeconds() + "&contentId=" + id + "&"));
        pos = p.getCurrentPositionMs();
        stepPlayer(1000);
        assertEquals(pos, p.getCurrentPositionMs());
        click(epg, R.id.buttonActionPlay);
        assertEquals(epg.getString(R.string.epg_unpaused), ShadowToast.getTextOfLatestToast());
        click(epg, R.id.buttonActionRw);
        // Rewind jumps 10 s back and forward 30 s ahead, so from pos: pos − 10000, then pos −
        // 10000 + 30000 = pos + 20000.
        assertEquals(pos - 10000, p.getCurrentPositionMs(), 300);
        click(epg, R.id.buttonActionFw);
        assertEquals(pos + 20000, p.getCurrentPositionMs(), 300);
        click(epg, R.id.buttonActionRestart);
        assertEquals(0, p.getCurrentPositionMs(), 300);
        // Waits until at least one second has played, so the position saved on stop is above zero.
        assertTrue(until(() -> p.getCurrentPositionSeconds() > 0, 15000));
        key(epg, KeyEvent.KEYCODE_ENTER);
        mark();
        int at = p.getCurrentPositionSeconds();
        click(epg, R.id.buttonActionStop);                      // stop: back to live in the guide, position saved
        settle();
        String stopReq = requestsSinceMark();
        assertEquals(p.TYPE_LIVE, p.currentType);
        assertFalse(epg.stateTvFullScreen);
        // Starts two seconds before the end: a 120000 ms recording starts at second 118 and soon
        // ends, loading the server's ended page for that content id.
        js.playPvrJs(id, m.group(2), (int) (dur / 1000) - 2);   // near its end: it ends on the server's "ended" page
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(until(() -> shadowOf(epg.webView).getLastLoadedUrl().contains("upapp_dvrended"), 15000));
        assertTrue(shadowOf(epg.webView).getLastLoadedUrl().startsWith(STUB + "app/upapp_dvrended?contentId=" + id + "&"));
        // The stop request saved the same position in seconds that was read just before the stop
        // click.
        assertTrue(stopReq, at > 0 && stopReq.contains("upapp_sync_pvr_pos?pos=" + at + "&contentId=" + id + "&"));
    }

    @Test
    public void captionsKeyTogglesAndTheStateSurvivesARestart() throws Exception {
        EpgActivity epg = live();
        VideoLivePlayerController p = epg.videoLivePlayerController;
        assertFalse(p.stateCC);
        key(epg, KeyEvent.KEYCODE_C);
        assertEquals(epg.getString(R.string.epg_show_cc), ShadowToast.getTextOfLatestToast());
        // The toggle is written to cc.txt at once, and a fresh guide reads it back.
        assertEquals("stateCC=1\n", file("cc.txt"));
        // Caption selection is seen through the track selector's selectUndeterminedTextLanguage
        // parameter.
        assertTrue(textSelected(p));                            // the rebuilt player selects caption tracks
        EpgActivity next = bootGuide();
        assertTrue(next.videoLivePlayerController.stateCC);
        waitMs(600);
        assertTrue(textSelected(next.videoLivePlayerController));
        key(next, KeyEvent.KEYCODE_C);
        assertEquals(epg.getString(R.string.epg_hide_cc), ShadowToast.getTextOfLatestToast());
        assertEquals("stateCC=0\n", file("cc.txt"));
        assertFalse(textSelected(next.videoLivePlayerController));
    }

    @Test
    public void connectionTroubleIsReportedRestartedOnTheBackupAndEndsOnNoAuthOrNoConnect() throws Exception {
        Intent boot = launch();
        String router = cfg("syncdb.txt", "routerLiveUrl");    // the main router serves nothing any more
        // Points the main live router at a path the stub does not serve, so the first tune gets a
        // 404.
        writeFile("syncdb.txt", file("syncdb.txt").replace("routerLiveUrl=" + router, "routerLiveUrl=" + router + "/gone"));
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class, boot).setup().get();
        settle();
        drawGrid(epg);
        VideoLivePlayerController p = epg.videoLivePlayerController;
        mark();                                                 // it tunes the cursor channel: 404, alarm, backup
        waitMs(600);
        int chId = p.channelId;
        assertTrue(until(() -> p.started, 20000));
        assertTrue(ShadowToast.showedToast("RECONNECT-404"));
        String req = requestsSinceMark();
        assertTrue(req, req.contains("GET /gone/live/" + chId + "/live.m3u8"));
        // The 404 and the switch to the backup URL are each reported to the server with the
        // channel id.
        assertTrue(req, req.contains("upapp_alarm?type=HTTP_404_NOTFOUND&chId=" + chId + "&"));
        assertTrue(req, req.contains("upapp_alarm?type=USING_BACKUP_MRL&chId=" + chId + "&"));
        // Removing the router prefix from the backup URL leaves just its path, matching the GET
        // line in the request log.
        assertTrue(req, req.contains("GET " + cfg("syncdb.txt", "routerLiveUrlBackup").replace(router, "") + "/live/" + chId + "/live.m3u8"));
        // An empty lineup makes the next guide start open NoAuthActivity with the lineup error
        // toast.
        writeFile("lineup.txt", "");
        EpgActivity again = Robolectric.buildActivity(EpgActivity.class, boot).setup().get();
        assertEquals(NoAuthActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(epg.getString(R.string.epg_err_lineup), ShadowToast.getTextOfLatestToast());
        // With the stub stopped, each tune fails to connect until the error count reaches the
        // maximum and NoConnectActivity opens; finally restarts the stub so the tests that follow
        // have a server.
        stopStub();                                             // the server stops answering: connect errors
        try {
            key(epg, KeyEvent.KEYCODE_CHANNEL_UP);
            waitMs(1100);
            assertTrue(until(() -> shadowOf(epg).peekNextStartedActivity() != null, 60000));
            assertEquals(NoConnectActivity.class.getName(), shadowOf(epg).getNextStartedActivity().getComponent().getClassName());
            assertTrue(p.connectErrorCount >= p.MAX_CONNECT_ERROR_COUNT);
        } finally {
            startStub();
        }
    }

    @Test
    public void guideOpenedWithPlayExtrasPlaysTheRecordingOrTheTimeshift() throws Exception {
        launch();
        Matcher rec = find("app/upapp_dvr2?serial=x", "Android\\.playPvrJs\\((\\d+), '([^']+)', (\\d+)\\)");
        // The search term is field 4 of the first pvr.txt line; the pattern finds a Replay link
        // that closes the page before its timeshift play call.
        Matcher ts = find("app/upapp_search?q=" + file("pvr.txt").split("\\|")[4].split("\n")[0],
                "Android\\.webViewBackBeforePlayUi\\(\\); Android\\.playTimeShiftJs\\((\\d+), (\\d+), (\\d+)\\)");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", STUB + "app/upapp_dvr2")).setup().get();
        WebViewActivity.WebAppInterfaceWebView js = (WebViewActivity.WebAppInterfaceWebView) shadowOf(web.webView).getJavascriptInterface("Android");
        js.playPvrJs(Integer.parseInt(rec.group(1)), rec.group(2), 90);
        // guideFrom turns the web page's started intent into a new guide and returns its player.
        VideoLivePlayerController p = guideFrom(web);
        assertEquals(rec.group(2), p.mrl);
        assertEquals(p.TYPE_VOD, p.currentType);
        assertTrue(until(() -> p.started, 15000));
        // The extra's seek of 90 s is applied before playback starts.
        assertTrue(p.getCurrentPositionMs() >= 90000);
        key(p.epgActivity, KeyEvent.KEYCODE_R);                 // no grid frame yet, so no show under the cursor: the info panel opens
        settle();
        assertTrue(shown(p.epgActivity, R.id.epgInfoView));
        web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", STUB + "app/upapp_search")).setup().get();
        js = (WebViewActivity.WebAppInterfaceWebView) shadowOf(web.webView).getJavascriptInterface("Android");
        js.webViewBackBeforePlayUi();                           // the Replay link: the play call opens the one guide
        js.playTimeShiftJs(Integer.parseInt(ts.group(1)), Integer.parseInt(ts.group(2)), Integer.parseInt(ts.group(3)));
        VideoLivePlayerController q = guideFrom(web);
        assertEquals(cfg("syncdb.txt", "timeshiftUrl") + "/app/upapp_pvr_timeshift?chId=" + ts.group(1) + "&start=" + ts.group(2)
                + "&stop=" + ts.group(3), q.mrl);
        assertEquals(q.TYPE_TIMESHIFT, q.currentType);
        assertTrue(until(() -> q.started, 15000));
    }

    @Test
    public void playerErrorsAreClassifiedReportedAndRestartedOncePerCycle() throws Exception {
        EpgActivity epg = live();
        VideoLivePlayerController p = epg.videoLivePlayerController;
        // The controller's own player listener, so errors can be fed in directly without a failing
        // stream.
        Player.EventListener l = listener(p);
        DataSpec ds = new DataSpec(Uri.parse(p.mrl));
        String path = Uri.parse(p.mrl).getPath();
        ExoPlaybackException e404 = ExoPlaybackException.createForSource(
                new HttpDataSource.InvalidResponseCodeException(404, "Not Found", Collections.emptyMap(), ds, new byte[0]));
        mark();
        int toasts = ShadowToast.shownToastCount();
        // The second identical error is ignored: one toast, one alarm and one restart.
        l.onPlayerError(e404);
        l.onPlayerError(e404);                                  // the same failing player again: one restart only
        assertEquals("RECONNECT-404", p.errCode);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // Stepping 2100 ms of player time lets the delayed restart run; it uses the backup path.
        stepPlayer(2100);                                       // the restart plays the backup, once
        settle();
        String req = requestsSinceMark();
        assertEquals(req, 1, count(req, "upapp_alarm?type=HTTP_404_NOTFOUND"));
        assertTrue(req, req.contains("upapp_alarm?type=USING_BACKUP_MRL"));
        assertTrue(req, req.contains("GET /backup" + path));
        // Each case holds the error, the expected errCode, and whether the restart goes to the
        // backup.
        Object[][] cases = {{new IOException("odd"), "RECONNECT-500", false}, {new ParserException("bad"), "RECONNECT-500.2", true},
                {new HttpDataSource.HttpDataSourceException(new SocketTimeoutException("read timed out"), ds, 1), "RECONNECT-408.2", true}};
        for (Object[] c : cases) {                              // a code per message; the backup only when it calls for it
            l.onPlayerError(ExoPlaybackException.createForSource((IOException) c[0]));
            assertEquals(c[1], p.errCode);
            Thread.sleep(200);
            mark();
            stepPlayer(2100);
            req = requestsSinceMark();
            // Exactly one of the two paths is requested: "GET /backup…" does not contain "GET "
            // followed by the main path.
            assertEquals(req, c[2], req.contains("GET /backup" + path));
            assertEquals(req, !(Boolean) c[2], req.contains("GET " + path));
        }
        // After all these errors only one of them has counted as a connect error.
        assertEquals(1, p.connectErrorCount);
        // a 404 ends a timeshift (back to live, with a toast) and a recording (the "ended in error" page)
        epg.playTimeShiftJs(1, epg.getNowEpoch() - 3600, epg.getNowEpoch() - 60);   // no such channel on the server
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(until(() -> p.currentType == p.TYPE_LIVE, 15000));
        assertTrue(ShadowToast.showedToast(epg.getString(R.string.epg_error_timeshift)));
        assertEquals(epg.getString(R.string.epg_timeshifting_back), ShadowToast.getTextOfLatestToast());
        // Content id 0 does not exist; the failure loads the "ended in error" page and the player
        // is live again.
        epg.playPvrJs(0, STUB + "pvr/0/index.m3u8", 0);        // no such recording
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(until(() -> shadowOf(epg.webView).getLastLoadedUrl().contains("upapp_dvrendederror"), 15000));
        assertTrue(shadowOf(epg.webView).getLastLoadedUrl().startsWith(STUB + "app/upapp_dvrendederror?contentId=0&"));
        assertEquals(p.TYPE_LIVE, p.currentType);
        // a later recording that plays to its end gets the normal "ended" page again
        Matcher m = find("app/upapp_dvr2?serial=x", "Android\\.playPvrJs\\((\\d+), '([^']+)', (\\d+)\\)");
        epg.playPvrJs(Integer.parseInt(m.group(1)), m.group(2), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(until(() -> p.started, 15000));
        // Playing a valid recording to its end afterwards shows that the error page does not
        // stick.
        p.seekToMs(p.getCurrentDurationMs() - 1000);
        assertTrue(until(() -> shadowOf(epg.webView).getLastLoadedUrl().contains("contentId=" + m.group(1) + "&"), 15000));
        assertTrue(shadowOf(epg.webView).getLastLoadedUrl(), shadowOf(epg.webView).getLastLoadedUrl().contains("upapp_dvrended?"));
    }

    @Test
    public void repeatedConnectErrorsCheckTheHeartbeatAndAFailedOneOpensNoConnect() throws Exception {
        EpgActivity epg = live();
        VideoLivePlayerController p = epg.videoLivePlayerController;
        Player.EventListener l = listener(p);
        ExoPlaybackException refused = ExoPlaybackException.createForSource(new HttpDataSource.HttpDataSourceException(
                "Unable to connect", new ConnectException("Connection refused"), new DataSpec(Uri.parse(p.mrl)), 1));
        // Errors within the just-tuned window restart without counting.
        l.onPlayerError(refused);                               // just tuned: retried silently, not counted
        assertEquals(0, p.connectErrorCount);
        for (int i = 1; i <= 3; i++) {
            stepPlayer(2100);
            // Moving justTunedMs back by 5 s puts the next error outside the just-tuned window, so
            // it counts.
            p.justTunedMs -= 5000;                              // (the next error comes 5 s after the restart)
            mark();
            l.onPlayerError(refused);
            assertEquals(i, p.connectErrorCount);
            assertEquals("RECONNECT-408", p.errCode);
            settle();
            // Only the third counted connect error triggers a heartbeat check.
            assertEquals(i == 3, requestsSinceMark().contains("upapp_heartbeat?serial="));
        }
        assertNull(shadowOf(epg).getNextStartedActivity());     // the server answers: playing goes on
        stepPlayer(2100);
        p.justTunedMs -= 5000;
        // With no server, the heartbeat fails, which opens NoConnectActivity and finishes the
        // guide.
        stopStub();
        try {
            l.onPlayerError(refused);                           // no answer now (hb.txt still says ok from before)
            settle();
            assertEquals(NoConnectActivity.class.getName(), shadowOf(epg).getNextStartedActivity().getComponent().getClassName());
            assertTrue(epg.isFinishing());
        } finally {
            startStub();
        }
    }

    // ---- helpers

    static EpgActivity live() throws Exception {
        // Boots the guide, lets its own start tune run, and waits until the player has started, so
        // tests begin in live full screen.
        EpgActivity epg = bootGuide();
        waitMs(600);
        assertTrue(until(() -> epg.videoLivePlayerController.started, 15000));
        return epg;
    }

    /** Steps the player (and the tasks it starts) until the condition holds, at most ms of player time. */
    static boolean until(BooleanSupplier c, int ms) throws Exception {
        // Checks before each 100 ms step; for example, ms 15000 allows at most 150 steps. Returns
        // the final check rather than throwing, so callers assert on it.
        for (int t = 0; t < ms && !c.getAsBoolean(); t += 100) {
            stepPlayer(100);
        }
        return c.getAsBoolean();
    }

    static void click(EpgActivity epg, int id) {
        // Idles the main looper so the click's posted work has run before the caller asserts.
        epg.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String cfg(String file, String key) {
        // Raw value, unlike val in InfoWebJobsTest, which decodes.
        return new ConfigFileReader(RuntimeEnvironment.getApplication(), file).get(key);
    }

    static int count(String s, String part) {
        // Split with limit −1 keeps trailing empty pieces, so pieces minus one equals the
        // non-overlapping occurrences: "x?a,y?a," with part "?a" gives 3 pieces, so 2.
        return s.split(Pattern.quote(part), -1).length - 1;
    }

    static Matcher find(String page, String regex) throws Exception {
        // Fetches the page from the stub and fails the test with the regex as message if there is
        // no match; the matcher returned sits on the first match.
        Matcher m = Pattern.compile(regex).matcher(get(page));
        assertTrue(regex, m.find());
        return m;
    }

    static VideoLivePlayerController guideFrom(WebViewActivity web) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the web page started is used to build the guide, as the system would launch
        // it.
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        settle();
        return epg.videoLivePlayerController;
    }

    static boolean textSelected(VideoLivePlayerController p) throws Exception {
        // trackSelector is private, so it is read by reflection.
        Field f = VideoLivePlayerController.class.getDeclaredField("trackSelector");
        f.setAccessible(true);
        return ((DefaultTrackSelector) f.get(p)).getParameters().selectUndeterminedTextLanguage;
    }

    /** The player listener initializePlayer registers (PlayerEventListener), fed errors as ExoPlayer would. */
    static Player.EventListener listener(VideoLivePlayerController p) throws Exception {
        // PlayerEventListener is an inner class whose one-parameter constructor takes the
        // enclosing controller; an AssertionError reports when no such constructor is found.
        for (Constructor<?> c : Class.forName(VideoLivePlayerController.class.getName() + "$PlayerEventListener").getDeclaredConstructors()) {
            if (c.getParameterTypes().length == 1) {
                c.setAccessible(true);
                return (Player.EventListener) c.newInstance(p);
            }
        }
        throw new AssertionError("no listener");
    }
}
