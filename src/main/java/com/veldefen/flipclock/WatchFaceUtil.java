/*
 * Shared static state and helpers of the faces, plus reads and writes of the config data item.
 * Reads go through fetchConfigDataMap, which resolves the local node id, builds a wear URI on
 * PATH_WITH_FEATURE and hands its callback the stored DataMap or an empty one;
 * overwriteKeysInConfigDataMap chains that read into putConfigDataItem to merge keys. mWorlds,
 * mDayIcons and mNightIcons stay null until initWorlds and initIcons run. The colour helpers scale
 * channels, and getDateString turns a text tag into the formatted current time.
 */
package com.veldefen.flipclock;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shared state and helpers of the watch faces: the config data item, the world and weather icon
 * tables, colour shades and the date tags of the custom texts.
 */
public class WatchFaceUtil {
    private static final String TAG = "FlipWatchFaceUtil";

    /**
     * The same string is the message path that SendUnregisterService sends on.
     */
    public static final String PATH_WITH_FEATURE = "/watch_face_config/flip";

    /**
     * Default colour of the digits of the older face, in interactive and ambient mode.
     */
    public static final int COLOR_VALUE_DEFAULT_AND_AMBIENT_DIGITS = Color.WHITE;

    /**
     * Set while a face engine is alive.
     */
    public static boolean isFaceSelected = false;

    /**
     * World name to drawable, the reverse of Tools.mWorlds.
     */
    public static Map<String, Integer> mWorlds;

    /**
     * Lower-case short weather condition to icon, by day and by night.
     */
    public static Map<String, Integer> mDayIcons;
    /**
     * putIcons writes each condition to both maps, so their key sets match; only the clear and
     * few-clouds conditions get a distinct night icon.
     */
    public static Map<String, Integer> mNightIcons;

    /**
     * Placeholders that the face fills after the date tags, so they are left as they are here.
     */
    private static final Set<String> CUSTOM_TAGS = new HashSet<>(Arrays.asList(
            "BAT", "BATP", "TEMP", "TEMPF", "COND", "CONDSH", "LOC", "UNR", "Y",
            "bat", "batp", "temp", "tempf", "cond", "condsh", "loc", "unr"));

    public interface FetchConfigDataMapCallback {
        void onConfigDataMapFetched(DataMap config);
    }

    /**
     * Fills Tools.mWorlds first, then inverts it into a new map; if two drawables share a name,
     * whichever entry Tools.mWorlds yields last keeps that name.
     */
    public static void initWorlds() {
        Tools.initWorlds();
        mWorlds = new HashMap<>();
        for (Map.Entry<Integer, String> world : Tools.mWorlds.entrySet()) {
            mWorlds.put(world.getValue(), world.getKey());
        }
    }

    public static void initIcons() {
        mDayIcons = new HashMap<>();
        mNightIcons = new HashMap<>();

        // Every key is lower case, so a lookup with other case misses; for example "fair" gives
        // the few-clouds day icon by day and the few-clouds night icon by night.
        putIcons(R.drawable.w_clear_day, R.drawable.w_clear_night, "clear", "hot", "cold");
        putIcons(R.drawable.w_few_clouds_day, R.drawable.w_few_clouds_night, "few clouds", "fair");
        putIcons(R.drawable.w_clouds, R.drawable.w_clouds, "clouds");
        putIcons(R.drawable.w_rain, R.drawable.w_rain, "rain");
        putIcons(R.drawable.w_showers, R.drawable.w_showers, "showers", "shower", "light rain", "drizzle");
        putIcons(R.drawable.w_storm, R.drawable.w_storm, "storm", "thunderstorm", "thundershowers",
                "hurricane", "tornado", "squall");
        putIcons(R.drawable.w_snow, R.drawable.w_snow, "snow", "snow showers", "sleet", "hail", "rain and snow");
        putIcons(R.drawable.w_mist, R.drawable.w_mist, "mist", "fog", "foggy", "haze", "smoke", "smoky",
                "dust", "sand", "ash");
        putIcons(R.drawable.w_wind, R.drawable.w_wind, "windy", "blustery");
    }

    /**
     * Needs both maps already created, as initIcons does just before; a condition given twice
     * would keep the icons of the later call.
     */
    private static void putIcons(int day, int night, String... conditions) {
        for (String condition : conditions) {
            mDayIcons.put(condition, day);
            mNightIcons.put(condition, night);
        }
    }

