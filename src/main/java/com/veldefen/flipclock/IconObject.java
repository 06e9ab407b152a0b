/*
 * Draws a weather icon, optionally with a temperature beside it, onto a canvas the caller
 * supplies. Callers push state through setters (canvas, bounds, weather code, temperature, sunrise
 * and sunset, colours and mode flags), then call drawIcon. drawIcon picks a day or night drawable
 * by comparing the current time with the sunrise-to-sunset window and takes paint colour and alpha
 * from the ambient and power-saving flags. It places everything on a 320-unit layout that is
 * scaled by the bounds. getTextiWidth measures the same icon-plus-temperature width without
 * drawing, and the frame-based DrawableObject render methods draw nothing.
 */
package com.veldefen.flipclock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Draws icon
 */

public class IconObject implements DrawableObject {
    public static final String TAG = "MinimalWatchFaceService";

    /**
     * This is the foreground colour outside ambient black-and-white dimming, and it also tints the
     * icon through a LightingColorFilter.
     */
    private int color = Color.WHITE;
    private int bgColor = Color.BLACK;
    private int width = 200; // modyfied by bounds
    /**
     * Unscaled height in 320-unit coordinates, which setWidth multiplies by modY.
     */
    private int orgHeigth = 100;
    private int heigth = 100; // modyfied by bounds
    private int colorLowBit = Color.WHITE;
    private String font = "fonts/Lato-Regular.ttf";
    private int fontSize = 22;
    private Bitmap tmpBitmap;
    private Bitmap output;
    private Context context;
    private int currentFrame;
    private boolean isStatic;
    private int steps = 10;
    /**
     * Alpha used in ambient mode; ambientAlphaMore replaces it when isMoreVisTextInDim is set, and
     * standardAlpha applies outside ambient mode.
     */
    private int ambientAlpha = 130;
    private int ambientAlphaMore = 220;
    private int standardAlpha = 255;
    private int xCoord = 0;
    private int yCoord;
    private int yOffset;
    /**
     * The base offset from setyOffset; drawIcon rebuilds yOffset from it on every call, so the
     * 12-hour shift is never applied twice.
     */
    private int yOffsetOrg;
    private int yBounds = 320; // org 320
    private int xBounds = 320; // org 320
    /**
     * Scale from the 320-unit layout to pixels; for example, a 454-pixel edge gives 454 / 320 =
     * 1.41875.
     */
    private float modX = 1;
    private float modY = 1;
    /**
     * Only whether this is empty matters here: a non-empty value shrinks and lowers the icon in
     * drawIcon.
     */
    private String littleWorld = "";
    private String mText = "minimal&elegant W:<BAT>% P:<BATP>%";
    private String mTextTop = "<MMM dd ccc>";
    private String mTextShow = "";
    private String mTextTopShow = "";
    private String prefsText = "minimal&elegant";
    private boolean isShowDay = true;
    private boolean isUppercase = true;
    private boolean isUppercaseTop = true;
    private ArrayList<String> dateTagsArray;
    private boolean isEnglish = false;
    private int watchBattery = 50;
    private int phoneBattery = 49;
    private boolean isChangeFun = true;
    private boolean isChangeFunTop = true;
    private boolean isForceReraw;
    private boolean isAmbientMode;
    private boolean isSuperSaveMode;
    private boolean showAMPM;
    private Paint paint;
    private int currentHour;
    private boolean is12h;
    private Canvas canvas;
    private boolean isMoreVisTextInDim;
    private boolean isTemp = false;
    private boolean isCelsius = false;
    private Typeface tf;
    /**
     * Horizontal shift in layout units, added to both icon and temperature before scaling by modX.
     */
    private int xo = 0;
    private int currentMinute;
    private boolean isBWDim;
    String mLoc = "";
    String mWeather  = "";
    String mWeatherShort = "";
    /**
     * Temperature in kelvin; a value of 0 or below means no temperature is drawn.
     */
    float mTemp = 0;

    //CONST
    private final static String CELS = "\u2103";
    private final static String FAHR = "\u2109";
    private final static String DEGREE = "";

