/*
 * get and length work on the sorted list, so index 0 is always the earliest show.
 */
package co.obvevan.epgapp;

import java.util.ArrayList;

/**
 * The shows of one channel, kept in start order whatever the add order (equal starts keep their
 * add order), as EpgGridView draws them left to right.
 */
public class ShowRecColl {
    ArrayList<ShowRec> recs = new ArrayList<ShowRec>();

    public void add(ShowRec rec) {
        int i = recs.size();
        // Walks back from the end past later starts. For example, starts 100, 200 plus 150 stops
        // at i = 1, giving 100, 150, 200. An equal start stops the walk, and an in-order add takes
        // one check.
        while (i > 0 && recs.get(i - 1).startEpoch > rec.startEpoch) {
            i--;
        }
        recs.add(i, rec);
    }

    public ShowRec get(int i) {
        return recs.get(i);
    }

    public int length() {
        return recs.size();
    }
}
