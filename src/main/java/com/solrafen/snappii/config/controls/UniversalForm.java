/*
 * Base of form controls: submit actions, framing, what happens after submit and report sharing.
 * The JSON constructor copies the shared attributes and reads this class's fields. It then
 * rebuilds the action list from the "actions" array and passes the list to
 * FormActionParser.removeDoubleAction. getConnectedDatasources walks the pages, recursing into
 * containers, and the two action lookups return the first match.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.FormActionParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A form: pages of controls and the actions its submit runs.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public abstract class UniversalForm extends SnappiiButton {
    private List<FormAction> actions = new ArrayList<>();
    private boolean percent;
    private FrameType frameType = FrameType.FULL_SCREEN_VIEW;
    private ActionAfterSubmit actionAfterSubmit = ActionAfterSubmit.NONE;
    private boolean enableFormReportSharing;
    private FormReportSharingMode formReportSharingMode = FormReportSharingMode.NEVER;
    private String booleanInputForChoiceId;
    private String successMessage;
    private String submitStartedMessage;
    private boolean showMessages = true;

    protected UniversalForm() {
    }

    protected UniversalForm(Control button) {
        super(button);
    }

    protected UniversalForm(SnappiiButton button, JsonObject json) {
        super(button);
        ControlFields.read(json, this, UniversalForm.class);
        // Reset after the field read so actions come only from the parsed array; without an
        // "actions" array the list stays empty.
        actions = new ArrayList<>();
        JsonElement actionsJson = json == null ? null : json.get("actions");
        if (actionsJson != null && actionsJson.isJsonArray()) {
            for (JsonElement action : actionsJson.getAsJsonArray()) {
                // Each element must be a JSON object; Gson's getAsJsonObject throws for anything
                // else.
                actions.add(FormActionParser.getFromJsonObject(action.getAsJsonObject()));
            }
            FormActionParser.removeDoubleAction(actions);
        }
    }

    /**
     * The ids of the data sources the form's controls show, so the form reloads when one changes.
     */
    public Collection<Integer> getConnectedDatasources() {
        // A LinkedHashSet keeps each id once, in the order first met; for example, two controls on
        // data source 7 and then a calculated field on 3 give [7, 3].
        Collection<Integer> ids = new LinkedHashSet<>();
        collectDataSources(getPages(), ids);
        return ids;
    }

    private static void collectDataSources(List<SnappiiPage> pages, Collection<Integer> ids) {
        if (pages == null) {
            return;
        }
        for (SnappiiPage page : pages) {
            for (Control control : page.getControls()) {
                // Branches are tried in order and the first match wins, so a control matching
                // several types adds one id.
                if (control instanceof AdvancedControl) {
                    ids.add(((AdvancedControl) control).getDataSourceId());
                } else if (control instanceof DSCalculatedField) {
                    ids.add(((DSCalculatedField) control).getDataSourceId());
                } else if (control instanceof TableSelectionControl) {
                    ids.add(((TableSelectionControl) control).getDataSourceId());
                } else if (control instanceof MultipleChoiceList && ((MultipleChoiceList) control).getDbOptions() != null) {
                    ids.add(((MultipleChoiceList) control).getDbOptions().getDataSourceId());
                } else if (control instanceof ContainerControl) {
                    // Containers add no id themselves; their pages are searched into the same set.
                    collectDataSources(control.getPages(), ids);
                }
            }
        }
    }

    /**
     * The form's first "email" action, or null.
     */
    public FormAction getEmailAction() {
        if (actions != null) {
            for (FormAction action : actions) {
                // Comparing from the constant means an action with a null type simply does not
                // match.
                if ("email".equals(action.getActionType())) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * The form's first action that writes to a data source, or null.
     */
    public FormAction getDataSourceAction() {
        if (actions != null) {
            for (FormAction action : actions) {
                if (action.isDataSourceAction()) {
                    return action;
                }
            }
        }
        return null;
    }

    public enum FrameType {
        FULL_SCREEN_VIEW,
        FRAMED_VIEW
    }

    public enum ActionAfterSubmit {
        NONE,
        CLEAR,
        RESET,
        CLOSE
    }

    public enum FormReportSharingMode {
        NEVER,
        ALWAYS,
        SAVE,
        BY_INPUT_CHOICE
    }
}
