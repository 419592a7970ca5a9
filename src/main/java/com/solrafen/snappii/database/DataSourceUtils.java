/*
 * Converts between form values and datasource records in both directions. For sending, the map
 * builders walk a list of values, recurse into nested SFormValue children, and produce text keyed
 * by control id or datasource field id. getFieldId resolves a control's binding for one
 * datasource, and toDatasourceText picks the stored text. For loading, getValueFromDatasourceItem
 * builds a control's value from a record's raw text, and fillDataSourceItem writes one field into
 * a record so that its raw text and its SValue stay in step.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import org.apache.commons.lang3.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Moves values between form values and datasource records (field id to text).
 */
public class DataSourceUtils {

    /** Error code of a custom list operation that failed with the operation's own message. */
    public static final int ERROR_CUSTOM = 1;

    /**
     * Key that getDatasourceValuesWithUserId adds to the map. It is put after the form values, so
     * it replaces any bound input with the same field id.
     */
    public static final String USER_ID_FIELD = "snappii_userid";

    /**
     * Only static members, so the class is never instantiated.
     */
    private DataSourceUtils() {
    }

    /** The datasource field a control is bound to, or null. */
    public static String getFieldId(Control control, int dataSourceId) {
        // A control that is HasFieldId is handled by the first branch even if it is also a
        // SnappiiButton.
        FieldId fieldId = null;
        if (control instanceof HasFieldId) {
            fieldId = ((HasFieldId) control).getFieldId();
        } else if (control instanceof SnappiiButton) {
            fieldId = ((SnappiiButton) control).getFieldId();
        }
        // The id is looked up for the requested datasource.
        String id = fieldId != null ? fieldId.getId(dataSourceId) : null;
        // A blank id ("" or spaces) is turned into null, so callers only have to test for null.
        return StringUtils.isBlank(id) ? null : id;
    }

    /** The text stored in a datasource for a value: a file's path, else the text ("lat,lon" for a location). */
    public static String toDatasourceText(SValue value) {
        // Empty values give "" before any type check, so an empty file value never sends its path.
        if (value.isEmpty()) {
            return "";
        }
        // Location and code values are excluded, so they are stored as their text even when a path
        // is set. A file value with a blank path also falls through to its text.
        if (value instanceof SFileValue && !(value instanceof SLocationValue) && !(value instanceof SCodeValue)
                && StringUtils.isNotBlank(((SFileValue) value).getPath())) {
            return ((SFileValue) value).getPath();
        }
        String text = value.getTextValue();
        // Null text becomes "", so the maps built here never hold null for a value.
        return text != null ? text : "";
    }

    /** Input control id to text, for a custom operation's input clause. */
    public static Map<String, String> getValuesForCustomCommand(Config config, Collection<SValue> values) {
        // Keys are control ids, not field ids. Controls that are not FormInput, or that the config
        // cannot find (instanceof fails on null), are skipped.
        Map<String, String> result = new HashMap<>();
        for (SValue value : values) {
            if (value instanceof SFormValue) {
                // Nested form values are flattened, and a nested entry replaces an earlier one
                // with the same control id.
                result.putAll(getValuesForCustomCommand(config, ((SFormValue) value).getValues()));
            } else if (config.getControlById(value.getControlId()) instanceof FormInput) {
                result.put(value.getControlId(), toDatasourceText(value));
            }
        }
        return result;
    }

    /** Field id to text for the form inputs bound to fields of the datasource. */
    public static Map<String, String> getDatasourceValues(Config config, int dataSourceId, Collection<SValue> values) {
        Map<String, String> result = new HashMap<>();
        // A null datasource is allowed; field filtering is then skipped.
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        for (SValue value : values) {
            if (value instanceof SFormValue) {
                result.putAll(getDatasourceValues(config, dataSourceId, ((SFormValue) value).getValues()));
                continue;
            }
            Control control = config.getControlById(value.getControlId());
            String fieldId = getFieldId(control, dataSourceId);
            // A value is kept only when its control is a bound, enabled input, and the datasource
            // is unknown, declares no fields, or declares this field. For example, with declared
            // fields {name, age}, an input bound to "email" is dropped; with no declared fields it
            // is kept.
            if (control instanceof FormInput && fieldId != null && value.isEnabled()
                    && (dataSource == null || dataSource.getFields().isEmpty() || dataSource.getFieldById(fieldId) != null)) {
                result.put(fieldId, toDatasourceText(value));
            }
        }
        return result;
    }

