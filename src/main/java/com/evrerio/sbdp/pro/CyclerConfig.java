/*
 * Supplies a fixed 5000 ms cycling interval whatever progress view is passed.
 */
package com.evrerio.sbdp.pro;

public final class CyclerConfig {
    
    public static long getDefaultFrequency(ProgressNotificationManager.ProgressView progressView) {
        return 5000L;
    }
}
