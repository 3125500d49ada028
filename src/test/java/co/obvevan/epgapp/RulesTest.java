/*
 * Checks the guide's core rules under Robolectric, using the EpgTestBase helpers. Each test writes
 * its input files with writeFile or boots the guide with bootGuide. It then calls one app entry
 * point (a reader, parseFromLine, process, loadShows, render, a grid draw or a click) and asserts
 * on the fields or views that result. Tests that boot the guide place their data relative to the
 * window the activity chose (gridStartEpochGmt, cols), so they hold whatever the current time is.
 */
package co.obvevan.epgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The rules the guide rests on: file reading, record parsing, the grid's time window, the info panel, the first channel's promo, the recording's start position. */
public class RulesTest extends EpgTestBase {
    @Test
    public void configFileReaderKeysAndTemplateLines() throws Exception {
        // The file covers a value that contains '=', a non-numeric value and a duplicate key.
        writeFile("kv.txt", "a=1\nurl=http://h/p?x=1\nbad=12x\na=2\n");
        ConfigFileReader kv = new ConfigFileReader(RuntimeEnvironment.getApplication(), "kv.txt");
        // getInt gives 1, not 2, so the first line of a duplicated key is the one that counts.
        assertEquals(1, kv.getInt("a"));
        assertEquals("http://h/p?x=1", kv.get("url"));
        // A value that does not fully parse ("12x") gives 0, the same as a missing key, and a
        // missing key reads as "", not null.
        assertEquals(0, kv.getInt("bad"));
        assertEquals(0, kv.getInt("missing"));
        assertEquals("", kv.get("missing"));

        // The "other" line must be skipped by getNextLine("channel"), and the last line's empty
        // name field must still be found.
        writeFile("lines.txt", "channel|2|102|News\nother|9|109|Docu\nchannel|3|103|\n");
        ConfigFileReader r = new ConfigFileReader(RuntimeEnvironment.getApplication(), "lines.txt");
        // The template names each pipe-separated field by position, so getFieldFromLine finds
        // $name as the fourth field.
        r.setTemplate("channel|$chNo|$chId|$name");
        r.open();
        String l = r.getNextLine("channel");
        assertEquals(102, r.getIntFieldFromLine(l, "$chId"));
        assertEquals("News", r.getFieldFromLine(l, "$name"));
        l = r.getNextLine("channel");
        assertEquals(3, r.getIntFieldFromLine(l, "$chNo"));
        assertEquals("", r.getFieldFromLine(l, "$name"));
        // eof stays false after the last matching line is read; only the next call, which finds
        // nothing and returns "", sets it.
        assertFalse(r.eof);
        assertEquals("", r.getNextLine("channel"));
        assertTrue(r.eof);
    }

    /**
     * Joins every flag that process() derives from channelTypeId and mrl in a fixed order, so one
     * assertEquals checks them all; the last word is "soft" or "hard" from isSoftTunable.
     */
    static String kind(int type, String mrl) {
        ChannelRec c = new ChannelRec();
        c.channelTypeId = type;
        c.mrl = mrl;
        c.process();
        return (c.isLiveUrl ? "liveUrl " : "") + (c.isWebApp ? "webApp " : "") + (c.androidPackage.isEmpty() ? "" : "app:" + c.androidPackage + " ")
                + (c.isSysInfo ? "sysInfo " : "") + (c.isSaver ? "saver " : "") + (c.isSoftTunable ? "soft" : "hard");
    }

    @Test
    public void channelKindsFromTypeAndMrl() {
        // A plain router mrl sets no flag; an .m3u8 mrl over http or https is a live URL; a
        // /webapp/ page with type 2 is a web app.
        assertEquals("soft", kind(1, "router://102"));
        assertEquals("liveUrl soft", kind(1, "http://h/live/900/live.m3u8"));
        assertEquals("liveUrl soft", kind(1, "https://h/live.m3u8"));
        assertEquals("webApp soft", kind(2, "http://h/page/webapp/130"));
        assertEquals("app:com.example.arcade hard", kind(2, "android://com.example.arcade"));
        assertEquals("soft", kind(1, "android://com.example.arcade"));
        assertEquals("sysInfo hard", kind(1, "sysinfo://"));
        assertEquals("saver hard", kind(1, "saver://"));
    }

