/*
 * Lists the layout, visibility, theme and child-control data that every control exposes, along
 * with a lookup of a control by its id.
 */
package com.solrafen.snappii.config.controls;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.themes.ButtonTheme;

import java.util.List;

/**
 * A control of the app definition. The class name travels with it in Jackson JSON, so a stored
 * form keeps the concrete control types.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public interface Control {

    enum ControlView {
        BUTTON,
        LABEL,
        IMAGE,
        INPUT,
        LIST,
        FORM
    }

    SnappiiFrame getFrame();

    String getImageUrl();

    String getTitle();

    String getControlId();

    String getCustomFontName();

    String getCustomFontStyle();

    String getName();

    /**
     * UserTypeSettings allows everyone when its list is empty, and its matching ignores case.
     */
    UserTypeSettings getAllowedUserTypes();

    ControlType getControlType();

    /**
     * Child controls are not read by ControlFields, which skips every field that holds controls.
     */
    List<Control> getControls();

    List<SnappiiPage> getPages();

    AdSettings getAdSettings();

    String getControlTypeConfig();

    String getLabel();

    ControlView getControlView();

    int getControlViewType();

    Formula getEnablingFormula();

    Formula getViewingFormula();

    String getTableInputId();

    boolean isSharingEnabled();

    boolean isAutoMoveIfHidden();

    boolean isControlContainer();

    Control getWrappedControl();

    String getLinkedControlId();

    ButtonTheme getTheme();

    Control getControlByControlId(String id);
}
