/*
 * Lists the markers of a form value by title and snippet in a plain list, and treats a tap on a
 * row as a tap on that marker's info window. setValue fills the marker list, the click listener
 * and the row texts together from one MapData value, so row positions and marker positions line
 * up. Any other value, or null, leaves an empty list with no click handling. The enabled flag only
 * gates the tap handling; the rows are shown either way.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the markers of a value that has map data (locations, businesses). The map itself is not
 * available here, so the markers are listed by title and snippet; a tap on one is the tap on its
 * info window.
 */
public class MapView extends ListView implements SView<SValue> {

    /** A value that can be shown as markers on a map. */
    public interface MapData {
        List<MarkerOptions> getMarkerOptions();

        GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(Context context);
    }

    /**
     * Kept in the same order as the adapter rows, so a clicked row's position is also the index of
     * its marker here.
     */
    private final List<MarkerOptions> markers = new ArrayList<>();
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private boolean viewEnabled = true;

    public MapView(Context context) {
        super(context);
        // The position comes from the adapter built in setValue, whose rows were added one per
        // marker, so markers.get(position) is always the marker of the tapped row.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (viewEnabled && infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(new Marker(markers.get(position)));
                }
            }
        });
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // Cleared before refilling, so a value that is not MapData leaves no rows and no stale
        // listener from an earlier value.
        markers.clear();
        infoWindowClickListener = null;
        List<String> lines = new ArrayList<>();
        if (value instanceof MapData) {
            MapData data = (MapData) value;
            markers.addAll(data.getMarkerOptions());
            infoWindowClickListener = data.getOnInfoWindowClickListener(getContext());
            for (MarkerOptions marker : markers) {
                // A marker titled "Cafe" with snippet "Open" becomes the two-line row
                // "Cafe\nOpen"; with a null snippet the row is just "Cafe".
                lines.add(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            }
        }
        // A new adapter is set on every call, so the rows always match the markers just loaded.
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, lines));
    }

    @Override
    public SValue getValue() {
        return value;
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
        // The markers are shown, not edited.
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        // Only stops the tap from reaching the info-window listener; the rows stay visible and
        // scrollable.
        viewEnabled = enabled;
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
