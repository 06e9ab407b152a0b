/*
 * Draws a split-flap clock: four digit flaps for hours and minutes, scaled from a 320-pixel design
 * to the screen, with a date line above and the battery level below. Each onDraw paints the
 * current digits as whole flaps, then the drawPart methods draw flip animations over them. The
 * minute ones digit flips on each minute change and, through go_ flags and frame counters kept in
 * the outer service, hands off to the minute tens, the hour ones and the hour tens, but only when
 * those digits also change. Redraws come from invalidate inside onDraw early in each minute, then
 * from a Handler once a second, and in ambient mode from a short-lived thread posting to that
 * Handler. Colour and system UI placement come from a Wearable data item, read on connect and
 * again on each change.
 */
package com.veldefen.flipclock;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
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
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Hands the system an Engine; the animation state below lives on the service, so the Engine reads
 * and writes it through the outer instance.
 */
public class FlipClockWatchFaceServiceOrg extends CanvasWatchFaceService {
    private static final String TAG = "FlipWatchFaceService";

    /**
     * Static, so a colour set by setMColor outlives the Engine and is taken up by the paint made
     * in the next onCreate.
     */
    private static int mColor = Color.WHITE;

    /**
     * Sizes are in design pixels and are multiplied by modX or modY when drawn.
     */
    private static final int FONT_SIZE = 100;
    private static final int FLAP_W = 67;
    private static final int FLAP_H = 132;
    private static final int FLAP_MARGIN = 4;
    private static final int FLAP_MARGIN_BIG = 10;

    private static final int CENTRAL_LINE_H = 3;
    /**
     * Extra width for the skewed and part flap bitmaps; they are drawn BMP_PADDING*modX/2 left of
     * the flap's x, so half the padding falls on each side.
     */
    private static final int BMP_PADDING = 10;
    /**
     * Each half of a flip draws frames 0 through NUM_FRAMES, so one half takes 16 draws and a
     * whole digit flip takes 32.
     */
    private static final int NUM_FRAMES = 15;

    /**
     * Config values; setWatchFaceConfig maps them to the hotword indicator gravity and the card
     * peek mode.
     */
    String mOkGoogle = "top";
    String mCards = "short";

    WatchFaceStyle.Builder wb;

    /**
     * Written by the battery receiver and padded to two digits in onDraw.
     */
    int batteryPct;
    /**
     * Draws since the minute last changed; onDraw redraws at once while it is at most 125, and
     * after that only once a second.
     */
    int mCounter;

    /**
     * Minute at which the last minute flip started. It starts at 0, so the first draw in any other
     * minute also starts a flip.
     */
    int prevHour, prevMinutes;
    /**
     * Time copied at the start of each onDraw; the drawPart methods test mMinutes and mHour to
     * decide which digits change and whether to chain the next flip.
     */
    int mMinutes, mHour, mPrevMinutes, mPrevHour;

    /**
     * Minute ones digit: a counter is -1 while idle and counts 0 to NUM_FRAMES while its half
     * runs; t is the top half and b the bottom half.
     */
    int frame_mp2t = -1;
    int frame_mp2b = -1;
    /**
     * Set when the top half ends, so the bottom half starts in the same draw; the counter keeps it
     * running after that.
     */
    boolean go_mp2b;

    /**
     * Same scheme for the minute tens digit, started when the ones flip ends on a multiple of ten.
     */
    int frame_mp1t = -1;
    int frame_mp1b = -1;
    boolean go_mp1t;
    boolean go_mp1b;

    /**
     * Same scheme for the hour tens digit, started from drawPart2Hours when the shown tens change.
     */
    int frame_hp1t = -1;
    int frame_hp1b = -1;
    boolean go_hp1t;
    boolean go_hp1b;

    /**
     * Same scheme for the hour ones digit, started when the minute tens finish at minute 0.
     */
    int frame_hp2t = -1;
    int frame_hp2b = -1;
    boolean go_hp2t;
    boolean go_hp2b;

    @Override
    public Engine onCreateEngine() {
        /* provide your watch face implementation */
        return new Engine();
    }

    /* implement service callback methods */
    private class Engine extends CanvasWatchFaceService.Engine
            implements DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        /**
         * Property from the system; when set, anti-aliasing is turned off on both paints in
         * ambient mode.
         */
        boolean mLowBitAmbient;
        boolean mAmbient;
        boolean mIsRound;
        /**
         * Bottom inset; above zero it lifts the battery row.
         */
        int mChinSize;
        Time mTime;
        /**
         * Scale from the 320-pixel design, reset on each onDraw from the larger side of the
         * bounds. They start at 1, so onCreate sets a 100 px text size until the first draw.
         */
        float modX = 1;
        float modY = 1;
        Typeface type;
        Paint mPaintInfo;
        Paint mMainPaint;
        /**
         * Resource bitmaps at full size; each _sc copy is a scaled version made in onDraw on first
         * use.
         */
        Bitmap bg_top;
        Bitmap bg_top_sc;
        Bitmap bg_bot;
        Bitmap bg_bot_sc;

        Bitmap bat_icon;
        Bitmap bat_icon_phone;
        Bitmap bat_icon_watch;
        Bitmap bat_icon_sc;
        Bitmap bat_icon_phone_sc;
        Bitmap bat_icon_watch_sc;

        Bitmap flap_side;
        Bitmap flap_side_sc;
        /**
         * Made on the thread that runs onCreate, so messages posted from ChangesThread lead to
         * invalidate on that thread.
         */
        private Handler handler;
        float centerX;
        float centerY;

        /* 1000 ms is 1 seconds */
        int fps = 30;
        /**
         * Integer division gives 33 ms, a little over 30 frames a second.
         */
        int fpsMsRate = 1000 / fps;

        long delayMs;
        long timeMs;

        int milliseconds;

        /**
         * Both hold the larger side of the bounds; orgHeight keeps the real canvas height for the
         * battery offset test.
         */
        int height;
        int width;
        int orgHeight;
        int prevWidth;
        int prevHeight;

        /**
         * The last ChangesThread, kept so that only one runs at a time.
         */
        Thread t;

        /**
         * Built in the constructor and connected each time the face becomes visible.
         */
        GoogleApiClient mGoogleApiClient;

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            Log.d(TAG, "onApplyWindowInsets: " + (insets.isRound() ? "round" : "square"));
            mIsRound = insets.isRound();
            // Read before drawing, this inset decides whether the battery row is lifted.
            mChinSize = insets.getSystemWindowInsetBottom();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Wrapped so that a failure here does not keep the client below from being
            // disconnected.
            try {
                unregisterReceiver();
            } catch (Exception ie) {
            }
            // The listener is removed and the client disconnected only when a connected client
            // exists.
            if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
                Wearable.DataApi.removeListener(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
        }

