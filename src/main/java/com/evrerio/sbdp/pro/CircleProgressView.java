/*
 * Draws a floating circular overlay with up to five concentric progress arcs, one per entry from a
 * ProgressNotificationManager, and the current entry's percentage as text in the centre. The
 * manager reports changes through addProgress, updateProgress and removeProgress, which rebuild or
 * prune the shared arcs list under its lock before a redraw, and onDraw reads the same list. show
 * adds the view to the WindowManager; onAttachedToWindow then places it, fades it in and starts
 * the animation tick, while hide fades it out and then either removes it or fades it back in. The
 * circle can be dragged within the screen, its position is stored in default shared preferences as
 * fractions of the free space, and clicks are split into single and double taps.
 */
package com.evrerio.sbdp.pro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evrerio.sbdp.pro.ProgressNotificationManager.ProgressInfo;
import com.evrerio.sbdp.pro.ProgressNotificationManager.ProgressView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import static com.evrerio.sbdp.pro.ProUtils.debug;
import static com.evrerio.sbdp.pro.ProUtils.logDebug;

@SuppressLint("ViewConstructor")
public class CircleProgressView extends ImageView implements View.OnTouchListener,
        View.OnClickListener, ProgressView {

    /**
     * Drawing state for one arc: the progress key it belongs to, its inset rectangle, its sweep in
     * percent and its colour, with animMin and animMax bounding the animated sweep.
     */
    private static class ArcData {
        String id;
        RectF bounds;
        int progress;
        int color;
        int animMin;
        int animMax;
    }

    /**
     * Arcs in insertion order, the first being outermost; updates, removals, ticks and drawing all
     * hold the list's own lock.
     */
    private final List<ArcData> arcs = new ArrayList<>();

    /**
     * Circle diameter in dp, taken from preferences or a settings intent; every pixel size below
     * is derived from it in updateCircleDimensions.
     */
    private int circleSizeDp;
    private int circleSizePx;
    private float arcGap;
    private float barWidth;
    private RectF circleBounds;
    private Paint textPaint;
    private Paint fillPaint;
    private Paint arcPaint;
    private float dpPx;

    private WindowManager.LayoutParams mLayoutParams;

    /**
     * Largest x and y the top-left corner may take while the whole circle stays on screen: the
     * display size minus the diameter.
     */
    private int maxX;
    private int maxY;

    /**
     * attached follows window attach and detach and gates drawing; destroyed is set once by
     * destroy and makes later callbacks return early.
     */
    private boolean attached;
    private boolean destroyed;

    private ProgressNotificationManager dataSource;
    private WindowManager mWindowManager;
    /**
     * Last seen configuration, which onConfigurationChanged diffs against the new one to find what
     * changed.
     */
    private Configuration mLastConfig;

    /**
     * Window position and raw touch point captured on ACTION_DOWN; moves are applied as offsets
     * from these.
     */
    int startLayoutX, startLayoutY;
    int touchDownX, touchDownY;
    private int touchSlop;
    boolean mDragged;

    /**
     * Uptime of the click that started the current single-tap wait, or 0 once that wait has ended
     * in a single tap.
     */
    private long lastTapTime;

    /**
     * Posted with a 10 ms delay while animation is on; onDraw cancels and reposts it, so ticks and
     * draws alternate.
     */
    private final Runnable tickRunnable = this::tickProgress;
    private final Runnable tapRunnable = this::handleSingleTap;

    public CircleProgressView(Context context, ProgressNotificationManager progressSource) {
        super(context);

        // Stops the system from auto-darkening the overlay's colours on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }

        dataSource = progressSource;

        Resources res = getResources();
        mLastConfig = new Configuration();
        // A separate copy, so that updateFrom can later report the difference from the live
        // configuration.
        mLastConfig.setTo(res.getConfiguration());

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setDither(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStrokeCap(Paint.Cap.BUTT);
        fillPaint.setDither(true);
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Paint.Style.FILL);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStrokeCap(Paint.Cap.BUTT);
        arcPaint.setDither(true);
        arcPaint.setStrokeWidth(0);
        arcPaint.setStyle(Paint.Style.STROKE);

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Must run after the paints exist, because it sets the fill colour and, through
        // updateCircleDimensions, the arc stroke width.
        initView();

        setOnTouchListener(this);
        setOnClickListener(this);
    }

    @Override
    public void destroy() {
        // Clearing attached first makes any later onDraw return before it touches the fields
        // nulled below; the destroyed flag turns the pending tap runnable, fade end action and
        // attach and detach callbacks into no-ops.
        attached = false;
        clearAnimation();
        removeCallbacks(tickRunnable);
        removeViewFromWindowManager();
        mWindowManager = null;
        mLayoutParams = null;
        dataSource = null;
        mLastConfig = null;
        circleBounds = null;
        destroyed = true;
        arcs.clear();
        if (debug) logDebug("CIRCLE: onDestroy: progress view destroyed");
    }

    /**
     * Keeps the circle at the same relative place when the free area changes. Example: x = 540
     * with an old max of 980 is a fraction of about 0.551, so a new max of 1820 gives x = 1002.
     */
    private void scalePosition(int max_x, int max_y, int newMax_x, int newMax_y) {
        mLayoutParams.x = (int) (newMax_x * xFraction(max_x));
        mLayoutParams.y = (int) (newMax_y * yFraction(max_y));
        mWindowManager.updateViewLayout(this, mLayoutParams);
    }

    /**
     * Position as a fraction of the given maximum; a zero maximum yields 0 rather than dividing by
     * zero.
     */
    private float xFraction(int max_x) {
        return (max_x == 0) ? 0 : (float)mLayoutParams.x / max_x;
    }

    private float yFraction(int max_y) {
        return (max_y == 0) ? 0 : (float)mLayoutParams.y / max_y;
    }

    private void updateCircleDimensions() {
        Resources res = getResources();
        dpPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
        // Example of the rounding below: 50 dp at density 1.5 is 75 px, which becomes round(37.5)
        // * 2 = 76.
        circleSizePx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, circleSizeDp, res.getDisplayMetrics()));
        // make circleSizePx even
        circleSizePx = Math.round(circleSizePx / 2.0f) * 2;
        // Gap between neighbouring rings is 5% of the diameter, but at least 2 dp.
        arcGap = Math.max(2 * dpPx, circleSizePx * 0.05f);

        maxX = res.getDisplayMetrics().widthPixels - circleSizePx;
        maxY = res.getDisplayMetrics().heightPixels - circleSizePx;

        // Stroke is 5% of the diameter clamped to 2..5 dp; at density 2 with a 100 px circle,
        // barWidth = min(10, max(4, 5)) = 5, and arcGap is also 5.
        barWidth = Math.min(5 * dpPx, Math.max(2 * dpPx, circleSizePx * 0.05f));
        arcPaint.setStrokeWidth(barWidth);
        // Inset by half the stroke so that a stroke drawn on this rectangle stays inside the view.
        circleBounds = new RectF(barWidth / 2f, barWidth / 2f,
                circleSizePx - (barWidth / 2f), circleSizePx - (barWidth / 2f));

        // Moves under 6 dp on both axes still count as a tap.
        touchSlop = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, res.getDisplayMetrics()));

        if (debug) logDebug("CIRCLE: updateCircleDimensions: sizeDp=" + circleSizeDp +
                "; sizePx=" + circleSizePx + "; barWidth=" + barWidth + "; px1=" + dpPx);
    }

    /**
     * Rebuilds arc geometry and values from the data source. An empty map falls back to the single
     * current progress, and if there is none either, the arcs are left unchanged.
     */
    private void updateDrawData() {
        synchronized (arcs) {
            LinkedHashMap<String, ProgressInfo> progressMap =
                    new LinkedHashMap<>(dataSource.getProgressMap());
            if (progressMap.size() == 0) {
                ProgressInfo progress = dataSource.getCurrentProgress();
                if (progress == null) return;
                progressMap.put(progress.key, progress);
            }

            // Only indices 0 to 4 get an arc, so any entries after the fifth are ignored.
            for (int i=0; i<progressMap.size() && i<=4; i++) {
                ProgressInfo info = (ProgressInfo) progressMap.values().toArray()[i];
                ArcData arcData = findOrCreateArc(info.key);
                // Each ring is inset from the arc at the previous list index by arcGap plus half a
                // stroke, and the first sits dpPx inside the edge. With barWidth 5, arcGap 5 and
                // dpPx 2, the first padding is 4.5 and the second is 2.5 + 4.5 + 5 = 12.
                float padding = barWidth / 2f + ((i > 0)
                        ? arcs.get(i-1).bounds.left + arcGap
                        : dpPx);
                arcData.bounds = new RectF(padding, padding,
                        circleSizePx - padding, circleSizePx - padding);
                arcData.color = info.getColor();
                // When animating, only the target range is set and tickProgress walks the sweep
                // toward it; otherwise the sweep jumps straight to the percentage, so a fraction
                // of 0.426 becomes 43.
                if (dataSource.isAnimated()) {
                    arcData.animMin = Math.round(info.getPreviousFraction() * 100f);
                    arcData.animMax = Math.round(info.getProgressFraction() * 100f);
                } else {
                    arcData.progress = Math.round(info.getProgressFraction() * 100f);
                }
            }
        }
        if (debug) logDebug("CIRCLE: updateDrawData: size=" + arcs.size());
    }

    /**
     * Linear search by key; an unknown key appends a new arc with zero progress and no bounds,
     * which the caller fills in.
     */
    private ArcData findOrCreateArc(String key) {
        for (ArcData item : arcs) {
            if (item.id.equals(key)) {
                return item;
            }
        }

        ArcData newItem = new ArcData();
        newItem.id = key;
        arcs.add(newItem);
        return newItem;
    }

    /**
     * Places the circle from the saved fractions. If either is unset (-1), it centres the circle
     * horizontally one diameter below the top. Example: maxX 980 with a saved fraction of 0.25
     * gives x = 245.
     */
    private void updatePosition() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        float defX = prefs.getFloat("pref_circle_position_fx", -1f);
        float defY = prefs.getFloat("pref_circle_position_fy", -1f);
        if (defX != -1f && defY != -1f) {
            mLayoutParams.x = (int) (maxX * defX);
            mLayoutParams.y = (int) (maxY * defY);
        } else {
            mLayoutParams.x = (int) (maxX * 0.5f);
            mLayoutParams.y = circleSizePx;
        }
        // Before attachment only the params object changes, and it is used as is by the later
        // addView.
        if (attached) mWindowManager.updateViewLayout(this, mLayoutParams);
        if (debug) logDebug("CIRCLE: updatePosition: " +
                "x=" + mLayoutParams.x + "px; y=" + mLayoutParams.y + "px");
    }

    /**
     * Any exception from the window manager is logged and swallowed rather than propagated.
     */
    private synchronized void addViewToWindowManager() {
        try {
            mWindowManager.addView(this, mLayoutParams);
            if (debug) logDebug("CIRCLE: addViewToWindowManager: view added to window manager");
        } catch (Exception e) {
            logDebug("CIRCLE: addViewToWindowManager: "+e.getMessage());
        }
    }

    /**
     * Becomes visible at once and animates alpha to 1 over 400 ms; initView leaves the view gone
     * and fully transparent.
     */
    private void fadeIn() {
        setVisibility(View.VISIBLE);
        animate()
                .alpha(1f)
                .setDuration(400);
    }

    private void fadeOut(Runnable rn) {
        animate()
                .alpha(0f)
                .setDuration(400)
                .withEndAction(rn);
    }

    /**
     * Sets up a wrap-content, non-focusable overlay anchored top-left, so the layout x and y are
     * pixel offsets from the screen's top-left corner. Below Android 8 it uses a system alert
     * window and from 8 on an application overlay.
     */
    private void initView() {
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The size defaults to 50 dp when no preference is stored.
        circleSizeDp = prefs.getInt("pref_circle_size", 50);
        updateCircleDimensions();
        fillPaint.setColor(prefs.getInt("pref_circle_color_bg",
                getResources().getInteger(R.integer.color_default_circle_bg)));

        setVisibility(GONE);
        setAlpha(0f);
        if (debug) logDebug("CIRCLE: initView");
    }

    private void performDoubleTapAction() {
        if (debug) logDebug("CIRCLE: performDoubleTapAction");
    }

    private void performSingleTapAction() {
        if (debug) logDebug("CIRCLE: performSingleTapAction");
    }

    /**
     * Walks backwards so that a removal does not skip the next element; every arc with the key is
     * removed.
     */
    private void removeDrawData(String key) {
        synchronized (arcs) {
            for (int i=arcs.size()-1; i>=0; i--) {
                if (arcs.get(i).id.equals(key)) {
                    arcs.remove(arcs.get(i));
                    if (debug) logDebug("CIRCLE: removeDrawData: id=" + key);
                }
            }
        }
    }

    @Override
    public void refresh() {
        invalidate();
    }

    @Override
    public void addProgress(ProgressInfo info) {
        updateDrawData();
        invalidate();
    }

    /**
     * Applies only the extras present. A new size recomputes the dimensions and, if attached,
     * re-measures, and when the size really changes onSizeChanged rebuilds the arcs; a new colour
     * only redraws.
     */
    @Override
    public void onSettingsChanged(Intent intent) {
        if (debug) logDebug("CIRCLE: onSettingsChanged: "+intent.getAction());
        if (intent.hasExtra("circleSize")) {
            circleSizeDp = intent.getIntExtra("circleSize", 50);
            updateCircleDimensions();
            if (attached) requestLayout();
        }

        if (intent.hasExtra("circleColorBg")) {
            fillPaint.setColor(intent.getIntExtra("circleColorBg",
                    getResources().getInteger(R.integer.color_default_circle_bg)));
            invalidate();
        }
    }

    private synchronized void removeViewFromWindowManager() {
        try {
            mWindowManager.removeView(this);
            if (debug) logDebug("CIRCLE: removeViewFromWindowManager: view removed from window manager");
        } catch (Exception e) {
            logDebug("CIRCLE: removeViewFromWindowManager: "+e.getMessage());
        }
    }

    /**
     * Saved as fractions of maxX and maxY so that updatePosition can restore the spot on another
     * screen size or orientation.
     */
    private void savePosition() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putFloat("pref_circle_position_fx", xFraction(maxX))
                .putFloat("pref_circle_position_fy", yFraction(maxY))
                .apply();
        if (debug) logDebug("CIRCLE: current position saved");
    }

    /**
     * Adds one percent per tick and clamps into animMin..animMax, so an arc below its range jumps
     * straight to animMin; a range of 20..50 starting from 0 gives 20, 21, up to 50. It only
     * redraws if something moved, and because onDraw posts the next tick, ticking stops once
     * nothing changes.
     */
    private void tickProgress() {
        boolean hasChanged = false;
        synchronized (arcs) {
            for (ArcData data : arcs) {
                int prog = data.progress;
                data.progress++;
                if (data.progress < data.animMin) data.progress = data.animMin;
                if (data.progress > data.animMax) data.progress = data.animMax;
                hasChanged |= (prog != data.progress);
            }
            if (hasChanged) postInvalidate();
        }
    }

    @Override
    public void updateProgress(ProgressInfo info) {
        updateDrawData();
        invalidate();
    }

    @Override
    public void removeProgress(ProgressInfo info) {
        removeDrawData(info.key);
        invalidate();
    }

    @Override
    public void show() {
        addViewToWindowManager();
    }

    @Override
    public void hide() {
        // After fading out, onFadeOutEnd removes the view if no progress is current, otherwise
        // fades back in.
        fadeOut(this::onFadeOutEnd);
    }

    @Override
    public long getIndexCyclerFrequency() {
        return 3000;
    }

    /**
     * Runs when the double-tap timeout passes with no second click; resetting lastTapTime lets the
     * next click start a fresh wait.
     */
    private void handleSingleTap() {
        if (destroyed) return;

        lastTapTime = 0;
        performSingleTapAction();
    }

    /**
     * Removes the view from the window manager only when the source has no current progress;
     * otherwise the circle fades back in.
     */
    private void onFadeOutEnd() {
        if (destroyed) return;

        setVisibility(GONE);
        if (dataSource.getCurrentProgress() == null) {
            removeViewFromWindowManager();
        } else {
            fadeIn();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!destroyed) {
            attached = true;
            updatePosition();
            fadeIn();
            if (dataSource.isAnimated()) {
                postDelayed(tickRunnable, 10);
            }
            if (debug) logDebug("CIRCLE: onAttachedToWindow");
        }
    }

    /**
     * A click within the double-tap timeout of the last one cancels the pending single tap and
     * performs a double tap; otherwise the click is timestamped and a single tap is scheduled for
     * when the timeout expires.
     */
    @Override
    public void onClick(View v) {
        removeCallbacks(tapRunnable);
        if (SystemClock.uptimeMillis() - lastTapTime <=
                ViewConfiguration.getDoubleTapTimeout()) {
            performDoubleTapAction();
        } else {
            lastTapTime = SystemClock.uptimeMillis();
            postDelayed(tapRunnable, ViewConfiguration.getDoubleTapTimeout());
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int changes = mLastConfig.updateFrom(newConfig);
        int max_x = 0, max_y = 0;
        int newMax_x = 0, newMax_y = 0;

        if ((changes & ActivityInfo.CONFIG_DENSITY) != 0) {
            if (debug) logDebug("CIRCLE: onConfigurationChanged(density)");
            updateCircleDimensions();
        } else if ((changes & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            max_x = maxX;
            max_y = maxY;
            newMax_x = getResources().getDisplayMetrics().widthPixels - circleSizePx;
            newMax_y = getResources().getDisplayMetrics().heightPixels - circleSizePx;
            if (debug) logDebug("CIRCLE: onConfigurationChanged(orientation): " +
                    "mMaxX=" + max_x + "; newMaxX=" + newMax_x + "; " +
                    "mMaxY=" + max_y + "; newMaxY=" + newMax_y);
            scalePosition(max_x, max_y, newMax_x, newMax_y);
            maxX = newMax_x;
            maxY = newMax_y;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!destroyed) {
            attached = false;
            removeCallbacks(tickRunnable);
            arcs.clear();
            if (debug) logDebug("CIRCLE: onDetachedFromWindow");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!attached) return;

        super.onDraw(canvas);

        removeCallbacks(tickRunnable);
        canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(), circleSizePx/2f,
                fillPaint);
        synchronized (arcs) {
            if (arcs.isEmpty()) {
                return;
            }

            for (ArcData data : arcs) {
                arcPaint.setColor(data.color);

                canvas.drawArc(data.bounds, 270, data.progress * 3.6f, false, arcPaint);
            }

            ProgressInfo progress = dataSource.getCurrentProgress();
            if (progress != null) {
                Rect textRect = new Rect();
                // Text shrinks as rings are added: the smaller of a third of the diameter and the
                // diameter divided by the ring count plus one, so 100 px with 3 rings gives
                // min(33.3, 25) = 25.
                textPaint.setTextSize(Math.min(circleSizePx/3f,
                        (float)circleSizePx / (arcs.size()+1)));
                // The height of "100" is used for vertical centring, so the baseline is the same
                // for every number shown.
                textPaint.getTextBounds("100", 0, 3, textRect);
                float rX = circleSizePx / 2f;
                float rY = circleSizePx / 2f + (textRect.bottom-textRect.top) / 2f;
                textPaint.setColor(progress.getColor());
                final String text = Integer.toString(
                        Math.round(progress.getProgressFraction() * 100f));
                canvas.drawText(text, rX, rY, textPaint);
            }
        }
        if (dataSource.isAnimated()) {
            postDelayed(tickRunnable, 10);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always a square of the computed diameter, whatever measure specs the parent passes.
        setMeasuredDimension(circleSizePx, circleSizePx);
        if (debug) logDebug("CIRCLE: onMeasure");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDrawData();
        invalidate();
        if (debug) {
            logDebug("CIRCLE: onSizeChanged: w="+w+"; h="+h);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        final int x = (int) e.getRawX();
        final int y = (int) e.getRawY();
        switch(e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDragged = false;
                startLayoutX = mLayoutParams.x;
                startLayoutY = mLayoutParams.y;
                touchDownX = x;
                touchDownY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - touchDownX) < touchSlop
                        && Math.abs(y - touchDownY) < touchSlop) {
                    return true;
                }
                int newX = startLayoutX + (x - touchDownX);
                int newY = startLayoutY + (y - touchDownY);
                newX = Math.min(maxX, Math.max(0, newX));
                newY = Math.min(maxY, Math.max(0, newY));
                mLayoutParams.x = newX;
                mLayoutParams.y = newY;
                mWindowManager.updateViewLayout(this, mLayoutParams);
                mDragged = true;
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragged) {
                    savePosition();
                } else {
                    performClick();
                }
                break;
        }
        return false;
    }
 }
