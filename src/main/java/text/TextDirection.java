package text;

import android.text.TextUtils;

import java.util.Locale;

public final class TextDirection {

    /**
     * 1 for a right-to-left locale, 0 for left-to-right (View.LAYOUT_DIRECTION_RTL and _LTR).
     */
    public static int getDirection(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