        private Engine() {
            // Only builds the client; onVisibilityChanged connects it and onConnected adds the
            // data listener.
            mGoogleApiClient = new GoogleApiClient.Builder(FlipClockWatchFaceServiceOrg.this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wearable.API)
                    .build();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);
            // Applies the default style before any config arrives; the config callback applies it
            // again with stored values.
            setWatchFaceConfig();

            type = Typeface.createFromAsset(getAssets(), "fonts/DIN-Alternate-Bold.ttf");
            mMainPaint = new Paint();
            mMainPaint.setColor(mColor);
            mMainPaint.setAntiAlias(true);
            mMainPaint.setTypeface(type);
            // modY is still 1 here; onDraw sets the size again on each frame.
            mMainPaint.setTextSize(FONT_SIZE * modY);

            // Made once, so the dimming set on it in ambient or mute mode lasts between draws.
            mPaintInfo = new Paint();
            mPaintInfo.setAntiAlias(true);
            // The date and battery text use this lighter grey, not the lead colour.
            mPaintInfo.setColor(Color.parseColor("#cbccd1"));
            mPaintInfo.setTypeface(type);

            // The Handler must exist before the first draw, which may post a delayed message to
            // it.
            setHandlers();

            // The bitmaps are kept at full size; onDraw scales each one the first time it is
            // needed.
            Resources resources = FlipClockWatchFaceServiceOrg.this.getResources();

            Drawable backgroundDrawable = resources.getDrawable(R.drawable.flip_bg_top);
            bg_top = ((BitmapDrawable) backgroundDrawable).getBitmap();
            backgroundDrawable = resources.getDrawable(R.drawable.flip_bg_bottom);
            bg_bot = ((BitmapDrawable) backgroundDrawable).getBitmap();

            backgroundDrawable = resources.getDrawable(R.drawable.flap_side);
            flap_side = ((BitmapDrawable) backgroundDrawable).getBitmap();

            backgroundDrawable = resources.getDrawable(R.drawable.icon_battery);
            bat_icon = ((BitmapDrawable) backgroundDrawable).getBitmap();
            backgroundDrawable = resources.getDrawable(R.drawable.icon_phone);
            bat_icon_phone = ((BitmapDrawable) backgroundDrawable).getBitmap();
            backgroundDrawable = resources.getDrawable(R.drawable.icon_watch);
            bat_icon_watch = ((BitmapDrawable) backgroundDrawable).getBitmap();

