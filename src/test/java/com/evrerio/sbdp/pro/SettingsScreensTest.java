/*
 * Opens the three settings screens and checks that their changes reach the running service. On the
 * main screen, a style change swaps the overlay, each checkbox sends one broadcast, and entries 4
 * to 6 open the other screens. The line and circle screens move, resize and recolour the overlay
 * and run a preview demo. The last test drives the size slider's buttons and drag, checking its
 * step, its bounds and its delayed save.
 */
package com.evrerio.sbdp.pro;

import static com.evrerio.sbdp.pro.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @After
    public void tearDown() {
        stopServices();
    }

    private static void preview(PreferenceFragment settings) {
        ((View) settings.getView().getParent()).findViewById(R.id.btnPreview).performClick();
    }

    @Test
    public void mainSettingsApplyAtOnceAndOpenTheOtherScreens() {
        // Registered before any change, so every broadcast is collected in order.
        List<Intent> changes = listen("sbdp.pro.intent.action.SETTINGS_CHANGED");
        SbdpService service = startService();
        // A download is already showing, so the style change has an overlay to replace.
        service.onNotificationPosted(sbn("com.example.app", 1, null, progress(100, 30)));
        PreferenceFragment settings = open(Robolectric.buildActivity(Settings.class));
        ((ListPreference) settings.findPreference("pref_style")).setValue("CIRCLE");
        idle(1000);
        assertTrue(overlays().get(0) instanceof CircleProgressView);
        // The summary shows the entry text "Circle", not the stored value "CIRCLE".
        assertEquals("Circle", settings.findPreference("pref_style").getSummary());

        for (String key : new String[] {"pref_idle_hide", "pref_animated", "pref_pba_show_notif"}) {
            ((CheckBoxPreference) settings.findPreference(key)).setChecked(false);
        }
        idle(100);
        List<String> extras = new ArrayList<>();
        for (Intent i : changes) extras.addAll(i.getExtras().keySet());
        // Each change sends exactly one broadcast carrying one extra, in the order the keys were
        // changed.
        assertEquals(List.of("currentStyle", "idleHide", "animated", "pbaShowNotif"), extras);
        assertFalse(changes.get(3).getBooleanExtra("pbaShowNotif", true));

        ListView list = settings.getView().findViewById(android.R.id.list);
        List<String> opened = new ArrayList<>();
        // List positions 4, 5 and 6 open the line screen, the circle screen and the app list.
        for (int i = 4; i < 7; i++) {
            list.performItemClick(null, i, i);
            opened.add(shadowOf(app()).getNextStartedActivity().getComponent().getShortClassName());
        }
        assertEquals(List.of(".SettingsLine", ".SettingsCircle", ".pbasettings.PbaListActivity"), opened);
    }

    @Test
    public void lineSettingsMoveTheLineAndPreviewRunsTheDemo() {
        SbdpService service = startService();
        PreferenceFragment settings = open(Robolectric.buildActivity(SettingsLine.class));
        ListPreference position = (ListPreference) settings.findPreference("pref_position");
        // The position defaults to Top.
        assertEquals("Top", position.getSummary());
        preview(settings);
        idle(1000);
        // The preview shows a demo line even though no download is running.
        assertEquals("the demo shows", 1, overlays().size());

        position.setValue("LEFT");
        ((CheckBoxPreference) settings.findPreference("pref_centered")).setChecked(true);
        idle(500);
        assertEquals("Left", position.getSummary());
        View line = line();
        assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).gravity);
        // A centred line scales from its middle: pivotY is half the height, within half a pixel.
        assertEquals(line.getHeight() / 2f, line.getPivotY(), 0.5f);
        idle(5000);
        // The demo removes itself within a few seconds.
        assertTrue("the demo ends", overlays().isEmpty());
    }

    @Test
    public void circleSettingsResizeAndRecolourTheCircle() {
        prefs().edit().putString("pref_style", "CIRCLE").commit();
        SbdpService service = startService();
        PreferenceFragment settings = open(Robolectric.buildActivity(SettingsCircle.class));
        preview(settings);
        idle(500);
        View circle = overlays().get(0);
        // At the test's density, the width in pixels equals the size setting, which defaults to
        // 50.
        assertEquals(50, circle.getWidth());

        ((SeekBarPreference) settings.findPreference("pref_circle_size")).setValue(80);
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Entry 1 of the circle list is the background colour, which is stored as an int and shown
        // as text.
        pickColour(list, 1, "#FF112233");
        idle(500);
        assertEquals(80, circle.getWidth());
        Canvas canvas = new Canvas();
        circle.draw(canvas);
        assertEquals(0xff112233, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnCircle(0).paint.getColor());
        assertEquals(0xff112233, prefs().getInt("pref_circle_color_bg", 0));
        assertEquals("#FF112233", settings.findPreference("pref_circle_color_bg").getSummary());

        // Text that does not parse as a colour leaves both the stored value and the summary
        // unchanged.
        pickColour(list, 1, "not a colour");
        assertEquals(0xff112233, prefs().getInt("pref_circle_color_bg", 0));
        assertEquals("#FF112233", settings.findPreference("pref_circle_color_bg").getSummary());
    }

    @Test
    public void sliderStepsWithinItsRangeAndCommitsAfterTheLastClick() {
        PreferenceFragment settings = open(Robolectric.buildActivity(SettingsCircle.class));
        SeekBarPreference size = (SeekBarPreference) settings.findPreference("pref_circle_size");
        View slider = size.getView(null, settings.getView().findViewById(android.R.id.list));
        ImageButton plus = slider.findViewById(R.id.btnPlus);
        SeekBar bar = slider.findViewById(R.id.seek_bar);
        TextView monitor = slider.findViewById(R.id.monitor_box);
        // The bar spans 90 steps of progress.
        assertEquals(90, bar.getMax());

        plus.performClick();
        plus.performClick();
        idle(500);
        plus.performClick();
        // Three taps step 50 → 55 → 60 → 65, and the monitor follows each tap at once.
        assertEquals("65 dp", monitor.getText().toString());
        // 500 ms after the first two taps nothing is saved yet, and 600 ms after the last tap 65
        // is saved.
        assertEquals(50, prefs().getInt("pref_circle_size", -1));
        idle(600);
        assertEquals(65, prefs().getInt("pref_circle_size", -1));

        size.setValue(120);
        plus.performClick();
        idle(600);
        // At 120, the plus button does nothing, so 120 is the top value.
        assertEquals(120, prefs().getInt("pref_circle_size", -1));
        slider.findViewById(R.id.btnMinus).performClick();
        idle(600);
        // The minus button steps down by the same 5.
        assertEquals(115, prefs().getInt("pref_circle_size", -1));

        // a drag snaps to the step and is committed when the finger lifts
        size.onStartTrackingTouch(bar);
        // While tracking, progress 12 shows the step-snapped value of 40 dp on the monitor but
        // saves nothing until the finger lifts.
        size.onProgressChanged(bar, 12, true);
        assertEquals("40 dp", monitor.getText().toString());
        assertEquals(115, prefs().getInt("pref_circle_size", -1));
        bar.setProgress(12);
        size.onStopTrackingTouch(bar);
        assertEquals(40, prefs().getInt("pref_circle_size", -1));
    }
}
