/*
 * A thin overlay line on one screen edge whose length along that edge shows the controller's
 * current progress fraction. The view sits inside a LinearLayout that is added to the
 * WindowManager as a non-touchable overlay window. show() adds the window, and the attach listener
 * then lays it out and fades it in. updateProgress drives updateView, which sets colors and scale,
 * animated or not. hide() and refresh() fade out first and then remove, or re-show, or update.
 * Edge, margin, thickness and centering come from shared preferences and can change later through
 * onSettingsChanged. destroy() releases everything and sets a flag that late callbacks check.
 */
package com.evrerio.sbdp.pro;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

@SuppressLint("ViewConstructor")
public class LineProgressView extends View implements ProgressNotificationManager.ProgressView {

    private LinearLayout container;
    private WindowManager windowManager;
    /**
     * Set last in destroy(); fade end actions and attach callbacks check it because the references
     * they use are nulled by then.
     */
    private boolean destroyed;
    /**
     * Last applied color and tint; applyColors compares against them to skip redundant updates.
     */
    private boolean tinted;
    private int color;
    /**
     * True while the container is in the window; updateLayout pushes new window params only in
     * that state.
     */
    private boolean attached;

    /**
     * Line thickness in pixels, converted from dp.
     */
    private int thickness;
    private Settings.Position position;
    /**
     * Offset in pixels from the chosen screen edge.
     */
    private int edgeMargin;
    private boolean centered;

    private ObjectAnimator animator;

    private WindowManager.LayoutParams params;

    private ProgressNotificationManager controller;