    /** As getDatasourceValues, plus the signed-in user's id. */
    public static Map<String, String> getDatasourceValuesWithUserId(Config config, int dataSourceId, Collection<SValue> values) {
        Map<String, String> result = getDatasourceValues(config, dataSourceId, values);
        // Reads the user id from the application singleton on each call.
        result.put(USER_ID_FIELD, String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
        return result;
    }

    /** Submitted mappings: datasource field id to the text of the mapped cell. */
    public static Map<String, String> getDatasourceValuesFromTableSelection(TableSelectionControl control, Collection<SValue> values) {
        Map<String, String> result = new HashMap<>();
        for (TableSelectionDataMapping mapping : control.getDataMappings()) {
            // Only mappings flagged for submit contribute.
            if (!mapping.isSubmit()) {
                continue;
            }
            for (SValue value : values) {
                // A value matches a mapping by either the mapping's input field id or its field
                // id, and the mapping's field id is always the key. If several values match, the
                // last one in iteration order wins.
                if (value.getControlId().equals(mapping.getInputFieldId()) || value.getControlId().equals(mapping.getFieldId())) {
                    result.put(mapping.getFieldId(), toDatasourceText(value));
                }
            }
        }
        return result;
    }

    /** Named PDF fields: field name to its value. */
    public static Map<String, String> getDatasourceValuesFromPdfForm(Config config, PdfFormControl control, SPdfFormValue value) {
        Map<String, String> result = new HashMap<>();
        // A null value gives an empty map rather than failing.
        if (value == null) {
            return result;
        }
        FormAction action = control.getDataSourceAction();
        // Without a datasource action, or when the datasource is not found, every named PDF field
        // is kept.
        DataSource dataSource = action != null ? config.getDataSourceById(action.getDataSourceId()) : null;
        for (PdfField field : value.getPdfFormFields()) {
            if (StringUtils.isNotBlank(field.name) && (dataSource == null || dataSource.getFieldById(field.name) != null)) {
                // Null field values are stored as "".
                result.put(field.name, field.value != null ? field.value : "");
            }
        }
        return result;
    }

    /**
     * Writes the raw text and a matching SValue under the same field id, overwriting any earlier
     * entry. The SValue is marked empty for null or "". LocalDataSourceStore.select calls this
     * with a null datasource.
     */
    public static void fillDataSourceItem(DataSource dataSource, DatasourceItem item, String fieldId, String value) {
        item.getRawValues().put(fieldId, value);
        SValue sValue = new SValue(fieldId);
        sValue.setTextValue(value);
        sValue.setEmpty(StringUtils.isEmpty(value));
        item.getValues().put(fieldId, sValue);
    }

    /** The control's value taken from the record, or null when the record has none for it. */
    public static SValue getValueFromDatasourceItem(DatasourceItem item, Control control) {
        // Without a datasource id the control's binding cannot be resolved.
        if (item == null || item.getDataSourceId() == null) {
            return null;
        }
        String fieldId = getFieldId(control, item.getDataSourceId());
        // containsKey is used, so a key present with null text still gives an empty value. An
        // absent key gives null, which lets callers tell "no data" apart from "empty".
        if (fieldId == null || !item.getRawValues().containsKey(fieldId)) {
            return null;
        }
        // A null from the factory is returned as is.
        SValue value = SValueFactory.createControlValue(control, null);
        if (value != null) {
            String text = item.getRawValues().get(fieldId);
            // The text becomes a file path only when it looks absolute or has a scheme. For
            // example, "/storage/a.jpg" sets the path, while "a.jpg" stays text only.
            if (value instanceof SFileValue && !(value instanceof SLocationValue) && !(value instanceof SCodeValue)
                    && text != null && (text.startsWith("/") || text.contains("://"))) {
                ((SFileValue) value).setPath(text);
            }
            value.setTextValue(text);
            value.setEmpty(StringUtils.isEmpty(text));
            // The value came from the record, so it is marked as not a default.
            value.setDefault(false);
        }
        return value;
    }
}
