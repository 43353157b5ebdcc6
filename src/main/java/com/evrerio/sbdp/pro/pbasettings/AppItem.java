/*
 * Represents one installed app in the settings list, with its settings keyed by the package name.
 * The label is read once, when the item is built. The icon is loaded only on first request.
 */
package com.evrerio.sbdp.pro.pbasettings;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.evrerio.sbdp.pro.R;

class AppItem extends PbaItem {
    private final ApplicationInfo appInfo;
    private final String label;
    private final PackageManager packageManager;
    private Drawable icon;

    AppItem(Context context, ApplicationInfo info) {
        super(context, info.packageName);
        appInfo = info;
        packageManager = context.getPackageManager();
        label = (String)appInfo.loadLabel(packageManager);
    }

    @Override
    Drawable getIcon() {
        // Icon is loaded lazily and cached
        if (icon == null) {
            try {
                // On any Throwable the trace is printed and a collection is requested. The icon
                // stays null, so the next call tries again.
                icon = appInfo.loadIcon(packageManager);
            } catch (Throwable t) {
                t.printStackTrace();
                System.gc();
            }
        }
        return icon;
    }

    @Override
    String getSummary() {
        // The summary line appears only while the app's settings are off.
        if (!isEnabled()) {
            return context.getString(R.string.pbas_disabled);
        }
        return null;
    }

    @Override
    String getTitle() {
        return label;
    }
}
