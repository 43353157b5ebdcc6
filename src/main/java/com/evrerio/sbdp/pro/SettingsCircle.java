/*
 * Settings screen for the circle style. The activity hosts a preview fragment. A preferences
 * fragment turns changes to circle size and background color into SETTINGS_CHANGED local
 * broadcasts, which SbdpService passes to its controller. The preview button loads the default
 * PbaSettings and sends them in a RUN_DEMO local broadcast. The screen listens for preference
 * changes only between the preferences fragment's onStart and onStop.
 */
package com.evrerio.sbdp.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evrerio.sbdp.pro.pbasettings.PbaSettings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SettingsCircle extends Activity {
    private static SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Adds the fragment only on first creation; after a recreation the fragment manager
        // restores the fragment already added, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new CirclePreviewFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
            Preference.OnPreferenceChangeListener {
        private SharedPreferences prefSharedPrefs;

        void refreshSettings() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.style_settings_circle);
            // Kept so that onStart and onStop register and unregister against the same
            // SharedPreferences object.
            prefSharedPrefs = getPreferenceScreen().getSharedPreferences();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            // Accepts every proposed value.
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            refreshSettings();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
            refreshSettings();

            // The intent gets an action only for the keys handled below; for any other key it has
            // no action, and the check below sends nothing.
            Intent intent = new Intent();

            switch(key) {
                case "pref_circle_size":
                    intent.setAction("sbdp.pro.intent.action.SETTINGS_CHANGED");
                    // The extra carries only the changed value under its own name, with 50 as the
                    // size when none is stored.
                    intent.putExtra("circleSize", sharedPrefs.getInt(key, 50));
                    break;
                case "pref_circle_color_bg":
                    intent.setAction("sbdp.pro.intent.action.SETTINGS_CHANGED");
                    // The fallback background color comes from an integer resource.
                    intent.putExtra("circleColorBg", sharedPrefs.getInt(key, getResources().getInteger(R.integer.color_default_circle_bg)));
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

            // Registered in onStart and removed in onStop, so edits made while the screen is
            // stopped are not broadcast.
            prefSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onStop() {
            super.onStop();

            prefSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public static class CirclePreviewFragment extends Fragment {

        public CirclePreviewFragment() {
        }

        private Button previewButton;

        @SuppressLint("NewApi")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_settings_circle, container, false);
            previewButton = rootView.findViewById(R.id.btnPreview);
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the demo from the stored default PbaSettings; the list form and the
                    // package name travel as extras that SbdpService's receiver hands to its
                    // controller.
                    PbaSettings pbaSettings = PbaSettings.loadDefault(v.getContext());
                    Intent intent = new Intent("sbdp.pro.intent.action.RUN_DEMO");
                    intent.putStringArrayListExtra("pbaSettings", pbaSettings.toList());
                    intent.putExtra("pbaPkgName", pbaSettings.getPkgName());
                    LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                }
            });
            // Above KitKat the preferences fragment is looked up in this fragment's child manager,
            // otherwise in the activity's manager; the result is stored in the static field.
            settingsFragment = (SettingsFragment) (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                    ? this.getChildFragmentManager() : this.getFragmentManager()
            ).findFragmentById(R.id.settingsFragment);
            return rootView;
        }
    }

}
