/*
 * Tests the accessibility service that reacts to window changes in the BIXBY or SAMSUNG_PAY
 * package by starting the app mapped to the top or bottom button. It also holds fixtures shared
 * with MainActivityTest, which fake installed packages, enable the service from its manifest
 * entry, and expose the default preferences where mappings, delays and back switches live. bind
 * creates and connects the service, send delivers one window state event, and startedPackage pops
 * the next started intent, so each call consumes one launch.
 */
package org.telbenor.spayremap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {
    /**
     * Window events from BIXBY stand for the top button and from SAMSUNG_PAY for the bottom
     * button, as the tests below show.
     */
    static final String BIXBY = "com.samsung.android.bixby.agent";
    static final String SAMSUNG_PAY = "com.samsung.android.samsungpay.gear";

    /** Installs an app; with a launcher activity where launchable is set. */
    static void installApp(String packageName, String label, boolean launchable) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is what the package manager returns as the label, so it becomes the
        // name in the carousel and the toasts.
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        // Without a MAIN/LAUNCHER activity the package is installed but never resolved by launcher
        // queries, so it stays out of the carousel and cannot be started.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** What the system does when the user turns the service on: it reads the manifest's entry. */
    static void enableServiceFromManifest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // GET_META_DATA loads the service's meta-data, which the AccessibilityServiceInfo
        // constructor needs to parse its configuration.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA);
        // Exactly one accessibility service may be declared in this package.
        assertEquals(1, services.size());
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", services.get(0).serviceInfo.permission);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(services.get(0), context);
        assertEquals(AccessibilityEvent.TYPES_ALL_MASK, info.eventTypes);
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // After this, isAccessibilityServiceEnabled and MainActivity see the service as on.
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    static SharedPreferences preferences() {
        // The same default preferences file the app reads and writes.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static MyAccessibilityService bind() {
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        // Robolectric does not connect the service, so onServiceConnected is called by hand.
        service.onServiceConnected();
        return service;
    }

    static void send(MyAccessibilityService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        // Every event carries the same fixed time.
        event.setEventTime(10_000);
        service.onAccessibilityEvent(event);
    }

    static String startedPackage(MyAccessibilityService service) {
        Intent started = shadowOf(service).getNextStartedActivity();
        // Returns null when nothing was started; a second call checks that no further launch
        // happened.
        return started == null ? null : started.getComponent().getPackageName();
    }

    @Test
    public void manifestRegistersTheServiceAndItAsksForEveryEventOnConnect() throws Exception {
        enableServiceFromManifest();
        assertTrue(MainActivity.isAccessibilityServiceEnabled(RuntimeEnvironment.getApplication(), MyAccessibilityService.class));

        // mInfo holds what the service requested on connect; a notificationTimeout of 0 means
        // events are not batched.
        AccessibilityServiceInfo asked = ReflectionHelpers.getField(bind(), "mInfo");
        assertEquals(AccessibilityEvent.TYPES_ALL_MASK, asked.eventTypes);
        assertEquals(0, asked.notificationTimeout);
    }

    @Test
    public void bixbyEventStartsTopAppPressingBackFirstWhereTheSwitchIsOn() throws Exception {
        installApp("com.example.notes", "Notes", true);
        preferences().edit().putString("packageNameTopButton", "com.example.notes").commit();
        MyAccessibilityService service = bind();
        ShadowAccessibilityService shadow = shadowOf(service);

        send(service, BIXBY);
        assertEquals("com.example.notes", startedPackage(service));
        // With the back switch on by default, one GLOBAL_ACTION_BACK goes with the launch.
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadow.getGlobalActionsPerformed());

        preferences().edit().putBoolean("performGlobalBackTopButton", false).commit();
        send(service, BIXBY);
        assertEquals("com.example.notes", startedPackage(service));
        // With the switch off, the launch happens without a further back, so the count stays at 1.
        assertEquals(1, shadow.getGlobalActionsPerformed().size());

        preferences().edit().putInt("delayStartTopButtonInMillis", 100).commit();
        // Two events within the 100 ms delay produce one launch after the wait, and the next call
        // returns null.
        send(service, BIXBY);
        send(service, BIXBY);
        Thread.sleep(600);
        assertEquals("com.example.notes", startedPackage(service));
        assertNull(startedPackage(service));
    }

    @Test
    public void samsungPayEventStartsBottomAppOnceAfterItsDelay() throws Exception {
        installApp("com.example.alarm", "Alarm", true);
        preferences().edit().putString("packageNameBottomButton", "com.example.alarm")
                .putInt("delayStartBottomButtonInMillis", 500).commit();
        MyAccessibilityService service = bind();

        send(service, SAMSUNG_PAY);
        send(service, SAMSUNG_PAY);
        // Nothing starts before the 500 ms delay has passed.
        assertNull(startedPackage(service));
        Thread.sleep(1500);
        assertEquals("com.example.alarm", startedPackage(service));
        assertNull(startedPackage(service));
        // Two events still give one launch and one back action.
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void unmappedButtonNoPackageAndOtherPackagesStartNothing() {
        installApp("com.example.notes", "Notes", true);
        preferences().edit().putString("packageNameTopButton", "com.example.notes").commit();
        MyAccessibilityService service = bind();

        // No bottom mapping, a null package and the mapped app's own package each start nothing
        // and press no back.
        send(service, SAMSUNG_PAY);
        send(service, null);
        send(service, "com.example.notes");
        assertNull(startedPackage(service));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }
}
