/*
 * Robolectric tests of the per-app settings screens: the list of recorded apps, the settings
 * screen for one app, and PbaSettings storage. Settings live in the shared preferences as string
 * sets of "key:value" entries. Each set is keyed by package name, "default" holds stored defaults
 * and "pref_pba_list" holds the recorded packages. The static Host helpers supply the application,
 * preferences, installed packages, the notification service and main-looper idling.
 */
package com.evrerio.sbdp.pro.pbasettings;

import static com.evrerio.sbdp.pro.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.Filterable;
import android.widget.ListView;

import com.evrerio.sbdp.pro.R;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PbaScreensTest {

    /**
     * JUnit runs this after every test, passed or failed. The settings test starts the service
     * through startService, and this is the matching stop.
     */
    @After
    public void tearDown() {
        stopServices();
    }

    /**
     * The override holds for the tests below, except appListLoadsAgainWhenLeftBeforeItLoaded,
     * which replaces it with a queue it drains by hand.
     */
    @Before
    public void setUp() {
        // the list loads on the calling thread, so a test need not wait for it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static ListView openList() {
        // setup() takes the activity through create, start and resume before the pending
        // main-looper work is idled.
        PbaListActivity list = Robolectric.buildActivity(PbaListActivity.class).setup().get();
        idle(100);
        ListView view = list.getListView();
        // A ListView only has child views after layout. The 2000 px height fits every row these
        // tests use, so getChildAt(n) is the row at position n.
        view.measure(0, 0);
        view.layout(0, 0, 320, 2000);
        return view;
    }

    /** The filter runs on its own thread and publishes on the main one. */
    private static void awaitCount(ListView list, int count) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, about 5 s. On timeout it returns silently, and
        // the caller's next assertion reports the failure.
        for (int i = 0; i < 500 && list.getCount() != count; i++) {
            Thread.sleep(10);
            idle(10);
        }
    }

    private static String title(ListView list, int position) {
        // Positions include the "Default" row, which always comes first.
        return ((PbaItem) list.getItemAtPosition(position)).getTitle();
    }

    @Test
    public void appListShowsRecordedAppsByNameAndOpensTheirSettings() throws Exception {
        install("com.example.zulu", "Zulu");
        install("com.example.alpha", "Alpha");
        // Of the three recorded packages one is not installed. The list shows three rows: Default,
        // then the installed apps sorted by name (Alpha before Zulu), whatever the set's order.
        prefs().edit().putStringSet("pref_pba_list", Set.of("com.example.zulu", "com.example.alpha",
                "com.example.uninstalled")).commit();
        ListView list = openList();
        assertEquals(3, list.getCount());
        assertEquals(List.of("Default", "Alpha", "Zulu"), List.of(title(list, 0), title(list, 1), title(list, 2)));

        // Row 2 is Zulu. Its checkbox turns the app off and saves that at once.
        list.getChildAt(2).findViewById(R.id.checkbox).performClick();
        assertFalse(PbaSettings.load(app(), "com.example.zulu").isEnabled());

        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue("a tap turns the app back on", PbaSettings.load(app(), "com.example.zulu").isEnabled());
        ShadowActivity screen = shadowOf((Activity) list.getContext());
        ShadowActivity.IntentForResult opened = screen.getNextStartedActivityForResult();
        assertEquals(PbaSettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("com.example.zulu", opened.intent.getStringExtra("packageName"));
        assertEquals("Zulu", opened.intent.getStringExtra("appName"));

        // The settings are written straight into preferences before the result arrives, so the
        // list must reload them from storage. -65536 is 0xFFFF0000, which is red.
        prefs().edit().putStringSet("com.example.zulu", Set.of("colorDynamic:false", "color:-65536")).commit();
        screen.receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("packageName", "com.example.zulu"));
        assertEquals(0xffff0000, ((PbaItem) list.getItemAtPosition(2)).getSettings().getColor());

        // "ZU" matches Zulu without regard to case, and the Default row is filtered out too,
        // leaving one row.
        list.setFilterText("ZU");
        awaitCount(list, 1);
        assertEquals(List.of("Zulu"), List.of(title(list, 0)));
        list.clearTextFilter();
        awaitCount(list, 3);
        assertEquals(3, list.getCount());
        list.setFilterText("ZU");
        awaitCount(list, 1);
        ((Filterable) list.getAdapter()).getFilter().filter(null);
        awaitCount(list, 3);
        assertEquals("no pattern shows all", 3, list.getCount());
    }

    @Test
    public void appListLoadsAgainWhenLeftBeforeItLoaded() {
        List<Runnable> loads = new ArrayList<>();
        // Background loads are queued instead of run, so the screen is paused, stopped and resumed
        // before any load finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<PbaListActivity> screen = Robolectric.buildActivity(PbaListActivity.class).setup();
        screen.pause().stop().restart().resume();
        // isEmpty is read on every round, so any load queued while another runs is run too.
        while (!loads.isEmpty()) {
            loads.remove(0).run();
        }
        idle(100);
        // With nothing recorded, one row (Default) means the list did load after the screen came
        // back.
        assertEquals(1, screen.get().getListView().getCount());
    }

    @Test
    public void settingsFallBackToStoredDefaultsThenToBuiltInOnes() {
        PbaSettings builtIn = PbaSettings.loadDefault(app());
        // These are the built-in values: on, dynamic colour, no sound, white.
        assertTrue(builtIn.isEnabled() && builtIn.isColorDynamic() && !builtIn.isSoundEnabled());
        assertEquals(0xffffffff, builtIn.getColor());

        // The unknown key is ignored, and the stored red replaces the built-in white for any app
        // without its own entry.
        prefs().edit().putStringSet("default", Set.of("colorDynamic:false", "color:-65536", "unknown:1")).commit();
        PbaSettings fresh = PbaSettings.load(app(), "com.example.app");
        assertEquals("com.example.app", fresh.getPkgName());
        assertEquals(0xffff0000, fresh.getColor());
        fresh.setSoundUri(Uri.parse("content://media/internal/audio/media/3"));
        fresh.save();
        // save writes every field, eight entries in all, taking the values from the stored
        // defaults and the sound URI set above.
        assertEquals(Set.of("enabled:true", "colorDynamic:false", "color:-65536", "soundEnabled:false",
                "soundStartEnabled:false", "soundScreenOff:false", "sound:content://media/internal/audio/media/3",
                "showBackground:false"), prefs().getStringSet("com.example.app", null));
        // A round trip through toList and fromList keeps every entry.
        assertEquals(fresh.toList().size(), PbaSettings.fromList(app(), "x", fresh.toList()).toList().size());
        // Saving one app's settings leaves the stored defaults untouched.
        assertFalse(PbaSettings.loadDefault(app()).toList().contains("sound:content://media/internal/audio/media/3"));

        // "red" is not a number. The whole entry is then dropped in favour of the built-in values,
        // white, not the stored red default.
        prefs().edit().putStringSet("com.example.broken", Set.of("color:red")).commit();
        assertEquals("a broken entry gives the built-in values", 0xffffffff,
                PbaSettings.load(app(), "com.example.broken").getColor());
    }

    @Test
    public void emptyAppListSaysSo() {
        ListView list = openList();
        assertEquals(1, list.getCount());
        View empty = ((Activity) list.getContext()).findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    private static PbaSettingsActivity openSettings(String pkg) {
        // appName becomes the screen's title, as checked below.
        Intent i = new Intent(app(), PbaSettingsActivity.class).putExtra("packageName", pkg).putExtra("appName", "Example");
        return Robolectric.buildActivity(PbaSettingsActivity.class, i).setup().get();
    }

    @Test
    public void appSettingsShowEditPreviewAndSave() {
        // -16776961 is 0xFF0000FF, which is blue, with the background shown.
        prefs().edit().putStringSet("com.example.app", Set.of("colorDynamic:false", "color:-16776961",
                "showBackground:true")).commit();
        List<Intent> demos = listen("sbdp.pro.intent.action.RUN_DEMO");
        List<Intent> changes = listen("sbdp.intent.action.PBA_SETTINGS_CHANGED");
        startService().onNotificationPosted(sbn("com.example.app", 1, null, progress(100, 30)));
        idle(2000);
        // The service has drawn the app's progress line in the stored blue.
        assertEquals(0xff0000ff, ((ColorDrawable) line().getBackground()).getColor());
        PbaSettingsActivity screen = openSettings("com.example.app");
        PbaSettingsFragment prefs = (PbaSettingsFragment) screen.getFragmentManager().findFragmentById(R.id.prefs_fragment);
        assertEquals("Example", screen.getTitle());
        assertFalse(prefs.isDynamicColor());
        assertEquals(0xff0000ff, prefs.getColor());
        assertTrue(prefs.isShowBackground());

        ListView list = prefs.getView().findViewById(android.R.id.list);
        // Positions in the preference list: 0 is dynamic colour, 1 is the colour entry, 5 is the
        // sound picker.
        list.performItemClick(null, 0, 0);  // dynamic colour on: the app's own colour is shown
        assertEquals(0xffffffff, ((ColorPickerPreference) prefs.findPreference("pref_pba_color")).getColor());
        list.performItemClick(null, 0, 0);  // off again: the colour is chosen in the entry's dialog
        // #FF00FF00 is green, stored as -16711936, as checked after saving.
        pickColour(list, 1, "#FF00FF00");
        ((CheckBoxPreference) prefs.findPreference("pref_pba_sound_enable")).setChecked(true);

        Uri tone = Uri.parse("content://media/internal/audio/media/3");
        // Robolectric's media player only accepts a data source that has registered media info.
        // Here it is 500 ms long with no prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), tone), new ShadowMediaPlayer.MediaInfo(500, 0));
        list.performItemClick(null, 5, 5);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, prefs.getSoundUri());

        // Preview broadcasts the unsaved choices, the new sound included, as a demo for this
        // package.
        screen.findViewById(R.id.btnPreview).performClick();
        idle(100);
        assertEquals("com.example.app", demos.get(0).getStringExtra("pbaPkgName"));
        assertTrue(demos.get(0).getStringArrayListExtra("pbaSettings").contains("sound:" + tone));

        // Save persists the choices, broadcasts the new list, returns RESULT_OK with the package
        // name and finishes.
        screen.findViewById(R.id.btnSave).performClick();
        idle(100);
        PbaSettings saved = PbaSettings.load(app(), "com.example.app");
        assertTrue(!saved.isColorDynamic() && saved.isSoundEnabled() && saved.isShowBackground());
        assertTrue(prefs().getStringSet("com.example.app", Set.of()).contains("color:-16711936"));
        idle(5000);  // the demo ends and the line shows the app's download again
        assertEquals(0xff00ff00, ((ColorDrawable) line().getBackground()).getColor());
        assertEquals(tone, saved.getSoundUri());
        // The last change broadcast carries the same entries as the saved settings.
        assertEquals(saved.toList().size(), changes.get(changes.size() - 1).getStringArrayListExtra("pbaSettings").size());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("com.example.app", shadowOf(screen).getResultIntent().getStringExtra("packageName"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appSettingsCancelSavesNothingAndNoPackageClosesTheScreen() {
        PbaSettingsActivity screen = openSettings("com.example.app");
        ((CheckBoxPreference) ((PbaSettingsFragment) screen.getFragmentManager().findFragmentById(
                R.id.prefs_fragment)).findPreference("pref_pba_show_background")).setChecked(true);
        // Cancel drops the checkbox change. No preference is written for the package at all.
        screen.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertFalse(prefs().contains("com.example.app"));

        // With no packageName extra, the screen finishes at once with RESULT_CANCELED.
        PbaSettingsActivity empty = Robolectric.buildActivity(PbaSettingsActivity.class).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }
}
