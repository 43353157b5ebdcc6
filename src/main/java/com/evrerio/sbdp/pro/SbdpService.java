/*
 * Notification listener that passes each posted or removed notification, and each settings or demo
 * broadcast, to a single ProgressNotificationManager that it creates on first use. Notification
 * callbacks become messages on a main-looper handler, so the manager's notification calls run on
 * the main thread in arrival order. Connection state comes from the listener callbacks. A
 * disconnect asks the system to rebind the listener. On destruction the service releases the
 * manager, drops queued messages and sets an alarm to restart itself; the restart command
 * reconnects only if the service is still disconnected.
 */
package com.evrerio.sbdp.pro;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.lang.ref.WeakReference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SbdpService extends NotificationListenerService {

    /**
     * Built by getController on first use and released in onDestroy; while it is null, the next
     * event builds a fresh one.
     */
    private ProgressNotificationManager controller;
    private NotificationHandler handler;
    /**
     * True between onListenerConnected and either onListenerDisconnected or onDestroy;
     * onStartCommand reads it to avoid reconnecting when already connected.
     */
    private boolean connected;

    private ProgressNotificationManager getController() {
        if (controller == null) {
            controller = new ProgressNotificationManager(getApplicationContext());
            if (ProUtils.debug) ProUtils.logDebug("SbdpService: controller created");
        }
        return controller;
    }

    /**
     * Holds the service only weakly, so queued messages do not keep a destroyed service alive;
     * what 0 means posted and 1 means removed, matching the codes used in onNotificationPosted and
     * onNotificationRemoved.
     */
    private static class NotificationHandler extends Handler {
        private final WeakReference<SbdpService> serviceRef;
        NotificationHandler(SbdpService service) {
            super(Looper.getMainLooper());
            serviceRef = new WeakReference<SbdpService>(service);
        }
        @Override
        public void handleMessage(Message message) {
            if (ProUtils.debug) ProUtils.logDebug("Handler: handleMessage: what=" + message.what);
            switch (message.what) {
                case 0:
                    if (ProUtils.debug) ProUtils.logDebug("=============== onNotificationPosted START ===============");
                    // A cleared reference means the service is gone, so the message is dropped
                    // without creating or calling any manager.
                    if (serviceRef.get() != null)
                        serviceRef.get().getController().onNotificationUpdated((StatusBarNotification) message.obj);
                    if (ProUtils.debug) ProUtils.logDebug("=============== onNotificationPosted STOP ===============");
                    break;
                case 1:
                    if (ProUtils.debug) ProUtils.logDebug("=============== onNotificationRemoved START ===============");
                    if (serviceRef.get() != null)
                        serviceRef.get().getController().onNotificationRemoved((StatusBarNotification) message.obj);
                    if (ProUtils.debug) ProUtils.logDebug("=============== onNotificationRemoved STOP ===============");
                    break;
            }
        }
    }

    /**
     * Goes through getController, so a broadcast that arrives before any notification is enough to
     * create the manager.
     */
    final private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getController().onBroadcastReceived(intent);
        }
    };

    private void registerSettingsReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        // SETTINGS_CHANGED and RUN_DEMO are the actions the settings screens send; only in-process
        // local broadcasts reach this receiver.
        intentFilter.addAction("sbdp.pro.intent.action.SETTINGS_CHANGED");
        intentFilter.addAction("sbdp.pro.intent.action.RUN_DEMO");
        intentFilter.addAction("sbdp.intent.action.PBA_SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(settingsReceiver, intentFilter);
    }

    private void unregisterSettingsReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(settingsReceiver);
    }

    /**
     * Sets a one-shot alarm ten seconds ahead that starts this service with the restart action;
     * RTC does not wake the device, so a sleeping device receives it once it next wakes.
     */
    private void scheduleRestart() {
        Intent restartIntent = new Intent(SbdpService.this, SbdpService.class);
        restartIntent.setAction("com.sbdp.pro.action.RESTART_SERVICE");
        // FLAG_IMMUTABLE exists only from Android M, so earlier versions pass no flags.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Request code 0 with an equal intent gives the same PendingIntent, so scheduling again
        // replaces the pending alarm instead of adding another one.
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, restartIntent, flags);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long when = System.currentTimeMillis() + 10*1000L;
        am.set(AlarmManager.RTC, when, pi);
        if (ProUtils.debug) ProUtils.logDebug("Service: scheduled restart action");
    }

    /**
     * Disables the listener component and then re-enables it without killing the app; reconnect
     * uses this route on versions before N.
     */
    private void toggleServiceEnabled() {
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(this, SbdpService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        if (ProUtils.debug) ProUtils.logDebug("Service: service disabled");
        pm.setComponentEnabledSetting(new ComponentName(this, SbdpService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        if (ProUtils.debug) ProUtils.logDebug("Service: service reenabled");
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void reconnect() {
        if (ProUtils.debug) ProUtils.logDebug("Service: trying to reconnect");

        // requestRebind exists only from Android N; any throwable it raises is logged instead of
        // escaping the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                NotificationListenerService.requestRebind(
                        new ComponentName(getApplicationContext(), SbdpService.class));
            } catch (Throwable t) {
                ProUtils.logDebug("Service: error calling requestRebind: " + t.getMessage());
                t.printStackTrace();
            }
        } else
            toggleServiceEnabled();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (ProUtils.debug) ProUtils.logDebug("Service: onCreate");

        handler = new NotificationHandler(SbdpService.this);
        registerSettingsReceiver();
    }

    @Override
    public void onDestroy() {
        if (ProUtils.debug) ProUtils.logDebug("SbdpService: onDestroy()");

        unregisterSettingsReceiver();

        if (controller != null) {
            controller.destroy();
            controller = null;
        }

        // Queued events are dropped too, or they would build a new controller after this.
        handler.removeCallbacksAndMessages(null);
        // With the handler null, later notification callbacks return early instead of queuing
        // messages.
        handler = null;
        connected = false;

        // Runs on every destroy, so the service is started again with the restart action about ten
        // seconds later.
        scheduleRestart();

        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        connected = true;

        if (ProUtils.debug) ProUtils.logDebug("Service: onListenerConnected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        connected = false;

        if (ProUtils.debug) ProUtils.logDebug("Service: onListenerDisconnected");

        reconnect();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (handler == null) {
            if (ProUtils.debug) ProUtils.logDebug("onNotificationPosted: mHandler is null!");
            return;
        }
        // The StatusBarNotification travels as the message object and is handled later on the main
        // looper, not inside this callback.
        Message msg = handler.obtainMessage(0, sbn);
        handler.sendMessage(msg);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (handler == null) {
            if (ProUtils.debug) ProUtils.logDebug("onNotificationRemoved: mHandler is null!");
            return;
        }
        final Message msg = handler.obtainMessage(1, sbn);
        handler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (ProUtils.debug) ProUtils.logDebug("Service: onStartCommand: intent=" + intent);
        // Only the restart action from scheduleRestart triggers a reconnect; a null intent, as on
        // a sticky restart, or any other action just returns START_STICKY.
        if (intent != null && "com.sbdp.pro.action.RESTART_SERVICE".equals(intent.getAction())) {
            if (!connected)
                reconnect();
            else if (ProUtils.debug)
                ProUtils.logDebug("Service: onStartCommand: already connected");
        }

        // START_STICKY asks the system to recreate the service after its process is killed.
        return Service.START_STICKY;
    }
}
