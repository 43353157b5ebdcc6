/*
 * Drives SbdpService with fake download notifications and checks the overlay it shows. The checks
 * cover progress scaling, colour taken from the app icon, the overlay permission, progress read
 * from a custom content view, download-manager notifications credited to the app named in their
 * tag, turn-taking between several downloads and dropping idle ones, the notice and record kept
 * for a newly seen app, and start and finish sounds under Do Not Disturb and screen state. Time
 * only moves through idle, so the delays in each test set which timers have fired at each
 * assertion. Services are destroyed after every test.
 */
package com.evrerio.sbdp.pro;

import static com.evrerio.sbdp.pro.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import com.evrerio.sbdp.pro.pbasettings.PbaSettings;
import com.evrerio.sbdp.pro.pbasettings.PbaSettingsActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @After
    public void tearDown() {
        stopServices();
    }

    @Test
    public void lineFollowsProgressUntilRemoved() {
        SbdpService service = startService();
        // A notification is identified by package, id and tag, so the second post updates this one
        // and removing first removes the overlay.
        StatusBarNotification first = sbn("com.example.app", 1, null, progress(100, 30));
        service.onNotificationPosted(first);
        idle(2000);
        assertEquals(1, overlays().size());
        // Progress 30 of 100 scales the line to 0.3.
        assertEquals(0.3f, line().getScaleX(), 0.01f);

        service.onNotificationPosted(sbn("com.example.app", 1, null, progress(100, 60)));
        idle(2000);
        assertEquals(0.6f, line().getScaleX(), 0.01f);

        service.onNotificationRemoved(first);
        idle(2000);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void lineTakesTheColourOfTheAppsIconAndItsBand() {
        install("com.example.red", "Red");
        // An 8 by 8 icon of solid red installed for the package.
        int[] pixels = new int[64];
        java.util.Arrays.fill(pixels, 0xffff0000);
        shadowOf(app().getPackageManager()).setApplicationIcon("com.example.red", new BitmapDrawable(
                app().getResources(), Bitmap.createBitmap(pixels, 8, 8, Bitmap.Config.ARGB_8888)));
        // Per-app settings are a string set of "key:value" entries stored under the package name.
        prefs().edit().putStringSet("com.example.red", Set.of("showBackground:true")).commit();
        startService().onNotificationPosted(sbn("com.example.red", 1, null, progress(100, 30)));
        idle(2000);
        // The bar takes its colour from the icon, and with showBackground on, the window is filled
        // with the bar colour's contrast colour.
        assertEquals(0xfff80000, ((ColorDrawable) line().getBackground()).getColor());
        assertEquals(AppUtils.pickContrastColor(0xfff80000),
                ((ColorDrawable) overlays().get(0).getBackground()).getColor());
    }

    @Test
    public void overlayNeedsPermissionAndDropsNotificationsThatStopReporting() {
        SbdpService service = startService();
        // The permission is withdrawn after the service starts, and a post then shows nothing.
        ShadowSettings.setCanDrawOverlays(false);
        service.onNotificationPosted(sbn("com.example.app", 1, null, progress(100, 30)));
        idle(2000);
        assertTrue(overlays().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is back, the same notification posted again shows the overlay.
        service.onNotificationPosted(sbn("com.example.app", 1, null, progress(100, 30)));
        idle(2000);
        assertEquals(1, overlays().size());
        // the same notification, now without progress (max 0)
        service.onNotificationPosted(sbn("com.example.app", 1, null, progress(0, 0)));
        idle(2000);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void progressReadFromCustomContentView() {
        SbdpService service = startService();
        // activity_settings and container are used only as a layout and a view id that exist in
        // the app.
        RemoteViews custom = new RemoteViews(app().getPackageName(), R.layout.activity_settings);
        custom.setProgressBar(R.id.container, 200, 50, false);
        Notification n = new Notification.Builder(app(), "downloads")
                .setSmallIcon(android.R.drawable.stat_sys_download).setCustomContentView(custom).build();
        // The progress exists only inside the RemoteViews, not in the notification extras.
        assertFalse(n.extras.containsKey(Notification.EXTRA_PROGRESS));
        service.onNotificationPosted(sbn("com.example.app", 1, null, n));
        idle(2000);
        // 50 of 200, read from the custom view, gives 0.25.
        assertEquals(0.25f, line().getScaleX(), 0.01f);
    }

    @Test
    public void downloadManagerNotificationBelongsToAppInItsTag() {
        install("com.example.browser", "Browser");
        SbdpService service = startService();
        // The download provider posts the notification; the tag "1:com.example.browser" names the
        // app after the colon.
        service.onNotificationPosted(sbn("com.android.providers.downloads", 1,
                "1:com.example.browser", progress(100, 10)));
        idle(2000);
        // The browser, not the provider, is recorded in pref_pba_list and given its own settings
        // entry.
        assertEquals(Set.of("com.example.browser"), prefs().getStringSet("pref_pba_list", null));
        assertTrue(prefs().contains("com.example.browser"));

        // a second download of the same provider, told apart by its tag; the app is now off
        prefs().edit().putStringSet("com.example.browser", Set.of("enabled:false")).commit();
        service.onNotificationRemoved(sbn("com.android.providers.downloads", 1,
                "1:com.example.browser", progress(100, 10)));
        service.onNotificationPosted(sbn("com.android.providers.downloads", 1,
                "2:com.example.browser", progress(100, 10)));
        idle(2000);
        // With enabled:false, a notification that credits the browser shows nothing.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void overlayCyclesDownloadsAndDropsIdleOnes() {
        SbdpService service = startService();
        service.onNotificationPosted(sbn("com.example.a", 1, null, progress(100, 30)));
        service.onNotificationPosted(sbn("com.example.b", 1, null, progress(100, 60)));
        idle(2000);
        // a and b are posted together, and b, the newer one, shows first at 0.6; after five more
        // seconds the turn moves to a at 0.3.
        assertEquals("the newest is shown first", 0.6f, line().getScaleX(), 0.01f);
        idle(5000);
        assertEquals(0.3f, line().getScaleX(), 0.01f);
        service.onNotificationPosted(sbn("com.example.c", 1, null, progress(100, 90)));
        service.onNotificationPosted(sbn("com.example.b", 1, null, progress(100, 60)));
        idle(12000);
        // b is reposted but a gets no update, so by this point a has been dropped as idle and b is
        // showing.
        assertEquals("once a is dropped, the turn goes to the first left", 0.6f, line().getScaleX(), 0.01f);
        idle(16000);
        // With no further updates, every download ends up idle and the overlay goes away.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void idleDownloadsStayWhenHideWhenIdleIsOff() {
        SbdpService service = startService();
        // Sends the same broadcast the settings screen sends, without opening the screen.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("sbdp.pro.intent.action.SETTINGS_CHANGED").putExtra("idleHide", false));
        service.onNotificationPosted(sbn("com.example.a", 1, null, progress(100, 30)));
        idle(30000);
        assertEquals(1, overlays().size());
    }

    @Test
    public void firstProgressOfNewAppIsRecordedAndAnnounced() {
        install("com.example.app", "Example");
        SbdpService service = startService();
        service.onNotificationPosted(sbn("com.example.app", 1, null, progress(100, 30)));
        // Two notifications from the same new app record it once and post one notice.
        service.onNotificationPosted(sbn("com.example.app", 2, null, progress(100, 30)));
        idle(1000);
        assertEquals(Set.of("com.example.app"), prefs().getStringSet("pref_pba_list", null));
        // The new app's settings set gets one entry for each default setting.
        assertEquals(PbaSettings.loadDefault(app()).toList().size(),
                prefs().getStringSet("com.example.app", Set.of()).size());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The notice shows the installed label as its subtext, and tapping it opens
        // PbaSettingsActivity for that package.
        assertEquals("Example", posted.get(0).extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(PbaSettingsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("com.example.app", opens.getStringExtra("packageName"));
    }

    @Test
    public void noNoticeWhenTurnedOff() {
        SbdpService service = startService();
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("sbdp.pro.intent.action.SETTINGS_CHANGED").putExtra("pbaShowNotif", false));
        service.onNotificationPosted(sbn("com.example.app", 1, null, progress(100, 30)));
        idle(1000);
        // Turning the notice off still records the app; only the notice is skipped.
        assertTrue(prefs().getStringSet("pref_pba_list", Set.of()).contains("com.example.app"));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /**
     * Filled by the create listener with each player made during download; the field is per test
     * instance.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Uri startSound = Uri.parse("content://media/internal/audio/media/1");
    private final Uri finishSound = Uri.parse("content://media/internal/audio/media/2");

    /** Posts and removes one download with both sounds on; returns the sounds that played. */
    private List<Uri> download(boolean onlyScreenOff) {
        // Registers both sources with a 60 s duration and no preparation delay, so the players can
        // prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), startSound), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), finishSound), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Both sounds are set only under the "default" key; the app has no settings set of its
        // own.
        prefs().edit().putStringSet("default", Set.of("soundStartEnabled:true", "soundStart:" + startSound,
                "soundEnabled:true", "sound:" + finishSound, "soundScreenOff:" + onlyScreenOff)).commit();
        SbdpService service = startService();
        StatusBarNotification sbn = sbn("com.example.app", 1, null, progress(100, 30));
        service.onNotificationPosted(sbn);
        service.onNotificationRemoved(sbn);
        idle(1000);
        List<Uri> played = new ArrayList<>();
        for (ShadowMediaPlayer p : players) {
            // A sound counts as played only when its player reached STARTED; the data source tells
            // which sound it was.
            if (p.getState() == ShadowMediaPlayer.State.STARTED) {
                played.add(p.getDataSource().equals(DataSource.toDataSource(app(), startSound)) ? startSound : finishSound);
            }
        }
        return played;
    }

    @Test
    public void startAndFinishSoundsPlay() {
        assertEquals(List.of(startSound, finishSound), download(false));
    }

    @Test
    public void soundsAreSilentUnderDoNotDisturb() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The priority-only interruption filter must keep both sounds silent.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertTrue(download(false).isEmpty());
    }

    @Test
    public void screenOffOnlySoundsWaitForTheScreenToBeOff() {
        // The screen is on by default, so sounds limited to screen-off stay silent.
        assertTrue(download(true).isEmpty());
        players.clear();
        stopServices();
        // Players from the first run are cleared and its service destroyed before the screen turns
        // off, so the second run counts only its own two sounds.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertEquals(2, download(true).size());
    }
}
