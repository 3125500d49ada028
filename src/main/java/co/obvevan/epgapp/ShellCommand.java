/*
 * Collects only the command's standard output, trimmed and decoded as UTF-8.
 */
package co.obvevan.epgapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Runs a command as root through `su -c`; throws when su can't run it (no su, or a non-zero exit). */
public class ShellCommand {

    public String runSU(String command) throws Exception {
        Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
        InputStream in = p.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        // Output is read to its end before waiting for the exit code.
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IOException("su -c " + command + " exit " + rc);
        }
        return new String(bos.toByteArray(), "UTF-8").trim();
    }
}