    @Test
    public void showAndRecordingLinesParseAndShowsKeepStartOrder() {
        ShowRec s = new ShowRec();
        s.parseFromLine("1003|103|1000|2000|Don%27t+Look+Back+%2B+Bonus|Director%27s+cut|A+thriller.|Director%3A+Max|Movies");
        assertEquals("1003 103 1000 2000", s.xmltvId + " " + s.chId + " " + s.startEpoch + " " + s.stopEpoch);
        // Text fields are stored still URL-encoded; decoding is left to whoever displays them.
        assertEquals("Don%27t+Look+Back+%2B+Bonus|Director%27s+cut|A+thriller.|Director%3A+Max|Movies",
                s.title + "|" + s.subTitle + "|" + s.desc + "|" + s.credits + "|" + s.category);
        s = new ShowRec();
        s.parseFromLine("1003|103|soon|2000|T||||");
        // The four numbers sum to 0, so one non-numeric field ("soon") leaves none of them set,
        // not just startEpoch.
        assertEquals(0, s.xmltvId + s.chId + s.startEpoch + s.stopEpoch);

        PvrRecordingRec r = new PvrRecordingRec();
        r.parseFromLine("7|1002|1000|2000|Night+News");
        assertEquals("7 1002 1000 2000", r.id + " " + r.xmltvId + " " + r.startEpoch + " " + r.stopEpoch);
        r = new PvrRecordingRec();
        // A non-numeric id ("x7") reads as 0.
        r.parseFromLine("x7|1002|1000|2000|Night+News");
        assertEquals(0, r.id);

        ShowRecColl c = new ShowRecColl();
        for (int start : new int[] {3000, 1000, 2000, 1000}) {
            ShowRec x = new ShowRec();
            x.startEpoch = start;
            // The title records the insertion index, taken before add, so the order that add
            // produces can be traced.
            x.title = "" + c.length();
            c.add(x);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.length(); i++) {
            sb.append(c.get(i).startEpoch).append(':').append(c.get(i).title).append(' ');
        }
        // add keeps the collection sorted by startEpoch, and equal starts keep insertion order.
        // Inserting 3000, 1000, 2000, 1000 as titles 0 to 3 gives 1000:1 1000:3 2000:2 3000:0.
        assertEquals("1000:1 1000:3 2000:2 3000:0 ", sb.toString());
    }

