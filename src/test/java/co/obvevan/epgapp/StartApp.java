/*
 * Boots the guide and prints a plain-text summary without asserting anything. For each visible row
 * from epgOffsetV it prints the channel number, its short name and its shows' titles, with "> "
 * marking the cursor row, followed by the quick-info texts.
 */
package co.obvevan.epgapp;

import org.junit.Test;

import java.net.URLDecoder;

/**
 * Starts the app against the operator server at server_url, in Robolectric: the launcher runs, the
 * loopers are stepped and the grid drawn until the guide shows, then what the guide shows is printed.
 * Run only when asked for (README): mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends EpgTestBase {

    @Test
    public void start() throws Exception {
        EpgActivity epg = bootGuide();
        StringBuilder sb = new StringBuilder("\n== Guide: " + epg.lineupChannelCount + " channels ==\n");
        for (int row = 0; row < epg.rows; row++) {
            ChannelRec ch = epg.getChannelRecForCursor(epg.epgOffsetV + row);
            sb.append(row == epg.epgCursorV ? "> " : "  ").append(ch.chNo).append(' ').append(ch.publicShort).append(':');
            // showDb is keyed by the channel's xmltv id; a channel with no entry prints no titles.
            ShowRecColl shows = epg.showDb.get(ch.xmltvChannelId);
            for (int i = 0; shows != null && i < shows.length(); i++) {
                // Titles are stored URL-encoded, so they are decoded for printing.
                sb.append(" | ").append(URLDecoder.decode(shows.get(i).title, "UTF-8"));
            }
            sb.append('\n');
        }
        sb.append("== Quick info ==\n").append(text(epg, R.id.textViewTitle)).append('\n')
                .append(text(epg, R.id.textViewSubTitle)).append('\n')
                .append(text(epg, R.id.textViewStartTime)).append(" - ").append(text(epg, R.id.textViewStopTime)).append('\n')
                .append(text(epg, R.id.textViewDesc)).append('\n');
        System.out.println(sb);
    }
}
