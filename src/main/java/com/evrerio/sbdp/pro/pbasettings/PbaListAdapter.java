/*
 * Adapts the settings rows to the list and lets a text filter narrow them. allItems keeps a copy
 * of the full list as the filter's source, and visibleItems holds the rows now shown. publishItems
 * swaps in a new list and refills the ArrayAdapter, so its count matches. getView binds each row
 * from visibleItems and reports checkbox taps to the ItemCheckListener.
 */
package com.evrerio.sbdp.pro.pbasettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerio.sbdp.pro.R;
import com.evrerio.sbdp.pro.AppUtils;
import com.evrerio.sbdp.pro.views.ColorView;

import widget.filter.TextFilter;

import java.util.ArrayList;
import java.util.List;

public class PbaListAdapter extends ArrayAdapter<PbaItem> implements TextFilter.ItemSource<PbaItem> {
    private final ItemCheckListener itemCheckListener;
    private final Context context;
    /**
     * Copied at construction, so later changes to the caller's list do not alter the filter
     * source.
     */
    private final List<PbaItem> allItems;
    private List<PbaItem> visibleItems;
    private Filter filter;

    /**
     * Called with the row's item and the checkbox's new state after a tap; setChecked in getView
     * does not trigger it.
     */
    interface ItemCheckListener {
        void onItemCheckChanged(PbaItem item, boolean isChecked);
    }

    PbaListAdapter(Context context, List<PbaItem> items, ItemCheckListener itemCheckListener) {
        super(context, R.layout.pba_list_item, items);
        this.context = context;
        this.allItems = new ArrayList<>(items);
        this.visibleItems = new ArrayList<>(items);
        this.itemCheckListener = itemCheckListener;
    }

    @Override
    public List<PbaItem> getItems() {
        // Gives the filter the full list rather than only the rows now shown.
        return allItems;
    }

    @Override
    public void publishItems(List<PbaItem> items) {
        this.visibleItems = items;
        // clear and add keep the ArrayAdapter's own list, which sets the row count, in step with
        // visibleItems, which getView reads.
        clear();
        for (int i = 0; i < visibleItems.size(); i++) {
            add(visibleItems.get(i));
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Built once and reused, with this adapter as its item source.
            filter = new TextFilter<>(this);
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null)
                throw new AssertionError();
            row = inflater.inflate(R.layout.pba_list_item, parent, false);
            holder = new ViewHolder();
            holder.icon = row.findViewById(R.id.app_icon);
            holder.nameView = row.findViewById(R.id.app_name);
            holder.packageNameView = row.findViewById(R.id.pkg_name);
            holder.descriptionView = row.findViewById(R.id.app_desc);
            holder.colorView = row.findViewById(R.id.color);
            holder.checkBox = row.findViewById(R.id.checkbox);
            // One listener is created per inflated row. It reads the item from the checkbox tag,
            // which every bind resets, so a recycled row reports the item it shows now.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemCheckListener != null) {
                        itemCheckListener.onItemCheckChanged((PbaItem)view.getTag(),
                                ((CheckBox)view).isChecked());
                    }
                }
            });
            row.setTag(holder);
        } else {
            holder = (ViewHolder)row.getTag();
        }

        PbaItem item = visibleItems.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.icon.setVisibility(item.isDefault() ? View.GONE : View.VISIBLE);
        holder.nameView.setText(item.getTitle());
        holder.packageNameView.setText(item.getPackageName());
        // The package name is hidden for the default item and when the title equals it. For
        // example, an app whose label falls back to "com.example.app" under that same package
        // shows one line, not two.
        holder.packageNameView.setVisibility(item.isDefault() ||
                (item.getTitle() != null && item.getTitle().equals(item.getPackageName())) ?
                View.GONE : View.VISIBLE);
        holder.descriptionView.setText(item.getSummary());
        // AppItem returns a null summary while enabled, so this line shows only for disabled apps
        // and the default item.
        holder.descriptionView.setVisibility(item.getSummary() == null ? View.GONE : View.VISIBLE);

        // The default item's swatch shows the stored color and hides when the color is dynamic. An
        // app's swatch shows only while the app is enabled. It uses the app's primary color from
        // AppUtils when dynamic, else the stored color.
        if (item.isDefault()) {
            holder.colorView.setColor(item.getSettings().getColor());
            holder.colorView.setVisibility(item.getSettings().isColorDynamic() ?
                    View.GONE : View.VISIBLE);
        } else {
            holder.colorView.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
            if (holder.colorView.getVisibility() == View.VISIBLE) {
                holder.colorView.setColor(item.getSettings().isColorDynamic() ?
                        AppUtils.getAppPrimaryColor(context, item.getPackageName()) :
                        item.getSettings().getColor());
            }
        }

        // INVISIBLE keeps the checkbox's space, so the default row lines up with the app rows
        // while offering nothing to tick.
        holder.checkBox.setVisibility(item.isDefault() ? View.INVISIBLE : View.VISIBLE);
        holder.checkBox.setChecked(item.isEnabled());
        holder.checkBox.setTag(item);
        return row;
    }

    static class ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView packageNameView;
        TextView descriptionView;
        ColorView colorView;
        CheckBox checkBox;
    }
}
