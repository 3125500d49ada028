/*
 * Draws a custom TV programme guide grid: a top bar with the date, half-hour time labels and a bar
 * showing elapsed time, a channel column of numbers, logos and tags, and rows of show boxes placed
 * in proportion to their start and stop times. init builds every Paint once, onMeasure stores the
 * size given by the parent, and onDraw looks up the hosting EpgActivity on every frame. Until the
 * activity reports its data as loaded, onDraw paints a black wait screen; after that it calls
 * drawGrid. drawGrid reads channels, shows and cursor state from the activity and calls
 * drawShowBox for each time interval, and drawShowBox writes the highlighted show back into the
 * activity's cursor fields. The activity's epgOffsetV, epgCursorV, cursorTargetEpoch and
 * gridStartEpochGmt therefore decide what is drawn and highlighted.
 */
package co.obvevan.epgapp;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All geometry is derived again on each draw from gridWidth, gridHeight, rows, cols and the two
 * percentages, so changing any of them rescales the whole layout without further edits.
 */
public class EpgGridView extends View {
    final String TAG="EpgGridView";

    Paint paintTextShow;
    Paint paintTextHigh;
    Paint paintTextChNo;
    Paint paintTextChCode;
    Paint paintTextArrows;
    Paint paintChText;
    Paint paintIconLabel;
    Paint paintChNameText;
    Paint paintWaitText;
    Paint paintTopText;
    Paint paintCellDef;
    Paint paintCellDefFuture;
    Paint paintCellDefPast;
    Paint paintCellHigh;
    Paint recPaint;
    Paint paintCellMovie;
    Paint paintCellSerie;
    Paint paintCellSport;
    Paint paintCellKid;
    Paint paintCellNoInfo;
    Paint paintCellBorder;
    Paint paintTopSep;
    Paint paintChBg;
    Paint paintTopTimeMarker;
    Paint paintTopBg;
    Paint paintEpgSep;

    /**
     * Base text sizes in pixels for the reference screen; init scales local copies and leaves
     * these fields unchanged, so EPG_CH_TEXT_SIZE and EPG_ICON_LABEL_SIZE keep their unscaled
     * values wherever they are read later.
     */
    int TEXT_SIZE = 24;
    int EPG_TEXT_SIZE = 28;
    int EPG_CH_TEXT_SIZE = 32;
    int EPG_ICON_LABEL_SIZE = 13;

    /**
     * Five channel rows by four columns; each column is 1800 seconds, so the visible time window
     * is cols*1800 = 7200 seconds, and every time-to-pixel mapping below depends on that product.
     */
    int rows=5;
    int cols=4;

    /**
     * Epoch seconds at the left edge of the show area, copied from the activity on each draw;
     * column i starts at gridEpoch + i*1800.
     */
    int gridEpoch = 0;

    boolean iconsAreLoaded = false;

    /**
     * Set by onDraw before any drawing; drawGrid and drawShowBox dereference it, so they can only
     * run after onDraw has found the activity.
     */
    EpgActivity epgActivity=null;

    Context context;


    /**
     * Fractions of the view given to the channel column and the top bar; on 1920x1080 the column
     * is 0.26*1920 = 499.2 px wide and the bar 0.13*1080 = 140.4 px high.
     */
    double chWidthPercent=0.26;
    double gridTopPercent=0.13;

    public EpgGridView(Context context) {
        super(context);
        init();
    }

