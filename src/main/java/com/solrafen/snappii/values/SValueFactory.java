/*
 * Builds the starting value for a control and, for containers, for every control beneath them.
 * createControlValue asks newValue for an instance of the matching class, stamps it with the
 * control id, the empty flag and the parent form value, then takes one of three paths. Container
 * values get a datasource record and recurse into every page and child control. Other values are
 * replaced by a value read from the record when autofill allows. Otherwise a non-empty default
 * text is applied. In newValue the order of the instanceof checks decides the class when a control
 * matches more than one type.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.NearbyControl;
import com.solrafen.snappii.config.controls.PdfForm;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.HasDefaultValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates the value a control starts with: the value type the control produces, filled from the
 * datasource record when the control is bound to one of its fields, else from its default.
 */
public class SValueFactory {

    /**
     * Private so the class is used only through its static methods.
     */
    private SValueFactory() {
    }

    public static SValue createControlValue(Control control, DatasourceItem item) {
        return createControlValue(control, item, null);
    }

    public static SValue createControlValue(Control control, DatasourceItem item, SFormValue parentValue) {
        if (control == null) {
            return null;
        }
        SValue value = newValue(control, item);
        value.setControlId(control.getControlId());
        // Starts empty; later steps clear the flag only when a default is applied or a container
        // gets child values.
        value.setEmpty(true);
        value.setParentValue(parentValue);

        if (value instanceof SFormValue) {
            SFormValue formValue = (SFormValue) value;
            // Only the container's own record is swapped for an empty one when none is given;
            // children are still built with the argument as passed, null included.
            formValue.setDatasourceItem(item != null ? item : DatasourceItem.createEmpty());
            // Children of each page are added first, then the control's direct children, so child
            // values follow that order.
            for (SnappiiPage page : control.getPages()) {
                for (Control child : page.getControls()) {
                    // Each child gets this container's value as its parent, so nested containers
                    // build a tree of values.
                    formValue.addControlValue(createControlValue(child, item, formValue));
                }
            }
            if (control.getControls() != null) {
                for (Control child : control.getControls()) {
                    formValue.addControlValue(createControlValue(child, item, formValue));
                }
            }
            // The container counts as empty only when no child value was added, e.g. a container
            // with no pages and no controls.
            value.setEmpty(formValue.getValues().isEmpty());
            return value;
        }

        // Controls that are not a FormInput always try autofill; a FormInput does so only when its
        // autofill is enabled.
        boolean autoFill = !(control instanceof FormInput) || ((FormInput) control).isEnableAutoFill();
        SValue fromItem = autoFill ? DataSourceUtils.getValueFromDatasourceItem(item, control) : null;
        if (fromItem != null) {
            // The record's value is returned instead of the one newValue built; only its parent
            // link is set here, and no default text is applied.
            fromItem.setParentValue(parentValue);
            return fromItem;
        }
        if (control instanceof HasDefaultValue) {
            String defaultValue = ((HasDefaultValue) control).getDefaultValue();
            // Null and empty defaults leave the value empty with a null default flag; a whitespace
            // default such as " " still counts.
            if (StringUtils.isNotEmpty(defaultValue)) {
                value.setTextValue(defaultValue);
                value.setEmpty(false);
                value.setDefault(true);
            }
        }
        return value;
    }

    private static SValue newValue(Control control, DatasourceItem item) {
        if (control instanceof RadioInput) {
            SRadioInputValue value = new SRadioInputValue();
            value.setGroupId(((RadioInput) control).getGroupId());
            // the group's value takes the checked radio's text: its option title
            value.setTextValue(control.getTitle());
            return value;
        } else if (control instanceof BooleanInput) {
            SBooleanValue value = new SBooleanValue();
            value.setYesValue(((BooleanInput) control).getYesValue());
            value.setNoValue(((BooleanInput) control).getNoValue());
            return value;
        } else if (control instanceof LocationInput) {
            SLocationValue value = new SLocationValue();
            value.setIncludeMapImage(((LocationInput) control).isIncludeMapImage());
            return value;
        } else if (control instanceof AudioInput) {
            return new SAudioValue();
        } else if (control instanceof VideoInput) {
            return new SVideoValue();
        } else if (control instanceof CodeInput) {
            return new SCodeValue();
        } else if (control instanceof DrawingInput) {
            return new SImageValue();
        } else if (control instanceof TableSelectionControl) {
            STableSelectionValue value = new STableSelectionValue();
            value.setFields(((TableSelectionControl) control).getDataMappings());
            // The selection is flagged as having a condition only for controls whose type is
            // INVISIBLE.
            value.setHasCondition(control.getControlType() == ControlType.INVISIBLE);
            return value;
        } else if (control instanceof AbstractTableInput) {
            return new STableInputValue();
        } else if (control instanceof AddressInput) {
            return new SAddressInputValue();
        } else if (control instanceof CardInput) {
            return new SCardInputValue();
        } else if (control instanceof FileUploadInput) {
            return new SDataUploadValue();
        } else if (control instanceof PdfForm) {
            SPdfFormValue value = new SPdfFormValue();
            // The template path goes into the inherited path, and the record is kept as given,
            // null included, unlike the empty record containers receive.
            value.setPath(((PdfForm) control).getPdfTemplate());
            value.setDataSourceItem(item);
            return value;
        } else if (control instanceof CalculatedField) {
            SCalculatedFieldValue value = new SCalculatedFieldValue();
            value.setDatasourceItem(item);
            return value;
        } else if (control instanceof DataPreloadButton) {
            // A data preload button gets a plain two-state value with no setup.
            return new STwoStateValue();
        } else if (control instanceof ReviewListControl) {
            // the reviews of the business named by the control's item id
            Business business = new Business();
            business.setName(((ReviewListControl) control).getItemId());
            business.getAddresses().add(new Address());
            SBusinessValue value = new SBusinessValue();
            value.setBusiness(business);
            return value;
        } else if (control instanceof NearbyControl) {
            return new SBusinessListValue();
        } else if (control instanceof CommunityQuestionControl) {
            SResponseValue value = new SResponseValue();
            value.setQuestionId(((CommunityQuestionControl) control).getQuestionId());
            // The question text becomes the value's text, while the id is kept in its own field.
            value.setTextValue(((CommunityQuestionControl) control).getQuestion());
            return value;
        } else if (control instanceof ContainerControl) {
            // Checked after every specific type, so only containers matching none of them get a
            // plain SFormValue, which createControlValue then fills with child values.
            return new SFormValue();
        }
        // Any other control gets a plain SValue carrying only text and flags.
        return new SValue();
    }
}
