/*
 * Wraps an ExoPlayer instance so the EPG screen can play HLS streams and recover from failures on
 * its own. Callers set the view, activity and stream addresses, then call play(), which tears down
 * any previous player and builds a new one. Player and media-source listeners sort errors by their
 * message text, post an Alarm, and mark whether the next attempt should use backupMrl.
 * restartAfterError() stops playback and schedules play() after RECONNECT_DELAY_MS on the UI
 * thread. The flags stopped, restarted, started and loadCanceledTriggersRestart are shared between
 * these paths and keep callbacks from a torn-down or paused player from starting another restart.
 */
package co.obvevan.epgapp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Holds one player at a time in player; it is null between stop() and the next initializePlayer(),
 * and every public getter returns 0 or does nothing while it is null.
 */
public class VideoLivePlayerController implements PlaybackPreparer, PlayerControlView.VisibilityListener {
  protected String userAgent;
  public final String TAG = "VideoLivePlayerCtl";
  public final static String DRM_SCHEME_EXTRA = "drm_scheme";
  public final static String DRM_LICENSE_URL_EXTRA = "drm_license_url";
  public final static String DRM_KEY_REQUEST_PROPERTIES_EXTRA = "drm_key_request_properties";
  public final static String DRM_MULTI_SESSION_EXTRA = "drm_multi_session";
  public final static String PREFER_EXTENSION_DECODERS_EXTRA = "prefer_extension_decoders";
  public final static String EXTENSION_LIST_EXTRA = "extension_list";
  /**
   * Read only when a player is built, so a change takes effect through the play() that toggleCC()
   * calls.
   */
  public boolean stateCC=false;
  public boolean looping=false;
  public boolean started=false;
  public String backupMrl="";
  public boolean stopped=false;
  /**
   * True only after the player reaches STATE_READY; play, stop, pause and seekToMs clear it, so
   * load cancellations that follow those calls do not start a restart.
   */
  public boolean loadCanceledTriggersRestart=false;
  public int TYPE_LIVE=1;
  public int TYPE_TIMESHIFT=2;
  public int TYPE_VOD=3;
  /**
   * 0 matches none of the TYPE_ values, so with no setType call STATE_ENDED neither reports to
   * epgActivity nor restarts.
   */
  public int currentType=0;
  /**
   * Set just before a 404 on timeshift or VOD is turned into STATE_ENDED, so the end handler picks
   * the InError callback on epgActivity.
   */
  public boolean goToError=false;
  public String mrl="http://streamer.example:8082/ltv/channel_hd/rate_02/channel_hd-HLS-rate_02.m3u8";
  public String testMrl="http://192.168.20.8/hlstest/test.m3u8";
  public int channelId=0;
  /**
   * Counts only connect failures and socket timeouts; only resetError() clears it, so it grows
   * across restarts until the caller resets.
   */
  public int connectErrorCount=0;
  /**
   * Start of the five-second grace window used by onPlayerError; set only by resetError().
   */
  public long justTunedMs=0;
  public int justTunedErrorCount=0;
  public boolean restarted=false;
  public boolean hasError=false;
  /**
   * 2 seconds between a failure and the next play() attempt.
   */
  long RECONNECT_DELAY_MS=2*1000;
  EpgActivity epgActivity;
  /**
   * Shown as a toast on restart; onPlayerError and the load-cancel path overwrite it before
   * calling restartAfterError(), and play() clears it.
   */
  String errCode="";
  /**
   * Once connectErrorCount reaches this value, every further restart also asks epgActivity to
   * check the heartbeat.
   */
  int MAX_CONNECT_ERROR_COUNT=3;
  private boolean created=false;

