/*
 * Prints what a user would see at start: the application class, the launcher screen's title and
 * each top-level preference with its summary. It then reports that the notification listener is
 * connected.
 */
package com.evrerio.sbdp.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.service.notification.NotificationListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on Robolectric, the README's start command (not a test): Robolectric creates the
 * app from the manifest; this does the rest of the host's part as Android would: it opens the
 * launcher screen and binds and connects the notification listener.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        // The launcher activity is looked up from the manifest rather than named here. A package
        // with no launcher activity gives null, and the getComponent call then fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Screen: " + screen.getTitle());
        // Assumes the launcher screen holds a PreferenceFragment in R.id.container. Any other
        // fragment there makes the cast throw.
        PreferenceScreen entries = ((PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(R.id.container)).getPreferenceScreen();
        for (int i = 0; i < entries.getPreferenceCount(); i++) {
            Preference p = entries.getPreference(i);
            System.out.println("  " + p.getTitle() + (p.getSummary() == null ? "" : ": " + p.getSummary()));
        }

        // Robolectric's bind only calls onBind, so onListenerConnected is called by hand
        // afterwards, as the system would once the listener is bound.
        SbdpService service = Robolectric.buildService(SbdpService.class,
                new Intent(NotificationListenerService.SERVICE_INTERFACE)).create().bind().get();
        service.onListenerConnected();
        System.out.println("SbdpService: notification listener connected");
    }
}
