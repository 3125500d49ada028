/*
 * Each test boots the app through the launcher against the stub, then drives EpgActivity with
 * keys, clicks and script calls. It checks the activity's fields, views and started intents
 * against what the stub's data files say should appear. Expected values come from reading
 * stubs/data directly: lineup() and line() parse channels.txt, and show() replays schedule.txt as
 * a schedule that repeats every day. guide, fullScreen and browse build on each other to reach the
 * three starting states. ctl holds the current guide so the @After hook and the next guide() call
 * can pause it.
 */
package co.obvevan.epgapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The guide's start, browsing, channel entry, special channels, action bar, screensaver, system info and home key, run as a user runs them against the stub, then the rules they rest on. */
public class GuideJobsTest extends EpgTestBase {
    /**
     * A slot is half an hour in seconds, and a grid shows four slots: 7200 s, or two hours.
     */
    static final int SLOT = 1800, GRID = 4 * SLOT;
    ActivityController<EpgActivity> ctl;

    @After
    public void pauseGuide() {
        // Also called from guide() before a new guide is built, so the earlier guide is not left
        // resumed.
        if (ctl != null) {
            ctl.pause();
        }
    }

    @Test
    public void startSyncsThenOpensGuideOnCurrentTwoHours() throws Exception {
        // Keeps clear of a slot boundary so the test's now and the guide agree on the same grid
        // start.
        awayFromSlotEdge();
        long now = nowSec();
        String day = gmtDay(now);
        mark();
        EpgActivity epg = guide();
        String req = requestsSinceMark();
        // The trailing "?" requires the exact call name to be followed by its query.
        for (String call : new String[]{"heartbeat", "syncdb", "lineup", "sync_pvr", "epg"}) {
            assertTrue(call, req.contains("/app/upapp_" + call + "?"));
        }
        assertTrue(req.contains("day=" + day));
        assertTrue(file("epgdata/" + day + ".txt").length() > 0);
        List<String[]> lineup = lineup();
        assertEquals(lineup.size(), epg.lineupChannelCount);
        for (int i = 0; i < lineup.size(); i++) {
            // Row i counted from the cursor's row must match lineup line i; field 1 is the channel
            // number, and field 6 is compared with publicShort.
            ChannelRec ch = epg.getChannelRecForCursor(epg.epgOffsetV + epg.epgCursorV + i);
            assertEquals(lineup.get(i)[1] + lineup.get(i)[6], ch.chNo + ch.publicShort);
        }
        // Integer division floors to the slot start: at now = 4000 s, 4000 / 1800 * 1800 = 3600.
        assertEquals(now / SLOT * SLOT, epg.gridStartEpochGmt);
        // The quick info must title the show now airing on the first channel, whose field 3 is the
        // xmltv id.
        assertEquals(show(num(lineup.get(0)[3]), now)[0], text(epg, R.id.textViewTitle));
        assertNotNull(((ImageView) epg.findViewById(R.id.imageViewBrand)).getDrawable());
        assertFalse(shown(epg, R.id.spinner));
        assertFalse(shown(Robolectric.buildActivity(EpgActivity.class).setup().get(), R.id.spinner)); // opened with no extras
    }

