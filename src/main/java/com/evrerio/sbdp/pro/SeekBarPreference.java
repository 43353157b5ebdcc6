/*
 * Slider preference that stores an int from a minimum to a maximum in steps. It shows a SeekBar
 * whose progress is the offset from the minimum, plus and minus buttons, and an optional value
 * label. When liveUpdate is set, dragging commits every move; otherwise dragging updates only the
 * label until the finger lifts. Button clicks build a pending value that is committed after 600 ms
 * with no further clicks. Every commit goes through setValue, which persists the value and moves
 * the bar.
 */
package com.evrerio.sbdp.pro;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import ui.styles.AttrIds;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener,
View.OnClickListener {

    private ImageButton plusButton, minusButton;
    private TextView valueMonitor;
    private SeekBar seekBar;
    /**
     * defaultValue is only the fallback used when the XML gives no default, and it equals minValue
     * once construction finishes.
     */
    private int minValue =0, maxValue = 100, step = 1, currentValue, defaultValue = minValue;
    /**
     * clickPending is true from the first button click until commitRunnable runs.
     */
    private boolean showValue = false, liveUpdate, clickPending = false;
    private String suffix = null;
    final private Handler handler = new Handler();
    private final Runnable commitRunnable = new Runnable() {
        @Override
        public void run() {
            clickPending = false;
            setValue(mPendingValue);
        }
    };
    /**
     * Value shown on the bar and label while clicks are pending; currentValue and storage change
     * only when commitRunnable runs.
     */
    private int mPendingValue;

    public SeekBarPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        if (attrs != null)  {
            // The index numbers are positions in AttrIds.seekBarPreferenceAttrs and must follow that
            // array's order.
            TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.seekBarPreferenceAttrs);

            // attributes initial values
            minValue =      ta.getInt(3, 0);
            maxValue =      ta.getInt(2, 100);
            step =          ta.getInt(1, 1);
            defaultValue =  minValue;
            showValue =     ta.getBoolean(4, false);
            suffix =        ta.getString(5);
            liveUpdate =    ta.getBoolean(0, false);

            ta.recycle();
        }
    }

    // monitor
    private void refreshMonitor() {
        updateMonitor(currentValue);
    }

    /**
     * Label text is the number followed by any suffix, e.g. 40 with suffix "%" gives "40%";
     * nothing is written when showValue is false.
     */
    private void updateMonitor(int value) {
        if (showValue) {
            String currentValueStr = String.valueOf(value);
            if (suffix != null)
                currentValueStr += suffix;
            valueMonitor.setText(currentValueStr);
        }
    }

    // set new slider position
    public void setValue(int value) {
        this.currentValue = value;
        if (this.isPersistent())
            persistInt(currentValue);
        // Before onCreateView runs there is no bar, so the value is only stored; onCreateView then
        // positions the bar from currentValue.
        if (this.seekBar != null) {
            this.seekBar.setProgress(currentValue-minValue);
            refreshMonitor();
        }
    }

    @Override
    public void onClick(View v) {
        // Each click cancels the scheduled commit and schedules a new one, so a burst of clicks
        // commits once. Example: current 50, step 5 and three plus clicks 200 ms apart give a
        // pending 65, which is written 600 ms after the last click.
        if (clickPending) {
            handler.removeCallbacks(commitRunnable);
        } else {
            clickPending = true;
            mPendingValue = currentValue;
        }
        handler.postDelayed(commitRunnable, 600);
        // A step that would go past a bound is skipped, e.g. max 100, pending 98 and step 5 stays
        // at 98, but the commit is still rescheduled.
        if (v == plusButton && mPendingValue+step <= maxValue) { mPendingValue += step;
        } else if (v == minusButton && mPendingValue-step >= minValue) { mPendingValue -= step; }
        // This setProgress is not from the user, so onProgressChanged ignores it.
        seekBar.setProgress(mPendingValue - minValue);
        updateMonitor(mPendingValue);
    }

    // create view
    @Override
    protected View onCreateView(ViewGroup viewGroup){
        super.onCreateView(viewGroup);
        // layout
        View layout = View.inflate(getContext(), R.layout.slider_preference, null);

        valueMonitor = layout.findViewById(R.id.monitor_box);

        if(showValue) {
            valueMonitor.setVisibility(View.VISIBLE);
        } else {
            valueMonitor.setVisibility(View.GONE);
        }

        // get seekbar
        seekBar = layout.findViewById(R.id.seek_bar);
        // Progress runs from 0 to max minus min, e.g. min 10 and max 100 give 0 to 90.
        seekBar.setMax(maxValue- minValue);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(currentValue-minValue);

        // enable buttons
        plusButton = layout.findViewById(R.id.btnPlus);
        plusButton.setOnClickListener(this);

        minusButton = layout.findViewById(R.id.btnMinus);
        minusButton.setOnClickListener(this);

        refreshMonitor();

        return layout;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index){
        // Reads the XML default as an int, falling back to defaultValue, which is minValue.
        return a.getInt(index, defaultValue);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser){
        // Do not react at all if progress was set not by user
        if (!fromUser)
            return;

        // Snaps the position to a step above min. Example: progress 12, step 5, min 10 gives
        // round(2.4)*5 + 10 = 20.
        // Rounding up near the end can pass maxValue, so the result is capped there.
        int newValue = Math.min(Math.round(progresValue/(float)step)*step + minValue, maxValue);

        // While dragging without liveUpdate only the label follows; the value is committed when
        // onStopTrackingTouch replays the final position.
        if (mTrackingTouch && !liveUpdate) {
            updateMonitor(newValue);
        } else {
            this.setValue(newValue);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the persisted int is read with currentValue as the fallback; otherwise
        // the default from onGetDefaultValue is applied, and setValue persists it if the
        // preference is persistent.
        this.setValue(restore ?
            getPersistedInt(currentValue) :
                (Integer) defaultValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar){
        mTrackingTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar){
        mTrackingTouch = false;
        // Called with fromUser true after the tracking flag is cleared, so the final position
        // takes the setValue branch.
        onProgressChanged(seekBar, seekBar.getProgress(), true);
    }

    private boolean mTrackingTouch = false;
}
