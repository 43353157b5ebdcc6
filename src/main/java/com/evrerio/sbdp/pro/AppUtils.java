/*
 * Utility functions for the app: reading an installed app's icon color, choosing a translucent
 * contrast shade for a background, checking Do Not Disturb and package presence, dumping the app's
 * log to a file, mailing it with device details, and registering a notification channel. The only
 * shared state is the static color cache, which getAppPrimaryColor reads and fills.
 */
package com.evrerio.sbdp.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;
import androidx.palette.graphics.Palette;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class AppUtils {
    /**
     * Maps package names to resolved colors, seeded with a "default" entry and two fixed package
     * colors; only successful icon lookups are added, so a package that cannot be found is retried
     * on every call.
     */
    private static final Map<String, Integer> colorCache;
    static {
        colorCache = new HashMap<>();
        colorCache.put("default", Color.WHITE);
        colorCache.put("com.android.vending", 0xff05e200);
        colorCache.put("com.android.chrome", 0xffdd4e3e);
    }

    /**
     * Returns null for null; a BitmapDrawable's own bitmap is returned directly, and any other
     * drawable is rendered into a new ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap toBitmap(Drawable d) {
        if (d == null) {
            return null;
        }
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }

        int w = d.getIntrinsicWidth();
        // Drawables without a natural size report -1, and createBitmap rejects sizes below 1, so
        // each dimension is clamped to at least 1.
        if (w <= 0) w = 1;
        int h = d.getIntrinsicHeight();
        if (h <= 0) h = 1;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return b;
    }

    public static int getAppPrimaryColor(Context context, String pkg) {
        if (colorCache.containsKey(pkg)) {
            return colorCache.get(pkg);
        }
        // The fallback is white on KitKat and later, and the platform's dark holo blue on older
        // releases.
        int defaultColor = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? Color.WHITE :
                context.getResources().getColor(android.R.color.holo_blue_dark);
        try {
            PackageManager pm = context.getPackageManager();
            Bitmap icon = toBitmap(pm.getApplicationIcon(pm.getApplicationInfo(pkg, 0)));
            if (icon != null) {
                Palette palette = Palette.from(icon).generate();
                // Falls back vibrant, then muted, then dominant swatch; a swatch that equals the
                // fallback cannot be told apart from a missing one, so it also moves on to the
                // next choice.
                int color = palette.getVibrantColor(defaultColor);
                if (color == defaultColor) {
                    color = palette.getMutedColor(defaultColor);
                    if (color == defaultColor) {
                        color = palette.getDominantColor(defaultColor);
                    }
                }
                colorCache.put(pkg, color);
                if (ProUtils.debug) ProUtils.logDebug("getAppPrimaryColor: pkg=" + pkg + "; color=" + Integer.toHexString(color));
                return color;
            }
        } catch (PackageManager.NameNotFoundException ignore) {}
        return defaultColor;
    }

    /**
     * Converts each channel to linear light, weights them into relative luminance, and picks
     * translucent black (alpha 0x46) for light backgrounds and translucent white for dark ones.
     * Example: pure red gives 0.2126 > 0.179, so black; pure blue gives 0.0722, so white.
     */
    public static int pickContrastColor(int bg) {
        double r = Color.red(bg) / 255.0;
        r = r <= 0.03928 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        double g = Color.green(bg) / 255.0;
        g = g <= 0.03928 ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        double b = Color.blue(bg)/ 255.0;
        b = b <= 0.03928 ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
        double luminance = (0.2126 * r) + (0.7152 * g) + (0.0722 * b);

        return luminance > 0.179 ? 0x46000000 : 0x46ffffff;
    }

    /**
     * Below Android M this always reports false; otherwise any filter except "all" or "unknown",
     * such as priority, alarms or none, counts as active.
     */
    public static boolean isDndActive(Context context) {
        boolean active = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            active = nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL &&
                    nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
        }
        if (ProUtils.debug) ProUtils.logDebug("isDndActive: " + active);
        return active;
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        if (pkg == null) return false;
        final PackageManager pm = context.getPackageManager();
        try {
            // Only the thrown NameNotFoundException matters here; the returned info is not used.
            pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void writeLogcat(Context context, File logFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        Process process = null;
        try {
            // "-d" dumps the current buffer and exits instead of streaming, and "-s" silences
            // every tag except SBDPPro, so the read loop below ends at end of stream.
            String[] cmd = {"logcat", "-d", "-s", "SBDPPro"};
            process = Runtime.getRuntime().exec(cmd);
            is = process.getInputStream();
            os = new FileOutputStream(logFile);
            byte[] buff = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the copy.
            while ((read = is.read(buff)) > 0) {
                os.write(buff, 0, read);
            }
            os.flush();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {}
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignore) {}
            }
            // Ends the process and closes its other pipes.
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static void sendBugReport(Context context, File file) {

        // Used only as a selector so the chooser lists mail apps, while the ACTION_SEND intent
        // carries the attachment and text.
        Intent dummy = new Intent(Intent.ACTION_SENDTO);
        dummy.setData(Uri.parse("mailto:bugs@mail.example"));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugs@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "DP++ bug report");
        StringBuffer deviceInfo = new StringBuffer();
        deviceInfo.append("Brand: " + Build.BRAND + "\n");
        deviceInfo.append("Model: " + Build.MODEL + "\n");
        deviceInfo.append("Device: " + Build.DEVICE + "\n");
        deviceInfo.append("SDK: " + Build.VERSION.SDK_INT + "\n");
        deviceInfo.append("ROM: " + Build.DISPLAY + "\n\n");
        deviceInfo.append("Please, describe your issue here providing as much detail as possible.");
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo.toString());

        // The authority must match a FileProvider declared by the app, and the file must lie in
        // one of its configured paths or getUriForFile throws.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.evrerio.sbdp.pro.fileprovider", file));
        // Lets the receiving app read the attached content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setSelector(dummy);

        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * NotificationChannel exists only from Android O, so callers must check the API level first;
     * low importance means the channel posts without sound.
     */
    public static void createNotificationChannel(Context context) {
        NotificationChannel nc = new NotificationChannel(
                "notif_channel_pba_new",
                context.getString(R.string.notif_channel_pba_new_title),
                NotificationManager.IMPORTANCE_LOW);
        nc.setDescription(context.getString(R.string.notif_channel_pba_new_desc));
        nc.enableLights(false);
        nc.enableVibration(false);
        nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nc.setShowBadge(true);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(nc);
    }
}
