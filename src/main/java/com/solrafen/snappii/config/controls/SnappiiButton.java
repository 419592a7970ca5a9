/*
 * Holds the attributes every control shares and the tree of pages and child controls under it. The
 * copy constructor lets a parsed base button seed a specific subclass: referenced objects are
 * shared, but the page and control lists are new list objects. A button with children is a
 * container whose first child is the wrapped control, and getControlByControlId walks pages, then
 * children.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.themes.ButtonTheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The base of every control: the attributes all controls share. The config parser reads these
 * first and then builds the specific control with its copy constructor.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class SnappiiButton implements Control, PdfControl, Serializable {
    private String controlId;
    private String title;
    private String name;
    private String label;
    private String imageUrl;
    private SnappiiFrame frame;
    /**
     * Where the control sits on the PDF page of a PDF form; null when it is not on the PDF.
     */
    private SnappiiFrame pdfFrame;
    private String customFontName;
    private String customFontStyle;
    private UserTypeSettings allowedUserTypes;
    private ControlType controlType = ControlType.FRAME;
    private String controlTypeConfig;
    private ControlView controlView;
    private int controlViewType;
    private Formula enablingFormula;
    private Formula viewingFormula;
    private String tableInputId;
    private boolean sharingEnabled;
    private boolean autoMoveIfHidden;
    private String linkedControlId;
    private ButtonTheme theme;
    private AdSettings adSettings;
    private List<SnappiiPage> pages = new ArrayList<>();
    /**
     * Child controls: a button holding one control wraps it (see isControlContainer).
     */
    private List<Control> controls = new ArrayList<>();

    public SnappiiButton() {
    }

    public SnappiiButton(Control src) {
        // A null source leaves every field at its default: empty lists, FRAME type, and null, zero
        // or false elsewhere.
        if (src == null) {
            return;
        }
        controlId = src.getControlId();
        title = src.getTitle();
        name = src.getName();
        label = src.getLabel();
        imageUrl = src.getImageUrl();
        frame = src.getFrame();
        // Other Control types carry no PDF frame, so pdfFrame stays null for them.
        if (src instanceof PdfControl) {
            pdfFrame = ((PdfControl) src).getPdfFrame();
        }
        customFontName = src.getCustomFontName();
        customFontStyle = src.getCustomFontStyle();
        allowedUserTypes = src.getAllowedUserTypes();
        controlType = src.getControlType();
        controlTypeConfig = src.getControlTypeConfig();
        controlView = src.getControlView();
        controlViewType = src.getControlViewType();
        enablingFormula = src.getEnablingFormula();
        viewingFormula = src.getViewingFormula();
        tableInputId = src.getTableInputId();
        sharingEnabled = src.isSharingEnabled();
        autoMoveIfHidden = src.isAutoMoveIfHidden();
        linkedControlId = src.getLinkedControlId();
        theme = src.getTheme();
        adSettings = src.getAdSettings();
        // New lists mean adding pages or children here leaves the source's lists unchanged, though
        // the elements are shared; a null list on the source keeps the empty default.
        if (src.getPages() != null) {
            pages = new ArrayList<>(src.getPages());
        }
        if (src.getControls() != null) {
            controls = new ArrayList<>(src.getControls());
        }
    }

    /**
     * Adds a child control.
     */
    public void setControl(Control control) {
        // The setter can store null, so the list is recreated before adding.
        if (controls == null) {
            controls = new ArrayList<>();
        }
        controls.add(control);
    }

    /**
     * Plain controls are bound to no field; Label and TextInput return their own field ids
     * instead.
     */
    public FieldId getFieldId() {
        return FieldId.EMPTY;
    }

    @Override
    public boolean isControlContainer() {
        // A null or empty child list means nothing is wrapped; TableInput overrides this to answer
        // false.
        return controls != null && !controls.isEmpty();
    }

    @Override
    public Control getWrappedControl() {
        // Only the first child counts: with children [form, label] the form is the wrapped
        // control, as PdfFormControl.getPdfControl expects.
        return isControlContainer() ? controls.get(0) : null;
    }

    /**
     * Depth-first search of this control's pages and children; returns this control for its own
     * id.
     */
    @Override
    public Control getControlByControlId(String id) {
        // A null id matches nothing, even a control whose id is null.
        if (id == null) {
            return null;
        }
        if (id.equals(getControlId())) {
            return this;
        }
        Control found = null;
        if (pages != null) {
            // Pages are searched before direct children, so when both hold the id the page's
            // control is returned.
            for (SnappiiPage page : pages) {
                found = findIn(page.getControls(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return findIn(controls, id);
    }

    private static Control findIn(List<Control> list, String id) {
        if (list != null) {
            for (Control control : list) {
                // Null entries are skipped; each child recurses through its own pages and
                // children.
                Control found = control == null ? null : control.getControlByControlId(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