    //sunrise sunset
    private long sunrise, sunset;

    /**
     * changeFonts runs before paint exists, which is why it checks for null; the typeface is then
     * set on the new paint here, and the icon tables are filled up front.
     */
    public IconObject (Context c){
        context = c;
        changeFonts(font);
        paint = new Paint();
        paint.setTypeface(tf);
        WatchFaceUtil.initIcons();
    }

    /**
     * This must be called before drawIcon, which draws straight onto this canvas.
     */
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public boolean isCanvasNull(){
        return (canvas == null);
    }

    public void setXo(int xo) {
        this.xo = xo;
    }

    /**
     * Sets both the bottom-text and top-text flags to the same value.
     */
    public void setChangeFun(boolean changeFun) {
        isChangeFun = changeFun;
        isChangeFunTop = changeFun;
    }

    public void setLittleWorld(String litlleWorld) {
        this.littleWorld = litlleWorld;
    }

    public void setIsMoreVisTextInDim(boolean moreVisTextInDim) {
        isMoreVisTextInDim = moreVisTextInDim;
    }

    public void setCurrentHour(int currentHour) {
        this.currentHour = currentHour;
    }

    public void setIsTemp(boolean temp) {
        isTemp = temp;
    }

    public void setIsCelsius(boolean celsius) {
        isCelsius = celsius;
    }

    public void setSunset(long sunset) {
        this.sunset = sunset;
    }

    public void setSunrise(long sunrise) {
        this.sunrise = sunrise;
    }

    public void setEnglish(boolean english) {
        isEnglish = english;
    }

    public void setmLoc(String mLoc) {
        this.mLoc = mLoc;
    }

    public void setmWeatherShort(String mWeatherShort) {
        this.mWeatherShort = mWeatherShort;
    }

    public void setmWeather(String mWeather) {
        this.mWeather = mWeather;
    }

    public void setmTemp(float mTemp) {
        this.mTemp = mTemp;
    }

    public void setWatchBattery(int watchBattery) {
        this.watchBattery = watchBattery;
    }

    public void setUppercase(boolean uppercase) {
        isUppercase = uppercase;
    }

    public void setUppercaseTop(boolean uppercaseTop) {
        isUppercaseTop = uppercaseTop;
    }

    public void setPhoneBattery(int phoneBattery) {
        this.phoneBattery = phoneBattery;
    }

    public void setShowDay(boolean showDay) {
        isShowDay = showDay;
    }

    public void setmTextTop(String mText) {
        this.mTextTop = mText;
    }

    public void setmText(String mText) {
        this.mText = mText;
    }

    @Override
    public Bitmap getBitmap(int currentFrame, boolean isStatic) {
        return null;
    }

    @Override
    public void drawBitmap(int currentFrame, boolean isStatic) {
    }

    /**
     * Reloads the typeface from the app assets on every call and applies it to the paint once the
     * paint exists.
     */
    @Override
    public void changeFonts(String font) {
        this.font = font;
        tf = Typeface.createFromAsset(context.getAssets(), font);

        if(paint != null)
            paint.setTypeface(tf);
    }

