/*
 * Settings screen where the user picks which installed app each of two buttons opens. For each
 * button it also sets a start delay and whether a back action runs first. All values go to the
 * default shared preferences, which MyAccessibilityService reads. onCreate starts a background
 * thread that lists launchable apps, and onResume rebuilds the main layout from the stored values
 * and wires each control to write its key on change. The main button either opens the
 * accessibility settings or, once the service is enabled and the list is ready, swaps in a
 * carousel whose short and long taps map the bottom and top buttons.
 */
package org.telbenor.spayremap;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.InputDeviceCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Carousel labels and icons, in the same sorted order. They are set by the loader thread and
     * stay null until loading finishes, which the show methods check before building the carousel.
     */
    ArrayList<String> arrayListInstalledAppsNames;
    ArrayList<Drawable> arrayListInstalledAppsIcons;

    /**
     * Entries have the form label|package. Only the first n slots, one per launchable app, are
     * filled and sorted; the rest stay null. A carousel position is used directly as an index into
     * this array.
     */
    String[] installedApkNamesAndPackages;
    /**
     * Both tables are keyed by the same label|package strings: icons feed the carousel list, and
     * ApplicationInfo gives the package and label when an entry is tapped.
     */
    Hashtable htInstalledApkIcons;
    Hashtable htInstalledApkApplicationInfo;

    SharedPreferences preferences;

    /**
     * Current mappings. An empty string means unmapped, matching the defaults read here and by the
     * service.
     */
    String packageNameTopButton;
    String applicationLabelTopButton;
    String packageNameBottomButton;
    String applicationLabelBottomButton;

    LinearLayout appsViewLayout;
    TextView currentMappingTextView;
    Spinner delayStartTopButtonSpinner;
    Spinner delayStartBottomButtonSpinner;
    /**
     * Delays are multiples of 500 ms from 0 to 2000, one per spinner entry.
     */
    int delayStartTopButtonInMillis = 0;
    int delayStartBottomButtonInMillis = 0;
    boolean performGlobalBackTopButton = true;
    boolean performGlobalBackBottomButton = true;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This is the same default preferences file the accessibility service reads, so every key
        // written here must match the key it reads.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Started once per creation rather than per resume, so the list reflects apps installed
        // when the activity was created.
        loadPackagesInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout is rebuilt and every value reread on each resume, which also brings back the
        // main screen after the carousel replaced it.
        setContentView(R.layout.activity_main);
        delayStartTopButtonInMillis = preferences.getInt("delayStartTopButtonInMillis", 0);
        delayStartBottomButtonInMillis = preferences.getInt("delayStartBottomButtonInMillis", 0);
        packageNameTopButton = preferences.getString("packageNameTopButton", "");
        applicationLabelTopButton = preferences.getString("applicationLabelTopButton", "");
        packageNameBottomButton = preferences.getString("packageNameBottomButton", "");
        applicationLabelBottomButton = preferences.getString("applicationLabelBottomButton", "");
        performGlobalBackTopButton= preferences.getBoolean("performGlobalBackTopButton", true);
        performGlobalBackBottomButton = preferences.getBoolean("performGlobalBackBottomButton", true);

        currentMappingTextView=findViewById(R.id.currentMappingTextView);

        String applicationLabelTopButtonTemp=applicationLabelTopButton;
        String applicationLabelBottomButtonTemp=applicationLabelBottomButton;
        // Unmapped buttons show a placeholder instead of an empty label.
        if (applicationLabelTopButton.equals(""))
            applicationLabelTopButtonTemp = "(not set)";
        if (applicationLabelBottomButton.equals(""))
            applicationLabelBottomButtonTemp = "(not set)";

        currentMappingTextView.setText("Current mapping:\n\nTop button: "+applicationLabelTopButtonTemp+"\nBottom button: "+applicationLabelBottomButtonTemp+
                "\n\nIn the app carousel, short tap to reassign the bottom button, long tap to reassign the top button.");

        List<String> delaysArray=new ArrayList<String>();
        delaysArray.add("0 secs");
        delaysArray.add("0.5 secs");
        delaysArray.add("1.0 secs");
        delaysArray.add("1.5 secs");
        delaysArray.add("2 secs");

        ArrayAdapter<String> delayStartTopButtonAdapter=new ArrayAdapter<String>(this, R.layout.simple_dropdown_item_1line_16sp, delaysArray);
        delayStartTopButtonSpinner=findViewById(R.id.delayStartTopButtonSpinner);
        delayStartTopButtonSpinner.setAdapter(delayStartTopButtonAdapter);
        // Stored milliseconds map back to a spinner position: 1500 / 500 = 3, the "1.5 secs"
        // entry.
        delayStartTopButtonSpinner.setSelection(delayStartTopButtonInMillis/500);
        delayStartTopButtonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position maps to milliseconds, e.g. position 4 gives 2000 ms, the largest delay.
                delayStartTopButtonInMillis=position*500;
                SharedPreferences.Editor spe = preferences.edit();
                spe.putInt("delayStartTopButtonInMillis", delayStartTopButtonInMillis);
                // commit writes synchronously, so the service sees the new value on its next
                // event.
                spe.commit();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });


        // A fresh list gives the bottom spinner its own adapter with the same five entries, so the
        // same position-to-milliseconds rule holds.
        delaysArray=new ArrayList<String>();
        delaysArray.add("0 secs");
        delaysArray.add("0.5 secs");
        delaysArray.add("1.0 secs");
        delaysArray.add("1.5 secs");
        delaysArray.add("2 secs");
        ArrayAdapter<String> delayStartBottomButtonAdapter=new ArrayAdapter<String>(this, R.layout.simple_dropdown_item_1line_16sp, delaysArray);
        delayStartBottomButtonSpinner=findViewById(R.id.delayStartBottomButtonSpinner);
        delayStartBottomButtonSpinner.setAdapter(delayStartBottomButtonAdapter);
        delayStartBottomButtonSpinner.setSelection(delayStartBottomButtonInMillis/500);
        delayStartBottomButtonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                delayStartBottomButtonInMillis=position*500;
                SharedPreferences.Editor spe = preferences.edit();
                spe.putInt("delayStartBottomButtonInMillis", delayStartBottomButtonInMillis);
                spe.commit();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });

        Switch performGlobalBackTopButtonSwitch=findViewById(R.id.performGlobalBackTopButtonSwitch);
        // Checked means the service sends a global back action before launching the mapped app.
        performGlobalBackTopButtonSwitch.setChecked(performGlobalBackTopButton);
        performGlobalBackTopButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved at once, so the service applies it on the next button event
                // without a restart.
                if (isChecked)
                    performGlobalBackTopButton=true;
                else
                    performGlobalBackTopButton=false;

                SharedPreferences.Editor spe = preferences.edit();
                spe.putBoolean("performGlobalBackTopButton", performGlobalBackTopButton);
                spe.commit();
            }
        });
        Switch performGlobalBackBottomButtonSwitch=findViewById(R.id.performGlobalBackBottomButtonSwitch);
        // Same as the top switch, but for the bottom-button key.
        performGlobalBackBottomButtonSwitch.setChecked(performGlobalBackBottomButton);
        performGlobalBackBottomButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    performGlobalBackBottomButton=true;
                else
                    performGlobalBackBottomButton=false;

                SharedPreferences.Editor spe = preferences.edit();
                spe.putBoolean("performGlobalBackBottomButton", performGlobalBackBottomButton);
                spe.commit();
            }
        });

        final Button b = findViewById(R.id.button);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // These checks only warn; the flow continues even if either package is missing.
                if (!isPackageInstalled("com.samsung.android.samsungpay.gear")) {
                    Toast.makeText(MainActivity.this, "Samsung Pay not installed!",
                            Toast.LENGTH_LONG).show();
                }
                if (!isPackageInstalled("com.samsung.android.bixby.agent")) {
                    Toast.makeText(MainActivity.this, "Bixby not installed!",
                            Toast.LENGTH_LONG).show();
                }
                // The carousel opens only while this app's service is enabled. Otherwise the
                // system accessibility settings open so the user can enable it, and the next tap
                // checks again.
                if (isAccessibilityServiceEnabled(MainActivity.this, MyAccessibilityService.class))
                    showInstalledAppsRecyclerView();
                else {
                    Intent myIntent = new Intent();
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(myIntent);
                }
            }
        });
    }
    /**
     * Any installed package counts, launchable or not; a failed lookup means not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs on a plain thread off the UI thread. It fills both tables first, then sorts the keys
     * and builds the name and icon lists from them in sorted order.
     */
    void loadPackagesInBackground() {
        Thread th=new Thread(new Runnable() {
            @Override
            public void run() {
                htInstalledApkIcons=new Hashtable();
                htInstalledApkApplicationInfo=new Hashtable();

                PackageManager pm = getPackageManager();
                List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

                int appListSize=appList.size();
                installedApkNamesAndPackages = new String[appListSize];


                int apkInstalledCount=0;
                for (int i=0; i<appListSize; i++) {
                    ApplicationInfo applicationInfo = appList.get(i);

                    // Only apps with a launch intent are listed, since the service starts mappings
                    // through that intent.
                    if(applicationInfo != null && (pm.getLaunchIntentForPackage(applicationInfo.packageName) != null)) {
                        // The key joins label and package with "|", e.g. "Maps|com.example.maps",
                        // so two apps sharing a label still get distinct keys.
                        installedApkNamesAndPackages[apkInstalledCount] = pm.getApplicationLabel(applicationInfo).toString()+"|"+applicationInfo.packageName;
                        // This app's own entry is relabelled "(unset)", so choosing it clears a
                        // mapping instead of mapping the button to this app.
                        if (applicationInfo.packageName.equals("org.telbenor.spayremap"))
                            installedApkNamesAndPackages[apkInstalledCount] = "(unset)|"+applicationInfo.packageName;

                        // Icon and info are stored under the final key, after any relabelling, so
                        // later lookups by array entry find them.
                        htInstalledApkIcons.put(installedApkNamesAndPackages[apkInstalledCount], pm.getApplicationIcon(applicationInfo));
                        htInstalledApkApplicationInfo.put(installedApkNamesAndPackages[apkInstalledCount], applicationInfo);
                        apkInstalledCount++;
                    }
                }

                // Only the filled prefix is sorted, which keeps the null tail out of the
                // comparison. Strings compare by label first, then by package after the separator,
                // and "(unset)" sorts ahead of labels that start with a letter or digit.
                Arrays.sort(installedApkNamesAndPackages, 0, apkInstalledCount);

                ArrayList<String> arrayListNames=new ArrayList<String>(apkInstalledCount);
                ArrayList<Drawable> arrayListIcons=new ArrayList<Drawable>(apkInstalledCount);

                for (int i=0; i<apkInstalledCount; i++) {
                    // The shown name is the text before the first "|", e.g.
                    // "Maps|com.example.maps" shows "Maps".
                    arrayListNames.add(installedApkNamesAndPackages[i].substring(0, installedApkNamesAndPackages[i].indexOf("|")));
                    arrayListIcons.add((Drawable)htInstalledApkIcons.get(installedApkNamesAndPackages[i]));
                }
                // The lists are published only once filled, names last, as readers check names.
                arrayListInstalledAppsIcons=arrayListIcons;
                arrayListInstalledAppsNames=arrayListNames;
            }
        });
        th.start();
    }

    /**
     * With no names, this defers to showInstalledAppsRecyclerView, which returns without changing
     * the view while loading is unfinished. A tap during loading therefore does nothing.
     */
    void showAppsRecyclerView(ArrayList arrayListIcons, ArrayList arrayListNames) {
        if ((arrayListNames==null) || (arrayListNames.size()==0)) {
            showInstalledAppsRecyclerView();
            return;
        }
        setContentView(R.layout.packages_recyclerview_layout);
        appsViewLayout = findViewById(R.id.appsViewLayout);
        WearableRecyclerView wearableRecyclerView = findViewById(R.id.recyclerview);

        wearableRecyclerView.setHasFixedSize(true);
        wearableRecyclerView.setEdgeItemsCenteringEnabled(true);
        wearableRecyclerView.setLayoutManager(
                new WearableLinearLayoutManager(this));

        MyRecyclerViewAdapter myRecyclerViewAdapter = new MyRecyclerViewAdapter(this, arrayListIcons, arrayListNames, new MyRecyclerViewAdapter.AdapterCallback() {
            @Override
            public void onItemClicked(Integer menuPosition) {
                // The tapped position indexes the sorted array directly. This is correct only
                // because the name list was built from that array in the same order.
                String appLabelAndPackage=installedApkNamesAndPackages[menuPosition];
                ApplicationInfo applicationInfo=(ApplicationInfo)htInstalledApkApplicationInfo.get(appLabelAndPackage);
                packageNameBottomButton=applicationInfo.packageName;
                // The label is read again from the package manager rather than split from the key,
                // so the "(unset)" entry still yields this app's real label until it is cleared
                // below.
                applicationLabelBottomButton=getPackageManager().getApplicationLabel(applicationInfo).toString();
                // Packages whose names contain either word are refused and nothing is saved. The
                // service watches events from two packages with such names.
                if ((packageNameBottomButton.contains("bixby")) || (packageNameBottomButton.contains("samsungpay"))) {
                    Toast.makeText(MainActivity.this, "Please select a different app",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Picking the "(unset)" entry stores empty strings, which the service treats as no
                // mapping.
                if (appLabelAndPackage.startsWith("(unset)")) {
                    packageNameBottomButton="";
                    applicationLabelBottomButton="";
                    Toast.makeText(MainActivity.this, "Bottom button unset",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "Bottom button mapped to " + applicationLabelBottomButton,
                            Toast.LENGTH_LONG).show();
                }
                // Package and label are written in one commit, so the stored pair always changes
                // together.
                SharedPreferences.Editor spe = preferences.edit();
                spe.putString("packageNameBottomButton", packageNameBottomButton);
                spe.putString("applicationLabelBottomButton", applicationLabelBottomButton);
                spe.commit();

            }

            @Override
            public void onItemLongClicked(Integer menuPosition) {
                // Same steps as a short tap, but for the top-button fields and keys.
                String appLabelAndPackage=installedApkNamesAndPackages[menuPosition];
                ApplicationInfo applicationInfo=(ApplicationInfo)htInstalledApkApplicationInfo.get(appLabelAndPackage);
                packageNameTopButton=applicationInfo.packageName;
                applicationLabelTopButton=getPackageManager().getApplicationLabel(applicationInfo).toString();
                if ((packageNameTopButton.contains("bixby")) || (packageNameTopButton.contains("samsungpay"))) {
                    Toast.makeText(MainActivity.this, "Please select a different app",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (appLabelAndPackage.startsWith("(unset)")) {
                    packageNameTopButton="";
                    applicationLabelTopButton="";
                    Toast.makeText(MainActivity.this, "Top button unset",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "Top button mapped to " + applicationLabelTopButton,
                            Toast.LENGTH_LONG).show();
                }
                SharedPreferences.Editor spe = preferences.edit();
                spe.putString("packageNameTopButton", packageNameTopButton);
                spe.putString("applicationLabelTopButton", applicationLabelTopButton);
                spe.commit();
            }
        });

        wearableRecyclerView.setAdapter(myRecyclerViewAdapter);
        // Focus lets the list receive the rotary input events handled below.
        wearableRecyclerView.requestFocus();

        //enable scrolling by rotating watch bezel
        wearableRecyclerView.setOnGenericMotionListener(
                new View.OnGenericMotionListener() {
                    @Override
                    public boolean onGenericMotion(View v, MotionEvent ev) {
                        // Only rotary scroll events are consumed; any other event returns false so
                        // default handling continues.
                        if (ev.getAction() == MotionEvent.ACTION_SCROLL &&
                                ev.isFromSource(InputDeviceCompat.SOURCE_ROTARY_ENCODER)) {
                            // Don't forget the negation here
                            float delta = -ev.getAxisValue(MotionEvent.AXIS_SCROLL) *
                                    ViewConfigurationCompat.getScaledVerticalScrollFactor(
                                            ViewConfiguration.get(MainActivity.this), MainActivity.this);
                            // Swap these axes if you want to do horizontal scrolling instead
                            v.scrollBy(0, Math.round(delta));
                            return true;
                        }
                        return false;
                    }
                });
    }


    /**
     * Does nothing until the loader thread has published a non-empty name list.
     */
    void showInstalledAppsRecyclerView() {
        if ((arrayListInstalledAppsNames == null) || (arrayListInstalledAppsNames.size() == 0))
            return;
        showAppsRecyclerView(arrayListInstalledAppsIcons, arrayListInstalledAppsNames);
        // After onResume both labels are non-null, since their defaults are empty strings, so the
        // hint shows each time the carousel opens.
        if ((applicationLabelTopButton!=null) && (applicationLabelBottomButton!=null))
            Toast.makeText(MainActivity.this, "Short tap maps bottom button, long tap maps top button",
                    Toast.LENGTH_LONG).show();
    }


    /**
     * An enabled service counts only if both its package and its class name match, so another
     * app's service of the same class name is not mistaken for this one.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> service) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        for (AccessibilityServiceInfo enabledService : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            ServiceInfo enabledServiceInfo = enabledService.getResolveInfo().serviceInfo;
            if (enabledServiceInfo.packageName.equals(context.getPackageName()) && enabledServiceInfo.name.equals(service.getName()))
                return true;
        }

        return false;
    }


}
