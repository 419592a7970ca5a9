/*
 * Supplies rows for a RecyclerView of controls, each row showing a name and an icon styled with
 * colors from a BottomDecorationLayoutProvider. The holder asks ImageLoader for the icon through a
 * NonViewAware target, with itself as the loading listener, so the loader does not set the
 * ImageView itself. onLoadingComplete then wraps the bitmap, tints it with the provider's icon
 * tint list and sets it on the icon. A click reports the bound control's id to the ItemListener,
 * which the adapter hands to each holder at bind time.
 */
package com.solrafen.snappii.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.applayouts.BottomDecorationLayoutProvider;
import com.solrafen.snappii.utils.StylingUtils;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.List;

/**
 *
 * Adapter provides views for control tabs.
 *
 */
public class MoreTabAdapter extends RecyclerView.Adapter<MoreTabAdapter.TabViewHolder> {

    private List<Control> controls;
    private final BottomDecorationLayoutProvider layoutProvider;
    /**
     * Optional. It is copied into a holder on each bind, so a listener set later reaches a holder
     * only when that holder is bound again.
     */
    private ItemListener itemListener;

    public MoreTabAdapter(List<Control> controls, BottomDecorationLayoutProvider layoutProvider) {
        this.controls = controls;
        this.layoutProvider = layoutProvider;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.more_row_layout, parent, false);
        return new TabViewHolder(itemView, layoutProvider);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        holder.bind(controls.get(position));
        // Set on every bind because holders are recycled across positions.
        holder.setItemListener(itemListener);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return controls != null ? controls.size() : 0;
    }

    public interface ItemListener {

        /**
         * Receives the control id of the tapped row.
         */
        void onItemClick(String viewId);

    }

    public class TabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ImageLoadingListener {

        private ItemListener listener;
        private final BottomDecorationLayoutProvider layoutProvider;

        private ImageView iconView;
        private TextView textView;

        /**
         * Id of the control last bound to this holder, read when the row is clicked.
         */
        private String viewId;

        public TabViewHolder(View itemView, BottomDecorationLayoutProvider layoutProvider) {
            super(itemView);
            this.layoutProvider = layoutProvider;

            iconView = (ImageView) itemView.findViewById(R.id.row_app_icon);
            textView = (TextView) itemView.findViewById(R.id.row_app_label);

            // Text and background colors are applied once at creation because they come from the
            // provider, not from the bound control.
            textView.setTextColor(layoutProvider.getItemTextColor());
            itemView.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());

            itemView.setOnClickListener(this);
        }

        public void bind(Control control) {
            viewId = control.getControlId();
            textView.setText(control.getName());
            textView.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));

            // Spaces in the image URL are percent-encoded, so "my icon.png" becomes
            // "my%20icon.png".
            String imageUri = control.getImageUrl().replace(" ", "%20");
            ViewGroup.LayoutParams lp = iconView.getLayoutParams();
            // The decode size is taken from the icon's layout params, so the bitmap is sized to
            // the icon slot.
            ImageSize imageSize = new ImageSize(lp.width, lp.height);

            ImageAware imageAware = new NonViewAware(imageSize, ViewScaleType.FIT_INSIDE);
            ImageLoader.getInstance().displayImage(imageUri, imageAware, this);
        }

        public void setItemListener(ItemListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // With no listener set, the click is ignored.
            if (listener != null) {
                listener.onItemClick(viewId);
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) { }

        /**
         * Start, failure and cancel leave the icon with whatever drawable it already had.
         */
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            Drawable drawImage = new BitmapDrawable(iconView.getResources(), loadedImage);
            // Wrapping with DrawableCompat lets the tint list apply on older platform versions as
            // well.
            Drawable wrappedDrawable = DrawableCompat.wrap(drawImage);
            DrawableCompat.setTintList(wrappedDrawable, layoutProvider.getItemIconTintList());
            iconView.setImageDrawable(wrappedDrawable);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) { }
    }
}
