/*
 * The fetch and decode run in doInBackground, off the main thread. The bitmap is set in
 * onPostExecute on the main thread, the only place the view is touched. The task is started with
 * execute(url), and only the first URL argument is used.
 */
package co.obvevan.epgapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the image at a URL and sets it on the ImageView; on failure the placeholder stays. */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    public static String TAG = "EPG";
    ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            // 5 s for the connect and for each read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream in = conn.getInputStream();
            // decodeStream returns null when the bytes are not an image, and that counts as a
            // failure.
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (Exception e) {
            Log.d(TAG, "image " + urls[0] + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // A null result leaves whatever the view already shows.
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        }
    }
}
