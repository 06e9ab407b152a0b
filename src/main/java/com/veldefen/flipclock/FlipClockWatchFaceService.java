/*
 * Draws a four-digit split-flap clock on a watch face. Each frame paints static flaps with the
 * current hour and minute, then overlays animation frames while a digit change is under way: the
 * old digit's top half collapses and the new digit's bottom half unfolds. Start flags and frame
 * counters pass each flip from the ones-minute flap to the tens-minute, ones-hour and tens-hour
 * flaps, either in turn or overlapping when concurrent flaps are on. Settings arrive as DataMaps,
 * read once after the Wearable client connects and again on each matching data change, and become
 * fields, paints and a system style. The redraw timer runs every 50 ms while flaps move and at
 * second or minute pace otherwise, and a partial wakelock is held across a flip and released once
 * every counter is idle. Text slots above and below the flaps show the date, battery levels,
 * weather or tag-expanded custom text, and an optional picture is drawn near the bottom edge.
 */
package com.veldefen.flipclock;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields here are shared by the engine below. Every size constant is in units of a 320 by 320
 * layout and is multiplied by modX or modY at draw time, so one layout serves every screen size.
 */
public class FlipClockWatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "FlipWatchFaceService";
    /**
     * Flap width and height in layout units. Each animation phase folds half a flap, so a phase
     * covers FLAP_H / 2, which is 66 units.
     */
    private final static int FLAP_W = 67;
    private final static int FLAP_H = 132;
    /**
     * Gap between the two flaps of one pair. FLAP_MARGIN_BIG is the wider gap between the hour
     * pair and the minute pair, and the colon dots sit in it.
     */
    private final static int FLAP_MARGIN = 4;
    private final static int FLAP_MARGIN_BIG = 10;
    /**
     * Half-width of each colon dot, so a dot runs from centerX - 3 to centerX + 3 layout units.
     */
    private final static int CENTRAL_LINE_H = 3;
    /**
     * Extra width of the skewed flap bitmaps. Animated halves are drawn BMP_PADDING / 2 to the
     * left of their flap, so the padded art stays centered over it.
     */
    private final static int BMP_PADDING = 10;

    /**
     * Frame count per phase at standard speed. The SPEED setting replaces mSteps with 16, 8 or 0.
     */
    private final static int NUM_FRAMES = 12;

    /**
     * Offsets subtracted from text baselines. YO_UPPER is for the top slot. YO_LOWER is for the
     * bottom slot on chinless screens, and YO_MOTO for screens with a chin or a 290-pixel canvas.
     * YO_LOWER2 places the weather icon in the bottom slot on narrow chinless screens.
     */
    private static int YO_UPPER = -6;
    private static int YO_LOWER = 9;
    private static int YO_LOWER2 = 40;
    private static int YO_MOTO = 9;
    private static final int FONT_SIZE = 100;
    /**
     * Digit, info-text and background tint colors. They are static, so they outlive one engine
     * within the process, and onCreate applies the digit and text colors to the new paints.
     */
    private static int mColor = Color.WHITE;
    private static int mColorTxt = Color.WHITE;
    private static int mColorBackground = Color.DKGRAY;

    /**
     * Timer periods: 50 ms while flaps move, one second when a custom text shows seconds, and one
     * minute otherwise or in mute mode.
     */
    private static final long FAST_UPDATE_RATE_MS = 50;
    private static final long SECOND_UPDATE_RATE_MS = 1000;
    private static final long MINUTE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Battery percentages. The phone level comes from the flip_key_level setting and the watch
     * level from the battery broadcast; both feed the battery slots and the BAT tags.
     */
    int mPhoneBattery;
    int mWatchBattery;

    /**
     * Unread card count reported by the system, shown through the UNR tag.
     */
    int mUnreadCount;

    /**
     * True from a visibility change until the end of the next onDraw. When isAnimOnWakeup is off,
     * isAnimationMinutes and isAnimationHours read it to skip flipping on that first frame.
     */
    boolean isVisibilityChanged = true;
    int prevHour = -1;
    int prevMinutes = -1;
    /**
     * Phase counters for each flap: -1 means idle, otherwise the value counts up to mSteps. The
     * mp2 pair drives the flap at x4, mp1 the one at x3, hp2 the one at x2 and hp1 the one at x1.
     * frame_mp2t starts at 0, so the first frame ever drawn runs a flip on the rightmost flap.
     */
    int frame_mp2b = -1;
    int frame_mp2t = 0;
    int frame_mp1b = -1;
    int frame_mp1t = -1;
    int frame_hp1b = -1;
    int frame_hp1t = -1;
    int frame_hp2b = -1;
    int frame_hp2t = -1;

    /**
     * Slot selectors read by the onDraw switches: 0 date, 1 watch battery, 2 phone battery, 3 both
     * batteries, 4 weather, 5 custom text, 6 date and weather, 7 batteries and weather, and -1
     * draws nothing.
     */
    int shownTextsU = 0;
    int shownTextsL = 3;

    /**
     * Raw setting strings that setWatchFaceConfig turns into gravities and a card peek mode.
     */
    String mOkGoogle = "top";
    String mCards = "short";
    String mPosition = "central";

    /**
     * Matches each angle-bracket tag. The lazy quantifier stops at the first closing bracket, so
     * a<hh>:<mm> yields hh and mm rather than one tag spanning both.
     */
    private static final Pattern TAG_REGEX = Pattern.compile("<(.+?)>");

    /**
     * When true, the style hides peeking cards in ambient mode.
     */
    boolean isDimCardsHide = false;

    /**
     * Custom text templates from VAL_TEXTS_U and VAL_TEXTS_L. The Show fields hold the same texts
     * after tag expansion and case change, and those are what the slots draw.
     */
    String textLower = "";
    String textUpper = "";

    String textLowerShow = "";
    String textUpperShow = "";

    /**
     * Layout units by which the lower slot moves up when a bottom picture is chosen: 13 on round
     * screens, 6 on square ones and 0 with none. getWorld sets it.
     */
    int worldsOffset = 0;

    /**
     * True until the end of the first onDraw. It starts the first flip and forces the 50 ms period
     * on that frame.
     */
    boolean isFirstTime = true;
    /**
     * isUppercase applies to the lower slot and isUppercaseTop to the upper one, for both the date
     * and the custom text.
     */
    boolean isUppercase = false;
    boolean isUppercaseTop = false;
    /**
     * isTint swaps in the light flap and overlay art and tints it with the background color.
     * isGlow adds a blurred copy behind digits and colon, except in dim, saver or low-bit ambient.
     */
    boolean isTint = false;
    boolean isColon = false;
    boolean isGlow = false;
    /**
     * Frames per flip phase. At 0, onDraw skips every drawPart call and the static flaps show each
     * new time at once.
     */
    int mSteps = NUM_FRAMES;

    /**
     * When true, the next flap in the chain starts during the current flap's top phase. When
     * false, it starts only after the current flap's bottom phase ends.
     */
    boolean isFlapsConcurrent = false;

    int mStepsOrg = mSteps;
    /**
     * Draw counter, reset to 0 when the face becomes visible or leaves ambient and wrapped back to
     * 1 after 108000 by onDraw.
     */
    long mFlips = 1;

    /**
     * Keys of the DataMap sent by sendPingToCompanion. KEY_PING is always true, and KEY_WEATHER
     * tells whether fresh weather is wanted.
     */
    private static final String KEY_PING =
            "ping_to_companion";
    private static final String KEY_UNREGISTER =
            "ping_to_companion_unregister";

    private static final String KEY_WEATHER = "ping_to_companion_weather";

    /**
     * Ambient alphas out of 255. Clock digits use 120, or 220 with more visible text, and 160 in
     * low-bit or saver ambient. Info text and icons use 160, or 220 with more visible text.
     */
    int dimAlphaText = 160;
    int dimAlphaTextMore = 220;
    int dimAlphaClock = 120;
    int dimAlphaClockMore = 220;
    int dimAlphaClockLowBit = 160;

    /**
     * Hour and minute copied at the start of each onDraw. The drawPart methods test them to decide
     * which flaps follow in the chain.
     */
    int mMinutes;
    int mHour;

    int mCounter;
    int mPrevHour;

    boolean isDimEnabled;
    boolean isEnglish;
    boolean isMoreVisTextInDim;

    /**
     * Start flags for each flap phase. go_mp2t stays up through both phases of its flap. The other
     * top flags drop when their top phase ends and raise the matching bottom flag. isAnimStopped
     * needs every flag down and every counter at -1.
     */
    boolean go_mp2t;
    boolean go_mp2b;

    boolean go_mp1t;
    boolean go_mp1b;

    boolean go_hp2t;
    boolean go_hp2b;

    boolean go_hp1t;
    boolean go_hp1b;

    /**
     * Weather drawer fed by the flip_weather_ keys; drawWeather positions it and asks it to draw.
     */
    IconObject mWeatherIcon;

    /**
     * Style builder kept from the last setWatchFaceConfig call.
     */
    WatchFaceStyle.Builder wb;

    /**
     * Latest weather values from settings, used by the custom tags. mWeatherTemp is a kelvin
     * value, as the conversions below treat it.
     */
    String mWeatherDesc;
    String mWeatherLoc;
    String mWeatherShort;

    float mWeatherTemp;

    /**
     * Each engine loads its own paints and bitmaps in onCreate but shares the outer fields, such
     * as flap counters and settings.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds all drawing state, receives Wearable data changes and connection events, and owns the
     * broadcast receivers and the redraw timer.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements
            DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {
        /**
         * Message code of the redraw tick. NORMAL_ALPHA is the full opacity used outside ambient
         * mode.
         */
        static final int MSG_UPDATE_TIME = 0;
        static final int NORMAL_ALPHA = 255;
        static final int MUTE_ALPHA = 100;

        /**
         * onDraw sets this to now at the start of every frame, so every helper called during one
         * frame reads the same hour and minute.
         */
        Time mTime;

        /**
         * Low-bit ambient device property. Together with isSaver it turns off anti-aliasing and
         * flips while ambient.
         */
        boolean mLowBitAmbient;

        /**
         * mMainPaint draws digits and the colon. mMainBackground draws flap art and overlays with
         * an optional tint filter. mMainBackgroundGlow draws the blurred glow copy in the
         * background color.
         */
        Paint mMainPaint;
        Paint mMainBackground;
        Paint mMainBackgroundGlow;

        /**
         * Draws the black flap art in dim or saver ambient mode.
         */
        Paint mMainBackgroundAmbient;

        /**
         * Draws slot text, and mPaintInfoIcon draws the battery icons through a color filter in
         * the text color.
         */
        Paint mPaintInfo;

        Paint mPaintInfoIcon;

        boolean mAmbient;
        /**
         * Screen shape and bottom inset from the window insets. A chin, or a raw canvas height of
         * 290, selects YO_MOTO for lower-slot text.
         */
        boolean mIsRound;
        boolean mMute;
        int mChinSize;

        float mXOffset;

        /**
         * Scale from the 320-unit layout to pixels, recomputed every frame. On a 400-pixel screen
         * both are 1.25, so a 67-unit flap is 83.75 pixels wide.
         */
        float modX = 1;
        float modY = 1;

        /**
         * Set when the bottom picture must be rescaled. It is volatile because the custom picture
         * thread sets it while onDraw reads it.
         */
        private volatile boolean isWorldChanged;
        /**
         * Center of the square drawing area. The colon dots and the divider line are placed around
         * centerY.
         */
        float centerX;
        float centerY;

        /**
         * paintBlackWorld draws the bottom picture. paintDivider draws the black line across the
         * center, and that line is drawn last so it lies over every flap.
         */
        Paint paintBlackWorld;
        Paint paintDivider;

        /**
         * Digit typeface, replaced when flip_fonts_clock changes.
         */
        Typeface type;

        /**
         * Overlays as loaded. The _sc fields cache copies scaled to 320 by 90 layout units; onDraw
         * rebuilds them when the width changes, and setTint rebuilds them on a tint change.
         */
        Bitmap bg_top;
        Bitmap bg_bot;

        Bitmap bg_top_light;
        Bitmap bg_bot_light;

        /**
         * Black overlays used instead in dim or saver ambient mode.
         */
        Bitmap bg_top_black;
        Bitmap bg_bot_black;


        Bitmap bg_top_sc;
        Bitmap bg_bot_sc;


        Bitmap bg_top_sc_black;
        Bitmap bg_bot_sc_black;


        /**
         * Partial wakelock held while a flip runs. releaseWakelock drops the reference, so
         * checkWakelockObjects must run before acquireWakelock can take a new lock.
         */
        PowerManager.WakeLock wl;
        PowerManager pm;


        /**
         * Side strip drawn at both screen edges beside the flaps; it is scaled to 8 by 132 layout
         * units into flap_side_sc.
         */
        Bitmap flap_side;
        Bitmap flap_side_light;

        Bitmap flap_side_sc;

        /**
         * Battery icons as loaded. The watch and phone icons are scaled to 12 by 18 layout units
         * on first use.
         */
        Bitmap bat_icon;
        Bitmap bat_icon_phone;
        Bitmap bat_icon_watch;


        Bitmap bat_icon_sc;
        Bitmap bat_icon_phone_sc;
        Bitmap bat_icon_watch_sc;

        /**
         * Flap art in use. onAmbientModeChanged, the DIM_MODE setting and setTint point these at
         * the full, light or dim versions below.
         */
        Bitmap bFlapSkewed;
        Bitmap bFlapNormal;


        Bitmap bFlapSkewedFull;
        Bitmap bFlapSkewedLight;
        Bitmap bFlapNormalFull;
        Bitmap bFlapNormalLight;
        Bitmap bFlapSkewedDim;
        Bitmap bFlapNormalDim;
        /**
         * Black flap art. In dim or saver ambient mode it replaces the art of every flap bitmap,
         * skewed or not.
         */
        Bitmap bFlapNormalBlack;

        /**
         * Asset paths of the digit and text typefaces. getWholeFlap and the part builders compare
         * fontsName with these paths to pick per-digit offsets.
         */
        String fontsName = "fonts/DIN-Alternate-Bold.ttf";
        String fontsNameTexts = "fonts/Lato-Regular.ttf";

        int fps = 30;
        int fpsMsRate = 1000 / fps;

        /**
         * When false, a leading hour digit 0 is drawn as an empty flap, which getWholeFlap fills
         * with AM or PM in 12-hour mode.
         */
        boolean isLeadingZero = true;

        /**
         * isAnimOnWakeup lets a time change seen on the first frame after becoming visible flip.
         * isLwDim keeps the bottom picture visible in ambient mode.
         */
        boolean isAnimOnWakeup = true;
        boolean isLwDim = true;

        long delayMs;
        long timeMs;

        /**
         * Current tick period. Change it only through setInteractiveUpdateRateMs, which restarts
         * the timer when the period changes.
         */
        long mInteractiveUpdateRateMs = SECOND_UPDATE_RATE_MS;

        /**
         * Redraw loop. Each tick invalidates and, while shouldTimerBeRunning holds, schedules the
         * next tick on the next multiple of the period. With a 1000 ms period and a clock reading
         * that ends in 345 ms, the delay is 655 ms, so ticks land on whole seconds.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs = mInteractiveUpdateRateMs
                                    - (timeMs % mInteractiveUpdateRateMs);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * Keeps a second custom-picture load from starting while one runs. getWorld's thread sets
         * and clears it.
         */
        private volatile boolean isProcessingWorld;
        /**
         * firstTimeConnected lets onConnected send one ping, and onDraw raises it again on every
         * hour change. firstTimeConnectedWeather makes that first ping ask for weather.
         */
        boolean firstTimeConnected = true;
        boolean firstTimeConnectedWeather = true;
        /**
         * Hour at which weather values last arrived. sendPingToCompanion asks for fresh weather
         * when the current hour is more than 7 away from it.
         */
        int weatherCheckHour;

        /**
         * Saver setting. Ambient mode treats it like low-bit for paints and animation, and like
         * dim mode for colors and art.
         */
        boolean isSaver;

        /**
         * Raw canvas height before the squaring in onDraw. A value of 290 selects the chin
         * offsets.
         */
        int orgHeight;

        /**
         * Client for the Wearable data and message calls. It connects when the face becomes
         * visible and disconnects when the face is hidden.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(FlipClockWatchFaceService.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();

        /**
         * Handles time zone and time changes. It resets the zone from the intent extra, reads the
         * time and sends an immediate tick. A failure while applying the zone is only printed, so
         * the time is still refreshed.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    mTime.clear(intent.getStringExtra("time-zone"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTime.setToNow();
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        };

        /**
         * Fires when a picture has been received, so the bottom picture choice is read again.
         */
        BroadcastReceiver imgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getWorld();
            }
        };

        /**
         * Also receives ACTION_TIME_CHANGED and switches to the 50 ms period so the new time is
         * drawn at once. The next onDraw then picks the period that fits the state.
         */
        final BroadcastReceiver mTimeChangedCustReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    mTime.setToNow();
                    setInteractiveUpdateRateMs(FAST_UPDATE_RATE_MS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        final BroadcastReceiver gotBatteryChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With level 85 and scale 100 the level is used as is; with level 850 and scale
                // 1000 it becomes 850 × 100 / 1000 = 85.
                int rawlevel = intent.getIntExtra("level",
                        -1);
                int scale = intent.getIntExtra("scale",
                        -1);
                // Levels above 100 are turned into a percentage of the scale. Otherwise the raw
                // level is used as a percentage.
                mWatchBattery = rawlevel > 100 ? (int) ((float) rawlevel * 100 / scale) : rawlevel;
                invalidate();
            }
        };

        /**
         * Tracks whether the receivers are registered, so registering and unregistering each act
         * once per visibility change.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        /**
         * Set from flip_is_stop_a_dim. While true, the timer keeps running in ambient mode and
         * flips may animate there.
         */
        boolean isDimAnimEnabled = true;

        boolean isImgReceiver;
        /**
         * Low-bit displays and the saver setting share the same restricted ambient handling.
         */
        private boolean isSaverOrLowBit() {
            return isSaver || mLowBitAmbient;
        }

        /**
         * Name of the chosen bottom picture, read from shared preferences. An empty value means
         * none, and -custom- means a picture file.
         */
        private String littleWorld = "";

        /**
         * mWorld is the scaled picture that gets drawn. mWorldCustom is the decoded file, volatile
         * because a background thread writes it.
         */
        Bitmap mWorld;
        volatile Bitmap mWorldCustom;

        int milliseconds;

        /**
         * Stores the count for the UNR tag. Custom text shows it after its next rebuild, which
         * happens each minute or each frame when seconds are shown.
         */
        @Override
        public void onUnreadCountChanged(int count) {
            super.onUnreadCountChanged(count);
            mUnreadCount = count;
            if (isVisible()) {
                invalidate();
            }
        }

        /**
         * Reapplies paint alphas when the peek card moves. If a flip already holds the wakelock,
         * only the alphas change. Otherwise a lock is taken around the invalidate and released
         * afterwards. Any exception is swallowed.
         */
        @Override
        public void onPeekCardPositionUpdate(Rect rect) {
            super.onPeekCardPositionUpdate(rect);
            try {
                // A held wakelock means a flip is running, so the lock is left for the animation
                // to release.
                if (wl != null && wl.isHeld()) {
                    createPaintsIfNull();
                    mMainPaint.setAlpha(isInAmbientMode() ?
                            isMoreVisTextInDim ?
                                    dimAlphaClockMore :
                                    dimAlphaClock
                            : NORMAL_ALPHA);

                    // Low-bit or saver ambient overrides the clock alpha set just above with 160.
                    if (isInAmbientMode() && isSaverOrLowBit()) {
                        mMainPaint.setAlpha(dimAlphaClockLowBit);
                    }

                    mPaintInfo.setAlpha(isInAmbientMode() ?
                            isMoreVisTextInDim ?
                                    dimAlphaTextMore :
                                    dimAlphaText
                            : NORMAL_ALPHA);

                    mPaintInfoIcon.setAlpha(isInAmbientMode() ?
                            isMoreVisTextInDim ?
                                    dimAlphaTextMore :
                                    dimAlphaText
                            : NORMAL_ALPHA);

                    invalidate();
                } else {
                    // wl may be null after an earlier release, so the lock object is recreated
                    // before it is acquired.
                    checkWakelockObjects();
                    acquireWakelock();
                    createPaintsIfNull();
                    mMainPaint.setAlpha(isInAmbientMode() ?
                            isMoreVisTextInDim ?
                                    dimAlphaClockMore :
                                    dimAlphaClock
                            : NORMAL_ALPHA);

                    if (isInAmbientMode() && isSaverOrLowBit()) {
                        mMainPaint.setAlpha(dimAlphaClockLowBit);
                    }

                    mPaintInfo.setAlpha(isInAmbientMode() ?
                            isMoreVisTextInDim ?
                                    dimAlphaTextMore :
                                    dimAlphaText
                            : NORMAL_ALPHA);

                    mPaintInfoIcon.setAlpha(isInAmbientMode() ?
                            isMoreVisTextInDim ?
                                    dimAlphaTextMore :
                                    dimAlphaText
                            : NORMAL_ALPHA);

                    invalidate();
                    releaseWakelock();
                }
            } catch (Exception e) {

            }
        }

        /**
         * Builds the paints and loads every bitmap once. Text sizes assume a modY of 1 and are
         * rescaled on the first draw. It then applies the style, starts at the 50 ms period and
         * starts the timer.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Static flag in WatchFaceUtil marking this face as active; onDestroy clears it.
            WatchFaceUtil.isFaceSelected = true;

            Log.i(TAG, "1) isFaceSelected = " + WatchFaceUtil.isFaceSelected);

            WatchFaceUtil.initWorlds();

            mTime = new Time();
            type = Typeface.createFromAsset(getAssets(), fontsName);
            typeTexts = Typeface.createFromAsset(getAssets(), fontsNameTexts);

            mWeatherIcon = new IconObject(getApplicationContext());

            mMainPaint = new Paint();
            mMainPaint.setColor(mColor);
            mMainPaint.setAntiAlias(true);
            mMainPaint.setTypeface(type);
            mMainPaint.setTextSize(FONT_SIZE * modY);

            mMainBackground = new Paint();
            mMainBackground.setTypeface(type);
            mMainBackground.setTextSize(FONT_SIZE * modY);
            mMainBackground.setFilterBitmap(true);
            mMainBackground.setAntiAlias(true);

            mMainBackgroundGlow = new Paint();
            mMainBackgroundGlow.setTypeface(type);
            mMainBackgroundGlow.setTextSize(FONT_SIZE * modY);
            mMainBackgroundGlow.setAntiAlias(true);
            // The blur radius here is in unscaled pixels. The first onDraw replaces the filter
            // with one scaled by modY.
            mMainBackgroundGlow.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.OUTER));

            mMainBackgroundAmbient = new Paint();
            mMainBackgroundAmbient.setFilterBitmap(true);
            mMainBackgroundAmbient.setAntiAlias(true);


            mPaintInfo = new Paint();
            // mAmbient is false at creation, so both info paints start in the text color.
            mPaintInfo.setColor(mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColorTxt);
            mPaintInfo.setAntiAlias(true);

            mPaintInfoIcon = new Paint();
            mPaintInfoIcon.setColorFilter(new LightingColorFilter(mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColorTxt, 1));
            mPaintInfoIcon.setAntiAlias(true);

            paintBlackWorld = new Paint();
            paintBlackWorld.setColor(Color.BLACK);
            paintBlackWorld.setAlpha(NORMAL_ALPHA);
            paintBlackWorld.setFilterBitmap(true);


            paintDivider = new Paint();
            paintDivider.setColor(Color.BLACK);

            Resources resources = FlipClockWatchFaceService.this.getResources();
            bg_top = ((BitmapDrawable) resources.getDrawable(R.drawable.flip_bg_top)).getBitmap();
            bg_bot = ((BitmapDrawable) resources.getDrawable(R.drawable.flip_bg_bottom)).getBitmap();

            bg_top_light = ((BitmapDrawable) resources.getDrawable(R.drawable.flip_bg_top_light)).getBitmap();
            bg_bot_light = ((BitmapDrawable) resources.getDrawable(R.drawable.flip_bg_bottom_light)).getBitmap();

            bg_top_black = ((BitmapDrawable) resources.getDrawable(R.drawable.flip_bg_top_black)).getBitmap();
            bg_bot_black = ((BitmapDrawable) resources.getDrawable(R.drawable.flip_bg_bottom_black)).getBitmap();

            flap_side = ((BitmapDrawable) resources.getDrawable(R.drawable.flap_side)).getBitmap();
            flap_side_light = ((BitmapDrawable) resources.getDrawable(R.drawable.flap_side_light)).getBitmap();

            bat_icon = ((BitmapDrawable) resources.getDrawable(R.drawable.icon_battery)).getBitmap();
            bat_icon_phone = ((BitmapDrawable) resources.getDrawable(R.drawable.icon_phone)).getBitmap();
            bat_icon_watch = ((BitmapDrawable) resources.getDrawable(R.drawable.icon_watch)).getBitmap();

            bFlapSkewedFull = ((BitmapDrawable) getResources().getDrawable(R.drawable.flap_skewed)).getBitmap();
            bFlapSkewedLight = ((BitmapDrawable) getResources().getDrawable(R.drawable.flap_skewed_light)).getBitmap();
            bFlapNormalFull = ((BitmapDrawable) getResources().getDrawable(R.drawable.flap)).getBitmap();
            bFlapNormalLight = ((BitmapDrawable) getResources().getDrawable(R.drawable.flap_light)).getBitmap();

            bFlapSkewedDim = ((BitmapDrawable) getResources().getDrawable(R.drawable.flap_skewed_dim)).getBitmap();
            bFlapNormalDim = ((BitmapDrawable) getResources().getDrawable(R.drawable.flap_dim)).getBitmap();
            bFlapNormalBlack = ((BitmapDrawable) getResources().getDrawable(R.drawable.flap_black)).getBitmap();

            // Full flap art is the starting choice; tint and ambient changes swap it later.
            bFlapSkewed = bFlapSkewedFull;
            bFlapNormal = bFlapNormalFull;

            // The style starts from the field defaults and is rebuilt when card, indicator or
            // position settings arrive.
            setWatchFaceConfig();

            // The 50 ms period lets the first flip, started by frame_mp2t and isFirstTime, animate
            // at full rate.
            setInteractiveUpdateRateMs(FAST_UPDATE_RATE_MS);

            updateTimer();

        }

        /**
         * Stops the tick loop, clears the active flag, starts the unregister service and releases
         * any held wakelock before the base teardown.
         */
        @Override
        public void onDestroy() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);

            WatchFaceUtil.isFaceSelected = false;
            Log.i(TAG, "2) isFaceSelected = " + WatchFaceUtil.isFaceSelected);

            sendPingUnregisterToCompanion();

            releaseWakelock();

            super.onDestroy();
        }

        /**
         * When the face comes into view, this resets the draw counter and connects the Wearable
         * client if Play services are usable; otherwise it posts the error notification. It then
         * registers the receivers, reloads the picture and resets the time zone. When the face is
         * hidden, it undoes the receivers, the data listener and the connection, and drops the
         * wakelock. Either way updateTimer then starts or stops the tick loop.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // The animation checks of the next draw read this, and that draw clears it.
            isVisibilityChanged = true;
            if (visible) {
                mFlips = 0;

                int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(FlipClockWatchFaceService.this.getApplicationContext());
                if (result == ConnectionResult.SUCCESS) {
                    mGoogleApiClient.connect();
                } else {
                    Log.e(TAG, "Play Services error: " + GooglePlayServicesUtil.getErrorString(result));
                    GoogleApiAvailability.getInstance().showErrorNotification(FlipClockWatchFaceService.this.getApplicationContext(), result);
                }
                registerReceiver();
                getWorld();

                // The receivers were off while the face was hidden, so the zone may have changed
                // unnoticed.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();

                // The data listener is added in onConnected, so it is removed only when a
                // connection exists.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
                releaseWakelock();
            }

            updateTimer();
        }

        /**
         * Registers the time-zone, time-change, picture and battery receivers once.
         * ACTION_TIME_CHANGED reaches two receivers: one refreshes the zone and ticks, the other
         * speeds up the timer. The battery broadcast is sticky, so the current level arrives right
         * after registration.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            FlipClockWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);

            IntentFilter filtertc = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            FlipClockWatchFaceService.this.registerReceiver(mTimeChangedCustReceiver, filtertc);

            IntentFilter filterImg = new IntentFilter("com.veldefen.flip.img_received");
            FlipClockWatchFaceService.this.registerReceiver(imgReceiver, filterImg);

            isImgReceiver = true;

            IntentFilter filterBat = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            FlipClockWatchFaceService.this.registerReceiver(gotBatteryChange, filterBat);
        }

        /**
         * Unregisters the same set. The battery and picture receivers are wrapped so that a
         * failure there does not stop the rest.
         */
        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            FlipClockWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
            FlipClockWatchFaceService.this.unregisterReceiver(mTimeChangedCustReceiver);
            try {
                FlipClockWatchFaceService.this.unregisterReceiver(gotBatteryChange);
            } catch (Exception e) {

            }
            try {
                isImgReceiver = false;
                FlipClockWatchFaceService.this.unregisterReceiver(imgReceiver);
            } catch (Exception e) {

            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Screen shape affects picture placement, lower-slot offsets and custom text sizing;
            // the chin size picks the lower text offsets.
            mIsRound = insets.isRound();
            mChinSize = insets.getStableInsetBottom();

        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            // Low-bit ambient devices get no anti-aliasing and no flips while ambient.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        /**
         * Ambient mode's once-a-minute tick. In interactive mode the handler drives redraws
         * instead.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        /**
         * The state change runs only when the mode actually changes: anti-aliasing, flap art, the
         * weather drawer's modes and, on leaving ambient, a draw counter reset. Afterwards, on
         * every call, custom texts with seconds are rebuilt, colors and alphas are reset and the
         * timer is restarted, since shouldTimerBeRunning depends on the mode.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                if (mAmbient && (mLowBitAmbient || isSaver)) {
                    mMainPaint.setAntiAlias(false);
                    mPaintInfo.setAntiAlias(false);
                } else {
                    mMainPaint.setAntiAlias(true);
                    mPaintInfo.setAntiAlias(true);
                }

                // Dim or saver ambient uses the dim flap art; otherwise the tint chooses between
                // light and full art.
                if (mAmbient && isDimOrSaverEnabled()) {
                    bFlapNormal = bFlapNormalDim;
                    bFlapSkewed = bFlapSkewedDim;
                } else {
                    bFlapNormal = isTint ? bFlapNormalLight : bFlapNormalFull;
                    bFlapSkewed = isTint ? bFlapSkewedLight : bFlapSkewedFull;
                }

                if (isInAmbientMode()) {
                    mWeatherIcon.setSuperSaveMode(isSaver || mLowBitAmbient);
                } else {
                    mWeatherIcon.setSuperSaveMode(false);
                }
                mWeatherIcon.setIsAmbientMode(mAmbient);

                if (!mAmbient) {
                    mFlips = 0;
                }
            }

            // checkTags passes mAmbient into tag expansion, so texts with seconds are rebuilt for
            // the new mode right away.
            if (isCustomTextSelectedUp() && isSecondIncludedUp()) {
                calcUpperText();
            }

            if (isCustomTextSelectedLow() && isSecondIncludedLow()) {
                calcLowerText();
            }

            resetColors();
            mPaintInfo.setAntiAlias(!mAmbient || (!mLowBitAmbient && !isSaver));
            invalidate();

            updateTimer();
        }

        /**
         * Total silence switches to the one-minute period and any other filter to one second.
         * Alphas are reapplied only when the mute state flips. onDraw sets the period again on
         * each visible frame.
         */
        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            boolean inMuteMode = interruptionFilter == INTERRUPTION_FILTER_NONE;

            setInteractiveUpdateRateMs(inMuteMode ? MINUTE_UPDATE_RATE_MS : SECOND_UPDATE_RATE_MS);

            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                mMainPaint.setAlpha(mAmbient ?
                        isMoreVisTextInDim ?
                                dimAlphaClockMore :
                                dimAlphaClock
                        : NORMAL_ALPHA);

                if (isInAmbientMode() && isSaverOrLowBit()) {
                    mMainPaint.setAlpha(dimAlphaClockLowBit);
                }

                mPaintInfo.setAlpha(mAmbient ? isMoreVisTextInDim ? dimAlphaTextMore : dimAlphaText : NORMAL_ALPHA);
                mPaintInfoIcon.setAlpha(mAmbient ? isMoreVisTextInDim ? dimAlphaTextMore : dimAlphaText : NORMAL_ALPHA);
                invalidate();
            }

        }

        /**
         * Stores a new period and, when the timer should run, restarts it so the new period starts
         * now instead of after the pending tick. An unchanged period does nothing, so onDraw can
         * call this every frame without resetting the loop.
         */
        public void setInteractiveUpdateRateMs(long updateRateMs) {
            if (updateRateMs != mInteractiveUpdateRateMs) {
                mInteractiveUpdateRateMs = updateRateMs;
                if (shouldTimerBeRunning()) {
                    updateTimer();
                }
            }
        }

        /**
         * Draws one frame in a fixed order: background, colon, four static flaps, flip parts over
         * them, overlays and side strips, bottom picture, the two text slots and the center
         * divider. It then picks the next tick period, schedules a delayed wakelock release once
         * all flaps are idle, and records the minute and hour that the next frame compares
         * against.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            mTime.setToNow();

            // Black in dim, saver or low-bit ambient; otherwise black, or a darkened background
            // color when tinted.
            if ((mAmbient && isSaverOrLowBit()) || (mAmbient && isDimEnabled)) {
                canvas.drawColor(Color.BLACK);
            } else {
                canvas.drawColor(isTint ? WatchFaceUtil.darken(mColorBackground) : Color.BLACK);
            }

            long now = System.currentTimeMillis();
            mTime.set(now);

            milliseconds = (int) (now % 1000L);

            mMinutes = mTime.minute;
            mHour = mTime.hour;

            width = bounds.width();
            height = bounds.height();

            orgHeight = canvas.getHeight();

            // Non-square bounds are treated as a square of the larger side so the layout keeps its
            // shape; orgHeight keeps the raw canvas height for the chin checks.
            if (width != height) {
                width = Math.max(width, height);
                height = width;
            }

            centerX = width / 2f;
            centerY = height / 2f;

            // On a 280-pixel screen both factors are 0.875, which several offset tables treat as
            // the modX < 1 case.
            modX = width / 320f;
            modY = height / 320f;

            // Text sizes and blur set in onCreate assumed a scale of 1, so they are set here once
            // for the real size.
            if (isFirstTime) {
                mMainPaint.setTextSize(FONT_SIZE * modY);
                mMainBackground.setTextSize(FONT_SIZE * modY);
                mMainBackgroundGlow.setTextSize(FONT_SIZE * modY);
                mMainBackgroundGlow.setMaskFilter(new BlurMaskFilter(8 * modY, BlurMaskFilter.Blur.OUTER));
            }

            // 17 is the left margin that centres the four flaps on the 320 wide layout
            float x1 = 17 * modX;
            // Flap left edges. At modX 1 they are 17, 88, 165 and 236. The last flap ends at 303,
            // leaving 17 on the right, and the gap from 155 to 165 is centered on 160.
            float x2 = 17 * modX + FLAP_MARGIN * modX + FLAP_W * modX;
            float x3 = 17 * modX + FLAP_MARGIN * modX + FLAP_W * modX * 2 + FLAP_MARGIN_BIG * modX;
            float x4 = 17 * modX + FLAP_MARGIN * modX + FLAP_W * modX * 2 + FLAP_MARGIN_BIG * modX + FLAP_MARGIN * modX + FLAP_W * modX;


            // Top of the flaps: on a 320 screen, 160 - 66 = 94. y2 is the center line where lower
            // halves begin.
            float y1 = centerY - FLAP_H / 2f * modY;

            float y2 = centerY;

            // Colon dots sit 12 to 18 units above and below the center, inside the 10-unit gap
            // between the hour and minute flaps.
            if (isColon) {
                if (isGlow && (!mAmbient || !isSaverOrLowBit()) && (!mAmbient || !isDimEnabled)) {
                    canvas.drawRect(centerX - modX * CENTRAL_LINE_H, centerY - 12 * modY, centerX + CENTRAL_LINE_H * modX, centerY - 18 * modY, mMainBackgroundGlow);
                    canvas.drawRect(centerX - modX * CENTRAL_LINE_H, centerY + 12 * modY, centerX + CENTRAL_LINE_H * modX, centerY + 18 * modY, mMainBackgroundGlow);
                }

                canvas.drawRect(centerX - modX * CENTRAL_LINE_H, centerY - 12 * modY, centerX + CENTRAL_LINE_H * modX, centerY - 18 * modY, mMainPaint);
                canvas.drawRect(centerX - modX * CENTRAL_LINE_H, centerY + 12 * modY, centerX + CENTRAL_LINE_H * modX, centerY + 18 * modY, mMainPaint);
            }
            // The static flaps show the current digits, and animation parts drawn next cover flaps
            // that are still turning. A tens-hour 0 becomes an empty flap when leading zeros are
            // off.
            canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, "0".equals(getCurrHour(1)) && !isLeadingZero ? "" : getCurrHour(1)), x1, centerY - FLAP_H / 2 * modY, null);

            canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, getCurrHour(2)), x2, centerY - FLAP_H / 2 * modY, null);

            canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, getCurrMinute(1)), x3, centerY - FLAP_H / 2 * modY, null);

            canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, getCurrMinute(2)), x4, centerY - FLAP_H / 2 * modY, null);

            // Flips are skipped in ambient mode unless dim animation is on and the display is
            // neither low-bit nor in saver mode, and always skipped at zero steps; the static
            // flaps then show the new time at once.
            if (((isInAmbientMode()) && (!isDimAnimEnabled || !allowAnimation())) || mSteps <= 0) {

            } else {
                // drawPart2Minutes always runs because it decides for itself whether a flip
                // starts. The other three run only once the chain has passed a flip to them.
                drawPart2Minutes(canvas, x1, x2, x3, x4, y1, y2);
                if (go_mp1t || go_mp1b) {
                    drawPart1Minutes(canvas, x1, x2, x3, x4, y1, y2);
                }
                if (go_hp2t || go_hp2b) {
                    drawPart2Hours(canvas, x1, x2, x3, x4, y1, y2);
                }
                if (go_hp1t || go_hp1b) {
                    drawPart1Hours(canvas, x1, x2, x3, x4, y1, y2);
                }
            }

            // Overlays and side strips are drawn in interactive mode and in plain gray ambient. In
            // dim or saver ambient, black overlays replace them.
            if (!mAmbient || (mAmbient && (!isDimEnabled && !isSaver))) {
                if (bg_top_sc == null || bg_top_sc.getWidth() != width) {
                    bg_top_sc = Bitmap.createScaledBitmap(isTint ? bg_top_light : bg_top, (int) (320 * modX), (int) (90 * modY), true);
                }
                canvas.drawBitmap(bg_top_sc, 0, 0, mMainBackground);

                if (bg_bot_sc == null || bg_bot_sc.getWidth() != width) {
                    bg_bot_sc = Bitmap.createScaledBitmap(isTint ? bg_bot_light : bg_bot, (int) (320 * modX), (int) (90 * modY), true);
                }

                canvas.drawBitmap(bg_bot_sc, 0, height - bg_bot_sc.getHeight(), mMainBackground);

                // flap_side_sc is built once here; setTint rebuilds it when the tint changes.
                if (flap_side_sc == null) {
                    flap_side_sc = Bitmap.createScaledBitmap(isTint ? flap_side_light : flap_side, (int) (FLAP_MARGIN * 2 * modX), (int) (FLAP_H * modY), true);
                }

                canvas.drawBitmap(flap_side_sc, 0, centerY - FLAP_H / 2 * modY, mMainBackground);
                canvas.drawBitmap(flap_side_sc, width - flap_side_sc.getWidth(), centerY - FLAP_H / 2 * modY, mMainBackground);
            } else if (mAmbient && isDimOrSaverEnabled()) {
                if (bg_top_sc_black == null || bg_top_sc_black.getWidth() != width) {
                    bg_top_sc_black = Bitmap.createScaledBitmap(bg_top_black, (int) (320 * modX), (int) (90 * modY), true);
                }
                canvas.drawBitmap(bg_top_sc_black, 0, 0, null);

                if (bg_bot_sc_black == null || bg_bot_sc_black.getWidth() != width) {
                    bg_bot_sc_black = Bitmap.createScaledBitmap(bg_bot_black, (int) (320 * modX), (int) (90 * modY), true);
                }

                canvas.drawBitmap(bg_bot_sc_black, 0, height - bg_bot_sc_black.getHeight(), null);
            }

            // The bottom picture shows in interactive mode, and in ambient mode only with isLwDim.
            // An empty value or random draws nothing here, -custom- draws the loaded file, and any
            // other name maps to a bundled image.
            if (!isInAmbientMode() || (isInAmbientMode() && isLwDim)) {// littleWorld
                if ("".equals(littleWorld) || "random".equals(littleWorld) || "-custom-".equals(littleWorld)) {
                    if ("-custom-".equals(littleWorld)) {
                        // Rescaled only when a new file has arrived or nothing is cached yet.
                        if (mWorldCustom != null && (mWorld == null || isWorldChanged)) {
                            // Scaled to 60 layout units high, keeping the aspect ratio; a 400 by
                            // 200 file on a 320 screen becomes 120 by 60.
                            mWorld = Bitmap.createScaledBitmap(mWorldCustom, (int) ((height / 320f) * 60 * mWorldCustom.getWidth() / mWorldCustom.getHeight()), (int) ((height / 320f) * 60), true);
                            isWorldChanged = false;
                        }

                        if (mWorld != null) {
                            // Centered and bottom-aligned; square screens push it 15 pixels lower,
                            // partly past the edge.
                            canvas.drawBitmap(mWorld, (width - mWorld.getWidth()) / 2, (height - mWorld.getHeight()) + (mIsRound ? 0 : 15), paintBlackWorld);
                        }
                    }
                } else {
                    // The bundled image is decoded and scaled only when the choice has changed.
                    // Unknown names fall back to the city image, and a match in
                    // WatchFaceUtil.mWorlds wins over the chain.
                    if (mWorld == null || isWorldChanged) {
                        isWorldChanged = false;
                        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_city);

                        if ("africa".equals(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_africa);
                        } else if ("car1".equals(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_carib1);
                        } else if ("car2".equals(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_carib2);
                        } else if ("city".equals(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_city);
                        } else if ("moon".equals(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_moon);
                        } else if ("egypt".equals(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_egypt);
                        } else if ("ny".equals(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_ny);
                        } else if ("paris".equals(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_paris);
                        } else if ("sydney".equals(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_sydney);
                        } else if ("whale".equals(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), R.drawable.flat_tire_world_whale);
                        }

                        if (WatchFaceUtil.mWorlds.containsKey(littleWorld)) {
                            b = BitmapFactory.decodeResource(getResources(), WatchFaceUtil.mWorlds.get(littleWorld));
                        }

                        mWorld = Bitmap.createScaledBitmap(b, (int) ((height / 320f) * 60 * b.getWidth() / b.getHeight()), (int) ((height / 320f) * 60), true);
                    }

                    if (mWorld != null) {
                        canvas.drawBitmap(mWorld, (width - mWorld.getWidth()) / 2, (height - mWorld.getHeight()) + (mIsRound ? 0 : 15), paintBlackWorld);
                    }
                }
            }

            // Texts are rebuilt every frame when they contain seconds and once per minute
            // otherwise; prevMinute still holds the previous frame's minute here.
            if (isSecondIncludedUp() || (mTime.minute != prevMinute)) {
                calcUpperText();
            }

            if (isSecondIncludedLow() || (mTime.minute != prevMinute)) {
                calcLowerText();
            }

            // Each battery at 100 moves both battery labels 3 units left, to fit the extra digit.
            int bXoffset = 0;
            if (mWatchBattery == 100) {
                bXoffset += 3;
            }

            if (mPhoneBattery == 100) {
                bXoffset += 3;
            }

            // Upper slot. The numbers are baselines or icon tops in layout units near the top
            // edge.
            switch (shownTextsU) {
                case 0:
                    drawDate(canvas, 60, 0, "upper", true);
                    break;
                case 1:
                    drawWatchBattery(canvas, 0, 42, 60, "upper");
                    break;
                case 2:
                    drawPhoneBattery(canvas, 0, 42, 60, "upper");
                    break;
                case 3:
                    drawWatchBattery(canvas, -46 - bXoffset, 42, 60, "upper");
                    drawPhoneBattery(canvas, 35 - bXoffset, 42, 60, "upper");
                    break;
                case 4:
                    drawWeather(canvas, 42, 0, bounds);
                    break;

                case 5:
                    drawCustomText(canvas, 60, textUpperShow);
                    break;

                case 6:
                    drawDateAndWeather(canvas, 60, 42, bounds, "upper");
                    break;

                case 7:
                    drawBatteriesAndWeather(canvas, 42, 42, bounds, "upper");
                    break;

            }

            // Lower slot. Positions sit near the bottom and move up by worldsOffset when a picture
            // is shown.
            switch (shownTextsL) {
                case 0:
                    drawDate(canvas, 277 - worldsOffset, 0, "lower", true);
                    break;
                case 1:
                    drawWatchBattery(canvas, 0, 260 - worldsOffset, 277 - worldsOffset, "lower");
                    break;
                case 2:
                    drawPhoneBattery(canvas, 0, 260 - worldsOffset, 277 - worldsOffset, "lower");
                    break;
                case 3:
                    drawWatchBattery(canvas, -46 - bXoffset, 260 - worldsOffset, 277 - worldsOffset, "lower");
                    drawPhoneBattery(canvas, 35 - bXoffset, 260 - worldsOffset, 277 - worldsOffset, "lower");
                    break;
                case 4:
                    drawWeather(canvas, 260 - worldsOffset, 0, bounds);
                    break;
                case 5:
                    drawCustomText(canvas, 277 - worldsOffset, textLowerShow);
                    break;
                case 6:
                    drawDateAndWeather(canvas, 277 - worldsOffset, 260 - worldsOffset, bounds, "lower");
                    break;

                case 7:
                    drawBatteriesAndWeather(canvas, 260 - worldsOffset, 260 - worldsOffset, bounds, "lower");
                    break;
            }

            // Drawn last so the 2-unit line lies over every flap, including the animated halves.
            canvas.drawRect(0, centerY - 1 * modY, width, centerY + 1 * modY, paintDivider);

            // A hidden face keeps no wakelock. When the face is visible, the period is 50 ms on
            // the first frame or while any flip flag is up; otherwise it is one second for texts
            // with seconds and one minute for the rest.
            if (!isVisible() && !isFirstTime) {
                releaseWakelock();
            } else {
                if (isFirstTime || go_mp2t || go_mp2b || go_mp1t || go_mp1b || go_hp2t || go_hp2b || go_hp1t || go_hp1b) {
                    // At zero steps no flip is drawn, so the seconds or minute period applies even
                    // with a flag up.
                    setInteractiveUpdateRateMs(mSteps > 0 ? FAST_UPDATE_RATE_MS : isSecondIncluded() ? SECOND_UPDATE_RATE_MS : MINUTE_UPDATE_RATE_MS);
                    if (isFirstTime) {
                        isFirstTime = false;
                    }
                } else {
                    if (isSecondIncluded()) {
                        setInteractiveUpdateRateMs(SECOND_UPDATE_RATE_MS);
                    } else {
                        setInteractiveUpdateRateMs(MINUTE_UPDATE_RATE_MS);
                    }
                }
            }

            // Once all flaps are idle, the release runs 650 ms later and only if the flaps are
            // still idle then; a flip started in between keeps the lock.
            if (wl != null && isAnimStopped()) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        if (isAnimStopped()) {
                            releaseWakelock();
                            invalidate();
                        }
                    }
                };
                new Handler().postDelayed(runnable, 650);
                // The pending tick is moved to just after the release, so the face keeps redrawing
                // then with its one tick chain.
                mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 675);
            }

            // A new hour lets the next connection ping the companion again.
            if (prevHour != mTime.hour) {
                firstTimeConnected = true;
            }

            prevWidth = width;
            prevHeight = height;
            // Wraps at 108000: that value becomes 0 + 1 = 1.
            mFlips = mFlips % 108000 + 1;

            // These are the comparison base for isAnimationMinutes, isAnimationHours and the text
            // refresh on the next frame.
            prevMinute = mTime.minute;
            prevHour = mTime.hour;

            if (isVisibilityChanged) {
                isVisibilityChanged = false;
            }
        }

        /**
         * Draws the watch icon at layout x1 + 135 and its percentage at x1 + 155. y1 is the icon
         * top and y2 the text baseline; yOffBat shifts both for the slot.
         */
        private void drawWatchBattery(Canvas canvas, int x1, int y1, int y2, String type) {
            if (bat_icon_watch_sc == null) {
                bat_icon_watch_sc = Bitmap.createScaledBitmap(bat_icon_watch, (int) (FLAP_MARGIN * 3 * modX), (int) (18 * modY), true);
            }

            // Pads to two digits: 7 becomes 007, which keeps 07. For 100 the last two digits would
            // be 00, so the value is set to 100 explicitly.
            String btl = "" + mWatchBattery;
            btl = "00" + btl;

            btl = btl.substring(btl.length() - 2, btl.length());

            if (mWatchBattery == 100) {
                btl = "100";
            }

            int yOffBat;
            if (type.equals("lower")) {
                // Lower slot: YO_LOWER unless the screen has a chin or a 290-pixel canvas.
                if (mChinSize <= 0 && orgHeight != 290) {
                    yOffBat = (int) (YO_LOWER * modY);
                } else {
                    yOffBat = (int) (YO_MOTO * modY);
                }
            } else {
                // On screens under 291 pixels the upper slot adds 1 unit when set to watch battery
                // or both batteries, and 9 when drawn as part of batteries and weather. At modY 1
                // with nothing added, yOffBat is -6, so a baseline of 60 lands at 66.
                int addOff = 0;
                if (height < 291) {
                    addOff = (shownTextsU == 1 || shownTextsU == 3 ? 1 : 9);
                }
                yOffBat = (int) (YO_UPPER * modY) - addOff;
            }
            mPaintInfo.setTextSize(22 * modY);
            canvas.drawBitmap(bat_icon_watch_sc, (x1 + 135) * modX, (y1 * modY) - yOffBat, mPaintInfoIcon);
            canvas.drawText(btl + "%", (int) ((x1 + 155) * modX), (int) (y2 * modY) - yOffBat, mPaintInfo);
        }

        /**
         * Same layout as drawWatchBattery, with the phone icon and level. The upper-slot size
         * check here uses width, and the 1-unit case is phone battery or both batteries.
         */
        private void drawPhoneBattery(Canvas canvas, int x1, int y1, int y2, String type) {
            if (bat_icon_phone_sc == null) {
                bat_icon_phone_sc = Bitmap.createScaledBitmap(bat_icon_phone, (int) (FLAP_MARGIN * 3 * modX), (int) (18 * modY), true);
            }

            String btl = "" + mPhoneBattery;
            btl = "00" + btl;
            btl = btl.substring(btl.length() - 2, btl.length());

            if (mPhoneBattery == 100) {
                btl = "100";
            }

            int yOffBat;
            if (type.equals("lower")) {
                if (mChinSize <= 0 && orgHeight != 290) {
                    yOffBat = (int) (YO_LOWER * modY);
                } else {
                    yOffBat = (int) (YO_MOTO * modY);
                }
            } else {
                int addOff = 0;
                if (width < 291) {
                    addOff = (shownTextsU == 2 || shownTextsU == 3 ? 1 : 9);
                }
                yOffBat = (int) (YO_UPPER * modY) - addOff;
            }
            mPaintInfo.setTextSize(22 * modY);
            canvas.drawBitmap(bat_icon_phone_sc, (x1 + 135) * modX, (y1 * modY) - yOffBat, mPaintInfoIcon);
            canvas.drawText(btl + "%", (int) ((x1 + 155) * modX), (int) (y2 * modY) - yOffBat, mPaintInfo);
        }

        /**
         * Draws the date centered on the screen and shifted by xo; isPostFix decides whether the
         * English day suffix is kept.
         */
        private void drawDate(Canvas canvas, int y1, int xo, String type, boolean isPostFix) {
            mPaintInfo.setTextSize(22 * modY);
            String datTxt = getDateString(isPostFix);
            if ("upper".equals(type)) {
                if (isUppercaseTop) {
                    datTxt = datTxt.toUpperCase(Locale.getDefault());
                }
            } else if ("lower".equals(type)) {
                if (isUppercase) {
                    datTxt = datTxt.toUpperCase(Locale.getDefault());
                }
            }
            Rect dBounds = new Rect();
            mPaintInfo.getTextBounds(datTxt, 0, datTxt.length(), dBounds);

            // Centered from the measured width: a 120-pixel date on a 320 screen starts at 100.
            int xdOffset = (width / 2) - (dBounds.width() / 2);
            int yOffBat;
            if (type.equals("lower")) {
                if (mChinSize <= 0 && orgHeight != 290) {
                    yOffBat = (int) (YO_LOWER * modY);
                } else {
                    yOffBat = (int) (YO_MOTO * modY);
                }
            } else {
                int addOff = 0;
                if (width < 291) {
                    addOff = 9;
                    if (modX < 1) {
                        addOff = 0;
                    }
                }
                yOffBat = (int) (YO_UPPER * modY) - addOff;
            }

            canvas.drawText(datTxt, xdOffset + xo, (y1 * modY) - yOffBat, mPaintInfo);
        }

        /**
         * Puts the date and weather side by side. The date moves left by half the weather width
         * less 10 units, and the weather moves right by half the date width plus 5. The weather
         * sits 2 units higher at the top or 4 at the bottom. The date is measured without a
         * suffix, matching what drawDate draws.
         */
        private void drawDateAndWeather(Canvas canvas, int y1, int yw1, Rect bounds, String type) {
            mPaintInfo.setTextSize(22 * modY);

            String datTxt = getDateString(false);

            if ("upper".equals(type)) {
                if (isUppercaseTop) {
                    datTxt = datTxt.toUpperCase(Locale.getDefault());
                }
            } else if ("lower".equals(type)) {
                if (isUppercase) {
                    datTxt = datTxt.toUpperCase(Locale.getDefault());
                }
            }
            Rect dBounds = new Rect();
            mPaintInfo.getTextBounds(datTxt, 0, datTxt.length(), dBounds);
            int dateWidth = dBounds.width();

            // Creates the weather drawer if it is missing, with modes matching the current ambient
            // state.
            if (mWeatherIcon == null) {
                mWeatherIcon = new IconObject(getApplicationContext());
                mWeatherIcon.setIsAmbientMode(isInAmbientMode());

                if (isInAmbientMode()) {
                    mWeatherIcon.setSuperSaveMode(isSaver || mLowBitAmbient);
                } else {
                    mWeatherIcon.setSuperSaveMode(false);
                }
            }

            int weatherWidth = mWeatherIcon.getTextiWidth();
            int manualOffset;

            manualOffset = 10;

            // A negative xo moves the date left, so the pair stays roughly centered around the
            // screen middle.
            drawDate(canvas, y1, (-1 * weatherWidth / 2) + manualOffset, type, false);
            drawWeather(canvas, yw1 - ("upper".equals(type) ? 2 : 4), dateWidth / 2 + 5, bounds);
        }

        /**
         * Places the watch battery left of the weather and the phone battery right of it, each
         * pushed out by half the weather width. y1 + 2 is the icon top and y1 + 18 the text
         * baseline.
         */
        private void drawBatteriesAndWeather(Canvas canvas, int y1, int yw1, Rect bounds, String type) {
            int batteryWidth = (int) (150 * modX);
            if (mWeatherIcon == null) {
                mWeatherIcon = new IconObject(getApplicationContext());
                mWeatherIcon.setIsAmbientMode(isInAmbientMode());

                if (isInAmbientMode()) {
                    mWeatherIcon.setSuperSaveMode(isSaver || mLowBitAmbient);
                } else {
                    mWeatherIcon.setSuperSaveMode(false);
                }
            }

            int weatherWidth = mWeatherIcon.getTextiWidth();
            int manualOffset;
            int bXoffset = 0;
            if (mWatchBattery == 100) {
                bXoffset += 3;
            }

            if (mPhoneBattery == 100) {
                bXoffset += 3;
            }

            manualOffset = 10;

            drawWatchBattery(canvas, -30 - bXoffset + manualOffset - weatherWidth / 2, y1 + 2, y1 + 18, type);
            drawPhoneBattery(canvas, 10 - bXoffset + manualOffset + weatherWidth / 2, y1 + 2, y1 + 18, type);

            drawWeather(canvas, yw1 - ("upper".equals(type) ? 2 : 4), 0, bounds);
        }

        /**
         * Draws custom text centered. On round screens, texts over 19 characters are drawn
         * smaller, and in the lower slot they are also raised.
         */
        private void drawCustomText(Canvas canvas, int y1, String text) {
            mPaintInfo.setTextSize(22 * modY);

            Rect dBounds = new Rect();

            int yOffsetLowerFonts = 0;

            if (mIsRound) {
                // Over 21 characters the size is 21 minus half a unit per character beyond 17,
                // never under 14: 25 characters give 17 and 35 give 14. The lower slot then rises
                // by 22 less the reduced size, so 25 characters at modY 1 rise by 22 - 16 = 6.
                if (text.length() > 21) {
                    mPaintInfo.setTextSize(Math.max(14 * modY, (int) ((21f - ((text.length() - 17)) * 0.5f) * modY)));
                    yOffsetLowerFonts = y1 > 200 ? (int) ((22f * modY) - ((int) ((20f - ((text.length() - 17)) * 0.5f) * modY))) : 0;
                } else if (text.length() > 20) {
                    mPaintInfo.setTextSize(18 * modY);
                    yOffsetLowerFonts = y1 > 200 ? (int) ((22f * modY) - ((int) ((20f - ((text.length() - 17)) * 0.5f) * modY))) : 0;
                } else if (text.length() > 19) {
                    mPaintInfo.setTextSize(20 * modY);
                    yOffsetLowerFonts = y1 > 200 ? (int) ((22f * modY) - ((int) ((20f - ((text.length() - 17)) * 0.5f) * modY))) : 0;
                }
            }

            mPaintInfo.getTextBounds(text, 0, text.length(), dBounds);

            int xdOffset = (width / 2) - (dBounds.width() / 2);
            int yOffBat;
            // y1 above 200 marks the lower slot.
            if (y1 > 200) {
                if (mChinSize <= 0 && orgHeight != 290) {
                    yOffBat = (int) (YO_LOWER * modY);
                } else {
                    yOffBat = (int) (YO_MOTO * modY);
                }
            } else {
                // On small screens the upper slot adds 1 unit when it shows custom text and 9
                // otherwise.
                int addOff = 0;
                if (height < 291) {
                    addOff = (shownTextsU == 5 ? 1 : 9);
                }
                yOffBat = (int) (YO_UPPER * modY) - addOff;
            }

            canvas.drawText(text, xdOffset, (y1 * modY) - yOffBat - yOffsetLowerFonts, mPaintInfo);

        }

        /**
         * Drops any pending tick and, if the timer should run, ticks at once; the handler then
         * keeps the loop going.
         */
        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Ticks run only while visible, and in ambient mode only when dim animation is on.
         */
        private boolean shouldTimerBeRunning() {
            return (isVisible() && (!isInAmbientMode() || isDimAnimEnabled));
        }

        /**
         * Reads the stored settings after connecting, adds defaults for missing keys, writes the
         * completed map back through WatchFaceUtil and applies it.
         */
        private void updateConfigDataItemAndUiOnStartup() {
            WatchFaceUtil.fetchConfigDataMap(mGoogleApiClient,
                    new WatchFaceUtil.FetchConfigDataMapCallback() {
                        @Override
                        public void onConfigDataMapFetched(DataMap startupConfig) {
                            setDefaultValuesForMissingConfigKeys(startupConfig);
                            WatchFaceUtil.putConfigDataItem(mGoogleApiClient, startupConfig);
                            updateUiForConfigDataMap(startupConfig);
                        }
                    }
            );
        }

        /**
         * Defaults for the settings the UI reads. Only missing keys are added, so values already
         * present are kept.
         */
        private void setDefaultValuesForMissingConfigKeys(DataMap config) {
            addStringKeyIfMissing(config, "flip_fonts_clock", "din");
            addStringKeyIfMissing(config, "flip_fonts_text", "din");
            addIntKeyIfMissing(config, "LEAD_COLOR", Color.WHITE);
            addIntKeyIfMissing(config, "TEXT_COLOR", Color.parseColor("#cbccd1"));

            addIntKeyIfMissing(config, "LEAD_COLOR_BG", Color.DKGRAY);

            addStringKeyIfMissing(config, "OKG_POS", "top");
            addStringKeyIfMissing(config, "CARD_FORM", "short");
            addStringKeyIfMissing(config, "SPEED", "standard");
            addStringKeyIfMissing(config, "DIM_MODE", "gray");
            addStringKeyIfMissing(config, "SHOW_TEXTS_U", "date");
            addStringKeyIfMissing(config, "SHOW_TEXTS_L", "both batteries");
            addBooleanKeyIfMissing(config, "KEY_ENBLISH", false);
            addBooleanKeyIfMissing(config, "flip_weather_iscels", false);
            addBooleanKeyIfMissing(config, "flip_is_uppercase", false);
            addBooleanKeyIfMissing(config, "flip_is_uppercase_top", false);
            addBooleanKeyIfMissing(config, "flip_is_stop_a_dim", false);
            addBooleanKeyIfMissing(config, "flip_is_uppercase_top", false);
            addBooleanKeyIfMissing(config, "flip_weather_istemp", true);
            addBooleanKeyIfMissing(config, "flip_tint", false);
            addBooleanKeyIfMissing(config, "flip_tint_glow", false);
            addBooleanKeyIfMissing(config, "flip_colon", false);
            addBooleanKeyIfMissing(config, "flip_isdimcard", false);
            addStringKeyIfMissing(config, "flip_pos_ind_watch", getApplicationContext().getResources().getString(R.string.pos_c));
            addBooleanKeyIfMissing(config, "flip_conc_flaps", false);
            addBooleanKeyIfMissing(config, "flip_isleadzero", true);
            addBooleanKeyIfMissing(config, "flip_key_lw_dim", true);
            addBooleanKeyIfMissing(config, "flip_iswanim", true);
            addBooleanKeyIfMissing(config, "flip_ismorevtx", false);

        }

        /**
         * Adds the key only when it is absent; an existing value is never overwritten. The string
         * and boolean helpers below follow the same rule.
         */
        private void addIntKeyIfMissing(DataMap config, String key, int color) {
            if (!config.containsKey(key)) {
                config.putInt(key, color);
            }
        }

        private void addStringKeyIfMissing(DataMap config, String key, String arg) {
            if (!config.containsKey(key)) {
                config.putString(key, arg);
            }
        }

        private void addBooleanKeyIfMissing(DataMap config, String key, boolean arg) {
            if (!config.containsKey(key)) {
                config.putBoolean(key, arg);
            }
        }

        /**
         * Handles only changed items on the face's settings path; deletions and other paths are
         * skipped. A map marked as coming from a preset loses the marker and gets defaults before
         * it is applied. The buffer is closed even when applying throws.
         */
        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            try {
                for (DataEvent dataEvent : dataEvents) {
                    if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                        continue;
                    }

                    DataItem dataItem = dataEvent.getDataItem();
                    if (!dataItem.getUri().getPath().equals("/watch_face_config/flip")) {
                        continue;
                    }

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap config = dataMapItem.getDataMap();
                    boolean isFromPreset = config.getBoolean("IS_FROM_PRESET", false);
                    if (isFromPreset) {
                        config.remove("IS_FROM_PRESET");
                        setDefaultValuesForMissingConfigKeys(config);
                    }

                    updateUiForConfigDataMap(config);
                }
            } finally {
                dataEvents.close();
            }
        }


        /**
         * Applies each key of a settings map and ignores unknown ones. Flags collect the effects,
         * so weather texts, the system style and the redraw request are each handled at most once
         * after the loop.
         */
        private void updateUiForConfigDataMap(DataMap config) {
            boolean uiUpdated = false;
            boolean isFaceChanged = false;
            boolean isWeatherChanged = false;
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                if (configKey.equals("LEAD_COLOR")) {
                    if (updateUiForKey(configKey, config.getInt(configKey))) {
                        uiUpdated = true;
                    }
                } else if (configKey.equals("TEXT_COLOR")) {
                    if (updateUiForKey(configKey, config.getInt(configKey))) {
                        uiUpdated = true;
                    }
                } else if (configKey.equals("LEAD_COLOR_BG")) {
                    if (updateUiForKey(configKey, config.getInt(configKey))) {
                        uiUpdated = true;
                    }
                } else if (configKey.equals("OKG_POS")) {
                    if (updateUiForKey(configKey, config.getString(configKey))) {
                        uiUpdated = true;
                        isFaceChanged = true;
                    }
                } else if (configKey.equals("flip_pos_ind_watch")) {
                    if (updateUiForKey(configKey, config.getString(configKey))) {
                        uiUpdated = true;
                        isFaceChanged = true;
                    }
                } else if (configKey.equals("CARD_FORM")) {
                    if (updateUiForKey(configKey, config.getString(configKey))) {
                        isFaceChanged = true;
                        uiUpdated = true;
                    }
                } else if (configKey.equals("SPEED")) {
                    if (updateUiForKey(configKey, config.getString(configKey))) {
                        uiUpdated = true;
                    }
                } else if (configKey.equals("DIM_MODE")) {
                    if (updateUiForKey(configKey, config.getString(configKey))) {
                        uiUpdated = true;
                    }
                } else if (configKey.equals("SHOW_TEXTS_U")) {
                    if (updateUiForKey(configKey, config.getString(configKey))) {
                        uiUpdated = true;
                    }
                } else if (configKey.equals("SHOW_TEXTS_L")) {
                    if (updateUiForKey(configKey, config.getString(configKey))) {
                        uiUpdated = true;
                    }
                } else if (configKey.equals("flip_key_level")) {
                    mPhoneBattery = config.getInt(configKey);
                    uiUpdated = true;
                } else if (configKey.equals("VAL_TEXTS_U")) {
                    textUpper = config.getString(configKey);
                    calcUpperText();
                    uiUpdated = true;
                } else if (configKey.equals("VAL_TEXTS_L")) {
                    textLower = config.getString(configKey);
                    calcLowerText();
                    uiUpdated = true;
                } else if (configKey.equals("KEY_ENBLISH")) {
                    isEnglish = config.getBoolean(configKey);
                    uiUpdated = true;
                } else if (configKey.equals("flip_weather_desc")) {
                    String s = config.getString(configKey);
                    mWeatherDesc = s;
                    mWeatherIcon.setmWeather(s);
                    isWeatherChanged = true;
                    uiUpdated = true;
                } else if (configKey.equals("flip_weather_temp")) {
                    float t = config.getFloat(configKey);
                    mWeatherTemp = t;
                    mWeatherIcon.setmTemp(t);
                    isWeatherChanged = true;
                    uiUpdated = true;

                    weatherCheckHour = mTime.hour;
                } else if (configKey.equals("flip_weather_short_desc")) {
                    String s = config.getString(configKey);
                    mWeatherShort = s;
                    mWeatherIcon.setmWeatherShort(s);
                    isWeatherChanged = true;
                    uiUpdated = true;

                    weatherCheckHour = mTime.hour;
                } else if (configKey.equals("flip_weather_loc")) {
                    String s = config.getString(configKey);
                    mWeatherLoc = s;
                    mWeatherIcon.setmLoc(s);
                    isWeatherChanged = true;
                    uiUpdated = true;

                    weatherCheckHour = mTime.hour;
                } else if (configKey.equals("flip_weather_sunset")) {
                    mWeatherIcon.setSunset(config.getLong(configKey, 0L));
                    uiUpdated = true;
                } else if (configKey.equals("flip_weather_sunrise")) {
                    mWeatherIcon.setSunrise(config.getLong(configKey, 0L));
                    isWeatherChanged = true;
                    uiUpdated = true;
                } else if (configKey.equals("flip_weather_iscels")) {
                    mWeatherIcon.setIsCelsius(config.getBoolean(configKey));
                    isWeatherChanged = true;
                    uiUpdated = true;
                } else if (configKey.equals("flip_is_uppercase")) {
                    isUppercase = config.getBoolean(configKey);
                    calcLowerText();
                    uiUpdated = true;
                } else if (configKey.equals("flip_is_uppercase_top")) {
                    isUppercaseTop = config.getBoolean(configKey);
                    calcUpperText();
                    uiUpdated = true;
                } else if (configKey.equals("flip_tint")) {
                    isTint = config.getBoolean(configKey);
                    setTint(isTint);
                    uiUpdated = true;
                } else if (configKey.equals("flip_tint_glow")) {
                    isGlow = config.getBoolean(configKey);
                    uiUpdated = true;
                } else if (configKey.equals("flip_colon")) {
                    isColon = config.getBoolean(configKey);
                    uiUpdated = true;
                } else if (configKey.equals("flip_is_saver")) {
                    isSaver = config.getBoolean(configKey);
                    if (isInAmbientMode()) {
                        mWeatherIcon.setSuperSaveMode(isSaver || mLowBitAmbient);
                    } else {
                        mWeatherIcon.setSuperSaveMode(false);
                    }
                    uiUpdated = true;
                } else if (configKey.equals("flip_is_stop_a_dim")) {
                    isDimAnimEnabled = config.getBoolean(configKey);
                    uiUpdated = true;

                } else if (configKey.equals("flip_weather_istemp")) {
                    mWeatherIcon.setIsTemp(config.getBoolean(configKey));
                    isWeatherChanged = true;
                    uiUpdated = true;
                } else if (configKey.equals("flip_conc_flaps")) {
                    isFlapsConcurrent = config.getBoolean(configKey);
                    uiUpdated = true;
                } else if (configKey.equals("flip_fonts_clock")) {
                    String fontWatch = config.getString(configKey);
                    String fontToSet;
                    if ("lato".equals(fontWatch)) {
                        fontToSet = "fonts/Lato-Regular.ttf";
                    } else if ("bljack".equals(fontWatch)) {
                        fontToSet = "fonts/blackjack.ttf";
                    } else if ("sha".equals(fontWatch)) {
                        fontToSet = "fonts/shatter.ttf";
                    } else if ("cap".equals(fontWatch)) {
                        fontToSet = "fonts/CopaseticNF.ttf";
                    } else if ("sent".equals(fontWatch)) {
                        fontToSet = "fonts/octinStencil.ttf";
                    } else if ("din".equals(fontWatch)) {
                        fontToSet = "fonts/DIN-Alternate-Bold.ttf";
                    } else {
                        fontToSet = "fonts/Lato-Regular.ttf";
                    }
                    fontsName = fontToSet;
                    type = Typeface.createFromAsset(getAssets(), fontsName);
                    mMainPaint.setTypeface(type);
                    mMainBackgroundGlow.setTypeface(type);

                } else if (configKey.equals("flip_fonts_text")) {
                    String fontInfo = config.getString(configKey);
                    String fontToSet;
                    if ("lato".equals(fontInfo)) {
                        fontToSet = "fonts/Lato-Regular.ttf";
                    } else if ("bljack".equals(fontInfo)) {
                        fontToSet = "fonts/blackjack.ttf";
                    } else if ("sha".equals(fontInfo)) {
                        fontToSet = "fonts/shatter.ttf";
                    } else if ("cap".equals(fontInfo)) {
                        fontToSet = "fonts/CopaseticNF.ttf";
                    } else if ("sent".equals(fontInfo)) {
                        fontToSet = "fonts/octinStencil.ttf";
                    } else if ("din".equals(fontInfo)) {
                        fontToSet = "fonts/DIN-Alternate-Bold.ttf";
                    } else {
                        fontToSet = "fonts/Lato-Regular.ttf";
                    }


                    fontsNameTexts = fontToSet;
                    typeTexts = Typeface.createFromAsset(getAssets(), fontsNameTexts);
                    mPaintInfo.setTypeface(typeTexts);

                    mWeatherIcon.changeFonts(fontToSet);
                } else if (configKey.equals("flip_isleadzero")) {
                    isLeadingZero = config.getBoolean(configKey);
                    uiUpdated = true;
                } else if (configKey.equals("flip_iswanim")) {
                    isAnimOnWakeup = config.getBoolean(configKey);
                    uiUpdated = true;
                } else if (configKey.equals("flip_ismorevtx")) {
                    isMoreVisTextInDim = config.getBoolean(configKey);
                    mWeatherIcon.setIsMoreVisTextInDim(isMoreVisTextInDim);
                    uiUpdated = true;
                } else if (configKey.equals("flip_isdimcard")) {
                    isDimCardsHide = config.getBoolean(configKey);
                    isFaceChanged = true;
                    uiUpdated = true;
                } else if (configKey.equals("flip_key_lw_dim")) {
                    isLwDim = config.getBoolean(configKey);
                    uiUpdated = true;
                }

            }
            // Weather values feed the custom tags, so both slot texts are rebuilt.
            if (isWeatherChanged) {
                calcLowerText();
                calcUpperText();
            }
            if (isFaceChanged) {
                setWatchFaceConfig();
            }
            if (uiUpdated) {
                invalidate();
            }
        }


        /**
         * Applies the color and returns true for the three color keys; returns false for any other
         * key.
         */
        private boolean updateUiForKey(String configKey, int color) {
            if (configKey.equals("LEAD_COLOR")) {
                setMColor(color);
            } else if (configKey.equals("TEXT_COLOR")) {
                setMTextColor(color);
            } else if (configKey.equals("LEAD_COLOR_BG")) {
                setBGColor(color);
            } else {
                return false;
            }
            return true;
        }

        /**
         * Stores a string setting and returns true, or returns false for keys it does not handle.
         */
        private boolean updateUiForKey(String configKey, String arg) {

            if (configKey.equals("OKG_POS")) {
                mOkGoogle = arg;
            } else if (configKey.equals("flip_pos_ind_watch")) {
                mPosition = arg;
            } else if (configKey.equals("CARD_FORM")) {
                mCards = arg;
            } else if (configKey.equals("SPEED")) {
                // slow maps to 16 frames, standard to 12, fast to 8 and disabled to 0, and any
                // other value gives 12. At 50 ms per tick, the two 12-frame phases of one flap
                // take about 1.2 s.
                mSteps = NUM_FRAMES;

                if ("slow".equals(arg)) {
                    mSteps = 16;
                } else if ("standard".equals(arg)) {
                    mSteps = NUM_FRAMES;
                } else if ("fast".equals(arg)) {
                    mSteps = 8;
                } else if ("disabled".equals(arg)) {
                    mSteps = 0;
                }

                // With animation off, pending flips are dropped and the wakelock is released;
                // frame counters keep their values.
                if (mSteps == 0) {
                    go_mp2t = false;
                    go_mp2b = false;

                    go_mp1t = false;
                    go_mp1b = false;

                    go_hp2t = false;
                    go_hp2b = false;

                    go_hp1t = false;
                    go_hp1b = false;

                    releaseWakelock();
                }
            } else if (configKey.equals("DIM_MODE")) {
                // Other values leave isDimEnabled as it was; the flap art and colors are then
                // recomputed for the current mode.
                if (arg.equals("gray and color")) {
                    isDimEnabled = false;
                } else if (arg.equals("black and white")) {
                    isDimEnabled = true;
                }

                if (mAmbient && isDimOrSaverEnabled()) {
                    bFlapNormal = bFlapNormalDim;
                    bFlapSkewed = bFlapSkewedDim;
                } else {
                    bFlapNormal = isTint ? bFlapNormalLight : bFlapNormalFull;
                    bFlapSkewed = isTint ? bFlapSkewedLight : bFlapSkewedFull;
                }

                resetColors();

            } else if (configKey.equals("SHOW_TEXTS_U")) {
                // These numbers are the cases of the onDraw switches; an unknown string leaves the
                // slot unchanged.
                if (arg.equals("date")) {
                    shownTextsU = 0;
                } else if (arg.equals("watch battery") || arg.equals("battery")) {
                    shownTextsU = 1;
                } else if (arg.equals("phone battery")) {
                    shownTextsU = 2;
                } else if (arg.equals("both batteries")) {
                    shownTextsU = 3;
                } else if (arg.equals("weather")) {
                    shownTextsU = 4;
                } else if (arg.equals("custom text")) {
                    shownTextsU = 5;
                } else if (arg.equals("date and weather")) {
                    shownTextsU = 6;
                } else if (arg.equals("batteries and weather")) {
                    shownTextsU = 7;
                } else if (arg.equals("disabled")) {
                    shownTextsU = -1;
                }

            } else if (configKey.equals("SHOW_TEXTS_L")) {
                if (arg.equals("date")) {
                    shownTextsL = 0;
                } else if (arg.equals("watch battery") || arg.equals("battery")) {
                    shownTextsL = 1;
                } else if (arg.equals("phone battery")) {
                    shownTextsL = 2;
                } else if (arg.equals("both batteries")) {
                    shownTextsL = 3;
                } else if (arg.equals("weather")) {
                    shownTextsL = 4;
                } else if (arg.equals("custom text")) {
                    shownTextsL = 5;
                } else if (arg.equals("date and weather")) {
                    shownTextsL = 6;
                } else if (arg.equals("batteries and weather")) {
                    shownTextsL = 7;
                } else if (arg.equals("disabled")) {
                    shownTextsL = -1;
                }
            } else {
                return false;
            }
            return true;
        }


        /**
         * Pings the companion once per cycle of the first-connect flag, then listens for setting
         * changes and reads the current settings.
         */
        @Override
        public void onConnected(Bundle connectionHint) {
            if (firstTimeConnected) {
                sendPingToCompanion();

                firstTimeConnected = false;
                firstTimeConnectedWeather = false;
            }

            Wearable.DataApi.addListener(mGoogleApiClient, this);
            updateConfigDataItemAndUiOnStartup();
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
        }

        /**
         * Rebuilds the system style from the card, hotword-indicator and position settings. The
         * indicator's vertical gravity comes from OKG_POS, and its horizontal gravity from
         * flip_pos_ind_watch compared with string resources. Each step is wrapped, so a failure
         * only logs and keeps the values set so far.
         */
        private void setWatchFaceConfig() {
            wb = new WatchFaceStyle.Builder(FlipClockWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
            ;

            int lGravity = Gravity.TOP;
            int sGravity = Gravity.TOP;

            try {
                // top gives TOP, middle gives CENTER_VERTICAL, center gives BOTTOM, and anything
                // else gives TOP.
                if ("top".equals(mOkGoogle)) {
                    lGravity = Gravity.TOP;
                } else if ("middle".equals(mOkGoogle)) {
                    lGravity = Gravity.CENTER_VERTICAL;
                } else if ("center".equals(mOkGoogle)) {
                    lGravity = Gravity.BOTTOM;
                } else {
                    lGravity = Gravity.TOP;
                }
            } catch (Exception e) {
                Log.e(TAG, "ok google: " + e.getMessage());
            }

            try {
                // The same combined gravity is used for both the hotword indicator and the status
                // bar.
                if (getApplicationContext().getResources().getString(R.string.pos_c).equals(mPosition)) {
                    sGravity = lGravity | Gravity.CENTER_HORIZONTAL;
                } else if (getApplicationContext().getResources().getString(R.string.pos_r).equals(mPosition)) {
                    sGravity = lGravity | Gravity.RIGHT;
                } else if (getApplicationContext().getResources().getString(R.string.pos_l).equals(mPosition)) {
                    sGravity = lGravity | Gravity.LEFT;
                } else {
                    sGravity = lGravity | Gravity.CENTER_HORIZONTAL;
                }
            } catch (Exception e) {
                Log.e(TAG, "position cards: " + e.getMessage());
            }

            try {
                if (isDimCardsHide) {
                    wb.setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN);
                } else {
                    wb.setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE);
                }
            } catch (Exception e) {
                Log.e(TAG, "dim cards: " + e.getMessage());
            }

            try {
                wb.setHotwordIndicatorGravity(sGravity);
                wb.setStatusBarGravity(sGravity);

                // short and unknown values give the short peek, and standard gives the variable
                // one.
                if ("short".equals(mCards)) {
                    wb.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT);
                } else if ("standard".equals(mCards)) {
                    wb.setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE);
                } else {
                    wb.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT);
                }
            } catch (Exception e) {
                Log.e(TAG, "cards normal mode: " + e.getMessage());
            }


            setWatchFaceStyle(wb.build());

        }

        /**
         * Builds a flap bitmap BMP_PADDING units wider than a flap, with the skewed art stretched
         * over it; the animated halves are cut from it. A given digit is drawn 15 units from the
         * left, 5 more than the plain flap's default, to make up for the padding.
         */
        private Bitmap getWholeFlapSkewed(float x, float y, String number) {
            Bitmap output = Bitmap.createBitmap((int) ((x + BMP_PADDING) * modX), (int) (y * modY), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);
            Rect srcRect = new Rect();
            RectF dstRect = new RectF();
            srcRect.set(0, 0, bFlapSkewed.getWidth(), bFlapSkewed.getHeight());
            dstRect.set(0, 0, (x + BMP_PADDING) * modX, y * modY);
            if (mAmbient && isDimOrSaverEnabled()) {
                canvas.drawBitmap(bFlapNormalBlack, srcRect, dstRect, mMainBackgroundAmbient);
            } else {
                canvas.drawBitmap(bFlapSkewed, srcRect, dstRect, mMainBackground);
            }
            if (number != null) {
                if (isGlow && (!mAmbient || !isSaverOrLowBit()) && (!mAmbient || !isDimEnabled)) {
                    canvas.drawText("" + number, 15 * modX, FONT_SIZE * modY + (output.getHeight() - FONT_SIZE * modY) / 2f - 15 * modY, mMainBackgroundGlow);
                }

                canvas.drawText("" + number, 15 * modX, FONT_SIZE * modY + (output.getHeight() - FONT_SIZE * modY) / 2f - 15 * modY, mMainPaint);
            }
            return output;
        }

        /**
         * Builds one flap bitmap: the art is stretched to the flap size, then the digit is drawn
         * with per-font offsets. A null number gives a bare flap. An empty one draws AM or PM in a
         * third-size font in 12-hour mode, and nothing in 24-hour mode.
         */
        private Bitmap getWholeFlap(float x, float y, String number) {
            Bitmap output = Bitmap.createBitmap((int) (x * modX), (int) (y * modY), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);
            Rect srcRect = new Rect();
            RectF dstRect = new RectF();
            srcRect.set(0, 0, bFlapNormal.getWidth(), bFlapNormal.getHeight());
            dstRect.set(0, 0, x * modX, y * modY);

            if (mAmbient && isDimOrSaverEnabled()) {
                canvas.drawBitmap(bFlapNormalBlack, srcRect, dstRect, mMainBackgroundAmbient);
            } else {
                canvas.drawBitmap(bFlapNormal, srcRect, dstRect, mMainBackground);
            }

            if (number != null) {
                // Baseline rule used below: FONT_SIZE * modY plus half the leftover height, less
                // yOffset units. At modY 1 that is 100 + 16 - 15 = 101.
                float yOffset = 15;
                float xOffset = 10 * modX;

                // Per-font, per-digit horizontal nudges. getPartFlap and getPartFlapSkewedFrame
                // carry the same table, so static and animated digits line up.
                if ("1".equals(number)) {
                    xOffset = xOffset + 1;
                }

                if ("fonts/CopaseticNF.ttf".equals(fontsName)) {
                    xOffset = 8 * modX;
                    if ("1".equals(number)) {
                        xOffset = 18 * modX;
                    } else if (modX < 1 && "9".equals(number)) {
                        xOffset = 2 * modX;
                    } else if ("6".equals(number) || "8".equals(number) || "9".equals(number)) {
                        xOffset = 3 * modX;
                    } else if ("0".equals(number)) {
                        xOffset = 5 * modX;
                    } else if ("5".equals(number) || "7".equals(number)) {
                        xOffset = 14 * modX;
                    } else if ("3".equals(number)) {
                        xOffset = 12 * modX;
                    }
                } else if ("fonts/blackjack.ttf".equals(fontsName)) {
                    xOffset = 8 * modX;
                    yOffset = 20;

                    if ("1".equals(number)) {
                        xOffset = xOffset + 9 * modX;
                    } else if ("3".equals(number)) {
                        xOffset = xOffset + 7 * modX;
                    } else if ("5".equals(number)) {
                        xOffset = xOffset + 5 * modX;
                    }
                } else if ("fonts/octinStencil.ttf".equals(fontsName)) {
                    xOffset = 7;

                    if (modX < 1) {
                        xOffset = 6;
                    }

                    yOffset = yOffset + 1;
                    if ("4".equals(number) || "7".equals(number)) {
                        xOffset = xOffset + 1;
                    } else if ("1".equals(number)) {
                        xOffset = 16 * modX;
                    }

                } else if ("fonts/Lato-Regular.ttf".equals(fontsName)) {
                    xOffset = 4;

                    if (modX < 1) {
                        xOffset = 3;
                    }


                    if ("1".equals(number)) {
                        xOffset = 2 * modX;
                    } else if ("4".equals(number) || "5".equals(number) || "0".equals(number)) {
                        xOffset = xOffset + 1;
                    }
                }

                if (isGlow && (!mAmbient || !isSaverOrLowBit()) && (!mAmbient || !isDimEnabled)) {
                    canvas.drawText("" + number, xOffset, FONT_SIZE * modY + (output.getHeight() - FONT_SIZE * modY) / 2f - modY * yOffset, mMainBackgroundGlow);
                }

                // An empty digit becomes the AM or PM marker, at a third of the digit size, raised
                // 46 more units and moved 2 units right. Hours 0 to 11 give AM.
                if ("".equals(number)) {
                    mMainPaint.setTextSize((FONT_SIZE * modY) / 3f);
                    yOffset = yOffset + 46;
                    xOffset = xOffset + 2 * modX;

                    if (is12h()) {
                        if (mTime.hour >= 0 && mTime.hour < 12) {
                            number = "AM";
                        } else {
                            number = "PM";
                        }
                    } else {
                        number = "";
                    }
                }

                if (!"".equals(number)) {
                    canvas.drawText("" + number, xOffset, FONT_SIZE * modY + (output.getHeight() - FONT_SIZE * modY) / 2f - modY * yOffset, mMainPaint);
                }

                // mMainPaint is shared by every flap, so its full digit size is restored after the
                // marker.
                if ("PM".equals(number) || "AM".equals(number) || "".equals(number)) {
                    mMainPaint.setTextSize(FONT_SIZE * modY);
                }
            }
            return output;
        }

        /**
         * Returns the top or bottom half of a flap showing a digit, in a bitmap as wide as a
         * skewed flap and half as tall. The half is copied from a bare flap with the digit drawn
         * on it. The caller places top halves at y1 and bottom halves at the center line.
         */
        private Bitmap getPartFlap(float x, float y, boolean isTopPart, String number) {
            Bitmap output = Bitmap.createBitmap((int) ((x + BMP_PADDING) * modX), (int) (y * modY / 2), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);
            Rect srcRect = new Rect();
            RectF dstRect = new RectF();

            float yOffset = 15;
            float xOffset = 10 * modX;

            if ("1".equals(number)) {
                xOffset = xOffset + 1;
            }

            if ("fonts/CopaseticNF.ttf".equals(fontsName)) {
                xOffset = 8 * modX;
                if ("1".equals(number)) {
                    xOffset = 18 * modX;
                } else if (modX < 1 && "9".equals(number)) {
                    xOffset = 2 * modX;
                } else if ("6".equals(number) || "8".equals(number) || "9".equals(number)) {
                    xOffset = 3 * modX;
                } else if ("0".equals(number)) {
                    xOffset = 5 * modX;
                } else if ("5".equals(number) || "7".equals(number)) {
                    xOffset = 14 * modX;
                } else if ("3".equals(number)) {
                    xOffset = 12 * modX;
                }
            } else if ("fonts/blackjack.ttf".equals(fontsName)) {
                xOffset = 8 * modX;
                yOffset = 20;

                if ("1".equals(number)) {
                    xOffset = xOffset + 9 * modX;
                } else if ("3".equals(number)) {
                    xOffset = xOffset + 7 * modX;
                } else if ("5".equals(number)) {
                    xOffset = xOffset + 5 * modX;
                }
            } else if ("fonts/octinStencil.ttf".equals(fontsName)) {
                xOffset = 7;

                if (modX < 1) {
                    xOffset = 6;
                }

                yOffset = yOffset + 1;
                if ("4".equals(number) || "7".equals(number)) {
                    xOffset = xOffset + 1;
                } else if ("1".equals(number)) {
                    xOffset = 16 * modX;
                }

            } else if ("fonts/Lato-Regular.ttf".equals(fontsName)) {
                xOffset = 4;

                if (modX < 1) {
                    xOffset = 3;
                }


                if ("1".equals(number)) {
                    xOffset = 2 * modX;
                } else if ("4".equals(number) || "5".equals(number) || "0".equals(number)) {
                    xOffset = xOffset + 1;
                }
            }

            // The digit is drawn on a fresh bare flap, so both halves are cut from one whole
            // glyph.
            Bitmap copy = getWholeFlap(FLAP_W, FLAP_H, null);
            Canvas canvasNumber = new Canvas(copy);
            canvasNumber.drawText("" + number, xOffset, FONT_SIZE * modY + (copy.getHeight() - FONT_SIZE * modY) / 2f - modY * yOffset, mMainPaint);

            if (isTopPart) {
                srcRect.set(0, 0, copy.getWidth(), copy.getHeight() / 2);
                dstRect.set(BMP_PADDING / 2, 0, (x + BMP_PADDING / 2f) * modX, y * modY / 2);
            } else {
                srcRect.set(0, copy.getHeight() / 2, copy.getWidth(), copy.getHeight());
                dstRect.set(BMP_PADDING / 2, 0, (x + BMP_PADDING / 2f) * modX, y * modY / 2);
            }
            canvas.drawBitmap(copy, srcRect, dstRect, null);
            return output;
        }

        /**
         * Returns one animation frame of a flap half. The top half shrinks from full height toward
         * the center line, and the bottom half grows from the center line downward. Both use cubic
         * easing: slow at the start, fast at the end.
         */
        private Bitmap getPartFlapSkewedFrame(float x, float y, boolean isTopPart, String number, int frame, int allFrames) {
            Bitmap output = Bitmap.createBitmap((int) ((x + BMP_PADDING) * modX), (int) (y * modY / 2), Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(output);
            Rect srcRect = new Rect();
            RectF dstRect = new RectF();

            Bitmap copy = getWholeFlapSkewed(FLAP_W, FLAP_H, null);
            Canvas canvasNumber = new Canvas(copy);

            float yOffset = 15;
            float xOffset = 10 * modX;
            //calc position
            if ("1".equals(number)) {
                xOffset = xOffset + 1;
            }

            if ("fonts/CopaseticNF.ttf".equals(fontsName)) {
                xOffset = 8 * modX;
                if ("1".equals(number)) {
                    xOffset = 18 * modX;
                } else if (modX < 1 && "9".equals(number)) {
                    xOffset = 2 * modX;
                } else if ("6".equals(number) || "8".equals(number) || "9".equals(number)) {
                    xOffset = 3 * modX;
                } else if ("0".equals(number)) {
                    xOffset = 5 * modX;
                } else if ("5".equals(number) || "7".equals(number)) {
                    xOffset = 14 * modX;
                } else if ("3".equals(number)) {
                    xOffset = 12 * modX;
                }
            } else if ("fonts/blackjack.ttf".equals(fontsName)) {
                xOffset = 8 * modX;
                yOffset = 20;

                if ("1".equals(number)) {
                    xOffset = xOffset + 9 * modX;
                } else if ("3".equals(number)) {
                    xOffset = xOffset + 7 * modX;
                } else if ("5".equals(number)) {
                    xOffset = xOffset + 5 * modX;
                }
            } else if ("fonts/octinStencil.ttf".equals(fontsName)) {
                xOffset = 7;

                if (modX < 1) {
                    xOffset = 6;
                }

                yOffset = yOffset + 1;
                if ("4".equals(number) || "7".equals(number)) {
                    xOffset = xOffset + 1;
                } else if ("1".equals(number)) {
                    xOffset = 16 * modX;
                }

            } else if ("fonts/Lato-Regular.ttf".equals(fontsName)) {
                xOffset = 4;

                if (modX < 1) {
                    xOffset = 3;
                }


                if ("1".equals(number)) {
                    xOffset = 2 * modX;
                } else if ("4".equals(number) || "5".equals(number) || "0".equals(number)) {
                    xOffset = xOffset + 1;
                }
            }

            // The skewed source is padded by BMP_PADDING, so the digit moves right by half of it
            // to stay over the flap.
            xOffset = xOffset + BMP_PADDING * modX / 2f;

            if (!"".equals(number)) {
                canvasNumber.drawText("" + number, xOffset, FONT_SIZE * modY + (copy.getHeight() - FONT_SIZE * modY) / 2f - modY * yOffset, mMainPaint);
            }

            // Top half: yOff = frame cubed × half height ÷ steps cubed. With 12 steps and a
            // 66-unit half at modY 1, frame 6 gives 216 × 66 ÷ 1728 = 8.25, and frame 12 gives 66,
            // where the half has vanished.
            float yOff = (float) Math.pow(frame, 3) * (y * modY / 2 / (float) Math.pow(allFrames, 3));
            if (!isTopPart) {
                // The bottom half uses integer halves of frame and steps, so it advances in pairs.
                // With 12 steps, frames 6 and 7 both give 3 cubed × 66 ÷ 216 = 8.25, and frame 12
                // gives the full 66.
                yOff = (float) Math.pow(frame / 2, 3) * (y * modY / 2 / (float) Math.pow(allFrames / 2, 3));
            }

            // The top half is drawn from yOff down to the output's bottom edge, and the bottom
            // half from the top edge down to yOff, so both stay attached to the center line.
            if (isTopPart) {
                srcRect.set(0, 0, copy.getWidth(), copy.getHeight() / 2);
                dstRect.set(0,
                        0 + yOff,
                        (x + BMP_PADDING) * modX,
                        y * modY / 2);
            } else {
                srcRect.set(0, copy.getHeight() / 2, copy.getWidth(), copy.getHeight());
                dstRect.set(0,
                        0,
                        (x + BMP_PADDING) * modX,
                        yOff);
            }

            canvas.drawBitmap(copy, srcRect, dstRect, null);
            return output;
        }

        /**
         * Digit of the shown hour: offset 1 is the tens and offset 2 the ones. The hour is padded
         * with 00 and read from the end, so 7 gives 007, read as 0 and 7, and 12-hour hour 0 gives
         * 0012, read as 1 and 2.
         */
        private String getCurrHour(int offset) {
            String h = "00" + toShownHour(mTime.hour);
            return h.substring(h.length() - 2 + (offset - 1), h.length() - 1 + ((offset - 1)));
        }

        private String getCurrMinute(int offset) {
            String h = "00" + mTime.minute;
            return h.substring(h.length() - 2 + (offset - 1), h.length() - 1 + ((offset - 1)));
        }

        /**
         * Minute before the current one, with 0 wrapping to 59; flips draw it as the value being
         * left.
         */
        private String getPrevMinute(int offset) {
            int m = mTime.minute - 1;
            if (m < 0) {
                m = m + 60;
            }
            String h = "00" + m;
            return h.substring(h.length() - 2 + (offset - 1), h.length() - 1 + ((offset - 1)));
        }

        /**
         * Hour before the current one, in shown form: hour 0 wraps to 23, which shows as 11 in
         * 12-hour mode.
         */
        private String getPrevHour(int offset) {
            int ih = mTime.hour - 1;
            if (ih < 0) {
                ih = ih + 24;
            }

            ih = toShownHour(ih);

            String h = "00" + ih;
            return h.substring(h.length() - 2 + (offset - 1), h.length() - 1 + ((offset - 1)));
        }

        /**
         * Hour after the coming minute change; it moves on only when the minute is 59 and stays in
         * 24-hour form.
         */
        private String getNextHour(int offset) {
            int minOffset = 0;
            if (mTime.minute + 1 == 60) {
                minOffset = 1;
            }
            String h = "00" + ((mTime.hour + minOffset) % 24);
            return h.substring(h.length() - 2 + (offset - 1), h.length() - 1 + ((offset - 1)));
        }

        /**
         * Minute after the current one, with 59 wrapping to 0.
         */
        private String getNextMinute(int offset) {
            String h = "00" + ((mTime.minute + 1) % 60);
            return h.substring(h.length() - 2 + (offset - 1), h.length() - 1 + ((offset - 1)));
        }

        /**
         * Builds the date as month, two-digit day and short weekday, in the default locale or in
         * English. The suffix comes from the day's last digit: 01 and 21 give st, 22 gives nd, 23
         * gives rd, and 11 to 13 and the rest give th. The suffix is kept only with isPostFix and
         * an English default language. A German default language uses the weekday, day, month
         * order.
         */
        private String getDateString(boolean isPostFix) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
            SimpleDateFormat day_date = new SimpleDateFormat("dd");
            SimpleDateFormat day_week = new SimpleDateFormat("EEE");

            if (isEnglish) {
                month_date = new SimpleDateFormat("MMMM", Locale.ENGLISH);
                day_date = new SimpleDateFormat("dd", Locale.ENGLISH);
                day_week = new SimpleDateFormat("EEE", Locale.ENGLISH);
            }

            String month_name = month_date.format(cal.getTime());
            String day_string = day_date.format(cal.getTime());
            String wd_string = day_week.format(cal.getTime());

            String pf = "th";

            if (!(day_string.substring(1, 2).equals("11") || day_string.equals("11"))
                    && !(day_string.substring(1, 2).equals("12") || day_string.equals("12"))
                    && !(day_string.substring(1, 2).equals("13") || day_string.equals("13"))) {
                if (day_string.substring(1, 2).equals("1")) {
                    pf = "st";
                } else if (day_string.substring(1, 2).equals("2")) {
                    pf = "nd";
                } else if (day_string.substring(1, 2).equals("3")) {
                    pf = "rd";
                }
            } else {
                pf = "th";
            }

            String lang = Locale.getDefault().getLanguage();
            if (!isPostFix || !lang.equals("en")) {
                pf = "";

            }
            String ret = month_name + " " + day_string + pf + " " + wd_string + "";

            if (lang.equals("de")) {
                ret = wd_string + ", " + day_string + ". " + month_name;
            }

            return ret;
        }

        /**
         * Runs the ones-minute flip at x4. A flip starts on a new minute or hour or on the first
         * frame, and goes on while the top counter runs. In the top phase the old digit collapses
         * over the static new one while the old bottom half stays. In the bottom phase the new
         * bottom half unfolds over the old one. When the new minute ends in 0, the tens-minute
         * flip follows.
         */
        private void drawPart2Minutes(Canvas canvas, float x1, float x2, float x3, float x4, float y1, float y2) {
            if (frame_mp2t >= 0 || frame_mp2b >= 0) {
                // Before this step, without concurrent flaps, the tens-minute flap and, at minute
                // 0, both hour flaps are repainted with their old values, so the static flaps from
                // onDraw do not show the new time before their turn.
                if (mMinutes % 10 == 0) {
                    if (!isFlapsConcurrent) {
                        canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, getPrevMinute(1)), x3, centerY - FLAP_H / 2 * modY, null);
                    }
                }

                if (mMinutes == 0) {
                    if (!isFlapsConcurrent) {
                        canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, getPrevHour(2)), x2, centerY - FLAP_H / 2 * modY, null);
                        canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, "0".equals(getPrevHour(1)) && !isLeadingZero ? "" : getPrevHour(1)), x1, centerY - FLAP_H / 2 * modY, null);
                    }
                }
            }

            if (isAnimationMinutes()
                    || isAnimationHours()
                    || frame_mp2t >= 0
                    || isFirstTime) {
                // From idle, -1 becomes 0, the frame that takes the wakelock below. The first flip
                // after start begins at 1, because frame_mp2t starts at 0.
                frame_mp2t++;

                go_mp2t = true;

                // The collapsing old top half and the old bottom half, both shifted left by half
                // the padding so they sit on the flap.
                canvas.drawBitmap(getPartFlapSkewedFrame(FLAP_W, FLAP_H, true, getPrevMinute(2), frame_mp2t, mSteps), x4 - BMP_PADDING * modX / 2f, y1, null);
                canvas.drawBitmap(getPartFlap(FLAP_W, FLAP_H, false, getPrevMinute(2)), x4 - BMP_PADDING * modX / 2f, y2, null);

                // In concurrent mode the tens-minute flip starts during this top phase.
                if (isFlapsConcurrent) {
                    if (mMinutes % 10 == 0 && !go_mp1t) {
                        go_mp1t = true;
                    }
                }
                // End of the top phase. The bottom phase starts in this same call, its counter
                // going from -1 to 0.
                if (frame_mp2t == mSteps) {
                    frame_mp2t = -1;
                    go_mp2b = true;
                }

                prevMinutes = mMinutes;
            }

            // Only a flip that starts from idle takes the wakelock; the lock objects are recreated
            // first, since a release drops them.
            if (frame_mp2t == 0) {
                checkWakelockObjects();
                acquireWakelock();
            }

            if (go_mp2b || frame_mp2b >= 0) {
                frame_mp2b++;
                // The old bottom half stays underneath while the new one unfolds over it.
                canvas.drawBitmap(getPartFlap(FLAP_W, FLAP_H, false, getPrevMinute(2)), x4 - BMP_PADDING * modX / 2f, y2, null);
                canvas.drawBitmap(getPartFlapSkewedFrame(FLAP_W, FLAP_H, false, getCurrMinute(2), frame_mp2b, mSteps), x4 - BMP_PADDING * modX / 2f, y2, null);

                if (frame_mp2b == mSteps) {
                    frame_mp2b = -1;
                    go_mp2t = false;
                    go_mp2b = false;

                    // In sequential mode the tens-minute flip starts only after this flap has
                    // fully landed.
                    if (!isFlapsConcurrent) {
                        if (mMinutes % 10 == 0) {
                            if (!go_mp1t) {
                                go_mp1t = true;
                            }
                        }
                    }

                }
            }

            // Repeats the old-value repaint with the counters as this call left them. On the last
            // frame the counters are idle again, so it is skipped.
            if (!isFlapsConcurrent) {
                if (frame_mp2t >= 0 || frame_mp2b >= 0) {
                    if (mMinutes % 10 == 0) {
                        canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, getPrevMinute(1)), x3, centerY - FLAP_H / 2 * modY, null);
                    }
                    if (mMinutes == 0) {
                        canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, getPrevHour(2)), x2, centerY - FLAP_H / 2 * modY, null);
                        canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, "0".equals(getPrevHour(1)) && !isLeadingZero ? "" : getPrevHour(1)), x1, centerY - FLAP_H / 2 * modY, null);
                    }
                }
            }
        }

        /**
         * Runs the tens-minute flip at x3 in the same two phases. At minute 0 it passes the flip
         * to the ones-hour flap: during its top phase in concurrent mode, after its bottom phase
         * otherwise.
         */
        private void drawPart1Minutes(Canvas canvas, float x1, float x2, float x3, float x4, float y1, float y2) {
            if (go_mp1t || frame_mp1t >= 0) {
                frame_mp1t++;
                canvas.drawBitmap(getPartFlapSkewedFrame(FLAP_W, FLAP_H, true, getPrevMinute(1), frame_mp1t, mSteps), x3 - BMP_PADDING * modX / 2f, y1, null);
                canvas.drawBitmap(getPartFlap(FLAP_W, FLAP_H, false, getPrevMinute(1)), x3 - BMP_PADDING * modX / 2f, y2, null);

                if (isFlapsConcurrent) {
                    if (mMinutes == 0 && !go_hp2t) {
                        go_hp2t = true;
                    }
                }

                // Both counters go to -1 before the bottom phase, so that phase always starts from
                // 0 in this same call.
                if (frame_mp1t == mSteps) {
                    frame_mp1t = -1;
                    frame_mp1b = -1;
                    go_mp1t = false;
                    go_mp1b = true;
                }
            }

            if (go_mp1b || frame_mp1b >= 0) {
                frame_mp1b++;
                canvas.drawBitmap(getPartFlap(FLAP_W, FLAP_H, false, getPrevMinute(1)), x3 - BMP_PADDING * modX / 2f, y2, null);
                canvas.drawBitmap(getPartFlapSkewedFrame(FLAP_W, FLAP_H, false, getCurrMinute(1), frame_mp1b, mSteps), x3 - BMP_PADDING * modX / 2f, y2, null);
                if (frame_mp1b == mSteps) {
                    frame_mp1b = -1;
                    go_mp1b = false;

                    if (!isFlapsConcurrent) {
                        if (mMinutes == 0) {
                            go_mp1t = false;
                            go_hp2t = true;
                        }
                    }
                }
            }

            // Keeps both hour flaps on their old values until their own flips begin.
            if (!isFlapsConcurrent) {
                if (frame_mp1t >= 0 || frame_mp1b >= 0) {
                    if (mMinutes == 0) {
                        canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, getPrevHour(2)), x2, centerY - FLAP_H / 2 * modY, null);
                        canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, "0".equals(getPrevHour(1)) && !isLeadingZero ? "" : getPrevHour(1)), x1, centerY - FLAP_H / 2 * modY, null);
                    }
                }
            }
        }

        /**
         * Runs the ones-hour flip at x2 and passes the flip to the tens-hour flap when the shown
         * hour needs it.
         */
        private void drawPart2Hours(Canvas canvas, float x1, float x2, float x3, float x4, float y1, float y2) {
            if (go_hp2t || frame_hp2t >= 0) {
                frame_hp2t++;
                canvas.drawBitmap(getPartFlapSkewedFrame(FLAP_W, FLAP_H, true, getPrevHour(2), frame_hp2t, mSteps), x2 - BMP_PADDING * modX / 2f, y1, null);
                canvas.drawBitmap(getPartFlap(FLAP_W, FLAP_H, false, getPrevHour(2)), x2 - BMP_PADDING * modX / 2f, y2, null);

                if (isFlapsConcurrent) {
                    // The tens-hour flap turns when the shown hour becomes a multiple of ten. In
                    // 12-hour mode it also turns at 1, when 12 changes to 01. Hour 0 in 12-hour
                    // mode shows 12, so no tens flip is needed there.
                    if (!go_hp1t && (toShownHour(mHour) % 10 == 0 || (toShownHour(mHour) == 1 && is12h()))) {
                        go_hp1t = true;
                        if (is12h() && mHour == 0) {
                            go_hp1t = false;
                        }
                    }
                }

                if (frame_hp2t == mSteps) {
                    frame_hp2t = -1;
                    go_hp2t = false;
                    go_hp2b = true;
                }
            }

            if (go_hp2b || frame_hp2b >= 0) {
                frame_hp2b++;

                canvas.drawBitmap(getPartFlap(FLAP_W, FLAP_H, false, getPrevHour(2)), x2 - BMP_PADDING * modX / 2f, y2, null);
                canvas.drawBitmap(getPartFlapSkewedFrame(FLAP_W, FLAP_H, false, getCurrHour(2), frame_hp2b, mSteps), x2 - BMP_PADDING * modX / 2f, y2, null);

                if (frame_hp2b == mSteps) {
                    frame_hp2b = -1;
                    go_hp2b = false;

                    // Sequential mode starts the tens-hour flip only now, under the same hour
                    // test: 09 to 10 flips it, and 11 to 12 in 12-hour mode does not.
                    if (!isFlapsConcurrent) {
                        if (toShownHour(mHour) % 10 == 0 || (toShownHour(mHour) == 1 && is12h())) {
                            go_hp1t = true;
                            if (is12h() && mHour == 0) {
                                go_hp1t = false;
                            }
                        }
                    }
                }
            }

            // Runs on every call, the last frame included, so the tens-hour flap keeps its old
            // value; drawPart1Hours, called after this in the same frame, then draws over it once
            // its flip begins.
            if (!isFlapsConcurrent) {
                if (toShownHour(mHour) % 10 == 0 || (toShownHour(mHour) == 1 && is12h())) {
                    canvas.drawBitmap(getWholeFlap(FLAP_W, FLAP_H, "0".equals(getPrevHour(1)) && !isLeadingZero ? "" : getPrevHour(1)), x1, centerY - FLAP_H / 2 * modY, null);
                }
            }
        }

        /**
         * Runs the tens-hour flip at x1, the last flap of the chain, with the same empty-flap rule
         * for a leading 0 as the static flap. Nothing is passed on when it ends.
         */
        private void drawPart1Hours(Canvas canvas, float x1, float x2, float x3, float x4, float y1, float y2) {
            if (go_hp1t || frame_hp1t >= 0) {
                frame_hp1t++;
                canvas.drawBitmap(getPartFlapSkewedFrame(FLAP_W, FLAP_H, true, "0".equals(getPrevHour(1)) && !isLeadingZero ? "" : getPrevHour(1), frame_hp1t, mSteps), x1 - BMP_PADDING * modX / 2f, y1, null);
                canvas.drawBitmap(getPartFlap(FLAP_W, FLAP_H, false, "0".equals(getPrevHour(1)) && !isLeadingZero ? "" : getPrevHour(1)), x1 - BMP_PADDING * modX / 2f, y2, null);

                if (frame_hp1t == mSteps) {
                    frame_hp1t = -1;
                    go_hp1t = false;
                    go_hp1b = true;
                }
            }

            if (go_hp1b || frame_hp1b >= 0) {
                frame_hp1b++;
                canvas.drawBitmap(getPartFlap(FLAP_W, FLAP_H, false, "0".equals(getPrevHour(1)) && !isLeadingZero ? "" : getPrevHour(1)), x1 - BMP_PADDING * modX / 2f, y2, null);
                canvas.drawBitmap(getPartFlapSkewedFrame(FLAP_W, FLAP_H, false, "0".equals(getCurrHour(1)) && !isLeadingZero ? "" : getCurrHour(1), frame_hp1b, mSteps), x1 - BMP_PADDING * modX / 2f, y2, null);

                if (frame_hp1b == mSteps) {
                    frame_hp1b = -1;
                    go_hp1b = false;
                }
            }
        }

        /**
         * Follows the system time format setting each time it is called.
         */
        private boolean is12h() {
            return !DateFormat.is24HourFormat(getApplicationContext());
        }

        /**
         * Maps a 0 to 23 hour to what the flaps show. In 12-hour mode 0 and 12 become 12, and 13
         * becomes 1; in 24-hour mode the hour is unchanged.
         */
        private int toShownHour(int hour) {
            int result = hour;
            if (is12h()) {
                if (hour != 12 && hour != 0) {
                    result = hour % 12;
                } else {
                    result = 12;
                }
            }
            return result;
        }

        /**
         * Stores the digit color and applies it unless dim or saver ambient forces white, then
         * sets the ambient alpha.
         */
        private void setMColor(int color) {
            mColor = color;
            mMainPaint.setColor(mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColor);
            mMainPaint.setAlpha(mAmbient ? isMoreVisTextInDim ? dimAlphaClockMore : dimAlphaClock : NORMAL_ALPHA);
            if (isInAmbientMode() && isSaverOrLowBit()) {
                mMainPaint.setAlpha(dimAlphaClockLowBit);
            }
        }

        /**
         * Background color used by the glow and, with the tint on, by the flap art's color filter.
         */
        private void setBGColor(int color) {
            mColorBackground = color;
            mMainBackgroundGlow.setColor(color);

            if (isTint) {
                mMainBackground.setColorFilter(new LightingColorFilter(mColorBackground, 1));
            } else {
                mMainBackground.setColorFilter(null);
            }
        }

        /**
         * Switches the overlays, flap art and side strips between the light and normal versions,
         * and sets or clears the background color filter. The scaled copies use the current modX
         * and modY.
         */
        private void setTint(boolean addTint) {
            if (addTint) {
                bg_top_sc = Bitmap.createScaledBitmap(bg_top_light, (int) (320 * modX), (int) (90 * modY), true);
                bg_bot_sc = Bitmap.createScaledBitmap(bg_bot_light, (int) (320 * modX), (int) (90 * modY), true);

                if (mAmbient && isDimOrSaverEnabled()) {
                    bFlapNormal = bFlapNormalDim;
                    bFlapSkewed = bFlapSkewedDim;
                } else {
                    bFlapNormal = bFlapNormalLight;
                    bFlapSkewed = bFlapSkewedLight;
                }

                flap_side_sc = Bitmap.createScaledBitmap(flap_side_light, (int) (FLAP_MARGIN * 2 * modX), (int) (FLAP_H * modY), true);
                mMainBackground.setColorFilter(new LightingColorFilter(WatchFaceUtil.lighten(mColorBackground), 1));
            } else {
                bg_top_sc = Bitmap.createScaledBitmap(bg_top, (int) (320 * modX), (int) (90 * modY), true);
                bg_bot_sc = Bitmap.createScaledBitmap(bg_bot, (int) (320 * modX), (int) (90 * modY), true);

                if (mAmbient && isDimOrSaverEnabled()) {
                    bFlapNormal = bFlapNormalDim;
                    bFlapSkewed = bFlapSkewedDim;
                } else {
                    bFlapNormal = bFlapNormalFull;
                    bFlapSkewed = bFlapSkewedFull;
                }

                flap_side_sc = Bitmap.createScaledBitmap(flap_side, (int) (FLAP_MARGIN * 2 * modX), (int) (FLAP_H * modY), true);
                mMainBackground.setColorFilter(null);
            }
        }

        /**
         * Stores the text color and applies it to the text, the icons and the weather drawer,
         * using white in dim or saver ambient.
         */
        private void setMTextColor(int color) {
            mColorTxt = color;
            mPaintInfo.setColor(mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColorTxt);
            mPaintInfoIcon.setColorFilter(new LightingColorFilter(mAmbient && isDimEnabled ? Color.WHITE : mColorTxt, 1));
            mPaintInfo.setAlpha(mAmbient ? isMoreVisTextInDim ? dimAlphaTextMore : dimAlphaText : NORMAL_ALPHA);
            mPaintInfoIcon.setAlpha(mAmbient ? isMoreVisTextInDim ? dimAlphaTextMore : dimAlphaText : NORMAL_ALPHA);

            mWeatherIcon.setColor(mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColorTxt);
        }

        /**
         * True only when every flap is idle: each counter is at -1 and each start flag is down.
         */
        private boolean isAnimStopped() {
            return frame_mp2t == -1
                    && frame_mp2b == -1

                    && frame_mp1t == -1
                    && frame_mp1b == -1

                    && frame_hp2t == -1
                    && frame_hp2b == -1

                    && frame_hp1t == -1
                    && frame_hp1b == -1

                    && !go_mp2t
                    && !go_mp2b

                    && !go_mp1t
                    && !go_mp1b

                    && !go_hp2t
                    && !go_hp2b

                    && !go_hp1t
                    && !go_hp1b;
        }

        /**
         * Creates the power manager and the partial wakelock if they are missing. This must run
         * before acquireWakelock, which does nothing without a lock object.
         */
        private void checkWakelockObjects() {
            if (pm == null) {
                pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            }

            if (wl == null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.veldefen.flip.dimanim");
            }
        }

        /**
         * Releases a held lock and drops the reference, so the next flip builds a new lock. Errors
         * are only logged.
         */
        private void releaseWakelock() {
            try {
                if (wl != null && wl.isHeld()) {
                    wl.release();
                    wl = null;
                }
            } catch (Exception e) {
                Log.v("STM r", e.getMessage());
            }
        }

        /**
         * Acquires only an existing lock that is not yet held, so repeated calls during one flip
         * take it once.
         */
        private void acquireWakelock() {
            try {
                if (wl != null && !wl.isHeld()) {
                    wl.acquire();
                }
            } catch (Exception e) {
                Log.v("STM a", e.getMessage());
            }
        }

        /**
         * Recreates any missing paint with the current colors; the peek callback calls this before
         * changing alphas.
         */
        private void createPaintsIfNull() {
            if (mMainPaint == null) {
                mMainPaint = new Paint();
                mMainPaint.setColor(mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColor);
                mMainPaint.setAntiAlias(true);
                mMainPaint.setTypeface(type);
                mMainPaint.setTextSize(FONT_SIZE * modY);
            }

            if (mPaintInfo == null) {
                mPaintInfo = new Paint();
                mPaintInfo.setAntiAlias(true);
                mPaintInfo.setColor(mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColorTxt);

                mPaintInfo.setTypeface(typeTexts);
            }

            if (mPaintInfoIcon == null) {
                mPaintInfoIcon = new Paint();
                mPaintInfoIcon.setColorFilter(new LightingColorFilter((mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColorTxt), 1));

            }
        }

        /**
         * Applies the current mode to every paint and to the weather drawer: white in dim or saver
         * ambient, ambient alphas, and anti-aliasing off in low-bit or saver ambient.
         */
        private void resetColors() {
            mMainPaint.setColor(mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColor);
            mMainPaint.setAlpha(mAmbient ? isMoreVisTextInDim ? dimAlphaClockMore : dimAlphaClock : NORMAL_ALPHA);

            if (isInAmbientMode() && isSaverOrLowBit()) {
                mMainPaint.setAlpha(dimAlphaClockLowBit);
            }

            mPaintInfo.setColor(mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColorTxt);
            mPaintInfo.setAlpha(mAmbient ? isMoreVisTextInDim ? dimAlphaTextMore : dimAlphaText : NORMAL_ALPHA);

            mPaintInfoIcon.setColorFilter(new LightingColorFilter((mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColorTxt), 1));
            mPaintInfoIcon.setAlpha(mAmbient ? isMoreVisTextInDim ? dimAlphaTextMore : dimAlphaText : NORMAL_ALPHA);

            if (mAmbient && (mLowBitAmbient || isSaver)) {
                mMainPaint.setAntiAlias(false);
                mPaintInfo.setAntiAlias(false);
            } else {
                mMainPaint.setAntiAlias(true);
                mPaintInfo.setAntiAlias(true);
            }

            mWeatherIcon.setColor(mAmbient && isDimOrSaverEnabled() ? Color.WHITE : mColorTxt);
        }

        /**
         * Sends a ping to every connected node on the face's settings path. The weather flag is
         * set on the first connection, or when the last weather arrived more than 7 hours before
         * the current hour: last at 9 and now 17 is 8 hours, so it asks again.
         */
        private void sendPingToCompanion() {
            // Read now: onConnected clears the first-connect flag before the node list arrives.
            final boolean isFirstConnect = firstTimeConnectedWeather;
            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                    new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                        @Override
                        public void onResult(NodeApi.GetConnectedNodesResult connectedNodes) {
                            List<Node> nodes = connectedNodes.getNodes();
                            DataMap config = new DataMap();
                            config.putBoolean(KEY_PING, true);
                            boolean isTooOldCheck;

                            if ((mTime.hour - weatherCheckHour) <= 7 && (mTime.hour - weatherCheckHour) >= -7) {
                                isTooOldCheck = false;
                            } else {
                                isTooOldCheck = true;
                            }

                            config.putBoolean(KEY_WEATHER, (isFirstConnect || isTooOldCheck));
                            byte[] rawData = config.toByteArray();
                            for (Node node : nodes) {
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), "/watch_face_config/flip", rawData);
                            }
                        }
                    }
            );
        }

        /**
         * Starts the unregister service with an explicit intent.
         */
        private void sendPingUnregisterToCompanion() {
            Intent intent = new Intent(getApplicationContext(), SendUnregisterService.class);
            getApplicationContext().startService(intent);
        }

        /**
         * Size of the last frame, stored by onDraw.
         */
        int prevWidth;
        int prevHeight;

        /**
         * Inside Engine, prevMinute and prevHour name these fields, not the outer field of the
         * same name. onDraw sets them at the end of each frame.
         */
        int prevMinute = -1;
        int prevHour = -1;

        int mMinFrame = 0;
        int mHourFrame = 0;

        /**
         * Side of the square drawing area in pixels, set by each onDraw.
         */
        int width;
        int height;

        /**
         * Typeface for slot text, replaced when flip_fonts_text changes.
         */
        Typeface typeTexts;

        /**
         * Collects the text inside each tag in order of appearance; duplicates are kept.
         */
        private List<String> getTagValues(String string) {
            final List<String> tagValues = new ArrayList<String>();
            final Matcher matcher = TAG_REGEX.matcher(string);
            while (matcher.find()) {
                tagValues.add(matcher.group(1));
            }
            return tagValues;
        }

        /**
         * Replaces each tag in the template with WatchFaceUtil's value for it, passing the English
         * and ambient flags.
         */
        private String checkTags(String textToCheck) {
            String ret = textToCheck;
            List<String> tags = getTagValues(textToCheck);
            for (String s : tags) {
                String val = WatchFaceUtil.getDateString(s, isEnglish, mAmbient);
                // Every <tag> is replaced through WatchFaceUtil, as plain text, so a tag with
                // brackets or other regex characters is replaced like any other.
                ret = ret.replace("<" + s + ">", val);
            }
            return ret;
        }

        /**
         * Builds the upper text in three steps: WatchFaceUtil tags, then battery, weather and
         * unread tags on the result, then upper case if chosen.
         */
        private void calcUpperText() {
            textUpperShow = checkTags(textUpper);
            textUpperShow = checkCustomTags(textUpperShow);
            if (isUppercaseTop) {
                textUpperShow = textUpperShow.toUpperCase(Locale.getDefault());
            }
        }

        /**
         * Same steps for the lower text, using isUppercase.
         */
        private void calcLowerText() {
            textLowerShow = checkTags(textLower);
            textLowerShow = checkCustomTags(textLowerShow);

            if (isUppercase) {
                textLowerShow = textLowerShow.toUpperCase(Locale.getDefault());
            }
        }

        /**
         * Replaces the value tags, each accepted in upper or lower case; with the watch at 85,
         * Battery <bat>% becomes Battery 85%. Temperatures stay empty until a positive kelvin
         * value has arrived.
         */
        private String checkCustomTags(String text) {
            String ret = text;
            ret = ret.replaceAll("<BAT>", "" + mWatchBattery);
            ret = ret.replaceAll("<BATP>", "" + mPhoneBattery);
            ret = ret.replaceAll("<bat>", "" + mWatchBattery);
            ret = ret.replaceAll("<batp>", "" + mPhoneBattery);

            ret = ret.replaceAll("<TEMP>", "" + getCelsiusFromTemp(mWeatherTemp));
            ret = ret.replaceAll("<TEMPF>", "" + getFahrFromTemp(mWeatherTemp));
            ret = ret.replaceAll("<temp>", "" + getCelsiusFromTemp(mWeatherTemp));
            ret = ret.replaceAll("<tempf>", "" + getFahrFromTemp(mWeatherTemp));

            ret = ret.replaceAll("<COND>", "" + mWeatherDesc);
            ret = ret.replaceAll("<cond>", "" + mWeatherDesc);

            ret = ret.replaceAll("<CONDSH>", "" + mWeatherShort);
            ret = ret.replaceAll("<condsh>", "" + mWeatherShort);

            ret = ret.replaceAll("<LOC>", "" + mWeatherLoc);
            ret = ret.replaceAll("<loc>", "" + mWeatherLoc);

            ret = ret.replaceAll("<UNR>", "" + mUnreadCount);
            ret = ret.replaceAll("<unr>", "" + mUnreadCount);

            ret = ret.replaceAll("<Y>", "" + getLastLetter());
            return ret;
        }

        /**
         * The Y tag takes WatchFaceUtil.lastLetter of the current year.
         */
        private String getLastLetter() {
            Calendar calendar = Calendar.getInstance();
            // Get current year
            int year = calendar.get(Calendar.YEAR);
            return WatchFaceUtil.lastLetter(year);
        }

        /**
         * Kelvin to rounded Celsius: 293.15 gives 20, and zero or below gives an empty string.
         */
        private String getCelsiusFromTemp(float tempKelvin) {
            String s = "";
            if (tempKelvin > 0) {
                int t = Math.round(tempKelvin - 273.15f);
                s = t + "";
            }
            return s;
        }

        /**
         * Rounds to Celsius first and then converts: 293.15 gives 20, then 20 × 9 ÷ 5 + 32 = 68.
         */
        private String getFahrFromTemp(float tempKelvin) {
            int tCel = Math.round(tempKelvin - 273.15f);
            String s = "";
            if (tempKelvin > 0) {
                int t = Math.round((tCel * 9 / 5f) + 32);
                s = t + "";
            }
            return s;
        }

        /**
         * Sets the weather drawer's vertical offset and horizontal shift, gives it the canvas once
         * and asks it to draw. The offset is y1 - 42 plus a slot correction: in the upper slot
         * with y1 at 42 on a wide screen, that is 0 + 6 = 6.
         */
        private void drawWeather(Canvas canvas, int y1, int xo, Rect bounds) {
            if (mWeatherIcon == null) {
                mWeatherIcon = new IconObject(getApplicationContext());
                mWeatherIcon.setIsAmbientMode(isInAmbientMode());

                if (isInAmbientMode()) {
                    mWeatherIcon.setSuperSaveMode(isSaver || mLowBitAmbient);
                } else {
                    mWeatherIcon.setSuperSaveMode(false);
                }
            }

            int yOffBat;
            // In the lower slot, narrow chinless screens move the icon up 40 units, and the other
            // cases 9.
            if (y1 > 200) {
                if (mChinSize <= 0 && orgHeight != 290) {
                    yOffBat = 0 - (width < 291 ? YO_LOWER2 : YO_LOWER);
                } else {
                    yOffBat = 0 - (YO_LOWER);
                }
            } else {
                int addOff = 0;
                if (width < 291) {
                    addOff = 9;
                }
                yOffBat = 0 - (0 + YO_UPPER) - addOff;
            }

            mWeatherIcon.setyOffset(y1 - 42 + yOffBat);

            // The drawer keeps the first canvas it is given.
            if (mWeatherIcon.isCanvasNull()) {
                mWeatherIcon.setCanvas(canvas);
            }
            mWeatherIcon.setXo(xo);
            mWeatherIcon.drawIcon(bounds);
        }

        /**
         * True when either template has a seconds tag; the timer then runs at least once a second.
         */
        private boolean isSecondIncluded() {
            return isSecondIncludedUp() || isSecondIncludedLow();
        }

        private boolean isSecondIncludedUp() {
            return textUpper.contains("<s>")
                    || textUpper.contains("<ss>")
                    || textUpper.contains("<sss>")
                    || textUpper.contains("<ssss>");
        }

        private boolean isSecondIncludedLow() {
            return textLower.contains("<s>")
                    || textLower.contains("<ss>")
                    || textLower.contains("<sss>")
                    || textLower.contains("<ssss>");
        }

        private boolean isDimOrSaverEnabled() {
            return isDimEnabled || isSaver;
        }

        /**
         * Animation is barred only in low-bit or saver ambient.
         */
        private boolean allowAnimation() {
            return !isInAmbientMode() || !isSaverOrLowBit();
        }

        private boolean isCustomTextSelectedUp() {
            return shownTextsU == 5;
        }

        private boolean isCustomTextSelectedLow() {
            return shownTextsL == 5;
        }

        /**
         * A minute change flips when wake-up animation is on, or otherwise only when this is not
         * the first frame after a visibility change.
         */
        private boolean isAnimationMinutes() {
            return (mTime.minute != prevMinute && isAnimOnWakeup) || (mTime.minute != prevMinute && !isAnimOnWakeup && !isVisibilityChanged);
        }

        private boolean isAnimationHours() {
            return (mTime.hour != prevHour && isAnimOnWakeup) || (mTime.hour != prevHour && !isAnimOnWakeup && !isVisibilityChanged);
        }


        /**
         * Reads the picture name from private preferences; the result is empty when it was never
         * set.
         */
        private String readWorld() {
            SharedPreferences settings = getSharedPreferences("flipFacePrefs", MODE_PRIVATE);
            return settings.getString("littleWorld", "");
        }

        /**
         * Decodes the custom picture from a fixed file name at the external storage root, and
         * returns null when the file is missing.
         */
        private Bitmap loadBitmapFromFile() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;
            options.inPreferQualityOverSpeed = true;

            String imagePath = Environment.getExternalStorageDirectory() + "/" + "ftlw_flip.jpg";

            Bitmap bitmap = null;

            File file = new File(imagePath);

            boolean isExists = file.exists();
            if (isExists) {
                bitmap = BitmapFactory.decodeFile(imagePath);
            } else {
                Log.d(TAG, "Bitmap DOES NOT EXISTS");
            }

            return bitmap;
        }

        /**
         * Reads the picture choice, sets the lower-slot offset and marks the picture for
         * rescaling. A custom file is decoded on a new thread, and the guard lets only one load
         * run at a time. The thread stores the bitmap before raising the changed flag, then asks
         * for a redraw.
         */
        private void getWorld() {
            littleWorld = readWorld();

            mWeatherIcon.setLittleWorld(littleWorld);

            // For a picture, round screens raise the lower slot 13 units and square screens 6.
            if (mIsRound) {
                if ("".equals(littleWorld)) {
                    worldsOffset = 0;
                } else {
                    worldsOffset = 13;
                }
            } else {
                if ("".equals(littleWorld)) {
                    worldsOffset = 0;
                } else {
                    worldsOffset = 6;
                }
            }

            if (!"".equals(littleWorld)) {
                if (!isProcessingWorld && "-custom-".equals(littleWorld)) {
                    isProcessingWorld = true;
                    new Thread() {
                        public void run() {
                            mWorldCustom = loadBitmapFromFile();
                            isWorldChanged = true;
                            invalidate();
                            isProcessingWorld = false;
                        }
                    }.start();
                } else {
                    isWorldChanged = true;
                    invalidate();
                }
            } else {
                isWorldChanged = true;
                invalidate();
            }
        }
    }
}
