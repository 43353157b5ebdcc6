/*
 * Settings screen for the line style. The activity hosts a preview fragment. A preferences
 * fragment sends SETTINGS_CHANGED local broadcasts when the position, centering, edge margin or
 * thickness changes. The position list shows its chosen entry as its summary, refreshed on resume
 * and on every preference change. The preview button sends RUN_DEMO with the default PbaSettings,
 * the same way the circle screen does.
 */
package com.evrerio.sbdp.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evrerio.sbdp.pro.pbasettings.PbaSettings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SettingsLine extends Activity {
    private static SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Adds the fragment only on first creation, because after a recreation the fragment
        // manager restores the one already added.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new LinePreviewFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
            Preference.OnPreferenceChangeListener {
        private SharedPreferences prefSharedPrefs;
        private ListPreference positionPreference;

        /**
         * Shows the label of the selected position entry rather than its stored value; getEntry
         * gives null when the stored value matches no entry.
         */
        void refreshSummary() {
            positionPreference.setSummary(positionPreference.getEntry());
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.style_settings_line);
            prefSharedPrefs = getPreferenceScreen().getSharedPreferences();
            // Looked up once after the XML is loaded; refreshSummary depends on it being set.
            positionPreference = (ListPreference) findPreference("pref_position");
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            // Accepts every proposed value.
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();

            refreshSummary();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
            // Runs for every changed key, not only pref_position.
            refreshSummary();

            // The intent gets an action only for the four keys below; for any other key the check
            // at the end sends nothing.
            Intent intent = new Intent();

            switch(key) {
                case "pref_position":
                    intent.setAction("sbdp.pro.intent.action.SETTINGS_CHANGED");
                    // Position is sent as its stored string, or "TOP" when none is stored.
                    intent.putExtra("position", sharedPrefs.getString(key, "TOP"));
                    break;
                case "pref_centered":
                    intent.setAction("sbdp.pro.intent.action.SETTINGS_CHANGED");
                    intent.putExtra("centered", sharedPrefs.getBoolean(key, false));
                    break;
                // Stored under pref_edge_margin2 but sent as the edgeMargin extra, with 0 when
                // none is stored.
                case "pref_edge_margin2":
                    intent.setAction("sbdp.pro.intent.action.SETTINGS_CHANGED");
                    intent.putExtra("edgeMargin", sharedPrefs.getInt(key, 0));
                    break;
                case "pref_thickness":
                    intent.setAction("sbdp.pro.intent.action.SETTINGS_CHANGED");
                    // Thickness falls back to 1 when none is stored.
                    intent.putExtra("thickness", sharedPrefs.getInt(key, 1));
                    break;

                default: break;
            }


            if ("sbdp.pro.intent.action.SETTINGS_CHANGED".equals(intent.getAction())) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // Registered only while the fragment is started, so edits made while it is stopped are
            // not broadcast.
            prefSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onStop() {
            super.onStop();

            prefSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public static class LinePreviewFragment extends Fragment {

        public LinePreviewFragment() {
        }

        private Button previewButton;

        @SuppressLint("NewApi")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_settings_line, container, false);
            previewButton = rootView.findViewById(R.id.btnPreview);
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The demo uses the stored default PbaSettings, sent as a string list plus the
                    // package name under the same extras the circle screen uses.
                    PbaSettings pbaSettings = PbaSettings.loadDefault(v.getContext());
                    Intent intent = new Intent("sbdp.pro.intent.action.RUN_DEMO");
                    intent.putStringArrayListExtra("pbaSettings", pbaSettings.toList());
                    intent.putExtra("pbaPkgName", pbaSettings.getPkgName());
                    LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                }
            });
            // Above KitKat the preferences fragment is looked up in the child manager, otherwise
            // in the activity's manager.
            settingsFragment = (SettingsFragment) (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                    ? this.getChildFragmentManager() : this.getFragmentManager()
            ).findFragmentById(R.id.settingsFragment);
            return rootView;
        }
    }

}