    /** Shows and recordings before, on the left edge of, spanning, inside, on the right edge of and after the grid. */
    @Test
    public void gridLoadsOnlyShowsAndRecordingsOverlappingItsWindow() throws Exception {
        EpgActivity epg = bootGuide();
        // e is the grid's right edge, with each of the cols columns counted as 1800 s.
        int g = epg.gridStartEpochGmt, e = g + epg.cols * 1800;
        // Entries 0 to 5 are: ended before g, straddling g, spanning the whole window, inside it,
        // straddling e, and starting after e. Only 1 to 4 overlap the window.
        int[][] times = {{g - 7200, g - 3600}, {g - 900, g + 300}, {g - 600, e + 600}, {g + 600, g + 1200}, {e - 300, e + 600}, {e + 600, e + 1200}};
        StringBuilder shows = new StringBuilder(), recs = new StringBuilder();
        for (int i = 0; i < times.length; i++) {
            shows.append("1002|102|").append(times[i][0]).append('|').append(times[i][1]).append("|T").append(i).append("||||\n");
            // Recording ids are i + 1, so the expected ids 2 to 5 match shows T1 to T4.
            recs.append(i + 1).append("|1002|").append(times[i][0]).append('|').append(times[i][1]).append("|T\n");
        }
        // The show is inside the window but is on xmltv channel 1009, and the assertion below
        // requires that showDb gets no entry for it.
        shows.append("1009|109|").append(g + 600).append('|').append(g + 1200).append("|Unsubscribed||||\n");
        // This recording has a non-numeric id, so it must be dropped even though its times fall
        // inside the window.
        recs.append("x|1002|").append(g + 600).append('|').append(g + 1200).append("|T\n");
        recs.append("9|1009|").append(g + 600).append('|').append(g + 1200).append("|T\n");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The show file is named after the grid start's GMT day, so the loader finds it under
        // epgdata/ whatever the day is.
        writeFile("epgdata/" + day.format(new Date(g * 1000L)) + ".txt", shows.toString());
        writeFile("pvr.txt", recs.toString());

        epg.loadShows(false);
        ShowRecColl c = epg.showDb.get(1002);
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < c.length(); i++) {
            kept.append(c.get(i).title).append(' ');
        }
        assertEquals("T1 T2 T3 T4 ", kept.toString());
        assertNull(epg.showDb.get(1009));
        // Shows are keyed by the xmltv id (1002), but recordings, whose lines carry xmltv 1002,
        // are keyed by channel id 102.
        PvrRecordingRecColl r = epg.pvrRecs.get(102);
        kept.setLength(0);
        for (int i = 0; i < r.length(); i++) {
            kept.append(r.get(i).id).append(' ');
        }
        assertEquals("2 3 4 5 ", kept.toString());
        // A single key means neither the 1009 recording nor the bad-id line created an entry of
        // its own.
        assertEquals(1, epg.pvrRecs.size());
    }

    static void render(EpgActivity epg, String info) throws Exception {
        // reset() runs first, and the file is written before render(), which reads epg-info.txt.
        epg.epgActivityInfoController.reset();
        writeFile("epg-info.txt", info);
        epg.epgActivityInfoController.render();
    }

    @Test
    public void infoPanelRendersEpisodeDurationAndButtonsFromFlags() throws Exception {
        EpgActivity epg = bootGuide();
        render(epg, "tvMediaId=5\ntitle=The+Detective\nsubTitle=A%2B+Alibi\nepisodeSeason=2\nepisodeEpisode=5\nepisodeNum=Ep.+9\n"
                + "gridStartEpoch=1000\ngridStopEpoch=1030\ncanWatchLive=1\ncanRestart=2\npvrRecSerieId=3\ncanRecordNew=1\n");
        // "+" is decoded to a space and %2B to "+". Season 2 and episode 5 give the zero-padded
        // S02E05, and with both present episodeNum is not shown.
        assertEquals("The Detective,A+ Alibi  S02E05", text(epg, R.id.epgInfoShowTitle));
        // 1030 - 1000 = 30 s is shown as 1min, so a short show never reads as 0min.
        assertTrue(text(epg, R.id.epgInfoShowTime).endsWith(" (1min)"));
        // canWatchLive=1 shows Watch, but canRestart=2 leaves Restart hidden. pvrRecSerieId shows
        // RecCancel and RecSeries without the rec icon, and Play stays hidden without pvrCanPlay.
        assertEquals("true false true true false false", shown(epg, R.id.buttonEpgInfoWatch) + " " + shown(epg, R.id.buttonEpgInfoRestart)
                + " " + shown(epg, R.id.buttonEpgInfoRecCancel) + " " + shown(epg, R.id.buttonEpgInfoRecSeries)
                + " " + shown(epg, R.id.epgInfoRecIcon) + " " + shown(epg, R.id.buttonEpgInfoPlay));

        render(epg, "tvMediaId=5\ntitle=Science+Kids\nepisodeNum=Ep.+7\ngridStartEpoch=1000\ngridStopEpoch=6400\npvrRecId=4\npvrCanPlay=1\n");
        assertEquals("Science Kids Ep. 7", text(epg, R.id.epgInfoShowTitle));
        // 6400 - 1000 = 5400 s, which is 90 min.
        assertTrue(text(epg, R.id.epgInfoShowTime).endsWith(" (90min)"));
        // A pvrRecId together with pvrCanPlay=1 shows cancel, the rec icon and Play, while Watch
        // stays hidden without canWatchLive.
        assertEquals("false true true true", shown(epg, R.id.buttonEpgInfoWatch) + " " + shown(epg, R.id.buttonEpgInfoRecCancel)
                + " " + shown(epg, R.id.epgInfoRecIcon) + " " + shown(epg, R.id.buttonEpgInfoPlay));

        render(epg, "tvMediaId=5\ntitle=Science+Kids\nepisodeEpisode=7\nepisodeNum=Ep.+7\ngridStartEpoch=1000\ngridStopEpoch=900\n");
        // An episode number without a season gives no SxxEyy, and episodeNum is then not used
        // either.
        assertEquals("Science Kids", text(epg, R.id.epgInfoShowTitle));
        // A stop before the start (900 < 1000) still shows 1min.
        assertTrue(text(epg, R.id.epgInfoShowTime).endsWith(" (1min)"));

        render(epg, "chNo=2\ntvMediaId=0\ntitle=Hidden\n");
        // tvMediaId=0 replaces the title with the no-info string, and the recordings-list button
        // still shows although the file does not name it.
        assertEquals(epg.getString(R.string.epg_noinfo), text(epg, R.id.epgInfoShowTitle));
        assertTrue(shown(epg, R.id.buttonEpgInfoRecList));
    }

    /** The promo of the first lineup channel (cursor index 0) is drawn too. */
    @Test
    public void gridDrawsThePromoOfTheFirstLineupChannel() throws Exception {
        EpgActivity epg = bootGuide();
        // The cursor row maps to lineup index 0, which is the premise of this test.
        assertEquals(0, epg.getChannelIdxForCursor(epg.epgOffsetV + epg.epgCursorV));
        EpgImageCacheItem[] promos = ((EpgApplication) epg.getApplication()).epgImageCacheProvider.epgImageCachePromoItems;
        final List<Bitmap> drawn = new ArrayList<Bitmap>();
        // Only this drawBitmap overload is recorded (and it still draws), so the check passes only
        // if the grid draws promos through it.
        epg.epgGridView.draw(new Canvas(Bitmap.createBitmap(1920, 700, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
                super.drawBitmap(bitmap, left, top, paint);
            }
        });
        // The check uses ==, so the cache's own Bitmap objects must reach the canvas; an equal
        // copy would fail.
        assertTrue(drawn.stream().anyMatch(b -> b == promos[1].bitmap));
        assertTrue(drawn.stream().anyMatch(b -> b == promos[0].bitmap));
    }

    /** The info panel's PLAYPVR passes playPvrSeekMs on as seconds, not as milliseconds (1000x too far). */
    @Test
    public void playFromInfoStartsTheRecordingAtTheServersPosition() throws Exception {
        EpgActivity epg = bootGuide();
        key(epg, KeyEvent.KEYCODE_I);
        settle();
        // The file sets PLAYPVR as the Play button's action, with the recording's mrl and a seek
        // of 7000.
        render(epg, "tvMediaId=1\npvrCanPlay=1\nbuttonEpgInfoPlay=PLAYPVR\npvrRecId=1\nplayPvrMrl=" + STUB + "pvr/1/index.m3u8\nplayPvrSeekMs=7000\n");
        epg.findViewById(R.id.buttonEpgInfoPlay).performClick();
        // Idling the main looper runs any work posted by the click before the player's state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STUB + "pvr/1/index.m3u8", epg.videoLivePlayerController.mrl);
        // The position equals playPvrSeekMs unchanged, 7000 ms.
        assertEquals(7000, epg.videoLivePlayerController.getCurrentPositionMs());
    }
}
