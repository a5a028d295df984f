/*
 * Runs the single test in this class through JUnitCore from a plain main method, so the app can be
 * started without a test runner. The test resolves the package's launch intent, builds the
 * activity it names through its full lifecycle, and drains the main looper so posted work runs
 * first. It then walks the view tree depth first and prints every visible text, tagging compound
 * buttons with their checked state. The exit code is 0 when the test passes and 1 on any failure.
 */
package org.telbenor.spayremap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: stands in for the watch's launcher, with Robolectric as the host. It starts the
 * activity that the manifest's launch intent names and prints the text that the screen shows.
 * Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException when the launch component is not an Activity.
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Runs tasks the activity posted during setup, so the printed views show their final text.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        // Returning here skips the whole subtree of a hidden or gone view, not just the view
        // itself.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Checked before TextView because CompoundButton extends TextView; reversed, switches
        // would print without their state.
        if (view instanceof CompoundButton)
            System.out.println(((TextView) view).getText() + (((CompoundButton) view).isChecked() ? " [on]" : " [off]"));
        else if (view instanceof TextView)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
