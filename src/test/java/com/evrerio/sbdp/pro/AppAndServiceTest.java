/*
 * Checks app-level behaviour: the manifest's application class starts and logs, the listener
 * service asks to rebind and schedules its own restart, the bug report travels as a shared file,
 * the notification-access summary follows the system setting, the contrast colour follows
 * luminance, and right-to-left locales are detected. Services started through Host are destroyed
 * after each test so that their receivers do not carry over.
 */
package com.evrerio.sbdp.pro;

import static com.evrerio.sbdp.pro.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings.Secure;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AppAndServiceTest {

    @After
    public void tearDown() {
        stopServices();
    }

    @Test
    public void appStartsFromTheManifest() {
        assertTrue(app() instanceof ApplicationBase);
        // The first SBDPPro log line comes from ApplicationBase.onCreate, so the application class
        // runs before anything else logs.
        assertTrue(ShadowLog.getLogsForTag("SBDPPro").get(0).msg.startsWith("ApplicationBase: onCreate"));
    }

    @Test
    public void listenerRebindsWhenDisconnectedAndRestartsAfterDestroy() {
        SbdpService service = startService();
        // The shadow keeps a running total, so each check compares against the count read just
        // before the action.
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        service.onListenerDisconnected();
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());

        // Destroying the service must leave an alarm whose PendingIntent starts SbdpService again.
        stopServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SbdpService.class.getName(), restart.getComponent().getClassName());

        rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        // A start from that alarm, while the listener is not connected, asks for exactly one
        // rebind.
        SbdpService restarted = Robolectric.buildService(SbdpService.class, restart).create().startCommand(0, 1).get();
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
        restarted.onListenerConnected();
        restarted.onStartCommand(restart, 0, 2);
        // Once onListenerConnected has run, a further start command leaves the count unchanged.
        assertEquals("no rebind while connected", rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
        restarted.onDestroy();
    }

    @Test
    public void bugReportSendsTheLogThroughTheFileProvider() throws Exception {
        ProUtils.logDebug("bug report marker");
        ListView list = open(Robolectric.buildActivity(Settings.class)).getView().findViewById(android.R.id.list);
        // Position 8 of the main list is the bug-report entry; position 7 is notification access.
        list.performItemClick(null, 8, 8);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evrerio.sbdp.pro.fileprovider", stream.getAuthority());
        // The SEND intent carries a mailto selector and must grant read permission on the attached
        // URI.
        assertEquals("mailto", send.getSelector().getData().getScheme());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String text;
        try (InputStream in = app().getContentResolver().openInputStream(stream)) {
            text = new String(in.readAllBytes());
        }
        // The attached log holds the line written above under the SBDPPro tag and leaves out
        // LifecycleMonitor lines.
        assertTrue(text.contains("SBDPPro: bug report marker"));
        assertFalse(text.contains("LifecycleMonitor"));
    }

    @Test
    public void notificationAccessIsReadFromTheSystemSetting() {
        ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class);
        PreferenceFragment settings = open(screen);
        Preference access = settings.findPreference("pref_notification_access");
        assertEquals(app().getString(R.string.notification_access_not_granted), access.getSummary());
        ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, 7, 7);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app()).getNextStartedActivity().getAction());

        // The setting is a colon-separated list of listener components; access counts as granted
        // only when SbdpService's own component is in it.
        Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "other.app/.Listener:com.evrerio.sbdp.pro/com.evrerio.sbdp.pro.SbdpService:");
        // Pausing and resuming runs onResume again, which rereads the setting and updates the
        // summary.
        screen.pause().resume();
        assertEquals(app().getString(R.string.notification_access_granted), access.getSummary());
        Secure.putString(app().getContentResolver(), "enabled_notification_listeners", "other.app/.Listener");
        screen.pause().resume();
        assertEquals(app().getString(R.string.notification_access_not_granted), access.getSummary());
    }

    @Test
    public void contrastColourDependsOnLuminance() {
        // White and green get the dark contrast value, while black and blue get the light one.
        assertEquals(0x46000000, AppUtils.pickContrastColor(0xffffffff));
        assertEquals(0x46ffffff, AppUtils.pickContrastColor(0xff000000));
        assertEquals(0x46ffffff, AppUtils.pickContrastColor(0xff0000ff));
        assertEquals(0x46000000, AppUtils.pickContrastColor(0xff00ff00));
    }

    @Test
    @Config(qualifiers = "ar")
    public void rightToLeftLocaleIsSeen() {
        // The "ar" qualifier puts an Arabic locale in force, which is laid out right to left.
        assertTrue(ProUtils.isRtl());
    }
}
