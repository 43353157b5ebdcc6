/*
 * Stand-in for the colour-picker preference library, which no registry serves. It holds one int
 * colour, takes its default from android:defaultValue and persists it when persistent; it has no
 * picker dialog. Only the members this app calls: i(int) sets the colour, f() returns it.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

public class ColorPickerPreference extends Preference {
    private int color = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        i(restore ? getPersistedInt(color) : (Integer) defaultValue);
    }

    public void i(int color) {
        this.color = color;
        persistInt(color);
    }

    public int f() {
        return color;
    }
}
