/*
 * A plain View whose only added behaviour is setColor, which fills the whole view with that colour
 * as its background.
 */
package com.evrerio.sbdp.pro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A swatch that shows one colour.
 */
public class ColorView extends View {

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        setBackgroundColor(color);
    }
}