    @Test
    public void browseCursorShowsTimePagingJumpsQuickInfoAndResync() throws Exception {
        awayFromSlotEdge();
        EpgActivity epg = browse();
        long now = nowSec();
        int g = epg.gridStartEpochGmt, n = epg.lineupChannelCount, xmltv = epg.channelRecs[0].xmltvChannelId;
        // The next resync must fall from a minute before the next slot start to a second after it;
        // with g = 3600, 5340000 < timer ≤ 5401000 ms.
        long nextSlotMs = (g + SLOT) * 1000L;
        assertTrue(epg.timerNextSyncEpgMs > nextSlotMs - 60000 && epg.timerNextSyncEpgMs <= nextSlotMs + 1000);
        String[] s = show(xmltv, now);
        long start = num(s[3]), stop = num(s[4]);
        assertEquals(s[0] + "|" + s[1] + "|" + s[2] + "|" + hm(start) + "|" + hm(stop), text(epg, R.id.textViewTitle) + "|"
                + text(epg, R.id.textViewSubTitle) + "|" + text(epg, R.id.textViewDesc) + "|"
                + text(epg, R.id.textViewStartTime) + "|" + text(epg, R.id.textViewStopTime));
        // Progress is the elapsed percent of the show, allowed to differ by 1: a show from 1000 to
        // 3000 viewed at 1500 gives 25.
        assertEquals((now - start) * 100 / (stop - start), ((ProgressBar) epg.findViewById(R.id.progressBar)).getProgress(), 1);
        // Up from the first row wraps to the last channel and down comes back. Page down moves by
        // rows modulo the channel count, so 8 rows over 5 channels lands on index 3.
        assertCursor(epg, KeyEvent.KEYCODE_DPAD_UP, n - 1);
        assertCursor(epg, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertCursor(epg, KeyEvent.KEYCODE_PAGE_DOWN, epg.rows % n);
        assertCursor(epg, KeyEvent.KEYCODE_PAGE_UP, 0);

        // right by show: the next show, or the grid pages when the show runs past the grid's edge
        key(epg, KeyEvent.KEYCODE_DPAD_RIGHT);
        drawGrid(epg);
        // The branch depends on the wall clock: right moves to the next show only when the current
        // one ends inside the grid; otherwise the grid pages one slot.
        if (stop < g + GRID) {
            assertEquals(show(xmltv, stop)[0], text(epg, R.id.textViewTitle));
            key(epg, KeyEvent.KEYCODE_DPAD_LEFT);
            drawGrid(epg);
            assertEquals(s[0], text(epg, R.id.textViewTitle));
        } else {
            assertEquals(g + SLOT, epg.gridStartEpochGmt);
        }

        key(epg, KeyEvent.KEYCODE_M);
        click(epg, R.id.buttonActionDate);
        int g0 = epg.gridStartEpochGmt;
        click(epg, R.id.buttonActionJumpM4h);
        assertEquals(g0 - 4 * 3600, epg.gridStartEpochGmt);
        // The -4 h and +4 h jumps cancel out, so only the day jump remains in the next check.
        click(epg, R.id.buttonActionJump4h);
        click(epg, R.id.buttonActionJumpDay);
        assertEquals(g0 + 86400, epg.gridStartEpochGmt);
        // A jump one day ahead must fetch that day's GMT file.
        assertTrue(file("epgdata/" + gmtDay(g0 + 86400) + ".txt").length() > 0);
        click(epg, R.id.buttonActionJumpNow);
        assertEquals(g, epg.gridStartEpochGmt);
        key(epg, KeyEvent.KEYCODE_BACK);

        // the half-hour resync reloads the grid's day (fetched again when its file is gone)
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "epgdata/" + gmtDay(g) + ".txt").delete());
        mark();
        // Setting the timer to now makes the next tick run the resync, and afterwards it must be
        // rescheduled into the future.
        epg.timerNextSyncEpgMs = System.currentTimeMillis();
        tick(300);
        assertTrue(requestsSinceMark().contains("day=" + gmtDay(g)));
        assertTrue(epg.timerNextSyncEpgMs > System.currentTimeMillis());

