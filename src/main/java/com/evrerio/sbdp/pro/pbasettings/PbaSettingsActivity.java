/*
 * Edits one package's settings: onCreate loads them for the packageName extra and fills the
 * preference fragment, and the buttons preview, save or cancel. Save copies the fragment's values
 * into the loaded settings and stores them, which also broadcasts the change. It then returns OK
 * with the package name PbaListActivity matches against. Preview sends the same values in a local
 * RUN_DEMO broadcast without storing anything.
 */
package com.evrerio.sbdp.pro.pbasettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evrerio.sbdp.pro.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PbaSettingsActivity extends Activity implements View.OnClickListener {
    private PbaSettings settings;
    private PbaSettingsFragment settingsFragment;
    private Button previewButton;
    private Button saveButton;
    private Button cancelButton;

    private void applyToSettings(PbaSettings s) {
        // Copies every field the fragment edits; the enabled flag is not touched, so it keeps its
        // loaded value.
        s.setColorDynamic(settingsFragment.isDynamicColor());
        s.setColor(settingsFragment.getColor());
        s.setSoundEnabled(settingsFragment.isSoundEnabled());
        s.setSoundScreenOff(settingsFragment.isSoundScreenOff());
        s.setSoundUri(settingsFragment.getSoundUri());
        s.setShowBackground(settingsFragment.isShowBackground());
        s.setSoundStartEnabled(settingsFragment.isSoundStartEnabled());
        s.setSoundStartUri(settingsFragment.getStartSoundUri());
    }

    private void sendPreviewBroadcast() {
        // The preview starts from the default settings and overlays the fragment's values, so only
        // enabled comes from the defaults; the package name sent is the edited one.
        PbaSettings s = PbaSettings.loadDefault(getApplicationContext());
        applyToSettings(s);
        Intent intent = new Intent("sbdp.pro.intent.action.RUN_DEMO");
        intent.putStringArrayListExtra("pbaSettings", s.toList());
        intent.putExtra("pbaPkgName", settings.getPkgName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void saveAndFinish() {
        applyToSettings(settings);
        settings.save();
        Intent i = new Intent();
        i.putExtra("packageName", settings.getPkgName());
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == previewButton) {
            sendPreviewBroadcast();
        } else if (v == saveButton) {
            saveAndFinish();
        } else if (v == cancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // Without a package name there is nothing to load, so the screen closes with a cancelled
        // result.
        if (i == null || !i.hasExtra("packageName") ||
                i.getStringExtra("packageName") == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        settings = PbaSettings.load(this, i.getStringExtra("packageName"));
        setContentView(R.layout.pba_settings_activity);
        settingsFragment = (PbaSettingsFragment) getFragmentManager().findFragmentById(R.id.prefs_fragment);
        // The fragment's preference fields are set in its onCreate, so this call must come after
        // setContentView inflates it.
        settingsFragment.loadSettings(settings);
        previewButton = findViewById(R.id.btnPreview);
        previewButton.setOnClickListener(this);
        saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        setTitle(i.getStringExtra("appName"));
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
