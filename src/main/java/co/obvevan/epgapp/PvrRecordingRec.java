/*
 * Filled by parseFromLine from a '|'-split line; a fresh record has all fields 0.
 */
package co.obvevan.epgapp;

/**
 * One recording of a pvr.txt line: id|xmltvId|startEpoch|stopEpoch|title (title not kept).
 * A line that can't be read leaves id 0, which loadPvrRecs skips.
 */
public class PvrRecordingRec {
    public int id, xmltvId, startEpoch, stopEpoch;

    public void parseFromLine(String line) {
        String f[] = line.split("\\|", -1);
        if (f.length < 4) {
            return;
        }
        // All four ints are parsed before any field is set. A bad number therefore leaves xmltvId,
        // start and stop as they were and resets only id.
        try {
            int i = Integer.parseInt(f[0].trim());
            int x = Integer.parseInt(f[1].trim());
            int s = Integer.parseInt(f[2].trim());
            int e = Integer.parseInt(f[3].trim());
            id = i; xmltvId = x; startEpoch = s; stopEpoch = e;
        } catch (NumberFormatException ex) {
            id = 0;
        }
    }
}
