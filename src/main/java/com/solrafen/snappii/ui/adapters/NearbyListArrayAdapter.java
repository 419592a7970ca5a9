/*
 * Shows businesses in a list, each row with a title, the first address and a logo. When a business
 * has addresses and a positive distance, the title gets a rounded distance suffix. The suffix is
 * in meters or kilometers, or in yards or miles, according to the app's distance units. Rows come
 * in two view types by position parity. The alternating background is therefore painted only when
 * a row is inflated, and a reused row still carries the right color.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.List;

public class NearbyListArrayAdapter extends ArrayAdapter<Business> {
    private static final String TAG = NearbyListArrayAdapter.class.getName();
    private final Context context;
    private final List<Business> values;

    private Config config;

    public NearbyListArrayAdapter(Context context, List<Business> values) {
        super(context, R.layout.nearby_row_layout, values);
        this.context = context;
        this.values = values;

        this.config = SnappiiApplication.getConfig();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions are type 0 and odd are type 1, so the list only hands back a row from a
        // position of the same parity.
        return position % 2;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        AppTheme appTheme = SnappiiApplication.getAppTheme();

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.nearby_row_layout, parent, false);

            // Set Alternate Row Background Color
            if (position % 2 == 0) {
                // Painted only here, at inflation; the parity view types keep the color correct
                // when the row is reused.
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
            } else {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
            }
        }

        Typeface appTypeFace = StylingUtils.getAppTypeFace();

        TextView txtTitle = (TextView) rowView.findViewById(R.id.nearby_item_title);
        txtTitle.setTextColor(appTheme.getListHeaderColor());
        txtTitle.setTypeface(appTypeFace);
        TextView txtAddress = (TextView) rowView.findViewById(R.id.nearby_item_address);
        txtAddress.setTextColor(appTheme.getListTextColor());
        txtAddress.setTypeface(appTypeFace);

        String bizTitle = values.get(position).getName();

        try {
            // A distance is shown only when the business has at least one address. If
            // getAddresses() returns null, the call throws, the catch below logs it, and the title
            // is shown without a distance.
            if (values.get(position).getAddresses().size() > 0) {
                double distanceInKilometers = values.get(position).getDistance();

                // A zero or negative distance adds no suffix.
                if (distanceInKilometers > 0) {
                    String distance;

                    if ("Kilometers".equals(SnappiiApplication.getInstance().getDistanceUnits())) {
                        // Under 1 km the distance is shown in whole meters, so 0.45 km gives "450
                        // m". Otherwise it is shown in whole kilometers, so 2.6 km gives "3 km".
                        if (distanceInKilometers < 1) {
                            distance =  Math.round(DistanceUtils.km2m(distanceInKilometers)) + "\u00A0m";
                        } else {
                            distance = Math.round(distanceInKilometers) + "\u00A0km";
                        }
                    } else {
                        double distanceInMiles = DistanceUtils.km2mi(distanceInKilometers);

                        // Under 1 mile the distance is shown as rounded yards, otherwise as
                        // rounded miles.
                        if (distanceInMiles < 1) {
                            distance = Math.round(DistanceUtils.mi2yd(distanceInMiles)) + "\u00A0yd";
                        } else {
                            distance = Math.round(distanceInMiles) + "\u00A0mi";
                        }
                    }

                    // The non-breaking space keeps the number and unit on one line, giving a title
                    // such as "Cafe (450 m)".
                    bizTitle = bizTitle + String.format(" (%s)", distance);
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, "On get business distance", exc);
        }

        txtTitle.setText(bizTitle);

        String address = "";

        // A null or empty address list leaves the address blank, which also clears any text a
        // reused row held.
        if (values.get(position).getAddresses() != null && !values.get(position).getAddresses().isEmpty()) {
            address = values.get(position).getAddresses().get(0).toString();
        }

        txtAddress.setText(address);
        String icon = values.get(position).getLogo();
        ImageView img = (ImageView) rowView.findViewById(R.id.img_business_logo);
        // An empty logo string takes the fallback branch.
        if(icon.length()>0){
            ImageLoader.getInstance().displayImage(icon, img);
        } else {
            // A recycled row may still show the logo of the business it showed before
            ImageLoader.getInstance().cancelDisplayTask(img);
            img.setImageDrawable(null);
            img.setBackgroundResource(R.drawable.search_result_icon);
        }

        return rowView;
    }
}
