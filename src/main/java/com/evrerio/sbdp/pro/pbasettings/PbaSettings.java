/*
 * Holds one package's display settings and moves them between memory, the default shared
 * preferences and broadcasts. load reads a string set stored under the package name, each entry a
 * "key:value" pair, and falls back to defaults. save writes the set back and sends a local
 * PBA_SETTINGS_CHANGED broadcast with the same entries as a list, plus the package name. fromList
 * rebuilds settings from such a list. Setters are package-private, and nothing is stored until
 * save is called.
 */
package com.evrerio.sbdp.pro.pbasettings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PbaSettings {
    private final Context context;

    private boolean enabled;
    private int color;
    private boolean colorDynamic;
    private boolean soundEnabled;
    private boolean soundScreenOff;
    private Uri soundUri;
    private boolean soundStartEnabled;
    private Uri soundStartUri;
    private boolean showBackground;
    /**
     * Not final: load gives a copy of the default settings the requested package's name.
     */
    private String pkgName;

    private PbaSettings(Context context, String pkgName) {
        this.context = context;
        this.pkgName = pkgName;
        // Construction defaults are: enabled, dynamic color, no sounds and no background;
        // soundScreenOff keeps the field default false. The fixed color is white from KitKat on,
        // and holo blue dark before.
        this.enabled = true;
        this.colorDynamic = true;
        this.color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Color.WHITE
                : context.getResources().getColor(android.R.color.holo_blue_dark);
        this.soundEnabled = false;
        this.soundStartEnabled = false;
        this.soundUri = null;
        this.soundStartUri = null;
        this.showBackground = false;
    }

    private void notifySettingsChanged() {
        Intent i = new Intent("sbdp.intent.action.PBA_SETTINGS_CHANGED");
        i.putStringArrayListExtra("pbaSettings", toList());
        i.putExtra("pbaPkgName", getPkgName());
        // A local broadcast, so only receivers inside this app get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    // Serialized as "key:value" entries
    private Set<String> toPrefsSet() {
        Set<String> s = new HashSet<>();
        s.add("enabled:"+enabled);
        s.add("colorDynamic:"+colorDynamic);
        s.add("color:"+color);
        s.add("soundEnabled:"+soundEnabled);
        s.add("soundStartEnabled:"+soundStartEnabled);
        s.add("soundScreenOff:"+soundScreenOff);
        // Null URIs are left out, and fromPrefsSet then leaves them null, so "no sound" survives a
        // save and load.
        if (soundUri != null) {
            s.add("sound:"+soundUri.toString());
        }
        if (soundStartUri != null) {
            s.add("soundStart:"+soundStartUri.toString());
        }
        s.add("showBackground:"+showBackground);
        return s;
    }

    public static PbaSettings load(Context context, String pkgName) {
        try {
            // Each package's set is stored under the package name itself, so "default" is one key
            // among the package names.
            Set<String> set = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(pkgName, null);
            if (set == null) {
                // With nothing stored, "default" gets the construction defaults. Any other package
                // gets a copy of the default settings under its own name, through one recursive
                // call via loadDefault.
                if (pkgName.equals("default")) {
                    return new PbaSettings(context, pkgName);
                } else {
                    // Packages without stored settings start from the defaults
                    PbaSettings s = loadDefault(context);
                    s.pkgName = pkgName;
                    return s;
                }
            }
            return fromPrefsSet(context, pkgName, set);
        } catch (Throwable t) {
            t.printStackTrace();
            return new PbaSettings(context, pkgName);
        }
    }

    private static PbaSettings fromPrefsSet(Context context, String pkgName, Set<String> set) {
        PbaSettings p = new PbaSettings(context, pkgName);
        if (set == null) {
            return p;
        }
        for (String val : set) {
            String[] parts = val.split(":", 2);
            switch (parts[0]) {
                case "enabled":
                    p.setEnabled(Boolean.valueOf(parts[1]));
                    break;
                case "colorDynamic":
                    p.setColorDynamic(Boolean.valueOf(parts[1]));
                    break;
                case "color":
                    // Colors are stored as signed ints; for example, opaque white is stored as
                    // "color:-1".
                    p.setColor(Integer.valueOf(parts[1]));
                    break;
                case "soundEnabled":
                    p.setSoundEnabled(Boolean.valueOf(parts[1]));
                    break;
                case "soundStartEnabled":
                    p.setSoundStartEnabled(Boolean.valueOf(parts[1]));
                    break;
                case "soundScreenOff":
                    p.setSoundScreenOff(Boolean.valueOf(parts[1]));
                    break;
                case "sound":
                    p.setSoundUri(Uri.parse(parts[1]));
                    break;
                case "soundStart":
                    p.setSoundStartUri(Uri.parse(parts[1]));
                    break;
                case "showBackground":
                    p.setShowBackground(Boolean.valueOf(parts[1]));
                    break;
            }
        }
        return p;
    }

    public static PbaSettings fromList(Context context, String pkgName, ArrayList<String> list) {
        // Identical entries collapse. If a key appears twice with different values, the value read
        // last in HashSet order wins.
        Set<String> set = new HashSet<>(list);
        return fromPrefsSet(context, pkgName, set);
    }

    public static PbaSettings loadDefault(Context context) {
        return load(context, "default");
    }

    public ArrayList<String> toList() {
        // The entry order follows the HashSet and is not fixed.
        return new ArrayList<>(toPrefsSet());
    }

    public int getColor() {
        return color;
    }

    public boolean isColorDynamic() {
        return colorDynamic;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isSoundScreenOff() {
        return soundScreenOff;
    }

    public boolean isSoundStartEnabled() {
        return soundStartEnabled;
    }

    public String getPkgName() {
        return pkgName;
    }

    public boolean isShowBackground() {
        return showBackground;
    }

    public Uri getSoundUri() {
        return soundUri;
    }

    public Uri getSoundStartUri() {
        return soundStartUri;
    }

    public void save() {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putStringSet(pkgName, toPrefsSet()).apply();
            notifySettingsChanged();
        } catch (Throwable t) {
            // Failures are printed and not rethrown, and no broadcast is sent.
            t.printStackTrace();
        }
    }

    void setColor(int color) {
        this.color = color;
    }

    void setColorDynamic(boolean colorDynamic) {
        this.colorDynamic = colorDynamic;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    void setSoundScreenOff(boolean soundScreenOff) {
        this.soundScreenOff = soundScreenOff;
    }

    void setSoundStartEnabled(boolean soundStartEnabled) {
        this.soundStartEnabled = soundStartEnabled;
    }

    void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    void setSoundUri(Uri soundUri) {
        this.soundUri = soundUri;
    }

    void setSoundStartUri(Uri soundStartUri) {
        this.soundStartUri = soundStartUri;
    }

    @Override
    public String toString() {
        return "[pkg="+pkgName+"; enabled="+enabled+"; color="+color
                +"; sound="+soundUri+"; soundStart="+soundStartUri+"]";
    }
}
