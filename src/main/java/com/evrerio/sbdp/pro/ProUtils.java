/*
 * Static helpers for the package: an overlay permission check, a notification listener check,
 * right-to-left detection, and logging gated by the debug flag.
 */
package com.evrerio.sbdp.pro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import notification.NotificationListeners;

import java.util.Locale;

public class ProUtils {
    public static boolean debug = true;

    /**
     * Before Android 6 there is no runtime overlay permission, so drawing is treated as allowed.
     */
    @SuppressLint("NewApi")
    static boolean canDrawOverlays(Context ctx) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx));
    }

    /**
     * True when this class's package name is among the listener packages that
     * NotificationListeners reports.
     */
    static boolean isNotificationListenerEnabled(Context ctx) {
        boolean enabled = NotificationListeners.getListenerPackages(ctx)
                .contains(ProUtils.class.getPackage().getName());
        if (debug) logDebug("isNotificationListenerEnabled: " + enabled);
        return enabled;
    }

    static void logDebug(String msg) {
        Log.d("SBDPPro", msg);
    }

    /**
     * Decides from the system locale, not the app's.
     */
    public static boolean isRtl() {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        if (debug) logDebug("isRTL: locale=" + locale);
        int text_direction = TextUtils.getLayoutDirectionFromLocale(locale);
        if (debug) logDebug("isRTL: direction=" + text_direction);
        return text_direction == View.LAYOUT_DIRECTION_RTL;
    }
}
