/*
 * Preference screen for one package's settings, built from an XML resource; the activity reads the
 * values back through getters. loadSettings must run after onCreate, since it fills the
 * preferences found there and sets the package name used for dynamic colors. The two sound URIs
 * live in fields, not in preferences. Tapping a sound entry opens the system ringtone picker, and
 * its result updates the field and the summaries. Turning dynamic color on copies the app's
 * primary color into the color picker.
 */
package com.evrerio.sbdp.pro.pbasettings;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.evrerio.sbdp.pro.R;
import com.evrerio.sbdp.pro.AppUtils;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class PbaSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    private CheckBoxPreference dynamicColorPref;
    private ColorPickerPreference colorPref;
    private CheckBoxPreference soundEnabledPref;
    private Preference soundPref;
    private CheckBoxPreference soundScreenOffPref;
    private CheckBoxPreference showBackgroundPref;
    private CheckBoxPreference startSoundEnabledPref;
    private Preference startSoundPref;
    /**
     * Current sound choices, handed out by the getters on save; null means no sound.
     */
    private Uri soundUri;
    private Uri startSoundUri;

    /**
     * Set by loadSettings; dynamic color lookups use it.
     */
    private String packageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pba_settings);

        dynamicColorPref = (CheckBoxPreference)findPreference("pref_pba_color_dynamic");
        // Only this preference gets a change listener; the others are read only when the activity
        // saves.
        dynamicColorPref.setOnPreferenceChangeListener(this);
        colorPref = (ColorPickerPreference)findPreference("pref_pba_color");
        startSoundEnabledPref = (CheckBoxPreference)findPreference("pref_pba_sound_start_enable");
        startSoundPref = findPreference("pref_pba_sound_start");
        soundEnabledPref = (CheckBoxPreference)findPreference("pref_pba_sound_enable");
        soundPref = findPreference("pref_pba_sound");
        soundScreenOffPref = (CheckBoxPreference)findPreference("pref_pba_sound_screen_off");
        showBackgroundPref = (CheckBoxPreference)findPreference("pref_pba_show_background");
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        if (preference == soundPref || preference == startSoundPref) {
            Uri val = (preference == soundPref) ? soundUri : startSoundUri;
            // Request codes 101 and 102 tell the two pickers apart in onActivityResult.
            final int reqCode = (preference == soundPref) ? 101 : 102;
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // The current URI is preselected. The picker lists notification sounds with default
            // and silent entries, and picking default returns the system default notification URI.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, val);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    Settings.System.DEFAULT_NOTIFICATION_URI);
            startActivityForResult(intent, reqCode);
            // Returning true consumes the click, so the base class does nothing more with it.
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    public boolean onPreferenceChange(Preference preference, Object o) {
        if (preference == dynamicColorPref) {
            // Turned on, the picker shows the app's primary color, which getColor then returns on
            // save. Turned off, the color stays as it was.
            if ((Boolean)o) {
                colorPref.onColorChanged(AppUtils.getAppPrimaryColor(getActivity(), packageName));
            }
        }
        // Always true, so every change is kept.
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 101) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            // Choosing silent returns a null URI, which clears the sound; a cancelled pick leaves
            // the old URI.
            soundUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            updateSoundSummaries();
        }
        if ((requestCode == 102) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            startSoundUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            updateSoundSummaries();
        }
    }

    void loadSettings(PbaSettings settings) {
        packageName = settings.getPkgName();
        dynamicColorPref.setChecked(settings.isColorDynamic());
        // With dynamic color, the picker shows the app's primary color in place of the stored one.
        colorPref.onColorChanged(settings.isColorDynamic() ? AppUtils
                .getAppPrimaryColor(getActivity(), packageName) : settings.getColor());
        startSoundEnabledPref.setChecked(settings.isSoundStartEnabled());
        soundEnabledPref.setChecked(settings.isSoundEnabled());
        soundScreenOffPref.setChecked(settings.isSoundScreenOff());
        showBackgroundPref.setChecked(settings.isShowBackground());
        startSoundUri = settings.getSoundStartUri();
        soundUri = settings.getSoundUri();
        updateSoundSummaries();
    }

    // Sounds that can no longer be resolved are dropped
    private void updateSoundSummaries() {
        // Both summaries are reset first, so a null or unresolvable URI shows the none text.
        soundPref.setSummary(getString(R.string.pbas_sound_none));
        startSoundPref.setSummary(getString(R.string.pbas_sound_none));
        if (soundUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), soundUri);
            if (ringtone != null) {
                soundPref.setSummary(ringtone.getTitle(getActivity()));
            } else {
                // The cleared URI is what getSoundUri returns on save, so the unresolvable sound
                // is not stored again.
                soundUri = null;
            }
        }
        if (startSoundUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), startSoundUri);
            if (ringtone != null) {
                startSoundPref.setSummary(ringtone.getTitle(getActivity()));
            } else {
                // The same applies to the start sound: getStartSoundUri returns null after this.
                startSoundUri = null;
            }
        }
    }

    boolean isDynamicColor() {
        return dynamicColorPref.isChecked();
    }

    int getColor() {
        return colorPref.getColor();
    }

    boolean isSoundStartEnabled() {
        return startSoundEnabledPref.isChecked();
    }

    boolean isSoundEnabled() {
        return soundEnabledPref.isChecked();
    }

    boolean isSoundScreenOff() {
        return soundScreenOffPref.isChecked();
    }

    boolean isShowBackground() {
        return showBackgroundPref.isChecked();
    }

    Uri getSoundUri() {
        return soundUri;
    }

    Uri getStartSoundUri() {
        return startSoundUri;
    }
}
