/*
 * Stacks four parts of equal height: the control's categories, the businesses of the chosen
 * category, a map of those businesses, and the favourites kept in shared preferences. Tapping a
 * category loads its businesses from the server around the device's last location, stores them in
 * the SBusinessListValue and fills the list and the map. Tapping a business or a favourite opens
 * it through the value's info-window listener. A long press on a business appends it to the
 * favourites, and a long press on a favourite toggles the adapter's delete mode.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.NearbyControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.ui.adapters.FavoritesArrayAdapter;
import com.solrafen.snappii.ui.adapters.NearbyCategoryArrayAdapter;
import com.solrafen.snappii.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessListValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The nearby control: its categories; a tap on one lists the businesses of that category with
 * their distance from the device and shows them on the map; a tap on a business opens it, a long
 * press keeps it in the favourites. A long press on the favourites turns their delete mode on or off.
 */
public class SNearbyView extends LinearLayout implements SView<SBusinessListValue> {
    private final ListView categories;
    private final ListView businesses;
    private final MapView map;
    private final ListView favorites;
    /**
     * The favourites as showFavorites last read them, in stored order; positions in the favourites
     * list index into this list.
     */
    private final List<Business> kept = new ArrayList<>();
    private SBusinessListValue value;
    private SnappiiFrame frame;
    private String controlId;

    public SNearbyView(Context context, final NearbyControl control) {
        super(context);
        setOrientation(VERTICAL);
        controlId = control.getControlId();
        frame = control.getFrame();
        categories = addList(new ListView(context));
        businesses = addList(new ListView(context));
        map = addList(new MapView(context));
        favorites = addList(new ListView(context));
        categories.setAdapter(new NearbyCategoryArrayAdapter(context, control.getCategories()));
        categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same category list that the adapter was built from.
                load(control.getCategories().get(position).getName());
            }
        });
        businesses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes value's data, which load or setValue set together with this
                // list's adapter.
                open(value, position);
            }
        });
        businesses.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Favourites are stored as biz0, biz1 and so on, each holding one business's JSON,
                // with bizcount as their number. A new one goes at index bizcount and the count
                // then rises, so keeping the same business twice stores it twice.
                SharedPreferences settings = PreferenceManager.getSharedPreferences("favorites");
                int count = settings.getInt("bizcount", 0);
                settings.edit().putString("biz" + count, value.getData().get(position).getJson())
                        .putInt("bizcount", count + 1).apply();
                // Reloads every favourite so the list shows the new entry.
                showFavorites();
                return true;
            }
        });
        favorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A short-lived value over the kept list lets open reuse the same marker and
                // info-window path for favourites.
                SBusinessListValue list = new SBusinessListValue();
                list.setData(kept);
                open(list, position);
            }
        });
        favorites.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                FavoritesArrayAdapter adapter = (FavoritesArrayAdapter) favorites.getAdapter();
                // Each long press flips the mode, and notifyDataSetChanged redraws the rows in the
                // new mode.
                adapter.setDeletingMode(!adapter.isDeletingMode());
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        // Favourites show from the start; the businesses and the map fill only after a category is
        // chosen.
        showFavorites();
    }

    private <T extends ListView> T addList(T list) {
        // Height 0 with weight 1 gives each of the four parts an equal share of the height.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return list;
    }

    /** The businesses of a category around the device's last location, with their distance in km. */
    private void load(String category) {
        value.setQuery(category);
        // Without a last location the request is sent for 0, 0 and no distances are set.
        final Location here = SnappiiApplication.getInstance().getLocation();
        NewSnappiiRequestor.getSharedInstance().getBusinesses(category, here == null ? 0 : here.getLatitude(),
                here == null ? 0 : here.getLongitude(), new BaseAsyncHandler<List<Business>>() {
                    @Override
                    public void onSuccess(List<Business> result) {
                        for (Business business : result) {
                            // Distance is measured to the first address only; a business without
                            // an address keeps whatever distance it already had.
                            if (here != null && !business.getAddresses().isEmpty()) {
                                Address address = business.getAddresses().get(0);
                                float[] meters = new float[1];
                                Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                                        address.getLatitude(), address.getLongitude(), meters);
                                // distanceBetween gives metres, so 2500 m becomes 2.5 km.
                                business.setDistance(meters[0] / 1000);
                            }
                        }
                        // The value, the list and the map all receive the same result, so a list
                        // position matches the value's data and markers.
                        value.setData(result);
                        businesses.setAdapter(new NearbyListArrayAdapter(getContext(), result));
                        map.setValue(value);
                    }
                });
    }

    /** Opens a business as a tap on its map marker does. */
    private void open(SBusinessListValue list, int position) {
        // A marker is built from the marker options at the same position, so list positions and
        // marker options have to line up.
        list.getOnInfoWindowClickListener(getContext())
                .onInfoWindowClick(new Marker(list.getMarkerOptions().get(position)));
    }

    private void showFavorites() {
        SharedPreferences settings = PreferenceManager.getSharedPreferences("favorites");
        kept.clear();
        for (int i = 0; i < settings.getInt("bizcount", 0); i++) {
            // Favourites are rebuilt from their JSON on every call, so the kept list always
            // matches what is stored.
            kept.add(new Gson().fromJson(settings.getString("biz" + i, null), Business.class));
        }
        favorites.setAdapter(new FavoritesArrayAdapter(getContext(), kept));
    }

    @Override
    public SBusinessListValue getValue() {
        return value;
    }

    @Override
    public void setValue(SBusinessListValue value) {
        this.value = value;
        // A value with no data leaves the current list and map unchanged.
        if (value.getData() != null) {
            businesses.setAdapter(new NearbyListArrayAdapter(getContext(), value.getData()));
            map.setValue(value);
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // nothing to report: the choices open forms of their own
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
