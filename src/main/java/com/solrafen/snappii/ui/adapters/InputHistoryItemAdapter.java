/*
 * Shows saved input-history strings in rows from history_item_layout, matching them against filter
 * text case-insensitively, with a delete button on each row. The adapter removes nothing itself: a
 * delete tap only reports the row position to the registered listener, which must change the data.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.the_mobile_app_shop.load_one_app.R;

import java.util.List;

public class InputHistoryItemAdapter extends FilteredItemsAdapterBase<String> {

  private LayoutInflater inflater;
  /**
   * Zero would mean the whole row is the TextView; the constructor always sets a child id.
   */
  private int textViewFieldId = 0;
  private int layoutResource;

  public interface onRemoveItemListener {
    void itemRemoved(InputHistoryItemAdapter caller, int itemNumber);
  }

  private onRemoveItemListener onRemoveItemListener;

  public InputHistoryItemAdapter(Context context, List<String> objects) {
    super(context, objects);
    inflater = (LayoutInflater) context.getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);
    layoutResource = R.layout.history_item_layout;
    textViewFieldId = R.id.hist_item_text;
  }

  @Override
  public View getView (final int position, View convertView, ViewGroup parent) {
    View view = createViewFromResource(position, convertView, parent);
    ImageButton delete = (ImageButton) view.findViewById(R.id.delete_history_item);
    // A new listener is attached on each bind so it captures the position this row currently
    // shows.
    delete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With no listener registered a delete tap does nothing.
        if (onRemoveItemListener != null) {
          onRemoveItemListener.itemRemoved(InputHistoryItemAdapter.this, position);
        }
      }
    });
    return view;
  }

  private View createViewFromResource(int position, View convertView, ViewGroup parent) {
    View view;
    TextView text;

    if (convertView == null) {
      view = inflater.inflate(layoutResource, parent, false);
    } else {
      view = convertView;
    }
    try {
      // A view that is not a TextView turns the cast error into an IllegalStateException.
      if (textViewFieldId == 0) {
        text = (TextView) view;
      } else {
        text = (TextView) view.findViewById(textViewFieldId);
      }
    } catch (ClassCastException e) {
      Log.e("InputHistoryItemAdapter", "You must supply a resource ID for a TextView");
      throw new IllegalStateException(
          "InputHistoryItemAdapter requires the resource ID to be a TextView", e);
    }

    String item = getItem(position);

    text.setText(item);

    return view;
  }

  @Override
  public boolean isItemSatisfyFilter(String item, String filterText) {
    // Both sides are lowercased in the default locale, so "Main Street" matches "STREET", and an
    // empty filter matches every item.
    return item.toLowerCase().contains(filterText.toLowerCase());
  }

  public void setOnRemoveItemListener(onRemoveItemListener onRemoveItemListener) {
    this.onRemoveItemListener = onRemoveItemListener;
  }
}
