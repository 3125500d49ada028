/*
 * Keeps one EpgImageCacheProvider for the whole process, so grid draws reuse its decoded bitmaps.
 */
package co.obvevan.epgapp;

// The app's Application: holds the guide's image cache, built on the first init() (called on
// every grid draw) and again after WaitBootActivity clears it.

import android.app.Application;

public class EpgApplication extends Application {
    public EpgImageCacheProvider epgImageCacheProvider;

    public void init() {
        // Only a null field triggers a rebuild from the current lineup.
        if (epgImageCacheProvider == null) {
            epgImageCacheProvider = new EpgImageCacheProvider(getApplicationContext());
        }
    }
}
