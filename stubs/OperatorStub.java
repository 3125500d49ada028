/*
 * OperatorStub: a small working stand-in for the operator's side of the EPG app (co.obvevan.epgapp):
 * its middleware (the /app/upapp_* calls: heartbeat, sync, lineup, EPG, live-channel and info data,
 * recordings, positions, alarms, web pages) and its streaming router (live, backup, timeshift and
 * recording HLS, all made of one silent 2 s MPEG-TS segment), following the shared contract.
 *
 * Run from the repo root: java stubs/OperatorStub.java PORT   (binds 127.0.0.1 only, default 8765)
 * Data (next to this file in data/, or stubs/data): operator.txt (syncdb profile), channels.txt (the
 * lineup in the app's template), schedule.txt (daily show template per xmltv channel, times GMT; each
 * show lasts until the channel's next line, title "-" = gap), silent.ts (the segment). Every file
 * documents its format in its top '#' lines. http://HOST in data is replaced by the request's Host.
 * State kept in memory only: recordings (one made at start when there is a channel: the show that
 * ended last on the first channel), positions sent, alarms, the request log (GET /stub/requests).
 * Unknown paths answer 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class OperatorStub {
    // lineup field indexes (f[0] = "channel")
    static final int NO = 1, ID = 2, XMLTV = 3, SUB = 4, MRL = 5, SHORT = 6, NAME = 7, TYPE = 14, TS = 15, NPVR = 16;
    static final String SEG = "/seg/silent.ts";

    static class Tpl { int idx, mins, season, episode; String title, sub, desc, credits, cat; }
    static class Show { int xmltv, chId, start, stop; Tpl t; }
    static class Rec { int id, chId, xmltv, start, stop, pos; String title; }
    static class Reply {
        int code = 200; String type; byte[] body;
        Reply(String type, byte[] body) { this.type = type; this.body = body; }
    }

    static Path dataDir;
    static final List<String[]> channels = new ArrayList<>();
    static final Map<Integer, List<Tpl>> schedule = new TreeMap<>();
    static final List<String> operator = new ArrayList<>();
    static byte[] segment;
    static final Map<Integer, Rec> recs = new TreeMap<>();
    static final Map<String, byte[]> images = new HashMap<>();
    static final List<String> alarms = new ArrayList<>(), requests = new ArrayList<>();
    static int nextRecId = 1;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        dataDir = findData();
        load();
        Show last = null;
        if (!channels.isEmpty())
            for (Show s : showsOn(num(channels.get(0)[XMLTV]), now() - 2 * 86400, now())) if (s.stop <= now()) last = s;
        if (last != null) addRec(last);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OperatorStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("OperatorStub on http://127.0.0.1:" + port + "/ data " + dataDir);
    }

    static Path findData() {
        List<Path> c = new ArrayList<>();
        for (String a : ProcessHandle.current().info().arguments().orElse(new String[0]))
            if (a.endsWith("OperatorStub.java")) c.add(Paths.get(a).toAbsolutePath().getParent().resolve("data"));
        c.add(Paths.get("stubs", "data"));
        for (Path p : c) if (Files.isRegularFile(p.resolve("channels.txt"))) return p;
        throw new IllegalStateException("data folder not found: " + c);
    }

    static List<String> lines(String name) throws Exception {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(dataDir.resolve(name), StandardCharsets.UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) out.add(l);
        return out;
    }

    static void load() throws Exception {
        operator.addAll(lines("operator.txt"));
        for (String l : lines("channels.txt")) channels.add(l.split("\\|", -1));
        int idx = 0;
        for (String l : lines("schedule.txt")) {
            String[] f = (l + "||||||||").split("\\|", -1);
            Tpl t = new Tpl();
            t.idx = ++idx;
            t.mins = num(f[1].substring(0, 2)) * 60 + num(f[1].substring(3, 5));
            t.title = f[2]; t.sub = f[3]; t.desc = f[4]; t.credits = f[5]; t.cat = f[6];
            t.season = num(f[7]); t.episode = num(f[8]);
            schedule.computeIfAbsent(num(f[0]), k -> new ArrayList<>()).add(t);
        }
        for (List<Tpl> l : schedule.values()) l.sort(Comparator.comparingInt(t -> t.mins));
        segment = Files.readAllBytes(dataDir.resolve("silent.ts"));
    }

    // ---- helpers
    static int now() { return (int) (System.currentTimeMillis() / 1000); }
    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
    static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }
    static String h(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); }
    static String gmt(int epoch, String fmt) {
        SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(epoch * 1000L));
    }
    static String[] ch(int chId) {
        for (String[] c : channels) if (num(c[ID]) == chId) return c;
        return null;
    }
    static int chIdOfXmltv(int x) {
        for (String[] c : channels) if (num(c[XMLTV]) == x) return num(c[ID]);
        return 0;
    }
    /** Channels that play the stub's live HLS: not app channels, not sysinfo/saver. */
    static boolean streams(String[] c) {
        return c != null && num(c[TYPE]) != 2 && !c[MRL].startsWith("sysinfo:") && !c[MRL].startsWith("saver:");
    }
    static int mediaId(Show s) { return (s.start / 60 % 1000000) * 1000 + s.chId % 1000; }

    /** Shows of one xmltv channel overlapping [from, to), in start order, expanded from the daily template. */
    static List<Show> showsOn(int xmltv, int from, int to) {
        List<Show> out = new ArrayList<>();
        List<Tpl> tpl = schedule.get(xmltv);
        if (tpl == null) return out;
        for (long d = Math.floorDiv(from, 86400) - 1; d <= Math.floorDiv(to, 86400); d++) {
            for (int i = 0; i < tpl.size(); i++) {
                Tpl t = tpl.get(i);
                int start = (int) (d * 86400 + t.mins * 60);
                int stop = (int) (i + 1 < tpl.size() ? d * 86400 + tpl.get(i + 1).mins * 60 : (d + 1) * 86400 + tpl.get(0).mins * 60);
                if (t.title.equals("-") || stop <= from || start >= to) continue;
                Show s = new Show();
                s.xmltv = xmltv; s.chId = chIdOfXmltv(xmltv); s.start = start; s.stop = stop; s.t = t;
                out.add(s);
            }
        }
        return out;
    }
    static Show showAt(String[] c, int t) {
        if (c == null) return null;
        List<Show> l = showsOn(num(c[XMLTV]), t, t + 1);
        return l.isEmpty() ? null : l.get(0);
    }
    static Rec recOf(int chId, int start) {
        synchronized (recs) {
            for (Rec r : recs.values()) if (r.chId == chId && r.start == start) return r;
        }
        return null;
    }
    static Rec addRec(Show s) {
        synchronized (recs) {
            Rec r = new Rec();
            r.id = nextRecId++; r.chId = s.chId; r.xmltv = s.xmltv; r.start = s.start; r.stop = s.stop; r.title = s.t.title;
            recs.put(r.id, r);
            return r;
        }
    }
    static boolean pvrEnabled(String[] c) { return operator.contains("enablePVR=1") && num(c[NPVR]) == 1; }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static Reply text(String s) { return new Reply("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Reply html(String title, String body) {
        return new Reply("text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + h(title)
                + "</title></head><body>\n<h1>" + h(title) + "</h1>\n" + body + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }
    static Reply hls(int firstSeq, int count, boolean vod) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n");
        if (vod) sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(firstSeq).append("\n#EXT-X-DISCONTINUITY-SEQUENCE:").append(firstSeq).append('\n');
        for (int i = 0; i < Math.max(1, count); i++) {
            if (i > 0) sb.append("#EXT-X-DISCONTINUITY\n");
            sb.append("#EXTINF:2.0,\n").append(SEG).append('\n');
        }
        if (vod) sb.append("#EXT-X-ENDLIST\n");
        return new Reply("application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
    }
    static Reply png(String key, int w, int h, Color col) {
        synchronized (images) {
            return new Reply("image/png", images.computeIfAbsent(key, k -> {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, col.getRGB());
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try { ImageIO.write(img, "png", bo); } catch (Exception e) { throw new RuntimeException(e); }
                return bo.toByteArray();
            }));
        }
    }

    // ---- HTTP
    static void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getRawPath(), rq = x.getRequestURI().getRawQuery();
            synchronized (requests) { requests.add(x.getRequestMethod() + " " + path + (rq == null ? "" : "?" + rq)); }
            String host = x.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + x.getLocalAddress().getPort() : host);
            Reply r;
            try {
                r = route(path, query(rq), base);
            } catch (Exception e) {
                e.printStackTrace();
                r = text("error " + e);
                r.code = 500;
            }
            if (r == null) { r = text("not found\n"); r.code = 404; }
            x.getResponseHeaders().set("Content-Type", r.type);
            x.getResponseHeaders().set("Cache-Control", "no-cache");
            boolean head = x.getRequestMethod().equals("HEAD");
            x.sendResponseHeaders(r.code, head ? -1 : r.body.length);
            try (OutputStream os = x.getResponseBody()) { if (!head) os.write(r.body); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    static Matcher m;
    static boolean is(String path, String regex) { m = Pattern.compile(regex).matcher(path); return m.matches(); }

    static synchronized Reply route(String path, Map<String, String> q, String base) throws Exception {
        if (path.equals("/stub/requests")) {
            synchronized (requests) { return text(String.join("\n", requests) + "\n"); }
        }
        if (path.equals(SEG)) return new Reply("video/mp2t", segment);
        if (is(path, "/(?:backup/)?live/(\\d+)/live\\.m3u8")) {
            if (!streams(ch(num(m.group(1))))) return null;
            return hls(now() / 2 - 4, 5, false);
        }
        if (is(path, "/pvr/(\\d+)/index\\.m3u8")) {
            Rec r;
            synchronized (recs) { r = recs.get(num(m.group(1))); }
            if (r == null || r.start > now()) return null;
            return hls(0, (Math.min(r.stop, now()) - r.start) / 2, true);
        }
        if (is(path, "/img/(icon|whiteicon|promo)/(\\d+)\\.png")) {
            int chId = num(m.group(2));
            if (ch(chId) == null) return null;
            float hue = (chId * 37 % 360) / 360f;
            switch (m.group(1)) {
                case "icon": return png(path, 120, 60, Color.getHSBColor(hue, 0.8f, 0.5f));
                case "whiteicon": return png(path, 120, 60, Color.getHSBColor(hue, 0.25f, 1f));
                default: return png(path, 320, 180, Color.getHSBColor(hue, 0.6f, 0.8f));
            }
        }
        if (path.equals("/img/brand.png")) return png(path, 200, 60, new Color(0x0B1F3A));
        if (path.equals("/img/brandepg.png")) return png(path, 400, 100, new Color(0x1E5AA8));
        if (is(path, "/page/webapp/(\\d+)")) {
            String[] c = ch(num(m.group(1)));
            if (c == null || num(c[TYPE]) != 2) return null;
            return html(c[NAME], "<p>Web app channel " + c[NO] + ". " + h(c[19]) + "</p>\n<p>Updated " + gmt(now(), "HH:mm") + " GMT</p>\n");
        }
        if (is(path, "/page/status/(\\d+)")) {
            String[] c = ch(num(m.group(1)));
            if (c == null) return null;
            return html(c[NAME], "<p>Channel " + c[NO] + " (" + h(c[NAME]) + ") is " + h(c[21]) + ".</p>\n<p>Please call your operator.</p>\n");
        }
        if (!path.startsWith("/app/")) return null;
        String name = path.substring(5);
        int now = now();
        switch (name) {
            case "upapp_heartbeat":
                return text("ok\n");
            case "upapp_syncdb": {
                String serial = q.getOrDefault("serial", "");
                int hsh = Math.abs(serial.hashCode() % 90000);
                StringBuilder sb = new StringBuilder("serial=" + serial + "\nsubId=" + (10000 + hsh) + "\nstbId=" + (20000 + hsh) + "\n");
                for (String l : operator) sb.append(l.replace("http://HOST", base)).append('\n');
                return text(sb.toString());
            }
            case "upapp_lineup": {
                StringBuilder sb = new StringBuilder();
                for (String[] c : channels) sb.append(String.join("|", c).replace("http://HOST", base)).append('\n');
                return text(sb.toString());
            }
            case "upapp_epg": {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                f.setLenient(false);
                String day = q.getOrDefault("day", "");
                if (!day.matches("\\d{4}-\\d\\d-\\d\\d")) return null;
                int d0;
                try { d0 = (int) (f.parse(day).getTime() / 1000); } catch (Exception e) { return null; }
                List<Show> all = new ArrayList<>();
                // The app reads only its grid start's day: a grid started late in the day (2 h wide) needs the next day's first shows too.
                for (int x : schedule.keySet()) all.addAll(showsOn(x, d0, d0 + 86400 + 7200));
                all.sort(Comparator.comparingInt((Show s) -> s.start).thenComparingInt(s -> s.xmltv));
                StringBuilder sb = new StringBuilder();
                for (Show s : all)
                    sb.append(s.xmltv).append('|').append(s.chId).append('|').append(s.start).append('|').append(s.stop).append('|')
                      .append(enc(s.t.title)).append('|').append(enc(s.t.sub)).append('|').append(enc(s.t.desc)).append('|')
                      .append(enc(s.t.credits)).append('|').append(enc(s.t.cat)).append('\n');
                return text(sb.toString());
            }
            case "upapp_livech": {
                Show s = showAt(ch(num(q.get("chId"))), now);
                if (s == null) return text("id=0\ntitle=\nsubTitle=\ndesc=\n");
                return text("id=" + mediaId(s) + "\ntitle=" + enc(s.t.title) + "\nsubTitle=" + enc(s.t.sub) + "\ndesc=" + enc(s.t.desc)
                        + "\nstartEpoch=" + s.start + "\nstopEpoch=" + s.stop + "\n");
            }
            case "upapp_syncinfo":
                return text(info(num(q.get("chId")), num(q.get("start")), base));
            case "upapp_pvr_rec": {
                String[] c = ch(num(q.get("chId")));
                Show s = showAt(c, num(q.get("start")));
                if (s == null) return apiAnswer("No show at that time on this channel.", true);
                if (!pvrEnabled(c)) return apiAnswer("Recording is not available on this channel.", true);
                if (s.stop <= now) return apiAnswer("\"" + s.t.title + "\" has already ended.", true);
                if (recOf(s.chId, s.start) != null) return apiAnswer("\"" + s.t.title + "\" is already recorded.", true);
                addRec(s);
                return apiAnswer("Recording \"" + s.t.title + "\" (" + gmt(s.start, "HH:mm") + " GMT).", false);
            }
            case "upapp_pvr_cancel": {
                Rec r;
                synchronized (recs) { r = recs.remove(num(q.get("id"))); }
                if (r == null) return apiAnswer("No such recording.", true);
                return apiAnswer("Recording of \"" + r.title + "\" cancelled.", false);
            }
            case "upapp_recdirect": {
                String[] c = ch(num(q.get("chId")));
                int start = num(q.get("start")), stop = num(q.get("stop"));
                Show s = showAt(c, start);
                if (s == null || s.start != start || s.stop != stop) return text("error no show on channel " + q.get("chId") + " from " + start + " to " + stop + "\n");
                if (!pvrEnabled(c)) return text("error recording not available on this channel\n");
                if (s.stop <= now) return text("error show has ended\n");
                if (recOf(s.chId, s.start) != null) return text("error already recorded\n");
                return text("ok " + addRec(s).id + "\n");
            }
            case "upapp_sync_pvr": {
                StringBuilder sb = new StringBuilder();
                synchronized (recs) {
                    for (Rec r : recs.values()) sb.append(r.id).append('|').append(r.xmltv).append('|').append(r.start).append('|').append(r.stop).append('|').append(enc(r.title)).append('\n');
                }
                return text(sb.toString());
            }
            case "upapp_sync_pvr_pos": {
                synchronized (recs) {
                    Rec r = recs.get(num(q.get("contentId")));
                    if (r == null) return text("error unknown recording\n");
                    r.pos = Math.max(0, num(q.get("pos")));
                }
                return text("ok\n");
            }
            case "upapp_alarm":
                synchronized (alarms) {
                    alarms.add(now + " type=" + q.get("type") + " chId=" + q.get("chId") + " severity=" + q.get("severity") + " epochAt=" + q.get("epochAt") + " data=" + q.get("data"));
                }
                return text("ok\n");
            case "upapp_pvr_timeshift": {
                if (!streams(ch(num(q.get("chId"))))) return null;
                int start = num(q.get("start"));
                if ("now".equals(q.get("stop"))) return start > 0 ? hls(start / 2, (now - start) / 2, false) : null;
                int stop = num(q.get("stop"));
                return start > 0 && stop > start ? hls(0, (stop - start) / 2, true) : null;
            }
            case "upapp_loading":
                return html("Loading", "<p>Loading, please wait...</p>\n");
            case "upapp_dvr2": {
                StringBuilder sb = new StringBuilder("<ul>\n");
                synchronized (recs) {
                    for (Rec r : recs.values()) {
                        String[] c = ch(r.chId);
                        sb.append("<li>").append(h(r.title)).append(" - ").append(c == null ? "" : h(c[NAME])).append(", ")
                          .append(gmt(r.start, "yyyy-MM-dd HH:mm")).append(" GMT, ").append((r.stop - r.start) / 60).append(" min");
                        if (r.start <= now)
                            sb.append(" <a href=\"#\" onclick=\"Android.webViewBackBeforePlayUi(); Android.playPvrJs(").append(r.id).append(", '").append(base).append("/pvr/")
                              .append(r.id).append("/index.m3u8', ").append(r.pos).append("); return false;\">Play</a>");
                        else sb.append(" (scheduled)");
                        sb.append("</li>\n");
                    }
                }
                sb.append("</ul>\n<p><a href=\"#\" onclick=\"Android.webViewBackClickToUi(); return false;\">Back</a></p>\n");
                return html("My recordings (" + recs.size() + ")", sb.toString());
            }
            case "upapp_search": {
                String term = q.getOrDefault("q", "").trim();
                StringBuilder sb = new StringBuilder("<form action=\"upapp_search\"><input name=\"q\" value=\"" + h(term) + "\"><button>Search</button></form>\n<ul>\n");
                int d0 = Math.floorDiv(now, 86400) * 86400;
                if (!term.isEmpty()) {
                    List<Show> hits = new ArrayList<>();
                    for (String[] c : channels)
                        for (Show s : showsOn(num(c[XMLTV]), d0 - 86400, d0 + 2 * 86400))
                            if (s.t.title.toLowerCase().contains(term.toLowerCase())) hits.add(s);
                    hits.sort(Comparator.comparingInt(s -> s.start));
                    for (Show s : hits) {
                        String[] c = ch(s.chId);
                        sb.append("<li>").append(h(s.t.title)).append(" - ").append(h(c[NAME])).append(", ").append(gmt(s.start, "yyyy-MM-dd HH:mm")).append(" GMT");
                        if (s.stop <= now && num(c[TS]) > 0 && s.start >= now - num(c[TS]) * 3600)
                            sb.append(" <a href=\"#\" onclick=\"Android.webViewBackBeforePlayUi(); Android.playTimeShiftJs(").append(s.chId).append(", ").append(s.start).append(", ")
                              .append(s.stop).append("); return false;\">Replay</a>");
                        sb.append("</li>\n");
                    }
                    if (hits.isEmpty()) sb.append("<li>No show found.</li>\n");
                }
                sb.append("</ul>\n<p><a href=\"#\" onclick=\"Android.webViewBackClickToUi(); return false;\">Back</a></p>\n");
                return html("Search" + (term.isEmpty() ? "" : ": " + term), sb.toString());
            }
            case "upapp_dvrended":
            case "upapp_dvrendederror": {
                String id = q.getOrDefault("contentId", "");
                Rec r;
                synchronized (recs) { r = recs.get(num(id)); }
                String what = "Recording " + id + (r == null ? "" : " (" + r.title + ")");
                boolean err = name.endsWith("error");
                return html(err ? "Playback error" : "Playback ended",
                        "<p>" + h(what) + (err ? " could not be played." : " has ended.") + "</p>\n"
                        + "<p><a href=\"#\" onclick=\"Android.webViewBackClickToUi(); return false;\">Back</a></p>\n");
            }
            default:
                return null;
        }
    }

    static Reply apiAnswer(String msg, boolean error) {
        return text("msg=" + enc(msg) + "\ntitle=" + enc(error ? "Recording error" : "Recording") + "\ntoast=1\nalert=" + (error ? 1 : 0) + "\n");
    }

    /** epg-info.txt for the show on chId at time t (read by EpgActivityInfoController.render). */
    static String info(int chId, int t, String base) {
        String[] c = ch(chId);
        StringBuilder sb = new StringBuilder();
        Map<String, Object> kv = new LinkedHashMap<>();
        kv.put("chId", chId);
        kv.put("chShort", enc(c == null ? "" : c[SHORT]));
        kv.put("chName", enc(c == null ? "" : c[NAME]));
        kv.put("chNo", c == null ? "" : c[NO]);
        Show s = showAt(c, t);
        if (s == null) {
            kv.put("tvMediaId", 0);
            kv.put("buttonEpgInfoRecList", "PVRLIST");
        } else {
            int now = now(), ts = num(c[TS]);
            boolean onAir = s.start <= now && now < s.stop, past = s.stop <= now;
            boolean restart = ts > 0 && s.start <= now && s.start >= now - ts * 3600;
            Rec r = recOf(s.chId, s.start);
            boolean canRec = pvrEnabled(c) && !past && r == null;
            boolean isNew = s.t.season > 0 && s.t.episode > 0;
            int media = mediaId(s);
            kv.put("tvMediaId", media);
            kv.put("id", media);
            kv.put("showId", s.t.idx);
            kv.put("seriesId", s.t.season > 0 ? Math.abs(s.t.title.hashCode() % 100000) : 0);
            kv.put("previouslyShownStartDate", isNew ? "" : gmt(s.start - 86400, "yyyy-MM-dd"));
            kv.put("title", enc(s.t.title));
            kv.put("subTitle", enc(s.t.sub));
            kv.put("epgDesc", enc(s.t.desc));
            kv.put("episodeSeason", s.t.season);
            kv.put("episodeEpisode", s.t.episode);
            kv.put("episodeNum", s.t.season == 0 && s.t.episode > 0 ? enc("Ep. " + s.t.episode) : "");
            kv.put("gridStartEpoch", s.start);
            kv.put("gridStopEpoch", s.stop);
            kv.put("showRecTypeLang", r == null ? "" : r.start > now ? "Scheduled" : r.stop > now ? "Recording" : "Recorded");
            kv.put("isLive", onAir ? 1 : 0);
            kv.put("isPast", past ? 1 : 0);
            kv.put("isFuture", s.start > now ? 1 : 0);
            kv.put("isMovie", s.t.cat.equals("Movies") ? 1 : 0);
            kv.put("subHasPvr", pvrEnabled(c) ? 1 : 0);
            kv.put("subHasTimeshift", ts > 0 ? 1 : 0);
            kv.put("subQuotaAllow", 1);
            kv.put("canTimeshift", restart ? 1 : 0);
            kv.put("canRecord", canRec ? 1 : 0);
            kv.put("epgInfoIsEpisodeNew", isNew ? 1 : 0);
            kv.put("canWatchLive", onAir ? 1 : 0);
            kv.put("buttonEpgInfoWatch", onAir ? "TUNE" : "");
            kv.put("canRestart", restart ? 1 : 0);
            kv.put("buttonEpgInfoRestart", restart ? "PLAYTIMESHIFT" : "");
            kv.put("playTimeshiftStart", restart ? s.start : 0);
            kv.put("playTimeshiftStop", restart ? s.stop : 0);
            boolean play = r != null && r.start <= now;
            kv.put("pvrCanPlay", play ? 1 : 0);
            kv.put("buttonEpgInfoPlay", play ? "PLAYPVR" : "");
            kv.put("playPvrMrl", play ? base + "/pvr/" + r.id + "/index.m3u8" : "");
            kv.put("playPvrSeekMs", play ? r.pos * 1000L : 0);
            kv.put("pvrPlayCallsRestart", 0);
            kv.put("pvrRecId", r == null ? 0 : r.id);
            kv.put("pvrRecSerieId", 0);
            kv.put("pvrSerieId", 0);
            kv.put("buttonEpgInfoRecCancel", r == null ? "" : enc("api://" + base + "/app/upapp_pvr_cancel?id=" + r.id));
            kv.put("canRecordRec", canRec ? 1 : 0);
            kv.put("buttonEpgInfoRec", canRec ? enc("api://" + base + "/app/upapp_pvr_rec?chId=" + s.chId + "&start=" + s.start) : "");
            for (String k : new String[]{"canRecordEpisode", "canRecordOnce", "canRecordManual", "canRecordNew", "canRecordRepeat"}) kv.put(k, 0);
            kv.put("buttonEpgInfoRecList", "PVRLIST");
            kv.put("canRecordOther", 1);
            kv.put("buttonEpgInfoRecOther", enc(base + "/app/upapp_search?q=" + enc(s.t.title)));
        }
        for (Map.Entry<String, Object> e : kv.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return sb.toString();
    }
}
