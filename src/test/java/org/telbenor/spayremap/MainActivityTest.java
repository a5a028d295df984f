/*
 * Drives MainActivity under Robolectric and checks what the user sees and what lands in default
 * shared preferences. Fixtures come from MyAccessibilityServiceTest: installApp fakes packages,
 * enableServiceFromManifest turns the service on, and preferences seeds or reads settings. start
 * builds and idles the activity, and openCarousel waits for the app list, which is filled off the
 * main thread, before pressing the button. Row lookups go through child views, so they hold only
 * while the carousel sits at its top.
 */
package org.telbenor.spayremap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telbenor.spayremap.MyAccessibilityServiceTest.BIXBY;
import static org.telbenor.spayremap.MyAccessibilityServiceTest.SAMSUNG_PAY;
import static org.telbenor.spayremap.MyAccessibilityServiceTest.enableServiceFromManifest;
import static org.telbenor.spayremap.MyAccessibilityServiceTest.installApp;
import static org.telbenor.spayremap.MyAccessibilityServiceTest.preferences;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.InputDeviceCompat;
import androidx.wear.widget.WearableRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup runs the activity from create to visible; idling then drains posted main thread work.
     * The controller is returned so a test can drive pause and resume later.
     */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static String mapping(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.currentMappingTextView)).getText().toString();
    }

    /** Waits for the background app list, presses the button and returns the laid out carousel. */
    static WearableRecyclerView openCarousel(MainActivity activity, int apps) throws Exception {
        // Polls up to 100 times 50 ms, five seconds in all, until the list exists and holds apps
        // entries, then goes on regardless, so a slow load shows up as failed assertions. The
        // count includes the unset row: two launchable apps give 3.
        for (int i = 0; i < 100 && (activity.arrayListInstalledAppsNames == null || activity.arrayListInstalledAppsNames.size() < apps); i++)
            Thread.sleep(50);
        activity.findViewById(R.id.button).performClick();
        // Idling lets the carousel lay out its rows, which getChildAt needs.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recyclerview);
    }

    static String rowName(WearableRecyclerView list, int row) {
        // Child index equals adapter position only while the list is unscrolled and every row is
        // laid out.
        return ((TextView) list.getChildAt(row).findViewById(R.id.app_name)).getText().toString();
    }

    @Test
    public void showsCurrentMappingWithNotSetWhereNoAppIsMapped() {
        // Only the top label is seeded, so the bottom line falls back to "(not set)".
        preferences().edit().putString("applicationLabelTopButton", "Notes").commit();
        assertEquals("Current mapping:\n\nTop button: Notes\nBottom button: (not set)\n\n"
                        + "In the app carousel, short tap to reassign the bottom button, long tap to reassign the top button.",
                mapping(start().get()));
    }

    @Test
    public void delaySpinnersSavePositionTimes500AndShowItAgain() {
        MainActivity activity = start().get();
        ((Spinner) activity.findViewById(R.id.delayStartTopButtonSpinner)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.delayStartBottomButtonSpinner)).setSelection(1);
        // Selection listeners fire through the looper, so the values are saved only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        // -1 as default shows that the key was really written.
        assertEquals(1500, preferences().getInt("delayStartTopButtonInMillis", -1));
        assertEquals(500, preferences().getInt("delayStartBottomButtonInMillis", -1));

        // A fresh activity maps saved milliseconds back to a position: 1500 / 500 = 3, shown as
        // "1.5 secs".
        MainActivity again = start().get();
        assertEquals("1.5 secs", ((Spinner) again.findViewById(R.id.delayStartTopButtonSpinner)).getSelectedItem());
        assertEquals("0.5 secs", ((Spinner) again.findViewById(R.id.delayStartBottomButtonSpinner)).getSelectedItem());
    }

    @Test
    public void backFirstSwitchesDefaultOnSaveAtOnceAndShowAgain() {
        MainActivity activity = start().get();
        Switch top = activity.findViewById(R.id.performGlobalBackTopButtonSwitch);
        // With empty preferences both switches start on.
        assertTrue(top.isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.performGlobalBackBottomButtonSwitch)).isChecked());
        top.performClick();
        // The default of true proves that the click wrote false at once, with no pause needed.
        assertFalse(preferences().getBoolean("performGlobalBackTopButton", true));

        MainActivity again = start().get();
        assertFalse(((Switch) again.findViewById(R.id.performGlobalBackTopButtonSwitch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.performGlobalBackBottomButtonSwitch)).isChecked());
    }

    @Test
    public void buttonWarnsOfMissingAppsAndOpensAccessibilitySettingsWhileServiceIsOff() {
        MainActivity activity = start().get();
        activity.findViewById(R.id.button).performClick();
        // With neither package installed both warnings appear, and because the service is off the
        // button opens accessibility settings.
        assertTrue(ShadowToast.showedToast("Samsung Pay not installed!"));
        assertTrue(ShadowToast.showedToast("Bixby not installed!"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());

        // The packages have no launcher activity, yet the warnings stop, so the check depends on
        // installation alone.
        installApp(SAMSUNG_PAY, "Samsung Pay", false);
        installApp(BIXBY, "Bixby", false);
        ShadowToast.reset();
        activity.findViewById(R.id.button).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void carouselListsLaunchableAppsByLabelWithThisAppAsUnset() throws Exception {
        installApp("com.example.notes", "Notes", true);
        installApp("com.example.alarm", "Alarm", true);
        // Hidden has no launcher activity, so the carousel holds only the unset row, Alarm and
        // Notes.
        installApp("com.example.hidden", "Hidden", false);
        enableServiceFromManifest();
        MainActivity activity = start().get();
        WearableRecyclerView list = openCarousel(activity, 3);

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("(unset)", rowName(list, 0));
        // Alarm comes before Notes although it was installed later, so rows follow label order.
        assertEquals("Alarm", rowName(list, 1));
        assertEquals("Notes", rowName(list, 2));
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.app_icon)).getDrawable());
        assertEquals("Short tap maps bottom button, long tap maps top button", ShadowToast.getTextOfLatestToast());
        // With the service enabled, no settings screen is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shortTapMapsBottomAndLongTapMapsTopButton() throws Exception {
        installApp("com.example.notes", "Notes", true);
        installApp("com.example.alarm", "Alarm", true);
        enableServiceFromManifest();
        WearableRecyclerView list = openCarousel(start().get(), 3);

        // Row 2 is Notes and row 1 is Alarm, following the order checked in the previous test.
        list.getChildAt(2).performClick();
        assertEquals("Bottom button mapped to Notes", ShadowToast.getTextOfLatestToast());
        list.getChildAt(1).performLongClick();
        assertEquals("Top button mapped to Alarm", ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.notes", preferences().getString("packageNameBottomButton", ""));
        assertEquals("Notes", preferences().getString("applicationLabelBottomButton", ""));
        assertEquals("com.example.alarm", preferences().getString("packageNameTopButton", ""));
        assertEquals("Alarm", preferences().getString("applicationLabelTopButton", ""));
    }

    @Test
    public void unsetClearsAMappingAndButtonAppsAreRefused() throws Exception {
        installApp(BIXBY, "Bixby", true);
        // Both seeded packages are uninstalled, so the carousel holds only the unset row and the
        // BIXBY app, two rows.
        preferences().edit().putString("packageNameBottomButton", "com.example.notes")
                .putString("packageNameTopButton", "com.example.alarm").commit();
        enableServiceFromManifest();
        WearableRecyclerView list = openCarousel(start().get(), 2);

        list.getChildAt(0).performClick();
        assertEquals("Bottom button unset", ShadowToast.getTextOfLatestToast());
        // Unset stores an empty string rather than removing the key; the null default makes the
        // difference visible.
        assertEquals("", preferences().getString("packageNameBottomButton", null));
        assertEquals("Bixby", rowName(list, 1));
        // The BIXBY app itself is refused as a target, and the top mapping keeps its old value.
        list.getChildAt(1).performLongClick();
        assertEquals("Please select a different app", ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.alarm", preferences().getString("packageNameTopButton", null));
    }

    @Test
    public void bezelScrollsTheCarousel() throws Exception {
        // Twenty apps plus the unset row make 21 rows, more than fit, so the list has room to
        // scroll.
        for (int i = 0; i < 20; i++)
            installApp("com.example.app" + i, "App " + i, true);
        enableServiceFromManifest();
        MainActivity activity = start().get();
        WearableRecyclerView list = openCarousel(activity, 21);
        assertEquals(0, list.computeVerticalScrollOffset());

        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // A value of -1 on AXIS_SCROLL from a rotary encoder source must move the list away from
        // the top, per the assertion below.
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, -1f);
        MotionEvent scroll = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDeviceCompat.SOURCE_ROTARY_ENCODER, 0);
        // Sent to the activity, not the list; true means the event was consumed.
        assertTrue(activity.dispatchGenericMotionEvent(scroll));
        assertTrue(list.computeVerticalScrollOffset() > 0);
    }

    @Test
    public void resumeShowsSettingsScreenWithTheNewMapping() throws Exception {
        installApp("com.example.notes", "Notes", true);
        enableServiceFromManifest();
        ActivityController<MainActivity> controller = start();
        WearableRecyclerView list = openCarousel(controller.get(), 2);
        list.getChildAt(1).performLongClick();

        // Pausing and resuming rebuilds the mapping text, so it shows the long tap's new top
        // mapping.
        controller.pause().resume();
        assertTrue(mapping(controller.get()).contains("Top button: Notes\nBottom button: (not set)"));
    }
}