    LineProgressView(Context context, ProgressNotificationManager controller) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }

        this.controller = controller;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws for a stored string that is not a Position constant.
        position = Settings.Position.valueOf(prefs.getString("pref_position", "TOP"));

        // Converts dp to pixels, e.g. 2 dp on a density of 3.0 gives 6 px.
        edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                prefs.getInt("pref_edge_margin2", 0), getResources().getDisplayMetrics());
        centered = prefs.getBoolean("pref_centered", false);
        thickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                prefs.getInt("pref_thickness", 1), getResources().getDisplayMetrics());

        // The animator is reused: each animateScaleTo call sets its property and range before
        // starting.
        animator = new ObjectAnimator();
        animator.setTarget(LineProgressView.this);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(400);
        animator.setRepeatCount(0);

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        initView();
    }

    /**
     * Also resets the progress axis scale to 0, so after a position change the line stays empty
     * until the next updateView.
     */
    private @SuppressLint("RtlHardcoded") void updateLayout() {
        updateThickness();
        updateMargins();
        switch (position) {
            case TOP:
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // Horizontal lines use START, while vertical ones use absolute LEFT and RIGHT so
                // they stay on the physical edge in right-to-left layouts.
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = 0;
                params.y = edgeMargin;
                setScaleX(0);
                setScaleY(1);
                break;
            case BOTTOM:
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.BOTTOM | Gravity.START;
                params.x = 0;
                // With bottom gravity the y offset is measured up from the bottom edge, so the
                // same edgeMargin works for both ends.
                params.y = edgeMargin;
                setScaleX(0);
                setScaleY(1);
                break;
            case LEFT:
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = edgeMargin;
                params.y = 0;
                setScaleX(1);
                setScaleY(0);
                break;
            case RIGHT:
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.x = edgeMargin;
                params.y = 0;
                setScaleX(1);
                setScaleY(0);
                break;
        }

        if (attached) {
            windowManager.updateViewLayout(container, params);
            container.requestLayout();
        }
    }

    private void updateThickness() {
        // The cast holds because initView installs LinearLayout.LayoutParams before this can run.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        if (position == Settings.Position.TOP || position == Settings.Position.BOTTOM ) {
            // Horizontal lines get thickness as height; vertical lines get it as width.
            lp.height = thickness;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT ;
        } else {
            lp.width = thickness;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        setLayoutParams(lp);
    }

    /**
     * Registered on the container, which attaches when show() adds it to the window.
     */
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            if (!destroyed) {
                attached = true;
                updateLayout();
                fadeIn();
                if (ProUtils.debug) ProUtils.logDebug("LINE: onViewAttachedToWindow");
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (!destroyed) {
                attached = false;
                // Collapses the line so the next attach starts from empty.
                setScale(0);
                if (ProUtils.debug) ProUtils.logDebug("LINE: onViewDetachedFromWindow");
            }
        }
    };

    private void updateView() {
        clearAnimation();

        // Cancelling first makes a new animation start from the current scale instead of racing an
        // old one.
        if (animator.isStarted()) {
            animator.cancel();
        }

        ProgressNotificationManager.ProgressInfo pi = controller.getCurrentProgress();
        // Without an enabled controller and a current progress item, the view is left as it is.
        if (controller.isEnabled() && pi != null) {
            applyColors(pi.getColor(), pi.isDisplayEnabled());
            if (ProUtils.debug) ProUtils.logDebug("LINE: updateView: id='" + pi.key +
                    "'; newScale=" + pi.getProgressFraction());
            float v = pi.getProgressFraction();
            if (controller.isAnimated()) {
                animateScaleTo(v);
            }
            else {
                setScale(v);
            }
        }
    };

    /**
     * Failures are always logged, even with debug off, and are swallowed, so a failed add just
     * leaves nothing shown.
     */
    private synchronized void addViewToWindow() {
        try {
            windowManager.addView(container, params);
            if (ProUtils.debug) ProUtils.logDebug("LINE: addViewToWindowManager: view added to window manager");
        } catch (Exception e) {
            ProUtils.logDebug("LINE: addViewToWindowManager: " + e.getMessage());
        }
    }

    private void animateScaleTo(float newScale) {
        if (animator.isStarted()) {
            animator.cancel();
        }

        if (position == Settings.Position.TOP || position == Settings.Position.BOTTOM) {
            // Animates from the current scale, e.g. scaleX 0.3 to 0.8 over 400 ms, so an
            // interrupted animation continues from where it stopped.
            animator.setValues(PropertyValuesHolder.ofFloat("scaleX", getScaleX(), newScale));
        }
        else {
            animator.setValues(PropertyValuesHolder.ofFloat("scaleY", getScaleY(), newScale));
        }
        animator.start();
        if (ProUtils.debug) ProUtils.logDebug("LINE: animateScaleTo: " + newScale);
    }

    /**
     * The container is made visible first because initView and onFadeOutEnd leave it GONE.
     */
    private void fadeIn() {
        container.setVisibility(View.VISIBLE);
        animate().alpha(1).setDuration(400);
    }

    /**
     * Refresh step: once the fade-out ends, the view is updated while invisible and then faded
     * back in over 200 ms.
     */
    private void onRefreshFadeOutEnd() {
        if (!destroyed) {
            updateView();
            animate().alpha(1).setDuration(200);
        }
    }

    private void fadeOut(Runnable endAction) {
        animate().alpha(0).setDuration(400).withEndAction(endAction);
    }

    /**
     * If new progress arrived while fading out, the line is shown again instead of removing the
     * window.
     */
    private void onFadeOutEnd() {
        if (!destroyed) {
            container.setVisibility(View.GONE);
            if (controller.getCurrentProgress() == null) {
                removeViewFromWindow();
            } else {
                fadeIn();
            }
        }
    }

    /**
     * Called unconditionally from destroy(), so a removal when the view is not in the window only
     * logs.
     */
    private synchronized void removeViewFromWindow() {
        try {
            windowManager.removeView(container);
            if (ProUtils.debug) ProUtils.logDebug("LINE: removeViewFromWindowManager: view removed from window manager");
        } catch (Exception e) {
            ProUtils.logDebug("LINE: removeViewFromWindowManager: " + e.getMessage());
        }
    }

    private void applyColors(int color, boolean tinted) {
        if (this.color != color || this.tinted != tinted) {
            this.color = color;
            this.tinted = tinted;
            setBackgroundColor(this.color);
            // When tinted, the container shows a translucent contrast backdrop behind the line,
            // and updateMargins adds 1 dp on each side so the backdrop is visible around it.
            container.setBackgroundColor(this.tinted ? AppUtils.pickContrastColor(this.color) : Color.TRANSPARENT);
            updateMargins();
        }
    }

    /**
     * Scales only along the progress axis; the cross axis stays at 1.
     */
    private void setScale(float scale) {
        if (position == Settings.Position.TOP || position == Settings.Position.BOTTOM) {
            setScaleX(scale);
        }
        else {
            setScaleY(scale);
        }
    }

    private void initView() {
        // The line starts collapsed and fully transparent; fadeIn and updateView bring it up.
        setScale(0f);
        setAlpha(0f);

        params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSLUCENT;
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O and the system overlay type
        // before it.
        params.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // Not touchable and not focusable, so touches and key input pass through to the apps
        // underneath.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        container = new LinearLayout(getContext());
        container.setVisibility(GONE);

        // Placeholder size; updateThickness replaces it during layout, and later code casts to
        // this type.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
        setLayoutParams(lp);

        container.addView(this);

        container.addOnAttachStateChangeListener(attachListener);
        if (ProUtils.debug) ProUtils.logDebug("LINE: initView: w=" + params.width + "px; h=" + params.height + "px");
    }

    private void updateMargins() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();

        // For example, a 2 dp tinted line gets 1 dp above and below, so the wrap-content container
        // is 4 dp across.
        int margin = tinted ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics()) : 0;
        if (position == Settings.Position.TOP || position == Settings.Position.BOTTOM ) {
            lp.setMargins(0, margin, 0, margin);
        }
        else {
            lp.setMargins(margin, 0, margin, 0);
        }
        setLayoutParams(lp);
    }

    /**
     * The pivot sets which point the line grows from: the start edge (the right edge in RTL), the
     * center when centered, or the top for vertical lines. A 1080 px wide centered line pivots at
     * 540.
     */
    private void updatePivot(int w, int h) {
        if (position == Settings.Position.TOP || position == Settings.Position.BOTTOM ) {
            setPivotX(centered ? w/2f : (ProUtils.isRtl() ? w : 0));
            setPivotY(0);
        }
        else {
            setPivotY(centered ? h/2f : 0);
            setPivotX(0);
        }
        if (ProUtils.debug) ProUtils.logDebug("LINE: updatePivot: pivotX=" + getPivotX() + "; pivotY=" + getPivotY());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (ProUtils.debug) ProUtils.logDebug("LINE: onSizeChanged: w=" + w + "; h=" + h);
        // The pivot depends on the size, so it is recomputed on every size change, such as a
        // rotation.
        updatePivot(w, h);
    }

    @Override
    public void addProgress(ProgressNotificationManager.ProgressInfo pi) { }

    @Override
    public void updateProgress(ProgressNotificationManager.ProgressInfo pi) {
        // Updates for any item other than the controller's current one are ignored.
        if (pi.equals(controller.getCurrentProgress())) {
            updateView();
        }
    }

    @Override
    public void removeProgress(ProgressNotificationManager.ProgressInfo pi) { }

    @Override
    public void onSettingsChanged(Intent intent) {
        if (ProUtils.debug) ProUtils.logDebug("LINE: onSettingsChanged: " + intent.getAction());
        // Each extra is applied on its own; only the settings present in the intent change.
        if (intent.hasExtra("position")) {
            position = Settings.Position.valueOf(intent.getStringExtra("position"));
            updateLayout();
        }
        if (intent.hasExtra("edgeMargin")) {
            edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    intent.getIntExtra("edgeMargin", 0), getResources().getDisplayMetrics());
            updateLayout();
        }
        if (intent.hasExtra("centered")) {
            centered = intent.getBooleanExtra("centered", false);
            updatePivot(getWidth(), getHeight());
        }
        if (intent.hasExtra("thickness")) {
            thickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    intent.getIntExtra("thickness", 1), getResources().getDisplayMetrics());
            // Only the child's size changes here; the window params stay as they are.
            updateThickness();
        }
    }

    @Override
    public void show() {
        // Only adds the window; the attach listener does the layout and fade-in.
        addViewToWindow();
    }

    @Override
    public void hide() {
        fadeOut(this::onFadeOutEnd);
    }

    @Override
    public void refresh() {
        fadeOut(this::onRefreshFadeOutEnd);
    }

    @Override
    public long getIndexCyclerFrequency() {
        return CyclerConfig.getDefaultFrequency(this);
    }

    @Override
    public void destroy() {
        // Animations are stopped and the window removed before references are nulled, and the
        // listener is unregistered while the container still exists.
        attached = false;
        clearAnimation();
        if (animator.isStarted()) {
            animator.cancel();
        }
        container.removeAllViews();
        removeViewFromWindow();
        container.removeOnAttachStateChangeListener(attachListener);
        container = null;
        animator = null;
        windowManager = null;
        params = null;
        controller = null;
        destroyed = true;
        if (ProUtils.debug) ProUtils.logDebug("LINE: onDestroy: progress view destroyed");
    }
}
