/*
 * Lists saved favorite Business entries in rows coloured from the app theme, showing a remove
 * button on each row only while deleting mode is on. Tapping remove deletes the entry from the
 * list the adapter was built with and rewrites the whole favorites preferences store: a count plus
 * one JSON string per index. Because that list is the one handed to ArrayAdapter, removing from it
 * and calling notifyDataSetChanged is what shrinks the list on screen.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.ViewUtils;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.List;

public class FavoritesArrayAdapter extends ArrayAdapter<Business> {

  private static final String TAG = FavoritesArrayAdapter.class.getName();
  private final Context context;
  /**
   * The same list passed to the superclass, so changes to it change the adapter's contents.
   */
  private final List<Business> values;
  private Config config;

  public FavoritesArrayAdapter(Context context, List<Business> values) {
    super(context, R.layout.favorites_row_layout, values);
    this.context = context;
    this.values = values;
    this.config = SnappiiApplication.getConfig();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    final AppTheme appTheme = SnappiiApplication.getAppTheme();

    ViewHolder holder;
    // reuse views
    if (rowView == null) {
      LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.favorites_row_layout, parent, false);
      // configure view holder
      holder = new ViewHolder();
      holder.txtTitle = (TextView) rowView.findViewById(R.id.favorites_item_title);
      holder.txtTitle.setTextColor(appTheme.getListHeaderColor());
      holder.txtAddress = (TextView) rowView.findViewById(R.id.favorites_item_address);
      holder.txtAddress.setTextColor(appTheme.getListTextColor());
      holder.imgRemove = (ImageView) rowView.findViewById(R.id.img_remove);

      rowView.setTag(holder);
    } else {
      holder = (ViewHolder) rowView.getTag();
    }

    // Rows alternate colours: positions 0, 2, 4 use the list background and 1, 3, 5 the alternate
    // background.
    if (position % 2 == 0) {
      ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
    } else {
      ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
    }

    Business biz = values.get(position);
    holder.txtTitle.setText(biz.getName());

    // The first address is preferred; a business without addresses shows its URL instead.
    if (biz.getAddresses().size() > 0) {
      String address = biz.getAddresses().get(0).toString();
      holder.txtAddress.setText(address);
    } else {
      holder.txtAddress.setText(biz.getUrl());
    }
    // The position goes on the button's tag, and the click handler reads it from there, so a
    // recycled row removes the entry it currently shows.
    holder.imgRemove.setTag(position);

    if (deletingMode) {
      holder.imgRemove.setVisibility(View.VISIBLE);
    } else {
      holder.imgRemove.setVisibility(View.GONE);
    }

    holder.imgRemove.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        int position = Integer.parseInt(v.getTag().toString());

        SharedPreferences settings = PreferenceManager.getSharedPreferences("favorites");
        SharedPreferences.Editor editor = settings.edit();
        // Keys are cleared using the count before removal so that no stale key outlives the
        // shorter list. For example, with three favorites and index 1 removed, biz0 to biz2 are
        // cleared, then bizcount becomes 2 and biz0 and biz1 are rewritten from the remaining
        // entries.
        for (int j = 0; j < values.size(); j++) {
          editor.remove("biz" + j);
        }

        values.remove(position);

        editor.putInt("bizcount", values.size());
        for (int j = 0; j < values.size(); j++) {
          editor.putString("biz" + j, values.get(j).getJson());
        }
        // apply writes the changes to disk in the background.
        editor.apply();

        notifyDataSetChanged();
      }
    });

    return rowView;
  }

  public void setDeletingMode(boolean mode) {
    // Rows pick up the new mode only when they are next bound, so the caller must refresh the list
    // for it to show.
    this.deletingMode = mode;
  }

  public boolean isDeletingMode() {
    return deletingMode;
  }

  private boolean deletingMode = false;

  /**
   * Holds the row's looked-up child views on the row's tag so recycled rows skip findViewById.
   */
  static class ViewHolder {
    TextView txtTitle;
    TextView txtAddress;
    ImageView imgRemove;
  }
}
