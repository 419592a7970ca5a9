/*
 * Maps one form submission task to a row of the SubmitTasks table through ORMLite annotations. The
 * form value and the action list are stored as Java-serialized blobs, and the other fields are
 * plain columns holding timestamps, the finished flag, a submit info string and the form control
 * with its type. The copy constructor builds a detached duplicate with no id, so it can be
 * inserted as a new row. UniversalFormControlType converts between a stored type constant and a
 * UniversalForm subclass in both directions. UserChosenReportType names the report format with a
 * numeric code for each constant.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlCustomForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDefaultForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDetailWrapper;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.values.SFormValue;

import java.util.Date;

@DatabaseTable(tableName = "SubmitTasks")
public class FormSubmitTaskRecord {

    /**
     * Null until the row is created; ORMLite then fills in the value generated by the database.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * Stored with Java serialization, so a change to Actions that breaks serialization
     * compatibility makes existing rows unreadable.
     */
    @DatabaseField(columnName = "actions", dataType = DataType.SERIALIZABLE)
    private Actions actions = new Actions();

    /**
     * Starts as DEFAULT so a new record always has a report format.
     */
    @DatabaseField(columnName = "user_format")
    private UserChosenReportType userChosenReportType = UserChosenReportType.DEFAULT;

    /**
     * Also serialized, and the copy constructor requires it to be non-null.
     */
    @DatabaseField(columnName = "formValue", dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    @DatabaseField(columnName = "createdAt")
    private Date createdAt;

    @DatabaseField(columnName = "lastUpdateAt")
    private Date lastUpdateAt;

    /**
     * The helper filters on this column by its name "finished", so renaming the column also needs
     * changes there.
     */
    @DatabaseField(columnName = "finished")
    private boolean finished;

    @DatabaseField(columnName = "submitInfo")
    private String submitInfo;

    @DatabaseField(columnName = "universalFormControl")
    private String universalFormControl;

    /**
     * Tells which UniversalForm subclass belongs with universalFormControl; getClazz maps it back
     * to that class.
     */
    @DatabaseField(columnName = "universalFormControlType")
    private UniversalFormControlType universalFormControlType;

    public FormSubmitTaskRecord() {
    }

    /**
     * The id is not copied, so saving the copy through the helper's add inserts a new row. The
     * origin's formValue, createdAt and lastUpdateAt must be non-null, or this throws a
     * NullPointerException. The dates are copied into new Date objects, so changing them on one
     * record leaves the other unchanged.
     */
    public FormSubmitTaskRecord(FormSubmitTaskRecord origin) {
        this.formValue = origin.formValue.clone(origin.formValue.getControlId());
        this.createdAt = new Date(origin.createdAt.getTime());
        this.lastUpdateAt = new Date(origin.lastUpdateAt.getTime());
        this.finished = origin.finished;
        this.userChosenReportType = origin.userChosenReportType;
        this.actions = new Actions();

        // The list is new, but its elements are the same objects as in the origin.
        this.actions.getList().addAll(origin.getActions().getList());

        this.submitInfo = origin.getSubmitInfo();
        this.universalFormControl = origin.universalFormControl;
        this.universalFormControlType = origin.getUniversalFormControlType();
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public Integer getId() {
        return id;
    }

    public Actions getActions() {
        return actions;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setLastUpdateAt(Date lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public UserChosenReportType getUserChosenReportType() {
        return userChosenReportType;
    }

    public void setUserChosenReportType(UserChosenReportType userChosenReportType) {
        this.userChosenReportType = userChosenReportType;
    }

    public String getSubmitInfo() {
        return submitInfo;
    }

    public void setSubmitInfo(String submitInfo) {
        this.submitInfo = submitInfo;
    }

    public String getUniversalFormControl() {
        return universalFormControl;
    }

    public void setUniversalFormControl(String universalFormControl) {
        this.universalFormControl = universalFormControl;
    }

    public UniversalFormControlType getUniversalFormControlType() {
        return universalFormControlType;
    }

    public void setUniversalFormControlType(UniversalFormControlType universalFormControlType) {
        this.universalFormControlType = universalFormControlType;
    }

    public enum UniversalFormControlType {
        ADVANCED_CONTROL_CUSTOM_FORM,
        ADVANCED_CONTROL_DEFAULT_FORM,
        ADVANCED_CONTROL_DETAIL_WRAPPER,
        LIST_INPUT_ADD_EDIT_FORM,
        LOGIN_CONTROL,
        SIGN_UP_CONTROL,
        PAYMENT_CONTROL,
        PDF_FORM_CONTROL,
        UNIVERSAL_FORM_CONTROL;

        /**
         * Every constant has a case, so any non-null type yields a class; a null type makes the
         * switch throw a NullPointerException.
         */
        public static Class<? extends UniversalForm> getClazz(UniversalFormControlType type) {
            Class<? extends UniversalForm> clazz = null;

            switch (type) {
                case ADVANCED_CONTROL_CUSTOM_FORM:
                    clazz = AdvancedControlCustomForm.class;
                    break;
                case ADVANCED_CONTROL_DEFAULT_FORM:
                    clazz = AdvancedControlDefaultForm.class;
                    break;
                case ADVANCED_CONTROL_DETAIL_WRAPPER:
                    clazz = AdvancedControlDetailWrapper.class;
                    break;
                case LIST_INPUT_ADD_EDIT_FORM:
                    clazz = ListInputAddEditForm.class;
                    break;
                case LOGIN_CONTROL:
                    clazz = LoginControl.class;
                    break;
                case SIGN_UP_CONTROL:
                    clazz = SignUpControl.class;
                    break;
                case PAYMENT_CONTROL:
                    clazz = PaymentControl.class;
                    break;
                case PDF_FORM_CONTROL:
                    clazz = PdfFormControl.class;
                    break;
                case UNIVERSAL_FORM_CONTROL:
                    clazz = UniversalFormControl.class;
                    break;
            }

            return clazz;
        }

        /**
         * The first matching instanceof wins, so the order of these checks decides the result for
         * an object that is an instance of more than one listed class; an object of none of them
         * gives null.
         */
        public static UniversalFormControlType getControlType(UniversalForm universalForm) {
            UniversalFormControlType type = null;

            if (universalForm instanceof AdvancedControlCustomForm) {
                type = ADVANCED_CONTROL_CUSTOM_FORM;
            } else if (universalForm instanceof AdvancedControlDefaultForm) {
                type = ADVANCED_CONTROL_DEFAULT_FORM;
            } else if (universalForm instanceof AdvancedControlDetailWrapper) {
                type = ADVANCED_CONTROL_DETAIL_WRAPPER;
            } else if (universalForm instanceof ListInputAddEditForm) {
                type = LIST_INPUT_ADD_EDIT_FORM;
            } else if (universalForm instanceof SignUpControl) {
                type = SIGN_UP_CONTROL;
            } else if (universalForm instanceof LoginControl) {
                type = LOGIN_CONTROL;
            } else if (universalForm instanceof PaymentControl) {
                type = PAYMENT_CONTROL;
            } else if (universalForm instanceof PdfFormControl) {
                type = PDF_FORM_CONTROL;
            } else if (universalForm instanceof UniversalFormControl) {
                type = UNIVERSAL_FORM_CONTROL;
            }

            return type;
        }
    }

    public enum UserChosenReportType {
        /**
         * Codes 0 to 3, one for each constant, read back by fromValue.
         */
        DEFAULT(0),
        XLS(1),
        PDF(2),
        BOTH(3);

        private final int value;

        UserChosenReportType(int value) {
            this.value = value;
        }

        /**
         * Scans the constants in order: 2 gives PDF, while an unknown code such as 7 falls through
         * to DEFAULT.
         */
        public static UserChosenReportType fromValue(int value) {
            for (UserChosenReportType v : values()) {
                if (v.value == value) return v;
            }
            return DEFAULT;
        }
    }
}
