/*
 * Supplies the multi-tab parts of BaseControlTypeAdapter. createControl gives a fresh
 * MultiTabControl, and readControl maps one JSON property onto it by name. Colours and the tab
 * mode go through the shared Gson, while sizes, font name and flags are read straight from the
 * JsonReader.
 */
package com.solrafen.snappii.json.adapters.controls;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.themes.common.Color;

import java.io.IOException;

public class MultiTabTypeAdapter extends BaseControlTypeAdapter<MultiTabControl> {

    public MultiTabTypeAdapter(Gson gson) {
        super(gson);
    }

    @Override
    protected MultiTabControl createControl() {
        return new MultiTabControl();
    }

    @Override
    protected boolean readControl(String tokenName, JsonReader in, MultiTabControl multiTabControl) throws IOException {
        // Returns true only when the key was handled here. For an unknown key the value is left
        // unread and false is returned.
        boolean isRead = true;
        switch (tokenName) {
            case "headerTypeTitle":
                // Enum and Color values are read through the shared Gson, so any adapters
                // registered on it apply.
                multiTabControl.setTabMode(getGson().fromJson(in, MultiTabControl.TabMode.class));
                break;
            case "headerHeight":
                // Note the crossover: "headerHeight" sets the tab height, while "tabHeight"
                // further down sets the content height.
                multiTabControl.setTabHeight(in.nextInt());
                break;
            case "headerFont":
                multiTabControl.setTabFontName(in.nextString());
                break;
            case "headerFontSize":
                multiTabControl.setTabFontSize(in.nextInt());
                break;
            case "headerActiveColor":
                multiTabControl.setTabContentSelectedColor(getGson().fromJson(in, Color.class));
                break;
            case "headerInactiveColor":
                multiTabControl.setTabContentDefaultColor(getGson().fromJson(in, Color.class));
                break;
            case "headerActiveBackground":
                multiTabControl.setTabBackgroundSelectedColor(getGson().fromJson(in, Color.class));
                break;
            case "headerInactiveBackground":
                multiTabControl.setTabBackgroundDefaultColor(getGson().fromJson(in, Color.class));
                break;
            case "tabHeight":
                multiTabControl.setContentHeight(in.nextInt());
                break;
            case "isHeaderVisible":
                // Flags arrive as integers and only exactly 1 counts as true, so 0, 2 and -1 all
                // give false. A JSON true here makes nextInt throw.
                multiTabControl.setTabsVisible(in.nextInt() == 1);
                break;
            case "iconColorSettings":
                multiTabControl.setTintedIcon(in.nextInt() == 1);
                break;
            case "isTextBold":
                multiTabControl.setTextBold(in.nextInt() == 1);
                break;
            default:
                isRead = false;
        }
        return isRead;
    }

}
