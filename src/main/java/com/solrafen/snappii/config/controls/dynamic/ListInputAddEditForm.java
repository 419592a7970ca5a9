/*
 * Builds the add or edit form of a list input record on demand. The constructor sets up the form's
 * one submit action: a card input gets an add-card or edit-card action chosen by submission type,
 * and any other input gets a data-source action carrying the list's id and submission type.
 * getControl fills the single page on its first call, making a text input for each field row and
 * registering each with the config. Later calls return the same form unchanged.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.utils.DataSourceEnums;

/**
 * The form that adds or edits one record of a list input: an address of the signed-in user
 * (saved to the list's data source) or a payment card (sent with submitAddCard/submitEditCard).
 */
@SuppressWarnings("serial")
public class ListInputAddEditForm extends UniversalForm implements DynamicControl {
    /**
     * Each row is field id, placeholder text and payment field type; a null third entry marks a
     * plain text field.
     */
    private static final String[][] ADDRESS_FIELDS = {
            {"Line1", "address line 1", null}, {"Line2", "address line 2", null}, {"City", "city", null},
            {"State", "state", null}, {"Country", "country", null}, {"Zip", "zip code", null}};
    /**
     * Every card row has a payment field type, so getControl also makes each of these a NUMBER
     * input.
     */
    private static final String[][] CARD_FIELDS = {
            {"Number", "card number", "cardNumber"}, {"ExpMonth", "expiration month", "expirationMonth"},
            {"ExpYear", "expiration year", "expirationYear"}, {"Cvc", "security code", "code"}};

    private AbstractListInput listInputControl;
    private int dataSourceId;
    private DataSourceEnums.SubmissionType submissionType;

    public ListInputAddEditForm() {
    }

    public ListInputAddEditForm(AdvancedControl list, AbstractListInput input,
                                DataSourceEnums.SubmissionType submissionType, String controlId) {
        setControlId(controlId);
        // The title is read from the input here; getControl later reuses it as the page title.
        setTitle(input.getTitle());
        this.listInputControl = input;
        this.dataSourceId = list.getDataSourceId();
        this.submissionType = submissionType;
        FormAction action = new FormAction();
        if (input instanceof CardInput) {
            // UPDATE selects edit-card; every other submission type, null included, selects
            // add-card.
            action.setActionType(submissionType == DataSourceEnums.SubmissionType.UPDATE
                    ? FormAction.ACTION_TYPE_EDIT_CARD : FormAction.ACTION_TYPE_ADD_CARD);
        } else {
            action.setActionType(FormAction.ACTION_TYPE_DATA_SOURCE);
            action.setDataSourceId(dataSourceId);
            action.setSubmissionType(submissionType);
        }
        getActions().add(action);
    }

    public AbstractListInput getListInputControl() {
        return listInputControl;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public DataSourceEnums.SubmissionType getSubmissionType() {
        return submissionType;
    }

    /**
     * Builds the form's one page on first use: a text input per record field, one under another.
     * A saved card's number and security code can't be edited (editCard takes neither).
     */
    @Override
    public Control getControl(Config config) {
        // The pages list doubles as the built flag: once the page is added, later calls skip the
        // build, so a config passed then is not used.
        if (getPages().isEmpty()) {
            String[][] fields = listInputControl instanceof CardInput ? CARD_FIELDS : ADDRESS_FIELDS;
            // In design units: the form's layout scales them to the screen.
            float fontSize = (float) config.getInitTextSize();
            // Example: an initial text size of 14 gives offset round(7.0) = 7 and row height
            // round(42.0) = 42, so successive inputs get 7, 49, 91 as the first frame value and 42
            // - 7 = 35 as the last.
            int offset = Math.round(fontSize / 2);
            int height = Math.round(fontSize * 3);
            SnappiiPage page = new SnappiiPage();
            page.setTitle(getTitle());
            boolean editCard = listInputControl instanceof CardInput && submissionType == DataSourceEnums.SubmissionType.UPDATE;
            for (int i = 0; i < fields.length; i++) {
                if (editCard && (fields[i][0].equals("Number") || fields[i][0].equals("Cvc"))) {
                    continue;
                }
                SnappiiButton base = new SnappiiButton();
                base.setControlId(getControlId() + "_" + fields[i][0]);
                // Position uses the count of inputs already on the page, not i, so skipped card
                // fields leave no gap; width is the screen width in design units minus an offset
                // on each side.
                base.setFrame(new SnappiiFrame(offset + page.getControls().size() * height, offset, config.getScreenWidth() / config.getScale() - offset * 2, height - offset));
                TextInput input = new TextInput(base, null);
                input.setFieldId(FieldId.fromString(fields[i][0]));
                input.setPlaceHolder(fields[i][1]);
                if (fields[i][2] != null) {
                    input.setPaymentFieldType(fields[i][2]);
                    input.setDataType(DataType.NUMBER);
                }
                // Every field but Line2 is required.
                input.setRequired(!"Line2".equals(fields[i][0]));
                // Control ids are this form's id, an underscore and the field id, e.g. addr_City
                // for a form with id addr.
                config.addControlToControlMap(input);
                page.getControls().add(input);
            }
            getPages().add(page);
        }
        return this;
    }
}
