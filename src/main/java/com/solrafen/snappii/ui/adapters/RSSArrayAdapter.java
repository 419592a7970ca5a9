/*
 * Binds RssItem rows by wrapping each item in a new SRSSItemValue and handing it to an
 * SRSSItemView. RssImageGetter serves the images of an HTML description. It returns a
 * LevelListDrawable at once and loads the image asynchronously with the shared ImageLoader. When
 * loading completes, it puts the bitmap into that drawable and sets the TextView's text again so
 * the text is laid out once more.
 */
package com.solrafen.snappii.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.ui.view.SRSSItemView;
import com.solrafen.snappii.values.SRSSItemValue;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * The items of an RSS feed, each shown by an SRSSItemView.
 */
public class RSSArrayAdapter extends ArrayAdapter<RssItem> {

    public RSSArrayAdapter(Context context, List<RssItem> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view only if it is an SRSSItemView. The 0 resource given to the
        // constructor is never inflated, because this getView does not call the superclass.
        SRSSItemView view = convertView instanceof SRSSItemView ? (SRSSItemView) convertView : new SRSSItemView(getContext());
        SRSSItemValue value = new SRSSItemValue();
        value.setRssItem(getItem(position));
        view.setValue(value);
        return view;
    }

    /**
     * Gives the images of an item's HTML description: each starts empty and is filled in, scaled
     * to the text view's width, once it has loaded.
     */
    public static class RssImageGetter implements Html.ImageGetter {
        private final TextView textView;

        public RssImageGetter(TextView textView) {
            this.textView = textView;
        }

        @Override
        public Drawable getDrawable(String source) {
            // Zero bounds make the placeholder take no space until a bitmap arrives. A null source
            // or an uninitialised loader leaves it empty for good.
            final LevelListDrawable holder = new LevelListDrawable();
            holder.setBounds(0, 0, 0, 0);
            if (source == null || !ImageLoader.getInstance().isInited()) {
                return holder;
            }
            ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // The width available inside the padding. It is 0 or less before the view is
                    // laid out, and in that case the bitmap keeps its own size.
                    int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
                    if (maxWidth > 0 && width > maxWidth) {
                        // Height is scaled by the same ratio before width is replaced, in integer
                        // maths. For example, 1200x800 fitted into 600 gives 800*600/1200 = 400,
                        // so the result is 600x400.
                        height = height * maxWidth / width;
                        width = maxWidth;
                    }
                    // Level 1 holds the bitmap. Switching to it from level 0, which has no
                    // drawable, makes the image visible at the bounds set just below.
                    holder.addLevel(1, 1, new BitmapDrawable(textView.getResources(), bitmap));
                    holder.setBounds(0, 0, width, height);
                    holder.setLevel(1);
                    // setting the same text again lays the text out around the new size
                    textView.setText(textView.getText());
                }
            });
            return holder;
        }
    }
}
