/*
 * Tests the watch face engine, its config sync and pings to the phone, the earlier face's ambient
 * thread, icon layout, the data-layer listener, the config activity and date tags, all under
 * Robolectric. Each test runs in the UTC time zone and sets the wall clock itself, so the digits
 * drawn and the flip timing follow only from the times given. showFace builds the service and
 * engine on a 320x320 bitmap holder with round insets, makes it visible and lets it draw.
 * Assertions then read engine fields directly or count near-white pixels in flap rectangles.
 * putConfig writes a DataMap through WatchFaceUtil and settles, so the face has applied it before
 * the next check.
 */
package com.veldefen.flipclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.wearable.watchface.BitmapSurfaceHolder;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The watch side: the face, its settings and pings, its settings listener and config activity. */
@RunWith(RobolectricTestRunner.class)
public class WatchSideTest {
    private AndroidHost host;
    private FlipClockWatchFaceService face;
    private CanvasWatchFaceService.Engine engine;
    private BitmapSurfaceHolder holder;

    @Before
    public void setUp() {
        // With UTC as the default zone, the times written with a trailing Z are also the face's
        // local hour and minute.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        host = new AndroidHost();
    }

    private void showFace(String utcTime) {
        // Under Robolectric this sets the wall clock that the face reads for its hour and minute.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-12T" + utcTime + "Z").toEpochMilli());
        face = Robolectric.buildService(FlipClockWatchFaceService.class).create().get();
        engine = ((CanvasWatchFaceService) face).onCreateEngine();
        // A bitmap-backed surface lets tests read back the drawn pixels; the round insets select
        // the round layout.
        holder = new BitmapSurfaceHolder(320, 320);
        engine.onCreate(holder);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onVisibilityChanged(true);
        // 100 ms gives the face time to draw its first frame.
        host.advance(Duration.ofMillis(100));
    }

    /** Lets the flaps rest for 5 s, then the minute tick comes at the given UTC time. */
    private void tickAfterRest(String utcTime) {
        // The 5 s rest lets running flaps finish, so the flip flags checked afterwards come from
        // this tick alone; 200 ms after the tick lets the new flips start.
        host.advance(Duration.ofSeconds(5));
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-12T" + utcTime + "Z").toEpochMilli());
        engine.onTimeTick();
        host.advance(Duration.ofMillis(200));
    }

