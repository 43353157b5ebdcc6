/*
 * Base for a settings-list row. It keeps the context, the package name and the PbaSettings loaded
 * for that name when built. Subclasses supply the title, icon and summary. The title is also the
 * text the list filter matches, through getText.
 */
package com.evrerio.sbdp.pro.pbasettings;

import android.content.Context;
import android.graphics.drawable.Drawable;

import widget.filter.Labeled;

public abstract class PbaItem implements Labeled {
    private PbaSettings settings;
    private final String packageName;
    final Context context;

    PbaItem(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        settings = PbaSettings.load(context, packageName);
    }

    String getPackageName() {
        return packageName;
    }

    abstract String getTitle();

    @Override
    public String getText() {
        return getTitle();
    }

    PbaSettings getSettings() {
        return settings;
    }

    abstract Drawable getIcon();
    abstract String getSummary();

    boolean isDefault() {
        return false;
    }

    boolean isEnabled() {
        return settings.isEnabled();
    }

    /**
     * Rereads the stored settings after another screen has saved them; without this the row keeps
     * its old values.
     */
    void reloadSettings() {
        settings = PbaSettings.load(context, packageName);
    }

    /**
     * Takes effect at once: save stores the whole settings set and broadcasts the change.
     */
    void setEnabled(boolean enabled) {
        settings.setEnabled(enabled);
        settings.save();
    }
}
