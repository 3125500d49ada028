/*
 * Runs the program-info panel inside EpgActivity. show() clears the panel, shows a spinner and
 * downloads details for targetChId and targetEpoch into the local file epg-info.txt. render() then
 * reads that file back through ConfigFileReader and fills the texts, icons and buttons. Each
 * button's visibility comes from a flag in that file. A click looks up the button's own key in the
 * same file to open a web page, make a background API call, tune, play a recording or timeshift,
 * or list recordings. Click and debug handlers do nothing until the first render, and an API call
 * ends by calling show() again to refresh the panel.
 */
package co.obvevan.epgapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EpgActivityInfoController {
  /**
   * Log tag used by every log call in this class.
   */
  public static String TAG = "EpgActivityInfoController";

  /**
   * Channel id sent as chId in syncInfo and passed to timeshift playback; nothing in this class
   * assigns it, so it must be set before show().
   */
  public int targetChId;
  /**
   * Sent as the start parameter in syncInfo, so the caller must set it before show() to select the
   * program.
   */
  public int targetEpoch;
  /**
   * Every method dereferences this, so setEpgActivity must run before any other call.
   */
  public EpgActivity epgActivity;
  /**
   * Holds the poster download started by the most recent render that had a non-empty poster URL;
   * each such render replaces it.
   */
  private DownloadImageTask downloadImageTask;
  /**
   * Null until the first render; the click, play, timeshift and debug handlers read values from
   * it, so they act on the data of the last render.
   */
  ConfigFileReader configFileReader;

  public EpgActivityInfoController(){
  }

  public void setEpgActivity(EpgActivity e){
    epgActivity = e;
  }

  public void onCreate(){
  }

  /**
   * Hides the panel on each resume without changing stateShowingInfo.
   */
  public void onResume(){
    epgActivity.findViewById(R.id.epgInfoView).setVisibility(View.GONE);
  }

  /**
   * reset runs before the panel becomes visible, so values from the previous program never flash
   * on screen while the new data downloads.
   */
  public void show(){
    epgActivity.stateShowingInfo = true;
    View v = epgActivity.findViewById(R.id.epgInfoView);
    this.reset();
    v.setVisibility(View.VISIBLE);
    this.showSpinner();
    this.syncInfo();
  }
  /**
   * The query carries the device serial, channel and start time; with targetChId 5 and targetEpoch
   * 3600 it reads serial=<serial>&chId=5&start=3600. The download is saved as epg-info.txt, the
   * same name render opens, so both names must change together.
   */
  public void syncInfo(){
    Context context = this.epgActivity.getApplicationContext();
    String mrl = epgActivity.epgAppUtils.getUrl("upapp_syncinfo");
    String eserial = epgActivity.epgAppUtils.getSerial();
    final String uparams = "serial=" + eserial + "&chId=" + this.targetChId + "&start=" + targetEpoch;
    Log.d(TAG, "Epg Sync Info:" + uparams);
    final DownloadFileCommand downloadCommand = new DownloadFileCommand();
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // Runs on a background thread, so the download does not block the UI.
        downloadCommand.downloadFileSync(context, mrl, "epg-info.txt", uparams, 3000);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // afterSyncInfo touches views, so it is run on the main thread once the download has
        // finished.
        epgActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            afterSyncInfo();
          }
        });
      }
    };
    task.execute();
  }

  public void afterSyncInfo(){
    // render runs before the spinner is hidden, so the spinner stays up until the new content is
    // in place.
    this.render();
    this.hideSpinner();
  }

  public void showSpinner(){
    epgActivity.findViewById(R.id.epgInfoSpinner).setVisibility(View.VISIBLE);
  }
  public void hideSpinner(){
    epgActivity.findViewById(R.id.epgInfoSpinner).setVisibility(View.GONE);
  }

  /**
   * Clears the showing flag, hides the panel and lets the activity react through afterInfo; the
   * spinner is hidden too in case a download is still pending.
   */
  public void hide(){
    epgActivity.stateShowingInfo = false;
    epgActivity.findViewById(R.id.epgInfoView).setVisibility(View.GONE);
    epgActivity.afterInfo();
    this.hideSpinner();
  }
  /**
   * Used by the key handler; it also asks the activity to update its cursor after the panel
   * closes.
   */
  public void hideAndExit(){
    this.hide();
    epgActivity.cursorUpdate();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Log.d(TAG, "KEYDOWN:" + KeyEvent.keyCodeToString(event.getKeyCode()));
    if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_I){
      this.hideAndExit();
      return true;
    }
    if(keyCode == KeyEvent.KEYCODE_S){
      this.debug();
      return true;
    }

    if(keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_PROG_YELLOW ){
      this.hideAndExit();
      return true;
    }
    return false;
  }

  /**
   * Blanks every text and hides every optional view and all buttons, so a new render starts from
   * an empty panel.
   */
  public void reset(){
      ((TextView) epgActivity.findViewById(R.id.epgInfoShowChannel2)).setText("");

      TextView tv = (TextView) epgActivity.findViewById(R.id.epgInfoShowRecType);
      tv.setText("");
      tv.setVisibility(View.GONE);

      ((TextView) epgActivity.findViewById(R.id.epgInfoShowTitle)).setText("");
      ((TextView) epgActivity.findViewById(R.id.epgInfoTextViewDesc)).setText("");
      ((TextView) epgActivity.findViewById(R.id.epgInfoShowTime)).setText("");
      ((TextView) epgActivity.findViewById(R.id.epgInfoShowChannel)).setText("");

      ((TextView) epgActivity.findViewById(R.id.epgInfoShowChannel)).setVisibility(View.GONE);

      ((TextView) epgActivity.findViewById(R.id.epgInfoChLabel)).setVisibility(View.GONE);

      ((TextView) epgActivity.findViewById(R.id.epgInfoWarningText)).setVisibility(View.GONE);


      ImageView iv = (ImageView) epgActivity.findViewById(R.id.epgInfoImageView);
      iv.setVisibility(View.GONE);

      ((ImageView) epgActivity.findViewById(R.id.epgInfoTimeIcon)).setVisibility(View.GONE);
      ((ImageView) epgActivity.findViewById(R.id.epgInfoRecIcon)).setVisibility(View.GONE);
      ((ImageView) epgActivity.findViewById(R.id.epgInfoNewIcon)).setVisibility(View.GONE);

      ((ImageView) epgActivity.findViewById(R.id.epgInfoWarning)).setVisibility(View.GONE);

    this.resetButtons();
  }

  /**
   * Hides all 13 action buttons; render then turns on only those whose flags allow them.
   */
  public void resetButtons(){
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoWatch)).setVisibility(View.GONE);
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoPlay)).setVisibility(View.GONE);
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRestart)).setVisibility(View.GONE);

      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRecCancel)).setVisibility(View.GONE);
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRecCancelSeries)).setVisibility(View.GONE);

      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRec)).setVisibility(View.GONE);
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRecEpisode)).setVisibility(View.GONE);
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRecOnce)).setVisibility(View.GONE);
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRecManual)).setVisibility(View.GONE);
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRecSeries)).setVisibility(View.GONE);
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRecRepeat)).setVisibility(View.GONE);
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRecList)).setVisibility(View.GONE);
      ((Button) epgActivity.findViewById(R.id.buttonEpgInfoRecOther)).setVisibility(View.GONE);
  }

  /**
   * Reads the freshly downloaded file and fills the channel header, then either the no-info text
   * or the program's title, description, time and poster, and finally the icons and buttons. The
   * final step moves focus to the first visible button.
   */
  public void render(){
      final Context context = this.epgActivity.getApplicationContext();
      // A new reader is made on each render so it reads the file just written by syncInfo, not the
      // one from the previous program.
      this.configFileReader = new ConfigFileReader(context, "epg-info.txt");
      int chId = configFileReader.getInt("chId");
      String chShort = this.configFileReader.get("chShort");
      String chName = this.configFileReader.get("chName");
      String chNo = this.configFileReader.get("chNo");

      StringBuilder sb = new StringBuilder();
      try {
        // The name values arrive URL-encoded. If decoding fails, the raw values read above stay in
        // use.
        chName = URLDecoder.decode(this.configFileReader.get("chName"), "UTF-8");
        chShort = URLDecoder.decode(this.configFileReader.get("chShort"), "UTF-8");
        chNo = URLDecoder.decode(this.configFileReader.get("chNo"), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      // The header is built as "#" + number + " " + short name + two spaces; for number 7 and
      // short name NEWS it shows "#7 NEWS  ".
      sb.append("#"); sb.append(chNo ); sb.append(" "); sb.append(chShort); sb.append("  ");
      String chShowChannel = sb.toString();
      // Shown as read, without URL decoding, unlike the channel names.
      String showRecType = this.configFileReader.get("showRecTypeLang");

      TextView tv = (TextView) epgActivity.findViewById(R.id.epgInfoShowChannel);
      tv.setText(chShowChannel);
      tv.setVisibility(View.VISIBLE);

      tv = (TextView) epgActivity.findViewById(R.id.epgInfoShowChannel2);
      tv.setText(chName);
      tv.setVisibility(View.VISIBLE);

      tv = (TextView) epgActivity.findViewById(R.id.epgInfoShowRecType);
      tv.setText(showRecType + "  ");
      tv.setVisibility(View.VISIBLE);

      ((TextView) epgActivity.findViewById(R.id.epgInfoChLabel)).setVisibility(View.VISIBLE);

      // A tvMediaId below 1 means there is no program data. The title shows the epg_noinfo string
      // and the description is empty. The time icon, poster and time text stay hidden from reset.
      int tvmediaId = this.configFileReader.getInt("tvMediaId");
      if(tvmediaId < 1){
          tv = (TextView) epgActivity.findViewById(R.id.epgInfoShowTitle);
          tv.setText(epgActivity.getString(R.string.epg_noinfo));
          tv.setVisibility(View.VISIBLE);

          tv = (TextView) epgActivity.findViewById(R.id.epgInfoTextViewDesc);
          tv.setText("");
          tv.setVisibility(View.VISIBLE);

          ImageView iv = (ImageView) epgActivity.findViewById(R.id.epgInfoImageView);
          iv.setVisibility(View.VISIBLE);
          iv.setVisibility(View.GONE);

      }else{
          // title
          sb.setLength(0); // reset
          // The title is followed by "," and the subtitle only when the subtitle is non-empty.
          try {
            String title = URLDecoder.decode(this.configFileReader.get("title"), "UTF-8");
            sb.append(title);
            String subTitle = URLDecoder.decode(this.configFileReader.get("subTitle"), "UTF-8");
            if(subTitle.length() > 0){
              sb.append(","); sb.append(subTitle);
            }
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          int episodeSeason = this.configFileReader.getInt("episodeSeason");
          int episodeEpisode = this.configFileReader.getInt("episodeEpisode");

          // Season and episode are shown only when both are positive, each padded to two digits;
          // season 3 and episode 12 add "  S03E12".
          if(episodeEpisode > 0 && episodeSeason > 0 ){
            sb.append("  S"); if(episodeSeason < 10){ sb.append("0"); } sb.append(episodeSeason);
            sb.append("E"); if(episodeEpisode < 10){ sb.append("0"); } sb.append(episodeEpisode);
          }

          String episodeNum = "";
          try {
            episodeNum = URLDecoder.decode(this.configFileReader.get("episodeNum"), "UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          // episodeNum is appended only when both season and episode are below 1. With season 0
          // and episode 5 neither form is added.
          if(episodeEpisode < 1 && episodeSeason < 1 && episodeNum.length() > 0){
            sb.append(" "); sb.append(episodeNum);
          }

          tv = (TextView) epgActivity.findViewById(R.id.epgInfoShowTitle);
          tv.setText(sb.toString());

          // desc
          String desc = "";
          try {
            desc = URLDecoder.decode(this.configFileReader.get("epgDesc"), "UTF-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          tv = (TextView) epgActivity.findViewById(R.id.epgInfoTextViewDesc);
          tv.setText(desc);

          // time
          int start = this.configFileReader.getInt("gridStartEpoch");
          int stop = this.configFileReader.getInt("gridStopEpoch");
          // With gridStartEpoch 3600 and gridStopEpoch 5400 the length is 1800 s, giving
          // "(30min)". Integer division truncates 90 s to 1 minute. A stop at or before start, or
          // any span under 60 s, is raised to show "(1min)".
          int durs = stop - start;
          if(durs < 1){ durs = 1; }
          int durm = durs / 60;
          if(durm < 1){ durm = 1; }
          // Converting to long before multiplying by 1000 keeps large epoch seconds from
          // overflowing an int.
          long epochMsL = ((long) start) * 1000;
          // The pattern gives the abbreviated month, the day, and a 12-hour time with an AM/PM
          // marker, all in the device's default locale and time zone.
          SimpleDateFormat sdf = new SimpleDateFormat("MMM d h:mma");
          sb.setLength(0);
          sb.append(sdf.format(new Date(epochMsL)));
          sb.append(" ("); sb.append(durm); sb.append("min)");
          String timeInfo = sb.toString();

          tv = (TextView) epgActivity.findViewById(R.id.epgInfoShowTime);
          tv.setText(timeInfo);
          tv.setVisibility(View.VISIBLE);

          ImageView iv = (ImageView) epgActivity.findViewById(R.id.epgInfoTimeIcon);
          iv.setVisibility(View.VISIBLE);

          // poster
          String posterUrl = "";
          try {
            posterUrl = URLDecoder.decode(this.configFileReader.get("posterUrl"), "UTF-8");
          } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          // With no poster URL the image view stays hidden from reset. Otherwise a placeholder
          // drawable is shown at once and the download task is handed the same ImageView.
          if(posterUrl.length() > 0){
            iv = (ImageView) epgActivity.findViewById(R.id.epgInfoImageView);
            Resources res = epgActivity.getResources();
            Drawable poster = res.getDrawable(R.drawable.blackposter);
            iv.setImageDrawable(poster);
            iv.setVisibility(View.VISIBLE);

            downloadImageTask = new DownloadImageTask(iv);
            downloadImageTask.execute(posterUrl);
          }

      }

      // These flags are read whether or not program data exists, so the buttons depend only on the
      // file's values. The can* flags enable a button only when they equal exactly 1, and the id
      // fields do so when they are above 0.
      int subHasPvr = configFileReader.getInt("subHasPvr");
      int subHasTimeshift = configFileReader.getInt("subHasTimeshift");
      int canTimeshift = configFileReader.getInt("canTimeshift");
      int canRecord = configFileReader.getInt("canRecord");
      int subQuotaAllow = configFileReader.getInt("subQuotaAllow");
      int isFuture = configFileReader.getInt("isFuture");
      int isPast = configFileReader.getInt("isPast");
      int isLive = configFileReader.getInt("isLive");
      final int pvrRecId = configFileReader.getInt("pvrRecId");
      final int pvrRecSerieId = configFileReader.getInt("pvrRecSerieId");
      final int isMovie = configFileReader.getInt("isMovie");
      int  pvrSerieId = configFileReader.getInt("pvrSerieId");

      final int canRecordEpisode = configFileReader.getInt("canRecordEpisode");
      final int canWatchLive = configFileReader.getInt("canWatchLive");
      final int pvrCanPlay = configFileReader.getInt("pvrCanPlay");
      final int canRestart = configFileReader.getInt("canRestart");

      final int canRecordRec = configFileReader.getInt("canRecordRec");
      final int canRecordNew = configFileReader.getInt("canRecordNew");
      final int canRecordOnce = configFileReader.getInt("canRecordOnce");
      final int canRecordManual = configFileReader.getInt("canRecordManual");
      final int canRecordRepeat = configFileReader.getInt("canRecordRepeat");
      final int canRecordOther = configFileReader.getInt("canRecordOther");


      String watchValue = configFileReader.get("buttonEpgInfoWatch");
      // The watch button's action value is only logged here; its dispatch happens in
      // epgInfoButtonClick.
      Log.d(TAG, "buttonEpgInfoWatch="+watchValue);

      int epgInfoIsEpisodeNew = configFileReader.getInt("epgInfoIsEpisodeNew");

      // The recording icon appears whenever a recording id is present, even for the no-info case.
      if(pvrRecId > 0){
        ImageView ivRec = (ImageView) epgActivity.findViewById(R.id.epgInfoRecIcon);
        ivRec.setVisibility(View.VISIBLE);
      }
      if(epgInfoIsEpisodeNew > 0){
        ImageView ivRec = (ImageView) epgActivity.findViewById(R.id.epgInfoNewIcon);
        ivRec.setVisibility(View.VISIBLE);
      }
      Button b; // button
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoWatch);
      if(canWatchLive == 1){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoPlay);
      if(pvrCanPlay == 1){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRestart);
      if(canRestart == 1){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRecCancel);
      // A single cancel button covers both a one-off recording id and a series recording id.
      if(pvrRecId > 0 || pvrRecSerieId > 0){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRecCancelSeries);
      if(pvrSerieId > 0){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRec);
      if(canRecordRec == 1){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRecEpisode);
      if(canRecordEpisode == 1){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRecOnce);
      if(canRecordOnce == 1){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRecManual);
      if(canRecordManual == 1){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRecSeries);
      // The series button is keyed to canRecordNew.
      if(canRecordNew == 1){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRecRepeat);
      if(canRecordRepeat == 1){
        b.setVisibility(View.VISIBLE);
      }
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRecList);
      // The list button has no flag and is always shown, so after a render focusFirst always finds
      // at least this button.
      b.setVisibility(View.VISIBLE);
      b = (Button) epgActivity.findViewById(R.id.buttonEpgInfoRecOther);
      if(canRecordOther == 1){
        b.setVisibility(View.VISIBLE);
      }
    // handle focus
    this.focusFirst();
  }

  /**
   * Focuses the first visible button in a fixed order, from Watch down to Other. If only Rec and
   * RecList are visible, Rec gets focus. If none is visible, focus is left unchanged.
   */
  public void focusFirst(){
    View b;
    b = epgActivity.findViewById(R.id.buttonEpgInfoWatch);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoPlay);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRestart);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRecCancel);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRecCancelSeries);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRec);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRecEpisode);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRecOnce);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRecManual);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRecSeries);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRecRepeat);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRecList);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
    b = epgActivity.findViewById(R.id.buttonEpgInfoRecOther);
    if(b.getVisibility() == View.VISIBLE){
      b.requestFocus();
      Log.d(TAG, "focus: "+b.getId());
      return;
    }
  }

  /**
   * Each button's key in the info file equals its resource name, so the click maps the view id to
   * that name and reads the button's action value from the last render's file.
   */
  public void epgInfoButtonClick(View v){
      int vid = v.getId();

      String varName = "";
      if(vid == R.id.buttonEpgInfoWatch){ varName = "buttonEpgInfoWatch"; }
      if(vid == R.id.buttonEpgInfoPlay){ varName = "buttonEpgInfoPlay"; }
      if(vid == R.id.buttonEpgInfoRestart){ varName = "buttonEpgInfoRestart"; }

      if(vid == R.id.buttonEpgInfoRecCancel){ varName = "buttonEpgInfoRecCancel"; }
      if(vid == R.id.buttonEpgInfoRecCancelSeries){ varName = "buttonEpgInfoRecCancelSeries"; }

      if(vid == R.id.buttonEpgInfoRec){ varName = "buttonEpgInfoRec"; }
      if(vid == R.id.buttonEpgInfoRecEpisode){ varName = "buttonEpgInfoRecEpisode"; }
      if(vid == R.id.buttonEpgInfoRecManual){ varName = "buttonEpgInfoRecManual"; }
      if(vid == R.id.buttonEpgInfoRecSeries){ varName = "buttonEpgInfoRecSeries"; }
      if(vid == R.id.buttonEpgInfoRecRepeat){ varName = "buttonEpgInfoRecRepeat"; }
      if(vid == R.id.buttonEpgInfoRecOnce){ varName = "buttonEpgInfoRecOnce"; }

      if(vid == R.id.buttonEpgInfoRecList){ varName = "buttonEpgInfoRecList"; }
      if(vid == R.id.buttonEpgInfoRecOther){ varName = "buttonEpgInfoRecOther"; }

      // Nothing happens before the first render or for a view that is not one of the panel's
      // buttons.
      if(configFileReader == null){ return; }
      if(varName.length() < 1){ return; }
      String val = "";
      try {
        val = URLDecoder.decode(this.configFileReader.get(varName), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      Log.d(TAG,"epgInfoButtonClick("+varName+")="+val);

      if(val.startsWith("http")){
        this.epgInfoGoUrl(val);
        return;
      }
      if(val.startsWith("api://")){
        val = val.replace("api://", "");
        this.epgInfoApiCall(val);
        return;
      }
      if(val.equals("TUNE")){
        Log.d(TAG,"buttonEpgInfoWatch: TUNE");
        this.epgInfoTuneTargetCh();
        return;
      }
      if(val.equals("PLAYPVR")){
        this.epgInfoPlayPvr();
        return;
      }
      if(val.equals("PLAYTIMESHIFT")){
        this.epgInfoPlayTimeshift();
        return;
      }
      if(val.equals("PVRLIST")){
        this.epgInfoPvrList();
        return;
      }
  }

  /**
   * The panel is hidden first, so stateShowingInfo is cleared before the web view opens.
   */
  public void epgInfoGoUrl(String url){
    Log.d(TAG, "epgInfoGoUrl("+url+")");
    this.hide();
    epgActivity.openWebViewUrl(url);
  }

  /**
   * The channel comes from targetChId, while the start and stop values come from the info file of
   * the last render.
   */
  public void epgInfoPlayTimeshift(){
    this.hide();
    int playTimeshiftStart = configFileReader.getInt("playTimeshiftStart");
    int playTimeshiftStop = configFileReader.getInt("playTimeshiftStop");
    Log.d(TAG, "playTimeshiftFromInfo " + targetChId+","+playTimeshiftStart +","+playTimeshiftStop);
    epgActivity.playTimeshiftFromInfo(targetChId, playTimeshiftStart, playTimeshiftStop);
  }

  public void epgInfoPvrList(){
    Log.d(TAG, "epgInfoPvrList");
    this.hide();
    epgActivity.goPvrListFromInfo();
  }
  public void epgInfoTuneTargetCh(){
    Log.d(TAG, "epgInfoTuneTargetCh()");
    this.hide();
    epgActivity.tuneCursorSoon();
  }
  public void epgInfoPlayPvr(){
      // When pvrPlayCallsRestart is 1, the recording is replaced by timeshift playback and the
      // other values read here go unused.
      String playPvrMrl = this.configFileReader.get("playPvrMrl");
      int playPvrSeekMs = this.configFileReader.getInt("playPvrSeekMs");
      int playCallsRestart = this.configFileReader.getInt("pvrPlayCallsRestart");
      if(playCallsRestart == 1){
        this.epgInfoPlayTimeshift();
        return;
      }
      int pvrRecId = this.configFileReader.getInt("pvrRecId");
      Log.d(TAG, "epgInfoPlayPvr() pvrRecId="+pvrRecId+" playPvrSeekMs="+playPvrSeekMs+" playPvrMrl="+playPvrMrl);
      this.hide();
      // The seek offset is converted from milliseconds to whole seconds by truncation: 95000 gives
      // 95 and 1500 gives 1.
      epgActivity.playPvrJs(pvrRecId, playPvrMrl, playPvrSeekMs / 1000);
  }


  /**
   * Shows raw ids from the last render; before the first render there are none to show.
   */
  public void debug(){
    if (this.configFileReader == null) {
      return;
    }

    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(epgActivity);
    alertBuilder.setTitle("TVMEDIA DEBUG");
    // The ids are shown exactly as stored, without URL decoding.
    alertBuilder.setMessage("tvmediaId:" + this.configFileReader.get("id") + "\nshowId:" + this.configFileReader.get("showId") + "\nseriesId:" + this.configFileReader.get("seriesId") + "\npvrRecId:" + this.configFileReader.get("pvrRecId") + "\npreviouslyShownStartDate:" + this.configFileReader.get("previouslyShownStartDate") + "\n");
    alertBuilder.setIcon(R.drawable.ic_warning_yellow_24dp);
    alertBuilder.setCancelable(false);
    alertBuilder.setPositiveButton("OK", null);
    alertBuilder.show();
  }


  /**
   * Sends only the serial to the given address and writes the reply to its own file,
   * epg-info-api-call.txt, so the panel's epg-info.txt is left intact.
   */
  public void epgInfoApiCall(String url){
    Log.d(TAG, "epgInfoApiCall("+url+")");

    final Context context = this.epgActivity.getApplicationContext();
    final String mrl = url;
    String eserial = epgActivity.epgAppUtils.getSerial();
    final String uparams = "serial=" + eserial;
    final DownloadFileCommand downloadCommand = new DownloadFileCommand();

    // All buttons are hidden and the spinner shown while the call runs, so no second action can be
    // pressed until the panel is rebuilt.
    this.resetButtons();
    this.showSpinner();

    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        downloadCommand.downloadFileSync(context, mrl, "epg-info-api-call.txt", uparams, 3000);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        epgActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Handling the reply updates views and dialogs, so it is run on the main thread once
            // the download ends.
            epgInfoAfterApiCall();
          }
        });
      }
    };
    task.execute();
  }

  /**
   * Reads the API reply and reports it. It then refreshes the recordings and reopens the panel, so
   * the buttons reflect the changed recording state.
   */
  public void epgInfoAfterApiCall(){
    Log.d(TAG, "epgInfoAfterApiCall()");
    ConfigFileReader apiReader = new ConfigFileReader(epgActivity.getApplicationContext(), "epg-info-api-call.txt");
    String msg = "";
    String title = "";
    try {
      msg = URLDecoder.decode(apiReader.get("msg"), "UTF-8");
      title = URLDecoder.decode(apiReader.get("title"), "UTF-8");
    }catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // The toast and the alert are independent; each appears only when its flag is exactly 1, so a
    // reply may show both or neither.
    int toast = apiReader.getInt("toast");
    int alert = apiReader.getInt("alert");
    // Handle API result here via Toast
    if(toast == 1){
      int duration = Toast.LENGTH_SHORT;
      Toast myToast = Toast.makeText(epgActivity.getApplicationContext(), msg, duration);
      myToast.show();
    }
    if(alert == 1){
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(epgActivity);

      alertBuilder.setTitle(title);
      alertBuilder.setMessage(msg);
      alertBuilder.setIcon(R.drawable.ic_warning_yellow_24dp);
      alertBuilder.setCancelable(false);
      alertBuilder.setPositiveButton("OK", null);
      alertBuilder.show();
    }

    this.epgActivity.syncPvrRecs();
    // show() resets the panel and downloads the program info again, which also brings the hidden
    // buttons back.
    this.show();
  }


}
