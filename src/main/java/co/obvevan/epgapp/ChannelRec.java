/*
 * Holds the raw fields of one lineup line, plus flags that process() derives from them. The flags
 * are only valid after process() has run on the filled fields. imageFileName maps a lineup image
 * URL to the local file that EpgImageCacheProvider loads.
 */
package co.obvevan.epgapp;

/**
 * One lineup channel. process() derives the kind from channelTypeId and mrl: type 2 is an app
 * channel (android://PACKAGE an Android app, http(s) a web app); another type with an http(s) mrl
 * is a live-URL channel; sysinfo:// and saver:// are the system-info and screensaver channels;
 * anything else (router://) is a router live channel. Only sysinfo, saver and Android apps are
 * skipped by channel up/down (not soft-tunable).
 */
public class ChannelRec {
    /** The lineup.txt line layout, as EpgActivity.loadLineup reads it. */
    public static final String LINEUP_TEMPLATE = "channel|$chNo|$chId|$xmltvChannelId|$sub|$mrl|$publicShort|$publicName|$blackIcon|$blackIconSize|$whiteIcon|$whiteIconSize|$epgPromoImg|$epgPromoImgSize|$channelTypeId|$tsHours|$enableNPVR|$isHD|$showMouseWarning|$epgPromoText|$androidPackageWarning|$chStatus|$chStatusUrl|$iconLabel";

    public int chNo, chId, xmltvChannelId, sub, channelTypeId, tsHours, enableNPVR, isHD, showMouseWarning;
    public String mrl = "", publicShort = "", publicName = "", blackIcon = "", whiteIcon = "", epgPromoImg = "";
    public String epgPromoText = "", androidPackageWarning = "", chStatus = "", chStatusUrl = "", iconLabel = "";
    public String androidPackage = "", blackIconFileName = "", whiteIconFileName = "", epgPromoImgFileName = "";
    public boolean isSoftTunable = true, isLiveUrl, isWebApp, isSysInfo, isSaver;

    /** The file under folder that a lineup image URL is kept in: its last path segment, as loadLineup names it. */
    public static String imageFileName(String folder, String url) {
        // Only the text after the last '/' is kept, e.g. folder "promos/" and URL "x/y/a.png" give
        // "promos/a.png". split drops trailing empty strings, so a URL ending in '/' yields the
        // segment before it.
        String ta[] = url.split("/");
        return folder + ta[ta.length - 1];
    }

    /**
     * Must run after the fields are filled; each call overwrites every derived flag from mrl and
     * channelTypeId alone.
     */
    public void process() {
        boolean isHttp = mrl.startsWith("http://") || mrl.startsWith("https://");
        boolean isAndroidApp = channelTypeId == 2 && mrl.startsWith("android://");
        androidPackage = isAndroidApp ? mrl.substring("android://".length()) : "";
        isWebApp = channelTypeId == 2 && isHttp;
        isLiveUrl = channelTypeId != 2 && isHttp;
        // The sysinfo and saver prefixes are checked whatever the channel type.
        isSysInfo = mrl.startsWith("sysinfo://");
        isSaver = mrl.startsWith("saver://");
        isSoftTunable = !(isSysInfo || isSaver || isAndroidApp);
    }
}
