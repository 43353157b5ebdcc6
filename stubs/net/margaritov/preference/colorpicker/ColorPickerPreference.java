/*
 * Stand-in for the colour-picker preference library, which no registry serves. It holds one int
 * colour, takes its default from android:defaultValue and persists it when persistent. A tap opens
 * a plain dialog with the colour as hex (#AARRGGBB) in a text field; OK sets a colour that
 * Color.parseColor can read and ignores one it can't. The summary shows the colour as hex. Only
 * the members this app calls: onColorChanged(int) sets the colour, getColor() returns it.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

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
        onColorChanged(restore ? getPersistedInt(color) : (Integer) defaultValue);
    }

    @Override
    protected void onClick() {
        final EditText field = new EditText(getContext());
        field.setText(hex(color));
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(field)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int picked;
                        try {
                            picked = Color.parseColor(field.getText().toString());
                        } catch (IllegalArgumentException e) {
                            return;
                        }
                        if (callChangeListener(picked)) onColorChanged(picked);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static String hex(int color) {
        return String.format("#%08X", color);
    }

    /**
     * The library's own onColorChanged also notifies the preference's change listener. This stub
     * does not: only the dialog's OK button asks the listener.
     */
    public void onColorChanged(int color) {
        this.color = color;
        persistInt(color);
        setSummary(hex(color));
    }

    public int getColor() {
        return color;
    }
}
