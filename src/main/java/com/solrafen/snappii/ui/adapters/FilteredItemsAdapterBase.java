/*
 * Keeps two lists: the full list given at construction and the currently shown subset, which
 * getCount and getItem read. The Filter builds a new list in performFiltering, which the Filter
 * class runs off the UI thread, and swaps it in during publishResults. A null or empty constraint
 * shows every item.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter for a dropdown of suggestions: shows the items that satisfy the typed text.
 * Subclasses decide what "satisfies" means and how a row looks.
 */
public abstract class FilteredItemsAdapterBase<T> extends BaseAdapter implements Filterable {
    private final List<T> allItems;
    /**
     * Starts as the same list object as allItems. Each filter result replaces it and it is never
     * modified in place.
     */
    private List<T> shownItems;

    public FilteredItemsAdapterBase(Context context, List<T> items) {
        this.allItems = items;
        this.shownItems = items;
    }

    public abstract boolean isItemSatisfyFilter(T item, String filterText);

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<T> result = new ArrayList<>();
                String text = constraint == null ? "" : constraint.toString();
                // Locks on the list the caller passed in, so a caller that changes that list while
                // holding the same lock does not race this loop.
                synchronized (allItems) {
                    for (T item : allItems) {
                        // Empty text short-circuits the check, so subclasses never receive an
                        // empty filter text.
                        if (text.isEmpty() || isItemSatisfyFilter(item, text)) {
                            result.add(item);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownItems = (List<T>) results.values;
                // A result with no items invalidates the data set rather than only reporting a
                // change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
