/*
 * parseFromLine fills a record from one '|'-split line. noInfo is never set here, only by callers,
 * and isNoInfo returns it.
 */
package co.obvevan.epgapp;

/**
 * One show of an epgdata/yyyy-MM-dd.txt line: xmltvId|chId|startEpoch|stopEpoch|title|subTitle|desc|credits|category.
 * Text fields stay URL-encoded (callers decode). A line whose ints don't parse leaves them all 0.
 */
public class ShowRec {
    public int xmltvId, chId, startEpoch, stopEpoch;
    public String title = "", subTitle = "", desc = "", credits = "", category = "";
    public boolean noInfo = false;

    public boolean isNoInfo() {
        return noInfo;
    }

    public void parseFromLine(String line) {
        String f[] = line.split("\\|", -1);
        // A line with fewer than four fields leaves the record untouched.
        if (f.length < 4) {
            return;
        }
        try {
            int x = Integer.parseInt(f[0].trim());
            int c = Integer.parseInt(f[1].trim());
            int s = Integer.parseInt(f[2].trim());
            int e = Integer.parseInt(f[3].trim());
            // The four ints are stored only after all of them parse. A bad number leaves them, and
            // the text fields, as before.
            xmltvId = x; chId = c; startEpoch = s; stopEpoch = e;
        } catch (NumberFormatException ex) {
            return;
        }
        // Missing trailing text fields stay "", e.g. a six-field line sets only title and
        // subTitle.
        if (f.length > 4) title = f[4];
        if (f.length > 5) subTitle = f[5];
        if (f.length > 6) desc = f[6];
        if (f.length > 7) credits = f[7];
        if (f.length > 8) category = f[8];
    }
}
