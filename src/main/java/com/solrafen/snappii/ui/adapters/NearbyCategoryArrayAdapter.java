/*
 * Shows a list of categories, one row each with a name and an icon. Rows are reused when the list
 * passes one in. Every call resets the background, typeface, text, color and icon, so a reused row
 * keeps nothing from its previous category. The background alternates between the theme's list
 * color and alternate color by even or odd position.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.List;

public class NearbyCategoryArrayAdapter extends ArrayAdapter<Category> {
    private final Context context;
    private final List<Category> values;

    private Config config;

    public NearbyCategoryArrayAdapter(Context context, List<Category> values) {
        super(context, R.layout.nearby_category_row_layout, values);
        this.context = context;
        this.values = values;

        this.config = SnappiiApplication.getConfig();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        // Inflate only when the list has no row to offer for reuse.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.nearby_category_row_layout, parent, false);
        }

        AppTheme appTheme = SnappiiApplication.getAppTheme();

        // Set Alternate Row Background Color
        if (position % 2 == 0) {
            // Set on every call, not just at inflation: with a single view type, a reused row may
            // come from a position of the other parity.
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
        } else {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }

        Typeface appTypeFace = StylingUtils.getAppTypeFace();

        TextView textView = (TextView) rowView.findViewById(R.id.nearby_category_name);
        textView.setTypeface(appTypeFace);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.nearby_category_icon);

        // Category names use the theme's header color.
        textView.setText(values.get(position).getName());
        textView.setTextColor(appTheme.getListHeaderColor());
        String icon = values.get(position).getIcon();
        // The icon URL is passed as given, and the loader replaces whatever image the reused
        // ImageView showed.
        ImageLoader.getInstance().displayImage(icon, imageView);

        return rowView;
    }
}