    public EpgGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EpgGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by all three constructors, so the Paints exist before the first draw; it reads the
     * display metrics only once, so a later density change is not picked up.
     */
    public void init() {

        context=this.getContext();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int DPI = dm.densityDpi;
        // Builds a key such as 1920x1080+240 from width, height and dpi, used only to recognise
        // the reference screen.
        final String wmId=dm.widthPixels+"x"+dm.heightPixels+"+"+dm.densityDpi;
        Log.d(TAG,"DisplayDPI:"+wmId);
        //-------------------------------------------------------------

        //local font sizes, the fields keep their defaults
        int textSize=TEXT_SIZE;
        int epgTextSize=EPG_TEXT_SIZE;
        int epgChTextSize=EPG_CH_TEXT_SIZE;
        int epgArrowTextSize=30;
        int epgTopTextSize=30;

        // The reference screen keeps the base sizes; any other screen with a known dpi is scaled
        // by dpi/240.
        if (!wmId.equals("1920x1080+240") && DPI>0) { //other device, scale by dpi

                // Float division; at 160 dpi densF is 0.667, so textSize becomes 16 and the other
                // sizes round to 19, 21, 20 and 20.
                float densF = DPI/240f;
                textSize=Math.round(textSize*densF);

                // The cap means only the channel number and code text can grow on denser screens;
                // at 320 dpi textSize becomes 32 while the guide texts stay 28, 32, 30 and 30.
                if (densF>1) densF=1f;

                epgTextSize=Math.round(epgTextSize*densF);
                epgChTextSize=Math.round(epgChTextSize*densF);
                epgArrowTextSize=Math.round(epgArrowTextSize*densF);
                epgTopTextSize=Math.round(epgTopTextSize*densF);

        }
        Log.d(TAG,"FontSizes:"+textSize+","+epgTextSize+","+epgChTextSize);
        // Text paints, all anti-aliased and fake-bold; paintChText and paintTextChNo are
        // right-aligned, so the x passed to drawText is where the text ends, while paintChNameText
        // and paintIconLabel are centred on x.
        paintTextShow = new Paint(); paintTextShow.setTextSize(epgTextSize); paintTextShow.setTypeface(Typeface.DEFAULT_BOLD); paintTextShow.setAntiAlias(true); paintTextShow.setFakeBoldText(true); paintTextShow.setColor(ContextCompat.getColor(context, R.color.epgCellText));
        paintChText = new Paint(); paintChText.setTextSize(epgChTextSize); paintChText.setTypeface(Typeface.DEFAULT); paintChText.setTextAlign(Paint.Align.RIGHT); paintChText.setAntiAlias(true); paintChText.setFakeBoldText(true); paintChText.setColor(ContextCompat.getColor(context, R.color.epgChText));
        paintIconLabel = new Paint(); paintIconLabel.setTextSize(EPG_ICON_LABEL_SIZE); paintIconLabel.setTypeface(Typeface.DEFAULT_BOLD); paintIconLabel.setTextAlign(Paint.Align.CENTER); paintIconLabel.setAntiAlias(true); paintIconLabel.setFakeBoldText(true); paintIconLabel.setColor(ContextCompat.getColor(context, R.color.epgChText));
        paintChNameText = new Paint(); paintChNameText.setTextSize(epgChTextSize); paintChNameText.setTypeface(Typeface.DEFAULT_BOLD); paintChNameText.setTextAlign(Paint.Align.CENTER); paintChNameText.setAntiAlias(true); paintChNameText.setFakeBoldText(true); paintChNameText.setColor(ContextCompat.getColor(context, R.color.epgChText));
        paintTextHigh = new Paint(); paintTextHigh.setTextSize(epgTextSize); paintTextHigh.setTypeface(Typeface.DEFAULT_BOLD); paintTextHigh.setAntiAlias(true); paintTextHigh.setFakeBoldText(true); paintTextHigh.setColor(ContextCompat.getColor(context, R.color.epgCellHighText));
        paintTextChNo = new Paint(); paintTextChNo.setTypeface(Typeface.DEFAULT_BOLD); paintTextChNo.setAntiAlias(true); paintTextChNo.setFakeBoldText(true); paintTextChNo.setTextSize(textSize); paintTextChNo.setTextAlign(Paint.Align.RIGHT); paintTextChNo.setColor(ContextCompat.getColor(context, R.color.epgChText));
        paintTextChCode = new Paint(); paintTextChCode.setTypeface(Typeface.DEFAULT_BOLD); paintTextChCode.setAntiAlias(true); paintTextChCode.setFakeBoldText(true); paintTextChCode.setTextSize(textSize); paintTextChCode.setColor(ContextCompat.getColor(context, R.color.epgChText));
        paintTextArrows = new Paint(); paintTextArrows.setTypeface(Typeface.DEFAULT_BOLD); paintTextArrows.setAntiAlias(true); paintTextArrows.setFakeBoldText(true); paintTextArrows.setTextSize(epgArrowTextSize); paintTextArrows.setColor(ContextCompat.getColor(context, R.color.colorEpgText1));
        paintWaitText = new Paint(); paintWaitText.setTypeface(Typeface.DEFAULT_BOLD); paintWaitText.setAntiAlias(true); paintWaitText.setFakeBoldText(true); paintWaitText.setTextAlign(Paint.Align.CENTER); paintWaitText.setTextSize(epgArrowTextSize); paintWaitText.setColor(ContextCompat.getColor(context, R.color.colorEpgText1));
        paintTopText = new Paint(); paintTopText.setTypeface(Typeface.DEFAULT_BOLD); paintTopText.setAntiAlias(true); paintTopText.setFakeBoldText(true); paintTopText.setTextAlign(Paint.Align.LEFT); paintTopText.setTextSize(epgTopTextSize); paintTopText.setColor(ContextCompat.getColor(context, R.color.epgTopText) );


        // Fill paints for cell states, category strips, the record dot, separators and
        // backgrounds, with colours taken from resources.
        paintCellDef = new Paint(); paintCellDef.setColor(ContextCompat.getColor(context, R.color.epgCellDef));
        paintCellDefFuture = new Paint(); paintCellDefFuture.setColor(ContextCompat.getColor(context, R.color.epgCellDefFuture));
        paintCellDefPast = new Paint(); paintCellDefPast.setColor(ContextCompat.getColor(context, R.color.epgCellDefPast));
        paintCellHigh = new Paint(); paintCellHigh.setColor(ContextCompat.getColor(context, R.color.epgCellHigh));
        recPaint = new Paint(); recPaint.setColor(ContextCompat.getColor(context, R.color.epgRecColor));

        paintCellMovie = new Paint(); paintCellMovie.setColor(ContextCompat.getColor(context, R.color.epgCellMovie));
        paintCellSerie = new Paint(); paintCellSerie.setColor(ContextCompat.getColor(context, R.color.epgCellSerie));
        paintCellSport = new Paint(); paintCellSport.setColor(ContextCompat.getColor(context, R.color.epgCellSport));
        paintCellKid = new Paint(); paintCellKid.setColor(ContextCompat.getColor(context, R.color.epgCellKid));
        paintCellNoInfo = new Paint(); paintCellNoInfo.setColor(ContextCompat.getColor(context, R.color.epgCellNoInfo));
        paintCellBorder = new Paint(); paintCellBorder.setColor(ContextCompat.getColor(context, R.color.epgCellBorder));
        paintTopTimeMarker = new Paint(); paintTopTimeMarker.setColor(ContextCompat.getColor(context, R.color.epgTopTimeMarker) );
        paintTopBg = new Paint(); paintTopBg.setColor(ContextCompat.getColor(context, R.color.epgTopBg));
        paintTopSep = new Paint(); paintTopSep.setColor(ContextCompat.getColor(context, R.color.epgTopSep));
        paintChBg = new Paint(); paintChBg.setColor(ContextCompat.getColor(context, R.color.epgChBg));
        paintEpgSep = new Paint(); paintEpgSep.setColor(ContextCompat.getColor(context, R.color.epgGridSep));
    }

    /**
     * Pixel size recorded by onMeasure; both stay 0 until the first measure, and the layout maths
     * in drawGrid and drawShowBox reads them.
     */
    int gridWidth=0;
    int gridHeight=0;

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure mode is ignored, so the view asks for exactly the size in each spec.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //always take the full size given by the parent
        width = widthSize;
        height = heightSize;

