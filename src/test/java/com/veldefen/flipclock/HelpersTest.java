/*
 * Robolectric tests that call the app's dialog, prompt, weather table, service check and mail
 * helpers on an Activity built per test, and check the results through shadows. The dialog tests
 * find the dialog's checkbox by R.id.checkbox and read its flag from the "minimalFacePrefs"
 * preferences; the prompt tests subclass PromptDialog so that OK records its text in okInputs.
 * After each click the main looper is idled so posted work runs before the asserts.
 */
package com.veldefen.flipclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets a fresh Activity and an
     * empty okInputs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> okInputs = new ArrayList<>();

    /**
     * ShadowAlertDialog holds the most recently shown dialog; comparing identities tells whether a
     * call showed a new one.
     */
    private static AlertDialog latest() { return ShadowAlertDialog.getLatestAlertDialog(); }
    private static CheckBox box(AlertDialog d) { return shadowOf(d).getView().findViewById(R.id.checkbox); }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private static void click(AlertDialog d, int which) { d.getButton(which).performClick(); idle(); }
    /**
     * A key never written reads false, the same as a box never ticked.
     */
    private boolean flag(String key) {
        return activity.getSharedPreferences("minimalFacePrefs", 0).getBoolean(key, false);
    }

    /** An app screen's prompt: records what OK passed in and accepts it. */
    private AlertDialog prompt(boolean showInput, Integer color) {
        // A null colour picks the constructor without one; both subclasses accept every input and
        // record it.
        PromptDialog p = color == null
                ? new PromptDialog(activity, R.string.ok, R.string.hex_hint, showInput) {
                    @Override public boolean onOkClicked(String input) { okInputs.add(input); return true; } }
                : new PromptDialog(activity, R.string.ok, R.string.hex_hint, showInput, color) {
                    @Override public boolean onOkClicked(String input) { okInputs.add(input); return true; } };
        AlertDialog d = p.show();
        idle();
        return d;
    }

    @Test public void dialogShowsWithDontShowBox_overloadCanHideBox() {
        // The third argument is the message and the fourth is the title, as the asserts below
        // show.
        DialogMessages.buildMyDialog(activity, "k_h1", "Pair your watch", "Hello");
        AlertDialog d = latest();
        assertTrue(d.isShowing());
        assertEquals("Hello", shadowOf(d).getTitle().toString());
        assertEquals("Pair your watch", shadowOf(d).getMessage().toString());
        assertEquals("Don't show again", box(d).getText().toString());
        assertEquals(View.VISIBLE, box(d).getVisibility());

        // the overload that hides the box
        DialogMessages.buildMyDialog(activity, "k_hidden", "m", "t", true);
        assertTrue(latest().isShowing());
        // The box is INVISIBLE rather than GONE, so it still takes up its space in the layout.
        assertEquals(View.INVISIBLE, box(latest()).getVisibility());
    }

    @Test public void dontShowFlag_tickStoresItAndSuppressesNextDialog_untickTurnsItBackOn() {
        DialogMessages.buildMyDialog(activity, "k4", "m", "t");
        AlertDialog first = latest();
        // Each click flips the stored flag: after three clicks it is true again, and OK then
        // closes the dialog.
        box(first).performClick();
        assertTrue(flag("k4"));
        box(first).performClick();
        assertFalse("unticking turns the dialog back on", flag("k4"));
        box(first).performClick();
        click(first, DialogInterface.BUTTON_POSITIVE);
        DialogMessages.buildMyDialog(activity, "k4", "m", "t");
        // With the flag set, the call shows nothing, so latest() still returns the first dialog.
        assertSame("no new dialog once the box was ticked", first, latest());

        // the overload with a visible box keeps the same rule, under its own key
        DialogMessages.buildMyDialog(activity, "k5", "m", "t", false);
        AlertDialog second = latest();
        assertNotSame(first, second);
        box(second).performClick();
        assertTrue(flag("k5"));
        click(second, DialogInterface.BUTTON_POSITIVE);
        DialogMessages.buildMyDialog(activity, "k5", "m", "t", false);
        assertSame(second, latest());
    }

    @Test public void colourPromptPrefillsHexMaskingAlphaAndOkPassesTheText() {
        // Alpha 0x80 is dropped, leaving 0x00FF00, so the field is prefilled with "#00FF00" and OK
        // passes that text.
        AlertDialog d = prompt(true, 0x8000FF00);
        EditText input = (EditText) shadowOf(d).getView();
        assertEquals("#00FF00", input.getText().toString());
        assertEquals("#RRGGBB", input.getHint().toString());
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("#00FF00"), okInputs);
    }

    @Test public void promptCancelAndNoInputOkSkipCallback() {
        AlertDialog cancelled = prompt(true, null);
        click(cancelled, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(okInputs.isEmpty());

        AlertDialog plain = prompt(false, null);
        // Without an input field the negative button is GONE, and OK does not reach onOkClicked,
        // so okInputs stays empty.
        assertEquals(View.GONE, plain.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(plain, DialogInterface.BUTTON_POSITIVE);
        assertTrue(okInputs.isEmpty());
    }

    @Test public void weatherTablesAndWorlds() {
        Tools.initShorts();
        assertEquals("Thunderstorm", Tools.mShortWeather.get("severe thunderstorms"));
        assertEquals("Thunderstorm", Tools.mShortWeather.get("thunderstorms"));
        assertEquals("Snow", Tools.mShortWeather.get("light snow showers"));
        assertEquals("Snow", Tools.mShortWeather.get("snow showers"));
        // "snow and thunder" maps to an empty string, while "9d" below is absent and gives null.
        assertEquals("", Tools.mShortWeather.get("snow and thunder"));
        assertEquals("Storm", Tools.mShortWeather.get("rain showers and thunder"));
        assertEquals("Showers", Tools.mShortWeatherYrno.get("40n"));
        assertEquals("Fog", Tools.mShortWeatherYrno.get("15"));
        assertNull(Tools.mShortWeatherYrno.get("9d"));
        assertEquals("Heavy sleet and thunder", Tools.mLongWeatherYrno.get("32"));
        assertEquals("Light snow showers and thunder", Tools.mLongWeatherYrno.get("28m"));

        Tools.initWorlds();
        // The world table has 40 entries; the disable entry maps to the empty string and the
        // custom one to "-custom-".
        assertEquals(40, Tools.mWorlds.size());
        assertEquals("seattle", Tools.mWorlds.get(R.drawable.flat_tire_world_satx));
        assertEquals("ny", Tools.mWorlds.get(R.drawable.flat_tire_world_ny));
        assertEquals("-custom-", Tools.mWorlds.get(R.drawable.flat_tire_world_custom));
        assertEquals("", Tools.mWorlds.get(R.drawable.flat_tire_world_disable));
    }

    @Test public void serviceCheck() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(activity, BatteryService.class);
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(info));
        // Only BatteryService is in the running list, so RequestAnswer reads as not running.
        assertTrue(Tools.isMyServiceRunning(BatteryService.class, false, activity));
        assertFalse(Tools.isMyServiceRunning(RequestAnswer.class, true, activity));
    }

    @Test public void composeEmailOpensGmailComposer() {
        // By default Robolectric records an explicit intent without checking that anything
        // resolves it, so the first choice, a VIEW intent to a fixed composer component, is the
        // one recorded.
        Tools.composeEmail(activity, "mailto:me@example.com", "Subj", "Body");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"),
                i.getComponent());
        assertEquals(Uri.parse("mailto:me@example.com"), i.getData());
        assertEquals("Subj", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", i.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void composeEmailFallsBackToSendWithoutGmail_thenToastWithoutAnyMailApp() throws Exception {
        // With activity checking on, an intent that nothing resolves throws instead of being
        // recorded; with no mail app at all nothing starts, and the toast reads "Not found " with
        // its trailing space.
        shadowOf(activity.getApplication()).checkActivities(true);
        Tools.composeEmail(activity, "me@example.com", "S", "B");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Not found ", ShadowToast.getTextOfLatestToast());

        ComponentName mailApp = new ComponentName("org.mail", "org.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        // An activity taking ACTION_SEND of text/plain in the default category lets the fallback
        // resolve, while the composer component still fails.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        Tools.composeEmail(activity, "me@example.com", "S", "B");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        // The fallback is implicit and puts the address in an EXTRA_EMAIL array.
        assertNull(i.getComponent());
        assertArrayEquals(new String[] {"me@example.com"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("S", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("B", i.getStringExtra(Intent.EXTRA_TEXT));
        // Only one activity started, the SEND one.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
