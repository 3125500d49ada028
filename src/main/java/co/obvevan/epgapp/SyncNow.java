/*
 * Keeps a ConfigFileReader over syncdb.txt; get and getInt create it on first use, and calling
 * load() again replaces it with a fresh reader over the file as it is now.
 */
package co.obvevan.epgapp;

import android.content.Context;

/** The synced syncdb.txt (key=value): load() reads it, get gives "" and getInt 0 for a missing key. */
public class SyncNow {
    Context context;
    ConfigFileReader reader;

    public SyncNow(Context context) {
        this.context = context;
    }

    public void load() {
        reader = new ConfigFileReader(context, "syncdb.txt");
    }

    public String get(String key) {
        if (reader == null) load();
        return reader.get(key);
    }

    public int getInt(String key) {
        if (reader == null) load();
        return reader.getInt(key);
    }
}
