/*
 * Hosts the main settings as a PreferenceFragment built from R.xml.settings and keeps a running
 * service in step with them. While the fragment is started, it listens to the shared preferences
 * and turns a change to any of four keys into one in-process SETTINGS_CHANGED broadcast, with the
 * new value under that key's own extra name. Each resume rereads whether notification access is
 * granted. A tap on the bug-report entry writes the log to a cache file and hands that file to
 * AppUtils to send.
 */
package com.evrerio.sbdp.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Main settings screen: overlay style, idle hiding, animation and the new-app notice, plus the
 * entries that open the two style screens, the app list and the system's notification-access
 * settings, and one that sends a bug report.
 */
public class Settings extends Activity {

    /**
     * Stored by name in "pref_style" (the tests write "CIRCLE"), so a renamed constant no longer
     * matches the values already saved.
     */
    public enum Style { LINE, CIRCLE }

    /**
     * Saved by name as well; the line screen's "pref_position" takes values such as "LEFT".
     */
    public enum Position { TOP, BOTTOM, LEFT, RIGHT }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Set in onCreate and only used by onStart and onStop, which the fragment lifecycle always
         * calls after onCreate.
         */
        private SharedPreferences prefSharedPrefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            prefSharedPrefs = getPreferenceScreen().getSharedPreferences();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
            // Receivers filter on this exact action string, and the tests listen for it too, so
            // both sides must change together.
            Intent intent = new Intent("sbdp.pro.intent.action.SETTINGS_CHANGED");

            // Defaults are the ones ProgressNotificationManager reads.
            switch (key) {
                case "pref_style":
                    intent.putExtra("currentStyle", sharedPrefs.getString(key, Style.LINE.name()));
                    break;
                case "pref_idle_hide":
                    intent.putExtra("idleHide", sharedPrefs.getBoolean(key, true));
                    break;
                case "pref_animated":
                    intent.putExtra("animated", sharedPrefs.getBoolean(key, true));
                    break;
                case "pref_pba_show_notif":
                    intent.putExtra("pbaShowNotif", sharedPrefs.getBoolean(key, true));
                    break;
                // Any other key returns before sending, so one change produces at most one
                // broadcast.
                default:
                    return;
            }
            // Delivered only inside this process, so the service receiving it must run in the same
            // process as this screen.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The user may come back from the system screen that grants the access.
            findPreference("pref_notification_access").setSummary(
                    ProUtils.isNotificationListenerEnabled(getActivity())
                            ? R.string.notification_access_granted : R.string.notification_access_not_granted);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Returning true marks the tap as handled, so the default preference click handling
            // never runs for this entry.
            if ("pref_bug_report".equals(preference.getKey())) {
                // The tests read this file back through a content URI with the app's fileprovider
                // authority.
                File log = new File(getActivity().getCacheDir(), "log.txt");
                try {
                    AppUtils.writeLogcat(getActivity(), log);
                    AppUtils.sendBugReport(getActivity(), log);
                } catch (IOException e) {
                    // On failure nothing is sent, but the tap still counts as handled.
                    ProUtils.logDebug("sendBugReport: " + e);
                }
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Registered only between onStart and onStop, so changes made while the screen is
            // stopped are not broadcast.
            prefSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            prefSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
