/*
 * Row for the settings stored under the "default" key, which packages without their own entry
 * start from. It has no icon and uses resource strings. It reports isDefault, so the adapter hides
 * its icon, package name and checkbox.
 */
package com.evrerio.sbdp.pro.pbasettings;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evrerio.sbdp.pro.R;

final class DefaultItem extends PbaItem {

    DefaultItem(Context c) {
        super(c, "default");
    }

    @Override
    Drawable getIcon() {
        return null;
    }

    @Override
    String getSummary() {
        return context.getString(R.string.pbas_default_summary);
    }

    @Override
    String getTitle() {
        return context.getString(R.string.pbas_default_title);
    }

    @Override
    boolean isDefault() {
        return true;
    }
}