  /**
   * Installed as the process-wide default cookie handler in onCreate(), so HTTP data sources in
   * the whole app share its cookies.
   */
  private static final CookieManager DEFAULT_COOKIE_MANAGER;
  static {
    DEFAULT_COOKIE_MANAGER = new CookieManager();
    // Keeps a cookie only when it was set by the server it is sent back to.
    DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  private PlayerView playerView;
  private DataSource.Factory dataSourceFactory;
  private SimpleExoPlayer player;
  private MediaSource mediaSource;
  private DefaultTrackSelector trackSelector;
  private DefaultTrackSelector.Parameters trackSelectorParameters;
  private DebugTextViewHelper debugViewHelper;
  private TrackGroupArray lastSeenTrackGroupArray;
  public SurfaceView surfaceView;
  public SurfaceHolder surfaceHolder;

  /**
   * The Handler is bound to the looper of the constructing thread, so build this on the UI thread
   * for the delayed restarts to run there.
   */
  public VideoLivePlayerController (Context ctx){
    context=ctx;
    handler=new Handler();
  }

  Handler handler;
  public EpgAppUtils epgAppUtils;
  /**
   * Consumed and cleared by initializePlayer() when it switches to backupMrl, and cleared by
   * resetError().
   */
  boolean nextRestartUseBackup;

  Context context;
  Activity contextActivity;
  /**
   * Required by playSoon(); without it, scheduled restarts are dropped with only a log line.
   */
  public void setContextActivity(Activity act){
      contextActivity=act;
  }

  public void setTypeLive(){
    currentType=TYPE_LIVE;
  }
  public void setTypeVod(){
    currentType=TYPE_VOD;
  }
  public void setTypeTimeshift(){
    currentType=TYPE_TIMESHIFT;
  }

  /**
   * Must be called before the first play(), because onCreate() configures this view without a null
   * check.
   */
  public void setPlayerView(View v){
    playerView=(PlayerView)v;
  }

  /**
   * Meant for a fresh tune: clears the error counters and flags and opens the five-second grace
   * window in which the first three connect failures restart without an alarm.
   */
  public void resetError(){
    connectErrorCount=0;
    hasError=false;
    restarted=false;
    nextRestartUseBackup=false;
    justTunedMs = System.currentTimeMillis();
    justTunedErrorCount = 0;
  }

  public void reset(){
    mrl="";
    backupMrl="";
  }


  /**
   * Sets stopped first so listener callbacks that arrive during teardown return early, and removes
   * every pending Handler task, which also cancels a restart that playSoon() scheduled.
   */
  public void stop(){
    stopped=true;
    loadCanceledTriggersRestart=false;
    if (handler!=null) {
      handler.removeCallbacksAndMessages(null);
    }
    if (player==null){
      Log.d(TAG,"stop() player ==null");
    } else {
      Log.d(TAG,"stop(),  player.release");
      // The player is detached from every surface type before release, and the reference is then
      // dropped so initializePlayer() builds a new one.
      player.setPlayWhenReady(false);
      player.stop();
      player.stop();
      player.setVideoSurface(null);
      player.setVideoSurfaceHolder(null);
      player.setVideoTextureView(null);
      player.release();
      player=null;
    }
    player=null;
  }

  /**
   * Flips the caption flag and rebuilds playback through play(), because the subtitle preference
   * is only applied when the track selector is created.
   */
  public void toggleCC(){
    if (stateCC){
      stateCC=false;
      Log.d(TAG,"toggelCC: HIDE()");
      Toast toast = Toast.makeText(this.context, this.context.getString(R.string.epg_hide_cc),  Toast.LENGTH_SHORT);
      toast.show();
      play();
    } else {
      stateCC=true;
      Log.d(TAG,"toggelCC: SHOW()");
      Toast toast = Toast.makeText(this.context, this.context.getString(R.string.epg_show_cc), Toast.LENGTH_SHORT);
      toast.show();
      play();
    }
  }
  /**
   * Runs at most once per play(): restarted stays true until play() clears it, so several error
   * callbacks from one failing player lead to a single reconnect; nothing happens after stop().
   */
  public void restartAfterError() {
    if (restarted){
      return;
    }
    if (stopped){
      return;
    }
    restarted=true;
    // Example: after three connect failures without resetError(), connectErrorCount is 3, so this
    // and every later restart also trigger checkHeartbeat().
    if (connectErrorCount>=MAX_CONNECT_ERROR_COUNT){
        Log.d(TAG,"Caught mutliple connectError , checking heartbeat in EPG thread");
        epgActivity.checkHeartbeat();
    }

    CharSequence text=errCode;
    int duration=Toast.LENGTH_SHORT;
    Toast toast= Toast.makeText(context,text,duration);
    toast.show();

    // stop() has to run before playSoon(), because stop() removes all pending Handler tasks and
    // would cancel the delayed play posted here.
    stop();
    playSoon();
    Log.d(TAG,"restartAfterError()...  playSoon (playing in 3 secs)");

  }

  /**
   * Posts to the Handler and then hops to the activity's UI thread, so play() runs on the UI
   * thread even when the Handler looper is a different one.
   */
  public void playSoon(){
    if (contextActivity==null){
      Log.d(TAG,"received play in 3 secs, but cannot because no setContextActivity" );
      return;
    }
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        contextActivity.runOnUiThread(new Runnable(){
          @Override
          public void run() {
            play();
          }
        });
      }
    },RECONNECT_DELAY_MS);
  }

  /**
   * Order matters: stop() releases any old player and sets stopped, the flags are cleared,
   * initializePlayer() builds the new player, and stopped is cleared only at the end, so callbacks
   * that arrive during the rebuild are ignored.
   */
  public void play(){
    // Configures the view once per controller; later calls return at once.
    createPlayer();
    started=false;
    loadCanceledTriggersRestart=false;
    stop();
    restarted=false;
    errCode="";
    goToError=false;
    initializePlayer();
    stopped=false;
  }

  /**
   * Clears the restart flag, so load cancellations caused by pausing do not count as failures;
   * only STATE_READY sets it again.
   */
  public void pause(){
    Log.d(TAG,"setPlayWhenReady(false)");
    if (player==null){ return; }
    loadCanceledTriggersRestart=false;
    player.setPlayWhenReady(false);
  }

  public void unPause(){
    Log.d(TAG,"setPlayWhenReady(true)");
    if (player==null){ return; }
    player.setPlayWhenReady(true);
  }

  public void setLoop(){
    looping=true;
  }
  public void setNoLoop(){
    looping=false;
  }
  /**
   * Negative positions are ignored; a seek also disarms the load-cancel restart until the player
   * is ready again.
   */
  public void seekToMs(long ms){
    if (null==player){return;}
    if (ms<0) { return; }
    loadCanceledTriggersRestart=false;
    player.seekTo(ms);
  }
  /**
   * The cast applies to the millisecond value before the division, e.g. 90500 ms gives 90.
   */
  public int getCurrentDuration(){
    if (null==player){return 0;}
    long duration=player.getDuration();
    int durationSec=(int)duration/1000;
    return durationSec;
  }
  public long getCurrentDurationMs(){
    if (null==player){return 0;}
    long duration=player.getDuration();
    return duration;
  }
  public int getCurrentPositionSeconds(){
    if (null==player){return 0;}
    long currentPosition=player.getCurrentPosition();
    int positionSeconds=(int)currentPosition/1000;
    return positionSeconds;
  }
  public long getCurrentPositionMs(){
    if (null==player){return 0;}
    long currentPosition=player.getCurrentPosition();
    return currentPosition;
  }
  /**
   * Example: position 30000 ms and duration 120000 ms give 25; an unknown or zero duration, which
   * is below 1, gives 0.
   */
  public int getCurrentPositionPercent(){
    if (null==player){return 0;}
    long currentPosition=player.getCurrentPosition();
    long duration=player.getDuration();
    if (duration<1){return 0;}
    double pos=currentPosition;
    double dur=duration;
    int percent=(int) ((pos/dur)*100);
    return percent;
  }
  // PlaybackPreparer implementation

  @Override
  public void preparePlayback() {
  }

  // PlayerControlView.VisibilityListener implementation

  @Override
  public void onVisibilityChange(int visibility) {
  }

  /**
   * Guards onCreate() with the created flag, so the view listeners and the cookie handler are
   * installed only once per controller.
   */
  public void createPlayer(){
    if (created){
      return;
    }
    onCreate();
  }

  public void onCreate() {
    created=true;
    // Replaces the JVM-wide default only when a different handler is present; the replacement
    // affects all HTTP code in the process.
    CookieHandler currentHandler = CookieHandler.getDefault();
    if (currentHandler != DEFAULT_COOKIE_MANAGER) {
      CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
    }

    // Setup the playerView.
    playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
    // The built-in controls are hidden and video is stretched to fill the view, ignoring its
    // aspect ratio.
    playerView.setUseController(false);
    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
    playerView.setControllerVisibilityListener(this);
  }

  /**
   * Builds and prepares a player only when none exists; play() ensures this by calling stop()
   * first. It needs context, playerView and epgAppUtils to be set.
   */
  private void initializePlayer() {
    if (player==null) {
      Log.d(TAG, "exoplayer:" + mrl + " backup=" + backupMrl);

      String uriString = mrl;
      // Uses the backup only when the previous failure set the flag and backupMrl has more than
      // two characters; the flag is cleared here, so the attempt after that one goes back to mrl
      // unless another failure sets it again.
      if (nextRestartUseBackup && backupMrl.length() > 2) {
        Log.d(TAG, "exoplay USING BACKUP MRL");
        Alarm alarm = new Alarm(context);
        alarm.epgAppUtils = epgAppUtils;
        alarm.type = "USING_BACKUP_MRL";
        alarm.chId = channelId;
        alarm.data = " mrl: " + mrl + " NOT WORKING, USING: " + backupMrl;
        // Alarm times are whole seconds since the epoch, cast to int.
        alarm.epochAt = (int) (System.currentTimeMillis() / 1000);
        alarm.severity = 2;
        alarm.post();

        uriString = backupMrl;
        nextRestartUseBackup = false;
      }


      String ua = Util.getUserAgent(context, "UptvGuide2");

      Uri uri = Uri.parse(uriString);

      ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
      DefaultDrmSessionManager drmSessionManager = null;


      // The scheme and license URL are fixed strings here, so the DRM manager is built with
      // whatever UUID Util.getDrmUuid returns for this text.
      String drmScheme = "drm_scheme";
      String drmLicenseUrl = "drm_license_url";
      UUID drmSchemeUuid = Util.getDrmUuid(drmScheme);
      String[] keyRequestPropertiesArray = null;
      boolean multiSession = true;

      // Any failure while building the DRM manager is logged and swallowed; drmSessionManager then
      // stays null and is still handed to the HLS factory.
      try {
        drmSessionManager = buildDrmSessionManagerV18(drmSchemeUuid, drmLicenseUrl, keyRequestPropertiesArray, multiSession);
      } catch (Exception ex) {
        Log.d(TAG, "Normal Exception in buildDrmSessionManagerV18: " + ex);
      }
      @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode =
              DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
      DefaultRenderersFactory renderersFactory =
              new DefaultRenderersFactory(context, extensionRendererMode);

      trackSelector = new DefaultTrackSelector(trackSelectionFactory);

      // SUBTITLES
      Log.d(TAG, "stateCC=" + stateCC);
      // With stateCC true, text tracks that have no language tag may be selected; with false they
      // are not.
      trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder()
              .setSelectUndeterminedTextLanguage(stateCC)
              .build();
      trackSelector.setParameters(trackSelectorParameters);


      // Cleared so the first onTracksChanged from the new player always runs the unsupported-track
      // check.
      lastSeenTrackGroupArray = null;

      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
      // Connect timeout 5000 ms, read timeout 600000 ms, and redirects between http and https are
      // followed.
      HttpDataSource.Factory dataSFactory = new DefaultHttpDataSourceFactory(ua, null
              , 5000
              , 600000
              , true // allowCrossProtocolRedirects
      );

      // Headers identifying this box to the streaming server
      HttpDataSource.RequestProperties defReqProp = dataSFactory.getDefaultRequestProperties();
      // These default headers are sent on every playlist and segment request made through this
      // factory.
      defReqProp.set("SERIAL", epgAppUtils.getSerial());
      defReqProp.set("SUBID", "" + epgAppUtils.getSubId());
      defReqProp.set("STBID", "" + epgAppUtils.getStbId());

      HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSFactory);

      // Every address is handled as HLS; the factory is not chosen by content type here.
      mediaSource = hlsFactory.setDrmSessionManager(drmSessionManager).createMediaSource(uri);

      // Media source callbacks are delivered on this controller's Handler thread.
      mediaSource.addEventListener(handler, new PlayerMediaSourceEventListener());

      player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).build();
      player.addListener(new PlayerEventListener());
      player.setPlayWhenReady(true);

      EventLogger ev = new EventLogger(trackSelector);
      player.addAnalyticsListener(ev);


      playerView.setPlayer(player);
      playerView.setPlaybackPreparer(this);

      // Resets the position to the default start and clears old state before loading begins.
      player.prepare(mediaSource, true, false);
      Log.d(TAG, "exoplayer Player.play: " + uri);
    }
  }

  /**
   * Chooses a source factory from the type inferred from the URI, or from overrideExtension when
   * one is given; an unknown type throws IllegalStateException. It relies on dataSourceFactory
   * being set.
   */
  private MediaSource buildMediaSource(Uri uri,  String overrideExtension) {
    @C.ContentType int type = Util.inferContentType(uri, overrideExtension);
    switch (type) {
      case C.TYPE_DASH:
        Log.d(TAG,"buildMediaSource: C.TYPE_TAG");
        return new DashMediaSource.Factory(dataSourceFactory)
                .setManifestParser(
                        new FilteringManifestParser<>(new DashManifestParser(), getOfflineStreamKeys(uri)))
                .createMediaSource(uri);
      case C.TYPE_SS:
        Log.d(TAG,"buildMediaSource: C.TYPE_SS");
        return new SsMediaSource.Factory(dataSourceFactory)
                .setManifestParser(
                        new FilteringManifestParser<>(new SsManifestParser(), getOfflineStreamKeys(uri)))
                .createMediaSource(uri);
      case C.TYPE_HLS:
        Log.d(TAG,"buildMediaSource: C.TYPE_HLS");
        return new HlsMediaSource.Factory(dataSourceFactory)
                .setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory())
                .createMediaSource(uri);
      case C.TYPE_OTHER:
        Log.d(TAG,"buildMediaSource: C.TYPE_OTHER");
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
      // Reached for any type constant not listed above.
      default: {
        throw new IllegalStateException("Unsupported type: " + type);
      }
    }
  }

  /**
   * Always returns an empty list, so the filtering parsers keep every stream.
   */
  private List<StreamKey> getOfflineStreamKeys(Uri uri) {
    return Collections.emptyList();
  }

  private FrameworkMediaDrm mediaDrm;

  /**
   * Releases the current MediaDrm before another is created, so at most one instance is held.
   */
  private void releaseMediaDrm() {
    if (mediaDrm != null) {
      mediaDrm.release();
      mediaDrm = null;
    }
  }


  /**
   * Key request properties come as alternating name and value entries; with an odd length the last
   * entry is skipped, e.g. length 5 sets the pairs at 0–1 and 2–3 and ignores index 4.
   */
  private DefaultDrmSessionManager buildDrmSessionManagerV18(
          UUID uuid, String licenseUrl, String[] keyRequestPropertiesArray, boolean multiSession)
          throws UnsupportedDrmException {
    DefaultHttpDataSourceFactory licenseDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);

    HttpMediaDrmCallback drmCallback =
            new HttpMediaDrmCallback(licenseUrl, licenseDataSourceFactory);
    if (keyRequestPropertiesArray != null) {
      for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
        drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
      }
    }
    // Any earlier MediaDrm is released before the new one is opened.
    releaseMediaDrm();
    mediaDrm = FrameworkMediaDrm.newInstance(uuid);
    return new DefaultDrmSessionManager(uuid, mediaDrm, drmCallback, null, multiSession);
  }

  /**
   * Turns player errors and end of playback into reconnects or into end callbacks on epgActivity.
   */
  private class PlayerEventListener implements Player.EventListener {
    @Override
    public void onPlayerError(ExoPlaybackException e) {
      Log.d(TAG, "PlayerEventListener.onPlayerError");
      // Errors raised while stop() or play() is tearing the player down are ignored.
      if (stopped){return;}
      String type="";
      if (e.type==ExoPlaybackException.TYPE_SOURCE){type="SOURCE";}
      if (e.type==ExoPlaybackException.TYPE_RENDERER){type="RENDERED";}
      if (e.type==ExoPlaybackException.TYPE_UNEXPECTED){type="UNEXPECTED";}
      // Uses getCause(), so the message text comes from the wrapped exception, and the current mrl
      // is appended for the alarm.
      String msg="type="+type+" "+e.getCause().toString()+" url="+mrl;
      Log.d(TAG,"PlayerError:"+msg);
      String alarmType="LIVE_UNKNOWN";
      errCode="RECONNECT-500";
      boolean isBackupTrigger=false;

      // Right after tuning, a few connect failures are retried silently
      if ((System.currentTimeMillis()-justTunedMs)< 1000*5) {
        // Example: resetError() runs, and a connect failure comes 3 seconds later with
        // justTunedErrorCount 0; the count becomes 1 and a restart follows with no alarm and no
        // backup switch. The fourth such failure, or any after five seconds, goes through the full
        // path below.
        if (justTunedErrorCount<3) {
          if (msg.contains("HttpDataSourceException: Unable to connect")) {
            Log.d(TAG, "Special Situation, allow 3 errors without messages after just recovering from power standby");
            justTunedErrorCount=justTunedErrorCount+1;
            restartAfterError();
            return;
          }
        }
      }

      // Connect failures and socket timeouts are the only cases that raise connectErrorCount,
      // which drives the heartbeat check in restartAfterError().
      if (msg.contains("HttpDataSourceException: Unable to connect")){
        alarmType="HTTP_408_TIMEOUT1";
        connectErrorCount=connectErrorCount+1;
        errCode="RECONNECT-408";
        isBackupTrigger=true;
      }
      // A decoder failure keeps isBackupTrigger false, so the next attempt stays on the current
      // address.
      if (msg.contains("DecoderInitializationException")){
        alarmType="VIDEO_HW_ERROR";
        errCode="RECONNECT-415";
      }
      if (msg.contains("Response code: 401")){
        alarmType="DRM_ERROR";
        errCode="RECONNECT-401";
        isBackupTrigger=true;
      }
      if (msg.contains("key.length == 0")){
        alarmType="DRM_ERROR";
        errCode="RECONNECT-401";
        isBackupTrigger=true;
      }
      if (msg.contains("Empty key")){
        alarmType="DRM_ERROR";
        errCode="RECONNECT-401";
        isBackupTrigger=true;
      }
      if (msg.contains("InvalidKeyException")){
        alarmType="DRM_ERROR";
        errCode="RECONNECT-401";
        isBackupTrigger=true;
      }
      if (msg.contains("Response code: 404")){
        alarmType="HTTP_404_NOTFOUND";
        errCode="RECONNECT-404";
        isBackupTrigger=true;
      }
      if (msg.contains("FileDataSourceException: java.io.FileNotFoundException")){
        alarmType="CONFIG_NO_PROXY";
        errCode="RECONNECT-502";
        isBackupTrigger=true;
      }
      if (msg.contains("HttpDataSourceException: java.net.SocketTimeoutException")){
        alarmType="HTTP_408_TIMEOUT2";
        connectErrorCount=connectErrorCount+1;
        errCode="RECONNECT-408.2";
        isBackupTrigger=true;
      }
      if (msg.contains("PlaylistResetException")){
        alarmType="HLS_RESET";
        errCode="RECONNECT-503";
        isBackupTrigger=true;
      }
      if (msg.contains("PlaylistStuckException")){
        alarmType="HLS_STUCK";
        errCode="RECONNECT-503.2";
        isBackupTrigger=true;
      }
      if (msg.contains("BehindLiveWindowException")){
        alarmType="HLS_RESET";
        errCode="RECONNECT-503.3";
        isBackupTrigger=true;
      }
      if (msg.contains("ParserException")){
        alarmType="HLS_INVALID";
        errCode="RECONNECT-500.2";
        isBackupTrigger=true;
      }
      // An alarm is posted for every classified error, including unmatched ones, which keep
      // LIVE_UNKNOWN and RECONNECT-500.
      Alarm alarm=new Alarm(context);
      alarm.epgAppUtils=epgAppUtils;
      alarm.type=alarmType;
      alarm.chId=channelId;
      alarm.data=msg;
      alarm.epochAt= (int)(System.currentTimeMillis()/1000);
      alarm.severity=1;
      alarm.post();
      Log.d(TAG,"isBackupTrigger:"+isBackupTrigger);
      // Only sets the flag; initializePlayer() acts on it at the next play().
      if (isBackupTrigger) {
        nextRestartUseBackup=true;
      }

      // For timeshift and VOD a 404 is treated as the end of the event
      if (errCode.equals("RECONNECT-404")) {
        // For timeshift and VOD a 404 ends playback through the end handler with goToError set,
        // and no reconnect is scheduled; for live it reconnects like other errors.
        if (currentType == TYPE_TIMESHIFT) {
          Log.d(TAG, "VOD Event Ended: STATE_ENDED (Through 404 Error)");
          goToError = true;
          onPlayerStateChanged(false, Player.STATE_ENDED);
          return;
        } else if (currentType == TYPE_VOD) {
          Log.d(TAG, "VOD Event Ended: STATE_ENDED(Through 404 Error)");
          goToError = true;
          onPlayerStateChanged(false, Player.STATE_ENDED);
          return;
        }
      }

      // Does nothing if a restart is already pending for this player or the controller is stopped.
      restartAfterError();

    }


    /**
     * Also called directly from onPlayerError to turn a 404 into an end of playback.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      Log.d(TAG, "PlayerEventListener.onPlayerStateChanged");
      if (stopped){return;}

      Log.d(TAG,"onPlayerStateChanged:"+playbackState);
      // Timeshift and VOD report the end to epgActivity, choosing the InError variant when
      // goToError is set; a live stream that ends is handled as a failure and reconnected.
      if (playbackState==Player.STATE_ENDED){
        Log.d(TAG,"onstate-changed: STATE_ENDED");
        if (currentType==TYPE_TIMESHIFT) {
          Log.d(TAG, "VOD Event Ended: STATE_ENDED");
          if (goToError){
            epgActivity.onTimeshiftPlaybackEndedInError();

          } else {
            epgActivity.onTimeshiftPlaybackEnded();
          }
          return;
        }
        if (currentType==TYPE_VOD){
          Log.d(TAG,"VOD Event Ended: STATE_ENDED");
          if (goToError){
            epgActivity.onVodPlaybackEndedInError();
          } else {
            epgActivity.onVodPlaybackEnded();
          }
          return;
        }
        if (currentType==TYPE_LIVE){
          errCode="RECONNECT-411";
          restartAfterError();
        }
      } else
        if (playbackState==Player.STATE_BUFFERING){
        Log.d(TAG,"onstate-changed: STATE_BUFFERING");
      } else
        if (playbackState==Player.STATE_IDLE){
        Log.d(TAG,"onstate-changed: STATE_IDLE");
      } else
        if (playbackState==Player.STATE_READY){
        // Reaching READY marks the stream as started and arms the load-cancel restart in
        // PlayerMediaSourceEventListener.
        Log.d(TAG,"onstate-changed: STATE_READY");
        started=true;
        loadCanceledTriggersRestart=true;
      } else {
        Log.d(TAG,"onstate-changed: unknown="+playbackState);
      }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      Log.d(TAG, "onPositionDiscontinuity:"+reason);
    }

    /**
     * Compares by reference with the last seen groups, so the support check and its log lines run
     * once for each new set of track groups.
     */
    @Override
    public void onTracksChanged(
            TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      Log.d(TAG, "onTracksChanged");
      // Missing renderer support is only logged; playback is not stopped or restarted here.
      if (trackGroups != lastSeenTrackGroupArray) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
          if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                  == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
            Log.d(TAG,"error unsupported video");
          }
          if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                  == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
            Log.d(TAG,"error unsupported audio");
          }
        }
        lastSeenTrackGroupArray = trackGroups;
      }
    }
  }


  /**
   * Only load cancellations act; every other callback just logs.
   */
  private class PlayerMediaSourceEventListener implements MediaSourceEventListener {

    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
      Log.d(TAG,"onMediaPeriodCreated");
    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
      Log.d(TAG,"onMediaPeriodReleased");
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                              MediaLoadData mediaLoadData) {
      Log.d(TAG,"onLoadStarted");
    }

    /**
     * A cancelled load restarts playback only after the stream has reached READY and no pause,
     * seek or stop has disarmed the flag since; it always posts an alarm and asks for the backup
     * address on the next attempt.
     */
    @Override
    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                               MediaLoadData mediaLoadData) {
      Log.d(TAG,"onLoadCanceled");
      if (stopped){ return; }
      if (! started){ return; }
      if (! loadCanceledTriggersRestart){
        return;
      }
      Log.d(TAG,"PlayerMediaSourceEventListener.onLoadCanceled");

      Alarm alarm=new Alarm(context);
      alarm.epgAppUtils=epgAppUtils;
      alarm.type="LIVE_LOAD_CANCELLED";
      alarm.chId=channelId;
      alarm.data="onLoadCanceled";
      alarm.epochAt = (int) (System.currentTimeMillis()/1000);
      alarm.severity=1;
      alarm.post();

      boolean isBackupTrigger=true;
      Log.d(TAG,"isBackupTrigger:"+isBackupTrigger);
      if (isBackupTrigger) {
        nextRestartUseBackup=true;
      }
      // Passes through restartAfterError(), so several cancellations from the same player lead to
      // one reconnect.
      errCode="RECONNECT-408-3";
      restartAfterError();

    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
      Log.d(TAG,"PlayerMediaSourceEventListener.onLoadError");
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                                MediaLoadData mediaLoadData) {
      Log.d(TAG,"PlayerMediaSourceEventListener.onLoadCompleted");
    }

    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
      Log.d(TAG,"PlayerMediaSourceEventListener.onReadingStarted");
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
      Log.d(TAG,"PlayerMediaSourceEventListener.onUpstreamDiscarded");
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
      Log.d(TAG,"PlayerMediaSourceEventListener.onUpstreamDiscarded");
    }

  }

  /**
   * Installed on playerView in onCreate(); returns short error keys rather than readable text.
   */
  private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

    @Override
    public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
      // Any error that is not a decoder initialization failure in a renderer keeps this key.
      String errorString = "generic-error";
      if (e.type == ExoPlaybackException.TYPE_RENDERER) {
        Exception cause = e.getRendererException();

        if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
          // Special case for decoder initialization failures.
          MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                  (MediaCodecRenderer.DecoderInitializationException) cause;
          // With no codec chosen, the key tells whether the decoder query failed, a secure decoder
          // was required, or none was found; the MIME type is appended with no separator, e.g.
          // "error-no-decoder" plus "video/avc" gives "error-no-decodervideo/avc".
          if (decoderInitializationException.codecInfo == null) {
            if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
              errorString = "error-query-decoders";
            } else if (decoderInitializationException.secureDecoderRequired) {
              errorString =
                      "error-no-secure-decoder" + decoderInitializationException.mimeType;
            } else {
              errorString =
                      "error-no-decoder" + decoderInitializationException.mimeType;
            }
          } else {
            errorString =
                    "error-instanciating-decoder" + decoderInitializationException.codecInfo.name;
          }
        }
      }
      // The integer in the pair is always 0; only the string changes.
      return Pair.create(0, errorString);
    }
  }

}
