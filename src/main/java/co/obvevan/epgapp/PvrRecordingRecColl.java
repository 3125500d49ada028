/*
 * A thin wrapper over an ArrayList; get throws IndexOutOfBoundsException outside 0..length()-1.
 */
package co.obvevan.epgapp;

import java.util.ArrayList;

/** The recordings of one channel, in add order. */
public class PvrRecordingRecColl {
    ArrayList<PvrRecordingRec> recs = new ArrayList<PvrRecordingRec>();

    public void add(PvrRecordingRec rec) {
        recs.add(rec);
    }

    public PvrRecordingRec get(int i) {
        return recs.get(i);
    }

    public int length() {
        return recs.size();
    }
}
