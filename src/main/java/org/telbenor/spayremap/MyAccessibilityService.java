/*
 * Accessibility service that watches every event and, when one comes from either of two fixed
 * packages, opens the app mapped to that button in the preferences MainActivity writes. For each
 * matching event it reads that button's delay, mapped package and back flag. It optionally
 * performs a global back action, then starts the launch intent either at once or from a one-shot
 * timer. One lastEventTime, shared by both buttons, throttles events whenever a delay is set.
 */
package org.telbenor.spayremap;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.Timer;
import java.util.TimerTask;

public class MyAccessibilityService extends AccessibilityService {
    SharedPreferences preferences;
    /**
     * Time of the last launch or dropped event, in the event clock's milliseconds. It is shared by
     * both buttons.
     */
    long lastEventTime=0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onServiceConnected() {

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // All event types and no timeout, so every event from the watched packages reaches
        // onAccessibilityEvent.
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.notificationTimeout = 0;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;

        setServiceInfo(info);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Events without a package name are ignored.
        CharSequence eventPackageName=accessibilityEvent.getPackageName();
        if (eventPackageName==null)
            return;
        if (eventPackageName.equals("com.samsung.android.bixby.agent")) {
            // Preferences are read per event rather than cached, so changes made in MainActivity
            // apply to the next event.
            int delayInMillis=preferences.getInt("delayStartTopButtonInMillis", 0);
            long accessibilityEventTime=accessibilityEvent.getEventTime();
            // Each dropped event also moves lastEventTime, so a steady stream keeps being dropped.
            // With a 1000 ms delay and a launch at 5000, an event at 5600 is dropped (600 < 1000),
            // one at 6400 is dropped (800 < 1000), and one at 7500 passes (1100).
            if ((delayInMillis>0) && (accessibilityEventTime-lastEventTime<delayInMillis)) {
                lastEventTime=accessibilityEventTime;
                return;
            }
            // An empty package means the button is unmapped, and the event is then ignored.
            String packageNameTopButton=preferences.getString("packageNameTopButton", "");
            if (packageNameTopButton.equals(""))
                return;
            final boolean performGlobalBackTopButton=preferences.getBoolean("performGlobalBackTopButton", true);

            // The launch intent is resolved at event time from the stored package name.
            final Intent intent=getPackageManager().getLaunchIntentForPackage(packageNameTopButton);
            // With a delay, a one-shot Timer runs the launch on its own thread. Cancelling the
            // timer after the run ends that thread. The launch's time is kept, so events that
            // follow within the delay are dropped.
            if (delayInMillis>0) {
                lastEventTime=accessibilityEventTime;
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (performGlobalBackTopButton)
                                performGlobalAction(GLOBAL_ACTION_BACK);
                            startActivity(intent);
                        } catch (Exception e) {
                            //do nothing
                        }
                        timer.cancel();
                    }
                }, delayInMillis);
            } else {
                // Without a delay the launch runs at once and lastEventTime is left unchanged, so
                // no throttling applies. Exceptions from the back action or the launch are
                // swallowed.
                try {
                    if (performGlobalBackTopButton)
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    startActivity(intent);
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
        // Same steps with the bottom-button keys. Because lastEventTime is shared, a recent event
        // from the other package can also cause this one to be dropped.
        if (eventPackageName.equals("com.samsung.android.samsungpay.gear")) {
            int delayInMillis=preferences.getInt("delayStartBottomButtonInMillis", 0);
            long accessibilityEventTime=accessibilityEvent.getEventTime();
            if ((delayInMillis>0) && (accessibilityEventTime-lastEventTime<delayInMillis)) {
                lastEventTime=accessibilityEventTime;
                return;
            }
            String packageNameBottomButton=preferences.getString("packageNameBottomButton", "");
            if (packageNameBottomButton.equals(""))
                return;
            final boolean performGlobalBackBottomButton=preferences.getBoolean("performGlobalBackBottomButton", true);

            final Intent intent=getPackageManager().getLaunchIntentForPackage(packageNameBottomButton);
            if (delayInMillis>0) {
                lastEventTime=accessibilityEventTime;
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (performGlobalBackBottomButton)
                                performGlobalAction(GLOBAL_ACTION_BACK);
                            startActivity(intent);
                        } catch (Exception e) {
                            //do nothing
                        }
                        timer.cancel();
                    }
                }, delayInMillis);
            } else {
                try {
                    if (performGlobalBackBottomButton)
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    startActivity(intent);
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
