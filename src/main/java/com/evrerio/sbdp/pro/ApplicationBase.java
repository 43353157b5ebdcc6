/*
 * Application subclass that, at process start, loads the default shared preferences once and logs
 * whether debug logging is on and whether overlay drawing is allowed.
 */
package com.evrerio.sbdp.pro;

import android.app.Application;
import android.preference.PreferenceManager;

@SuppressWarnings("UnusedDeclaration")
public class ApplicationBase extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize shared preferences
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        ProUtils.logDebug("ApplicationBase: onCreate; debug enabled=" + ProUtils.debug + "; canDrawOverlay=" + ProUtils.canDrawOverlays(getApplicationContext()));
    }
}
