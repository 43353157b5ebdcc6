package widget.filter;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextFilter<T extends Labeled> extends Filter {
    private final ItemSource<T> source;

    /**
     * Source from which the filter takes the items to filter by a given pattern, and to which it
     * passes back the result after filtration
     */
    public interface ItemSource<T> {
        /**
         * @return collection of items from a list user would like to filter with a {@link TextFilter}.
         */
        List<T> getItems();

        /**
         * Method which receives list of filtered items to further work with
         * @param filtered list of items to use after filtration
         */
        void publishItems(List<T> filtered);
    }

    /**
     * Creates new instance of the filter
     * @param source of a collection of elements which would be filtered in {@link #performFiltering(CharSequence)}
     *               method
     */
    public TextFilter(ItemSource<T> source) {
        this.source = source;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        final FilterResults results = new FilterResults();
        // A null constraint, like an empty one, shows every item.
        final String filterPattern = constraint == null ? ""
                : constraint.toString().toLowerCase(Locale.getDefault());

        // A copy is filtered so that later changes to the source list do not affect this pass.
        final List<T> filteredList, unfiltered = new ArrayList<>(source.getItems());
        // An empty pattern returns every item, still as a new list.
        if (filterPattern.length() == 0) {
            filteredList = unfiltered;
        }
        else {
            filteredList = new ArrayList<>();
            for (int i = 0; i < unfiltered.size(); i++) {
                final T item = unfiltered.get(i);

                // Case-insensitive substring match: pattern "Ab" matches text "cab". getText()
                // must not return null.
                if (item.getText().toLowerCase(Locale.getDefault()).contains(filterPattern)) {
                    filteredList.add(item);
                }
            }
        }

        results.values = filteredList;
        results.count = filteredList.size();

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // This cast holds because performFiltering always stores an ArrayList.
        source.publishItems((ArrayList<T>) results.values);
    }
}
