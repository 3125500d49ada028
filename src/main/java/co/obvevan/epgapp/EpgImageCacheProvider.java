/*
 * Does all its work in the constructor, on the calling thread. It reads lineup.txt with the full
 * lineup template and decodes each subscribed channel's two images from disk. It also records
 * which array slot belongs to which chId. The black and promo arrays are parallel, so one index
 * from getCacheIndexByChannelId serves both.
 */
package co.obvevan.epgapp;

// Bitmaps of the lineup's subscribed channels (black icon and promo), decoded once from the files
// the lineup names (blackicons/NAME, promos/NAME) for EpgGridView. Index = order of the channel in
// the lineup; a null entry = no such image for that channel.

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.ArrayMap;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class EpgImageCacheProvider {
    private static final String TAG = "EpgImageCacheProvider";

    public EpgImageCacheItem[] epgImageCacheBlackItems = new EpgImageCacheItem[0];
    public EpgImageCacheItem[] epgImageCachePromoItems = new EpgImageCacheItem[0];
    /**
     * Maps chId to slot; a chId that appears twice keeps the slot of its later line.
     */
    private ArrayMap<Integer, Integer> chIdToIndex = new ArrayMap<Integer, Integer>();

    public EpgImageCacheProvider(Context context) {
        ArrayList<EpgImageCacheItem> blacks = new ArrayList<EpgImageCacheItem>();
        ArrayList<EpgImageCacheItem> promos = new ArrayList<EpgImageCacheItem>();
        ConfigFileReader lineupReader = new ConfigFileReader(context, "lineup.txt");
        lineupReader.setTemplate(ChannelRec.LINEUP_TEMPLATE);
        lineupReader.open();
        while (true) {
            String l = lineupReader.getNextLine("channel");
            if (lineupReader.eof) {
                break;
            }
            // Unsubscribed channels get no slot, so slots count subscribed channels only. For
            // example, A (sub 1), B (sub 0), C (sub 1) gives A slot 0 and C slot 1.
            if (lineupReader.getIntFieldFromLine(l, "$sub") != 1) {
                continue;
            }
            int chId = lineupReader.getIntFieldFromLine(l, "$chId");
            // The slot is taken before adding, so it equals the index both images get.
            chIdToIndex.put(chId, blacks.size());
            blacks.add(loadItem(context, "blackicons/", lineupReader.getFieldFromLine(l, "$blackIcon")));
            // A missing image still adds a null, which keeps the two lists the same length.
            promos.add(loadItem(context, "promos/", lineupReader.getFieldFromLine(l, "$epgPromoImg")));
        }
        lineupReader.close();
        epgImageCacheBlackItems = blacks.toArray(new EpgImageCacheItem[0]);
        epgImageCachePromoItems = promos.toArray(new EpgImageCacheItem[0]);
        Log.d(TAG, "image cache built: " + blacks.size() + " channels");
    }

    private EpgImageCacheItem loadItem(Context context, String folder, String url) {
        // No URL, no file, or bytes that don't decode all give null.
        if (url == null || url.length() < 1) {
            return null;
        }
        // Uses the same naming rule as the lineup, so a URL ending in a.png reads promos/a.png.
        File file = new File(context.getFilesDir(), ChannelRec.imageFileName(folder, url));
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        return new EpgImageCacheItem(bitmap);
    }

    public int getCacheIndexByChannelId(int chId) {
        Integer idx = chIdToIndex.get(chId);
        if (idx == null) {
            // Returns -1 for unknown or unsubscribed channels, so callers check before indexing
            // the arrays.
            return -1;
        }
        return idx;
    }
}
