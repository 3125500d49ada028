/*
 * Loads the whole file into memory once, in the constructor. It keeps every line for record scans
 * and, for each line with '=', a key/value pair for lookups. Record reading works as a cursor:
 * setTemplate, then open(), then getNextLine in a loop until eof is true, pulling fields from each
 * returned line with getFieldFromLine. A missing or unreadable file behaves as an empty one.
 */
package co.obvevan.epgapp;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a text file in the app's files dir. Key=value files: get/getInt (split at the first '=';
 * when a key repeats, the first line counts). Lineup-style files: '|'-separated lines whose first
 * field is the record type; fields are found by their place in the template set by setTemplate.
 */
public class ConfigFileReader {
    public static String TAG = "EPG";
    public boolean eof = false;
    Context context;
    String fileName;
    ArrayList<String> lines = new ArrayList<String>();
    HashMap<String, String> values = new HashMap<String, String>();
    String templateFields[] = new String[0];
    int pos = 0;

    public ConfigFileReader(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists() == false) {
            Log.d(TAG, "ConfigFileReader: no file " + fileName);
            return;
        }
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
                int eq = line.indexOf('=');
                // eq > 0 skips lines that start with '='. The key is trimmed, but the value keeps
                // its spaces.
                if (eq > 0) {
                    String key = line.substring(0, eq).trim();
                    if (values.containsKey(key) == false) {
                        values.put(key, line.substring(eq + 1));
                    }
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String get(String key) {
        String v = values.get(key);
        // A missing key reads as "", so getInt gives 0 for it.
        return v == null ? "" : v;
    }

    public int getInt(String key) {
        return toInt(get(key));
    }

    public void setTemplate(String template) {
        // Limit -1 keeps empty trailing fields, so field positions match the data lines.
        templateFields = template.split("\\|", -1);
    }

    public void open() {
        pos = 0;
        eof = false;
    }

    /** Next line whose first field is type; "" and eof=true when there is none. */
    public String getNextLine(String type) {
        // Scans on from the cursor, so each line is returned once per open(). Callers test eof
        // right after each call and stop there.
        while (pos < lines.size()) {
            String line = lines.get(pos);
            pos++;
            if (line.split("\\|", -1)[0].trim().equals(type)) {
                return line;
            }
        }
        eof = true;
        return "";
    }

    public String getFieldFromLine(String line, String name) {
        // The field index is the position of name in the template. For example, template
        // "channel|$chNo" and line "channel|1001|x" give "1001" for $chNo. A name missing from the
        // template, or a line that is too short, yields "".
        for (int i = 0; i < templateFields.length; i++) {
            if (templateFields[i].equals(name)) {
                String parts[] = line.split("\\|", -1);
                return i < parts.length ? parts[i] : "";
            }
        }
        return "";
    }

    public int getIntFieldFromLine(String line, String name) {
        return toInt(getFieldFromLine(line, name));
    }

    /**
     * Drops the loaded lines; a later open() finds nothing, since the file is read only in the
     * constructor.
     */
    public void close() {
        lines.clear();
        pos = 0;
        eof = true;
    }

    static int toInt(String s) {
        try {
            // Surrounding spaces are ignored. Non-numbers, empty text and values outside int range
            // all give 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