    private void putConfig(Object... keysAndValues) {
        DataMap config = new DataMap();
        // Arguments alternate key and value; any value that is not a Boolean or Integer is cast to
        // String.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                config.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                config.putInt(key, (Integer) value);
            } else {
                config.putString(key, (String) value);
            }
        }
        WatchFaceUtil.putConfigDataItem(host.client, config);
        host.settle();
    }

    private int brightPixels(int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                int pixel = holder.getBitmap().getPixel(x, y);
                // Near-white means all three channels above 200; the rectangle is half-open, right
                // and bottom excluded.
                if (Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void faceDrawsTheTimeAndFlipsWhenTheMinuteChanges() {
        showFace("10:59:58");
        assertEquals(10, face.mHour);
        assertEquals(59, face.mMinutes);
        // Four flaps, 67 px wide, with left edges at 17, 88, 165 and 236 and spanning y 94 to 226;
        // over 100 near-white pixels in each means a digit is drawn there.
        for (int flapLeft : new int[] {17, 88, 165, 236}) {
            assertTrue(brightPixels(flapLeft, 94, flapLeft + 67, 226) > 100);
        }

        // 2.1 s after 10:59:58 the clock reads 11:00, so the minutes-ones flap is turning.
        host.advance(Duration.ofMillis(2100));
        assertEquals(11, face.mHour);
        assertEquals(0, face.mMinutes);
        assertTrue(face.go_mp2t || face.go_mp2b);

        // Waits at most 80 steps of 100 ms, 8 s, for every flap flag to clear.
        for (int i = 0; i < 80 && (face.go_mp2t || face.go_mp2b || face.go_mp1t || face.go_mp1b || face.go_hp2t || face.go_hp2b); i++) {
            host.advance(Duration.ofMillis(100));
        }
        assertFalse(face.go_mp2t || face.go_mp2b || face.go_mp1t || face.go_mp1b || face.go_hp2t || face.go_hp2b);
        // At rest the face redraws once a minute, not in a loop while its wake lock is let go.
        long frames = face.mFlips;
        host.advance(Duration.ofSeconds(2));
        assertTrue("frames drawn at rest: " + (face.mFlips - frames), face.mFlips - frames <= 2);
    }

    @Test
    public void sequentialFlapsWaitAtMinuteZeroWhileConcurrentOnesTurnTogether() {
        showFace("10:59:50");
        // 10.2 s after 10:59:50 is just past 11:00; in sequential mode only the minutes-ones flap
        // has started, though the minutes-tens and hour flaps change too.
        host.advance(Duration.ofMillis(10200));
        assertTrue(face.go_mp2t || face.go_mp2b);
        assertFalse(face.go_mp1t || face.go_hp2t);

        // In concurrent mode at 12:00 the minutes-tens and hours-ones flaps start with the
        // minutes-ones one.
        putConfig("flip_conc_flaps", true);
        tickAfterRest("12:00:00");
        assertTrue(face.go_mp2t || face.go_mp2b);
        assertTrue(face.go_mp1t && face.go_hp2t);

        // 12-hour mode: 10 PM turns the tens-hour flap (09 to 10), 8 PM does not (07 to 08).
        tickAfterRest("20:00:00");
        assertTrue(face.go_hp2t && !face.go_hp1t);
        tickAfterRest("22:00:00");
        assertTrue(face.go_hp2t && face.go_hp1t);
    }

    @Test
    public void hiddenLeadingZeroShowsAmPmIn12HourModeAndNothingIn24() {
        // 24-hour format is set before the face is built; at 09:15 the first flap shows a leading
        // zero.
        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "24");
        showFace("09:15:30");
        host.advance(Duration.ofSeconds(3));
        int zeroShown = brightPixels(17, 94, 84, 226);
        assertTrue(zeroShown > 300);

        // With the leading zero hidden in 24-hour mode, the first flap stays blank.
        putConfig("flip_isleadzero", false);
        host.advance(Duration.ofSeconds(2));
        assertEquals(0, brightPixels(17, 94, 84, 226));

        Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "12");
        // After switching to 12-hour mode, invalidate forces a redraw; the first flap now shows
        // AM/PM text in its upper part only, with fewer bright pixels than the full zero.
        engine.invalidate();
        host.advance(Duration.ofSeconds(2));
        int upper = brightPixels(17, 94, 84, 160);
        assertTrue(upper > 20 && upper < zeroShown);
        assertEquals(0, brightPixels(17, 160, 84, 226));
    }

    @Test
    public void settingsOnConnectFillMissingKeysWriteThemBackAndApply() {
        // Only the upper line is stored before connecting; on connect the missing keys get their
        // defaults and are written back.
        putConfig("SHOW_TEXTS_U", "phone battery");
        showFace("12:00:10");

        DataMap stored = host.watchConfig();
        assertEquals("phone battery", stored.getString("SHOW_TEXTS_U"));
        assertEquals("both batteries", stored.getString("SHOW_TEXTS_L"));
        assertEquals("standard", stored.getString("SPEED"));
        assertTrue(stored.getBoolean("flip_isleadzero"));
        // phone battery selects index 2, and the default both batteries selects 3.
        assertEquals(2, face.shownTextsU);
        assertEquals(3, face.shownTextsL);

        putConfig("SHOW_TEXTS_L", "weather");
        // A later change to the lower line leaves the upper one as it was.
        assertEquals(4, face.shownTextsL);
        assertEquals(2, face.shownTextsU);

        // A preset is completed with the defaults: what it leaves out goes back to its default.
        putConfig("IS_FROM_PRESET", true, "SHOW_TEXTS_L", "custom text");
        // custom text selects 5, and the upper line, left out of the preset, returns to index 0.
        assertEquals(5, face.shownTextsL);
        assertEquals(0, face.shownTextsU);
    }

    @Test
    public void showTextsNamesSelectTheLinesAndUnknownNamesKeepThem() {
        showFace("12:00:10");
        // battery is an alias of watch battery; no such line follows batteries and weather, so it
        // keeps the previous 7; disabled gives -1.
        String[] names = {"date", "watch battery", "battery", "phone battery", "both batteries", "weather",
                "custom text", "date and weather", "batteries and weather", "no such line", "disabled"};
        int[] shown = {0, 1, 1, 2, 3, 4, 5, 6, 7, 7, -1};
        for (int i = 0; i < names.length; i++) {
            putConfig("SHOW_TEXTS_U", names[i], "SHOW_TEXTS_L", names[i]);
            host.advance(Duration.ofMillis(100));
            assertEquals(names[i], shown[i], face.shownTextsU);
            assertEquals(names[i], shown[i], face.shownTextsL);
        }
    }

    @Test
    public void customTextShowsTheTimeAndTheWatchBattery() {
        // A sticky battery broadcast of 64 of 100 supplies the watch battery for the BAT tag.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 64).putExtra("scale", 100));
        showFace("12:34:10");
        // Tags in angle brackets are replaced: HH:mm by the time and BAT by the battery percent.
        putConfig("SHOW_TEXTS_U", "custom text", "VAL_TEXTS_U", "<HH:mm> <BAT>%");
        host.advance(Duration.ofSeconds(1));
        assertEquals(5, face.shownTextsU);
        assertEquals("12:34 64%", face.textUpperShow);

        // A tag with a bracket is replaced as plain text.
        putConfig("VAL_TEXTS_U", "<HH:mm> <:)>");
        host.advance(Duration.ofSeconds(1));
        assertEquals("12:34 :)", face.textUpperShow);
    }

    @Test
    public void tintDrawsTheDarkenedBackgroundAndAmbientBlackAndWhiteDrawsBlackFlaps() {
        showFace("12:00:10");
        host.advance(Duration.ofSeconds(3));
        // By default the centre pixel is black; flapGray is sampled on a flap before any change.
        assertEquals(Color.BLACK, holder.getBitmap().getPixel(160, 120));
        int flapGray = holder.getBitmap().getPixel(50, 100);

        int background = Color.rgb(40, 80, 200);
        putConfig("LEAD_COLOR_BG", background, "flip_tint", true);
        host.advance(Duration.ofSeconds(1));
        // With tint on, the background pixel equals WatchFaceUtil.darken of the chosen color.
        assertEquals(WatchFaceUtil.darken(background), holder.getBitmap().getPixel(160, 120));

        putConfig("flip_tint", false, "DIM_MODE", "black and white");
        // In ambient mode with black and white dimming, the flap pixel sampled earlier turns
        // black.
        engine.onAmbientModeChanged(true);
        host.advance(Duration.ofSeconds(1));
        assertEquals(Color.BLACK, holder.getBitmap().getPixel(50, 100));
        assertTrue(flapGray != Color.BLACK);
    }

    @Test
    public void storedWorldNameShowsItsPicture() {
        showFace("12:00:10");
        // The world name is stored first, then the broadcast makes the face reload its picture;
        // one pixel near the bottom of the face must equal one pixel of the moon picture.
        host.app.getSharedPreferences("flipFacePrefs", Context.MODE_PRIVATE).edit().putString("littleWorld", "moon").commit();
        host.app.sendBroadcast(new Intent("com.veldefen.flip.img_received"));
        host.advance(Duration.ofSeconds(1));
        Bitmap moon = BitmapFactory.decodeResource(host.app.getResources(), R.drawable.flat_tire_world_moon);
        assertEquals(moon.getPixel(60, 50), holder.getBitmap().getPixel(160, 310));
    }

    @Test
    public void facePingsTheCompanionOnConnectAndUnregistersWhenDestroyed() {
        // The first connect starts BatteryService, records the ping and asks for weather even at 4
        // in the morning.
        showFace("04:00:10"); // the first connect asks for the weather at any hour
        assertNotNull(host.service(BatteryService.class));
        assertTrue(Tools.isPingReceived(host.app));
        assertNotNull(host.service(WeatherServiceStart.class));

        // Destroying the engine stops BatteryService, and 6 s later SendUnregisterService is not
        // running.
        engine.onDestroy();
        host.settle();
        assertNull(host.service(BatteryService.class));
        host.advance(Duration.ofSeconds(6));
        assertNull(host.service(SendUnregisterService.class));
    }

    @Test // on a face larger than 320, the temperature stays beside its weather icon
    public void weatherTemperatureStaysBesideItsIconOnALargerFace() {
        List<Float> textY = new ArrayList<>();
        List<RectF> iconRects = new ArrayList<>();
        // The canvas subclass draws nothing for these calls; it records the text baseline y and
        // each bitmap's destination rectangle.
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                textY.add(y);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                iconRects.add(new RectF(dst));
            }
        };
        IconObject icon = new IconObject(host.app);
        // Offset and bounds lay the icon out for a 640 px face, with the temperature shown.
        icon.setyOffset(218);
        icon.setBounds(640, 640);
        icon.setIsTemp(true);
        icon.setmTemp(280f);
        icon.setCanvas(canvas);
        icon.drawIcon(new Rect(0, 0, 640, 640));
        // The first text baseline must fall strictly between the top and bottom of the first icon
        // rectangle.
        assertTrue(textY + " beside " + iconRects, iconRects.get(0).top < textY.get(0) && textY.get(0) < iconRects.get(0).bottom);
    }

    @Test // the earlier face: muted before its first draw, then ambient at second 57 of a minute
    public void earlierFaceTakesMuteBeforeItsFirstDrawAndEndsItsAmbientThread() throws Exception {
        // At second 57 the ambient burst starts; the mute filter is set before the face is visible
        // and has drawn.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-12T12:00:57Z").toEpochMilli());
        CanvasWatchFaceService.Engine org = Robolectric.buildService(FlipClockWatchFaceServiceOrg.class).create().get().onCreateEngine();
        org.onCreate(new BitmapSurfaceHolder(320, 320));
        org.onInterruptionFilterChanged(CanvasWatchFaceService.INTERRUPTION_FILTER_NONE);
        org.onVisibilityChanged(true);
        org.onAmbientModeChanged(true);
        assertEquals(1, ambientFrameThreads(1));
        // The burst ends by the clock, also when the minute turns and no frame was drawn.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-12T12:01:05Z").toEpochMilli());
        // The clock is past the minute with no frame drawn, and the thread count polls down to
        // zero.
        assertEquals(0, ambientFrameThreads(0));
        org.onDestroy();
    }

    /** The earlier face's running frame threads, once they number as expected or 2 s have passed. */
    private static int ambientFrameThreads(int expected) throws InterruptedException {
        int count = 0;
        // Polls up to 40 times at 50 ms, 2 s, and returns the last count, which may still differ
        // from the expected one.
        for (int i = 0; i < 40 && (count = countAmbientFrameThreads()) != expected; i++) {
            Thread.sleep(50);
        }
        return count;
    }

    private static int countAmbientFrameThreads() {
        int count = 0;
        // Scans every live thread's stack; the break counts a thread once however many matching
        // frames it has.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("$ChangesThread")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void listenerMergesMessagesIntoTheConfigAndStoresWorlds() throws Exception {
        // SPEED is stored first so the message can be seen merging TEXT_COLOR without dropping it.
        putConfig("SPEED", "fast");
        DataMap message = new DataMap();
        message.putInt("TEXT_COLOR", Color.GREEN);
        Wearable.MessageApi.sendMessage(host.client, "local-flip-node", "/watch_face_config/flip", message.toByteArray());
        host.settle();
        assertEquals(Color.GREEN, host.watchConfig().getInt("TEXT_COLOR"));
        assertEquals("fast", host.watchConfig().getString("SPEED"));

        // A world name in a data item on this path is stored as littleWorld and announced with the
        // img_received broadcast.
        PutDataMapRequest world = PutDataMapRequest.create("/watch_face_img/Flip");
        world.getDataMap().putString("flip_lw_ic_v21", "paris");
        Wearable.DataApi.putDataItem(host.client, world.asPutDataRequest());
        host.settle();
        assertEquals("paris", host.app.getSharedPreferences("flipFacePrefs", Context.MODE_PRIVATE).getString("littleWorld", ""));
        assertEquals("com.veldefen.flip.img_received", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A 40x20 PNG sent as an asset is written to ftlw_flip.jpg in external storage, followed
        // by a second broadcast.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        PutDataMapRequest image = PutDataMapRequest.create("/watch_face_img/Flip");
        image.getDataMap().putAsset("flip_key_img_world_v2", Asset.createFromBytes(png.toByteArray()));
        Wearable.DataApi.putDataItem(host.client, image.asPutDataRequest());
        host.settle();
        File written = new File(Environment.getExternalStorageDirectory(), "ftlw_flip.jpg");
        // The listener writes the image on its own thread; the main looper keeps running meanwhile.
        for (int i = 0; i < 400 && shadowOf(host.app).getBroadcastIntents().size() < 2; i++) {
            Thread.sleep(50);
            host.settle();
        }
        assertEquals(2, shadowOf(host.app).getBroadcastIntents().size());
        // A decoded width of 40 shows the written file holds the sent image.
        assertEquals(40, BitmapFactory.decodeFile(written.getPath()).getWidth());
    }

    @Test
    public void configActivityIsRegisteredForItsActionAndOpensItsLayout() {
        // Resolution must find the activity for this action together with the wearable
        // configuration category.
        ResolveInfo info = host.app.getPackageManager().resolveActivity(new Intent("com.veldefen.flipclock.CONFIG_FLIP")
                .addCategory("com.google.android.wearable.watchface.category.WEARABLE_CONFIGURATION"), 0);
        assertEquals(FlipClockWatchFaceWearableConfigActivity.class.getName(), info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(FlipClockWatchFaceWearableConfigActivity.class).setup().get();
        // After setup the content root has children, so the layout was inflated.
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
    }

    @Test
    public void dateTagsFollowThePatternAndLeavePlaceholders() {
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-12T09:05:07Z").toEpochMilli());
        // With the second argument true, HH:mm, MMM and ss follow the pattern.
        assertEquals("09:05", WatchFaceUtil.getDateString("HH:mm", true, false));
        assertEquals("Dec", WatchFaceUtil.getDateString("MMM", true, false));
        assertEquals("07", WatchFaceUtil.getDateString("ss", true, false));
        // With the third argument true, seconds become empty while minutes remain.
        assertEquals("", WatchFaceUtil.getDateString("ss", true, true));
        assertEquals("05", WatchFaceUtil.getDateString("mm", true, true));
        // Tags that are not date patterns come back wrapped in angle brackets.
        assertEquals("<BAT>", WatchFaceUtil.getDateString("BAT", true, false));
        assertEquals("<condsh>", WatchFaceUtil.getDateString("condsh", true, false));
        assertEquals("<Y>", WatchFaceUtil.getDateString("Y", true, false));
        assertEquals("<qq>", WatchFaceUtil.getDateString("qq", true, false));
        Locale.setDefault(Locale.GERMAN);
        // Under a German default locale, false gives the German month abbreviation, while true
        // still gives the English one.
        assertEquals("Dez", WatchFaceUtil.getDateString("MMM", false, false));
        assertEquals("Dec", WatchFaceUtil.getDateString("MMM", true, false));
        // The default locale is set to US afterwards, so later tests do not run under German.
        Locale.setDefault(Locale.US);
    }
}