        // time paging past the grid's edges, on a row whose one box spans the grid
        toNoEpgRow(epg);
        // On a row without EPG, each press pages one slot, and left may go below the starting
        // grid.
        assertGrid(epg, KeyEvent.KEYCODE_DPAD_RIGHT, g + SLOT);
        assertGrid(epg, KeyEvent.KEYCODE_DPAD_LEFT, g);
        assertGrid(epg, KeyEvent.KEYCODE_DPAD_LEFT, g - SLOT);
    }

    @Test
    public void channelNumberEntryMovesCursorTunesInFullScreenAndOpensSaver() throws Exception {
        EpgActivity epg = fullScreen();
        assertTrue(epg.stateTvFullScreen);
        // Three digits tune channel 3 at once; field 2 of its line is the chId in the router
        // address, and the choice is saved to lastchannel.txt.
        dial(epg, "003");
        assertEquals(liveUrl(line(3)[2]), epg.videoLivePlayerController.mrl);
        assertTrue(file("lastchannel.txt").contains("currentChNo=3\n"));
        key(epg, KeyEvent.KEYCODE_ENTER);
        assertFalse(epg.stateTvFullScreen);
        // Dialed from the guide, the number shows on the OSD and moves the cursor. After BACK
        // drops the pending 5, the cursor must stay on 20 while channel 3 keeps playing.
        dial(epg, "20");
        assertTrue(text(epg, R.id.textViewLiveChOsd).startsWith("20"));
        key(epg, KeyEvent.KEYCODE_ENTER);
        dial(epg, "5");
        key(epg, KeyEvent.KEYCODE_BACK);
        drawGrid(epg);
        assertEquals(20, epg.cursorChannelRec.chNo);
        assertFalse(epg.stateTvFullScreen);
        assertEquals(liveUrl(line(3)[2]), epg.videoLivePlayerController.mrl);
        // Dialing 000 must open the screensaver.
        dial(epg, "000");
        assertStarted(epg, ScreenSaverActivity.class);
    }

    @Test
    public void specialChannelsWebAppStatusPageLiveUrlAppsSysInfoSaver() throws Exception {
        EpgActivity epg = fullScreen();
        // Channel 30's address in field 5 opens in the guide's own WebView with a query appended;
        // channel 12's page comes from field 22.
        dial(epg, "030");
        assertTrue(epg.stateTvFullScreen && shown(epg, R.id.webView));
        assertTrue(shadowOf(epg.webView).getLastLoadedUrl().startsWith(stubUrl(line(30)[5]) + "?"));
        dial(epg, "012");
        assertTrue(shadowOf(epg.webView).getLastLoadedUrl().startsWith(stubUrl(line(12)[22]) + "?"));
        dial(epg, "020");
        // A plain address in field 5 plays directly, loops, and hides the web view.
        assertEquals(stubUrl(line(20)[5]), epg.videoLivePlayerController.mrl);
        assertTrue(epg.videoLivePlayerController.looping);
        assertFalse(shown(epg, R.id.webView));
        dial(epg, "098");
        assertStarted(epg, SystemStatusActivity.class);
        // These numbers leave the guide, so a fresh full-screen guide is built before each dial.
        dial(epg = fullScreen(), "099");
        assertStarted(epg, ScreenSaverActivity.class);
        dial(epg = fullScreen(), "040");
        // The first 10 characters of field 5 are dropped, leaving the package extra the app sends.
        assertEquals(line(40)[5].substring(10), assertStarted(epg, MouseWarningActivity.class).getStringExtra("package"));
        dial(epg = fullScreen(), "041");
        assertEquals(line(41)[5].substring(10), assertStarted(epg, AndroidAppActivity.class).getStringExtra("package"));
    }

    @Test
    public void actionBarGuideLiveTimeshiftAndRecordingModes() throws Exception {
        EpgActivity epg = guide();
        key(epg, KeyEvent.KEYCODE_M);
        buttons(epg, true, R.id.linearLayoutButtonsLeft, R.id.buttonActionBackGuide, R.id.buttonActionDvr, R.id.buttonActionSearch,
                R.id.buttonActionInfo, R.id.buttonActionRec, R.id.buttonActionRestart, R.id.buttonActionDate, R.id.buttonActionPgUp,
                R.id.buttonActionPgDown, R.id.buttonActionSysInfo);
        buttons(epg, false, R.id.buttonActionGuide, R.id.buttonActionPause, R.id.buttonActionStop, R.id.buttonActionJumpDay);
        // The wait lets the start tune put the guide into live full screen, so the next M shows
        // the live set of buttons.
        waitMs(600);
        key(epg, KeyEvent.KEYCODE_M);
        buttons(epg, true, R.id.linearLayoutButtonsLeft, R.id.buttonActionGuide, R.id.buttonActionSearch, R.id.buttonActionInfo,
                R.id.buttonActionRw, R.id.buttonActionRestart, R.id.buttonActionPause, R.id.buttonActionRec, R.id.buttonActionDvr2,
                R.id.buttonActionCC, R.id.buttonActionSysInfo);
        buttons(epg, false, R.id.buttonActionDvr, R.id.buttonActionDate, R.id.buttonActionStop, R.id.buttonActionPlay);
        click(epg, R.id.buttonActionPause);
        // Pause switches to timeshift: the address begins with timeshiftUrl and the first
        // channel's chId, has any start, and ends with "&stop=now".
        String ts = cfg("timeshiftUrl") + "/app/upapp_pvr_timeshift?chId=" + epg.channelRecs[0].chId + "&start=";
        assertTrue(epg.videoLivePlayerController.mrl.startsWith(ts) && epg.videoLivePlayerController.mrl.endsWith("&stop=now"));
        buttons(epg, true, R.id.linearLayoutButtonsLeft, R.id.layoutVodOsd, R.id.buttonActionPlay, R.id.buttonActionFwNow, R.id.buttonActionRw,
                R.id.buttonActionFw, R.id.buttonActionMenuHide, R.id.buttonActionCC);
        buttons(epg, false, R.id.buttonActionPause, R.id.buttonActionRec, R.id.buttonActionRestart);
        // the recordings page's script plays a recording
        Matcher m = Pattern.compile("playPvrJs\\((\\d+), '([^']+)', (\\d+)\\)").matcher(get("app/upapp_dvr2?serial=t"));
        assertTrue(m.find());
        ((WebAppInterfaceEpgWebView) shadowOf(epg.webView).getJavascriptInterface("Android"))
                .playPvrJs(num(m.group(1)), m.group(2), num(m.group(3)));
        // The recording plays at its own mrl, unchanged.
        assertEquals(m.group(2), epg.videoLivePlayerController.mrl);
        buttons(epg, true, R.id.linearLayoutButtonsLeft, R.id.layoutVodOsd, R.id.buttonActionStop, R.id.buttonActionPause, R.id.buttonActionRw,
                R.id.buttonActionFw, R.id.buttonActionMenuHide, R.id.buttonActionCC);
        buttons(epg, false, R.id.buttonActionPlay, R.id.buttonActionMenu, R.id.buttonActionDvr2, R.id.buttonActionSysInfo);
    }

    @Test
    public void screensaverWarnsStartsOnIdleAndHdmiLossAndKeyReturns() throws Exception {
        EpgActivity epg = guide();
        // The idle timeout is defaultSaverTimeoutMin minutes; a key press must push the saver
        // start to between press time plus timeout and now plus timeout.
        long t0 = System.currentTimeMillis(), timeout = num(cfg("defaultSaverTimeoutMin")) * 60000L;
        key(epg, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(timeout > 0 && epg.timerNextScreenSaverStart >= t0 + timeout
                && epg.timerNextScreenSaverStart <= System.currentTimeMillis() + timeout);
        // Setting a timer to now makes the next tick fire it; the warning must only show a toast
        // and not start the saver.
        epg.timerNextScreenSaverWarn = System.currentTimeMillis();
        tick(250);
        assertEquals(epg.getString(R.string.saver_warning), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(epg).getNextStartedActivity());
        epg.timerNextScreenSaverStart = System.currentTimeMillis();
        tick(250);
        assertStarted(epg, ScreenSaverActivity.class);
        epg = guide();
        // HDMI loss starts the saver at once, and any key on the saver goes back to the guide.
        epg.onHdmiDisconnect();
        assertStarted(epg, ScreenSaverActivity.class);
        ScreenSaverActivity saver = Robolectric.buildActivity(ScreenSaverActivity.class).setup().get();
        saver.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertStarted(saver, EpgActivity.class);
    }

    @Test
    public void systemInfoByKeyAndButtonAndBehindPin() throws Exception {
        EpgActivity epg = guide();
        key(epg, KeyEvent.KEYCODE_S);
        assertStarted(epg, SystemStatusActivity.class);
        epg = guide();
        key(epg, KeyEvent.KEYCODE_M);
        click(epg, R.id.buttonActionSysInfo);
        assertStarted(epg, SystemStatusActivity.class);
        // With sysInfoReqPin=1, S opens the PIN screen. A wrong PIN (the configured one plus a 9)
        // shows a toast and stays. The right one opens system status, whose back returns to a
        // guide that asks for the PIN again.
        epg = guide("sysInfoReqPin=1");
        key(epg, KeyEvent.KEYCODE_S);
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, assertStarted(epg, PinActivity.class)).setup().get();
        pin.pinEdit.setText(cfg("configPin") + "9");
        pin.findViewById(R.id.pinOk).performClick();
        assertEquals(pin.getString(R.string.scr_pin_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        assertNull(shadowOf(pin).getNextStartedActivity());
        pin.pinEdit.setText(cfg("configPin"));
        pin.findViewById(R.id.pinOk).performClick();
        SystemStatusActivity status = Robolectric.buildActivity(SystemStatusActivity.class, assertStarted(pin, SystemStatusActivity.class)).setup().get();
        status.onBackPressed();
        epg = Robolectric.buildActivity(EpgActivity.class, assertStarted(status, EpgActivity.class)).setup().get();
        key(epg, KeyEvent.KEYCODE_S);
        assertStarted(epg, PinActivity.class);
    }

    @Test
    public void homeKeyBroadcastLeavesFullScreen() throws Exception {
        EpgActivity epg = fullScreen();
        assertTrue(epg.stateTvFullScreen);
        // The home key is seen through the close-system-dialogs broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        settle();
        assertFalse(epg.stateTvFullScreen);
        assertTrue(shown(epg, R.id.epgGridView));
    }

    @Test
    public void cursorWrapsAndNumberSeekLandsOnLastChannelNotAbove() throws Exception {
        EpgActivity epg = browse();
        int n = epg.lineupChannelCount;
        // Cursor positions wrap modulo the channel count in both directions: with n = 10, -1 gives
        // 9, -12 gives 8, 10 gives 0 and 21 gives 1.
        assertEquals(n - 1, epg.getChannelIdxForCursor(-1));
        assertEquals(n - 2, epg.getChannelIdxForCursor(-n - 2));
        assertEquals(0, epg.getChannelIdxForCursor(n));
        assertEquals(1, epg.getChannelIdxForCursor(2 * n + 1));
        List<String[]> lineup = lineup();
        // Each target lands on the last channel in lineup order whose number is not above it, or
        // on the first channel when all are above. With channels 1, 3 and 12, target 10 gives 3
        // and 999 gives 12.
        for (int target : new int[]{9, 10, 1, 999}) {
            int expect = num(lineup.get(0)[1]);
            for (String[] f : lineup) {
                expect = num(f[1]) <= target ? num(f[1]) : expect;
            }
            dial(epg, String.format(Locale.US, "%03d", target));
            drawGrid(epg);
            assertEquals(expect, epg.cursorChannelRec.chNo);
        }
    }

    @Test
    public void channelUpDownSkipsAppAndSystemChannelsAndWraps() throws Exception {
        List<Integer> soft = new ArrayList<>();
        for (String[] f : lineup()) {
            // Channels whose field 5 is a sysinfo, saver or android address are left out; the
            // rest, in lineup order, are what channel up and down visit.
            if (!f[5].matches("(sysinfo|saver|android)://.*")) {
                soft.add(num(f[1]));
            }
        }
        EpgActivity epg = fullScreen();
        assertEquals((int) soft.get(0), epg.currentChNo);
        // Down from the first channel wraps to the last; up returns to the first and then moves on
        // to the second.
        key(epg, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals((int) soft.get(soft.size() - 1), epg.currentChNo);
        key(epg, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals((int) soft.get(0), epg.currentChNo);
        key(epg, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals((int) soft.get(1), epg.currentChNo);
        // The player is checked after 1.2 s of timer ticks, because the tune does not happen at
        // the key press.
        tick(1200);
        assertEquals(liveUrl(line(soft.get(1))[2]), epg.videoLivePlayerController.mrl);
    }

    @Test
    public void pagingLeftRightObeysPreventFlags() throws Exception {
        awayFromSlotEdge();
        // preventLeftInEpg=1 stops left paging at the starting grid; preventLeftRightInEpg=1
        // blocks both directions and hides the day and -4 h jump buttons.
        EpgActivity epg = browse("preventLeftInEpg=1");
        int g = epg.gridStartEpochGmt;
        toNoEpgRow(epg);
        assertGrid(epg, KeyEvent.KEYCODE_DPAD_RIGHT, g + SLOT);
        assertGrid(epg, KeyEvent.KEYCODE_DPAD_LEFT, g);
        assertGrid(epg, KeyEvent.KEYCODE_DPAD_LEFT, g);
        epg = browse("preventLeftRightInEpg=1");
        toNoEpgRow(epg);
        assertGrid(epg, KeyEvent.KEYCODE_DPAD_RIGHT, g);
        assertGrid(epg, KeyEvent.KEYCODE_DPAD_LEFT, g);
        key(epg, KeyEvent.KEYCODE_M);
        click(epg, R.id.buttonActionDate);
        buttons(epg, false, R.id.buttonActionJumpDay, R.id.buttonActionJumpM4h);
    }

    @Test
    public void profileFlagsHideButtonsAndBlockTimeshiftAndMenuBar() throws Exception {
        // enablePVR=0 and preventTimeshift=1 hide the record and timeshift buttons in both bar
        // modes, and the pause key keeps the live address instead of timeshifting.
        EpgActivity epg = guide("enablePVR=0", "preventTimeshift=1");
        key(epg, KeyEvent.KEYCODE_M);
        buttons(epg, true, R.id.buttonActionDate, R.id.buttonActionSysInfo);
        buttons(epg, false, R.id.buttonActionRec, R.id.buttonActionRestart);
        waitMs(600);
        key(epg, KeyEvent.KEYCODE_M);
        buttons(epg, true, R.id.buttonActionGuide, R.id.buttonActionCC);
        buttons(epg, false, R.id.buttonActionRec, R.id.buttonActionDvr2, R.id.buttonActionRw, R.id.buttonActionRestart,
                R.id.buttonActionPause);
        key(epg, KeyEvent.KEYCODE_M);
        key(epg, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(epg.stateTvIsTimeshifting);
        assertEquals(liveUrl(lineup().get(0)[2]), epg.videoLivePlayerController.mrl);
        // With preventMenuBar=1, M opens no action bar in full screen.
        epg = fullScreen("preventMenuBar=1");
        key(epg, KeyEvent.KEYCODE_M);
        assertFalse(epg.stateActionBar);
        buttons(epg, false, R.id.linearLayoutButtonsLeft, R.id.buttonActionGuide, R.id.buttonActionPause);
    }

    // ---- helpers


    /** Boots through the launcher; the operator profile lines given replace syncdb.txt's before the guide reads them. */
    EpgActivity guide(String... profile) throws Exception {
        pauseGuide();
        Intent next = launch();
        String db = file("syncdb.txt");
        for (String kv : profile) {
            // (?m) anchors on each line, so a named key's whole line is rewritten; a key missing
            // from syncdb.txt stays missing, since nothing is appended.
            db = db.replaceAll("(?m)^" + kv.split("=")[0] + "=.*$", kv);
        }
        writeFile("syncdb.txt", db);
        ctl = Robolectric.buildActivity(EpgActivity.class, next).setup();
        settle();
        drawGrid(ctl.get());
        return ctl.get();
    }

    /** The guide after the launcher's start tune: full screen on the cursor channel. */
    EpgActivity fullScreen(String... profile) throws Exception {
        EpgActivity epg = guide(profile);
        // 600 ms of real and looper time lets the start tune reach full screen.
        waitMs(600);
        return epg;
    }

    /** The guide as the user browses it: after the start tune, back from full screen with OK. */
    EpgActivity browse(String... profile) throws Exception {
        EpgActivity epg = fullScreen(profile);
        key(epg, KeyEvent.KEYCODE_ENTER);
        drawGrid(epg);
        return epg;
    }

    /** Real time passes for the guide's 100 ms timer, without moving the main looper's clock. */
    static void tick(long ms) throws Exception {
        Thread.sleep(ms);
        settle();
    }

    /** Keeps slot-bound tests clear of a half hour's end (the resync may fire up to 59 s before it). */
    static void awayFromSlotEdge() throws Exception {
        // Sleeps past the boundary when fewer than 80 s remain: 1750 s into a slot, left = 50, so
        // it sleeps 51 s.
        long left = SLOT - nowSec() % SLOT;
        if (left < 80) {
            Thread.sleep((left + 1) * 1000);
        }
    }

    static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    static void dial(EpgActivity epg, String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_0 plus ('7' - '0') gives
            // KEYCODE_7.
            key(epg, KeyEvent.KEYCODE_0 + c - '0');
        }
        settle();
    }

    static void click(EpgActivity epg, int id) throws Exception {
        // A click requires its view to be visible, so every click is also a visibility check.
        assertTrue(shown(epg, id));
        epg.findViewById(id).performClick();
        settle();
    }

    static void assertCursor(EpgActivity epg, int keyCode, int channelIdx) throws Exception {
        key(epg, keyCode);
        drawGrid(epg);
        // assertSame requires the exact ChannelRec object at that index, not an equal one.
        assertSame(epg.channelRecs[channelIdx], epg.cursorChannelRec);
    }

    static void assertGrid(EpgActivity epg, int keyCode, int gridStart) throws Exception {
        key(epg, keyCode);
        drawGrid(epg);
        assertEquals(gridStart, epg.gridStartEpochGmt);
    }

    /** Moves the cursor to the first channel without EPG (one box over the whole grid), by cursor keys from the first row. */
    static void toNoEpgRow(EpgActivity epg) throws Exception {
        // Bounded by the channel count, so a lineup with EPG on every row ends the loop and fails
        // the assertion instead of looping forever.
        for (int i = 0; epg.showDb.get(epg.cursorChannelRec.xmltvChannelId) != null && i < epg.lineupChannelCount; i++) {
            key(epg, KeyEvent.KEYCODE_DPAD_DOWN);
            drawGrid(epg);
        }
        assertNull(epg.showDb.get(epg.cursorChannelRec.xmltvChannelId));
    }

    static void buttons(EpgActivity epg, boolean visible, int... ids) {
        for (int id : ids) {
            // The resource entry name in the message identifies which button failed.
            assertEquals(epg.getResources().getResourceEntryName(id), visible, shown(epg, id));
        }
    }

    static Intent assertStarted(Activity from, Class<?> screen) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // Class names are compared, so a missing intent fails as null against the expected name
        // instead of throwing.
        assertEquals(screen.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }

    static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    static String hm(long epoch) {
        // Formats epoch seconds in the default time zone as hours and minutes with AM/PM, the form
        // the quick info times are compared in.
        return new SimpleDateFormat("h:mm a").format(new Date(epoch * 1000));
    }

    static String gmtDay(long epoch) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Day file names follow the GMT calendar day, which near midnight can differ from the
        // local date.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(epoch * 1000));
    }

    static String cfg(String key) throws Exception {
        // Reads a key's raw value from the synced syncdb.txt; a missing key gives an empty string.
        Matcher m = Pattern.compile("(?m)^" + key + "=(.*)$").matcher(file("syncdb.txt"));
        return m.find() ? m.group(1) : "";
    }

    /** The router live address the app builds for a chId (contract: routerLiveUrl/live/CHID/live.m3u8). */
    static String liveUrl(String chId) throws Exception {
        return cfg("routerLiveUrl") + "/live/" + chId + "/live.m3u8";
    }

    /** A stub data address as the stub serves it to the app (http://HOST = the stub's host). */
    static String stubUrl(String url) {
        return url.replace("http://HOST/", STUB);
    }

    static List<String> data(String name) throws Exception {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(Paths.get("stubs", "data", name))) {
            // Blank lines and lines starting with # are skipped as comments in the stub's data
            // files.
            if (!l.trim().isEmpty() && !l.startsWith("#")) {
                out.add(l);
            }
        }
        return out;
    }

    /** The stub's subscribed channels, in lineup order, as field arrays (f[1] chNo, f[2] chId, f[3] xmltv, f[5] mrl ...). */
    static List<String[]> lineup() throws Exception {
        List<String[]> out = new ArrayList<>();
        for (String l : data("channels.txt")) {
            // Limit -1 keeps trailing empty fields so indexes stay fixed; field 4 equal to "1"
            // marks a subscribed channel.
            String[] f = l.split("\\|", -1);
            if (f[4].equals("1")) {
                out.add(f);
            }
        }
        return out;
    }

    static String[] line(int chNo) throws Exception {
        for (String[] f : lineup()) {
            if (num(f[1]) == chNo) {
                return f;
            }
        }
        throw new AssertionError("no channel " + chNo);
    }

    /** The stub's show on an xmltv channel at epoch t (a channel without gaps): {title, subTitle, desc, start, stop}. */
    static String[] show(int xmltv, long t) throws Exception {
        List<String[]> day = new ArrayList<>();
        for (String l : data("schedule.txt")) {
            if (l.startsWith(xmltv + "|")) {
                // The four extra separators make sure fields up to index 4 exist even on short
                // lines.
                day.add((l + "||||").split("\\|", -1));
            }
        }
        // Tries this GMT day's midnight, then the two days before, and takes the last entry
        // starting at or before t. With entries at 06:00 and 20:00 and t at 03:00, this gives
        // yesterday's 20:00 show, ending at today's 06:00.
        for (long d0 = t / 86400 * 86400; d0 > t - 3 * 86400; d0 -= 86400) {
            for (int i = day.size() - 1; i >= 0; i--) {
                long start = d0 + minutes(day.get(i)) * 60;
                if (start <= t) {
                    // A show ends where the next entry starts; the day's last entry ends at the
                    // first entry's time on the following day.
                    long stop = d0 + (i + 1 < day.size() ? minutes(day.get(i + 1)) * 60 : 86400 + minutes(day.get(0)) * 60);
                    return new String[]{day.get(i)[2], day.get(i)[3], day.get(i)[4], "" + start, "" + stop};
                }
            }
        }
        throw new AssertionError("no show on " + xmltv);
    }

    static int minutes(String[] f) {
        // Field 1 holds the start as HH:MM, so "20:15" gives 20 * 60 + 15 = 1215 minutes.
        return num(f[1].substring(0, 2)) * 60 + num(f[1].substring(3, 5));
    }
}
