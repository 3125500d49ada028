/*
 * All subclasses share one stub server process. startStub reuses one that already answers on PORT;
 * otherwise it runs stubs/OperatorStub.java directly with the host JVM's java and polls until it
 * answers. Tests drive real activities through Robolectric, where posted work only runs when the
 * tests idle the main looper. settle, waitMs and stepPlayer advance background tasks, the wall
 * clock and the looper clock in the combinations each kind of check needs. mark and
 * requestsSinceMark read the stub's request log to check which calls the app made.
 */
package co.obvevan.epgapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the stub operator server (stubs/OperatorStub.java) on the port of the
 * server_url setting when nothing answers there, boots the app through its launcher, and steps the
 * loopers and background tasks the way a running device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpgTestBase.ShadowFileImageView.class)
public abstract class EpgTestBase {
    /** Robolectric's default graphics can't decode a file address given to setImageURI (the live OSD
     *  icon): the host decodes the file itself, as the device does. */
    @Implements(ImageView.class)
    public static class ShadowFileImageView extends ShadowView {
        /**
         * uri.getPath() gives the local file path that the host can open and decode.
         */
        @Implementation
        protected void setImageURI(Uri uri) {
            ((ImageView) realView).setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    static final int PORT = 8765;
    static final String STUB = "http://127.0.0.1:" + PORT + "/";
    static Process stub;

    @BeforeClass
    public static void startStub() throws Exception {
        if (stubAnswers()) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // inheritIO sends the stub's output to the test console, and the shutdown hook kills the
        // process when the JVM exits.
        stub = new ProcessBuilder(java, "stubs/OperatorStub.java", "" + PORT).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stub.destroy()));
        // Polls every 100 ms for at most 300 tries, about 30 s; if the stub never answers,
        // startStub returns anyway and the first request fails.
        for (int i = 0; i < 300 && !stubAnswers(); i++) {
            Thread.sleep(100);
        }
    }

    static void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor(10, TimeUnit.SECONDS);
    }

    static boolean stubAnswers() {
        try {
            // The heartbeat doubles as a liveness probe: a connection error or any reply not
            // starting with "ok" means no usable stub.
            return get("app/upapp_heartbeat?serial=test&src=test").startsWith("ok");
        } catch (Exception e) {
            return false;
        }
    }

    /** GET of a stub path, as text. */
    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(STUB + path).openConnection();
        c.setConnectTimeout(2000);
        // try-with-resources closes the stream; an error status makes getInputStream throw, and
        // the caller sees that as an exception.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The requests the stub received from now on: call mark() first, then requestsSinceMark(). */
    int markedRequests;

    void mark() throws Exception {
        // Records the current length of the request log; requestsSinceMark then returns the
        // entries from that index onward. For example, a mark of 12 followed by a log of 15 yields
        // entries 12, 13 and 14.
        markedRequests = get("stub/requests").split("\n").length;
    }

    String requestsSinceMark() throws Exception {
        String[] all = get("stub/requests").split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = markedRequests; i < all.length; i++) {
            sb.append(all[i]).append('\n');
        }
        return sb.toString();
    }

    /** Lets background tasks finish and runs what they post to the main looper, a few rounds deep. */
    static void settle() throws Exception {
        // Runs several rounds because work posted to the looper can queue another task. Each round
        // queues a marker behind earlier tasks on AsyncTask's serial executor, waits up to 20 s
        // for it to run, then drains the main looper.
        for (int i = 0; i < 6; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            latch.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Real time passes (the guide's timers read the wall clock), then the main looper runs. */
    static void waitMs(long ms) throws Exception {
        // The sleep moves System.currentTimeMillis for the app's timers, and idleFor moves the
        // looper's clock by the same amount, so delayed posts due in that span run.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Steps ExoPlayer: its loads run on real threads, its clock is the main looper's. */
    static void stepPlayer(long ms) throws Exception {
        // Advances 100 ms of looper time per step, with a 10 ms real sleep between steps so the
        // player's loader threads can progress; for example, 1000 ms is ten steps.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** A text value as the server sends it, URL-decoded. */
    static String dec(String s) throws Exception {
        return URLDecoder.decode(s, "UTF-8");
    }

    static String file(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // A missing file reads as an empty string instead of throwing.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void writeFile(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the launcher as the user does and returns the intent it opens next. */
    static Intent launch() throws Exception {
        WaitBootActivity boot = Robolectric.buildActivity(WaitBootActivity.class).setup().get();
        settle();
        // Returns null when the launcher started nothing, for example if its boot task had not
        // finished within settle.
        return shadowOf(boot).getNextStartedActivity();
    }

    /** Boots through the launcher into the guide, with its EPG loaded and the grid drawn once. */
    static EpgActivity bootGuide() throws Exception {
        Intent next = launch();
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class, next).setup().get();
        settle();
        drawGrid(epg);
        return epg;
    }

    /** Draws the grid as a frame would (Robolectric draws none) and commits the quick info. */
    static void drawGrid(EpgActivity epg) throws Exception {
        View grid = epg.findViewById(R.id.epgGridView);
        // Measures and lays out at a fixed 1920x700 so the grid computes its rows, then draws once
        // onto an off-screen bitmap; the 120 ms sleep and idle let work posted while drawing run.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1920, 700);
        grid.draw(new Canvas(Bitmap.createBitmap(1920, 700, Bitmap.Config.ARGB_8888)));
        Thread.sleep(120);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void key(EpgActivity epg, int keyCode) throws Exception {
        // Calls onKeyDown directly, bypassing dispatchKeyEvent, then drains the main looper so the
        // key's posted effects are done before the next key.
        epg.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void keys(EpgActivity epg, int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            key(epg, k);
        }
    }

    static String text(EpgActivity epg, int id) {
        return ((android.widget.TextView) epg.findViewById(id)).getText().toString();
    }

    static boolean shown(EpgActivity epg, int id) {
        return epg.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