    @Override
    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
        this.yOffsetOrg = yOffset;
    }

    /**
     * drawIcon and getTextiWidth rebuild yOffset from yOffsetOrg, so an adjustment made here only
     * lasts until the next call to either.
     */
    public void modifyyOffset(int yOffset) {
        this.yOffset += yOffset;
    }

    @Override
    public void setBWDim(boolean BWDim) {
        isBWDim = BWDim;
    }

    @Override
    public void setBounds(int width, int heigth) {
        setxBounds(width);
        setyBounds(heigth);
    }

    public void setxBounds(int width) {
        this.xBounds = width;
        // scale relative to 320 coords
        modX = width / 320f;
    }

    public void setyBounds(int heigth) {
        this.yBounds = heigth;
        // scale relative to 320 coords
        modY = heigth / 320f;
        // For example, height 320 with offset 40 gives yCoord 200; later changes to yOffset only
        // move it when setyBounds runs again.
        yCoord =  heigth / 2 + yOffset;
    }


    @Override
    public void setxCoord(int xCoord) {
        this.xCoord = xCoord;
    }

    @Override
    public void setyCoord(int yCorod) {
        this.yCoord = yCorod;
    }

    public int getxCoord() {
        return xCoord;
    }

    public int getyCoord() {
        return yCoord;
    }

    public void setCurrentMinute(int currentMinute) {
        this.currentMinute = currentMinute;
    }

    @Override
    public void setDimensions(int width, int heigth) {
        this.width = width;
        this.heigth = heigth;
    }

    public void setIsAmbientMode(boolean isAmbientMode){
        this.isAmbientMode = isAmbientMode;
    }

    public void setColorLowBit(int colorLowBit) {
        this.colorLowBit = colorLowBit;
    }

    public void setSuperSaveMode(boolean isSuperSaveMode) {
        this.isSuperSaveMode = isSuperSaveMode;
    }

    public void setIsStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    @Override
    public void setSteps(int steps) {
        this.steps = steps;
    }

    @Override
    public void setAmbientAlpha(int ambientAlpha) {
        this.ambientAlpha = ambientAlpha;
    }

    public void setIs12h(boolean is12h) {
        this.is12h = is12h;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
        // The height ignores the argument and is rebuilt as orgHeigth times modY, so setyBounds
        // must run first to set the scale; for example, modY 1.5 gives 150.
        this.heigth = (int) (orgHeigth * modY);
    }

    @Override
    public void setForceRedraw(boolean forceRedraw) {
        this.isForceReraw = forceRedraw;
    }

    public void setHeigth(int heigth) {
        this.heigth = heigth;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        this.isForceReraw = true;
    }

    public void setShowAMPM(boolean showAMPM) {
        this.showAMPM = showAMPM;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Width and height are taken from the bounds on each call, overriding whatever setDimensions
     * stored.
     */
    public void drawIcon(Rect bounds) {
        width = bounds.width();
        heigth = bounds.height();

        // In 12-hour mode without an AM/PM label, the icon moves up 10 units.
        if(is12h == true && showAMPM == false) yOffset = yOffsetOrg-10;
        else yOffset = yOffsetOrg;

        //calc utc day/night
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));

        TimeZone tzLocal = TimeZone.getDefault();
        TimeZone tzUTC = TimeZone.getTimeZone("UTC");
        // With UTC as the source zone the result is simply the local offset, for example
        // +7,200,000 ms for UTC+2 or -18,000,000 ms for UTC-5.
        long timeDiff = getTimeZoneOffset(c.getTimeInMillis(), tzUTC, tzLocal);

        int hh = c.get(Calendar.HOUR);
        int mm = c.get(Calendar.MINUTE);
        // The offset is split into whole hours and leftover minutes; for UTC+5:30, 19,800,000 ms
        // gives diffHour 5 and diffMin 330 % 60 = 30.
        int diffHour = (int)(timeDiff / (1000*60*60));
        int diffMin = (int)(timeDiff / (1000*60)) % 60;
        // Calendar is lenient by default, so a negative hour or minute rolls back into the
        // previous hour or day instead of throwing.
        c.set(Calendar.HOUR, hh - (diffHour));
        c.set(Calendar.MINUTE, mm - (diffMin));

        Calendar sunRiseC = Calendar.getInstance();
        // Sunrise and sunset are shifted by the same local offset as the current time, so all
        // three are compared in one frame.
        sunRiseC.setTimeInMillis(sunrise - ((diffHour * 60 * 60 * 1000) + (diffMin * 60 * 1000)));
        sunRiseC.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar sunSetC = Calendar.getInstance();
        float extendDay = 0.5f;
        // extendDay keeps day icons for 30 minutes after sunset.
        sunSetC.setTimeInMillis(sunset - ((diffHour * 60 * 60 * 1000) + (diffMin * 60 * 1000)) + (long)(extendDay * 60 * 60 * 1000));
        sunSetC.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Both ends count as day, so the exact sunrise instant and the extended sunset instant
        // still give day icons.
        boolean isDay = !(c.compareTo(sunRiseC) < 0 || c.compareTo(sunSetC) > 0);

        //load icon
        int idRid = R.drawable.w00;

        // Refills the icon tables if either is missing or empty before looking up.
        if(WatchFaceUtil.mNightIcons == null || WatchFaceUtil.mDayIcons == null ||
                WatchFaceUtil.mNightIcons.size() == 0 || WatchFaceUtil.mDayIcons.size() == 0)
            WatchFaceUtil.initIcons();

        // A null weather code skips the lookup and keeps w00; lowercasing with Locale.ENGLISH
        // keeps keys the same whatever the device locale.
        if(mWeatherShort != null)
            try {
                if(isDay)
                    idRid = WatchFaceUtil.mDayIcons.get(mWeatherShort.toLowerCase(Locale.ENGLISH));
                else
                    idRid = WatchFaceUtil.mNightIcons.get(mWeatherShort.toLowerCase(Locale.ENGLISH));
            } catch (Exception e) {
                // Any exception from the lookup is logged, and idRid keeps the w00 default.
                Log.e(TAG, "getIcons: " + e.getMessage() + "WatchFaceUtil.mDayIcons=" + WatchFaceUtil.mDayIcons.size());
            }

        //paint icon on canvas
        //setting colors
        paint.setColorFilter(null);

        // Power-saving mode uses colorLowBit unless ambient black-and-white dimming forces white;
        // otherwise white is used only in ambient mode with BWDim set.
        if(isSuperSaveMode) paint.setColor(isAmbientMode && isBWDim ? Color.WHITE : colorLowBit);
        else paint.setColor(isAmbientMode ? isBWDim ? Color.WHITE : color : color);
        // Ambient mode uses 130, or 220 when more visible text is requested; interactive mode is
        // fully opaque at 255.
        if(isAmbientMode) paint.setAlpha(isMoreVisTextInDim ? ambientAlphaMore : ambientAlpha);
        else paint.setAlpha(standardAlpha);

        // Anti-aliasing is off only when power-saving and ambient mode are both on.
        if(isSuperSaveMode && isAmbientMode) paint.setAntiAlias(false);
        else paint.setAntiAlias(true);

        // The font size scales with height; for example, 22 at modY 1.41875 is about 31.2 pixels.
        paint.setTextSize(fontSize * modY);
        // The multiply colour tints the icon, so each channel of a white pixel becomes the
        // matching channel of the chosen colour while black stays black; the add value of 1 only
        // adds 1 to blue.
        ColorFilter cf = new LightingColorFilter(isAmbientMode ? isBWDim ? Color.WHITE : color : color, 1);
        // The drawable is decoded again on every call.
        Bitmap weatherIcon = BitmapFactory.decodeResource(context.getResources(), idRid);
        Rect rectIconWSrc = new Rect();
        rectIconWSrc.set(0, 0, weatherIcon.getWidth(), weatherIcon.getHeight());
        RectF rectIconWDst = new RectF();
        // Icon width in layout units: 70 at modY 1, and about 99 at 1.41875.
        int wIW = (int)(70 * modY);
        // A non-empty littleWorld insets the icon by 10 units on each side and moves it down 2.
        int wMd = "".equals(littleWorld) ? 0 : (int)(10 * modY);
        int wmdy = "".equals(littleWorld) ? 0 : (int)(2 * modY);
        // Centres the icon horizontally; for width 320 and wIW 70, sx = 163 - 35 = 128.
        int sx = ((width/2 + 3) - wIW/2);
        int sy = yOffset + 20;
        int xdOffset = 0;
        int txOffset = 0;

        if(isTemp && mTemp > 0){
            //paint temp
            String temp = (isCelsius) ? getCelsiusFromTemp(mTemp) + CELS : getFahrFromTemp(mTemp) + FAHR;
            Rect dBounds = new Rect();
            paint.getTextBounds(temp, 0, temp.length(), dBounds);
            // Only 60% of the text width shifts the icon left; for example, text 40 wide gives a
            // txOffset of 24.
            txOffset = (int)(dBounds.width() * 0.6f);

            // With width 320, wIW 70 and txOffset 24, xdOffset = (160 - 24) + 35 - 10 = 161.
            xdOffset = (width/2 - txOffset) + wIW/2 - 10;

            // The baseline sits half the icon height plus 7 units below sy; a square icon at wIW
            // 70 gives sy*modY + 42*modY.
            canvas.drawText(temp, (xo + xdOffset) * modX, sy * modY + (((weatherIcon.getHeight() * wIW / weatherIcon.getWidth()) + 14) * modY) / 2, paint);
        }

        // The icon starts 3 units above the reference point used for the temperature.
        sy -= 3;

        // The destination keeps the drawable's aspect ratio, with height equal to wIW times height
        // over width (70 for a square icon), minus the littleWorld inset.
        rectIconWDst.set((xo + sx - txOffset - 5 + wMd) * modX,
                (sy + wMd + wmdy) * modY,
                (xo + sx - wMd + wIW - txOffset) * modX,
                (sy + (- wMd + wmdy + weatherIcon.getHeight() * wIW / weatherIcon.getWidth()) ) * modY);
        // The tint applies only to the bitmap, because the filter was cleared before the text was
        // drawn.
        paint.setColorFilter(cf);
        canvas.drawBitmap(weatherIcon, rectIconWSrc, rectIconWDst, paint);
    }

    /**
     * Every branch returns the target zone's offset minus the source zone's offset at the instant
     * when, in milliseconds; for a UTC source that is just the local offset.
     */
    private static long getTimeZoneOffset(long when, TimeZone fromTZ, TimeZone toTZ) {
        int fromOffset = fromTZ.getOffset(when);
        int toOffset = toTZ.getOffset(when);

        if (fromOffset >= 0) {
            toOffset = toOffset > 0 ? -toOffset : Math.abs(toOffset);
            return ((fromOffset + toOffset) * -1);
        }
        toOffset = toOffset <= 0 ? -Math.abs(toOffset) : toOffset;
        return Math.abs(fromOffset) + toOffset;
    }

    /**
     * Converts kelvin to whole degrees Celsius, rounding half up, so 293.15 gives 20; input of 0
     * or below returns an empty string.
     */
    private String getCelsiusFromTemp(float tempKelvin) {
        String val = "";
        if(tempKelvin > 0){
            int t = Math.round(tempKelvin - 273.15f);
            val = t + "";
        }
        return val;
    }

    /**
     * Rounds to whole Celsius before converting, so 293.45 K becomes 20 °C and then 68 °F, where
     * converting directly would give 69.
     */
    private String getFahrFromTemp(float tempKelvin) {
        int tCel = Math.round(tempKelvin - 273.15f);
        String val = "";
        if(tempKelvin > 0){
            int t = Math.round((9*tCel)/5.0f + 32);
            val = t + "";
        }
        return val;
    }

    /**
     * Returns the icon width plus the full temperature text width, unlike the 60% shift in
     * drawIcon; for example, modY 1 with text 40 wide gives 110. Like drawIcon, it also resets
     * yOffset.
     */
    public int getTextiWidth(){
        int ret = 0;
        int txOffset = 0;
        if(is12h == true && showAMPM == false) yOffset = yOffsetOrg-10;
        else yOffset = yOffsetOrg;
        paint.setTextSize(fontSize * modY);
        int wIW = (int)(70 * modY);
        ret = wIW;

        if(isTemp && mTemp > 0){
            //paint temp
            String temp = (isCelsius) ? getCelsiusFromTemp(mTemp) + CELS : getFahrFromTemp(mTemp) + FAHR;
            Rect dBounds = new Rect();
            paint.getTextBounds(temp, 0, temp.length(), dBounds);
            txOffset = dBounds.width();
            ret += txOffset;
        }
        return ret;
    }
}
