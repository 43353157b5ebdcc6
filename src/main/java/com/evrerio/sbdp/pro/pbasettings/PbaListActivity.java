/*
 * Shows the per-app settings list. A background task builds the rows, the adapter draws them, and
 * taps lead to the settings screen. The rows are the default item first, then each installed app
 * whose package name is in the "pref_pba_list" string set of the default shared preferences,
 * sorted by display name. Ticking a checkbox saves the enabled flag at once. Ticking it on, or
 * tapping a row, opens PbaSettingsActivity for that item, and an OK result with a matching package
 * name reloads that item's settings. Stopping cancels an unfinished load.
 */
package com.evrerio.sbdp.pro.pbasettings;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrerio.sbdp.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PbaListActivity extends ListActivity implements PbaListAdapter.ItemCheckListener,
        AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView emptyView;
    /**
     * Item whose settings screen was last opened; onActivityResult reloads it only when the
     * returned package name matches it.
     */
    private PbaItem selectedItem;
    private AsyncTask<Void, Void, ArrayList<PbaItem>> loadTask;

    @Override
    public void onSaveInstanceState(Bundle outState) {}

    private void cancelLoading() {
        // Only a running task is cancelled. A cancelled AsyncTask skips onPostExecute, so the
        // adapter stays unset and onRestart can tell the load never finished.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    private void openSettings(PbaItem item) {
        selectedItem = item;
        Intent i = new Intent(this, PbaSettingsActivity.class);
        // PbaSettingsActivity closes at once if packageName is missing; appName becomes its title.
        i.putExtra("packageName", selectedItem.getPackageName());
        i.putExtra("appName", selectedItem.getTitle());
        startActivityForResult(i, 1);
    }


    @SuppressLint("StaticFieldLeak")
    private void loadItems() {
        loadTask = new AsyncTask<Void, Void, ArrayList<PbaItem>>() {

            @Override
            protected ArrayList<PbaItem> doInBackground(Void... params) {
                ArrayList<PbaItem> items = new ArrayList<>();
                // Settings and labels are read here, off the main thread, because each item loads
                // its settings from preferences when it is built.
                items.add(new DefaultItem(PbaListActivity.this));
                PackageManager pm = getPackageManager();
                Set<String> pkgs = PreferenceManager.getDefaultSharedPreferences(
                        PbaListActivity.this).getStringSet("pref_pba_list", new HashSet<>());

                List<ApplicationInfo> apps = new ArrayList<>();
                for (String pkg : pkgs) {
                    try {
                        // Packages that are no longer installed throw NameNotFoundException and
                        // are left out of the list.
                        apps.add(pm.getApplicationInfo(pkg, 0));
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
                for (ApplicationInfo app : apps) {
                    // Stops building rows once cancelled; the partial list is never shown.
                    if (isCancelled()) {
                        break;
                    }
                    items.add(new AppItem(PbaListActivity.this, app));
                }
                return items;
            }

            @Override
            protected void onPostExecute(ArrayList<PbaItem> items) {
                listView.setAdapter(new PbaListAdapter(
                        PbaListActivity.this, items, PbaListActivity.this));
                ((PbaListAdapter)listView.getAdapter()).notifyDataSetChanged();
                // Only the default item present means no apps were configured
                emptyView.setVisibility(items.size() == 1 ? View.VISIBLE : View.GONE);
            }
        }.execute();
    }


    @Override
    public void onItemCheckChanged(PbaItem item, boolean isChecked) {
        // The flag is saved before the settings screen opens, so cancelling that screen keeps the
        // new state. invalidateViews redraws the summary, swatch and checkbox.
        item.setEnabled(isChecked);
        listView.invalidateViews();
        if (isChecked) {
            openSettings(item);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the only one this activity starts; RESULT_CANCELED leaves the item as
        // it is.
        if ((requestCode==1) && (resultCode==RESULT_OK)) {
            if (selectedItem != null && selectedItem.getPackageName().equals(
                    intent.getStringExtra("packageName"))) {
                selectedItem.reloadSettings();
                listView.invalidateViews();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pba_list_activity);
        listView = getListView();
        listView.setOnItemClickListener(this);
        emptyView = findViewById(R.id.empty);
        loadItems();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PbaItem item = (PbaItem)listView.getItemAtPosition(position);
        // Opening the settings of a disabled item enables it first
        if (!item.isEnabled()) {
            // Saved immediately, so it stays enabled even if the settings screen is then
            // cancelled.
            item.setEnabled(true);
            listView.invalidateViews();
        }
        openSettings(item);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A load that onStop cancelled before it finished starts again.
        if (listView.getAdapter() == null) {
            loadItems();
        }
    }

    @Override
    public void onStop() {
        cancelLoading();
        super.onStop();
    }
}
