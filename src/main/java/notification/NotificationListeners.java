/*
 * Returns the package names of apps whose notification listeners are enabled. The names are parsed
 * from the secure setting and cached in static state, so parsing repeats only when the setting
 * text changes.
 */
package notification;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public final class NotificationListeners {

    private static final Object lock = new Object();
    private static String lastSetting;
    private static Set<String> listenerPackages = new HashSet<String>();
    private static final Object secondaryLock = new Object();

    public NotificationListeners() {
    }

    @SuppressWarnings("deprecation")
    public static Set<String> getListenerPackages(Context context) {
        String flat = Settings.Secure.getString(context.getContentResolver(),
            "enabled_notification_listeners");

        // The lock keeps lastSetting and listenerPackages in step across threads; a null setting
        // leaves the previous set, initially empty, in place.
        synchronized (lock) {
            if (flat != null && !flat.equals(lastSetting)) {
                // Entries are colon-separated flattened component names, e.g. "p1/p1.A:p2/p2.B"
                // gives {p1, p2}; pieces that fail to unflatten are skipped.
                String[] parsed = flat.split(":", -1);
                Set<String> update = new HashSet<String>(parsed.length);
                for (String s : parsed) {
                    ComponentName cn = ComponentName.unflattenFromString(s);
                    if (cn != null)
                        update.add(cn.getPackageName());
                }
                // A new set is built and then swapped in, so a set returned earlier is not changed
                // by this update.
                listenerPackages = update;
                lastSetting = flat;
            }
            return listenerPackages;
        }
    }

}
