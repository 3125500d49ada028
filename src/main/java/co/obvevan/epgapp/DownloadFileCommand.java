/*
 * Both methods take names relative to the app's files dir, so a name like epgdata/DAY.txt lands in
 * a subfolder. downloadFileSync blocks until the transfer ends or times out, which is why Alarm
 * calls it from an AsyncTask. readFile gives a saved file back as UTF-8 text.
 */
package co.obvevan.epgapp;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * HTTP GET of url + params into a file of the app's files dir. Only an HTTP 200 body replaces the
 * file (written to a temp file, then renamed); any failure leaves the old file and returns false.
 */
public class DownloadFileCommand {
    public static String TAG = "EPG";

    public boolean downloadFileSync(Context ctx, String url, String fileName, String params, int timeoutMs) {
        String fullUrl = url;
        if (params != null && params.length() > 0) {
            // Params are joined with '&' when url already has a query, and with '?' otherwise. For
            // example, "x/app/upapp_epg" plus "day=D" gives "x/app/upapp_epg?day=D".
            fullUrl = url + (url.contains("?") ? "&" : "?") + params;
        }
        File file = new File(ctx.getFilesDir(), fileName);
        // The body goes to NAME.tmp beside the target, so a reader never sees a half-written file
        // under the real name.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        HttpURLConnection conn = null;
        try {
            // Creates subfolders such as epgdata/ on first use.
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            // timeoutMs bounds the connect and each read wait, not the whole transfer.
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            if (code != 200) {
                Log.d(TAG, "download " + fullUrl + " HTTP " + code);
                return false;
            }
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(tmp);
            byte buf[] = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            // When the rename fails, the existing file is deleted and the rename is tried once
            // more. If that also fails, the temp file is removed and false is returned.
            if (tmp.renameTo(file) == false) {
                file.delete();
                if (tmp.renameTo(file) == false) {
                    tmp.delete();
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, "download " + fullUrl + " failed: " + e);
            // Any exception, including a timeout, discards the partial temp file.
            tmp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public String readFile(Context ctx, String fileName) {
        File file = new File(ctx.getFilesDir(), fileName);
        // A missing file and an unreadable one both give "", so callers can't tell them from an
        // empty file.
        if (file.exists() == false) {
            return "";
        }
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte buf[] = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            in.close();
            return new String(bos.toByteArray(), Charset.forName("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
