/*
 * Builds each list row at run time from a shared list of cell controls. For every row it inflates
 * a fresh row layout and colors its background by row parity. It then walks the controls in order
 * and adds a text label or an image at the absolute position given by each control's frame. Labels
 * take their text, and images their URL, from the row's SListItem by the tag the control names.
 * Colors and typeface come from the app theme and the shared app typeface, read on each getView
 * call.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.ui.view.EllipsizingTextView;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SListItem;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListItemArrayAdapter extends ArrayAdapter<SListItem> {
    private static final String TAG = ListItemArrayAdapter.class.getName();
    private final Context context;
    private final List<SListItem> values;
    /**
     * Shared by every row. Each row gets one child view per "Label" or "Image" control, in list
     * order; controls of any other type add nothing.
     */
    private final List<ListFieldControl> cellControls;
    private Config config;

    public ListItemArrayAdapter(Context context, List<SListItem> values, List<ListFieldControl> cellControls) {
        super(context, R.layout.list_item_row_layout, values);
        this.context = context;
        this.values = values;
        this.cellControls = cellControls;
        this.config = SnappiiApplication.getConfig();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, one per row parity, match the two alternating background colors.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions map to type 0 and odd positions to type 1, so a row offered for reuse
        // comes from a position of the same parity.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        AppTheme appTheme = SnappiiApplication.getAppTheme();

        try {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call and convertView is not used, so the children
            // added below never pile onto a row that already has them.
            rowView = inflater.inflate(R.layout.list_item_row_layout, parent, false);

            // Set Alternate Row Background Color
            if (position % 2 == 0) {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
            } else {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
            }

            RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.list_item_layout);

            Typeface appTypeFace = StylingUtils.getAppTypeFace();

            for (ListFieldControl ctrl : cellControls) {
                String controlType = ctrl.getControlType();
                SnappiiFrame frame = ctrl.getFrame();

                if ("Label".equals(controlType)) {
                    EllipsizingTextView txt = new EllipsizingTextView(context);

                    // Text is looked up by the tag stored as the control's text, so one control
                    // shows a different value for each item.
                    txt.setText(values.get(position).getFieldByTag(ctrl.getText()));

                    txt.setGravity(Gravity.LEFT);

                    // Only the literal tag "<Header1>" gets the header color; every other tag gets
                    // the normal list text color.
                    if ("<Header1>".equals(ctrl.getText())) {
                        txt.setTextColor(appTheme.getListHeaderColor());
                    } else {
                        txt.setTextColor(appTheme.getListTextColor());
                    }

                    txt.setTypeface(appTypeFace);

                    // The font size is a string parsed as a float and scaled to 90% in raw pixels,
                    // so "20" gives 18 px. A non-numeric size throws, which ends this row's build
                    // in the catch below.
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(ctrl.getFontSize()) * 0.9f);

                    // Frame values are truncated to int, and the margins place the child at the
                    // frame's left and top corner inside the RelativeLayout.
                    RelativeLayout.LayoutParams layoutParams =
                            new RelativeLayout.LayoutParams((int)frame.getWidth(), (int)frame.getHeight());
                    layoutParams.leftMargin = (int)frame.getLeft();
                    layoutParams.topMargin = (int)frame.getTop();

                    // Sets how many lines fit in the frame: a frame height of 50 with a line
                    // height of 24 gives 2 lines. A frame shorter than one line still gets 1.
                    int maxLineCount = (int) (ctrl.getFrame().getHeight() / txt.getLineHeight());
                    if (maxLineCount == 0) {
                        maxLineCount = 1;
                    }
                    txt.setMaxLines(maxLineCount);

                    layout.addView(txt, layoutParams);
                } else if ("Image".equals(controlType)) {
                    ImageView imageView = new ImageView(context);

                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    String url = values.get(position).getFieldByTag(ctrl.getUrl());

                    // Spaces are percent-encoded before loading, so "a b.png" becomes "a%20b.png".
                    url = url.replace(" ", "%20");

                    // For a blank URL no load is requested, and the ImageView is still added,
                    // empty.
                    if (StringUtils.isNotBlank(url)) {
                        ImageLoader.getInstance().displayImage(url, imageView);
                    }

                    RelativeLayout.LayoutParams layoutParams =
                            new RelativeLayout.LayoutParams((int)frame.getWidth(), (int)frame.getHeight());
                    layoutParams.leftMargin = (int)frame.getLeft();
                    layoutParams.topMargin = (int)frame.getTop();

                    layout.addView(imageView, layoutParams);
                }
            }
        } catch(Exception exc) {
            // Any failure is logged and the row is returned as far as it was built. If inflation
            // itself failed, the method returns null.
            Log.e(TAG, "List Item Adapter: Message = " + exc.getMessage() + "; "
                    + com.solrafen.snappii.utils.Error.getExceptionDetails(exc));
        }

        return rowView;
    }
}