    /**
     * Keeps alpha and scales each channel to 60 percent, multiplying before dividing so the
     * integer division truncates once: 200 becomes 120, 255 becomes 153.
     */
    public static int darken(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 6 / 10,
                Color.green(color) * 6 / 10, Color.blue(color) * 6 / 10);
    }

    public static int lighten(int color) {
        return Color.argb(Color.alpha(color), lightenChannel(Color.red(color)),
                lightenChannel(Color.green(color)), lightenChannel(Color.blue(color)));
    }

    /**
     * Moves a channel 40 percent of the way to 255: 100 becomes 100 + 155*4/10 = 162, 0 becomes
     * 102, and 255 stays 255.
     */
    private static int lightenChannel(int channel) {
        return channel + (255 - channel) * 4 / 10;
    }

    /**
     * Formats the current time with the tag as a SimpleDateFormat pattern. Seconds-only tags give
     * nothing in ambient mode; placeholders and tags that are not patterns come back as "<tag>".
     */
    public static String getDateString(String tag, boolean isEnglish, boolean isAmbient) {
        // Exact, case-sensitive match: "temp" and "TEMP" are placeholders but "Temp" goes on to
        // the formatter, and "Y", though a pattern letter, comes back as "<Y>".
        if (CUSTOM_TAGS.contains(tag)) {
            return "<" + tag + ">";
        }
        // The whole tag must be s's: "ss" gives "" in ambient mode, while "mm:ss" still formats
        // with seconds.
        if (isAmbient && tag.matches("s+")) {
            return "";
        }
        try {
            // A new formatter on each call, in English or the device locale; "HH:mm" at 9:05 gives
            // "09:05", while a tag with an illegal letter such as "q" throws and comes back as
            // "<q>".
            SimpleDateFormat format = new SimpleDateFormat(tag, isEnglish ? Locale.ENGLISH : Locale.getDefault());
            return format.format(new Date(System.currentTimeMillis()));
        } catch (IllegalArgumentException e) {
            return "<" + tag + ">";
        }
    }

    /**
     * Takes the last character of the decimal string, which always has at least one digit: 1234
     * gives "4", and -7 gives "7".
     */
    public static String lastLetter(int number) {
        String s = "" + number;
        return s.substring(s.length() - 1);
    }

    /**
     * Reads this node's config data item; an empty DataMap when there is none.
     */
    public static void fetchConfigDataMap(final GoogleApiClient client, final FetchConfigDataMapCallback callback) {
        Wearable.NodeApi.getLocalNode(client).setResultCallback(
                new ResultCallback<NodeApi.GetLocalNodeResult>() {
                    @Override
                    public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                        // Data items are keyed by the node that put them and by path, so setting
                        // the authority to the local id reads only the item this node wrote.
                        Uri uri = new Uri.Builder()
                                .scheme("wear")
                                .path(PATH_WITH_FEATURE)
                                .authority(getLocalNodeResult.getNode().getId())
                                .build();
                        Wearable.DataApi.getDataItem(client, uri).setResultCallback(
                                new ResultCallback<DataApi.DataItemResult>() {
                                    @Override
                                    public void onResult(DataApi.DataItemResult dataItemResult) {
                                        DataItem item = dataItemResult.getDataItem();
                                        // A failed status and a missing item both give an empty
                                        // DataMap, so this branch never hands the callback null.
                                        if (dataItemResult.getStatus().isSuccess() && item != null) {
                                            callback.onConfigDataMapFetched(DataMapItem.fromDataItem(item).getDataMap());
                                        } else {
                                            callback.onConfigDataMapFetched(new DataMap());
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Overwrites the given keys in the stored config data item, keeping the others.
     */
    public static void overwriteKeysInConfigDataMap(final GoogleApiClient client, final DataMap configKeysToOverwrite) {
        fetchConfigDataMap(client, new FetchConfigDataMapCallback() {
            @Override
            public void onConfigDataMapFetched(DataMap currentConfig) {
                // Stored keys go in first and the given ones over them: stored {A:1, B:2} with
                // {B:5} becomes {A:1, B:5}; no key can be removed this way.
                DataMap overwrittenConfig = new DataMap();
                overwrittenConfig.putAll(currentConfig);
                overwrittenConfig.putAll(configKeysToOverwrite);
                putConfigDataItem(client, overwrittenConfig);
            }
        });
    }

    public static void putConfigDataItem(GoogleApiClient client, DataMap newConfig) {
        // create sets only the path; the item is put under the calling node, which is the one
        // fetchConfigDataMap reads back.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(PATH_WITH_FEATURE);
        putDataMapRequest.getDataMap().putAll(newConfig);
        Log.d(TAG, "putConfigDataItem: " + newConfig);
        Wearable.DataApi.putDataItem(client, putDataMapRequest.asPutDataRequest());
    }
}
