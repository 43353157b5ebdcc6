/*
 * Turns status-bar notifications that carry a progress bar into entries that a single ProgressView
 * draws. A notification comes in through onNotificationUpdated or onNotificationRemoved, and
 * createProgressInfo derives a key for it. The values come from the notification extras, or else
 * from the RemoteViews actions, which are read through reflection and a Parcel. Entries sit in an
 * insertion-ordered map, and add, update and remove pass each change on to the view and play start
 * or finish sounds. On the main-thread Handler, indexCycler steps currentIndex through the entries
 * and can drop idle ones. Broadcasts start a demo, swap per-package settings or change the style,
 * which rebuilds the view.
 */
package com.evrerio.sbdp.pro;

import static com.evrerio.sbdp.pro.ProUtils.debug;
import static com.evrerio.sbdp.pro.ProUtils.logDebug;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import com.evrerio.sbdp.pro.pbasettings.PbaSettings;
import com.evrerio.sbdp.pro.pbasettings.PbaSettingsActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ProgressNotificationManager {
    
    /**
     * Contract the manager relies on: show is called when the first entry arrives, hide when the
     * map becomes empty, and refresh whenever currentIndex changes. getIndexCyclerFrequency sets
     * the delay between index steps.
     */
    interface ProgressView {
        void addProgress(ProgressInfo progressInfo);
        void updateProgress(ProgressInfo progressInfo);
        void removeProgress(ProgressInfo progressInfo);
        void refresh();
        void show();
        void hide();
        void destroy();
        void onSettingsChanged(Intent i);
        long getIndexCyclerFrequency();
    }

    /**
     * Identity is the key alone, so a fresh instance built from a later notification matches the
     * stored one in map lookups, even though its numbers differ.
     */
    static class ProgressInfo {
        final String key;
        int progress;
        /**
         * Value before the most recent update, set by updateProgress and the demo; it is 0 on a
         * newly built instance.
         */
        int previousProgress;
        int max;
        /**
         * Uses uptimeMillis, which does not advance during deep sleep; isIdle measures against it.
         */
        long lastUpdate;
        PbaSettings pbaSettings;
        Integer pbaColor;

        ProgressInfo(String key, int progress, int max, PbaSettings pbaSettings, Context context) {
            this.key = key;
            this.progress = progress;
            this.max = max;
            lastUpdate = SystemClock.uptimeMillis();
            this.pbaSettings = pbaSettings;
            // Resolved once, at construction, from the package's app color; getColor uses it only
            // when the settings mark the color as dynamic.
            this.pbaColor = AppUtils.getAppPrimaryColor(context, pbaSettings.getPkgName());
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ProgressInfo) {
                return key.equals(((ProgressInfo)o).key);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        int getColor() {
            return pbaSettings.isColorDynamic() ? pbaColor : pbaSettings.getColor();
        }

        /**
         * A max of zero or less yields 0 rather than dividing; for example progress 30 and max 120
         * give 0.25.
         */
        float getProgressFraction() {
            return ((max > 0) ? (float)progress / (float)max : 0);
        }

        float getPreviousFraction() {
            return ((max > 0) ? (float)previousProgress / (float)max : 0);
        }

        boolean isDisplayEnabled() {
            return pbaSettings.isShowBackground();
        }

        /**
         * Idle means more than 15,000 ms since lastUpdate. With lastUpdate at 10,000 and now at
         * 25,001 the delta is 15,001, which counts as idle; exactly 15,000 does not.
         */
        boolean isIdle() {
            long now = SystemClock.uptimeMillis();
            long delta = now - lastUpdate;
            if (ProUtils.debug) ProUtils.logDebug("ProgressInfo: '" + key
                    + "' is idle for " + delta + "ms");
            return (delta > 15*1000);
        }
    }
    
    private Context context;
    private Handler handler;
    private boolean showPbaNotif;
    /**
     * Insertion order lets currentIndex address entries by position. The map is also the lock for
     * adding, removing, idle pruning and settings swaps.
     */
    private final LinkedHashMap<String, ProgressInfo> progressMap = new LinkedHashMap<>();
    private ProgressView progressView;
    /**
     * -1 means nothing is selected yet; getCurrentProgress returns null for it.
     */
    private int currentIndex = -1;
    private Settings.Style style;
    private boolean hideWhenIdle;
    private boolean animated;
    /**
     * Cached reflective handle on RemoteViews.mActions, filled lazily by getActionsField.
     */
    private Field actionsField;
    private DemoProgressRunnable demoRunnable;
    
    /**
     * Drives a fake "demo" entry from 0 to 100 in steps of 20. The first step runs at once and
     * each later one 700 ms after it: 20, 40, 60, 80 and 100 are shown, then 120 exceeds max and
     * the entry is removed, about 3.5 s after start.
     */
    private class DemoProgressRunnable implements Runnable {
        private boolean running;
        private ProgressInfo demoProgress;

        void start(PbaSettings pbaSettings) {
            if (running || !isEnabled()) return;
            running = true;
            demoProgress = new ProgressInfo("demo", 0, 100, pbaSettings, context);
            // The map gets its own copy, so the stored instance is never demoProgress itself;
            // updateProgress later copies values into the stored copy by key.
            addProgress(new ProgressInfo(demoProgress.key, demoProgress.progress,
                    demoProgress.max, demoProgress.pbaSettings, context));
            run();
        }

        void stopDemo() {
            if (running) {
                // Pending steps are cancelled first so none runs after the entry is gone;
                // removeProgress then plays the finish sound like a real completion.
                handler.removeCallbacks(this);
                running = false;
                removeProgress(demoProgress.key);
            }
        }

        @Override
        public void run() {
            // If overlays stop being allowed mid-demo, the demo ends and removes its entry.
            if (!isEnabled()) {
                stopDemo();
                return;
            }
            demoProgress.previousProgress = demoProgress.progress;
            demoProgress.progress += 20;
            if (demoProgress.progress <= demoProgress.max) {
                updateProgress(demoProgress);
                handler.postDelayed(this, 700);
            } else {
                stopDemo();
            }
        }
    }

    /**
     * Advances the displayed entry every getIndexCyclerFrequency ms and keeps reposting itself
     * while entries exist. When hideWhenIdle is set, it first removes entries with no update for
     * over 15 s.
     */
    private Runnable indexCycler = new Runnable() {
        @Override
        public void run() {
            if (hideWhenIdle) {
                synchronized (progressMap) {
                    // Keys are collected first, because removing from the map while iterating its
                    // values would throw ConcurrentModificationException.
                    List<String> removeList = new ArrayList<String>();
                    for (ProgressInfo p : progressMap.values()) {
                        if (p.isIdle()) {
                            removeList.add(p.key);
                        }
                    }
                    for (String key : removeList) {
                        removeProgress(key);
                    }
                    // removeProgress reset the index to 0 and posted this cycler again. That post
                    // is dropped and the index set before 0, so entry 0 is shown next, not skipped.
                    if (!removeList.isEmpty() && progressMap.size() > 0) {
                        handler.removeCallbacks(this);
                        currentIndex = -1;
                    }
                }
            }

            // Steps forward with wraparound: with 3 entries, index 2 becomes 3 and then wraps to
            // 0.
            int oldIndex = currentIndex++;
            if (currentIndex >= progressMap.size()) {
                currentIndex = 0;
            }

            if (debug) logDebug("IndexCycler: oldIndex=" + oldIndex + "; mCurrentIndex=" + 
                    currentIndex);
            
            // With a single entry the index stays 0, so no redundant refresh happens.
            if (currentIndex != oldIndex) {
                progressView.refresh();
            }

            // Stops rescheduling once the map is empty; setCurrentIndex restarts it when the next
            // entry is added.
            if (progressMap.size() > 0) {
                handler.postDelayed(this, progressView.getIndexCyclerFrequency());
            }
        }
    };
    
    /**
     * Preferences default to enabled flags and the LINE style. A stored style string must be a
     * valid Style name, or valueOf throws. The map is still empty when the view is built here.
     */
    ProgressNotificationManager(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.demoRunnable = new DemoProgressRunnable();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showPbaNotif = prefs.getBoolean("pref_pba_show_notif", true);
        hideWhenIdle = prefs.getBoolean("pref_idle_hide", true);
        animated = prefs.getBoolean("pref_animated", true);
        style = Settings.Style.valueOf(prefs.getString("pref_style",
                Settings.Style.LINE.name()));
        recreateProgressView();
    }

    void onBroadcastReceived(Intent i) {
        if (debug) logDebug("Broadcast received: " + i.getAction());
        // A demo needs both the package name and the settings list; otherwise the intent falls
        // through to the other actions.
        if ("sbdp.pro.intent.action.RUN_DEMO".equals(i.getAction()) && i.hasExtra("pbaPkgName")
                && i.hasExtra("pbaSettings")) {
            PbaSettings pbaSettings = PbaSettings.fromList(context, i.getStringExtra("pbaPkgName"),
                    i.getStringArrayListExtra("pbaSettings"));
            demoRunnable.start(pbaSettings);
        } else if ("sbdp.intent.action.PBA_SETTINGS_CHANGED".equals(i.getAction())) {
            PbaSettings updated = PbaSettings.fromList(context, i.getStringExtra("pbaPkgName"),
                    i.getStringArrayListExtra("pbaSettings"));
            // Only entries already tracked for that package get the new settings; later entries
            // load theirs in createProgressInfo.
            updatePbaSettings(updated);
        } else if ("sbdp.pro.intent.action.SETTINGS_CHANGED".equals(i.getAction())) {
            if (i.hasExtra("pbaShowNotif")) {
                showPbaNotif = i.getBooleanExtra("pbaShowNotif", true);
            }
            if (i.hasExtra("idleHide")) {
                hideWhenIdle = i.getBooleanExtra("idleHide", true);
            }
            if (i.hasExtra("animated")) {
                animated = i.getBooleanExtra("animated", true);
            }
            if (i.hasExtra("currentStyle")) {
                // An unknown style name throws IllegalArgumentException from valueOf.
                style = Settings.Style.valueOf(i.getStringExtra("currentStyle"));
                recreateProgressView();
            }
            // Runs after any recreation, so a newly built view receives the same intent.
            progressView.onSettingsChanged(i);
        }
    }

    void onNotificationUpdated(StatusBarNotification sbn) {
        if (!isEnabled()) return;

        ProgressInfo progressInfo = createProgressInfo(sbn);
        // Null means the notification is no longer trackable, because its settings are disabled or
        // no progress was found. An entry tracked under that key is then removed, which plays its
        // finish sound.
        if (progressInfo == null) {
            String key = getIdentifier(sbn);
            if (key != null && progressMap.containsKey(key)) {
                removeProgress(key);
                if (debug) logDebug("onNotificationUpdated: removing no longer supported "
                        + "notification for '" + key + "'");
            } else if (debug) {
                logDebug("onNotificationUpdated: ignoring unsupported notification");
            }
            return;
        }

        // A key seen for the first time becomes a new entry and the current one; a known key only
        // has its numbers refreshed.
        if (!progressMap.containsKey(progressInfo.key)) {
            addProgress(progressInfo);
        } else {
            updateProgress(progressInfo);
        }
    }

    void onNotificationRemoved(StatusBarNotification sbn) {
        String key = getIdentifier(sbn);
        if (key != null && progressMap.containsKey(key)) {
            removeProgress(key);
        }
    }
    
    /**
     * stopDemo can post indexCycler again through removeProgress, so callbacks are removed
     * afterwards. demoRunnable and indexCycler are null after this call, so the instance is not
     * reused.
     */
    void destroy() {
        demoRunnable.stopDemo();
        handler.removeCallbacks(indexCycler);
        progressView.destroy();
        demoRunnable = null;
        progressMap.clear();
        indexCycler = null;
        actionsField = null;
        if (debug) logDebug("destroy: Progress view destroyed");
    }
    
    /**
     * Picks the entry by position each call by copying the values to an array. Returns null when
     * overlays are not allowed or the index is outside 0..size-1.
     */
    ProgressInfo getCurrentProgress() {
        if (!isEnabled()) return null;
        if (currentIndex >= 0 && currentIndex < progressMap.size()) {
            return (ProgressInfo) progressMap.values().toArray()[currentIndex];
        }
        return null;
    }

    /**
     * Hands out the live map itself, so callers see every later change.
     */
    LinkedHashMap<String, ProgressInfo> getProgressMap() {
        return progressMap;
    }

    boolean isAnimated() {
        return animated;
    }

    boolean isEnabled() {
        return ProUtils.canDrawOverlays(context);
    }

    /**
     * With no PowerManager the screen counts as on. From API 20 (KITKAT_WATCH) it uses
     * isInteractive, and before that isScreenOn.
     */
    @SuppressLint("NewApi")
    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return true;
        boolean rv;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            rv = pm.isInteractive();
            ProUtils.logDebug("isScreenOn: pm.isInteractive=" + rv);
        } else {
            rv = pm.isScreenOn();
            ProUtils.logDebug("isScreenOn: pm.isScreenOn=" + rv);
        }
        return rv;
    }

    /**
     * Plays only when sound is enabled and AppUtils.isDndActive reports false. The screen must
     * also be off, or the sound must not be limited to screen-off; enabled and limited with the
     * screen on gives silence. Any error is caught, so a sound failure never interrupts adding or
     * removing an entry.
     */
    @SuppressLint("NewApi")
    private void playSound(boolean soundEnabled, boolean onlyScreenOff, Uri soundUri) {
        try {
            if (soundEnabled && !AppUtils.isDndActive(context)
                    && (!isScreenOn() || !onlyScreenOff)) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
                if (ProUtils.debug) ProUtils.logDebug("playSound: uri=" + soundUri
                        + "; ringtone=" + ringtone);
                if (ringtone != null) {
                    // From Lollipop the ringtone is tagged as a notification sonification; older
                    // versions route it to the notification stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                    } else {
                        ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                    }
                    ringtone.play();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Posts a dismiss-on-tap notification that opens PbaSettingsActivity for the newly seen
     * package. If the package cannot be found, its raw name stands in for the label.
     */
    private void showPbaAddedNotification(String pkgName) {
        PackageManager pm = context.getPackageManager();
        CharSequence appName;
        try {
            appName = pm.getApplicationInfo(pkgName, 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            appName = pkgName;
        }
        Notification.Builder blder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.createNotificationChannel(context);
            blder = new Notification.Builder(context, "notif_channel_pba_new");
        } else {
            blder = new Notification.Builder(context);
        }
        blder.setTicker(context.getString(R.string.notif_pba_added_title))
             .setContentTitle(context.getString(R.string.notif_pba_added_title))
             .setContentText(context.getString(R.string.notif_pba_added_text))
             .setSubText(appName)
             .setSmallIcon(R.drawable.ic_notif_pba_added)
             .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            blder.setLocalOnly(true);
        }
        Intent i = new Intent(context, PbaSettingsActivity.class);
        // A distinct action per call keeps Intent.filterEquals from matching an earlier
        // PendingIntent with the same request code 0. Without it, the old intent's extras could be
        // reused.
        i.setAction(Long.toString(SystemClock.uptimeMillis()));
        i.putExtra("packageName", pkgName);
        i.putExtra("appName", appName);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is passed from API 23 (M) on; earlier versions get no flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        }
        blder.setContentIntent(pendingIntent);
        Notification n = blder.build();
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The ID is the current epoch seconds modulo Integer.MAX_VALUE. Two calls within the
            // same second share an ID, and the later notification replaces the earlier.
            int randomNotifId = (int) (new Date().getTime() / 1000L % Integer.MAX_VALUE);
            nm.notify(randomNotifId, n);
        }
    }
    
    /**
     * Records a package in "pref_pba_list" the first time it shows progress, skipping the demo.
     * The stored set is copied before the add because a set returned by getStringSet must not be
     * modified. The settings are then loaded and saved, and the notice is shown only for new
     * packages when showPbaNotif is set.
     */
    private void addToPbaList(final ProgressInfo progressInfo) {
        if (progressInfo.key.equals("demo")) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> pbaList = prefs.getStringSet("pref_pba_list", new HashSet<String>());
        if (!pbaList.contains(progressInfo.pbaSettings.getPkgName())) {
            Set<String> newPbaList = new HashSet<>(pbaList);
            newPbaList.add(progressInfo.pbaSettings.getPkgName());
            prefs.edit().putStringSet("pref_pba_list", newPbaList).apply();
            PbaSettings.load(context, progressInfo.pbaSettings.getPkgName()).save();

            if (showPbaNotif) {
                showPbaAddedNotification(progressInfo.pbaSettings.getPkgName());
            }
        }
    }

    /**
     * Duplicate keys are ignored. The first entry shows the view before the view receives it. Each
     * new entry becomes current at the last position: with 2 entries, a third selects index 2 and
     * restarts the cycler.
     */
    private void addProgress(final ProgressInfo progressInfo) {
        synchronized (progressMap) {
            if (!progressMap.containsKey(progressInfo.key)) {
                progressMap.put(progressInfo.key, progressInfo);
                if (progressMap.size() == 1) {
                    progressView.show();
                }
                progressView.addProgress(progressInfo);
                setCurrentIndex(progressMap.size()-1);
                addToPbaList(progressInfo);
                playSound(progressInfo.pbaSettings.isSoundStartEnabled(),
                        progressInfo.pbaSettings.isSoundScreenOff(),
                        progressInfo.pbaSettings.getSoundStartUri());
                if (debug) logDebug("addProgress: added progress for '"
                        + progressInfo.key + "'");
            } else if (debug) logDebug("addProgress: progress for '"
                        + progressInfo.key + "' already exists");
        }
    }

    /**
     * Copies the new numbers into the stored instance, keeping its settings and color. Resetting
     * lastUpdate keeps the entry from counting as idle. Unknown keys are ignored.
     */
    private void updateProgress(final ProgressInfo progressInfo) {
        if (progressMap.containsKey(progressInfo.key)) {
            ProgressInfo current = progressMap.get(progressInfo.key);
            current.max = progressInfo.max;
            current.previousProgress = current.progress;
            current.progress = progressInfo.progress;
            current.lastUpdate = SystemClock.uptimeMillis();
            progressView.updateProgress(current);
            if (debug) logDebug("updateProgress: updated progress for '" + current.key
                    + "': max=" + current.max + "; progress=" + current.progress);
        }
    }
    
    /**
     * The finish sound uses the general sound setting and URI, unlike the start sound in
     * addProgress. The view is hidden when the last entry goes.
     */
    private void removeProgress(String key) {
        synchronized (progressMap) {
            if (progressMap.containsKey(key)) {
                ProgressInfo progressInfo = progressMap.remove(key);
                playSound(progressInfo.pbaSettings.isSoundEnabled(),
                        progressInfo.pbaSettings.isSoundScreenOff(),
                        progressInfo.pbaSettings.getSoundUri());
                progressView.removeProgress(progressInfo);
                if (progressMap.size() == 0) {
                    progressView.hide();
                }
                if (debug) logDebug("removeProgress: removed progress for '" +
                        key + "'");
            }
        }
        // Runs even when the key was absent, always returning to the first entry and restarting
        // the cycle. With an empty map, index 0 is out of range, so getCurrentProgress gives null.
        setCurrentIndex(0);
    }
    
    /**
     * Cancels any pending step so the chosen entry stays up for a full interval, and reposts only
     * while entries exist.
     */
    private void setCurrentIndex(int index) {
        handler.removeCallbacks(indexCycler);
        int oldIndex = currentIndex;
        currentIndex = index;
        if (currentIndex != oldIndex) {
            progressView.refresh();
        }
        if (progressMap.size() > 0) {
            handler.postDelayed(indexCycler, progressView.getIndexCyclerFrequency());
        }
    }
    
    private void recreateProgressView() {
        if (progressView != null) {
            progressView.destroy();
            progressView = null;
        }
        progressView = (style == Settings.Style.LINE)
                ? new LineProgressView(context, this)
                : new CircleProgressView(context, this);
        // From the constructor the map is empty, so nothing is shown. On a style change the new
        // view is shown and loaded with the current entry.
        ProgressInfo progressInfo = getCurrentProgress();
        if (progressInfo != null) {
            progressView.show();
            progressView.updateProgress(progressInfo);
        }
    }

    private void updatePbaSettings(PbaSettings pbaSettings) {
        synchronized (progressMap) {
            for (ProgressInfo p : progressMap.values()) {
                if (p.pbaSettings.getPkgName().equals(pbaSettings.getPkgName())) {
                    p.pbaSettings = pbaSettings;
                }
            }
        }
    }

    /**
     * Looks up the private mActions field once and makes it accessible; NoSuchFieldException
     * propagates to the caller's catch.
     */
    private Field getActionsField() throws NoSuchFieldException {
        if (actionsField == null) {
            actionsField = RemoteViews.class.getDeclaredField("mActions");
            actionsField.setAccessible(true);
        }
        return actionsField;
    }

    /**
     * Returns the notification's own big view if it has one. Otherwise, from API 24 (N), it
     * rebuilds the view through recoverBuilder. Returns null on older versions or on any error.
     */
    private RemoteViews getBigContentView(Notification n) {
        if(n.bigContentView != null)
            return n.bigContentView;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (debug) logDebug("getBigContentView: trying to recreate big content view");
            try {
                Notification.Builder blder = Notification.Builder.recoverBuilder(context, n);
                return blder.createBigContentView();
            } catch (Throwable t) {
                if (debug) {
                    logDebug("getBigContentView: Error recreating big content view");
                    t.printStackTrace();
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Same fallback as getBigContentView, for the standard content view.
     */
    private RemoteViews getContentView(Notification n) {
        if(n.contentView != null)
            return n.contentView;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (debug) logDebug("getContentView: trying to recreate content view");
            try {
                Notification.Builder blder = Notification.Builder.recoverBuilder(context, n);
                return blder.createContentView();
            } catch (Throwable t) {
                if (debug) {
                    logDebug("getContentView: Error recreating content view");
                    t.printStackTrace();
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Keys from the download provider combine its package and tag, so a tag "x:y" gives
     * "com.android.providers.downloads:x:y". Other notifications use getKey from API 20, or
     * package and ID joined by ":" before that.
     */
    @SuppressLint("NewApi")
    private String getIdentifier(StatusBarNotification sbn) {
        if (sbn == null) return null;
        String rv;
        final String pkgName = sbn.getPackageName();
        if ("com.android.providers.downloads".equals(pkgName)) {
            rv = pkgName + ":" + sbn.getTag();
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                rv = sbn.getKey();
            } else {
                rv = pkgName + ":" + sbn.getId();
            }
        }
        if (debug) logDebug("getIdentifier: " + rv);
        return rv;
    }

    /**
     * For the download provider, splits the tag on ":" and keeps the last part that is an
     * installed package. With tag "a:b" and both installed, the result is "b". With no match the
     * provider's own package is kept.
     */
    private String getRealPackageName(StatusBarNotification sbn) {
        if (sbn == null) return null;
        String pkgName = sbn.getPackageName();
        if ("com.android.providers.downloads".equals(sbn.getPackageName())) {
            String downloadManagerTag = sbn.getTag();
            if (debug) logDebug("getRealPackageName: DownloadManager TAG='"
                    + downloadManagerTag + "'");
            if (downloadManagerTag != null && downloadManagerTag.contains(":")) {
                for (String part : downloadManagerTag.split(":")) {
                    if (AppUtils.isPackageInstalled(context, part)) {
                        if (debug) logDebug("getRealPackageName: found package name "
                                + "in DownloadManager TAG");
                        pkgName = part;
                    }
                }
            }
        }
        if (debug) logDebug("getRealPackageName: detected real pkgName='"
                + pkgName + "'");
        return pkgName;
    }

    /**
     * Extras are tried first from API 19 when both values are present and max exceeds 0. Otherwise
     * the big content view is parsed, then the standard one, and null means neither yielded both
     * values.
     */
    @SuppressLint("NewApi")
    private ProgressInfo getProgressInfo(String key, Notification n, PbaSettings pbaSettings) {
        if (key == null || n == null) return null;
        if (debug) logDebug("getProgressInfo: analyzing progress info for: " + key);

        // first try to get ProgressInfo from notification extras
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                n.extras.containsKey(Notification.EXTRA_PROGRESS) &&
                n.extras.containsKey(Notification.EXTRA_PROGRESS_MAX) &&
                n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
            if (debug) logDebug("getProgressInfo: Getting progress info from extras");
            return new ProgressInfo(key, n.extras.getInt(Notification.EXTRA_PROGRESS),
                    n.extras.getInt(Notification.EXTRA_PROGRESS_MAX), pbaSettings, context);
        }

        // if still unresolved, try to detect ProgressInfo from content views
        ProgressInfo progressInfo = null;
        RemoteViews bigContentView = getBigContentView(n);
        if (bigContentView != null) {
            if (debug) logDebug("getProgressInfo: Detecting progress info in big content view");
            progressInfo = getProgressInfoFromRemoteView(key, pbaSettings, bigContentView);
        }
        if (progressInfo == null) {
            RemoteViews contentView = getContentView(n);
            if (contentView != null) {
                if (debug) logDebug("getProgressInfo|: Detecting progress info in content view");
                progressInfo = getProgressInfoFromRemoteView(key, pbaSettings,
                        contentView);
            }
        }

        return progressInfo;
    }

    /**
     * Matched by class name because that nested action class is not public API.
     */
    private boolean isReflectionAction(Object action) {
        return action != null &&
                "android.widget.RemoteViews$ReflectionAction".equals(action.getClass().getName());
    }

    /**
     * Serializes each ReflectionAction into a Parcel and reads back the invoked method's name and
     * its int argument. When a call repeats, the last setMax and the last setProgress win.
     */
    private ProgressInfo getProgressInfoFromRemoteView(String key, PbaSettings pbaSettings,
            RemoteViews contentView) {
        int max = -1;
        int progress = -1;
        try {
            List<?> actions = (List<?>) getActionsField().get(contentView);
            if (actions == null) {
                if (debug) logDebug("getProgressInfoFromRemoteView: could not get mActions");
                return null;
            }
            for (Object action : actions) {
                if (!isReflectionAction(action)) {
                    continue;
                }
                Parcel p = Parcel.obtain();
                // Newer platforms' actions are no longer Parcelable but keep writeToParcel.
                Method writeToParcel = action.getClass().getMethod("writeToParcel", Parcel.class, int.class);
                writeToParcel.setAccessible(true);
                writeToParcel.invoke(action, p, 0);
                p.setDataPosition(0);

                // Below API 28 one more int precedes the method name. From API 30 the name is
                // written with writeString8, so it is read back with readString8.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    p.readInt();
                }
                // One more leading int is skipped on every version before the name is read.
                p.readInt();

                String methodName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? p.readString8() : p.readString();
                if ("setMax".equals(methodName)) {
                    // An int written ahead of the value is skipped; the following int is the
                    // argument.
                    p.readInt();
                    max = p.readInt();
                    if (debug) logDebug("getProgressInfoFromRemoteView: found setMax=" + max);
                } else if ("setProgress".equals(methodName)) {
                    p.readInt();
                    progress = p.readInt();
                    if (debug) logDebug("getProgressInfoFromRemoteView: found setProgress=" + progress);
                }

                p.recycle();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (debug) {
            if (max == -1) {
                logDebug("getProgressInfoFromRemoteView: setMax method not present");
            }
            if (progress == -1) {
                logDebug("getProgressInfoFromRemoteView: setProgress method not present");
            }
        }

        // -1 marks a value as not found, so both setMax and setProgress must have been seen.
        if (max != -1 && progress != -1) {
            return new ProgressInfo(key, progress, max, pbaSettings, context);
        } else {
            return null;
        }
    }

    /**
     * A tracked key keeps its stored settings, including any swapped in by broadcast, rather than
     * reloading them. New keys load settings by the real package. Disabled settings return null,
     * which makes onNotificationUpdated drop a tracked entry.
     */
    @SuppressLint("NewApi")
    private ProgressInfo createProgressInfo(StatusBarNotification sbn) {
        if (sbn == null) return null;

        String key = getIdentifier(sbn);
        if (key == null) return null;

        Notification n = sbn.getNotification();
        if (n == null) return null;
        String pkgName = getRealPackageName(sbn);
        PbaSettings pbaSettings;
        if (progressMap.containsKey(key)) {
            pbaSettings = progressMap.get(key).pbaSettings;
        } else {
            pbaSettings = PbaSettings.load(context, pkgName);
        }
        if (!pbaSettings.isEnabled()) return null;

        return getProgressInfo(key, n, pbaSettings);
    }
}
