/*
 * Drives a TV guide and player screen. It loads a channel lineup and half-hour-aligned program
 * data from local files, shows them through EpgGridView, and plays live streams, web-app channels,
 * timeshift, replay and recordings through one VideoLivePlayerController. Remote keys enter
 * onKeyDown, which routes them by a set of state flags (full screen, on demand, timeshifting,
 * action bar open, web view browsing, info overlay) to cursor, channel, playback or action-bar
 * handlers. A 100 ms Timer posts usecTimerTick to the UI thread; the tick runs every deferred
 * action whose millisecond deadline field is non-zero and past, so setting a field schedules work
 * and 0 disarms it. Network syncs run in AsyncTasks and hand their results to UI-thread methods,
 * and resumeEpg, called from onPostResume, rebuilds all of this state in a fixed order that
 * onPause tears down again.
 */
package co.obvevan.epgapp;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class EpgActivity extends AppCompatActivity {

    /**
     * Modes of the bottom action bar, kept in stateActionBarMode. Keys and button clicks are
     * interpreted by mode, and the two TIP modes show only the menu button while stateActionBar
     * stays false.
     */
    public static final int ACTIONBAR_MODE_CLOSED = 0;
    public static final int ACTIONBAR_MODE_GUIDE = 1;
    public static final int ACTIONBAR_MODE_GUIDE_TIP = 2;
    public static final int ACTIONBAR_MODE_LIVE= 3;
    public static final int ACTIONBAR_MODE_LIVE_TIP = 4;
    public static final int ACTIONBAR_MODE_TIMESHIFT= 5;
    public static final int ACTIONBAR_MODE_ONDEMAND = 6;
    /**
     * Sizes accepted by webViewConfigWindow.
     */
    public static final int WEBVIEW_WINDOW_SIZE_ALMOST_FS = 1;
    public static final int WEBVIEW_WINDOW_SIZE_FS = 2;
    public static String TAG="EPG";
    /**
     * Started at a 100 ms period in resumeEpg, cancelled in onPause and created anew on every
     * resume.
     */
    Timer secTimer;
    /**
     * Created on the UI thread in onCreate, so its delayed posts run there; onPause drops every
     * pending post.
     */
    Handler handler;
    /**
     * False while loadGrid or gridReloadDataNow rereads the show files, true once the reload
     * returns.
     */
    public boolean gridDataLoaded = false;
    VideoLivePlayerController videoLivePlayerController;
    WebView webView;
    EpgGridView epgGridView;

    public EpgActivityInfoController epgActivityInfoController;

    /**
     * Subscribed channels in lineup order, filled densely from index 0 by loadLineup. Only the
     * first lineupChannelCount entries are current, and the array holds at most 999.
     */
    ChannelRec channelRecs[] = new ChannelRec[999];

    public String currentPvrContentId = "";
    public int lineupChannelCount = 0;
    /**
     * Starts at 2, the same row count that seekChannelByNo subtracts when it sets epgOffsetV.
     */
    public int epgCursorV = 2;
    /**
     * Lineup index of the first grid row. It may go negative or past the lineup, because
     * getChannelIdxForCursor wraps any index into range.
     */
    public int epgOffsetV = 0;
    /**
     * Start and stop, in epoch seconds, of the show under the grid cursor. A stop of 0 means no
     * show, which makes cursorLeft and cursorRight page the grid instead of stepping between
     * shows.
     */
    public int cursorShowStopEpoch = 0;
    public int cursorShowStartEpoch = 0;
    public long lastChUpDownMs = 0;
    /**
     * Channel and time window of the replay started by playTimeShiftJs, read back by goInfoReplay.
     */
    public int replayChId = 0;
    public int replayStartEpoch = 0;
    public int replayStopEpoch = 0;

    /**
     * chIdxMap maps chId to a channelRecs index and xmltvIdMap maps xmltvChannelId to chId. Both
     * are rebuilt by loadLineup, and a duplicate id keeps the last line read.
     */
    ArrayMap<Integer, Integer> chIdxMap = new ArrayMap<Integer, Integer>();
    ArrayMap<Integer, Integer> xmltvIdMap = new ArrayMap<Integer, Integer>();
    /**
     * showDb is keyed by xmltvChannelId while pvrRecs is keyed by chId. Each holds only entries
     * overlapping the current grid window.
     */
    ArrayMap<Integer, ShowRecColl> showDb = new ArrayMap<Integer, ShowRecColl>();
    ArrayMap<Integer, PvrRecordingRecColl> pvrRecs = new ArrayMap<Integer, PvrRecordingRecColl>();

    /**
     * Epoch second of the grid's left edge, always a multiple of 1800. The window spans cols
     * half-hours, which is 7200 s with cols at 4.
     */
    public int gridStartEpochGmt;
    /**
     * Epoch second the cursor should land on. cursorUpdate pages the grid whenever this falls
     * outside the window.
     */
    public int cursorTargetEpoch = 0;
    int cols = 4;
    int rows = 5;

    /**
     * Time the grid is asked to show. loadGrid rounds it down to a half hour to get
     * gridStartEpochGmt.
     */
    int gridTargetEpoch = 0;
    /**
     * tunedChId is the channel the player actually holds. A value of -1 forces tuneCursor to
     * restart the stream even when the cursor channel has not changed.
     */
    String tunedMrl = "";
    int tunedChId = 0;
    /**
     * These flags select how onKeyDown and the action bar react. Several can be true at once, for
     * example stateVod, stateTvIsTimeshifting and stateReplay during a replay.
     */
    boolean stateShowingInfo = false;
    boolean stateChDigitOnEpg = false;
    boolean stateTvFullScreen = false;
    boolean stateBrowsingPastAndFuture = false;
    boolean stateTvIsTimeshifting= false;
    boolean stateTvIsTimeshiftingPaused= false;
    /**
     * While true, every key goes first to webViewOnKeyDown.
     */
    boolean stateWebviewBrowsing = false;
    boolean stateWebAppChannel = false;
    boolean stateVod = false;
    String vodCurrentMrl = "";
    String vodCurrentContentId = "";
    boolean stateOnDemandIsPaused = false;
    boolean stateOnDemand = false;
    boolean stateIsLiveUrl = false;
    int vodCurrentPosSecs = 0;
    /**
     * True from resume until the first real tune. While it is set, tuneCursor steps over
     * system-info and screensaver channels instead of opening them.
     */
    boolean firstTune = false;
    boolean stateReplay = false;
    boolean stateActionBar = false;
    int stateActionBarMode = ACTIONBAR_MODE_CLOSED;
    /**
     * Screensaver idle time read from epgAppUtils on resume; 0 disables both the saver and its
     * warning.
     */
    public int defaultSaverTimeoutMin = 0;
    public long defaultSaverTimeoutMs = 0;

    long timeshiftStartTimeMs = 0;
    /**
     * Digits typed so far in channel-entry mode.
     */
    String enteringChVal = "";
    /**
     * Show and channel under the grid cursor. A null cursorShowRec means an empty cell, which goOk
     * and goInfo treat as the current channel.
     */
    public ShowRec cursorShowRec = null;
    public ChannelRec cursorChannelRec = null;
    /**
     * The channel being watched. tuneCursorFastStep1 and tuneCursor update these fields, and
     * currentLastChNo keeps the previous channel for the last-channel key.
     */
    int currentChNo = 0;
    int currentChId = 0;
    String currentChMrl = "";
    String currentChBackupMrl = "";
    String currentChPublicShort = "";
    String currentChBlackIcon = "";
    String currentChTitle = "";
    String currentChDesc = "";
    int currentLastChNo = 0;

    /**
     * Brand values read from SyncNow in loadBrand.
     */
    String brandImg = "";
    String brandName = "";
    String brandBgColorStr = "";
    String brandFgColorStr = "";
    String brandHomeUrl = "";
    String brandLogo = "";
    String brandEpgImg = "";
    String webViewCurrentUrl;

    int smallVideoX = 0;
    int smallVideoY = 0;
    int smallVideoWidth = 100;
    int smallVideoHeight = 100;

    /**
     * Deadlines in epoch milliseconds, polled by usecTimerTick; 0 means disarmed.
     */
    long timerNextSyncEpgMs = 0;
    long timerNextHideLiveOsdMs = 0;
    long timerNextTuneMs = 0;
    long timerNextReloadGridDataMs = 0;
    long timerNextHideActionBarMs = 0;
    long timerNextScreenSaverStart = 0;
    long timerNextScreenSaverWarn = 0;
    long timerNextHdmiCheck = 0;

    SyncEpgSlot syncEpgSlotCmd;
    public SyncHeartbeat syncHbCmd;
    EpgAppUtils epgAppUtils;
    private IntentFilter mFilter;
    private EpgBroadcastReceiver mReceiver;
    /**
     * Set once the receiver is registered in resumeEpg, so onPause only unregisters a receiver
     * that was registered.
     */
    private boolean mReceiverInstalled = false;
    /**
     * Debounce deadline for updateQuickInfoCommit; 0 when nothing is pending.
     */
    long nextQuickInfoUpdate = 0;

    /**
     * Builds the long-lived helpers and views once. Per-resume state (lineup, grid, timer,
     * receiver) is set up later by resumeEpg. The player controller and the info controller get
     * back-references to this activity, and the saved closed-caption state is applied before any
     * playback starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_epg);
        handler = new Handler();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        epgAppUtils = new EpgAppUtils();
        epgAppUtils.setContext(getApplicationContext());
        syncEpgSlotCmd = new SyncEpgSlot(getApplicationContext());
        syncEpgSlotCmd.epgAppUtils = epgAppUtils;
        videoLivePlayerController = new VideoLivePlayerController(getApplicationContext());
        videoLivePlayerController.setContextActivity(this);
        videoLivePlayerController.setPlayerView(findViewById(R.id.playerView1));
        videoLivePlayerController.epgAppUtils = epgAppUtils;
        videoLivePlayerController.epgActivity = this;
        videoLivePlayerController.onCreate();
        boolean ccState = epgAppUtils.getCCState();
        Log.d(TAG, "stateCC=" + ccState);
        videoLivePlayerController.stateCC = ccState;
        webView = (WebView) findViewById(R.id.webView);
        setupWebView();
        setupActionBar();
        syncHbCmd = new SyncHeartbeat(getApplicationContext());
        syncHbCmd.src = "epg";
        // Filter for the receiver that resumeEpg registers; it matches the system-dialog-close
        // broadcast.
        mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mFilter.addCategory(Intent.CATEGORY_APP_BROWSER);
        mFilter.addCategory(Intent.CATEGORY_APP_EMAIL);
        mFilter.addCategory(Intent.CATEGORY_APP_GALLERY);
        mReceiver = new EpgBroadcastReceiver();
        mReceiver.setEpgActivity(this);
        // The live overlay starts hidden until a tune shows it.
        findViewById(R.id.textViewLiveBgBottom).setVisibility(View.GONE);
        findViewById(R.id.textViewLiveBgTop).setVisibility(View.GONE);
        findViewById(R.id.textViewLiveChNo).setVisibility(View.GONE);
        findViewById(R.id.imageViewLiveIcon).setVisibility(View.GONE);
        epgActivityInfoController = new EpgActivityInfoController();
        epgActivityInfoController.setEpgActivity(this);
        epgActivityInfoController.onCreate();
    }

    /**
     * Returns to the guide. It stops on-demand playback, which itself leaves full screen, or
     * leaves live full screen. It does nothing when the guide is already showing without on-demand
     * playback.
     */
    public void onHomeKeyPress() {
        if(stateTvFullScreen) {
            if(stateOnDemand) {
                stopVod();
            }
            else {
                leaveTvFullScreen();
            }
        }
        else if(stateOnDemand) {
            stopVod();
        }
    }

    /**
     * Routes remote keys in a fixed order of precedence: web view browsing first, then the info
     * overlay, then each key's own checks, where an open action bar usually wins. Returning true
     * consumes the key. super is called for unhandled keys and when actionBarKeyDown asks for the
     * key to be passed on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "KEYDOWN1:" + KeyEvent.keyCodeToString(event.getKeyCode()));
        // Any key restarts the screensaver countdown, with the warning set 10 s before the saver
        // starts.
        if(defaultSaverTimeoutMs > 0) {
            long nowl = System.currentTimeMillis();
            timerNextScreenSaverStart = (nowl + defaultSaverTimeoutMs);
            timerNextScreenSaverWarn = timerNextScreenSaverStart - (10 * 1000);
        }
        else {
            timerNextScreenSaverStart = 0;
            timerNextScreenSaverStart = 0;
        }
        if (stateWebviewBrowsing == true) {
            //dispatch to the web view
            boolean r = webViewOnKeyDown(keyCode, event);
            if (!r) {
                Log.d(TAG, "debug2");
                return super.onKeyDown(keyCode, event);
            }
            Log.d(TAG, "debug3");
            return true;
        }
        // The info overlay takes every key while it is shown.
        if (stateShowingInfo == true) {
            boolean r = epgActivityInfoController.onKeyDown(keyCode, event);
            if (!r) {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ESCAPE:
                // Back undoes the innermost state first: action bar, on-demand bar, digit entry,
                // full screen (which flips to the last channel), past/future browsing, then
                // timeshift. On the plain guide it returns to the current channel in full screen.
                if (stateActionBar == true) {
                    if (actionBarKeyDown(keyCode, event)) {
                        return super.onKeyDown(keyCode, event);
                    }
                    return true;
                }
                if (stateOnDemand == true) {
                    openVodActionBar();
                    return true;
                }
                if (stateChDigitOnEpg == true) {
                    chDigitBack();
                    return true;
                }
                if (stateTvFullScreen == true) {
                    goTvLastCh();
                    return true;
                }
                if (stateBrowsingPastAndFuture == true) {
                    goGridCurrentTime();
                    return true;
                }
                if (stateTvIsTimeshifting == true) {
                    timeshiftExitAsk();
                    return true;
                }
                goEpgLastCh();
                return true;

            //Number keys 0-9
            case KeyEvent.KEYCODE_0:
                chDigit(0);
                return true;
            case KeyEvent.KEYCODE_1:
                chDigit(1);
                return true;
            case KeyEvent.KEYCODE_2:
                chDigit(2);
                return true;
            case KeyEvent.KEYCODE_3:
                chDigit(3);
                return true;
            case KeyEvent.KEYCODE_4:
                chDigit(4);
                return true;
            case KeyEvent.KEYCODE_5:
                chDigit(5);
                return true;
            case KeyEvent.KEYCODE_6:
                chDigit(6);
                return true;
            case KeyEvent.KEYCODE_7:
                chDigit(7);
                return true;
            case KeyEvent.KEYCODE_8:
                chDigit(8);
                return true;
            case KeyEvent.KEYCODE_9:
                chDigit(9);
                return true;

            // In full screen, up tunes the next higher channel number through chDownTv and down
            // tunes the next lower through chUpTv. During timeshift or replay these keys open the
            // live bar instead of changing channel.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (stateTvFullScreen == true) {
                    if (stateTvIsTimeshifting == false && stateReplay == false) {
                        chDownTv();
                        return true;
                    }
                    openLiveActionBar();
                    return true;
                }
                cursorUp();
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (stateTvFullScreen == true) {
                    if (stateTvIsTimeshifting == false && stateReplay == false) {
                        chUpTv();
                        return true;
                    }
                    openLiveActionBar();
                    return true;
                }
                cursorDown();
                return true;

            // Left and rewind go to the bar first, then to on-demand rewind, then to live rewind
            // in full screen, and otherwise move the cursor to the previous show.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                if (stateActionBar == true) {
                    if (actionBarKeyDown(keyCode, event)) {
                        return super.onKeyDown(keyCode, event);
                    }
                    return true;
                }
                if (stateOnDemand == true) {
                    rewindOnDemand();
                    return true;
                }
                if (stateTvFullScreen == true) {
                    rewindLiveTv();
                    return true;
                }
                cursorLeft();
                return true;

            // Right and fast forward seek only during on-demand or timeshift playback. On plain
            // live full screen the key is swallowed, and on the guide it moves the cursor to the
            // next show.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_FORWARD:
                if (stateActionBar == true) {
                    if (actionBarKeyDown(keyCode, event)) {
                        return super.onKeyDown(keyCode, event);
                    }
                    return true;
                }
                if (stateOnDemand == true) {
                    forwardOnDemand();
                    return true;
                }
                if (stateTvFullScreen == true && stateTvIsTimeshifting == true) {
                    forwardTimeshiftTv();
                    return true;
                }
                if (stateTvFullScreen == true) {
                    return true;
                }
                cursorRight();
                return true;

            // Enter falls out of the switch to the shared handler at the end of the method.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                break;

            // Captions toggle in every state; toggleCC itself ignores web-app channels.
            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_CAPTIONS:
                toggleCC();
                return true;

            // Green is consumed with no action.
            case KeyEvent.KEYCODE_G:
            case KeyEvent.KEYCODE_PROG_GREEN:
                return true;

            // H and Guide act like the home action.
            case KeyEvent.KEYCODE_H:
            case KeyEvent.KEYCODE_GUIDE:
                onHomeKeyPress();
                return true;

            // Info opens the info overlay unless a bar is open or on-demand playback is running.
            case KeyEvent.KEYCODE_I:
            case KeyEvent.KEYCODE_NOTIFICATION:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_INFO:
                if (stateActionBar == true) {
                    if (actionBarKeyDown(keyCode, event)) {
                        return super.onKeyDown(keyCode, event);
                    }
                    return true;
                }
                if (stateOnDemand == true) {
                    openVodActionBar();
                    return true;
                }
                goInfo();
                return true;

            // Menu opens the bar that matches the screen: on-demand, live or guide.
            case KeyEvent.KEYCODE_M:
            case KeyEvent.KEYCODE_MENU:
                if (stateActionBar == true) {
                    if (actionBarKeyDown(keyCode, event)) {
                        return super.onKeyDown(keyCode, event);
                    }
                    return true;
                }
                if (stateOnDemand == true) {
                    openVodActionBar();
                    return true;
                }
                if (stateTvFullScreen == true) {
                    openLiveActionBar();
                    return true;
                }
                openGuideActionBar();
                return true;

            // R records the cursor show directly in full screen; on the guide it opens info.
            case KeyEvent.KEYCODE_R:
            case KeyEvent.KEYCODE_PROG_RED:
                if (stateTvFullScreen == true) {
                    goRecordDirect();
                    return true;
                }
                goInfo();
                return true;

            // S opens the system status screen in every state.
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_SETTINGS:
                clickSystemInfo();
                return true;

            // Leanback devices use play/pause to open the bar for the current screen. Other
            // devices toggle pause, where pauseLiveTv switches live video into a paused timeshift.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                if (stateActionBar == true) {
                    if (actionBarKeyDown(keyCode, event)) {
                        return super.onKeyDown(keyCode, event);
                    }
                    return true;
                }
                //Android TV uses play/pause to open the action bar
                Log.d(TAG, "MEDIA_PLAY_PAUSE");
                if(isAndroidTv()) {
                    Log.d(TAG, "MEDIA_PLAY_PAUSE_ANDROID_TV");
                    if (stateOnDemand == true) {
                        openVodActionBar();
                        return true;
                    }
                    if (stateTvFullScreen == true) {
                        openLiveActionBar();
                        return true;
                    }
                    openGuideActionBar();
                    return true;
                }
                Log.d(TAG, "MEDIA_PLAY_PAUSE_ANDROID_AOSP");
                //Other devices use play/pause for pause/unpause
                if (stateTvIsTimeshifting == true) {
                    pauseLiveTv();
                    return true;
                }
                if (stateOnDemand == true) {
                    pauseOnDemand();
                    return true;
                }
                if (stateTvFullScreen == true) {
                    pauseLiveTv();
                    return true;
                }
                return true;
            }

            // Next skips forward in on-demand or timeshift playback, leaves live full screen, or
            // pages the guide down.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (stateOnDemand == true) {
                    forwardOnDemand();
                    return true;
                }
                if (stateTvFullScreen == true && stateTvIsTimeshifting == true) {
                    forwardTimeshiftTv();
                    return true;
                }
                if (stateTvFullScreen == true) {
                    leaveTvFullScreen();
                    return true;
                }
                pageDown();
                return true;

            // Previous rewinds in on-demand or live full screen, or pages the guide up.
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (stateOnDemand == true) {
                    rewindOnDemand();
                    return true;
                }
                if (stateTvFullScreen == true) {
                    rewindLiveTv();
                    return true;
                }
                pageUp();
                return true;

            // Page keys only scroll the guide and are swallowed in full screen.
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                if (stateTvFullScreen == true) {
                    return true;
                }
                pageUp();
                return true;

            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_PROG_BLUE:
                if (stateTvFullScreen == true) {
                    return true;
                }
                pageDown();
                return true;

            // Outside full screen, play and pause break to the enter handling below, so on the
            // guide they act like enter.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (stateTvFullScreen == true) {
                    if (stateOnDemand) {
                        pauseOnDemand();
                        return true;
                    }
                    if (stateTvIsTimeshifting) {
                        pauseLiveTv();
                        return true;
                    }
                    pauseLiveTv();
                    return true;
                }
                break;

            // Channel keys use the same mapping as the arrows in full screen and page the guide
            // otherwise.
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (stateTvFullScreen == true) {
                    if (stateTvIsTimeshifting == false && stateReplay == false) {
                        chDownTv();
                        return true;
                    }
                    openLiveActionBar();
                    return true;
                }
                pageUp();
                return true;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (stateTvFullScreen == true) {
                    if (stateTvIsTimeshifting == false && stateReplay == false) {
                        chUpTv();
                        return true;
                    }
                    openLiveActionBar();
                    return true;
                }
                pageDown();
                return true;

            // Last-channel follows the same order as back, without the action-bar and on-demand
            // steps.
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                if (stateChDigitOnEpg == true) {
                    chDigitBack();
                    return true;
                }
                if (stateTvFullScreen == true) {
                    goTvLastCh();
                    return true;
                }
                if (stateBrowsingPastAndFuture == true) {
                    goGridCurrentTime();
                    return true;
                }
                if (stateTvIsTimeshifting == true) {
                    timeshiftExitAsk();
                    return true;
                }
                goEpgLastCh();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }

        //Enter / center, and play or pause outside of full screen
        if (stateChDigitOnEpg == true) {
            // A pending digit entry is confirmed before anything else.
            chDigitOk();
            return true;
        }
        if (stateActionBar == true) {
            if (actionBarKeyDown(keyCode, event)) {
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }
        // In full screen, enter never changes channel. It opens the bar during on-demand or
        // timeshift playback and otherwise returns to the guide.
        if(stateTvFullScreen == true) {
            if(stateOnDemand == true) {
                Log.d(TAG, "ENTER_stateOnDemand");
                openVodActionBar();
                return true;
            }
            if(stateTvIsTimeshifting == true) {
                Log.d(TAG, "ENTER_StateTvIsTimeshifting");
                openLiveActionBar();
                return true;
            }
            leaveTvFullScreen();
            return true;
        }
        // goOk tunes or opens info depending on the time of the cursor's show.
        goOk();
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Leanback is the system feature that marks a TV-style device.
     */
    private boolean isAndroidTv() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
    /**
     * Stops everything resumeEpg started: pending handler posts such as tuneCursorSoon, the 100 ms
     * timer, playback and the web page. Exceptions are swallowed so teardown never breaks the
     * pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            Log.d(TAG, "onPause OnPause ============   EPG Activity Leaving ");
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (secTimer != null) {
                secTimer.cancel();
            }
            videoLivePlayerController.stop();
            hideWebView();
            if(mReceiver != null) {
                if(mReceiverInstalled) {
                    getApplicationContext().unregisterReceiver(mReceiver);
                }
            }
        } catch (Exception e) {
        }
    }



    /**
     * Points the grid at now and arms the next guide refresh near the following half-hour
     * boundary, minus a random 0 to 58 s. Example: now 3700 lies in the slot starting at 3600, the
     * next boundary is 5400, so the refresh fires 1700 minus rnd seconds from now. It only sets
     * targets; callers still run loadGrid.
     */
    public void scrollGridToCurrentTime() {
        Log.d(TAG, "scrollGridToCurrentTime()");
        // Integer division runs before the widening to double, so this is whole seconds.
        double nowEpoch = System.currentTimeMillis() / 1000;
        gridTargetEpoch = (int) nowEpoch;
        double slotDur = 30 * 60f;
        double now30Slot = gridTargetEpoch / slotDur;
        // Flooring the slot count and multiplying by 1800 gives the slot's start.
        int nowSlotEpoch = (int) Math.floor(now30Slot) * (int) slotDur;
        int rnd;
        //spread the reloads over the first minute of the next slot
        rnd = new Random().nextInt(59);
        double secsToNextReload = (nowSlotEpoch + 30 * 60) - nowEpoch;
        double msToNextReload = (secsToNextReload - rnd) * 1000;
        double msNextReloadAt = System.currentTimeMillis() + msToNextReload;
        Log.d(TAG, "syncEpg in  " + (msToNextReload / 1000) + " secs");
        timerNextSyncEpgMs = (long) msNextReloadAt;
        stateBrowsingPastAndFuture = false;
    }

    /**
     * Shrinks the player to one pixel at the top left so it stays attached while a web page fills
     * the screen.
     */
    public void resizeVideoToHidden() {
        View v = findViewById(R.id.playerView1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
        params.leftMargin = 0;
        params.topMargin = 0;
        v.setLayoutParams(params);
    }

    /**
     * Places the small guide video over the exoPlayerPlacement view. Width, height and x come from
     * that view, and y is the system navigation-bar height, or 0 when the platform defines none.
     * On web-app channels the web view is moved instead of the player. The placement view must
     * already be measured, or the size comes out 0.
     */
    public void resizeVideoToSmallVideo() {
        View v = findViewById(R.id.exoPlayerPlacement);
        View videoView = findViewById(R.id.playerView1);
        if(stateWebAppChannel) {
            videoView = findViewById(R.id.webView);
        }
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The status-bar and title-bar heights are only logged; the position below does not use
        // them.
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight= contentViewTop - statusBarHeight;
        Log.i("*** Norvalis :: ", "StatusBar Height= " + statusBarHeight + " , TitleBar Height = " + titleBarHeight);
        int vw = v.getMeasuredWidth();
        int vh = v.getMeasuredHeight();
        int posp[] = {0, 0};
        v.getLocationInWindow(posp);
        int vx = posp[0];

        int pixRes = 0;

        //Height of the navigation bar, if the platform defines one
        Resources resources = getApplicationContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            Log.d(TAG, "dimension===>" + resources.getDimensionPixelSize(resourceId));
            pixRes = resources.getDimensionPixelSize(resourceId);
        }
        Log.d(TAG, "video-small-adjust:  pixRes=" + pixRes);
        int topMargin = pixRes;
        Log.d(TAG, "video-small-pos:" + vw + "x" + vh + "+" + vx + "+" + topMargin);
        int leftMargin = vx;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(vw, vh);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        videoView.setLayoutParams(params);
    }

    /**
     * Full-screen video fills the parent layout with no margins.
     */
    public void resizeVideoToFullScreen() {
        View v = findViewById(R.id.playerView1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        v.setLayoutParams(params);
    }

    /**
     * Resume entry point. verifyIntentArgsForPowerResume returns true on every path, so resumeEpg
     * always runs.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "OnPostResume");
        if (verifyIntentArgsForPowerResume() == false) {
            return;
        }

        resumeEpg();
    }

    /**
     * Treats the device as a TV when it has the live-TV feature or its model starts with AFT. On a
     * TV it also sets tunedChId to -1, so the next tune restarts the stream.
     */
    public boolean allowFastResume() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_TV)) {
            Log.d(TAG, "Detect AndroidTV");
            tunedChId = -1;
            return true;
        } else if (Build.MODEL.startsWith("AFT")) {
            Log.d(TAG, "Detect AndroidTV Build: " + Build.MODEL);
            tunedChId = -1;
            return true;
        } else {
            Log.d(TAG, "Detect Android Mobile (Not TV)");
            return false;
        }
    }

    /**
     * Both branches set tunedChId to -1 and return true, so the stream is always retuned after a
     * resume.
     */
    public boolean verifyIntentArgsForPowerResume() {
        if(allowFastResume()) {
            return true;
        }

        Log.d(TAG, "Forced Fast Resume allowed (Not TV)");
        tunedChId = -1;
        return true;
    }

    /**
     * Runs the heartbeat off the UI thread; step 2 then decides on the UI thread between resuming
     * and going back to the boot wait screen.
     */
    public void verifyHeartbeatOnResume() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "heatbeat - verifyHeartbeatOnResume");
                syncHbCmd.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        verifyHeartbeatOnResumeStep2();
                    }
                });
            }
        }.execute();
    }

    public void verifyHeartbeatOnResumeStep2() {
        if (syncHbCmd.test()) {
            Log.d(TAG, "Sync Heartbeat Success,Resume App");
            resumeEpg();
        } else {
            Log.d(TAG, "Sync Heartbeat Failed, Going Back to Splash");
            Log.d(TAG, "switch: epg > wait");
            Intent intent = new Intent(this, WaitBootActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Rebuilds the screen after every resume, in an order the calls depend on: identity and saver
     * timers, web view reset, grid time, lineup (abort to NoAuthActivity when empty), last channel
     * (needs the lineup), grid data (needs epgGridView and the grid time), brand, then full-screen
     * exit and cursor. It then starts the 100 ms timer and the receiver, and finally resumes a PVR
     * or timeshift playback named in the intent extras, or tunes the cursor channel 500 ms later.
     */
    public void resumeEpg() {
        epgAppUtils.loadIdentity();
        Long nowl = System.currentTimeMillis();
        timerNextHdmiCheck = nowl + (60 * 1000);

        defaultSaverTimeoutMin = epgAppUtils.defaultSaverTimeoutMin;
        // Minutes to milliseconds, so 15 gives 900000.
        defaultSaverTimeoutMs = defaultSaverTimeoutMin * 60000;

        if(defaultSaverTimeoutMs > 0) {
            timerNextScreenSaverStart = (nowl + defaultSaverTimeoutMs);
            timerNextScreenSaverWarn = timerNextScreenSaverStart - (10 * 1000);
        }
        else {
            timerNextScreenSaverStart = 0;
            timerNextScreenSaverWarn = 0;
        }
        View decorView = getWindow().getDecorView();
        // Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // Clearing timerNextSyncEpgMs and the overlay deadline drops deadlines left over from
        // before the pause; scrollGridToCurrentTime arms the sync again below.
        gridDataLoaded = false;
        timerNextHideLiveOsdMs = 0;
        timerNextSyncEpgMs = 0;
        setupWebView();
        hideWebView();
        webViewCurrentUrl = "";
        // The web view shows the loading page until a web channel or page replaces it.
        webView.loadUrl(epgAppUtils.getUrl("upapp_loading"));

        scrollGridToCurrentTime();

        showSync();
        loadLineup();
        // With no subscribed channels nothing can be shown or tuned, so the user is sent to
        // NoAuthActivity.
        if (lineupChannelCount < 1) {
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_err_lineup), duration);
            toast.show();
            Log.d(TAG, "switch: epg > connect (because of lineupchcount < 1");
            Intent intent = new Intent(this, NoAuthActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        epgGridView = (EpgGridView) findViewById(R.id.epgGridView);
        String gridTargetEpochStr = "";
        String epgOffsetVStr = "";
        // These extras let a returning activity restore the grid time and scroll position.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String exitIntent = b.getString("exitIntent");
            gridTargetEpochStr = b.getString("gridTargetEpochStr");
            epgOffsetVStr = b.getString("epgOffsetVStr");
        }
        int gridTargetEpochInt = 0;
        int epgOffsetVInt = 0;
        // One try covers both parses, so a bad or missing gridTargetEpochStr also leaves
        // epgOffsetVInt at 0.
        try {
            gridTargetEpochInt = Integer.parseInt(gridTargetEpochStr);
            epgOffsetVInt = Integer.parseInt(epgOffsetVStr);
        } catch (Exception e) {
        }

        // Needs the lineup loaded, because seekChannelByNo scans channelRecs.
        loadLastChannelByNo();
        // Needs epgGridView assigned and gridTargetEpoch already set by scrollGridToCurrentTime.
        loadGrid();
        loadBrand();
        epgActivityInfoController.onResume();
        leaveTvFullScreen();

        // These overrides are applied after loadGrid, so gridStartEpochGmt is still based on the
        // current time until the grid is loaded again.
        if (gridTargetEpochInt > 0) {
            gridTargetEpoch = gridTargetEpochInt;
        }
        if (epgOffsetVInt > 0) {
            epgOffsetV = epgOffsetVInt;
        }
        if (gridTargetEpochInt > 0 && epgOffsetVInt > 0) {
            cursorUpdate();
        } else {
            cursorUpdate();
        }
        // A new Timer on each resume, because onPause cancels the old one and a cancelled
        // java.util.Timer cannot schedule again.
        secTimer = new Timer();
        secTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                usecTimerTickBg();
            }
        }, 0, 100);
        mReceiverInstalled = true;
        getApplicationContext().registerReceiver(mReceiver, mFilter);
        // Set before any tune, so the first tuneCursor can step over system-info and screensaver
        // channels.
        firstTune = true;
        hideSync();
        // Without extras the method returns here and no tune is scheduled.
        if (b == null) {
            return;
        }
        String playPvrRecIdStr = b.getString("playPvrRecId");
        String playPvrMrlStr = b.getString("playPvrMrl");
        String playPvrSeekToStr = b.getString("playPvrSeekTo");

        String playTimeShiftChIdStr = b.getString("playTimeShiftChId");
        String playTimeShiftStartStr = b.getString("playTimeShiftStart");
        String playTimeShiftStopStr = b.getString("playTimeShiftStop");
        // A positive PVR record id resumes that recording at playPvrSeekTo seconds and skips the
        // normal tune.
        if (playPvrRecIdStr != null) {
            int playPvrRecId = Integer.parseInt(playPvrRecIdStr);
            int playPvrSeekTo = Integer.parseInt(playPvrSeekToStr);
            if (playPvrRecId > 0) {
                Log.d(TAG, "Resume-to-PVR:" + playPvrRecId + "@" + playPvrSeekTo);
                playPvrJs(playPvrRecId, playPvrMrlStr, playPvrSeekTo);
                return;
            }
        }
        // A timeshift resume needs a channel, a start, and a stop later than the start.
        if (playTimeShiftChIdStr != null) {
            int playTimeShiftChId = Integer.parseInt(playTimeShiftChIdStr);
            int playTimeShiftStart = Integer.parseInt(playTimeShiftStartStr);
            int playTimeShiftStop = Integer.parseInt(playTimeShiftStopStr);
            if (playTimeShiftChId > 0 && playTimeShiftStart > 0 && playTimeShiftStop > playTimeShiftStart) {
                Log.d(TAG, "Resume-to-Timeshift:" + playTimeShiftChId + "@" + playTimeShiftStart + "-" + playTimeShiftStop);
                playTimeShiftJs(playTimeShiftChId, playTimeShiftStart, playTimeShiftStop);
                return;
            }
        }

        // The tune is delayed 500 ms through the handler rather than run inline.
        tuneCursorSoon();
    }

    /**
     * Runs on the Timer thread and only posts the tick to the UI thread, because every step of the
     * tick touches views.
     */
    public void usecTimerTickBg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usecTimerTick();
            }
        });
    }
    /**
     * Periodic heartbeat: runs in the background and sends the app to NoConnectActivity on
     * failure.
     */
    public void checkHeartbeat() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "heartbeat - checkHeartbeat (bg)");
                syncHbCmd.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (syncHbCmd.test()) {
                    Log.d(TAG, "heartbeat - checkHeartbeat (bg)  OK ");
                } else {
                    Log.d(TAG, "heartbeat - checkHeartbeat (bg)  FAILED ");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            afterHeartbeatHasFailed();
                        }
                    });
                }
            }
        }.execute();
    }

    public void afterHeartbeatHasFailed() {
        Log.d(TAG, "Sync Heartbeat Failed,(afterHeartbeatHasFailed) Going Back to Splash");
        Intent intent = new Intent(this, NoConnectActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Polls every deadline field every 100 ms; each handler runs once its deadline has passed.
     * Most handlers clear their own field (liveOverlayHide, hideActionBar,
     * showScreensaverWarning); the others are cleared here before the call, so a slow handler
     * cannot run twice.
     */
    public void usecTimerTick() {
        long nowMs = System.currentTimeMillis();
        // Fires 100 to 200 ms after the last updateQuickInfo call, given the 100 ms tick.
        if(nextQuickInfoUpdate > 0) {
            if(nowMs > nextQuickInfoUpdate) {
                updateQuickInfoCommit();
            }
        }
        if (timerNextTuneMs > 0) {
            if (nowMs > timerNextTuneMs) {
                timerNextTuneMs = 0;
                tuneCursor();
            }
        }
        if (timerNextReloadGridDataMs > 0) {
            if (nowMs > timerNextReloadGridDataMs) {
                timerNextReloadGridDataMs = 0;
                gridReloadDataNow();
            }
        }
        if (timerNextHideLiveOsdMs > 0) {
            if (nowMs > timerNextHideLiveOsdMs) {
                liveOverlayHide();
            }
        }

        // The half-hour guide refresh waits while the user browses other times, so it does not
        // pull the grid back to now.
        if (stateBrowsingPastAndFuture == false) {
            if (timerNextSyncEpgMs > 0) {
                if (nowMs > timerNextSyncEpgMs) {
                    timerNextSyncEpgMs = 0;
                    goGridCurrentTime();
                }
            }
        }
        if (timerNextHideActionBarMs > 0) {
            if (nowMs > timerNextHideActionBarMs) {
                hideActionBar();
            }
        }
        // The on-demand position labels are refreshed on every tick while stateVod is set.
        if (stateVod == true) {
            vodTimerTick();
        }
        // The HDMI check runs a shell command, so it goes to the shared AsyncTask pool;
        // checkHdmiBg sets the next deadline itself.
        if (timerNextHdmiCheck > 0) {
            if (nowMs > timerNextHdmiCheck) {
                timerNextHdmiCheck = 0;
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        checkHdmiBg();
                    }
                });
            }
        }
        if (timerNextScreenSaverWarn > 0) {
            if (nowMs > timerNextScreenSaverWarn) {
                Log.d(TAG, "WARNING to screen saver");
                showScreensaverWarning();
            }
        }
        if (timerNextScreenSaverStart > 0) {
            if (nowMs > timerNextScreenSaverStart) {
                Log.d(TAG, "Going to screen saver");
                clickScreensaver();
            }
        }
    }

    /**
     * Aligns the grid to the half hour containing gridTargetEpoch and rereads the shows at once.
     * Example: gridTargetEpoch 5000 gives 5000/1800 = 2.78, floored to 2, so gridStartEpochGmt =
     * 3600. While browsing, the cursor goes to one second past the left edge; otherwise it goes to
     * the current time.
     */
    public void loadGrid() {
        gridDataLoaded = false;
        epgGridView.invalidate();
        //round down to the 30 minute slot
        double slotDur = 30 * 60f;
        double now30Slot = gridTargetEpoch / slotDur;
        int nowSlotEpoch = (int) Math.floor(now30Slot) * (int) slotDur;
        gridStartEpochGmt = nowSlotEpoch;
        if (stateBrowsingPastAndFuture == true) {
            cursorTargetEpoch = gridStartEpochGmt + 1;
        } else {
            long nowEpochl = System.currentTimeMillis() / 1000 ;
            int nowEpoch = (int) nowEpochl;
            cursorTargetEpoch = nowEpoch;
        }
        reloadEpgDataForSlot();
        gridDataLoaded = true;
    }


    /**
     * Same alignment as loadGrid, but the file read is deferred 1 s through
     * timerNextReloadGridDataMs, so holding left or right reloads the data once instead of on
     * every page.
     */
    public void loadGridSoon() {
        epgGridView.invalidate();
        //round down to the 30 minute slot
        double slotDur = 30 * 60f;
        double now30Slot = gridTargetEpoch / slotDur;
        int nowSlotEpoch = (int) Math.floor(now30Slot) * (int) slotDur;
        gridStartEpochGmt = nowSlotEpoch;
        if (stateBrowsingPastAndFuture == true) {
            cursorTargetEpoch = gridStartEpochGmt + 1;
        } else {
            long nowEpochl = System.currentTimeMillis() / 1000 ;
            int nowEpoch = (int) nowEpochl;
            cursorTargetEpoch = nowEpoch;
        }
        long nowMs = System.currentTimeMillis();
        timerNextReloadGridDataMs = 1000 + nowMs;
    }

    /**
     * Timer target for loadGridSoon's deferred reload.
     */
    public void gridReloadDataNow() {
        timerNextReloadGridDataMs = 0;
        gridDataLoaded = false;
        epgGridView.invalidate();
        reloadEpgDataForSlot();
        gridDataLoaded = true;
    }

    /**
     * Parses lineup.txt through ConfigFileReader's field template and rebuilds channelRecs and
     * both id maps. Lines whose $sub is not 1 are skipped without using a slot, so channelRecs
     * stays dense and lineupChannelCount counts subscribed channels only.
     */
    public void loadLineup() {
        chIdxMap = new ArrayMap<Integer, Integer>();
        xmltvIdMap = new ArrayMap<Integer, Integer>();
        ConfigFileReader lineupReader = new ConfigFileReader(getApplicationContext(), "lineup.txt");
        lineupReader.setTemplate("channel|$chNo|$chId|$xmltvChannelId|$sub|$mrl|$publicShort|$publicName|$blackIcon|$blackIconSize|$whiteIcon|$whiteIconSize|$epgPromoImg|$epgPromoImgSize|$channelTypeId|$tsHours|$enableNPVR|$isHD|$showMouseWarning|$epgPromoText|$androidPackageWarning|$chStatus|$chStatusUrl|$iconLabel");
        lineupReader.open();
        int channelCount = 0;
        while (true) {
            String l = lineupReader.getNextLine("channel");
            if (lineupReader.eof) {
                break;
            }
            // The slot index equals the number of channels kept so far.
            int chIdx = channelCount;

            int sub = lineupReader.getIntFieldFromLine(l, "$sub");
            if(sub != 1) {
                //Skip channels that are not subscribed
                continue;
            }
            channelRecs[chIdx] = new ChannelRec();
            channelRecs[chIdx].chNo = lineupReader.getIntFieldFromLine(l, "$chNo");

            channelRecs[chIdx].chId = lineupReader.getIntFieldFromLine(l, "$chId");
            channelRecs[chIdx].xmltvChannelId = lineupReader.getIntFieldFromLine(l, "$xmltvChannelId");
            Integer chIdxInt = new Integer(chIdx);
            Integer chIdInt = new Integer(channelRecs[chIdx].chId);
            Integer xmltvChannelIdInt = new Integer(channelRecs[chIdx].xmltvChannelId);
            chIdxMap.put(chIdInt, chIdxInt);
            xmltvIdMap.put(xmltvChannelIdInt, chIdInt);
            channelRecs[chIdx].sub = sub;
            channelRecs[chIdx].channelTypeId = lineupReader.getIntFieldFromLine(l, "$channelTypeId");
            channelRecs[chIdx].tsHours = lineupReader.getIntFieldFromLine(l, "$tsHours");
            channelRecs[chIdx].enableNPVR = lineupReader.getIntFieldFromLine(l, "$enableNPVR");
            channelRecs[chIdx].isHD = lineupReader.getIntFieldFromLine(l, "$isHD");
            channelRecs[chIdx].mrl = lineupReader.getFieldFromLine(l, "$mrl");
            channelRecs[chIdx].publicShort = lineupReader.getFieldFromLine(l, "$publicShort");
            channelRecs[chIdx].publicName = lineupReader.getFieldFromLine(l, "$publicName");
            channelRecs[chIdx].blackIcon = lineupReader.getFieldFromLine(l, "$blackIcon");
            channelRecs[chIdx].whiteIcon = lineupReader.getFieldFromLine(l, "$whiteIcon");
            channelRecs[chIdx].epgPromoImg = lineupReader.getFieldFromLine(l, "$epgPromoImg");
            channelRecs[chIdx].showMouseWarning = lineupReader.getIntFieldFromLine(l, "$showMouseWarning");
            channelRecs[chIdx].epgPromoText = lineupReader.getFieldFromLine(l, "$epgPromoText");
            channelRecs[chIdx].androidPackageWarning = lineupReader.getFieldFromLine(l, "$androidPackageWarning");
            channelRecs[chIdx].chStatus = lineupReader.getFieldFromLine(l, "$chStatus");
            channelRecs[chIdx].chStatusUrl = lineupReader.getFieldFromLine(l, "$chStatusUrl");
            channelRecs[chIdx].iconLabel = lineupReader.getFieldFromLine(l, "$iconLabel");
            channelRecs[chIdx].process();

            // Icons are stored locally under a folder named for their kind, using the last path
            // segment of the URL, so a/b/logo.png becomes blackicons/logo.png.
            String blackIcon = channelRecs[chIdx].blackIcon;
            if (blackIcon.length() > 0) {
                String ta[] = blackIcon.split("/");
                String fn1 = ta[ta.length - 1];
                channelRecs[chIdx].blackIconFileName = "blackicons/" + fn1;
            }
            String whiteIcon = channelRecs[chIdx].whiteIcon;
            if (whiteIcon.length() > 0) {
                String ta[] = whiteIcon.split("/");
                String fn1 = ta[ta.length - 1];
                channelRecs[chIdx].whiteIconFileName = "whiteicons/" + fn1;
            }
            String epgPromoImg = channelRecs[chIdx].epgPromoImg;
            if (epgPromoImg.length() > 0) {
                String ta[] = epgPromoImg.split("/");
                String fn1 = ta[ta.length - 1];
                channelRecs[chIdx].epgPromoImgFileName = "promos/" + fn1;
            }
            channelCount = channelCount + 1;
        }
        lineupReader.close();
        lineupChannelCount = channelCount;
        Log.d(TAG, "Lineup Loaded:" + channelCount + " channels");
    }

    /**
     * Downloads the day containing gridStartEpochGmt in the background, then reloads the shows on
     * the UI thread.
     */
    public void syncEpgSlot() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                syncEpgSlotCmd.syncDayForEpoch(gridStartEpochGmt);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        afterSyncEpgSlot();
                    }
                });
            }
        }.execute();
    }

    /**
     * Calls loadShows with allowReload false, so a day that is still missing does not start
     * another sync.
     */
    public void afterSyncEpgSlot() {
        loadShows(false);
        cursorUpdate();
    }

    /**
     * Reads the day file for the grid start and keeps shows that overlap the grid window and
     * belong to a lineup channel, then reloads the PVR marks. A missing file leaves showDb empty
     * and, when allowReload is true, starts syncEpgSlot.
     */
    public void loadShows(boolean allowReload) {
        timerNextReloadGridDataMs = 0;
        showDb = new ArrayMap<Integer, ShowRecColl>();
        Log.d(TAG, "loadShows()");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The file name is the GMT calendar day of gridStartEpochGmt; only that one day's file is
        // read.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date dte = new Date();
        dte.setTime((long) gridStartEpochGmt * 1000l);

        Log.d(TAG, "loadShows: " + sdf2.format(dte));
        String dteStr = sdf.format(dte);
        String fileName = "epgdata/" + dteStr + ".txt";
        File file = new File(getApplicationContext().getFilesDir(), fileName);
        if (file.exists() == false) {
            Log.d(TAG, "Invalid epg data file:" + file.getAbsolutePath());
            epgGridView.invalidate();
            if (allowReload) {
                syncEpgSlot();
            }
            return;
        }
        int gridStartEpochGmt = this.gridStartEpochGmt;
        // cols half-hours past the start, 7200 s with cols at 4.
        int gridStopEpochGmt = this.gridStartEpochGmt + (cols * 30 * 60);
        Log.d(TAG, "gdebug Loading:" + file.getAbsolutePath());
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            ShowRec showRec;
            ShowRecColl showRecCol;
            String line;
            int xmltvChannelId;
            while ((line = br.readLine()) != null) {
                showRec = new ShowRec();
                showRec.parseFromLine(line);
                xmltvChannelId = showRec.xmltvId;
                //Keep only shows that overlap the grid window
                if (showRec.startEpoch < this.gridStartEpochGmt || showRec.startEpoch > gridStopEpochGmt) {
                    if (showRec.stopEpoch < this.gridStartEpochGmt || showRec.stopEpoch > gridStopEpochGmt) {
                        if (showRec.startEpoch < this.gridStartEpochGmt && showRec.stopEpoch > gridStopEpochGmt) {
                            //spans the whole grid window
                        } else {
                            continue;
                        }
                    }
                }

                Integer xmltvChannelIdInt = new Integer(xmltvChannelId);
                Integer chIdInt = xmltvIdMap.get(xmltvChannelIdInt);
                // Shows for channels that are not in the lineup are dropped.
                if (chIdInt == null) {
                    continue;
                }
                int chId = chIdInt;
                if (chId > 0) {
                    // Grouped by the xmltv id taken from the show line.
                    showRecCol = showDb.get(xmltvChannelId);
                    if (showRecCol == null) {
                        showRecCol = new ShowRecColl();
                    }
                    showRecCol.add(showRec);
                    showDb.put(xmltvChannelId, showRecCol);
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The PVR marks are reloaded for the same window after every show load.
        loadPvrRecs();
    }

    /**
     * Reads pvr.txt and keeps recordings with a nonzero id that overlap the grid window and map to
     * a lineup channel. A missing file leaves pvrRecs empty.
     */
    public void loadPvrRecs() {
        pvrRecs = new ArrayMap<Integer, PvrRecordingRecColl>();
        Log.d(TAG, "loadPvrRecs()");

        int gridStartEpochGmt = this.gridStartEpochGmt;
        int gridStopEpochGmt = this.gridStartEpochGmt + (cols * 30 * 60);

        File file = new File(getApplicationContext().getFilesDir(), "pvr.txt");
        if (file.exists() == false) {
            Log.d(TAG, "Invalid pvr.txt file:" + file.getAbsolutePath());
            return;
        }

        Log.d(TAG, "Loading:" + file.getAbsolutePath());
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            PvrRecordingRecColl recCol;
            PvrRecordingRec rec;
            String line;
            int xmltvChannelId;
            while ((line = br.readLine()) != null) {
                rec = new PvrRecordingRec();
                rec.parseFromLine(line);

                // Lines that parse to id 0 are skipped. The window test that follows keeps starts
                // in [start, stop), stops in [start, stop], and recordings spanning the whole
                // window.
                if (rec.id == 0) {
                    continue;
                }

                //Keep only recordings that overlap the grid window
                if ((rec.startEpoch >= gridStartEpochGmt   && rec.startEpoch < gridStopEpochGmt  )||
                    (rec.stopEpoch  >= gridStartEpochGmt   && rec.stopEpoch  <= gridStopEpochGmt )||
                    (rec.startEpoch < gridStartEpochGmt    && rec.stopEpoch  >gridStopEpochGmt  )) {

                } else {
                    continue;
                }
                xmltvChannelId = rec.xmltvId;
                Integer xmltvChannelIdInt = new Integer(xmltvChannelId);
                Integer chIdInt = xmltvIdMap.get(xmltvChannelIdInt);
                if (chIdInt == null) {
                    continue;
                }
                int chId = chIdInt;
                if (chId > 0) {
                    // Grouped by chId, unlike showDb, which uses the xmltv id.
                    recCol = pvrRecs.get(chIdInt);
                    if (recCol == null) {
                        recCol = new PvrRecordingRecColl();
                    }
                    recCol.add(rec);
                    pvrRecs.put(chIdInt, recCol);
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void hideSync() {
        findViewById(R.id.spinner).setVisibility(View.GONE);
    }

    public void showSync() {
        findViewById(R.id.spinner).setVisibility(View.VISIBLE);
    }

    /**
     * Maps a grid row index onto channelRecs with wrap-around; returns null when the lineup is
     * empty.
     */
    public ChannelRec getChannelRecForCursor(int cursorIdx) {
        if (lineupChannelCount < 1) {
            Log.d(TAG, "ERROR: getChannelRecForCursor, lineupChannelCount < 1" );
            return null;
        }
        //Mod the cursorIdx for cursor viewport
        int idx = getChannelIdxForCursor(cursorIdx);
        if(idx == -1) {
            return null;
        }
        return channelRecs[idx];
    }

    /**
     * Wraps any row index into 0 to lineupChannelCount-1, so the grid scrolls endlessly. Example
     * with 10 channels: 23 becomes 3 and -3 becomes 7. Returns -1 when the lineup is empty.
     */
    public int getChannelIdxForCursor(int cursorIdx) {
        if (lineupChannelCount < 1) {
            Log.d(TAG, "ERROR: getChannelRecForCursor, lineupChannelCount < 1" );
            return -1;
        }
        //Mod the cursorIdx for cursor viewport
        while (true) {
            if(cursorIdx < lineupChannelCount) {
                break;
            }
            cursorIdx = cursorIdx - lineupChannelCount;
        }

        if(channelRecs == null) {
            return -1;
        }

        // Guards the array bound before the negative wrap.
        if(cursorIdx > channelRecs.length-1) {
            return -1;
        }

        while (true) {
            if(cursorIdx >= 0) {
                break;
            }
            cursorIdx = cursorIdx + lineupChannelCount;
        }

        return cursorIdx;
    }

    public void reloadEpgDataForSlot() {
        loadShows(true);
    }

    /**
     * Moves the channel rows up by one screen of rows (5); wrapping is left to
     * getChannelIdxForCursor.
     */
    public void pageUp() {
        epgOffsetV = epgOffsetV - rows;
        cursorUpdate();
    }

    /**
     * Moves the cursor to the soft-tunable channel with the largest lineup index whose number is
     * below the current one. When none is lower it wraps to the last soft-tunable channel, then
     * starts a deferred tune. Example with lineup 2, 5, 9: from 5 the target is 2, and from 2 it
     * is 9.
     */
    public void chUpTv() {
        Log.d(TAG, "chUpTv();");
        int targetCh = -1;
        for (int i = 0; i < lineupChannelCount; i++) {
            if (channelRecs[i].isSoftTunable == false) {
                continue;
            }
            if (channelRecs[i].chNo < this.currentChNo) {
                targetCh = channelRecs[i].chNo;
            }
        }
        if (targetCh == -1) {
            for (int i = lineupChannelCount - 1; i >= 0; i--) {
                if (channelRecs[i].isSoftTunable == false) {
                    continue;
                }
                targetCh = channelRecs[i].chNo;
                break;
            }
        }
        seekChannelByNo(targetCh);
        long fastDeltaTime = System.currentTimeMillis() - lastChUpDownMs;
        Log.d(TAG, "Fast Ch Up");
        lastChUpDownMs = System.currentTimeMillis();
        // The real tune waits 1 s, so repeated presses tune only the final channel.
        tuneCursorFastStep1();
    }

    /**
     * Moves to the first soft-tunable channel in lineup order whose number is above the current
     * one. When none is higher it wraps to the first soft-tunable channel. Example with lineup 2,
     * 5, 9: from 5 the target is 9, and from 9 it is 2.
     */
    public void chDownTv() {
        Log.d(TAG, "chDownTv();");
        int targetCh = this.currentChNo;
        for (int i = 0; i < lineupChannelCount; i++) {
            if (channelRecs[i].isSoftTunable == false) {
                continue;
            }

            if (channelRecs[i].chNo > this.currentChNo) {
                targetCh = channelRecs[i].chNo;
                break;
            }
        }
        if (targetCh == this.currentChNo) {
            for (int i = 0; i < lineupChannelCount; i++) {
                if (channelRecs[i].isSoftTunable == false) {
                    continue;
                }
                targetCh = channelRecs[i].chNo;
                break;

            }
        }
        Log.d(TAG, "chDownTv() target=" + targetCh);
        seekChannelByNo(targetCh);

        long fastDeltaTime = System.currentTimeMillis() - lastChUpDownMs;
        Log.d(TAG, "Fast Ch Up");
        lastChUpDownMs = System.currentTimeMillis();
        tuneCursorFastStep1();
    }

    /**
     * Moves the channel rows down by one screen of rows.
     */
    public void pageDown() {
        epgOffsetV = epgOffsetV + rows;
        cursorUpdate();
    }

    /**
     * Single-row scrolls; the row shift alone moves the cursor to another channel.
     */
    public void cursorDown() {
        epgOffsetV = epgOffsetV + 1;
        cursorUpdate();
    }

    public void cursorUp() {
        epgOffsetV = epgOffsetV - 1;
        cursorUpdate();
    }

    /**
     * Aims one second past the end of the show under the cursor, which lands on the next show;
     * with no show it pages half an hour right. Example: a show ending at 5400 sets the target to
     * 5401, and cursorUpdate pages when that passes the window end.
     */
    public void cursorRight() {
        int nextTargetEpochRight = this.cursorShowStopEpoch;
        if (nextTargetEpochRight == 0) {
            pageRight();
            return;
        }
        //Right bumps to the next show
        nextTargetEpochRight++;
        Log.d(TAG, "right:" + nextTargetEpochRight);
        // The target never goes before the left edge.
        if (nextTargetEpochRight < gridStartEpochGmt) {
            nextTargetEpochRight = gridStartEpochGmt;
        }
        cursorTargetEpoch = nextTargetEpochRight;
        cursorUpdate();
    }

    /**
     * Aims one second before the current show's start. At or before the grid's left edge, or with
     * no show, it pages left instead.
     */
    public void cursorLeft() {
        if (cursorTargetEpoch <= gridStartEpochGmt) {
            pageLeft();
            return;
        }

        if (cursorShowStopEpoch == 0) {
            pageLeft();
            return;
        }

        cursorTargetEpoch = cursorShowStartEpoch - 1;
        cursorUpdate();
    }

    /**
     * Scrolls half an hour back unless the profile forbids it. With preventLeftRightInEpg the
     * cursor resets to gridTargetEpoch, which always lies in the current window, so cursorUpdate
     * cannot page again. preventLeftInEpg only blocks scrolling back when the grid is not ahead of
     * now.
     */
    public void pageLeft() {
        Log.d(TAG, "pageLeft()");
        if (epgAppUtils.preventLeftRightInEpg == 1) {
            cursorTargetEpoch = gridTargetEpoch;
            cursorUpdate();
            playPauseDisabledMessage();
            return;
        }
        long nowEpochl = System.currentTimeMillis() / 1000;
        int nowEpoch = (int) nowEpochl;
        if (epgAppUtils.preventLeftInEpg == 1) {
            if (gridTargetEpoch <= nowEpoch) {
                cursorTargetEpoch = gridTargetEpoch;
                cursorUpdate();
                playPauseDisabledMessage();
                return;
            }
        }
        // loadGridSoon realigns the window and, with browsing now set, puts the cursor one second
        // past the new left edge.
        gridTargetEpoch -= 1 * 30 * 60;
        stateBrowsingPastAndFuture = true;
        loadGridSoon();
        cursorUpdate();
    }

    /**
     * Scrolls half an hour forward and puts the cursor one minute before the new right edge.
     * Example: a new start of 3600 gives a target of 3600 + 7200 - 60 = 10740.
     */
    public void pageRight() {
        Log.d(TAG, "pageRight()");
        if (epgAppUtils.preventLeftRightInEpg == 1) {
            cursorTargetEpoch = gridTargetEpoch;
            cursorUpdate();
            playPauseDisabledMessage();
            return;
        }

        gridTargetEpoch += 1 * 30 * 60;
        stateBrowsingPastAndFuture = true;
        loadGridSoon();
        // Uses gridStartEpochGmt as just realigned by loadGridSoon.
        cursorTargetEpoch = gridStartEpochGmt + (cols * 30 * 60) - 60;
        cursorUpdate();
    }

    /**
     * Jumps the grid by a signed number of seconds (the 4-hour and one-day buttons) and reloads at
     * once.
     */
    public void pageTimeDiffSecs(int timeDiffSecs) {
        Log.d(TAG, "pageTimeDiffSecs(" + timeDiffSecs + ")");
        gridTargetEpoch = gridTargetEpoch + timeDiffSecs;
        stateBrowsingPastAndFuture = true;
        loadGrid();
        cursorUpdate();
    }

    /**
     * Returns the grid to now, leaves browsing mode and reloads at once.
     */
    public void pageTimeNow() {
        Log.d(TAG, "pageTimeNow()");
        scrollGridToCurrentTime();
        stateBrowsingPastAndFuture = false;
        loadGrid();
        cursorUpdate();
    }

    /**
     * Central refresh after any cursor or scroll change. It cancels digit entry, pages when the
     * cursor target leaves the window, and otherwise redraws. Paging calls back into cursorUpdate;
     * this ends because pageLeft and pageRight both leave the target inside the new window.
     */
    public void cursorUpdate() {
        if (stateChDigitOnEpg == true) {
            chDigitBack();
        }

        int gridStartEpochGmt = this.gridStartEpochGmt;
        int gridStopEpochGmt = this.gridStartEpochGmt + (cols * 30 * 60);
        if (cursorTargetEpoch >= gridStopEpochGmt) {
            pageRight();
            return;
        }
        if (cursorTargetEpoch < gridStartEpochGmt) {
            pageLeft();
            return;
        }
        epgGridView.invalidate();
    }

    /**
     * Debounces the quick-info panel: each call pushes the commit 100 ms later, so fast cursor
     * moves redraw it once.
     */
    public void updateQuickInfo() {
        nextQuickInfoUpdate = System.currentTimeMillis() + 100;
    }

    /**
     * Fills in the title, times, description and progress of the cursor cell; with no show it
     * shows the no-info text over the cursor times. Progress is elapsed time over length, in
     * percent: 900 s into an 1800 s show gives 50. A zero-length show gives 100 and an unstarted
     * one 0, and ProgressBar clamps values past the end to its max.
     */
    public void updateQuickInfoCommit() {
        nextQuickInfoUpdate = 0;
        TextView tvTitle = (TextView) findViewById(R.id.textViewTitle);
        TextView tvSubTitle = (TextView) findViewById(R.id.textViewSubTitle);
        TextView tvStartTime = (TextView) findViewById(R.id.textViewStartTime);
        TextView tvStopTime = (TextView) findViewById(R.id.textViewStopTime);
        TextView tvDesc = (TextView) findViewById(R.id.textViewDesc);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // h:mm a, in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        long startMs = ((long) this.cursorShowStartEpoch) * 1000l;
        long stopMs = ((long) cursorShowStopEpoch) * 1000l;
        Date startDte = new Date();
        startDte.setTime(startMs);
        Date stopDte = new Date();
        stopDte.setTime(stopMs);

        long nowMs = System.currentTimeMillis();
        long nowEpochl = nowMs / 1000;
        int nowEpoch = (int) nowEpochl;

        if (cursorShowRec == null) {
            tvTitle.setText(getString(R.string.epg_noinfo));
            tvSubTitle.setText("");
            tvDesc.setText("");
            tvStartTime.setText(sdf.format(startDte));
            tvStopTime.setText(sdf.format(stopDte));
            double progressPercent;

            double atSec = nowEpoch - this.cursorShowStartEpoch;
            double showSecs = this.cursorShowStopEpoch - this.cursorShowStartEpoch;

            if (showSecs < 1) {
                progressPercent = 1;
            } else if (atSec < 1) {
                progressPercent = 0;
            } else {
                progressPercent = (atSec / showSecs);
            }
            progressPercent = progressPercent * 100;
            int progressPercenti = (int) progressPercent;
            progressBar.setProgress(progressPercenti);
        } else {
            String title = cursorShowRec.title;
            String subTitle = cursorShowRec.subTitle;
            String desc = cursorShowRec.desc;

            String titleStr = title;
            String subtitleStr = subTitle;
            String descStr = desc;
            // Show text is URL-encoded. If decoding fails, the raw text is kept with plus signs
            // turned into spaces.
            try {
                titleStr = URLDecoder.decode(title, "UTF-8");
                subtitleStr = URLDecoder.decode(subTitle, "UTF-8");
                descStr = URLDecoder.decode(desc, "UTF-8");
            } catch (Exception e) {
                titleStr = title;
                subtitleStr = subTitle;
                descStr = desc;
                titleStr = titleStr.replaceAll("\\+", " ");
                subtitleStr = subtitleStr.replaceAll("\\+", " ");
                descStr = descStr.replaceAll("\\+", " ");

            }
            long startMsi = ((long) cursorShowRec.startEpoch) * 1000l;
            long stopMsi = ((long) cursorShowRec.stopEpoch) * 1000l;
            startDte.setTime(startMsi);
            stopDte.setTime(stopMsi);

            tvStartTime.setText(sdf.format(startDte));
            tvStopTime.setText(sdf.format(stopDte));
            tvTitle.setText(titleStr);
            tvSubTitle.setText(subtitleStr);
            tvDesc.setText(descStr);
            double progressPercent;

            double atSec = nowEpoch - cursorShowRec.startEpoch;
            double showSecs = cursorShowRec.stopEpoch - cursorShowRec.startEpoch;

            if (showSecs < 1) {
                progressPercent = 1;
            } else if (atSec < 1) {
                progressPercent = 0;
            } else {
                progressPercent = (atSec / showSecs);
            }
            progressPercent = progressPercent * 100;

            int pr = (int) progressPercent;
            progressBar.setProgress(pr);
        }
    }


    /**
     * Starts channel entry with a blank three-slot display; in full screen the overlay is shown so
     * the digits are visible.
     */
    public void enterChDigitEnterMode() {
        enteringChVal = "";
        stateChDigitOnEpg = true;
        ((TextView) findViewById(R.id.textViewLiveChOsd)).setText("- - -");
        ((TextView) findViewById(R.id.textViewLiveChNo)).setText("- - -");
        if(stateTvFullScreen) {
            liveOverlayShow();
        }
    }

    /**
     * Leaves channel entry and puts the overlay back to the current channel.
     */
    public void exitChDigitEnterMode() {
        enteringChVal = "";
        stateChDigitOnEpg = false;
        updateLiveChOsdToCurrent();
    }

    /**
     * Appends a digit and submits once 3 digits are typed, or 4 when epgAppUtils asks for 4.
     * Otherwise it shows the entry padded with dashes, so 1 shows as "1 - -" and 12 as "12 -", and
     * arms a 5 s timeout whose expiry submits through liveOverlayHide.
     */
    public void chDigit(int i) {
        // Digits are ignored during on-demand playback.
        if(stateOnDemand) {
            return;
        }

        if (stateChDigitOnEpg == false) {
            enterChDigitEnterMode();
        }

        enteringChVal = enteringChVal + "" + i;
        int targetLen = 3;
        if(epgAppUtils.shouldUse4Digit()) {
            targetLen = 4;
        }
        if (enteringChVal.length() == targetLen) {
            chDigitOk();
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(enteringChVal);
        for (int j = 0; j < targetLen; j++) {
            if (enteringChVal.length() <= j) {
                sb.append(" -");
            }
        }

        TextView tv = (TextView) findViewById(R.id.textViewLiveChOsd);
        tv.setText(sb.toString());
        tv = (TextView) findViewById(R.id.textViewLiveChNo);
        tv.setText(sb.toString());

        long nowMs = System.currentTimeMillis();
        timerNextHideLiveOsdMs = 5000 + nowMs;
        Log.d(TAG, "hiding overlay in 5s");
    }

    /**
     * Submits the typed number. All zeros opens the screensaver. Anything else moves the cursor
     * through seekChannelByNo and tunes only in full screen; on the guide it just scrolls. An
     * empty or unparsable entry becomes 0, which scrolls to the top of the lineup.
     */
    public void chDigitOk() {
        Log.d(TAG, "chDigitOk: " + enteringChVal);

        //all zeros opens the screensaver
        if(enteringChVal.equals("000") || enteringChVal.equals("0000")) {
            enteringChVal = "";
            clickScreensaver();
            return;
        }

        int targetCh = 0;
        try {
            targetCh = Integer.parseInt(enteringChVal);
        } catch (Exception e) {

        }
        seekChannelByNo(targetCh);
        if (stateTvFullScreen == true) {
            tuneCursor();
            return;
        }
    }

    /**
     * Sets cursorChannelRec to the last lineup entry whose number is not above the target and
     * scrolls so that entry sits two rows below the top. Example with lineup 2, 5, 9: target 7
     * picks 5 at index 1, so epgOffsetV becomes -1. A target below 1, or below every channel,
     * leaves cursorChannelRec unchanged and uses index 0.
     */
    public void seekChannelByNo(int targetCh) {
        int foundVal = 0;
        //Land on the last channel not above the target
        if (targetCh >= 1) {
            for (int i = 0; i < lineupChannelCount; i++) {
                if (channelRecs[i].chNo <= targetCh) {
                    cursorChannelRec = channelRecs[i];
                    foundVal = i;
                }
            }
        }
        epgOffsetV = foundVal - 2;

        Log.d(TAG, "seekChannelByNo(" + targetCh + ")");
        exitChDigitEnterMode();
        cursorUpdate();
    }

    public void chDigitBack() {
        exitChDigitEnterMode();
    }

    /**
     * Refreshes the overlay at once and fetches the current program in the background.
     */
    public void afterTune() {
        syncLiveChannel();
        updateLiveChOsdToCurrent();
    }

    /**
     * Asks SyncLiveChannel for currentChId's program off the UI thread. The id is read when the
     * task runs, so a channel changed in the meantime is the one fetched.
     */
    public void syncLiveChannel() {
        Log.d(TAG, "syncLiveChannel(" + currentChId + ")");
        final SyncLiveChannel slc = new SyncLiveChannel(getApplicationContext());
        slc.epgAppUtils = epgAppUtils;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                slc.targetChannelId = currentChId;
                slc.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        afterSyncLiveChannel();
                    }
                });
            }
        }.execute();
    }

    /**
     * Reads the program written to livech.txt; an id below 1 clears the title and description. A
     * subtitle, when present, goes on its own line before the description.
     */
    public void afterSyncLiveChannel() {
        ConfigFileReader cfgr = new ConfigFileReader(getApplicationContext(), "livech.txt");

        String title = cfgr.get("title");
        String subTitle = cfgr.get("subTitle");
        int recId = cfgr.getInt("id");
        int startEpoch = cfgr.getInt("startEpoch");
        int stopEpoch = cfgr.getInt("stopEpoch");
        String desc = cfgr.get("desc");

        String titleStr = "";
        String subtitleStr = "";
        String descStr = "";

        if(recId < 1) {
            currentChDesc = "";
            currentChTitle = "";
        }
        else {
            try {
                titleStr = URLDecoder.decode(title, "UTF-8");
                subtitleStr = URLDecoder.decode(subTitle, "UTF-8");
                descStr = URLDecoder.decode(desc, "UTF-8");
            } catch (Exception e) {
                titleStr = title;
                subtitleStr = subTitle;
                descStr = desc;
                titleStr = titleStr.replaceAll("\\+", " ");
                subtitleStr = subtitleStr.replaceAll("\\+", " ");
                descStr = descStr.replaceAll("\\+", " ");
            }
        }
        currentChTitle = titleStr;
        if(subtitleStr.length() > 0) {
            currentChDesc = subtitleStr + "\n" + descStr;
        }
        else {
            currentChDesc = descStr;
        }
        updateLiveChOsdToCurrent();
    }


    /**
     * Clears the program text and icon while a tune is pending, so the previous channel's info
     * does not show under the new number.
     */
    public void updateLiveChOsdToCurrentFast() {
        ((TextView) findViewById(R.id.textViewLiveTitle)).setText("");
        ((TextView) findViewById(R.id.textViewLiveDesc)).setText("");
        ImageView iv = (ImageView) findViewById(R.id.imageViewLiveIcon);
        iv.setVisibility(View.GONE);
    }

    /**
     * Writes the number, short name, title, description and icon of the current channel into the
     * overlay views without changing their visibility.
     */
    public void updateLiveChOsdToCurrent() {
        String liveOsdStr = "" + currentChNo + "  " + currentChPublicShort;
        String currentChNoStr = "" + currentChNo;
        TextView tv = (TextView) findViewById(R.id.textViewLiveChOsd);
        tv.setText(liveOsdStr);
        ((TextView) findViewById(R.id.textViewLiveChNo)).setText(currentChNoStr);
        tv = (TextView) findViewById(R.id.textViewLiveChPublicShort);
        tv.setText(currentChPublicShort);
        tv = (TextView) findViewById(R.id.textViewLiveTitle);
        tv.setText(currentChTitle);
        tv = (TextView) findViewById(R.id.textViewLiveDesc);
        tv.setText(currentChDesc);

        ImageView iv = (ImageView) findViewById(R.id.imageViewLiveIcon);

        // The icon path is relative to the app's files directory, as set by loadLineup.
        if (currentChBlackIcon.length() > 0) {
            File file = new File(getApplicationContext().getFilesDir(), currentChBlackIcon);
            Log.d(TAG, "blackIcon:" + file);
            iv.setImageURI(Uri.fromFile(file));
        }
    }

    /**
     * Shows the overlay and arms its auto-hide 3 s later.
     */
    public void liveOverlayShow() {
        updateLiveChOsdToCurrent();
        findViewById(R.id.textViewLiveBgTop).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewLiveBgBottom).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewLiveChNo).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewLiveChPublicShort).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewLiveTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewLiveDesc).setVisibility(View.VISIBLE);
        if (currentChBlackIcon.length() > 0) {
            findViewById(R.id.imageViewLiveIcon).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.imageViewLiveIcon).setVisibility(View.GONE);
        }
        long nowMs = System.currentTimeMillis();
        timerNextHideLiveOsdMs = 3000 + nowMs;
        Log.d(TAG, "hiding overlay in 5s");
    }

    /**
     * Timer target for the overlay. During digit entry the timeout submits the entry instead of
     * hiding, and while timeshift is paused the overlay stays up. Hiding also closes the live tip
     * bar that enterTvFullScreen opened with it.
     */
    public void liveOverlayHide() {
        if (stateChDigitOnEpg == true) {
            //Act as enter
            chDigitOk();
            return;
        }

        if(stateTvIsTimeshiftingPaused) {
            //keep the overlay while paused
            return;
        }
        Log.d(TAG, "liveOverlayHide()");
        timerNextHideLiveOsdMs = 0;
        findViewById(R.id.textViewLiveBgTop).setVisibility(View.GONE);
        findViewById(R.id.textViewLiveBgBottom).setVisibility(View.GONE);
        findViewById(R.id.textViewLiveChNo).setVisibility(View.GONE);
        findViewById(R.id.textViewLiveChPublicShort).setVisibility(View.GONE);
        findViewById(R.id.textViewLiveTitle).setVisibility(View.GONE);
        findViewById(R.id.textViewLiveDesc).setVisibility(View.GONE);
        findViewById(R.id.imageViewLiveIcon).setVisibility(View.GONE);
        if (stateActionBarMode == ACTIONBAR_MODE_LIVE_TIP) {
            closeLiveActionBar();
        }
    }

    /**
     * Hides the guide's views for full-screen video.
     */
    public void epgHide() {
        findViewById(R.id.textViewTime).setVisibility(View.GONE);
        findViewById(R.id.imageView4).setVisibility(View.GONE);
        findViewById(R.id.imageViewBrand).setVisibility(View.GONE);
        findViewById(R.id.textViewTitle).setVisibility(View.GONE);
        findViewById(R.id.textViewSubTitle).setVisibility(View.GONE);
        findViewById(R.id.textViewStartTime).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.textViewStopTime).setVisibility(View.GONE);
        findViewById(R.id.textViewDesc).setVisibility(View.GONE);
        findViewById(R.id.epgGridView).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutButtonsLeft).setVisibility(View.GONE);
        findViewById(R.id.textViewLiveChOsd).setVisibility(View.GONE);
        findViewById(R.id.exoPlayerBg).setVisibility(View.GONE);
        findViewById(R.id.layoutVodOsd).setVisibility(View.GONE);
        findViewById(R.id.textViewBottomBg).setVisibility(View.GONE);
    }

    /**
     * Shows the guide's views again and ends with the guide tip bar.
     */
    public void epgShow() {
        findViewById(R.id.textViewTime).setVisibility(View.VISIBLE);
        findViewById(R.id.imageView4).setVisibility(View.VISIBLE);
        findViewById(R.id.imageViewBrand).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewSubTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewStartTime).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewStopTime).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewDesc).setVisibility(View.VISIBLE);
        findViewById(R.id.epgGridView).setVisibility(View.VISIBLE);
        findViewById(R.id.linearLayoutButtonsLeft).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewLiveChOsd).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewBottomBg).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutVodOsd).setVisibility(View.GONE);
        findViewById(R.id.textViewLiveChOsd).setVisibility(View.VISIBLE);
        openGuideActionBarTip();
    }


    /**
     * Enters full-screen video with the overlay and the live tip bar.
     */
    public void enterTvFullScreen() {
        stateTvFullScreen = true;
        epgHide();
        resizeVideoToFullScreen();
        liveOverlayShow();
        openLiveActionBarTip();
    }

    /**
     * Returns to the guide with the video shrunk into its placement area.
     */
    public void leaveTvFullScreen() {
        stateTvFullScreen = false;
        liveOverlayHide();
        closeLiveActionBar();
        epgShow();
        resizeVideoToSmallVideo();
    }

    /**
     * Enter on a grid cell tunes when the cell is empty, has no program data, or is airing now,
     * counting from 5 minutes before its start; past and future shows open the info panel.
     * Example: start 10000 and now 9800 give 10000 - 300 = 9700 ≤ 9800, so it tunes.
     */
    public void goOk() {
        if (cursorShowRec == null) {
            tuneCursor();
            return;
        }
        int curStartEpoch = cursorShowRec.startEpoch;
        int curStopEpoch = cursorShowRec.stopEpoch;
        long nowEpochL = System.currentTimeMillis() / 1000l;
        int nowEpoch = (int) nowEpochL;
        int curStartEpochAdjust = curStartEpoch - (5 * 60);
        if (cursorShowRec.isNoInfo()) {
            tuneCursor();
            return;
        }
        if (curStartEpochAdjust <= nowEpoch && curStopEpoch >= nowEpoch) {
            tuneCursor();
            return;
        }
        goInfo();
    }

    /**
     * Hands an app channel to MouseWarningActivity when the channel asks for the warning, and
     * otherwise straight to AndroidAppActivity. It passes the launch time in epoch seconds, the
     * package and the warning text, and finishes this activity.
     */
    public void startAndroidApp(ChannelRec rec) {
        Log.d(TAG, "launchin channel app:  " + rec.mrl + " from ch #" + rec.chNo);
        Log.d(TAG, "showMouseWarning=" + rec.showMouseWarning);
        Intent intent;
        long startEpochL = System.currentTimeMillis() / 1000l;
        int startEpoch = (int) startEpochL;
        String startEpochStr = "" + startEpoch;
        if(rec.showMouseWarning == 1) {
            Log.d(TAG, "epg > mouse-warning");
            intent = new Intent(this, MouseWarningActivity.class);
        }
        else {

            Log.d(TAG, "epg > android-app");
            intent = new Intent(this, AndroidAppActivity.class);
        }
        intent.putExtra("startEpoch", startEpochStr);
        intent.putExtra("package", rec.androidPackage);
        intent.putExtra("error", rec.androidPackageWarning);
        startActivity(intent);
        finish();
    }


    /**
     * First half of a channel change. It copies the cursor channel into the current fields and
     * shows the overlay at once, leaving the real tune to usecTimerTick 1 s later. Each press
     * pushes timerNextTuneMs back, so quick zapping tunes once.
     */
    public void tuneCursorFastStep1() {
        Log.d(TAG, "tuneCursorFastStep1()");
        // currentLastChNo is recorded here because currentChNo is overwritten below; tuneCursor
        // then sees the same number and leaves it alone.
        if (this.currentChNo != this.currentLastChNo) {
            currentLastChNo = this.currentChNo;
        }

        if (cursorChannelRec == null) {
            Log.d(TAG, "ERROR, Cannot tune to unknown Channel, this is a 1st boot!");
            return;
        }
        int channelTypeId = cursorChannelRec.channelTypeId;
        String mrl = cursorChannelRec.mrl;
        this.currentChId = cursorChannelRec.chId;
        this.currentChNo = cursorChannelRec.chNo;
        this.currentChPublicShort = cursorChannelRec.publicShort;
        this.currentChBlackIcon = cursorChannelRec.blackIconFileName;

        liveOverlayShow();

        updateLiveChOsdToCurrentFast();
        long nowMs = System.currentTimeMillis();
        timerNextTuneMs = 1000 + nowMs;
    }

    /**
     * Tunes cursorChannelRec according to the kind of channel. App channels launch an Android app;
     * system-info and screensaver channels open those screens, or are skipped on the first tune.
     * Channels with a non-active status and a status URL show that page, web-app channels load in
     * the web view, and the rest play in the video player. Video restarts only when the channel
     * differs from tunedChId.
     */
    public void tuneCursor() {
        timerNextTuneMs = 0;
        Log.d(TAG, "tuneCursor()");
        // Records the channel being left before the current fields change, for goTvLastCh.
        if (cursorChannelRec != null && this.currentChNo != cursorChannelRec.chNo) {
            currentLastChNo = this.currentChNo;
            Log.d(TAG, "Last ChNo Set To:" + currentChNo);
        }

        if (cursorChannelRec == null) {
            Log.d(TAG, "ERROR, Cannot tune to unknown Channel, this is a 1st boot!");
            return;
        }
        int channelTypeId = cursorChannelRec.channelTypeId;
        String mrl = cursorChannelRec.mrl;
        Log.d(TAG, "chTypeId=" + channelTypeId + " mrl=" + mrl);
        if (channelTypeId == 2) {
            if (mrl.startsWith("android://")) {
                Log.d(TAG, "found app:  " + mrl);
                startAndroidApp(cursorChannelRec);
                return;
            }
        }

        if(cursorChannelRec.isLiveUrl) {
            stateIsLiveUrl = true;
        }
        else {
            stateIsLiveUrl = false;
        }

        if(cursorChannelRec.isSysInfo) {
            Log.d(TAG, "isSysInfo");
            // On the first tune after a resume these channels are stepped over, so the app does
            // not reopen them on start.
            if(firstTune) {
                chUpTv();
                return;
            }
            clickSystemInfo();
            return;
        }

        if(cursorChannelRec.isSaver) {
            Log.d(TAG, "isSaver");
            if(firstTune) {
                chUpTv();
                return;
            }
            clickScreensaver();
            return;
        }
        currentChId = cursorChannelRec.chId;
        currentChNo = cursorChannelRec.chNo;
        currentChPublicShort = cursorChannelRec.publicShort;
        currentChBlackIcon = cursorChannelRec.blackIconFileName;
        livePlayerTune(currentChId, cursorChannelRec);
        // Saved before playback starts, so the channel survives a restart.
        saveCurrentChannel();
        Log.d(TAG, "tunedMrl=" + tunedMrl);

        // A status page applies when chStatus is set to something other than ACTIVE and the status
        // URL is longer than 3 characters.
        if(cursorChannelRec.chStatus.equals("ACTIVE") == false && cursorChannelRec.chStatus.equals("") == false && cursorChannelRec.chStatusUrl.length() > 3) {
            tuneStatusWebApp();
            firstTune = false;
            return;
        }
        else if (cursorChannelRec.isWebApp == true) {
            tuneWebApp();
            firstTune = false;
            return;
        } else {
            if (stateWebAppChannel == true) {
                hideWebView();
                stateWebAppChannel = false;
            }
            findViewById(R.id.exoPlayerBg).setVisibility(View.GONE);
            hideWebView();
            enterTvFullScreen();
            // The same channel is already playing: the stream is kept, and if it is timeshifted
            // the user is reminded and the controls are shown.
            if (currentChId == tunedChId) {
                Log.d(TAG, "Not-retuning:" + currentChId + "/" + currentChMrl);
                if (stateTvIsTimeshifting == true) {
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_timeshifting), duration);
                    toast.show();
                    showTimeshiftControls();
                }
            } else {
                Log.d(TAG, "tune-to: chId=" + currentChId + "/" + currentChMrl);
                firstTune = false;
                videoLivePlayerController.mrl = currentChMrl;
                videoLivePlayerController.backupMrl = currentChBackupMrl;
                videoLivePlayerController.channelId = currentChId;
                videoLivePlayerController.setTypeLive();
                tunedMrl = currentChMrl;
                // tunedChId records what the player holds, so a later tune of the same channel
                // skips the restart.
                tunedChId = currentChId;
                videoLivePlayerController.resetError();
                // Live-URL channels loop; router streams do not.
                if(stateIsLiveUrl) {
                    videoLivePlayerController.setLoop();
                }
                else {
                    videoLivePlayerController.setNoLoop();
                }
                videoLivePlayerController.play();
                // closeVod clears the timeshift and replay flags left from earlier playback.
                closeVod();
            }
        }
        afterTune();
    }

    /**
     * Shows a web-app channel: stops the player, shrinks it to one pixel and loads the channel URL
     * full screen. tunedChId -1 makes the next video tune restart the stream.
     */
    public void tuneWebApp() {
        findViewById(R.id.exoPlayerBg).setVisibility(View.GONE);
        enterTvFullScreen();
        Log.d(TAG, "tuneWebApp() " + currentChMrl);
        closeVod();
        videoLivePlayerController.stop();
        stateWebAppChannel = true;
        tunedChId = -1;
        webViewConfigWindow(WEBVIEW_WINDOW_SIZE_FS);
        showWebView();
        loadWebViewUrl(currentChMrl);
        resizeVideoToHidden();

        afterTune();
    }
    /**
     * Like tuneWebApp, but loads the channel's status URL, which is also stored in currentChMrl.
     */
    public void tuneStatusWebApp() {
        findViewById(R.id.exoPlayerBg).setVisibility(View.GONE);
        enterTvFullScreen();
        Log.d(TAG, "tuneStatusWebApp() " + currentChMrl);
        closeVod();
        videoLivePlayerController.stop();
        stateWebAppChannel = true;
        tunedChId = -1;
        webViewConfigWindow(WEBVIEW_WINDOW_SIZE_FS);
        showWebView();
        currentChMrl = cursorChannelRec.chStatusUrl;
        loadWebViewUrl(currentChMrl);
        resizeVideoToHidden();

        afterTune();
    }

    /**
     * Rewrites lastchannel.txt as key=value lines such as currentChNo=12 and currentLastChNo=7,
     * which loadLastChannelByNo reads back. Write errors are only logged.
     */
    public void saveCurrentChannel() {
        File file = new File(getApplicationContext().getFilesDir(), "lastchannel.txt");
        if (file.exists()) {
            file.delete();
        }
        Log.d(TAG, "saveCurrentChannelToDisk:" + this.currentChNo + "," + this.currentLastChNo);
        try {
            FileOutputStream f = new FileOutputStream(file);
            String s = "currentChNo=" + this.currentChNo + "\n";
            f.write(s.getBytes(Charset.forName("UTF-8")));
            String s1 = "currentLastChNo=" + this.currentLastChNo + "\n";
            f.write(s1.getBytes(Charset.forName("UTF-8")));
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the cursor to the saved channel. currentChNo is first set to the saved last
     * channel, so the first tuneCursor records it as currentLastChNo and the last-channel key
     * still works after a restart.
     */
    public void loadLastChannelByNo() {
        Log.d(TAG, "loadLastChannelByNo()");
        ConfigFileReader cfgr = new ConfigFileReader(getApplicationContext(), "lastchannel.txt");
        int targetChNo = 0;
        int targetLastChNo = 0;
        targetChNo = cfgr.getInt("currentChNo");
        targetLastChNo = cfgr.getInt("currentLastChNo");
        this.currentChNo = targetLastChNo;
        seekChannelByNo(targetChNo);
    }

    /**
     * Picks the stream URLs for the channel. Live-URL channels use their mrl with no backup, web
     * apps use their mrl, and all others use a router-built HLS URL from getLiveMrlFromChannelId
     * plus a backup.
     */
    public void livePlayerTune(int chId, ChannelRec rec) {
        Log.d(TAG, "LivePlayer:" + rec.mrl + ", " + rec.channelTypeId + "," + rec.isLiveUrl);

        if (rec.isLiveUrl == true) {
            currentChMrl = rec.mrl;
            currentChBackupMrl = "";
            Log.d(TAG, "livePlayer.tune liveurl:" + currentChMrl);
        } else if (rec.isWebApp == true) {
            currentChMrl = rec.mrl;
            Log.d(TAG, "livePlayer.tune webapp:" + currentChMrl);
        } else {
            stateIsLiveUrl = false;
            stateWebAppChannel = false;
            currentChMrl = getLiveMrlFromChannelId(chId);
            currentChBackupMrl = getLiveBackupMrlFromChannelId(chId);
            Log.d(TAG, "livePlayer.tune:" + currentChMrl);
        }
    }


    /**
     * Tunes the previous channel. tuneCursor stores the channel being left as the new last
     * channel, so repeated presses flip between two channels.
     */
    public void goTvLastCh() {
        seekChannelByNo(currentLastChNo);
        tuneCursor();
    }

    /**
     * Puts the cursor on the current channel and returns to full screen without retuning.
     */
    public void goEpgLastCh() {
        seekChannelByNo(currentChNo);
        enterTvFullScreen();
    }

    /**
     * Used by back and by the half-hour refresh to bring the grid back to now.
     */
    public void goGridCurrentTime() {
        Log.d(TAG, "goGridCurrentTime()");
        scrollGridToCurrentTime();
        loadGrid();
        cursorUpdate();
    }

    /**
     * With PVR enabled, recording from the guide goes through the info panel.
     */
    public void recordShow() {
        Log.d(TAG, "recordShow()");
        if (epgAppUtils.enablePVR != 1) {
            featureDisabledMessage();
            return;
        }

        goInfo();
    }

    /**
     * Leaves full screen and opens the recordings page; goDvr then replaces this activity.
     */
    public void goPvrListFromInfo() {
        if (stateTvFullScreen) {
            leaveTvFullScreen();
        }
        webViewConfigWindow(WEBVIEW_WINDOW_SIZE_FS);
        openGuideActionBar();
        showWebView();
        goDvr();
    }

    /**
     * Opens the recordings page in WebViewActivity and finishes this activity; with PVR off it
     * only logs.
     */
    public void goDvr() {
        if (epgAppUtils.enablePVR != 1) {
            Log.d(TAG, "epgappUptils.enablePVR=" + epgAppUtils.enablePVR);
            featureDisabledMessage();
            return;
        }
        Log.d(TAG, "goDvr()");
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", epgAppUtils.getUrl("upapp_dvr2"));
        Log.d(TAG, "switch: epg > web");
        startActivity(intent);
        finish();
    }

    public void leaveDvr() {
    }

    /**
     * Tunes after 500 ms. onPause's removeCallbacksAndMessages cancels the tune if the activity
     * pauses first.
     */
    public void tuneCursorSoon() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tuneCursor();
                    }
                });
            }
        }, 500);
    }

    /**
     * Opens info after 500 ms through the same handler, so a pause also cancels it.
     */
    public void goInfoSoon() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goInfo();
                    }
                });
            }
        }, 500);
    }

    /**
     * Opens the search page in WebViewActivity and finishes this activity.
     */
    public void goSearch() {
        Log.d(TAG, "goInfo()  startWebView");
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", epgAppUtils.getUrl("upapp_search"));
        Log.d(TAG, "switch: epg > web");
        startActivity(intent);
        finish();
    }

    /**
     * Opens info for the replayed show two minutes past its start, so the lookup lands inside it,
     * clamped to one second before the stop. Example: start 5000 and stop 5060 give 5120, clamped
     * to 5059.
     */
    public void goInfoReplay() {
        Log.d(TAG, "goInfoReplay()");
        int replayStartEpochAdjusted = replayStartEpoch + 60 + 60 ;
        if(replayStartEpochAdjusted > replayStopEpoch) {
            replayStartEpochAdjusted = replayStopEpoch-1;
        }
        epgActivityInfoController.targetChId = replayChId;
        epgActivityInfoController.targetEpoch = replayStartEpochAdjusted;
        closeLiveActionBar();
        epgActivityInfoController.show();
    }

    public void afterInfo() {
        if(stateReplay) {
            return;
        }
    }

    /**
     * Opens the info overlay for the cursor's show, or for the current channel at the grid time
     * when the cell is empty or has no start.
     */
    public void goInfo() {
        if(stateReplay) {
            goInfoReplay();
            return;
        }
        Log.d(TAG, "goInfo()");
        int curChId = cursorShowRec == null ? currentChId : cursorShowRec.chId;
        int curStartEpoch = cursorShowRec == null ? 0 : cursorShowRec.startEpoch;

        if(curStartEpoch < 1) {
            curStartEpoch = this.gridTargetEpoch;
        }
        epgActivityInfoController.targetEpoch = curStartEpoch;
        epgActivityInfoController.targetChId = curChId;
        epgActivityInfoController.show();

    }

    /**
     * Shows a page full screen and enters browsing mode, in which onKeyDown forwards keys to the
     * page.
     */
    public void openWebViewUrl(String url) {
        webViewConfigWindow(WEBVIEW_WINDOW_SIZE_FS);
        showWebView();
        hideActionBar();
        findViewById(R.id.textViewLiveChOsd).setVisibility(View.GONE);
        loadWebViewUrl(url);
        stateWebviewBrowsing = true;
        closeLiveActionBar();
    }

    /**
     * Schedules a recording of the cursor show on the server, then refreshes pvr.txt and the
     * grid's PVR marks. The confirmation toast shows at once; a reply that does not start with ok
     * adds an error toast from the background thread.
     */
    public void goRecordDirect() {

        if (cursorShowRec == null) {
            goInfo();
            return;
        }
        if (epgAppUtils.enablePVR != 1) {
            featureDisabledMessage();
            return;
        }

        int curChId = cursorShowRec.chId;
        int curStartEpoch = cursorShowRec.startEpoch;
        int curStopEpoch = cursorShowRec.stopEpoch;
        if (curChId < 1 || curStartEpoch < 1 || curStopEpoch< 1 ) {
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_recdirect_invalid), duration);
            toast.show();
            return;
        }
        String eserial = epgAppUtils.getSerial();
        // The request carries channel, start, stop and device serial.
        final String fp = "chId=" + cursorShowRec.chId + "&start=" + curStartEpoch + "&stop=" + curStopEpoch + "&serial=" + eserial;
        final String fmrl = epgAppUtils.getUrl("upapp_recdirect");
        Log.d(TAG, "rec-direct: " + fmrl + "?" + fp);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DownloadFileCommand dnl = new DownloadFileCommand();
                dnl.downloadFileSync(getApplicationContext(), fmrl, "recdirect.txt", fp, 3000);
                String recdirectRead = dnl.readFile(getApplicationContext(), "recdirect.txt");
                if (recdirectRead.startsWith("ok") == false) {
                    showToastUi(getString(R.string.recdirect_error));
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        syncPvrRecs();
                    }
                });
            }
        }.execute();

        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_recdirect), duration);
        toast.show();
    }

    /**
     * Downloads pvr.txt in the background, then rebuilds pvrRecs on the UI thread.
     */
    public void syncPvrRecs() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DownloadFileCommand dnlPvr = new DownloadFileCommand();
                String eserial = epgAppUtils.getSerial();
                String fparams = "serial=" + eserial;
                String mrlPvr = epgAppUtils.getUrl("upapp_sync_pvr");
                dnlPvr.downloadFileSync(getApplicationContext(), mrlPvr, "pvr.txt", fparams, 3000);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadPvrRecs();
                    }
                });
            }
        }.execute();
    }

    /**
     * Shows a toast from any thread by posting to the UI thread.
     */
    public void showToastUi(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
               showToast(s);
            }
        });
    }

    public void showToast(String t) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getApplicationContext(),t, duration);
        toast.show();
    }

    /**
     * Loads the brand values from SyncNow and shows brandepgimg.png when a brand guide image is
     * configured and the file exists.
     */
    public void loadBrand() {
        SyncNow sn = new SyncNow(getApplicationContext());
        sn.load();
        brandImg = sn.get("brandImg");
        brandName = sn.get("brandName");
        brandBgColorStr = sn.get("brandBgColorStr");
        brandFgColorStr = sn.get("brandFgColorStr");
        brandHomeUrl = sn.get("brandHomeUrl");
        brandLogo = sn.get("brandLogo");
        brandEpgImg = sn.get("brandEpgImg");
        if (brandEpgImg.length() > 0) {
            File file = new File(getApplicationContext().getFilesDir(), "brandepgimg.png");
            if (file.exists()) {
                ImageView iv = (ImageView) findViewById(R.id.imageViewBrand);
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                iv.setImageBitmap(myBitmap);
            }
        }

    }
    /**
     * Builds the backup HLS URL from routerLiveUrlBackup, or returns an empty string when
     * routerBackupUrl is empty. It applies the same slash cleanup as getLiveMrlFromChannelId.
     */
    public String getLiveBackupMrlFromChannelId(int chId) {
        SyncNow sn = new SyncNow(getApplicationContext());
        sn.load();
        String routerBackupUrl = sn.get("routerBackupUrl");
        String routerLiveUrlBackup = sn.get("routerLiveUrlBackup");
        if(routerBackupUrl.length() < 1) {
            return "";
        }
        String routerDes = sn.get("routerDes");
        int subId = sn.getInt("subId");
        int stbId = sn.getInt("stbId");
        int routerId = sn.getInt("routerId");
        String liveMrl = routerLiveUrlBackup + "/live/" + chId + "/live.m3u8";

        liveMrl = liveMrl.replace("///", "/");
        liveMrl = liveMrl.replace("//", "/");
        liveMrl = liveMrl.replace("http:/", "http://");
        liveMrl = liveMrl.replace("https:/", "https://");
        return liveMrl;
    }

    public String getLiveMrlFromChannelId(int chId) {
        SyncNow sn = new SyncNow(getApplicationContext());
        sn.load();
        String routerUrl = sn.get("routerUrl");
        String routerLiveUrl = sn.get("routerLiveUrl");
        String routerDes = sn.get("routerDes");
        int subId = sn.getInt("subId");
        int stbId = sn.getInt("stbId");
        int routerId = sn.getInt("routerId");
        String serial = epgAppUtils.getSerial();
        String liveMrl = routerLiveUrl + "/live/" + chId + "/live.m3u8";

        liveMrl = liveMrl.replace("///", "/");
        liveMrl = liveMrl.replace("//", "/");
        liveMrl = liveMrl.replace("http:/", "http://");
        liveMrl = liveMrl.replace("https:/", "https://");
        return liveMrl;
    }
    /**
     * Back during timeshift opens the live bar, where the user chooses how to leave.
     */
    public void timeshiftExitAsk() {
        openLiveActionBar();
    }

    /**
     * Leaves replay. The playback flags are cleared at once, and tunedChId -1 forces the live
     * retune scheduled 500 ms later.
     */
    public void stopReplay() {
        Log.d(TAG, "stopReplay()");

        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_timeshifting_back), duration);
        toast.show();
        tunedChId = -1;
        tuneCursorSoon();
        closeVod();
        liveOverlayShow();
        stateTvIsTimeshifting = false;
        stateTvIsTimeshiftingPaused = false;
        stateReplay = false;
        stateVod = false;
        stateOnDemand = false;
        stateIsLiveUrl = true;
        openLiveActionBarTip();
    }

    /**
     * Switches the player back to the channel's live stream and clears every timeshift, replay and
     * on-demand flag; the grid time is reset to now.
     */
    public void timeshiftBackToLive() {
        Log.d(TAG, "timeshift-back-to-live chId=" + currentChId);
        videoLivePlayerController.mrl = currentChMrl;
        videoLivePlayerController.backupMrl = currentChBackupMrl;
        videoLivePlayerController.channelId = currentChId;
        tunedMrl = currentChMrl;
        tunedChId = currentChId;
        videoLivePlayerController.resetError();
        videoLivePlayerController.setTypeLive();
        videoLivePlayerController.play();

        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_timeshifting_back), duration);
        toast.show();
        closeVod();
        liveOverlayShow();
        stateTvIsTimeshifting = false;
        stateTvIsTimeshiftingPaused = false;
        stateReplay = false;
        stateVod = false;
        stateOnDemand = false;
        stateIsLiveUrl = true;
        gridTargetEpoch = getNowEpoch();
        cursorUpdate();
        openLiveActionBarTip();
    }

    public int getNowEpoch() {
        return (int) (System.currentTimeMillis() / 1000l);
    }

    /**
     * Skips 30 s ahead in the timeshift buffer; a target at or past the buffer's duration returns
     * to live instead. Example: at 50000 ms of 70000, the target 80000 goes back to live.
     */
    public void forwardTimeshiftTv() {
        if(stateWebAppChannel) {
            return;
        }
        if(epgAppUtils.preventTimeshift == 1) {
            playPauseDisabledMessage();
            return;
        }
        long pos = videoLivePlayerController.getCurrentPositionMs();
        long dur = videoLivePlayerController.getCurrentDurationMs();
        pos = pos + (30000);
        if (pos >= dur) {
            Log.d(TAG, "forwardTimeshiftTv() timeshifting ... back to live (" + pos + "  >  " + dur + ")");
            timeshiftBackToLive();
        } else {
            Log.d(TAG, "forwardTimeshiftTv() timeshifting ... live.seekToMs(" + pos + " / " + dur + ")");
            videoLivePlayerController.seekToMs(pos);
        }
    }

    /**
     * Same as forwardTimeshiftTv, with a 300 s step.
     */
    public void forwardTimeshiftTv2() {
        if(stateWebAppChannel) {
            return;
        }
        if(epgAppUtils.preventTimeshift == 1) {
            playPauseDisabledMessage();
            return;
        }
        long pos = videoLivePlayerController.getCurrentPositionMs();
        long dur = videoLivePlayerController.getCurrentDurationMs();
        pos = pos + (30000*10);
        if (pos >= dur) {
            Log.d(TAG, "forwardTimeshiftTv2() timeshifting ... back to live (" + pos + "  >  " + dur + ")");
            timeshiftBackToLive();
        } else {
            Log.d(TAG, "forwardTimeshiftTv2() timeshifting ... live.seekToMs(" + pos + " / " + dur + ")");
            videoLivePlayerController.seekToMs(pos);
        }
    }
    /**
     * Skips 300 s ahead and is ignored when that passes the end.
     */
    public void forward2OnDemand() {
        long pos = videoLivePlayerController.getCurrentPositionMs();
        long dur = videoLivePlayerController.getCurrentDurationMs();
        pos = pos + (30000*10);
        if (pos > dur) {
            return;
        }
        videoLivePlayerController.seekToMs(pos);
    }



    /**
     * Skips 30 s ahead and is ignored when that passes the end.
     */
    public void forwardOnDemand() {
        long pos = videoLivePlayerController.getCurrentPositionMs();
        long dur = videoLivePlayerController.getCurrentDurationMs();
        pos = pos + (30000);
        if (pos > dur) {
          return;
        }
        videoLivePlayerController.seekToMs(pos);
    }

    /**
     * Steps back 10 s and is ignored when less than 10 s in.
     */
    public void rewindOnDemand() {
        long pos = videoLivePlayerController.getCurrentPositionMs();
        long dur = videoLivePlayerController.getCurrentDurationMs();
        pos = pos - (10000);
        if (pos < 0 ) {
            return;
        }
        videoLivePlayerController.seekToMs(pos);
    }

    /**
     * Back on live video. While timeshifting, more than 20 s in steps back 20 s; on live, more
     * than 5 s in seeks to position 0. Otherwise, unless replaying, the current show restarts from
     * its start through restartCurrentShow.
     */
    public void rewindLiveTv() {
        if(stateWebAppChannel) {
            return;
        }
        if(epgAppUtils.preventTimeshift == 1) {
            playPauseDisabledMessage();
            return;
        }
        if (stateTvIsTimeshifting) {
            long pos = videoLivePlayerController.getCurrentPositionMs();
            if (pos >= 20000) {
                //More than 20s in, seek back within the timeshift
                pos = pos - 20000;
                Log.d(TAG, "rewindLiveTv() timeshifting ... live.seekTo(" + pos + ")");
                videoLivePlayerController.seekToMs(pos);
                return;
            }
            //Less than 20s in, restart the current program
            Log.d(TAG, "rewindLiveTv() timeshifting ... at start (going on-demand)");
        } else {
            long pos = videoLivePlayerController.getCurrentPositionMs();
            long dur = videoLivePlayerController.getCurrentDurationMs();
            Log.d(TAG, "rewindLiveTv() live quick back? ... live.seekTo(" + pos + ")");
            //Quick Live Step Back
            if (pos > 5000) {
                Log.d(TAG, "rewindLiveTv() live quick back! ... live.seekTo(" + pos + ")");
                videoLivePlayerController.seekToMs(0);
                return;
            }
            Log.d(TAG, "rewindLiveTv() normal  (going on-demand)   " + pos + "/" + dur);
        }
        if (stateReplay) {
            return;
        }
        restartCurrentShow();
    }


    /**
     * Starts the current show from its start as timeshifted video, which startVodRestart leaves
     * paused. With stateOnDemandIsPaused false, the first pauseOnDemand pauses and the second
     * unpauses, so playback ends up running.
     */
    public void restartCurrentShow() {
        if(epgAppUtils.preventTimeshift == 1) {
            playPauseDisabledMessage();
            return;
        }
        if(stateWebAppChannel) {
            return;
        }
        startVodRestart();
        pauseOnDemand();
        pauseOnDemand();
    }


    public void playPvrJs(int pvrRecId, String pvrMrl, int seekTo) {
        playPvrUi(pvrMrl, "" + pvrRecId, seekTo);
    }

    /**
     * Stores the content id for the end-of-playback page and posts playPvr to the UI thread, so it
     * can be called from a background thread.
     */
    public void playPvrUi(String relMrl, String contentId, int seekTo) {
        final String fmrl = relMrl;
        final String fcontentId = contentId;
        currentPvrContentId = contentId;
        final int fSeekTo = seekTo;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playPvr(fmrl, fcontentId, fSeekTo);
            }
        });
    }


    /**
     * Plays a recording full screen in on-demand mode from seekTo seconds (90 gives 90000 ms) and
     * opens the on-demand bar with Pause focused.
     */
    public void playPvr(String fullMrl, String contentId, int seekTo) {
        hideSync();
        vodCurrentMrl = fullMrl;
        enterTvFullScreen();
        vodCurrentContentId = contentId;
        vodCurrentPosSecs = 0;
        enterTvFullScreen();
        startVodMrl(fullMrl);
        long seekToMs = 0;
        if(seekTo > 0) {
            seekToMs = seekTo * 1000l;
            Log.d(TAG, "playPvr seekToMs="+seekToMs);
        }
        videoLivePlayerController.seekToMs(seekToMs);
        videoLivePlayerController.unPause();
        stateOnDemandIsPaused = false;
        stateOnDemand = true;
        stateTvIsTimeshiftingPaused = false;
        stateTvIsTimeshifting = false;
        stateReplay = false;
        Log.d(TAG, "set stateVod=true  #6");
        Log.d(TAG,"set stateOnDemand=true  #6");
        stateVod = true;
        openVodActionBar();
        findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
        View v = findViewById(R.id.buttonActionPause);
        v.setVisibility(View.VISIBLE)        ;
        v.requestFocus();
    }

    /**
     * Ends on-demand playback: saves the position, stops, clears every playback flag and retunes
     * the cursor channel. After a recording, startVodMrl had set tunedChId to -1, so this restarts
     * the live stream. It ends on the guide.
     */
    public void stopVod() {
        savePvrPos();
        videoLivePlayerController.stop();
        stateOnDemandIsPaused = false;
        stateOnDemand = false;
        stateTvIsTimeshiftingPaused = false;
        stateTvIsTimeshifting = false;
        stateReplay = false;
        stateVod = false;
        hideActionBar();
        epgShow();
        tuneCursor();
        leaveTvFullScreen();
        epgShow();
   }

    //Playing from info
    public void playTimeshiftFromInfo(int chId, int start, int stop) {
        playTimeShiftJs(chId, start, stop);
    }


    /**
     * Builds the relative query of chId, start and stop, records the replay window for
     * goInfoReplay, and starts the replay on the UI thread.
     */
    public void playTimeShiftJs(int chId, int start, int stop) {
        String mrl = "chId=" + chId + "&start=" + start + "&stop=" + stop;
        Log.d(TAG, "timeshift-relativeMrl:" + mrl);
        replayChId = chId;
        replayStartEpoch = start;
        replayStopEpoch = stop;
        playTimeshiftMrlUi(mrl);

    }

    /**
     * Posts the replay start to the UI thread, so it can be called from a background thread.
     */
    public void playTimeshiftMrlUi(String relMrl) {
        final String fmrl = relMrl;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playTimeshiftMrl(fmrl);
            }
        });
    }

    /**
     * Starts the replay from its beginning, playing, with the live bar showing replay controls.
     */
    public void playTimeshiftMrl(String relMrl) {
        hideSync();
        enterTvFullScreen();
        startReplayMrl(relMrl);
        videoLivePlayerController.seekToMs(0);
        videoLivePlayerController.unPause();
        findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
        View v = findViewById(R.id.buttonActionPause);
        v.setVisibility(View.VISIBLE)        ;
        v.requestFocus();
        stateTvIsTimeshiftingPaused = false;
        Log.d(TAG, "set stateVod=true  #7");
        stateVod = true;
        stateTvIsTimeshifting = true;
        stateReplay = true;
        openLiveActionBar();
    }


    /**
     * Restarts the current show from its start and plays it at once, unlike restartCurrentShow,
     * which goes through the pause toggle.
     */
    public void restartCurrentShowBegining() {
        if(epgAppUtils.preventTimeshift == 1) {
            playPauseDisabledMessage();
            return;
        }
        if(stateWebAppChannel) {
            return;
        }
        startVodRestart();
        videoLivePlayerController.seekToMs(0);
        videoLivePlayerController.unPause();
        findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
        View v = findViewById(R.id.buttonActionPause);
        v.setVisibility(View.VISIBLE)        ;
        v.requestFocus();
        stateTvIsTimeshiftingPaused = false;
    }

    /**
     * Toggles on-demand pause. Unpausing hides the bar after 3 s; pausing saves the position to
     * the server and cancels the bar's auto-hide, so the Play button stays reachable.
     */
    public void pauseOnDemand() {
        if(stateOnDemandIsPaused) {
            videoLivePlayerController.unPause();
            stateOnDemandIsPaused = false;
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_unpaused), duration);
            toast.show();
            hideActionBarSoon();

            findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
            View v = findViewById(R.id.buttonActionPause);
            v.setVisibility(View.VISIBLE)        ;
            v.requestFocus();
        }
        else {
            videoLivePlayerController.pause();
            savePvrPos();
            stateOnDemandIsPaused = true;
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_paused), duration);
            toast.show();

            findViewById(R.id.buttonActionPause).setVisibility(View.GONE);
            View v = findViewById(R.id.buttonActionPlay);
            v.setVisibility(View.VISIBLE);
            v.requestFocus();
            timerNextHideActionBarMs = 0;
        }
    }

    /**
     * Seeks the on-demand video to its start.
     */
    public void restartOnDemand() {
        videoLivePlayerController.seekToMs(0);
    }

    /**
     * Pause on live video. Inside timeshift it toggles pause; on live it switches to a timeshift
     * stream that starts paused.
     */
    public void pauseLiveTv() {
        if(epgAppUtils.preventTimeshift == 1) {
            playPauseDisabledMessage();
            return;
        }
        if(stateWebAppChannel) {
            return;
        }

        if (stateTvIsTimeshifting) {
            if (stateTvIsTimeshiftingPaused) {
                Log.d(TAG, "live-unpause");
                videoLivePlayerController.unPause();
                stateTvIsTimeshiftingPaused = false;
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_unpaused), duration);
                toast.show();
                showTimeshiftControls();
                hideActionBarSoon();
            } else {
                Log.d(TAG, "live-pause");
                videoLivePlayerController.pause();
                stateTvIsTimeshiftingPaused = true;
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_paused), duration);
                toast.show();

                showTimeshiftControls();
            }
            return;
        } else {
            //switch to timeshift
            startVodTimeshift();
        }
    }

    /**
     * Toggles captions on the player and saves the new state, which onCreate restores.
     */
    public void toggleCC() {
        if(stateWebAppChannel) {
            return;
        }
        videoLivePlayerController.toggleCC();
        epgAppUtils.saveCCState(videoLivePlayerController.stateCC);
    }

    /**
     * Opens the system status screen, first through PinActivity with the configured PIN when
     * syncdb.txt requires it and this activity was started with extras. Every path finishes this
     * activity.
     */
    public void clickSystemInfo() {
        ConfigFileReader cfgr = new ConfigFileReader(getApplicationContext(), "syncdb.txt");
        int sysInfoReqPin = cfgr.getInt("sysInfoReqPin");

        if (sysInfoReqPin == 1) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                String pinSysInfo = cfgr.get("configPin");
                Intent intent = new Intent(this, PinActivity.class);
                intent.putExtra("backAction", "");
                intent.putExtra("okAction", "sysinfo");
                intent.putExtra("pin", pinSysInfo);
                Log.d(TAG, "switch: sysinfo > pin (settings)");
                startActivity(intent);
                finish();
                return;
            }

        }
        Log.d(TAG, "clickSystemInfo");
        Intent intent = new Intent(this, SystemStatusActivity.class);
        intent.putExtra("exitIntent", "epg");
        Log.d(TAG, "switch: epg > sysinfo");
        startActivity(intent);
        finish();
    }



    /**
     * Clears its own deadline so the warning shows once per countdown.
     */
    public void showScreensaverWarning() {
        timerNextScreenSaverWarn = 0;
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.saver_warning), duration);
        toast.show();
    }
    /**
     * Stops playback before switching to the screensaver activity and finishing this one.
     */
    public void clickScreensaver() {
        Log.d(TAG, "clickScreensaver");
        videoLivePlayerController.stop();
        Intent intent = new Intent(this, ScreenSaverActivity.class);
        Log.d(TAG, "switch: epg > clickScreensaver");
        startActivity(intent);
        finish();
    }

    /**
     * Posts hideWebView to the UI thread.
     */
    public void hideWebViewUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideWebView();
            }
        });
    }
    /**
     * Hides the web view, replaces its page with the loading page and leaves browsing mode.
     * Clearing webViewCurrentUrl means errors from the loading page never match the primary page.
     */
    public void hideWebView() {
        webView.setVisibility(View.GONE);
        webViewCurrentUrl = "";
        webView.loadUrl( epgAppUtils.getUrl("upapp_loading"));
        stateWebviewBrowsing = false;
    }

    /**
     * Focus is cleared so the page does not take keys until onKeyDown forwards them.
     */
    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
        webView.clearFocus();
    }

    /**
     * Configures the shared WebView and exposes WebAppInterfaceEpgWebView to page scripts under
     * the name Android. Called from onCreate and again on every resume.
     */
    public void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setNeedInitialFocus(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Webview.onPageFinished()");
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.d(TAG, "Webview.onReceivedHttpError(" + errorResponse + ")");
                super.onReceivedHttpError(view, request, errorResponse);
                // turl is compared with webViewCurrentUrl, the full URL including the parameters
                // loadWebViewUrl appended.
                String turl = request.getUrl().toString();
                if(turl.length() < 1) {
                    return;
                }

                //Only an error on the main page counts, sub resources are ignored
                if(turl.equals(webViewCurrentUrl)) {
                    Log.d(TAG, "Webview.onReceiveHttpError:  PRIMARY PAGE, URL=" + turl + " FAILING ");
                    webViewHttpErrorUi();
                }
                else {
                    Log.d(TAG, "Webview.onReceiveHttpError: NOT PRIMARY PAGE, URL=" + turl + " IGNORING ");
                }

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d(TAG, "Webview.onReceivedHttpError(" + error + ")");
                super.onReceivedError(view, request, error);
            }
        });
        webView.setBackgroundColor(Color.TRANSPARENT); //transparent on webview load
        // Interface methods are called on a WebView background thread, not the UI thread; the
        // Ui-suffixed methods here post their work to the UI thread.
        webView.addJavascriptInterface(new WebAppInterfaceEpgWebView(this), "Android");
    }

    /**
     * Appends device parameters, loads the page and records the final URL for error matching. A
     * URL without ? gets one first, so page becomes page?&serial=...; gmtOffset is the raw zone
     * offset in milliseconds without daylight saving, and nocache changes on every load.
     */
    public void loadWebViewUrl(String url) {
        if(!url.contains("?")) {
            url = url + "?";
        }
        String loc = Locale.getDefault().getDisplayLanguage();

        Calendar mCalendar = new GregorianCalendar();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        int mGMTOffset = mTimeZone.getRawOffset();
        String tzName = mTimeZone.getID();
        String eserial = epgAppUtils.getSerial();
        url = url + "&serial=" + eserial + "&locale=" + loc + "&gmtOffset=" + mGMTOffset + "&tz=" + tzName + "&nocache="+ System.currentTimeMillis();
        Log.d(TAG, "loadWebViewUrl:" + url);
        webViewCurrentUrl = url;
        webView.loadUrl(url);
    }

    /**
     * Gives dst the measured size and window position of src, as RelativeLayout size and margins.
     * src must already be laid out, or the size comes out 0.
     */
    public void copyViewSizeAndPositionToRelLayout(View src, View dst) {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight= contentViewTop - statusBarHeight;
        int vw = src.getMeasuredWidth();
        int vh = src.getMeasuredHeight();
        int posp[] = {0, 0};
        src.getLocationInWindow(posp);
        int vx = posp[0];
        int vy = posp[1];
        Log.d(TAG, "sbh:" + statusBarHeight + " cvt:" + contentViewTop + " vw=" + vw + " vy=" + vy);

        Resources resources = getApplicationContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            Log.d(TAG, "dimension===>" + resources.getDimensionPixelSize(resourceId));
            resources.getDimensionPixelSize(resourceId);
        }

        Log.d(TAG, "resize dst view to:" + vw + "x" + vh + "+" + vx + "+" + vy);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(vw, vh);
        params.leftMargin = vx;
        params.topMargin = vy;
        dst.setLayoutParams(params);
    }
    public void webViewConfigWindow(int reqSize) {
        switch (reqSize) {
            case WEBVIEW_WINDOW_SIZE_ALMOST_FS:
                Log.d(TAG, "webivew Config Window copy webViewPlacement");
                View v = findViewById(R.id.webViewPlacement);
                copyViewSizeAndPositionToRelLayout(v, webView);
            case WEBVIEW_WINDOW_SIZE_FS:
                Log.d(TAG, "webivew Config Window copy webViewPlacement");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                params.leftMargin = 0;
                params.topMargin = 0;
                webView.setLayoutParams(params);
                break;
        }
    }

    /**
     * Translates remote keys into keys the page handles: menu and play/pause become M, info
     * becomes I, back becomes DEL, and enter and the arrows pass as themselves. Returns false for
     * other keys, so onKeyDown hands them to super.
     */
    public boolean webViewOnKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "Webview.onKeyDown:" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MENU:
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M));
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                Log.d(TAG, "debug1");
                return true;

            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_NOTIFICATION:
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
                return true;

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ESCAPE:
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
                return true;
        }
        return false;
    }

    /**
     * Posts webViewBackClick to the UI thread.
     */
    public void webViewBackBeforePlayUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewBackClick();
            }
        });
    }

    /**
     * Posts webViewBackClick to the UI thread.
     */
    public void webViewBackClickToUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewBackClick();
            }
        });
    }

    /**
     * Leaves browsing mode. On the guide it reopens the guide bar and shows the channel line
     * again.
     */
    public void webViewBackClick() {
        Log.d(TAG, "webViewBackClick");
        if(stateWebviewBrowsing == true) {
            Log.d(TAG, "exiting webvew browsing...");
            hideWebView();
            stateWebviewBrowsing = false;
            if(stateTvFullScreen == false) {
                openGuideActionBar();
            }
            if(stateTvFullScreen == false) {
                View v = findViewById(R.id.textViewLiveChOsd);
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    public void webViewHttpErrorUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewHttpError();
            }
        });
    }
    /**
     * Always shows the error toast, but leaves browsing only when browsing is active.
     */
    public void webViewHttpError() {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_error_404), duration);
        toast.show();
        if(stateWebviewBrowsing == false) {
            return;
        }
        hideWebView();
        stateWebviewBrowsing = false;
    }

    /**
     * Starts with the bar hidden and every button gone.
     */
    public void setupActionBar() {
        hideAllActionBarButtons();
        hideActionBar();
    }

    /**
     * Shows only the menu button on the guide. stateActionBar stays false, so keys go to normal
     * guide handling instead of actionBarKeyDown. With preventMenuBar the bottom background is
     * shown without buttons.
     */
    public void openGuideActionBarTip() {
        hideAllActionBarButtons();
        showActionBar();
        if(epgAppUtils.preventMenuBar == 1) {
            Log.d(TAG, "appprofile.preventMenuBar=1 , not showing");
            return;
        }
        View v = findViewById(R.id.buttonActionMenu);
        v.setVisibility(View.VISIBLE);
        v.clearFocus();
        stateActionBarMode = ACTIONBAR_MODE_GUIDE_TIP;
        stateActionBar = false;
    }

    /**
     * Live counterpart of the guide tip; with preventMenuBar it changes nothing.
     */
    public void openLiveActionBarTip() {
        if(epgAppUtils.preventMenuBar == 1) {
            Log.d(TAG, "appprofile.preventMenuBar=1 , not showing");
            return;
        }
        hideAllActionBarButtons();
        showActionBar();

        View v = findViewById(R.id.buttonActionMenu);
        v.setVisibility(View.VISIBLE);
        v.clearFocus();

        stateActionBarMode = ACTIONBAR_MODE_LIVE_TIP;
        stateActionBar = false;
    }

    /**
     * Closes the live bar and the on-demand overlay and resets the mode to CLOSED.
     */
    public void closeLiveActionBar() {
        Log.d(TAG, "closeLiveActionBar()");
        hideAllActionBarButtons();
        hideVodControls();
        findViewById(R.id.buttonActionMenu).setVisibility(View.VISIBLE);
        hideActionBar();
        stateActionBarMode = ACTIONBAR_MODE_CLOSED;
        stateActionBar = false;
    }

    /**
     * Same result as closeLiveActionBar, used by the timeshift paths.
     */
    public void closeTimeshiftActionBar() {
        hideAllActionBarButtons();
        findViewById(R.id.buttonActionMenu).setVisibility(View.VISIBLE);
        hideActionBar();
        hideVodControls();
        stateActionBarMode = ACTIONBAR_MODE_CLOSED;
        stateActionBar = false;
    }

    /**
     * Opens the on-demand bar with Pause focused and marks the bar open in ONDEMAND mode, so keys
     * and clicks go to the on-demand handlers.
     */
    public void openVodActionBar() {
        Log.d(TAG, "openVodActionBar");
        showActionBar();
        showVodControls();
        findViewById(R.id.buttonActionMenuHide).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionMenu).setVisibility(View.GONE);
        findViewById(R.id.buttonActionMenuTv).setVisibility(View.GONE);
        findViewById(R.id.buttonActionStop).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionRw).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionFw).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
        View v = findViewById(R.id.buttonActionPause);
        v.setVisibility(View.VISIBLE); //pause is on first
        v.requestFocus();
        findViewById(R.id.buttonActionCC).setVisibility(View.VISIBLE);
        stateActionBarMode = ACTIONBAR_MODE_ONDEMAND;
        stateActionBar = true;
    }

    /**
     * Shows the full live button set, focused on Guide, then narrows it by state. Replay,
     * timeshift and on-demand playback swap in their own controls and return. Web-app channels
     * lose the recording and playback buttons, profile limits remove the timeshift and PVR
     * buttons, and live-URL channels lose the recording and playback buttons.
     */
    public void openLiveActionBar() {
        if(epgAppUtils.preventMenuBar == 1) {
            Log.d(TAG, "appprofile.preventMenuBar=1 , not showing");
            return;
        }
        hideAllActionBarButtons();

        showActionBar();

        Log.d(TAG, "openLiveActionBar()");
        View v  = findViewById(R.id.buttonActionGuide);
        v.setVisibility(View.VISIBLE);
        v.requestFocus();
        findViewById(R.id.buttonActionSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionRw).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionRestart).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
        findViewById(R.id.buttonActionPause).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionRec).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionDvr2).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionCC).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionSysInfo).setVisibility(View.VISIBLE);
        stateActionBarMode = ACTIONBAR_MODE_LIVE;
        stateActionBar = true;
        if(stateReplay) {
            showReplayControls();
            Log.d(TAG,"openLiveActionBar()->stateReplay");
            return;
        }
        if(stateTvIsTimeshifting || stateTvIsTimeshiftingPaused) {
            showTimeshiftControls();
            Log.d(TAG,"openLiveActionBar()->stateTvIsTimeshifting");
            return;
        }

        if(stateVod) {
            showVodControls();
            Log.d(TAG,"openLiveActionBar()->stateVod");
            return;
        }
        if(stateWebAppChannel) {
            findViewById(R.id.buttonActionRec).setVisibility(View.GONE);
            findViewById(R.id.buttonActionRw).setVisibility(View.GONE);
            findViewById(R.id.buttonActionRestart).setVisibility(View.GONE);
            findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonActionPause).setVisibility(View.GONE);
            Log.d(TAG,"openLiveActionBar()->stateWebAppChannel");
            return;
        }

        if(epgAppUtils.preventTimeshift == 1) {
            findViewById(R.id.buttonActionRw).setVisibility(View.GONE);
            findViewById(R.id.buttonActionRestart).setVisibility(View.GONE);
            findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonActionPause).setVisibility(View.GONE);
        }
        if(epgAppUtils.enablePVR != 1) {
            findViewById(R.id.buttonActionRec).setVisibility(View.GONE);
            findViewById(R.id.buttonActionDvr2).setVisibility(View.GONE);
        }
        if(stateIsLiveUrl) {
            findViewById(R.id.buttonActionRec).setVisibility(View.GONE);
            findViewById(R.id.buttonActionRw).setVisibility(View.GONE);
            findViewById(R.id.buttonActionRestart).setVisibility(View.GONE);
            findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonActionPause).setVisibility(View.GONE);
            Log.d(TAG,"openLiveActionBar()->stateIsLiveUrl");
            return;
        }
    }

    /**
     * Shows the guide button set, focused on Back. While browsing other times, Restart is swapped
     * for Jump-now, and buttons the channel type or profile does not support are removed.
     */
    public void openGuideActionBar() {
        if(epgAppUtils.preventMenuBar == 1) {
            Log.d(TAG, "appprofile.preventMenuBar=1 , not showing openGuideActionBar");
            hideAllActionBarButtons();
            showActionBar();
            return;
        }
        hideAllActionBarButtons();
        showActionBar();
        View v = findViewById(R.id.buttonActionBackGuide);
        v.setVisibility(View.VISIBLE);
        v.requestFocus();
        findViewById(R.id.buttonActionDvr).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionRec).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionRestart).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionDate).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionPgUp).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionPgDown).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionSysInfo).setVisibility(View.VISIBLE);
        if(stateBrowsingPastAndFuture) {
            findViewById(R.id.buttonActionRestart).setVisibility(View.GONE);
            findViewById(R.id.buttonActionJumpNow).setVisibility(View.VISIBLE);
        }

        if(stateWebAppChannel) {
            findViewById(R.id.buttonActionRec).setVisibility(View.GONE);
            findViewById(R.id.buttonActionRestart).setVisibility(View.GONE);
        }
        if(stateIsLiveUrl) {
            findViewById(R.id.buttonActionRec).setVisibility(View.GONE);
            findViewById(R.id.buttonActionRestart).setVisibility(View.GONE);
        }


        if(epgAppUtils.preventTimeshift == 1) {
            findViewById(R.id.buttonActionRw).setVisibility(View.GONE);
            findViewById(R.id.buttonActionRestart).setVisibility(View.GONE);
            findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
            findViewById(R.id.buttonActionPause).setVisibility(View.GONE);
        }

        if(epgAppUtils.enablePVR != 1) {
            findViewById(R.id.buttonActionRec).setVisibility(View.GONE);
            findViewById(R.id.buttonActionDvr2).setVisibility(View.GONE);
        }

        stateActionBar = true;
        stateActionBarMode = ACTIONBAR_MODE_GUIDE;
    }

    /**
     * Replaces the time-dependent guide buttons with the jump buttons (minus 4 h, now, plus 4 h,
     * one day) and focuses the day jump. The mode stays GUIDE, which actionBarButtonClick requires
     * for the jumps.
     */
    public void openGuideDateActionBar() {
        findViewById(R.id.buttonActionDvr).setVisibility(View.GONE);
        findViewById(R.id.buttonActionRec).setVisibility(View.GONE);
        findViewById(R.id.buttonActionRestart).setVisibility(View.GONE);
        findViewById(R.id.buttonActionDate).setVisibility(View.GONE);
        findViewById(R.id.buttonActionSysInfo).setVisibility(View.GONE);
        findViewById(R.id.buttonActionSearch).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionJumpM4h).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionJumpNow).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionJump4h).setVisibility(View.VISIBLE);
        View v = findViewById(R.id.buttonActionJumpDay);
        v.setVisibility(View.VISIBLE);
        v.requestFocus();
    }


    /**
     * With preventMenuBar only the background is shown, never the button row.
     */
    public void showActionBar() {
        if(epgAppUtils.preventMenuBar == 1) {
            View v = findViewById(R.id.textViewBottomBg);
            v.setVisibility(View.VISIBLE);
            return;
        }

        View v = findViewById(R.id.textViewBottomBg);
        v.setVisibility(View.VISIBLE);
        findViewById(R.id.linearLayoutButtonsLeft).setVisibility(View.VISIBLE);
    }

    /**
     * Arms the bar's auto-hide 3 s from now.
     */
    public void hideActionBarSoon() {
        timerNextHideActionBarMs = System.currentTimeMillis() + (3 * 1000);
    }

    /**
     * Hides the bar, resets the mode and cancels any pending auto-hide.
     */
    public void hideActionBar() {
        findViewById(R.id.textViewBottomBg).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutButtonsLeft).setVisibility(View.GONE);
        hideAllActionBarButtons();
        stateActionBar = false;
        stateActionBarMode = ACTIONBAR_MODE_CLOSED;
        hideVodControls();
        timerNextHideActionBarMs = 0;
    }

    /**
     * Hides every child of the button row; the bar openers then show the buttons they need.
     */
    public void hideAllActionBarButtons() {
        View v = findViewById(R.id.linearLayoutButtonsLeft);
        for (int index = 0; index < ((ViewGroup) v).getChildCount(); ++index) {
            View nextChild = ((ViewGroup) v).getChildAt(index);
            nextChild.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards info-panel button clicks to the info controller, but only while the panel is shown.
     */
    public void epgInfoButtonClick(View v) {
        if (stateShowingInfo == true) {
            Log.d(TAG, "epgInfoButtonClick()");
            epgActivityInfoController.epgInfoButtonClick(v);
        } else {
            Log.d(TAG, "ERROR, epgInfoButtonClick() called, but stateShowingInfo=false");
        }
    }

    /**
     * Handles a click on a bar button by view id. Each button acts only in the bar modes it lists
     * and otherwise does nothing.
     */
    public void actionBarButtonClick(View v) {
        Log.d(TAG, "actionBarButtonClick:" + v.getId() + " state=" + stateActionBarMode);

        switch (v.getId()) {
            case R.id.buttonActionBackGuide:
                Log.d(TAG, "buttonActionBackGuide");
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    openGuideActionBarTip();
                }
                break;

            case R.id.buttonActionSysInfo:
                Log.d(TAG, "buttonActionSysInfo");
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    openGuideActionBarTip();
                    clickSystemInfo();
                }
                else if (stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    closeLiveActionBar();
                    clickSystemInfo();
                }
                break;
            case R.id.buttonActionGuide:
                Log.d(TAG, "buttonActionGuide");
                if (stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    closeLiveActionBar();
                    leaveTvFullScreen();
                }
                else if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    closeLiveActionBar();
                    leaveTvFullScreen();
                }
                break;
            case R.id.buttonActionDate:
                Log.d(TAG, "buttonActionDate");

                // The time-jump buttons are blocked together when the profile forbids scrolling
                // the guide.
                if (epgAppUtils.preventLeftRightInEpg == 1) {
                    playPauseDisabledMessage();
                    return;
                }
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    openGuideDateActionBar();
                }
                break;
            case R.id.buttonActionJump4h:
                if (epgAppUtils.preventLeftRightInEpg == 1) {
                    playPauseDisabledMessage();
                    return;
                }
                Log.d(TAG, "buttonAction4h");
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    pageTimeDiffSecs(4 * 60 * 60);
                }
                break;
            case R.id.buttonActionJumpDay:
                Log.d(TAG, "buttonActionJumpDay");
                if (epgAppUtils.preventLeftRightInEpg == 1) {
                    playPauseDisabledMessage();
                    return;
                }
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    pageTimeDiffSecs(24 * 60 * 60);
                }
                break;
            case R.id.buttonActionJumpM4h:
                Log.d(TAG, "buttonActionJumpM4h");

                if (epgAppUtils.preventLeftRightInEpg == 1) {
                    playPauseDisabledMessage();
                    return;
                }
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    pageTimeDiffSecs(-1 * 4 * 60 * 60);
                }
                break;
            case R.id.buttonActionJumpNow:
                Log.d(TAG, "buttonActionJumpNow");
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    pageTimeNow();
                }
                break;
            case R.id.buttonActionPgUp:
                Log.d(TAG, "buttonActionPgUp");
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    pageUp();
                }
                break;
            case R.id.buttonActionPgDown:
                Log.d(TAG, "buttonActionPgDown");
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    pageDown();
                }
                break;
            case R.id.buttonActionMenuHide:
                Log.d(TAG, "buttonActionMenuHide");
                if (stateActionBarMode == ACTIONBAR_MODE_ONDEMAND) {
                    hideActionBar();
                }
                else if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    hideActionBar();
                }
                break;
            case R.id.buttonActionRec:
                Log.d(TAG, "buttonActionRec");
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    openGuideActionBarTip(); // On epg mode this is always displayed.
                    recordShow();
                }
                else if (stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    goRecordDirect();
                }
                else if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    goRecordDirect();
                }
                break;
            case R.id.buttonActionDvr2:
                Log.d(TAG, "buttonActionDvr");
                // The DVR button from live or timeshift leaves full screen, shows the web view and
                // then opens the recordings activity.
                if (epgAppUtils.preventTimeshift == 1) {
                    playPauseDisabledMessage();
                    return;
                }

                if (stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    leaveTvFullScreen();
                    webViewConfigWindow(WEBVIEW_WINDOW_SIZE_FS);
                    openGuideActionBar();
                    showWebView();
                    goDvr();
                }
                else if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    leaveTvFullScreen();
                    webViewConfigWindow(WEBVIEW_WINDOW_SIZE_FS);
                    openGuideActionBar();
                    showWebView();
                    goDvr();
                }
                break;
            case R.id.buttonActionDvr:
                Log.d(TAG, "buttonActionDvr");
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    openGuideActionBarTip(); // On epg mode this is always displayed.
                    goDvr();
                }
                break;
            case R.id.buttonActionInfo:
                Log.d(TAG, "buttonActionInfo");
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    openGuideActionBarTip(); // On epg mode this is always displayed.
                    goInfo();
                    return;
                }
                if (stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    closeLiveActionBar();
                    goInfo();
                }
                if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    closeLiveActionBar();
                    goInfo();
                }
                break;
            case R.id.buttonActionSearch:
                goSearch();
                break;
            case R.id.buttonActionRestart:

                Log.d(TAG, "buttonActionBackRestart");
                Log.d(TAG, "preventTimeshift=" + epgAppUtils.preventTimeshift);

                if (epgAppUtils.preventTimeshift == 1) {
                    playPauseDisabledMessage();
                    return;
                }


                if (stateActionBarMode == ACTIONBAR_MODE_ONDEMAND) {
                    restartOnDemand();
                } else if (stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    restartCurrentShowBegining();
                } else if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    restartCurrentShowBegining();
                } else if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    // From the guide, full screen comes first so the restarted show is visible.
                    enterTvFullScreen();
                    restartCurrentShowBegining();
                }
                break;
            case R.id.buttonActionPause:
            case R.id.buttonActionPlay:
                Log.d(TAG, "buttonActionSysPause");
                if (stateActionBarMode == ACTIONBAR_MODE_ONDEMAND) {
                    pauseOnDemand();
                } else if (stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    pauseLiveTv();
                } else if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    pauseLiveTv();
                }
                break;
            case R.id.buttonActionStop:
                Log.d(TAG, "buttonActionStop");
                if (stateActionBarMode == ACTIONBAR_MODE_ONDEMAND) {
                    stopVod();
                }

                else if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    stopReplay();
                }

                break;
            case R.id.buttonActionCC:
                Log.d(TAG, "buttonActionCC");
                toggleCC();
                break;
            // Rewind follows the bar mode: on-demand steps back 10 s, live and timeshift go to
            // rewindLiveTv.
            case R.id.buttonActionRw:
                if (stateActionBarMode == ACTIONBAR_MODE_ONDEMAND) {
                    rewindOnDemand();
                }
                if (stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    rewindLiveTv();
                } else if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    rewindLiveTv();
                }

                break;
            case R.id.buttonActionFw2:
                if (stateActionBarMode == ACTIONBAR_MODE_ONDEMAND) {
                    forward2OnDemand();
                }
                if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    forwardTimeshiftTv2();
                }
                break;
            case R.id.buttonActionFw:
                if (stateActionBarMode == ACTIONBAR_MODE_ONDEMAND) {
                    forwardOnDemand();
                }

                if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    forwardTimeshiftTv();
                }
                break;
            case R.id.buttonActionFwNow:
                if (stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    timeshiftBackToLive();
                }
                break;
        }
    }

    //Returns true when the key should be passed on to the default handler
    public boolean actionBarKeyDown(int keyCode, KeyEvent event) {
        // Returns true to pass the key on and false when it is consumed. Menu closes the open bar,
        // or in guide mode opens the DVR page; while timeshift or on-demand playback is paused it
        // is consumed without closing. Back falls through to the info case after closing a tip or
        // live bar, and by then the mode is CLOSED, so nothing more happens and false is returned.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_M:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                Log.d(TAG, "MENU PRESSED ON ACTIONBAR:" + stateActionBarMode);
                if(stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    openGuideActionBarTip(); // On epg mode this is always displayed.
                    goDvr();
                    return false;
                }

                if(stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    if(stateTvIsTimeshiftingPaused) return false;
                    closeTimeshiftActionBar();
                    return false;
                }

                if(stateActionBarMode == ACTIONBAR_MODE_ONDEMAND) {
                    if(stateOnDemandIsPaused) return false;
                    hideActionBar();
                    return false;
                }

                if(stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    closeLiveActionBar();
                    return false;
                }
                break;

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ESCAPE:
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    openGuideActionBarTip(); // On epg mode this is always displayed.
                    return false;
                }
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE_TIP) {
                    closeLiveActionBar();
                }
                if(stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    closeLiveActionBar();
                }
                if(stateActionBarMode == ACTIONBAR_MODE_TIMESHIFT) {
                    closeTimeshiftActionBar();
                    return false;
                }

                if(stateActionBarMode == ACTIONBAR_MODE_ONDEMAND) {
                    if(stateOnDemandIsPaused) return false;
                    hideActionBar();
                    return false;
                }
                //falls through to the info handling
            case KeyEvent.KEYCODE_I:
            case KeyEvent.KEYCODE_INFO:
                if (stateActionBarMode == ACTIONBAR_MODE_GUIDE) {
                    openGuideActionBarTip();
                    goInfo();
                    return false;
                }
                if (stateActionBarMode == ACTIONBAR_MODE_LIVE) {
                    goInfo();
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Arrows keep the bar open by cancelling auto-hide and return true, so the focused
                // buttons get the arrow through super.
                timerNextHideActionBarMs = 0;
                break;

            default:
                break;

        }

        Log.d(TAG, "actionBarKeyDown:" + keyCode);
        return true;
    }


    /**
     * Hides the on-demand overlay only; the flags are left alone.
     */
    public void hideVodControls() {
        Log.d(TAG, "hideVodControls");
        findViewById(R.id.layoutVodOsd).setVisibility(View.GONE);
    }

    /**
     * Shows the on-demand overlay with seek buttons and Hide focused. It also sets stateVod true
     * and stateIsLiveUrl false, so calling it changes how the bar and the timer treat playback.
     */
    public void showVodControls() {
        Log.d(TAG, "showVodControls");
        findViewById(R.id.layoutVodOsd).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.textViewVodTimeAt).setVisibility(View.VISIBLE);
        findViewById(R.id.textViewVodTimeLen).setVisibility(View.VISIBLE);

        View v = findViewById(R.id.buttonActionMenuHide);
        v.setVisibility(View.VISIBLE);
        v.requestFocus();

        v = findViewById(R.id.buttonActionRestart);
        v.setVisibility(View.VISIBLE);

        v = findViewById(R.id.buttonActionRw);
        v.setVisibility(View.VISIBLE);

        v = findViewById(R.id.buttonActionFw);
        v.setVisibility(View.VISIBLE);
        v = findViewById(R.id.buttonActionFw2);
        v.setVisibility(View.VISIBLE);

        v = findViewById(R.id.buttonActionSysInfo);
        v.setVisibility(View.GONE);

        v = findViewById(R.id.buttonActionDvr);
        v.setVisibility(View.GONE);

        v = findViewById(R.id.buttonActionDvr2);
        v.setVisibility(View.GONE);

        v = findViewById(R.id.buttonActionCC);
        v.setVisibility(View.VISIBLE);
        Log.d(TAG,"set stateVod=true  #1");
        stateIsLiveUrl = false;
        stateVod = true;
    }

    /**
     * Clears the timeshift, replay and on-demand-video flags and hides the overlay; stateOnDemand
     * is left to the caller.
     */
    public void closeVod() {
        stateTvIsTimeshifting = false;
        stateTvIsTimeshiftingPaused = false;
        stateVod = false;
        stateReplay = false;
        hideVodControls();
    }

    /**
     * On-demand controls adjusted for replay: no back-to-live, guide, restart or record, with Play
     * or Pause shown to match the paused flag and focused. The bar mode becomes TIMESHIFT, so
     * clicks route to the timeshift handlers.
     */
    public void showReplayControls() {
        Log.d(TAG, "showReplayControls()");
        showVodControls();
        findViewById(R.id.buttonActionFwNow).setVisibility(View.GONE);
        findViewById(R.id.buttonActionGuide).setVisibility(View.GONE);
        findViewById(R.id.buttonActionBackGuide).setVisibility(View.GONE);
        findViewById(R.id.buttonActionStop).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionCC).setVisibility(View.VISIBLE);

        findViewById(R.id.buttonActionRestart).setVisibility(View.GONE);
        findViewById(R.id.buttonActionRec).setVisibility(View.GONE);
        View v;
        if(stateTvIsTimeshiftingPaused) {
            findViewById(R.id.buttonActionPause).setVisibility(View.GONE);
            v = findViewById(R.id.buttonActionPlay);
            v.setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
            v = findViewById(R.id.buttonActionPause);
            v.setVisibility(View.VISIBLE);
        }
        v.requestFocus();
        stateActionBarMode = ACTIONBAR_MODE_TIMESHIFT;
    }

    /**
     * Hands over to the replay controls during a replay; otherwise shows the same controls plus
     * the back-to-live button.
     */
    public void showTimeshiftControls() {
        if(stateReplay) {
            showReplayControls();
            return;
        }
        Log.d(TAG, "showTimeshiftControls()");
        showVodControls();
        findViewById(R.id.buttonActionFwNow).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionCC).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonActionRestart).setVisibility(View.GONE);
        findViewById(R.id.buttonActionRec).setVisibility(View.GONE);
        View v;
        if(stateTvIsTimeshiftingPaused) {
            findViewById(R.id.buttonActionPause).setVisibility(View.GONE);
            v = findViewById(R.id.buttonActionPlay);
            v.setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.buttonActionPlay).setVisibility(View.GONE);
            v = findViewById(R.id.buttonActionPause);
            v.setVisibility(View.VISIBLE);
        }
        v.requestFocus();
        stateActionBarMode = ACTIONBAR_MODE_TIMESHIFT;
    }

    /**
     * Switches live video to a timeshift stream that starts 40 s before now and ends at now, and
     * leaves it paused, so pausing live shows a paused picture that can resume from just before
     * the press. The timeshift base URL falls back to routerUrl when timeshiftUrl is empty.
     */
    public void startVodTimeshift() {
        stateWebAppChannel = false;
        SyncNow sn = new SyncNow(getApplicationContext());
        sn.load();
        String routerUrl = sn.get("routerUrl");
        String timeshiftUrl = sn.get("timeshiftUrl");
        if(timeshiftUrl.length() < 1) {
            timeshiftUrl = routerUrl;
        }
        String routerDes = sn.get("routerDes");
        int subId = sn.getInt("subId");
        int stbId = sn.getInt("stbId");
        int routerId = sn.getInt("routerId");
        long epochl = System.currentTimeMillis() / 1000l;
        timeshiftStartTimeMs = System.currentTimeMillis();
        int nowEpoch = (int) epochl;
        ConfigFileReader cfgr = new ConfigFileReader(getApplicationContext(), "livech.txt");
        String title = cfgr.get("title");
        String subTitle = cfgr.get("subTitle");
        int recId = cfgr.getInt("id");
        int startEpoch = cfgr.getInt("startEpoch");
        int stopEpoch = cfgr.getInt("stopEpoch");
        String desc = cfgr.get("desc");
        startEpoch = nowEpoch;
        startEpoch = startEpoch - 40;
        String tsPath = epgAppUtils.getUrlRaw("upapp_pvr_timeshift");
        String mrl = timeshiftUrl + "/" + tsPath + "?chId=" + currentChId + "&start=" + startEpoch + "&stop=now";
        mrl = mrl.replace("///", "/");
        mrl = mrl.replace("//", "/");
        mrl = mrl.replace("http:/", "http://");
        mrl = mrl.replace("https:/", "https://");
        Log.d(TAG, mrl);
        this.videoLivePlayerController.stop();
        this.videoLivePlayerController.mrl = mrl;
        this.videoLivePlayerController.backupMrl = mrl;
        this.videoLivePlayerController.channelId = 0;
        tunedMrl = mrl;
        this.videoLivePlayerController.resetError();
        this.videoLivePlayerController.setTypeTimeshift();
        this.videoLivePlayerController.play();
        // Paused right after play, matching the paused flag set below.
        this.videoLivePlayerController.pause();
        Log.d(TAG, "switch-to-timeshift chId=" + currentChId );
        Log.d(TAG,"set stateVod=true  #2");
        stateVod = true;
        stateTvIsTimeshiftingPaused = true;
        stateTvIsTimeshifting = true;
        liveOverlayShow();
        showTimeshiftControls();
        View v = findViewById(R.id.progressVodSpinner);
        v.setVisibility(View.VISIBLE);
        int duration = Toast.LENGTH_SHORT;
        Toast toast;
        // The flag was just set true, so the paused message always shows here.
        if(stateTvIsTimeshiftingPaused) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_timeshifting_paused), duration);
        }
        else {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_timeshifting), duration);
        }
        toast.show();
    }


    /**
     * Plays a full URL as on-demand video and clears the timeshift and replay flags. tunedChId -1
     * makes the next live tune restart the stream.
     */
    public void startVodMrl(String fullMrl) {
        Log.d(TAG, "startVodMrl");
        stateWebAppChannel = false;
        tunedChId = -1;
        Log.d(TAG, fullMrl);
        this.videoLivePlayerController.stop();
        this.videoLivePlayerController.mrl = fullMrl;
        this.videoLivePlayerController.backupMrl = fullMrl;
        this.videoLivePlayerController.channelId = 0;
        tunedMrl = fullMrl;
        this.videoLivePlayerController.resetError();
        this.videoLivePlayerController.setTypeVod();
        this.videoLivePlayerController.play();
        View v = findViewById(R.id.progressVodSpinner);
        v.setVisibility(View.VISIBLE);
        int duration = Toast.LENGTH_SHORT;
        Toast toast;
        // The toast is chosen from the paused flag before it is cleared below.
        if(stateTvIsTimeshiftingPaused) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_pvring_paused), duration);
        }
        else {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_pvring), duration);
        }
        toast.show();
        Log.d(TAG,"set stateVod=true  #3");
        stateVod = true;
        stateTvIsTimeshiftingPaused = false;
        stateTvIsTimeshifting = false;
        stateReplay = false;
        showVodControls();
        stateActionBarMode = ACTIONBAR_MODE_ONDEMAND;
    }


    /**
     * After a failed recording playback, returns to the guide and shows the server's error page
     * for the content id in browsing mode.
     */
    public void onVodPlaybackEndedInError() {
        showToastUi(getString(R.string.epg_error_pvr));
        Log.d(TAG, "Event: onVodPlaybackEnded(), going to ask vod ()");
        stopVod();
        webViewConfigWindow(WEBVIEW_WINDOW_SIZE_FS);
        showWebView();
        hideActionBar();
        findViewById(R.id.textViewLiveChOsd).setVisibility(View.GONE);
        String url = epgAppUtils.getUrl("upapp_dvrendederror");
        url += "?contentId=" + currentPvrContentId;
        loadWebViewUrl(url);
        stateWebviewBrowsing = true;
        closeLiveActionBar();
    }

    /**
     * After a recording ends, returns to the guide and shows the server's end page for the content
     * id in browsing mode.
     */
    public void onVodPlaybackEnded() {
        Log.d(TAG, "Event: onVodPlaybackEnded(), going to ask vod ()");
        stopVod();
        webViewConfigWindow(WEBVIEW_WINDOW_SIZE_FS);
        showWebView();
        hideActionBar();
        findViewById(R.id.textViewLiveChOsd).setVisibility(View.GONE);
        String url = epgAppUtils.getUrl("upapp_dvrended");
        url += "?contentId=" + currentPvrContentId;
        loadWebViewUrl(url);
        stateWebviewBrowsing = true;
        closeLiveActionBar();
    }


    /**
     * Plays a timeshift window, given as a relative query of chId, start and stop, against the
     * timeshift base URL, and sets the replay state.
     */
    public void startReplayMrl(String relMrl) {
        Log.d(TAG, "startReplayMrl");
        stateWebAppChannel = false;

        SyncNow sn = new SyncNow(getApplicationContext());
        sn.load();
        String routerUrl = sn.get("routerUrl");
        String timeshiftUrl = sn.get("timeshiftUrl");
        if(timeshiftUrl.length() < 1) {
            timeshiftUrl = routerUrl;
        }
        String routerDes = sn.get("routerDes");
        int subId = sn.getInt("subId");
        int stbId = sn.getInt("stbId");
        int routerId = sn.getInt("routerId");
        String tsPath = epgAppUtils.getUrlRaw("upapp_pvr_timeshift");
        String mrl = timeshiftUrl + "/" + tsPath + "?" + relMrl;
        Log.d(TAG, mrl);
        this.videoLivePlayerController.stop();
        this.videoLivePlayerController.mrl = mrl;
        this.videoLivePlayerController.backupMrl = mrl;
        this.videoLivePlayerController.channelId = currentChId;
        tunedMrl = mrl;
        this.videoLivePlayerController.resetError();
        this.videoLivePlayerController.setTypeTimeshift();
        this.videoLivePlayerController.play();
        View v = findViewById(R.id.progressVodSpinner);
        v.setVisibility(View.VISIBLE);
        int duration = Toast.LENGTH_SHORT;
        Toast toast;
        if(stateTvIsTimeshiftingPaused) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_timeshifting_paused), duration);
        }
        else {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_timeshifting), duration);
        }
        toast.show();
        Log.d(TAG,"set stateVod=true  #4");
        stateVod = true;
        stateTvIsTimeshiftingPaused = false;
        stateTvIsTimeshifting = true;
        stateReplay = true;
        showVodControls();
        showTimeshiftControls();
    }

    /**
     * When a timeshift stream ends, playback returns to live.
     */
    public void onTimeshiftPlaybackEnded() {
        Log.d(TAG, "Event: onTimeshiftPlaybackEnded(), going backToLive()");
        timeshiftBackToLive();
    }
    public void onTimeshiftPlaybackEndedInError() {
        Log.d(TAG, "Event: onTimeshiftPlaybackEndedInError(), going backToLive()");
        showToastUi(getString(R.string.epg_error_timeshift));
        onTimeshiftPlaybackEnded();
    }

    /**
     * Replays the current program from its start to its stop as timeshift video, left paused,
     * using the times in livech.txt. Without known times it closes the bar and shows info instead.
     */
    public void startVodRestart() {
        stateWebAppChannel = false;
        long relEpochMsl = 0;
        ConfigFileReader cfgr = new ConfigFileReader(getApplicationContext(), "livech.txt");
        String title = cfgr.get("title");
        String subTitle = cfgr.get("subTitle");
        int recId = cfgr.getInt("id");
        int startEpoch = cfgr.getInt("startEpoch");
        int stopEpoch = cfgr.getInt("stopEpoch");
        if(startEpoch < 1 || stopEpoch < 1) {
            //No program times known, show the info instead
            closeLiveActionBar();
            goInfo();
            return;
        }
        String desc = cfgr.get("desc");
        int atEpoch = (int) (relEpochMsl/1000);
        int seekSecs = atEpoch - startEpoch - 20;
        if(seekSecs < 1) {
            seekSecs = 0;
        }
        SyncNow sn = new SyncNow(getApplicationContext());
        sn.load();
        String routerUrl = sn.get("routerUrl");
        String timeshiftUrl = sn.get("timeshiftUrl");
        if(timeshiftUrl.length() < 1) {
            timeshiftUrl = routerUrl;
        }
        String routerDes = sn.get("routerDes");
        int subId = sn.getInt("subId");
        int stbId = sn.getInt("stbId");
        int routerId = sn.getInt("routerId");
        String serial =  epgAppUtils.getSerial();
        String tsPath = epgAppUtils.getUrlRaw("upapp_pvr_timeshift");
        String mrl = timeshiftUrl + "/" + tsPath + "?chId=" + currentChId + "&start=" + startEpoch + "&stop=" +stopEpoch;
        mrl = mrl.replace("///", "/");
        mrl = mrl.replace("//", "/");
        mrl = mrl.replace("http:/", "http://");
        mrl = mrl.replace("https:/", "https://");
        Log.d(TAG, mrl);
        this.videoLivePlayerController.stop();
        this.videoLivePlayerController.mrl = mrl;
        this.videoLivePlayerController.backupMrl = mrl;
        this.videoLivePlayerController.channelId = currentChId;
        this.videoLivePlayerController.setTypeVod();
        tunedMrl = mrl;
        this.videoLivePlayerController.resetError();
        this.videoLivePlayerController.play();
        this.videoLivePlayerController.pause();
        Log.d(TAG, "switch-to-timeshift-restart-vod chId=" + currentChId );
        View v = findViewById(R.id.progressVodSpinner);
        v.setVisibility(View.VISIBLE);
        int duration = Toast.LENGTH_SHORT;
        Toast toast;
        if(stateTvIsTimeshiftingPaused) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_timeshifting_paused), duration);
        }
        else {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.epg_timeshifting), duration);
        }
        toast.show();
        Log.d(TAG,"set stateVod=true  #5");
        stateVod = true;
        stateTvIsTimeshiftingPaused = true;
        stateTvIsTimeshifting = true;
        stateReplay = true;
        showTimeshiftControls();
    }



    /**
     * Each tick updates the seek bar and the position and length labels as minutes:seconds, so 125
     * s shows as 2:05 and 3605 s as 60:05. The first tick with a position above 0 hides the
     * loading spinner and starts the bar's 3 s auto-hide.
     */
    public void vodTimerTick() {
        int per = videoLivePlayerController.getCurrentPositionPercent();
        SeekBar sb = (SeekBar) findViewById(R.id.seekBar);
        sb.setProgress(per);
        int secAt = videoLivePlayerController.getCurrentPositionSeconds();
        int secDur = videoLivePlayerController.getCurrentDuration();
        double atMind = secAt / 60.0;
        int durMin = secDur / 60;
        int durSec = secDur - (durMin * 60);
        int atMin = (int) Math.floor(atMind);
        int atSec = secAt - (atMin * 60);
        String durSecStr = "" + durSec;
        if (durSec < 10) {
            durSecStr = "0" + durSecStr;
        }
        String atStr = "";
        String durStr = "";
        if (atSec >= 10) {
            atStr = atMin + ":" + atSec;
            durStr = durMin + ":" + durSecStr;
        } else {
            durStr = durMin + ":" + durSecStr;
            atStr = atMin + ":0" + atSec;
        }
        TextView tv = (TextView) findViewById(R.id.textViewVodTimeAt);
        tv.setText(atStr);
        tv = (TextView) findViewById(R.id.textViewVodTimeLen);
        tv.setText(durStr);

        View progressBarSpinner = findViewById(R.id.progressVodSpinner);
        if ((secAt > 0) && (progressBarSpinner.getVisibility() == View.VISIBLE)) {
            progressBarSpinner.setVisibility(View.GONE);
            if(stateReplay || stateVod) {
                Log.d(TAG, "hideActionBarSoon (vod loaded)");
                hideActionBarSoon();
            }
        }
    }

    /**
     * Sends the current position of the playing recording, in seconds, in the background. It is
     * skipped when there is no content id or the position is under 1 s. The values are captured
     * first because the task runs later.
     */
    public void savePvrPos() {
        final int curPos = videoLivePlayerController.getCurrentPositionSeconds();
        final String contentIdFinal = vodCurrentContentId;

        Log.d(TAG, "savePvrPos contentId=" + vodCurrentContentId);
        if(contentIdFinal.length() < 1 || curPos < 1)  return;
        new AsyncTask<Void, Void, Void>() {
            //Sync the position back to the server
            @Override
            protected Void doInBackground(Void... params) {
                syncPvrPosBg(contentIdFinal, curPos);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        }.execute();
    }

    /**
     * Posts pos, contentId and serial; the reply is written to pvrpos.txt and is not read here.
     */
    public void syncPvrPosBg(String pvrContentId, int curPos) {
        DownloadFileCommand dnl = new DownloadFileCommand();
        final String mrl = epgAppUtils.getUrl("upapp_sync_pvr_pos");
        String eserial = epgAppUtils.getSerial();
        final String params = "pos=" + curPos + "&contentId=" + pvrContentId + "&serial=" + eserial;
        dnl.downloadFileSync(getApplicationContext(), mrl, "pvrpos.txt", params, 3000);
    }




    /**
     * Runs off the UI thread. It sets the next check 60 s ahead, then reads the HDMI switch state
     * through a root shell. A result of 0 is treated as disconnected and sends the app to the
     * screensaver on the UI thread. Any failure is ignored.
     */
    public void checkHdmiBg() {
        Long nowl = System.currentTimeMillis();
        timerNextHdmiCheck = nowl + (1000 * 60);
        Log.d(TAG, "Check HDMI");
        try {
            ShellCommand sc = new ShellCommand();
            String r = sc.runSU("cat /sys/devices/virtual/switch/hdmi/state");
            if(r.equals("0")) {
                Log.d(TAG, "HDMI Disconnected");
                hdmiDisconnectBg();
                return;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Posts the disconnect handling to the UI thread.
     */
    public void hdmiDisconnectBg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onHdmiDisconnect();
            }
        });
    }

    public void onHdmiDisconnect() {
        Log.d(TAG, "HDMI Disconnect Event");
        clickScreensaver();
    }


    @Override
    protected void onUserLeaveHint()
    {
        Log.d(TAG, "LEAVE onUserLeaveInt!");
        super.onUserLeaveHint();
    }

    /**
     * Does not call super, so the default back action never finishes this activity from here.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "LEAVE onBackPressed()!");
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Both only log, and callers return after calling them, so a blocked feature does nothing
     * visible.
     */
    public void featureDisabledMessage() {
        Log.d(TAG, "Feature Disabled in AppProfile");
    }

    public void playPauseDisabledMessage() {
        Log.d(TAG, "Timeshift Disabled in AppProfile");
    }
}