            mTime = new Time();
        }

        private void setHandlers() {
            // Any message, whatever its what value, only asks for a redraw; onDraw and
            // ChangesThread both post what 0.
            handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    invalidate();
                }
            };
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // A missing property counts as false, which keeps anti-aliasing on in ambient mode.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + mAmbient);
            }
            // In ambient mode this is the regular redraw, and that draw is what starts the flip
            // thread through onDraw.
            invalidate();
        }

        /**
         * True while the interruption filter is NONE; together with mAmbient it selects the dimmed
         * alpha.
         */
        boolean mMute;

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Paints change only on a real switch; the thread and wake lock below run on every
            // call that leaves mAmbient true.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                // Low-bit screens lose anti-aliasing in ambient mode and get it back when leaving
                // it.
                if (mLowBitAmbient) {
                    try {
                        mMainPaint.setAntiAlias(!inAmbientMode);
                        mPaintInfo.setAntiAlias(!inAmbientMode);
                    } catch (Exception e) {
                        Log.v("STM", e.getMessage());
                        return;
                    }
                }
                // Any failure here returns before invalidate, leaving mAmbient already updated.
                try {
                    // An alpha of 120 out of 255 dims the digits and the info text to about half
                    // in ambient mode.
                    mMainPaint.setAlpha(mAmbient ? 120 : 255);
                    mPaintInfo.setAlpha(mAmbient ? 120 : 255);
                } catch (Exception e) {
                    Log.v("STM", e.getMessage());
                    return;
                }
                invalidate();
            }
            // The thread keeps redrawing for a few seconds so a flip in progress keeps moving, and
            // a partial wake lock with a 5000 ms timeout keeps the CPU running meanwhile.
            if (mAmbient) {
                startChangesThread();
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.veldefen.minimal.dimanim");
                if (wl != null) {
                    try {
                        if (!wl.isHeld()) {
                            wl.acquire(5000);
                        } else {
                            // A held lock is released and acquired again so its 5000 ms timeout
                            // starts over.
                            wl.release();
                            wl.acquire(5000);
                        }
                    } catch (Exception e) {
                        Log.v("STM", e.getMessage());
                    }
                }
            }
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the NONE filter counts as mute; any other filter leaves full alpha unless the
            // face is ambient.
            boolean inMuteMode = (interruptionFilter == INTERRUPTION_FILTER_NONE);
            // Alpha is set only when the mute state flips; muted or ambient, the text is dimmed.
            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                mMainPaint.setAlpha(mAmbient || mMute ? 120 : 255);
                // Here the info text is dimmed only to 180, not to 120 as in ambient mode.
                mPaintInfo.setAlpha(mAmbient || mMute ? 180 : 255);
                invalidate();
            }
        }

        @Override
        @SuppressLint("DrawAllocation")
        public void onDraw(final Canvas canvas, Rect bounds) {
            // Clears the frame; every layer below is drawn over black.
            canvas.drawColor(Color.BLACK);

            // Set again on each frame because modY is recomputed below from the bounds of this
            // draw.
            mMainPaint.setTextSize(FONT_SIZE * modY);

            long now = System.currentTimeMillis();
            mTime.set(now);
            milliseconds = (int) (now % 1000);
            mMinutes = mTime.minute;
            mHour = mTime.hour;

            width = bounds.width();
            height = bounds.height();
            // The real canvas height, kept apart from the squared size, is used in the battery
            // offset test.
            orgHeight = canvas.getHeight();

            // Non-square bounds use the larger side for both, so the layout keeps its shape:
            // bounds of 320 by 290 become 320 by 320 with centerY 160.
            if (width != height) {
                width = Math.max(width, height);
                height = width;
            }

            centerX = width / 2f;
            centerY = height / 2f;
            // Design scale: a 400 px screen gives 1.25, so a flap is 83.75 by 165 px.
            modX = width / 320f;
            modY = height / 320f;

            // Ambient draws are rare, so a thread takes over the redraws while a flip may be
            // running.
            if (mAmbient || isInAmbientMode()) {
                startChangesThread();
            }

            // With modX 1 the flaps start at x 17, 88, 165 and 236: a 4 px gap inside each pair
            // and 10 plus 4 between hours and minutes, ending at 303 so the right margin is also
            // 17.
            float sx1 = 17 * modX;
            float sx2 = 17 * modX + FLAP_MARGIN * modX + FLAP_W * modX;
            float sx3 = 17 * modX + FLAP_MARGIN * modX + FLAP_W * modX * 2 + FLAP_MARGIN_BIG * modX;
            float sx4 = 17 * modX + FLAP_MARGIN * modX + FLAP_W * modX * 2 + FLAP_MARGIN_BIG * modX + FLAP_MARGIN * modX + FLAP_W * modX;
            // y1 is the top of the flaps and y2 the centre line where bottom halves begin. FLAP_H
            // / 2 is the integer 66 before scaling, so with centerY 160 and modY 1, y1 is 94.
            float y1 = centerY - FLAP_H / 2 * modY;
            float y2 = centerY;
            Bitmap toDraw;
            // The current digits go down first as whole flaps; the animations draw over them, and
            // the parts they leave uncovered show the new digit.
            toDraw = getWholeFlap(FLAP_W, FLAP_H, getCurrHour(1));
            canvas.drawBitmap(toDraw, sx1, centerY - FLAP_H / 2 * modY, null);

            toDraw = getWholeFlap(FLAP_W, FLAP_H, getCurrHour(2));
            canvas.drawBitmap(toDraw, sx2, centerY - FLAP_H / 2 * modY, null);

            toDraw = getWholeFlap(FLAP_W, FLAP_H, getCurrMinute(1));
            canvas.drawBitmap(toDraw, sx3, centerY - FLAP_H / 2 * modY, null);

            toDraw = getWholeFlap(FLAP_W, FLAP_H, getCurrMinute(2));
            canvas.drawBitmap(toDraw, sx4, centerY - FLAP_H / 2 * modY, null);


            // The minute ones flip runs on every draw since it detects the minute change itself;
            // the other three run only while their go_ flags are set, and those stay set for the
            // whole of each half.
            drawPart2Minutes(canvas, sx1, sx2, sx3, sx4, y1, y2);

            if (go_mp1t || go_mp1b) {
                drawPart1Minutes(canvas, sx1, sx2, sx3, sx4, y1, y2);
            }

            if (go_hp2t || go_hp2b) {
                drawPart2Hours(canvas, sx1, sx2, sx3, sx4, y1, y2);
            }

            if (go_hp1t || go_hp1b) {
                drawPart1Hours(canvas, sx1, sx2, sx3, sx4, y1, y2);
            }

            // The top and bottom bands are rescaled only when the width changes, and drawn after
            // the flaps so they lie over them at the screen edges.
            if (bg_top_sc == null || bg_top_sc.getWidth() != width) {
                bg_top_sc = Bitmap.createScaledBitmap(bg_top, (int) (320 * modX), (int) (90 * modY), true);
            }
            canvas.drawBitmap(bg_top_sc, 0, 0, null);

            if (bg_bot_sc == null || bg_bot_sc.getWidth() != width) {
                bg_bot_sc = Bitmap.createScaledBitmap(bg_bot, (int) (320 * modX), (int) (90 * modY), true);
            }
            canvas.drawBitmap(bg_bot_sc, 0, height - bg_bot_sc.getHeight(), null);

            // Side pieces, scaled on the first draw and kept after that, cover both screen edges
            // at flap height.
            if (flap_side_sc == null) {
                flap_side_sc = Bitmap.createScaledBitmap(flap_side, (int) (8 * modX), (int) (FLAP_H * modY), true);
            }
            canvas.drawBitmap(flap_side_sc, 0, centerY - FLAP_H / 2 * modY, null);
            canvas.drawBitmap(flap_side_sc, width - flap_side_sc.getWidth(), centerY - FLAP_H / 2 * modY, null);

            if (bat_icon_sc == null) {
                bat_icon_sc = Bitmap.createScaledBitmap(bat_icon, (int) (12 * modX), (int) (18 * modY), true);
            }
            if (bat_icon_phone_sc == null) {
                bat_icon_phone_sc = Bitmap.createScaledBitmap(bat_icon_phone, (int) (12 * modX), (int) (18 * modY), true);
            }
            if (bat_icon_watch_sc == null) {
                bat_icon_watch_sc = Bitmap.createScaledBitmap(bat_icon_watch, (int) (12 * modX), (int) (18 * modY), true);
            }

            // The level is padded to two digits: 5 becomes "005" and then "05". For 100 that would
            // keep only "00", so the whole number is used.
            String btl = "" + batteryPct;
            btl = "00" + btl;
            btl = btl.substring(btl.length() - 2, btl.length());

            if ((batteryPct == 100))
                btl = "100";

            int yOffBat = 0;
            // A chin inset, or a canvas exactly 290 px tall, lifts the battery row by 8 design
            // pixels.
            if (mChinSize > 0 || orgHeight == 290) {
                yOffBat = (int) (8 * modY);
            }

            mPaintInfo.setTextSize(22 * modY);
            canvas.drawBitmap(bat_icon_sc, 135 * modX, 259 * modY - yOffBat, null);
            canvas.drawText(btl + "%", (int) (155 * modY), (int) (277 * modY) - yOffBat, mPaintInfo);


            mPaintInfo.setTextSize(22 * modY);
            // The date is centred by its measured width: a 150 px string on a 320 px screen starts
            // at x 85.
            String datTxt = getDateString();
            Rect dBounds = new Rect();
            mPaintInfo.getTextBounds(datTxt, 0, datTxt.length(), dBounds);
            int xdOffset = (width / 2) - (dBounds.width() / 2);
            canvas.drawText(datTxt, xdOffset, 60 * modY, mPaintInfo);

            // A black band 2*modY tall along the centre line covers the seam between top and
            // bottom halves.
            Paint paintDivider = new Paint();
            paintDivider.setColor(Color.BLACK);
            canvas.drawRect(0, centerY - (1 * modY), width, centerY + (1 * modY), paintDivider);


            // A new minute resets the counter, so the next 126 draws follow one after another
            // while the flips of that minute run.
            if (mTime.minute != mPrevMinutes)
                mCounter = 0;

            // Self-driven redraws happen only while visible and interactive; ambient redraws come
            // from onTimeTick and ChangesThread.
            if (isVisible() && !isInAmbientMode()) {
                timeMs = System.currentTimeMillis();
                delayMs = fpsMsRate - (timeMs % fpsMsRate);
                try {
                    // After the first 126 draws of a minute, the Handler asks for one draw at the
                    // next whole second: a draw at 750 ms past a second waits 250 ms.
                    if (mCounter <= 125)
                        invalidate();
                    else
                        handler.sendEmptyMessageDelayed(0, 1000 - (timeMs % 1000));
                } catch (Exception exce) {
                    exce.printStackTrace();
                }
                mCounter++;
            }

            prevWidth = width;
            prevHeight = height;

            // Saved after the compare above, so the counter resets only on the first draw of a new
            // minute.
            mPrevMinutes = mMinutes;
        }

        /**
         * Starts a ChangesThread unless the last one still runs, so frames drawn in ambient mode
         * do not start a thread each.
         */
        private void startChangesThread() {
            if (t == null || !t.isAlive()) {
                // With mTime.second at 58 the thread gets 63, which its constructor turns into a
                // stop time 6000 ms from now.
                t = new Thread(new ChangesThread(mTime.second + 5));
                t.start();
            }
        }

        /**
         * Posts a redraw at each 1/30 s boundary until the clock passes second e. That second is
         * turned into a clock time when the thread is made, since mTime's seconds wrap at 60 and
         * only move when a frame is drawn.
         */
        public class ChangesThread implements Runnable {
            long delayMs;
            long timeMs;
            int fps = 30;
            int fpsMsRate = 1000 / fps;

            public ChangesThread(int e) {
                // mTime.second is read again here, and the caller passes that second plus 5, so
                // the loop runs for about 6 seconds.
                stopAt = System.currentTimeMillis() + (e - mTime.second + 1) * 1000L;
            }

            private final long stopAt;

            @Override
            public void run() {
                // Each pass asks the Handler for a redraw, then sleeps to the next multiple of 33
                // ms: at 100 ms, 100 % 33 is 1, so it sleeps 32 ms.
                while (System.currentTimeMillis() < stopAt) {
                    handler.sendEmptyMessage(0);
                    timeMs = System.currentTimeMillis();
                    delayMs = fpsMsRate - (timeMs % fpsMsRate);
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // Connecting does not block; onConnected adds the data listener and loads the
                // config.
                mGoogleApiClient.connect();
                registerReceiver();
                /* Update time zone in case it changed while we weren't visible. */
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
                invalidate();
            } else {
                // Receivers and the data listener are dropped while hidden and set up again on the
                // next visible call.
                unregisterReceiver();
                if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
            }
        }

        boolean mRegisteredReceivers = false;

        /**
         * The flag keeps the receivers from being registered twice, or unregistered when they are
         * not, since unregisterReceiver throws for a receiver that is not registered.
         */
        private void registerReceiver() {
            if (mRegisteredReceivers) {
                return;
            }

            mRegisteredReceivers = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last level
            // at once instead of waiting for a change.
            FlipClockWatchFaceServiceOrg.this.registerReceiver(mTimeZoneReceiver, filter);
            IntentFilter filterBat = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            FlipClockWatchFaceServiceOrg.this.registerReceiver(gotBatteryChange, filterBat);
        }

        private void unregisterReceiver() {
            if (!mRegisteredReceivers) {
                return;
            }

            mRegisteredReceivers = false;
            FlipClockWatchFaceServiceOrg.this.unregisterReceiver(mTimeZoneReceiver);
            FlipClockWatchFaceServiceOrg.this.unregisterReceiver(gotBatteryChange);
        }

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Moves mTime to the zone in the broadcast; onDraw then reads the current time
                // into it in that zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };

        private Bitmap getWholeFlapSkewed(float flapWidth, float flapHeight, String number) {
            // A new ARGB_4444 bitmap on each call, padded in width: 77 by 132 px when modX and
            // modY are 1.
            Bitmap output = Bitmap.createBitmap((int) ((flapWidth + BMP_PADDING) * modX), (int) (flapHeight * modY), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);
            Resources resources = FlipClockWatchFaceServiceOrg.this.getResources();
            Drawable drawableFlap = resources.getDrawable(R.drawable.flap_skewed);
            Bitmap bFlap = ((BitmapDrawable) drawableFlap).getBitmap();
            final Rect rectSrc = new Rect();
            RectF rectDst = new RectF();
            rectSrc.set(0, 0, bFlap.getWidth(), bFlap.getHeight());
            rectDst.set(0, 0, (flapWidth + BMP_PADDING) * modX, flapHeight * modY);
            canvas.drawBitmap(bFlap, rectSrc, rectDst, null);

            if (number != null) {
                // The digit starts 15 design pixels in rather than 10, to sit inside the padded
                // width.
                canvas.drawText("" + number, 15 * modX, FONT_SIZE * modY + ((output.getHeight() - FONT_SIZE * modY) / 2) - 15 * modY, mMainPaint);
            }

            return output;
        }

        private Bitmap getWholeFlap(float flapWidth, float flapHeight, String number) {
            // Stretches the flap art to the scaled flap size and writes the digit on it; a null
            // number gives a blank flap, which the part-flap builders write on themselves.
            Bitmap output = Bitmap.createBitmap((int) (flapWidth * modX), (int) (flapHeight * modY), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);
            Resources resources = FlipClockWatchFaceServiceOrg.this.getResources();
            Drawable drawableFlap = resources.getDrawable(R.drawable.flap);
            Bitmap bFlap = ((BitmapDrawable) drawableFlap).getBitmap();
            Rect rectSrc = new Rect();
            RectF rectDst = new RectF();
            rectSrc.set(0, 0, bFlap.getWidth(), bFlap.getHeight());
            rectDst.set(0, 0, (flapWidth * modX), flapHeight * modY);
            canvas.drawBitmap(bFlap, rectSrc, rectDst, null);

            if (number != null) {
                // Baseline is the text size plus half the leftover height, less 15: with modY 1
                // and a 132 px bitmap that is 100 + 16 - 15 = 101.
                canvas.drawText("" + number, 10 * modX, FONT_SIZE * modY + ((output.getHeight() - FONT_SIZE * modY) / 2) - 15 * modY, mMainPaint);
            }

            return output;
        }

        /**
         * Builds a blank whole flap, writes number on it, then copies the top (t) or bottom half
         * into a padded half-height bitmap. The destination is shifted 5 px to match the skewed
         * frames drawn at the same x.
         */
        private Bitmap getPartFlap(float flapWidth, float flapHeight, boolean t, String number) {
            // Half the flap height, 66 px at modY 1; the bottom half is copied from row 66 of the
            // whole flap down to its end.
            Bitmap output = Bitmap.createBitmap((int) ((flapWidth + BMP_PADDING) * modX), (int) (flapHeight * modY / 2), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);
            Rect rectSrc = new Rect();
            RectF rectDst = new RectF();
            Bitmap copy = getWholeFlap(FLAP_W, FLAP_H, null);
            Canvas canvasNumber = new Canvas(copy);
            canvasNumber.drawText("" + number, 10 * modX, FONT_SIZE * modY + ((copy.getHeight() - FONT_SIZE * modY) / 2) - 15 * modY, mMainPaint);

            if (t == true) {
                rectSrc.set(0, 0, copy.getWidth(), copy.getHeight() / 2);
                rectDst.set(5, 0, (flapWidth + 5) * modX, flapHeight * modY / 2);
            } else {
                rectSrc.set(0, copy.getHeight() / 2, copy.getWidth(), copy.getHeight());
                rectDst.set(5, 0, (flapWidth + 5) * modX, flapHeight * modY / 2);
            }
            canvas.drawBitmap(copy, rectSrc, rectDst, null);

            return output;
        }

        private Bitmap getPartFlapSkewed(float flapWidth, float flapHeight, boolean top, String number) {
            Bitmap output = Bitmap.createBitmap((int) ((flapWidth + BMP_PADDING) * modX), (int) (flapHeight * modY / 2), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);
            Rect rectSrc = new Rect();
            RectF rectDst = new RectF();
            Bitmap copy = getWholeFlapSkewed(FLAP_W, FLAP_H, null);
            Canvas canvasNumber = new Canvas(copy);
            canvasNumber.drawText("" + number, 15 * modX, FONT_SIZE * modY + ((copy.getHeight() - FONT_SIZE * modY) / 2) - 15 * modY, mMainPaint);


            if (top == true) {
                rectSrc.set(0, 0, copy.getWidth(), copy.getHeight() / 2);
                rectDst.set(0, 0, (flapWidth + BMP_PADDING) * modX, flapHeight * modY / 2);
            } else {
                rectSrc.set(0, copy.getHeight() / 2, copy.getWidth(), copy.getHeight());
                rectDst.set(0, 0, (flapWidth + BMP_PADDING) * modX, flapHeight * modY / 2);
            }
            canvas.drawBitmap(copy, rectSrc, rectDst, null);

            return output;
        }

        private Bitmap getPartFlapSkewedFrame(float flapWidth, float flapHeight, boolean top, String number, int frame, int frames) {
            // One frame of a half flip. The top half is squeezed into rows yOff to the centre
            // line, so it shrinks toward the line; the bottom half fills rows 0 to yOff, so it
            // grows down from it. Frame 0 shows a full top and an empty bottom, frame NUM_FRAMES
            // the reverse.
            Bitmap output = Bitmap.createBitmap((int) ((flapWidth + BMP_PADDING) * modX), (int) (flapHeight * modY / 2), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(output);
            Rect rectSrc = new Rect();
            RectF rectDst = new RectF();
            Bitmap copy = getWholeFlapSkewed(FLAP_W, FLAP_H, null);
            Canvas canvasNumber = new Canvas(copy);
            canvasNumber.drawText("" + number, 15 * modX, FONT_SIZE * modY + ((copy.getHeight() - FONT_SIZE * modY) / 2) - 15 * modY, mMainPaint);

            // cubic easing of the flap's visible height over the frames
            float yOff = (float) Math.pow(frame, 3) * (flapHeight * modY / 2 / (float) Math.pow(frames, 3));
            // The bottom half uses integer halves of frame and frames, so it moves every two
            // frames and is full from frame 14: frame 4 gives 8/343 of the half height, while the
            // top at frame 5 is 125/3375 of 66, about 2.4 px.
            if (top == false) {
                yOff = (float) Math.pow(frame / 2, 3) * (flapHeight * modY / 2 / (float) Math.pow(frames / 2, 3));
            }
            if (top == true) {
                rectSrc.set(0, 0, copy.getWidth(), copy.getHeight() / 2);
                rectDst.set(0, yOff, (flapWidth + BMP_PADDING) * modX, flapHeight * modY / 2);
            } else {
                rectSrc.set(0, copy.getHeight() / 2, copy.getWidth(), copy.getHeight());
                rectDst.set(0, 0, (flapWidth + BMP_PADDING) * modX, yOff);
            }
            canvas.drawBitmap(copy, rectSrc, rectDst, null);

            return output;
        }

        /**
         * This picks one digit of the hour, shown through toShownHour. The value is padded with "00"
         * and the character at length-2+(num-1) is taken. For example, hour 7 gives "007", so num 1
         * is "0" and num 2 is "7". Hour 23 gives "0023", so the digits are "2" and "3".
         */
        private String getCurrHour(int num) {
            String h = "00" + toShownHour(mTime.hour);
            h = h.substring(h.length() - 2 + (num - 1), h.length() - 1 + (num - 1));
            return h;
        }

        /**
         * Same digit pick as getCurrHour, on the raw minute: minute 5 gives "005", so the digits
         * are "0" and "5".
         */
        private String getCurrMinute(int num) {
            String h = "00" + mTime.minute;
            h = h.substring(h.length() - 2 + (num - 1), h.length() - 1 + (num - 1));
            return h;
        }

        /**
         * The minute before the current one, wrapping 0 to 59: at minute 0, num 1 gives "5" and
         * num 2 gives "9". The flips use it for the digit being left.
         */
        private String getPrevMinute(int num) {
            int mMinutes2 = mTime.minute - 1;
            if (mMinutes2 < 0)
                mMinutes2 = 60 + mMinutes2;
            String h = "00" + mMinutes2;
            h = h.substring(h.length() - 2 + (num - 1), h.length() - 1 + (num - 1));
            return h;
        }

        /**
         * The hour before the current one, wrapping 0 to 23, then passed through toShownHour. In
         * 12-hour mode, hour 0 gives 23 and then 11.
         */
        private String getPrevHour(int num) {
            int hour2 = mTime.hour - 1;
            if (hour2 < 0)
                hour2 = 24 + hour2;

            hour2 = toShownHour(hour2);

            String h = "00" + (hour2);
            h = h.substring(h.length() - 2 + (num - 1), h.length() - 1 + (num - 1));
            return h;
        }

        private String getNextHour(int num) {
            int minOffset = 0;
            if ((mTime.minute + 1) == 60)
                minOffset = 1;
            String h = "00" + ((mTime.hour + minOffset) % 24);
            h = h.substring(h.length() - 2 + (num - 1), h.length() - 1 + (num - 1));
            return h;
        }

        private String getNextMinute(int num) {
            String h = "00" + (mTime.minute + 1) % 60;
            h = h.substring(h.length() - 2 + (num - 1), h.length() - 1 + (num - 1));
            return h;
        }

        /**
         * Month name, two-digit day with an English ordinal suffix, then the short stand-alone
         * weekday, in the default locale and time zone.
         */
        private String getDateString() {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
            String month_name = month_date.format(cal.getTime());
            SimpleDateFormat day_date = new SimpleDateFormat("dd");
            String day_string = day_date.format(cal.getTime());
            SimpleDateFormat day_week = new SimpleDateFormat("ccc");
            String wd_string = day_week.format(cal.getTime());


            String pf = "";
            // Days 11, 12 and 13 take "th"; other days go by their last digit, so "21" gets "st",
            // "02" gets "nd" and "23" gets "rd".
            if (day_string.substring(1, 2).equals("11") || day_string.equals("11")) {
                pf = "th";
            } else if (day_string.substring(1, 2).equals("12") || day_string.equals("12")) {
                pf = "th";
            } else if (day_string.substring(1, 2).equals("13") || day_string.equals("13")) {
                pf = "th";
            } else {
                if (day_string.substring(1, 2).equals("1")) {
                    pf = "st";
                } else if (day_string.substring(1, 2).equals("2")) {
                    pf = "nd";
                } else if (day_string.substring(1, 2).equals("3")) {
                    pf = "rd";
                } else {
                    pf = "th";
                }
            }

            return month_name + " " + day_string + pf + ", " + wd_string;
        }

        /**
         * Runs the minute ones flip: a changed minute starts the top half, the top hands off to
         * the bottom, and a bottom ending on a multiple of ten starts the minute tens. While a
         * half runs, digits that change later keep their old faces: the tens at minutes ending in
         * 0, both hour digits at minute 0.
         */
        private void drawPart2Minutes(Canvas canvas, float sx1, float sx2, float sx3, float sx4, float y1, float y2) {
            Bitmap toDraw;
            // The cover-up is drawn here and again after the halves. This block covers draws where
            // a counter was already running; the one below covers the draw where a counter has
            // just started or just been reset.
            if (frame_mp2t >= 0 || frame_mp2b >= 0) {
                if ((mMinutes % 10) == 0) {
                    toDraw = getWholeFlap(FLAP_W, FLAP_H, getPrevMinute(1));
                    canvas.drawBitmap(toDraw, sx3, centerY - FLAP_H / 2 * modY, null);
                }
                if (mMinutes == 0) {
                    toDraw = getWholeFlap(FLAP_W, FLAP_H, getPrevHour(2));
                    canvas.drawBitmap(toDraw, sx2, centerY - FLAP_H / 2 * modY, null);

                    toDraw = getWholeFlap(FLAP_W, FLAP_H, getPrevHour(1));
                    canvas.drawBitmap(toDraw, sx1, centerY - FLAP_H / 2 * modY, null);
                }
            }

            // A minute change, or a top half in progress, draws the next top frame with the old
            // digit. The old bottom half goes under it, because the new digit's bottom must stay
            // hidden until the bottom half falls.
            if (mTime.minute != prevMinutes || frame_mp2t >= 0) {
                frame_mp2t++;
                toDraw = getPartFlapSkewedFrame(FLAP_W, FLAP_H, true, getPrevMinute(2), frame_mp2t, NUM_FRAMES);
                canvas.drawBitmap(toDraw, sx4 - BMP_PADDING * modX / 2, y1, null);

                toDraw = getPartFlap(FLAP_W, FLAP_H, false, getPrevMinute(2));
                canvas.drawBitmap(toDraw, sx4 - BMP_PADDING * modX / 2, y2, null);

                if (frame_mp2t == NUM_FRAMES) {
                    frame_mp2t = -1;
                    go_mp2b = true;
                }
                // Saved on each top frame, so the start test above fires once for each minute
                // change.
                prevMinutes = mMinutes;
            }

            // The old digit's bottom half goes down first, then the new digit's bottom grows over
            // it from the centre line.
            if ((go_mp2b) || frame_mp2b >= 0) {
                frame_mp2b++;
                toDraw = getPartFlap(FLAP_W, FLAP_H, false, getPrevMinute(2));
                canvas.drawBitmap(toDraw, sx4 - BMP_PADDING * modX / 2, y2, null);

                toDraw = getPartFlapSkewedFrame(FLAP_W, FLAP_H, false, getCurrMinute(2), frame_mp2b, NUM_FRAMES);
                canvas.drawBitmap(toDraw, sx4 - BMP_PADDING * modX / 2, y2, null);

                if (frame_mp2b == NUM_FRAMES) {
                    frame_mp2b = -1;
                    go_mp2b = false;
                    // A minute ending in 0 also changes the tens. Its flip starts in this same
                    // draw, since onDraw calls drawPart1Minutes next.
                    if (mMinutes % 10 == 0)
                        go_mp1t = true;
                }
            }

            if (frame_mp2t >= 0 || frame_mp2b >= 0) {
                if ((mMinutes % 10) == 0) {
                    toDraw = getWholeFlap(FLAP_W, FLAP_H, getPrevMinute(1));
                    canvas.drawBitmap(toDraw, sx3, centerY - FLAP_H / 2 * modY, null);
                }
                if (mMinutes == 0) {
                    toDraw = getWholeFlap(FLAP_W, FLAP_H, getPrevHour(2));
                    canvas.drawBitmap(toDraw, sx2, centerY - FLAP_H / 2 * modY, null);

                    toDraw = getWholeFlap(FLAP_W, FLAP_H, getPrevHour(1));
                    canvas.drawBitmap(toDraw, sx1, centerY - FLAP_H / 2 * modY, null);
                }
            }
        }

        /**
         * Flips the minute tens at sx3, top half and then bottom, in the same way as the ones
         * digit. When the bottom ends at minute 0 it starts the hour ones flip, and until then
         * both hour digits keep the previous hour.
         */
        private void drawPart1Minutes(Canvas canvas, float sx1, float sx2, float sx3, float sx4, float y1, float y2) {
            Bitmap toDraw;
            if (go_mp1t || frame_mp1t >= 0) {
                frame_mp1t++;
                toDraw = getPartFlapSkewedFrame(FLAP_W, FLAP_H, true, getPrevMinute(1), frame_mp1t, NUM_FRAMES);
                canvas.drawBitmap(toDraw, sx3 - BMP_PADDING * modX / 2, y1, null);

                toDraw = getPartFlap(FLAP_W, FLAP_H, false, getPrevMinute(1));
                canvas.drawBitmap(toDraw, sx3 - BMP_PADDING * modX / 2, y2, null);

                if (frame_mp1t == NUM_FRAMES) {
                    frame_mp1t = -1;
                    go_mp1t = false;
                    go_mp1b = true;
                    frame_mp1b = -1;
                }
            }

            if ((go_mp1b) || frame_mp1b >= 0) {
                frame_mp1b++;
                toDraw = getPartFlap(FLAP_W, FLAP_H, false, getPrevMinute(1));
                canvas.drawBitmap(toDraw, sx3 - BMP_PADDING * modX / 2, y2, null);

                toDraw = getPartFlapSkewedFrame(FLAP_W, FLAP_H, false, getCurrMinute(1), frame_mp1b, NUM_FRAMES);
                canvas.drawBitmap(toDraw, sx3 - BMP_PADDING * modX / 2, y2, null);

                if (frame_mp1b == NUM_FRAMES) {
                    frame_mp1b = -1;
                    go_mp1b = false;
                    // Only minute 0 changes the hour; at minutes 10 to 50 the chain ends here.
                    if (mMinutes == 0) {
                        go_mp1t = false;
                        go_hp2t = true;
                    }
                }
            }

            if ((frame_mp1t >= 0 || frame_mp1b >= 0)) {
                if (mMinutes == 0) {
                    toDraw = getWholeFlap(FLAP_W, FLAP_H, getPrevHour(2));
                    canvas.drawBitmap(toDraw, sx2, centerY - FLAP_H / 2 * modY, null);

                    toDraw = getWholeFlap(FLAP_W, FLAP_H, getPrevHour(1));
                    canvas.drawBitmap(toDraw, sx1, centerY - FLAP_H / 2 * modY, null);
                }
            }
        }

        /**
         * Flips the hour ones at sx2 from getPrevHour(2) to getCurrHour(2), both shown through
         * toShownHour, then decides whether the hour tens flip follows.
         */
        private void drawPart2Hours(Canvas canvas, float sx1, float sx2, float sx3, float sx4, float y1, float y2) {
            Bitmap toDraw;
            if (go_hp2t || frame_hp2t >= 0) {
                frame_hp2t++;
                toDraw = getPartFlapSkewedFrame(FLAP_W, FLAP_H, true, getPrevHour(2), frame_hp2t, NUM_FRAMES);
                canvas.drawBitmap(toDraw, sx2 - BMP_PADDING * modX / 2, y1, null);

                toDraw = getPartFlap(FLAP_W, FLAP_H, false, getPrevHour(2));
                canvas.drawBitmap(toDraw, sx2 - BMP_PADDING * modX / 2, y2, null);

                if (frame_hp2t == NUM_FRAMES) {
                    frame_hp2t = -1;
                    go_hp2t = false;
                    go_hp2b = true;
                }
            }

            if ((go_hp2b) || frame_hp2b >= 0) {
                frame_hp2b++;
                toDraw = getPartFlap(FLAP_W, FLAP_H, false, getPrevHour(2));
                canvas.drawBitmap(toDraw, sx2 - BMP_PADDING * modX / 2, y2, null);

                toDraw = getPartFlapSkewedFrame(FLAP_W, FLAP_H, false, getCurrHour(2), frame_hp2b, NUM_FRAMES);
                canvas.drawBitmap(toDraw, sx2 - BMP_PADDING * modX / 2, y2, null);

                if (frame_hp2b == NUM_FRAMES) {
                    frame_hp2b = -1;
                    go_hp2b = false;
                    // The tens of the shown hour change at 10 and 20, at 0 in 24-hour mode, and at
                    // 1 in 12-hour mode (from 12 to 1). That is when the tens flip is chained. In
                    // 12-hour mode an hour of 0 shows 12, which has no tens change.
                    if ((toShownHour(mHour) % 10 == 0) || (toShownHour(mHour) == 1 && is12h())) {
                        Log.v(TAG, "HOUR " + mHour);
                        go_hp1t = true;
                        if (is12h() && mHour == 0)
                            go_hp1t = false;
                    }
                }
            }
            // While this flip runs, the tens flap keeps the previous hour's tens whenever they are
            // about to change: from 09 to 10 it shows 0 until the tens flip.
            if ((toShownHour(mHour) % 10 == 0) || (toShownHour(mHour) == 1 && is12h())) {
                toDraw = getWholeFlap(FLAP_W, FLAP_H, getPrevHour(1));
                canvas.drawBitmap(toDraw, sx1, centerY - FLAP_H / 2 * modY, null);
            }
        }

        /**
         * Last step of the chain: flips the hour tens at sx1 and starts nothing after it.
         */
        private void drawPart1Hours(Canvas canvas, float sx1, float sx2, float sx3, float sx4, float y1, float y2) {
            Bitmap toDraw;


            if (go_hp1t || frame_hp1t >= 0) {
                frame_hp1t++;
                toDraw = getPartFlapSkewedFrame(FLAP_W, FLAP_H, true, getPrevHour(1), frame_hp1t, NUM_FRAMES);
                canvas.drawBitmap(toDraw, sx1 - BMP_PADDING * modX / 2, y1, null);

                toDraw = getPartFlap(FLAP_W, FLAP_H, false, getPrevHour(1));
                canvas.drawBitmap(toDraw, sx1 - BMP_PADDING * modX / 2, y2, null);

                if (frame_hp1t == NUM_FRAMES) {
                    frame_hp1t = -1;
                    go_hp1t = false;
                    go_hp1b = true;
                }
            }

            if ((go_hp1b) || frame_hp1b >= 0) {
                frame_hp1b++;
                toDraw = getPartFlap(FLAP_W, FLAP_H, false, getPrevHour(1));
                canvas.drawBitmap(toDraw, sx1 - BMP_PADDING * modX / 2, y2, null);

                toDraw = getPartFlapSkewedFrame(FLAP_W, FLAP_H, false, getCurrHour(1), frame_hp1b, NUM_FRAMES);
                canvas.drawBitmap(toDraw, sx1 - BMP_PADDING * modX / 2, y2, null);

                if (frame_hp1b == NUM_FRAMES) {
                    frame_hp1b = -1;
                    go_hp1b = false;
                }
            }
        }

        final BroadcastReceiver gotBatteryChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing level or scale reads as -1. Levels above 100 are turned into a
                // percentage of the scale, and other values are used as a percentage directly.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                if (level > 100) {
                    // A level of 204 on a scale of 255 gives 80; the cast drops any fraction.
                    batteryPct = (int) (((float) level) * 100 / scale);
                } else {
                    batteryPct = level;
                }

                Log.v(TAG, "BAT = " + batteryPct + " " + level + " " + scale);
            }
        };


        private boolean is12h() {
            // Read from system settings on each call, so a change of the 12/24-hour setting shows
            // on the next draw.
            return !DateFormat.is24HourFormat(getApplicationContext());
        }

        /**
         * In 12-hour mode 0 and 12 show as 12, and 13 to 23 as 1 to 11; in 24-hour mode the hour
         * is returned as is.
         */
        private int toShownHour(int h) {
            int result = h;
            if (is12h() == true) {
                if (h == 12 || h == 0)
                    result = 12;
                else {
                    result = h % 12;
                }
            }
            return result;
        }

        private void setMColor(int col) {
            // Updates the static colour and the main paint; flaps drawn after this use it, and the
            // caller asks for the redraw.
            mColor = col;
            mMainPaint.setColor(mColor);
            Log.d(TAG, "COLOR: setMColor = " + col);
        }

        @Override  // GoogleApiClient.ConnectionCallbacks
        public void onConnected(Bundle connectionHint) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnected: " + connectionHint);
            }
            // Adds the listener for later changes, then reads the stored config once.
            Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
            updateConfigDataItemAndUiOnStartup();
        }

        @Override  // GoogleApiClient.ConnectionCallbacks
        public void onConnectionSuspended(int cause) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionSuspended: " + cause);
            }
        }

        @Override  // GoogleApiClient.OnConnectionFailedListener
        public void onConnectionFailed(ConnectionResult result) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionFailed: " + result);
            }
        }

        private void updateConfigDataItemAndUiOnStartup() {
            // Reads the stored config, fills in defaults for missing keys, passes the filled map
            // to WatchFaceUtil.putConfigDataItem and applies it to the face.
            WatchFaceUtil.fetchConfigDataMap(mGoogleApiClient,
                    new WatchFaceUtil.FetchConfigDataMapCallback() {
                        @Override
                        public void onConfigDataMapFetched(DataMap startupConfig) {
                            // If the DataItem hasn't been created yet or some keys are missing,
                            // use the default values.
                            setDefaultValuesForMissingConfigKeys(startupConfig);
                            WatchFaceUtil.putConfigDataItem(mGoogleApiClient, startupConfig);

                            updateUiForConfigDataMap(startupConfig);
                        }
                    }
            );
        }

        private void setDefaultValuesForMissingConfigKeys(DataMap config) {
            // Defaults: the lead colour from WatchFaceUtil, hotword indicator "top" and card form
            // "short".
            addIntKeyIfMissing(config, "LEAD_COLOR",
                    WatchFaceUtil.COLOR_VALUE_DEFAULT_AND_AMBIENT_DIGITS);
            addStringKeyIfMissing(config, "OKG_POS", "top");
            addStringKeyIfMissing(config, "CARD_FORM", "short");
        }

        private void addIntKeyIfMissing(DataMap config, String key, int color) {
            // Keys that exist keep their values; only missing keys get the given default.
            if (!config.containsKey(key)) {
                config.putInt(key, color);
            }
        }

        private void addStringKeyIfMissing(DataMap config, String key, String value) {
            if (!config.containsKey(key)) {
                config.putString(key, value);
            }
        }

        @Override  // DataListener
        public void onDataChanged(DataEventBuffer dataEvents) {
            for (DataEvent dataEvent : dataEvents) {
                // Only changed items at the flip config path are applied; other event types and
                // paths are skipped.
                if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                    continue;
                }

                DataItem dataItem = dataEvent.getDataItem();
                if (!dataItem.getUri().getPath().equals(
                        "/watch_face_config/flip")) {
                    continue;
                }

                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                DataMap config = dataMapItem.getDataMap();
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Config DataItem updated:" + config);
                }
                updateUiForConfigDataMap(config);
            }
        }


        private void updateUiForConfigDataMap(final DataMap config) {
            // Applies LEAD_COLOR, OKG_POS and CARD_FORM from the map and skips other keys; one
            // redraw follows if any of them was applied.
            boolean uiUpdated = false;
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }

                if (configKey.equals("LEAD_COLOR")) {
                    int color = config.getInt(configKey);
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Found watch face config key: " + configKey + " -> " + Integer.toHexString(color));
                    }
                    if (updateUiForKey(configKey, color)) {
                        uiUpdated = true;
                    }
                }

                if (configKey.equals("OKG_POS")) {
                    String okgPos = config.getString(configKey);
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Found watch face config key: " + configKey + " -> " + okgPos);
                    }
                    if (updateUiForKey(configKey, okgPos)) {
                        uiUpdated = true;
                    }
                }


                if (configKey.equals("CARD_FORM")) {
                    String cardPos = config.getString(configKey);
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Found watch face config key: " + configKey + " -> " + cardPos);
                    }
                    if (updateUiForKey(configKey, cardPos)) {
                        uiUpdated = true;
                    }
                }


            }
            if (uiUpdated) {
                invalidate();
            }
        }

        private boolean updateUiForKey(String configKey, int color) {
            boolean result = false;
            // The int overload handles only LEAD_COLOR; any other key logs a warning and returns
            // false.
            if (configKey.equals("LEAD_COLOR")) {
                result = true;
                setMColor(color);
            } else {
                Log.w(TAG, "Ignoring unknown config key: " + configKey);
            }
            return result;
        }


        private boolean updateUiForKey(String configKey, String pos) {
            // Each string key rebuilds and sets the whole style, so a map that holds both keys
            // sets it twice.
            if (configKey.equals("OKG_POS")) {
                mOkGoogle = pos;
                setWatchFaceConfig();
            } else if (configKey.equals("CARD_FORM")) {
                mCards = pos;
                setWatchFaceConfig();
            } else {
                Log.w(TAG, "Ignoring unknown config key: " + configKey);
                return false;
            }
            return true;
        }

        private void setWatchFaceConfig() {
            // Built again from mOkGoogle and mCards on each call, so both values always apply
            // together. System UI time is off since the face draws its own digits.
            wb = new WatchFaceStyle.Builder(FlipClockWatchFaceServiceOrg.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setViewProtection(WatchFaceStyle.PROTECT_HOTWORD_INDICATOR);

            // Known OKG_POS values set the hotword indicator gravity; any other value falls back
            // to top centre.
            if ("top".equals(mOkGoogle)) {
                wb.setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else if ("middle".equals(mOkGoogle)) {
                wb.setHotwordIndicatorGravity(Gravity.CENTER);
            } else if ("center".equals(mOkGoogle)) {
                wb.setHotwordIndicatorGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            } else {
                wb.setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }

            // "standard" gives variable card peek; any other value gives short.
            if ("short".equals(mCards)) {
                wb.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT);
            } else if ("standard".equals(mCards)) {
                wb.setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE);
            } else {
                wb.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT);

            }

            setWatchFaceStyle(wb.build());
        }

    }
}
