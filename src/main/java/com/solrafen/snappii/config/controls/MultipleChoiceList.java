package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A list of options of which the user picks one or more; dbOptions takes them from a data source.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class MultipleChoiceList extends FormInput implements HasFieldId, HasDefaultValue {
    private FieldId fieldId = FieldId.EMPTY;
    private List<String> options;
    private String defaultValue;
    private boolean multiSelect = true;
    private DbOptions dbOptions;

    public MultipleChoiceList() {
    }

    public MultipleChoiceList(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.readInput(json, this);
        ControlFields.read(json, this, MultipleChoiceList.class);
    }

    /**
     * Options read from a data source field, optionally filtered by the choice of a parent list.
     */
    @Getter
    @Setter
    public static class DbOptions implements Serializable {
        private int dataSourceId;
        private String fieldId;
        private String parentMultipleInputId;
        private String parentFieldId;
    }
}
