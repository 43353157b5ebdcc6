/*
 * Static helpers that play the device's part in the Robolectric tests. They grant the overlay
 * permission, bind and connect SbdpService, build progress notifications and their
 * StatusBarNotification wrappers, install fake packages, advance the main looper's clock, and find
 * the overlay windows among everything the WindowManager holds. Every service controller is kept
 * in one static list that stopServices destroys and empties, so tests must call it from @After or
 * the services leak into later tests. open and pickColour drive the settings screens as a user
 * would.
 */
package com.evrerio.sbdp.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Does the device's part for the tests: permissions, binding, notifications, time. */
public final class Host {
    /**
     * Static and therefore shared by every test in the JVM; only stopServices empties it.
     */
    private static final List<ServiceController<SbdpService>> services = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The user allows the overlay; the system binds and connects the listener. */
    public static SbdpService startService() {
        // The permission is set before create, so the service can show overlays from its first
        // notification.
        ShadowSettings.setCanDrawOverlays(true);
        // Bound with the listener SERVICE_INTERFACE intent, the way the system binds a
        // notification listener.
        ServiceController<SbdpService> c = Robolectric.buildService(SbdpService.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().bind();
        // The connected callback is called by hand, since nothing else connects it in the test.
        c.get().onListenerConnected();
        services.add(c);
        return c.get();
    }

    /** Call from @After: receivers of a running service outlive the test otherwise. */
    public static void stopServices() {
        for (ServiceController<SbdpService> c : services) c.destroy();
        services.clear();
    }

    public static Notification progress(int max, int progress) {
        // setProgress(max, progress, false) gives a determinate bar; a max of 0 means the
        // notification reports no progress.
        return new Notification.Builder(app(), "downloads").setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(max, progress, false).build();
    }

    public static StatusBarNotification sbn(String pkg, int id, String tag, Notification n) {
        // The package doubles as the op package, and the uid and times are fixed, so only pkg, id
        // and tag tell two notifications apart.
        return new StatusBarNotification(pkg, pkg, id, tag, 10001, 0, 0, n,
                Process.myUserHandle(), 0);
    }

    public static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // This label is what the service shows for the app, for example as the new-app notice's
        // subtext.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    public static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due, so delays and
        // animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The windows shown on top of other apps (screens' windows left out). */
    public static List<View> overlays() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only application-overlay windows count; activity windows opened by a test are left
            // out.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(v);
        }
        return overlays;
    }

    /** The line overlay's bar, inside the container the window holds. */
    public static View line() {
        // The line's progress is its horizontal scale: 30 of 100 gives getScaleX() == 0.3.
        return ((ViewGroup) overlays().get(0)).getChildAt(0);
    }

    /** Opens a settings screen; its preferences, nested in a style screen's preview fragment. */
    public static PreferenceFragment open(ActivityController<? extends Activity> screen) {
        // setup runs the activity through create, start and resume, so the fragments exist and
        // onResume has run.
        Fragment container = screen.setup().get().getFragmentManager().findFragmentById(R.id.container);
        // The main screen puts the PreferenceFragment straight into the container, while the style
        // screens put it under a preview fragment as settingsFragment.
        return container instanceof PreferenceFragment ? (PreferenceFragment) container
                : (PreferenceFragment) container.getChildFragmentManager().findFragmentById(R.id.settingsFragment);
    }

    /** The user taps the colour entry at the position, types the text into its dialog and taps OK. */
    public static void pickColour(ListView list, int position, String typed) {
        list.performItemClick(null, position, position);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without this, the positive button's click would still be waiting in the looper when the
        // caller checks.
        idle(0);  // the dialog posts the click
    }

    /** Collects the in-process broadcasts with the given action. */
    public static List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        // The receiver stays registered, and the returned list fills in delivery order as
        // broadcasts arrive.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }
}
