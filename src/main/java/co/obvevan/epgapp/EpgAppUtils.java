/*
 * One instance carries the context that every method needs, so setContext must be called before
 * anything else. loadIdentity then copies the profile flags into the public int fields. The serial
 * is cached after the first getSerial, while the ids, the CC state and the 4-digit check reread
 * their files on each call.
 */
package co.obvevan.epgapp;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * The box's identity and settings: serial (12 random hex chars made once, kept in serial.txt),
 * subId/stbId and the operator's app profile from syncdb.txt, server URLs from R.string.server_url,
 * closed-caption state in cc.txt. 4-digit channel entry when a lineup.txt channel number is above 999.
 */
public class EpgAppUtils {
    public static String TAG = "EPG";
    Context context;
    String serial = "";
    /**
     * Profile flags from the synced settings; they stay 0 until loadIdentity runs, and also
     * whenever a key is missing.
     */
    public int defaultSaverTimeoutMin, enablePVR, preventTimeshift, preventMenuBar, preventLeftInEpg, preventLeftRightInEpg;

    public EpgAppUtils() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void loadIdentity() {
        SyncNow sn = new SyncNow(context);
        sn.load();
        defaultSaverTimeoutMin = sn.getInt("defaultSaverTimeoutMin");
        enablePVR = sn.getInt("enablePVR");
        preventTimeshift = sn.getInt("preventTimeshift");
        preventMenuBar = sn.getInt("preventMenuBar");
        preventLeftInEpg = sn.getInt("preventLeftInEpg");
        preventLeftRightInEpg = sn.getInt("preventLeftRightInEpg");
        // subId and stbId are only logged here; getSubId and getStbId look them up again on each
        // call.
        Log.d(TAG, "identity subId=" + sn.getInt("subId") + " stbId=" + sn.getInt("stbId") + " enablePVR=" + enablePVR);
    }

    /**
     * Synchronized so two threads can't both find no serial and write different ones. serial.txt
     * is read once, and later calls answer from the field.
     */
    public synchronized String getSerial() {
        if (serial.length() > 0) {
            return serial;
        }
        serial = new ConfigFileReader(context, "serial.txt").get("serial").trim();
        if (serial.length() == 0) {
            byte b[] = new byte[6];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length; i++) {
                // Each byte is masked to 0..255 and printed as two lowercase hex digits, e.g. -1
                // gives "ff" and 10 gives "0a". So 6 bytes make 12 characters.
                sb.append(String.format("%02x", b[i] & 0xff));
            }
            serial = sb.toString();
            // Stored in key=value form so that ConfigFileReader.get("serial") finds it on the next
            // start.
            writeFile("serial.txt", "serial=" + serial + "\n");
            Log.d(TAG, "new serial=" + serial);
        }
        return serial;
    }

    public int getSubId() {
        return new SyncNow(context).getInt("subId");
    }

    public int getStbId() {
        return new SyncNow(context).getInt("stbId");
    }

    public String getUrlRaw(String name) {
        return "app/" + name;
    }

    public String getUrl(String name) {
        // The resource text is placed directly before "app/NAME" with no separator added. For
        // example, "upapp_epg" gives server_url followed by "app/upapp_epg".
        return context.getString(R.string.server_url) + getUrlRaw(name);
    }

    public boolean shouldUse4Digit() {
        ConfigFileReader r = new ConfigFileReader(context, "lineup.txt");
        // Only the channel number is needed, so a two-field template is enough to fix its
        // position.
        r.setTemplate("channel|$chNo");
        r.open();
        while (true) {
            String l = r.getNextLine("channel");
            if (r.eof) {
                break;
            }
            // Stops at the first number above 999, e.g. a channel 1001 gives true. Unreadable
            // numbers count as 0.
            if (r.getIntFieldFromLine(l, "$chNo") > 999) {
                return true;
            }
        }
        return false;
    }

    public boolean getCCState() {
        // With no cc.txt or no stateCC key the value is 0, so captions default to off.
        return new ConfigFileReader(context, "cc.txt").getInt("stateCC") == 1;
    }

    public void saveCCState(boolean state) {
        writeFile("cc.txt", "stateCC=" + (state ? 1 : 0) + "\n");
    }

    void writeFile(String fileName, String s) {
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream f = new FileOutputStream(file);
            // Written as UTF-8, matching how ConfigFileReader decodes it.
            f.write(s.getBytes(Charset.forName("UTF-8")));
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