        setMeasuredDimension(width, height);

        // View.onMeasure sets the measured dimension again from the specs; for EXACTLY and AT_MOST
        // it yields the same sizes as above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The stored sizes are the values set above, not the measured dimension that
        // super.onMeasure may have replaced.
        gridWidth=width;
        gridHeight=height;

    }


    //----------------------------------------------------------------------------------------------

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // getActivity unwraps the context; if the host is not an EpgActivity the cast throws, so
        // the frame is skipped instead of crashing.
        try {
            epgActivity=(EpgActivity)getActivity(getContext());
        } catch (Exception e) {
            Log.d("EpgGridView","noGetContext()");
            return;
        }

        // A null return from getActivity casts without error and lands here, so nothing is drawn.
        if (epgActivity==null) return;

        // updateQuickInfo still runs before the wait screen so the activity's info area is
        // refreshed while data loads.
        if (!epgActivity.gridDataLoaded) {
            Log.d(TAG, "Draw: gridDataLoaded=false");

            epgActivity.updateQuickInfo();

            drawWait( canvas);
            return;
        }


        // Reading the start time each frame lets the activity page the grid in time just by
        // changing gridStartEpochGmt and invalidating.
        gridEpoch=epgActivity.gridStartEpochGmt;

        drawGrid( canvas );

        // Runs after drawGrid, so it sees the cursorChannelRec and cursorShowRec assigned during
        // this frame.
        epgActivity.updateQuickInfo();
    }
    //----------------------------------------------------------------------------------------------

        private void drawWait(Canvas canvas){
        // Covers the full measured area; showSync is undone by the hideSync call at the start of
        // drawGrid.
        Paint blackPaint=new Paint(); blackPaint.setColor(Color.BLACK);
        canvas.drawRect(0,0, gridWidth, gridHeight, blackPaint);

                epgActivity.showSync();

    }
    //----------------------------------------------------------------------------------------------

    boolean topDrawDone=false;

          //----------------------------------------------------------------------------------------
    private void preloadIcons() {
    }




    //----------------------------------------------------------------------------------------------
    private void drawGrid(Canvas canvas) {
        int col;
        int row;
        int ii;

        // Calls the application's init on every frame; the image cache for logos and promos comes
        // from the application object.
        EpgApplication epgApplication=(EpgApplication)context.getApplicationContext();
        epgApplication.init();

        Boolean marginLeftOff=false;

        // Only the exact resource value YES turns on the replay icon; any other value hides it.
        final String EPG_SHOW_REPLAY_STR=getResources().getString(R.string.EPG_SHOW_REPLAY); Boolean EPG_SHOW_REPLAY=false; if (EPG_SHOW_REPLAY_STR.equals("YES")) EPG_SHOW_REPLAY=true;

        //------------------------------------------------------------------------------------------

            preloadIcons();

        epgActivity.hideSync();

     int gridHeightPixels=gridHeight;//pixel height of the grid
        int gridWidthPixels=gridWidth;

        final double CH_WIDTH_PERCENT=chWidthPercent;

        // On 1920x1080 the top bar is 140.4 px, the channel column 499.2 px, and each row
        // (1080-140.4)/5 = 187.92 px high.
        final double gridTopB=(gridTopPercent)*(gridHeightPixels);
        final double gridLeftB=CH_WIDTH_PERCENT*(gridWidthPixels);

        final double cellHeight=(gridHeightPixels-gridTopB)/rows;

        double coord=0;
        // A 1% width margin (19.2 px at 1920) before top-bar texts; the 30 px top margin is fixed
        // and only feeds topTextY.
        final double TEXT_LEFT_MARGIN_PIXELS=gridWidth*0.01;
        final double TEXT_TOP_MARGIN_PIXELS=30;

        // Current time in epoch seconds, truncated to int like the other epochs in this class.
        final int nowEpoch=(int)(System.currentTimeMillis()/1000);

        // The elapsed-time bar takes the bottom fifth of the top bar.
        final double topTimeMarkerHeight=gridTopB*0.2;

        //here, draw top elements
        canvas.drawRect(0,0,gridWidth,(int)gridTopB,paintTopBg);
        // Fills the channel column below the top bar.
        canvas.drawRect(0,(int)gridTopB,(int)gridLeftB,gridHeight,paintChBg);

        // The header shows the grid start day in the default locale, not today's date, followed by
        // the filter label.
        SimpleDateFormat ft = new SimpleDateFormat("EEE MMM d");
        Date date = new Date();
        final long gridEpochMs=(long)gridEpoch*1000L;
        date.setTime(gridEpochMs);

        StringBuffer chTopStr=new StringBuffer();

        chTopStr.append(ft.format(date));
        chTopStr.append(": ");

        chTopStr.append(getResources().getString(R.string.epg_filter_all));

        // Baseline at 15 px plus 35% of the bar height; for a 140.4 px bar that is 15 + 49.14,
        // drawn at y 64.
        final double topTextY=(TEXT_TOP_MARGIN_PIXELS/2f)+(gridTopB*0.7)/2f; //slightly higher
        canvas.drawText (chTopStr.toString(), (int)TEXT_LEFT_MARGIN_PIXELS, (int)topTextY, paintTopText);

        // The bar's width is the elapsed fraction of the 7200-second window, clamped to 0..1; 2700
        // s after gridEpoch gives 0.375 * 1420.8 = 532.8 px, ending at x 1032, and a window that
        // starts in the future gives a zero-width bar.
        int timeDiff=nowEpoch-gridEpoch;
        double timeDiffD=timeDiff;

        double gridTimeWidth=gridWidthPixels-gridLeftB;

        double gridTimeRange=((double)cols*1800d);
        double timeMarkerLeftD=0;
        if (timeDiff<0) { timeMarkerLeftD=0; }
        else {
            timeMarkerLeftD=timeDiffD/gridTimeRange;
            if (timeMarkerLeftD>1d) timeMarkerLeftD=1d;
            timeMarkerLeftD=gridTimeWidth*timeMarkerLeftD;
        }

        double timeMarkerRightD=gridLeftB+timeMarkerLeftD;

        coord=gridTopB-topTimeMarkerHeight;

        canvas.drawRect((int)gridLeftB, (int)coord, (int)timeMarkerRightD, (int)gridTopB, paintTopTimeMarker);

        // Each column gets a 2 px separator and a 12-hour label with AM/PM, formatted in the
        // default time zone.
        SimpleDateFormat ft2 = new SimpleDateFormat("hh:mm a");
        double gridTimeWidthD=(double)gridWidthPixels-gridLeftB;
        double timeWidthForCells=(gridTimeWidthD/(double)cols);
        for (col=0; col<cols; col++) {

                double colX=gridLeftB+(double)col*timeWidthForCells;
                canvas.drawRect((int)colX, 0, (int)colX+2, (int)gridTopB, paintTopSep);

                // Column start time; column 3 is labelled 5400 s, 90 minutes, after gridEpoch.
                int ep=gridEpoch+col*1800;
                final long epMs=(long)ep*1000L;
                Date date2 = new Date();
                date2.setTime(epMs);
                String timeAtStr=ft2.format(date2);
                coord=colX+TEXT_LEFT_MARGIN_PIXELS;
                canvas.drawText( timeAtStr, (int)coord, (int)topTextY, paintTopText);

        }

        //--------------------------------------------------------------------------------
        //load show data
        //--------------------------------------------------------------------------------

        VectorDrawableCompat vectorDrawableCompat;
        // The vector icons are created and tinted on every frame; the arrows are tinted later per
        // row because their colour depends on the selection.
        vectorDrawableCompat = VectorDrawableCompat.create(this.getContext().getResources(),  R.drawable.ic_hd_32dp, null);
        vectorDrawableCompat.setTint(ContextCompat.getColor(context, R.color.epgChText));

        final VectorDrawableCompat vectorDrawableCompatTSX = VectorDrawableCompat.create(this.getContext().getResources(),  R.drawable.ic_replay_black, null);
        vectorDrawableCompatTSX .setTint(ContextCompat.getColor(context, R.color.epgChText));

        final VectorDrawableCompat vectorDrawableCompatWARN = VectorDrawableCompat.create(this.getContext().getResources(),  R.drawable.ic_warn_black, null);
        vectorDrawableCompatWARN.setTint(ContextCompat.getColor(context, R.color.epgChText));

        final VectorDrawableCompat vectorDrawableCompatLEFT = VectorDrawableCompat.create(this.getContext().getResources(),  R.drawable.ic_navigate_left, null);
        final VectorDrawableCompat vectorDrawableCompatRIGHT = VectorDrawableCompat.create(this.getContext().getResources(),  R.drawable.ic_navigate_right, null);

        // Icons are square, 10% of view height (108 px at 1080); replay or warn sits at 2.5% of
        // width, HD at 12%, and ICON_BOX_WIDTH (20% of width) is the centre x for the logo, name
        // and label; IMAGE_Y_PAD drops icons by 10% of their height.
        final double IMAGE_Y_PAD=0.1;
        final double TS_X_PAD=gridWidth*0.025;
        final double HD_X_PAD=gridWidth*0.12;
        final double ICON_HEIGHT=gridHeight*0.1;
        final double ICON_WIDTH=ICON_HEIGHT;
        final int ICON_WIDTH_P=(int)ICON_WIDTH;
        final int ICON_HEIGHT_P=(int)ICON_HEIGHT;
        final double ICON_BOX_WIDTH=0.2*gridWidth;
        final double ARROW_SIZE=0.1*gridHeight;
        final double ARROW_L_START=gridLeftB;
        final double ARROW_R_START=gridWidth-ARROW_SIZE;

        Boolean reqLeftArrow=false;
        Boolean reqRightArrow=false;
        Boolean reqLastArrowSelected=false;
        Boolean reqRightArrowSelected=false;

        // Bounds start at the origin; each icon is positioned with canvas.translate between save
        // and restore.
        vectorDrawableCompat.setBounds(0, 0, ICON_WIDTH_P, ICON_HEIGHT_P);
        vectorDrawableCompatTSX.setBounds(0, 0, ICON_WIDTH_P, ICON_HEIGHT_P);
        vectorDrawableCompatWARN.setBounds(0, 0, ICON_WIDTH_P, ICON_HEIGHT_P);
        vectorDrawableCompatLEFT.setBounds(0, 0, (int)ARROW_SIZE, (int)ARROW_SIZE);
        vectorDrawableCompatRIGHT.setBounds(0, 0, (int)ARROW_SIZE, (int)ARROW_SIZE);

        // Cleared so that only a show highlighted by drawShowBox in this frame remains as the
        // cursor show.
        epgActivity.cursorShowRec =null;

        double yTop=0;
        Paint posPaint=new Paint();

        int cursorV=0;

        for (row=0; row<rows; row++) {

            //--------------------------------------------------------------------------------
            //draw ch info
            //--------------------------------------------------------------------------------
            cursorV=epgActivity.epgOffsetV+row;
            // cursorV is the list position of this screen row, offset by the activity's vertical
            // scroll epgOffsetV.
            yTop=row*cellHeight+gridTopB;
            double yBottom=yTop+cellHeight;

            // Icon top is the cell centre minus half an icon plus the pad; for yTop 140.4 and a
            // 187.92 px cell: 234.36 - 54 + 10.8 = 191.16.
            double iconY=yTop+(yBottom-yTop)/2d-ICON_HEIGHT/2d+ICON_HEIGHT*IMAGE_Y_PAD;

            // Uses the unscaled channel text size, half of it (16 px) below the cell centre, to
            // place the baseline; the icon label sits a further 20% of cell height lower.
            int textY=(int)(yTop+cellHeight/2+EPG_CH_TEXT_SIZE/2d);
            int labelY= textY + (int)(cellHeight * 0.2)  ;

                // Data is fetched by list position, but the cursor channel is chosen by comparing
                // the screen row with epgCursorV, so epgCursorV counts screen rows; it is assigned
                // even when the record is null.
                ChannelRec chrec= epgActivity.getChannelRecForCursor(cursorV);
            int lcCursorIdx=epgActivity.getChannelIdxForCursor(cursorV);
            if (row==epgActivity.epgCursorV) epgActivity.cursorChannelRec =chrec;

            // A null channel skips everything for this row, including show boxes, promo and the
            // row separator; only the two grid separators below are still drawn.
            if (chrec==null) {
                Log.d(TAG,"ch "+row+" =null");
            } else {

                //--------------------------------------------------------------------------------
                //draw ch no and code, maybe icon
                //--------------------------------------------------------------------------------

                int chNoCentered=(int)(gridWidth*0.1);

                // Right-aligned paint, so the channel number ends at 10% of the width.
                String chNoStr=Integer.toString(chrec.chNo);

                canvas.drawText( chNoStr, chNoCentered, textY , paintChText);

                String iconLabel=chrec.iconLabel;

                // The label is centred under the logo position; an empty label draws nothing and
                // leaves the logo and name vertically centred.
                if (iconLabel.length()>0) canvas.drawText( iconLabel, (int)ICON_BOX_WIDTH, labelY , paintIconLabel);

                String chNameStr=chrec.publicShort;
                String epgPromoText=chrec.epgPromoText;
                // chId keys the image cache, the recordings and the cursor fields, while xmltvChId
                // keys the show database.
                int chId=chrec.chId;
                //may be different
                int xmltvChId=chrec.xmltvChannelId;

                // Filler record drawn over time gaps with no show data; its title is the channel's
                // promo text when non-empty, else the no-info string.
                ShowRec noInfoShowRec=new ShowRec();
                noInfoShowRec.noInfo=true;
                noInfoShowRec.chId=chId;
                noInfoShowRec.title=getResources().getString(R.string.epg_noinfo);
                if (epgPromoText.length()>0) noInfoShowRec.title=epgPromoText;

                //draw tags
                //-----------------HD
                if (chrec.isHD==1) {
                    // HD icon at 12% of the width, only when isHD is exactly 1.
                    canvas.save();
                    canvas.translate( (int)(HD_X_PAD), (int)iconY);
                    vectorDrawableCompat.draw(canvas);
                    canvas.restore();
                }

                //----------------REPLAY
                if (chrec.chStatus.equals("ACTIVE")|chrec.chStatus.equals("")) { //active
                    // Reached for ACTIVE or empty status; the replay icon needs tsHours > 0 and
                    // the resource flag, while any other status draws the warning icon in the same
                    // slot.
                    if (chrec.tsHours>0) {
                        canvas.save();
                        canvas.translate( (int)(TS_X_PAD), (int)iconY);
                        if (EPG_SHOW_REPLAY) vectorDrawableCompatTSX.draw(canvas);
                        canvas.restore();
                    }
                } else {
                    //show ! when the channel is not active
                    canvas.save();
                    canvas.translate( (int)(TS_X_PAD), (int)iconY);
                    vectorDrawableCompatWARN.draw(canvas);
                    canvas.restore();
                }

                //---------draw channel icon, or in replacement, channel name text

                boolean iconDrawn=false;

                // The logo is drawn only for a channel with a valid index and a cached item wider
                // and taller than 1 px; it is centred on ICON_BOX_WIDTH and in the cell, then
                // raised by 10% of the cell height when a label is present.
                if (lcCursorIdx>=0) {

                    int casheIndex=epgApplication.epgImageCacheProvider.getCacheIndexByChannelId(chId);
                    if (casheIndex>-1) {
                        EpgImageCacheItem imageCacheItem=epgApplication.epgImageCacheProvider.epgImageCacheBlackItems[casheIndex];
                        if (imageCacheItem!=null) {
                            double imageW=imageCacheItem.width;
                            double imageH=imageCacheItem.height;

                            if ((imageW>1)&&(imageH>1)) {
                                double imageX=ICON_BOX_WIDTH-imageW/2d;
                                int imageY=(int)(yTop+cellHeight/2-imageH/2d);
                                float imageXF=(float)imageX;
                                float imageYF=(float)imageY;
                                try {
                                    // If drawBitmap throws, iconDrawn stays false and the channel
                                    // name is drawn instead.
                                    if (iconLabel.length()>0) imageYF=(float)((double)imageY-cellHeight*0.1);
                                    canvas.drawBitmap(imageCacheItem.bitmap, imageXF,imageYF, posPaint);
                                    iconDrawn=true;
                                } catch (Exception e) {
                                    Log.d(TAG, chrec.publicShort+" INVALID BITMAP: "+ chrec.blackIconFileName);
                                    iconDrawn=false;
                                }
                            }
                        }
                    }
                }

                if (!iconDrawn) { //no icon, draw the channel name instead
                    // The name text is raised by the same 10% of cell height as the logo when a
                    // label sits below it.
                    if (iconLabel.length()==0) {coord=textY;} else { coord=(int)(textY-(cellHeight*0.1)); }
                    canvas.drawText(chNameStr, (int)ICON_BOX_WIDTH, (int)coord, paintChNameText);
                } //end not icon drawn

            // Arrow flags are per row; they are set while shows are clipped at the window edges.
            reqLeftArrow=false; reqRightArrow=false; reqLastArrowSelected=false; reqRightArrowSelected=false;

            //--------------------------------------------------------------------------------
            Integer xmltvChannelIdInt = new Integer(xmltvChId);

            // Shows are looked up by XMLTV id, which may differ from chId.
            ShowRecColl showRecColl=epgActivity.showDb.get(xmltvChannelIdInt);

                //----------------------------------------------------------------
                int timeFrameStart=gridEpoch;
                // The window runs from gridEpoch to gridEpoch + 7200; rowAtTimeEpoch marks where
                // the last drawn box ended, so gaps and overlaps are measured from it.
                int timeFrameStop=gridEpoch+cols*1800;
                int rowAtTimeEpoch=gridEpoch;

                // Without show data the whole row becomes one no-info box.
                if (showRecColl ==null) {
                    Log.d(TAG,"gdebug ERROR Loading show Row data for chId:"+chId);

                    drawShowBox(canvas, noInfoShowRec, gridEpoch, cols, row, marginLeftOff, gridEpoch, timeFrameStop);

                } else {
                    // Walks the collection in stored order; because rowAtTimeEpoch only moves
                    // forward, gap filling and the overlap clamp assume ascending start times.
                    for (ii=0; ii<showRecColl.length(); ii++) {

                        ShowRec showRec=showRecColl.get(ii);

                        // Stamps the channel into the stored record so drawShowBox can set
                        // currentChId and match recordings.
                        showRec.chId=chId;

                        Boolean loadLeft=false;

                        int effectStartEpoch=showRec.startEpoch;
                        int effectStopEpoch=showRec.stopEpoch;

                        //only shows inside the visible time frame
                        if (effectStopEpoch<(timeFrameStart+10)) { continue; }
                        // Shows ending within 10 s after the window start, or starting at or after
                        // its end, are skipped; one ending at gridEpoch+5 is not drawn.
                        if (effectStartEpoch>=timeFrameStop) { continue; }

                        // A show begun before the window is clipped to its start and requests a
                        // left arrow; reqLeftArrow stays true for the rest of the row, so every
                        // later box in the row is drawn with the wider title inset.
                        if (effectStartEpoch<timeFrameStart) { reqLeftArrow=true; loadLeft=true; effectStartEpoch=timeFrameStart; }
                        // Likewise a show running past the window end is clipped and requests a
                        // right arrow.
                        if (effectStopEpoch>timeFrameStop) { reqRightArrow=true; effectStopEpoch=timeFrameStop; }

                        //fill the gap before this show
                        if (effectStartEpoch>rowAtTimeEpoch) {
                            // The filler ends one second before the show; the box edges still meet
                            // because of the pixel mapping.
                            drawShowBox(canvas, noInfoShowRec, gridEpoch, cols, row, marginLeftOff, rowAtTimeEpoch, effectStartEpoch-1);
                        }
                        // Overlapping shows are trimmed so a box never starts before the end of
                        // the previous one.
                        if (effectStartEpoch<rowAtTimeEpoch) effectStartEpoch=rowAtTimeEpoch;

                        boolean showIsSelected = drawShowBox(canvas, showRec, gridEpoch, cols, row, reqLeftArrow, effectStartEpoch, effectStopEpoch);
                        // loadLeft is per show, so only a selected left-clipped show highlights
                        // the left arrow.
                        if (loadLeft&&showIsSelected) reqLastArrowSelected = true;
                        if (reqRightArrow&&showIsSelected) reqRightArrowSelected=true;

                        rowAtTimeEpoch=effectStopEpoch;

                    }//end programme loop

                        // Fills the space after the last show up to the window end.
                        if (rowAtTimeEpoch<timeFrameStop) {
                        drawShowBox(canvas, noInfoShowRec, gridEpoch, cols, row, marginLeftOff, rowAtTimeEpoch, timeFrameStop);
                        }

                //--------------------------------------------------------------------------------
                //draw arrows, highlighted if the show is selected
                if (reqLeftArrow) {
                    // Arrows use the normal text colour, or the highlight text colour when the
                    // clipped show holds the cursor.
                    int leftArrowColor=R.color.epgCellText; if (reqLastArrowSelected) leftArrowColor=R.color.epgCellHighText;
                    vectorDrawableCompatLEFT.setTint(ContextCompat.getColor(context, leftArrowColor));
                    canvas.save(); canvas.translate((int)ARROW_L_START, (int)(iconY)); vectorDrawableCompatLEFT.draw(canvas); canvas.restore();
                }
                // The right arrow sits flush with the right edge, at the same height as the
                // channel icons.
                if (reqRightArrow) {
                    int rightArrowColor=R.color.epgCellText; if (reqRightArrowSelected) rightArrowColor=R.color.epgCellHighText;
                    vectorDrawableCompatRIGHT.setTint(ContextCompat.getColor(context, rightArrowColor));
                    canvas.save(); canvas.translate((int)ARROW_R_START, (int)(iconY)); vectorDrawableCompatRIGHT.draw(canvas); canvas.restore();
                }

        }

                //show promo (on top)
                if (lcCursorIdx>=0) {
                    // A cached promo image is drawn at natural size from the top-left of the row's
                    // show area, over the show boxes; in the cursor row a 5 px highlight frame is
                    // added around it.
                    int casheIndex=epgApplication.epgImageCacheProvider.getCacheIndexByChannelId(chId);
                    if (casheIndex>-1) {
                        EpgImageCacheItem imageCacheItem=epgApplication.epgImageCacheProvider.epgImageCachePromoItems[casheIndex];
                        if (imageCacheItem!=null) {
                            double imageW=imageCacheItem.width;
                            double imageH=imageCacheItem.height;
                            if ((imageW>1)&&(imageH>1)) {
                                double promoIconX=gridLeftB;
                                int promoIconY=(int)yTop;
                                float promoIconXF=(float)promoIconX;
                                float promoIconYF=(float)promoIconY;
                                try {
                                    canvas.drawBitmap(imageCacheItem.bitmap, promoIconXF,promoIconYF, posPaint);
                                } catch (Exception e) {
                                    Log.d(TAG, chrec.publicShort+" INVALID EPGPROMO : "+ chrec.epgPromoImgFileName);
                                }

                                if (row==epgActivity.epgCursorV) {
                                    //draw promo border highlight
                                    canvas.drawRect((int)gridLeftB,(int)yTop,(int)gridLeftB+5,(int)yBottom,paintCellHigh); //left
                                    canvas.drawRect(gridWidth-5,(int)yTop,gridWidth,(int)yBottom,paintCellHigh); //right
                                    canvas.drawRect((int)gridLeftB,(int)yTop,gridWidth,(int)yTop+5,paintCellHigh); //top
                                    canvas.drawRect((int)gridLeftB,(int)yBottom-8,gridWidth,(int)yBottom-3,paintCellHigh); //bottom
                                }
                            }
                        }
                    }
                }

                // A 3 px separator at the bottom of every row except the last.
                if (row<rows-1) {
                    //draw between channel row separator
                    canvas.drawRect(0, (int)yBottom-3, gridWidth, (int)yBottom, paintEpgSep);
                }

            } //end ch null check

            //separator under the top bar
            canvas.drawRect(0, (int) gridTopB - 1, gridWidth, (int) gridTopB, paintEpgSep);

            //channel column separator
            canvas.drawRect((int) gridLeftB, 0, (int) gridLeftB+1, gridHeight, paintEpgSep);

        }//end ch row loop

    }
    //----------------------------------------------------------------------------------------------
    public boolean drawShowBox(Canvas canvas,ShowRec showRec,int gridEpoch,int col,int row,Boolean margin,int effectStartEpoch,int effectStopEpoch) {

        // Fills one show interval of one row, draws its title, right fade, separator and record
        // dot, and returns true when the box holds the cursor; it also writes the cursor show's
        // record, channel and clipped times into the activity.
        boolean isHigh=false;
        Paint mainPaint,posPaint;

        // A cursor time before the window is moved to its start, so the first box in the cursor
        // row is highlighted.
        int cursorTargetEpoch=epgActivity.cursorTargetEpoch;
        if (cursorTargetEpoch < gridEpoch) {cursorTargetEpoch = gridEpoch;}

        // Highlight needs the cursor row and a cursor time inside [start, stop) of the clipped
        // interval.
        if ((effectStartEpoch <= (cursorTargetEpoch)) && (effectStopEpoch > (cursorTargetEpoch)) && (row == epgActivity.epgCursorV)) {
            isHigh = true;
            epgActivity.cursorShowRec = showRec;
            epgActivity.currentChId=showRec.chId;
            epgActivity.cursorShowStopEpoch = effectStopEpoch;
            epgActivity.cursorShowStartEpoch = effectStartEpoch;
        }

        // Same geometry as drawGrid, recomputed from the stored size.
        double gridHeightPixels=gridHeight;
        double gridWidthPixels=gridWidth;

        final double CH_WIDTH_PERCENT=chWidthPercent;

        final double gridTopB=(gridTopPercent)*(gridHeightPixels);
        final double gridLeftB=CH_WIDTH_PERCENT*(gridWidthPixels);

        final double showsViewHeight=(gridHeightPixels-gridTopB);
        final double cellHeight=showsViewHeight/rows;


        double yTop=row*cellHeight+gridTopB;
        double yBottom=yTop+cellHeight;

        // Seconds from the window start map linearly onto the show area; offsets 900 and 2700 in
        // 7200 s over 1420.8 px give 177.6 and 532.8, so xl = 676.8 and xr = 1032.
        int effectStartSecOffset=effectStartEpoch-gridEpoch;
        int effectStopSecOffset=effectStopEpoch-gridEpoch;
        int gridTimeRange=cols*1800;

        double gridWidthPx=gridWidthPixels-gridLeftB;
        double leftPercentD=((double)effectStartSecOffset/(double)gridTimeRange); //f_left
        double rightPercentD=((double)effectStopSecOffset/(double)gridTimeRange); //f_right

        double leftOffsetD=gridWidthPx*leftPercentD;
        double rightOffsetD=gridWidthPx*rightPercentD;

        double xl=gridLeftB+leftOffsetD;
        double xr=(gridLeftB+rightOffsetD);

        // Width after truncating each edge, 1032 - 676 = 356 for the example.
        int effectW=(int)xr-(int)xl;

        String title=showRec.title;
        String shownTitle=title;

        String subTitle=showRec.subTitle;
        String credits=showRec.credits;
        String category=showRec.category;

        // Background by real time using the unclipped times: past, future, or the default paint
        // while on air.
        posPaint=paintCellDef;

        final int nowEpoch=(int)(System.currentTimeMillis()/1000);
        if (showRec.stopEpoch<nowEpoch) posPaint=paintCellDefPast;
        if (showRec.startEpoch>nowEpoch) posPaint=paintCellDefFuture;
        mainPaint =paintTextShow;
        //color strip at the bottom of the box, keeps the non highlighted color
        Paint stripPaint=posPaint;
        if (isHigh) {
            posPaint = paintCellHigh;
            mainPaint = paintTextHigh;
        }
        // Only the exact value YES enables category colours and the movie title swap.
        final String EPG_SHOW_COLORS_STR=getResources().getString(R.string.EPG_SHOW_COLORS);
        Boolean EPG_SHOW_COLORS=false;
        if (EPG_SHOW_COLORS_STR.equals("YES")) EPG_SHOW_COLORS=true;

        if (EPG_SHOW_COLORS) {

            // When the title is a generic movie label the subtitle is shown instead.
            if (shownTitle.equals("Movie")||shownTitle.equals("Cinéma")) shownTitle=subTitle;

            // Later checks override earlier ones, so a no-info record wins over every category,
            // and title and subTitle, credits and category must be non-null here.
            if (credits.length()>2) stripPaint=paintCellSerie;
            if (title.equals("Movie")||title.equals("Cinéma")) stripPaint=paintCellMovie;
            if (category.equals("Movies")) stripPaint=paintCellMovie;
            if (category.equals("Sports")) stripPaint=paintCellSport;
            if (category.equals("Children")) stripPaint=paintCellKid;
            if (category.equals("Movies")) stripPaint=paintCellMovie;
            if (showRec.isNoInfo()) stripPaint=paintCellNoInfo;
        }

        //--------
        //SHOW TITLE
        //--------

        double titleInset=0.01*gridWidthPixels;

        // Titles get a 2% inset instead of 1% after a left clip in the row.
        if (margin) titleInset=0.02*gridWidth;

        int showTitleXPos=(int) (xl+titleInset);

        // Title baseline at 68% of the cell height.
        int showTitleYPos=(int) (yTop+0.68*cellHeight);

        String title_decoded;
        try {
            // URL decoding turns + into spaces and decodes percent escapes; a malformed escape
            // throws, and then only + is replaced.
            title_decoded = URLDecoder.decode( shownTitle, "UTF-8" );
        } catch (Exception e) {
            title_decoded=shownTitle.replace("+", " ");
        }

        //color strip height and fade-out gradient at the right edge
        double colorStripHeight=cellHeight*0.15;
        // The strip is 15% of the cell high; the fade stops above it so the strip stays intact.
        int gradientStripBGCol=(int)colorStripHeight;
        // The fade covers the last titleInset pixels before the 3 px separator at the right edge.
        float gradientXStart=(float)(xr-titleInset-3);
        float gradientXStop=(float)xr-3f;
        float gradientYStart=(float)yTop;
        float gradientYStop=(float)(yBottom-colorStripHeight);

        // Top of the colour strip, in whole pixels.
        int boxBottomNoColorStrip=(int)yBottom-gradientStripBGCol;

        //--------------
        canvas.drawRect((int)xl,(int)yTop,(int)xr,(int)yBottom,posPaint);
        // A highlighted box has no strip and is filled entirely with the highlight colour.
        if (!isHigh) {
            canvas.drawRect((int) xl, boxBottomNoColorStrip, (int) xr, (int) yBottom, stripPaint);
        }

        // With a 19.2 px inset a 60-second show is 1420.8*60/7200 = 11.8 px wide, so it gets only
        // the separator and no title, and this path returns false.
        if (effectW<titleInset) {
            //too narrow for a title, only the separator
            canvas.drawRect((int)xr-3,(int)yTop,(int)xr,(int)yBottom,paintEpgSep);
            return false;
        }

        //-------------------------------------show info------
        canvas.drawText (title_decoded, showTitleXPos, showTitleYPos, mainPaint);

        //fade out the title at the right edge
        LinearGradient gradient = new LinearGradient(gradientXStart, 0f, gradientXStop, 0f, Color.TRANSPARENT, posPaint.getColor(), Shader.TileMode.CLAMP);

        // The title is not clipped; the fade blends it into the fill near the right edge, and the
        // fill of the next box, drawn later, covers any overflow.
        Paint gradPaint=new Paint();

        gradPaint.setDither(true);
        gradPaint.setShader(gradient);

            // The fade runs from transparent to the box fill colour across the last titleInset
            // pixels before the separator.
            canvas.drawRect((int)gradientXStart,(int)gradientYStart,(int)gradientXStop,(int)gradientYStop,gradPaint);

            // Every box ends with a 3 px separator inside its right edge.
            canvas.drawRect((int)xr-3,(int)yTop,(int)xr,(int)yBottom,paintEpgSep);

        //(Recordings exist) and (effectStartEpoch to effectStopEpoch is showing) - add a dot


            double circleRadius=10;
            // Dot of radius 10, 32 px left of the right edge and 32 px below the top.
            float circleX=(float)(xr-32);
            float circleY=(float)(yTop+32);
            float circleR=(float)circleRadius;

        // Recordings are looked up by chId.
        PvrRecordingRecColl pvrRecCol=epgActivity.pvrRecs.get(showRec.chId);
            if (pvrRecCol!=null) {
                for (int j=0; j<pvrRecCol.length(); j++) {
                    PvrRecordingRec pvrRec=pvrRecCol.get(j);
                    // A recording matches if it starts inside the interval, ends inside it, or
                    // spans it; a box from 1000 to 2000 matches a recording from 900 to 1100 by
                    // its end, and every match redraws the same dot.
                    if ((pvrRec!=null)&&(((pvrRec.startEpoch>=effectStartEpoch)&&(pvrRec.startEpoch<effectStopEpoch))||((pvrRec.stopEpoch>effectStartEpoch)&&(pvrRec.stopEpoch<=effectStopEpoch))||((pvrRec.startEpoch<effectStartEpoch)&&(pvrRec.stopEpoch>effectStopEpoch)))) {
                        //draw a "circle"
                        canvas.drawCircle(circleX,circleY,circleR,recPaint);
                    }
                }
            }

        // Lets drawGrid know whether a clipped show holds the cursor, for arrow colouring.
        return isHigh;
    }
//---


    public Activity getActivity(Context context)
    {
        // Walks the wrapper chain recursively until it reaches an Activity.
        if (context == null)
        {
            return null;
        }
        else if (context instanceof ContextWrapper)
        {
            // An Activity is itself a ContextWrapper, so it is tested first.
            if (context instanceof Activity)
            {
                return (Activity) context;
            }
            else
            {
                // Any other wrapper is unwrapped by one level and checked again.
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }

        // A context that is neither an Activity nor a wrapper yields null, which onDraw treats as
        // nothing to draw.
        return null;
    }
}
