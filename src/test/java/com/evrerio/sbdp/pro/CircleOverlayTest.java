/*
 * Runs the overlay in CIRCLE style and checks what it draws, how a drag moves and saves its window
 * position, and how a rotation rescales that position. The helpers read the first overlay window
 * and draw it onto a recording canvas, so the tests can count arcs and read the text without a
 * screen.
 */
package com.evrerio.sbdp.pro;

import static com.evrerio.sbdp.pro.Host.*;
import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class CircleOverlayTest {
    private SbdpService service;

    @Before
    public void setUp() {
        // Written before the service starts, so the first overlay is already a circle.
        prefs().edit().putString("pref_style", "CIRCLE").commit();
        service = startService();
    }

    @After
    public void tearDown() {
        stopServices();
    }

    private View circle() {
        return overlays().get(0);
    }

    private ShadowLegacyCanvas draw() {
        Canvas canvas = new Canvas();
        circle().draw(canvas);
        // Returns the recording shadow of the canvas, whose history lists each arc and text the
        // view drew.
        return Shadow.extract(canvas);
    }

    @Test
    public void circleShowsARingPerDownloadUpToFiveAndTheCurrentPercentage() {
        for (int i = 1; i <= 6; i++) {
            // Six apps report 10, 20 … 60 percent; the last one posted is at 60.
            service.onNotificationPosted(sbn("com.example.app" + i, 1, null, progress(100, 10 * i)));
        }
        idle(3000);
        assertTrue(circle() instanceof CircleProgressView);
        ShadowLegacyCanvas canvas = draw();
        // Six downloads draw only five arcs, and the text shows 60, the value of the newest
        // download.
        assertEquals(5, canvas.getArcPaintHistoryCount());
        assertEquals("60", canvas.getDrawnTextEvent(0).text);
    }

    @Test
    public void draggedCircleKeepsItsPlaceAndRescalesOnRotation() {
        service.onNotificationPosted(sbn("com.example.app", 1, null, progress(100, 10)));
        idle(1000);
        View circle = circle();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) circle.getLayoutParams();
        int maxX = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels - circle.getWidth();
        int maxY = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels - circle.getHeight();
        // Before any drag, the circle sits halfway across its free range: maxX is the screen width
        // minus the circle width.
        assertEquals(maxX / 2, lp.x);

        int x0 = lp.x, y0 = lp.y;
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 160, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 160, 0));
        // The finger moves from (100,100) to (40,160), so the window moves by dx = −60 and dy =
        // +60.
        assertEquals(x0 - 60, lp.x);
        assertEquals(y0 + 60, lp.y);
        // The position is saved as a fraction of the free range, for example lp.x / maxX, so that
        // it still means the same place at another screen size.
        assertEquals((float) lp.x / maxX, prefs().getFloat("pref_circle_position_fx", -1), 0.001f);
        assertEquals((float) lp.y / maxY, prefs().getFloat("pref_circle_position_fy", -1), 0.001f);

        // dragging past the edge stops at it
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 100, 100, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, -5000, 100, 0));
        // Moving 5100 pixels left clamps x at the left edge instead of going negative.
        assertEquals(0, lp.x);
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 40, 160, 0));
        int x1 = lp.x, y1 = lp.y;

        RuntimeEnvironment.setQualifiers("+land");
        circle.dispatchConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        int newMaxX = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels - circle.getWidth();
        int newMaxY = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels - circle.getHeight();
        // The screen's sides swap, and the circle is as wide as it is tall, so the new horizontal
        // range equals the old vertical one.
        assertEquals(maxY, newMaxX);
        // Each coordinate keeps its fraction: x1 × newMaxX / maxX, within one pixel for integer
        // rounding.
        assertEquals(x1 * newMaxX / maxX, lp.x, 1);
        assertEquals(y1 * newMaxY / maxY, lp.y, 1);
    }

    @Test
    public void savedPositionIsUsedWhenTheCircleShows() {
        // Fractions 0 and 1 put the circle at the left edge and the bottom edge: x = 0 and y =
        // screen height minus circle height.
        prefs().edit().putFloat("pref_circle_position_fx", 0f).putFloat("pref_circle_position_fy", 1f).commit();
        service.onNotificationPosted(sbn("com.example.app", 1, null, progress(100, 10)));
        idle(1000);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) circle().getLayoutParams();
        assertEquals(0, lp.x);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels
                - circle().getHeight(), lp.y);
    }
}
