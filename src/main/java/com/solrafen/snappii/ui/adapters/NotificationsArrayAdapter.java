/*
 * Shows notifications from the SDealValue items held in ArrayAdapter's own storage. A null item
 * yields a freshly inflated empty layout. Otherwise a notification row is reused if it carries an
 * ItemViewHolder under tag key -10; if not, a new row is inflated and given a holder. The holder
 * sets text color and typeface once per row, while the background color, text and image are set on
 * each call.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.values.SDealValue;
import com.the_mobile_app_shop.load_one_app.R;

public class NotificationsArrayAdapter extends ArrayAdapter<SDealValue> {
    private final Context context;

    private Config config;

    public NotificationsArrayAdapter(Context context) {
        // No list is passed in, so items are added through ArrayAdapter's own methods, and getItem
        // reads them from there.
        super(context, R.layout.notification_row_layout);
        this.context = context;

        this.config = SnappiiApplication.getConfig();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        SDealValue deal = getItem(position);
        View rowView;

        if (deal == null) {
            // This row is not tagged, so a later call that offers it as convertView inflates a
            // fresh notification row instead.
            rowView = inflater.inflate(R.layout.empty_layout, parent, false);
        } else {
            rowView = convertView;
            AppTheme appTheme = SnappiiApplication.getAppTheme();

            ItemViewHolder holder;

            // A recycled empty_layout row has no holder, so it is not reused for a notification.
            if (rowView == null || rowView.getTag(-10) == null) {
                rowView = inflater.inflate(R.layout.notification_row_layout, parent, false);

                // Minimum row height: 60 units scaled by the config scale
                rowView.setMinimumHeight((int) Math.round(60.0 * config.getScale()));

                int headerColor = appTheme.getListHeaderColor();

                String globalFont = appTheme.getGlobalFont();
                Typeface typeface = StylingUtils.getTypeFaceOneOf(globalFont);

                holder = new ItemViewHolder(rowView, headerColor, typeface);
                // Tag key -10 links the row to its holder, and the check above reads the same key.
                rowView.setTag(-10, holder);
            } else {
                holder = (ItemViewHolder) rowView.getTag(-10);
            }

            // Set Alternate Row Background Color
            int color = (position % 2 == 0) ? appTheme.getListBackgroundColor() : appTheme.getListAltBackgroundColor();
            // Recomputed on every call because a reused row may come from the other parity. Even
            // positions get the list color and odd positions the alternate color.
            rowView.setBackgroundColor(color);

            String notificationImage = deal.getNotificationImage();
            String notificationText = deal.getNotificationText();
            holder.bind(notificationImage, notificationText, position);
        }

        return rowView;
    }

    /**
     * Keeps the row's image and text views so that a reused row skips the view lookups.
     */
    private static class ItemViewHolder {
        private ImageView imageView;
        private TextView textView;

        ItemViewHolder(View itemView, int textColor, Typeface typeface) {
            imageView = (ImageView) itemView.findViewById(R.id.img_notification_icon);
            textView = (TextView) itemView.findViewById(R.id.notification_item_title);
            textView.setTextColor(textColor);
            textView.setTypeface(typeface);
        }

        public void bind(String imgUri, String text, int position) {
            textView.setText(text);
            // The loader replaces any image a reused view still shows with this item's image.
            ImageLoader.getInstance().displayImage(imgUri, imageView);
        }
    }
}
