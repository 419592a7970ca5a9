/*
 * Submits a form without showing it. A fresh form value for the form control is assembled on a
 * background thread, filled from autofill sources, default values and formulas. It is then handed
 * on the main thread to a Submitter along with the form's actions. FormValueMaker does the
 * assembly, linking the new value to the parent form value, a data source item and the key, and
 * acting as the listener that writes recalculated values back. When the submission finishes, the
 * optional invalidate listener is notified, so setInvalidateListener must be called before
 * execute() for that notice to arrive.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.form.AutoFiller;
import com.solrafen.snappii.ui.view.form.FormLevelAutoFiller;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InvisibleSubmitListener implements Executor {

    private UniversalForm control;
    private Context context;
    private SFormValue parentFormValue;
    private String key;
    /**
     * Optional; when null, the end of the submission is not reported.
     */
    private InvalidateListener invalidateListener;

    public InvisibleSubmitListener(Context context, UniversalForm control, SFormValue parentFormValue, String key) {
        this.control = control;
        this.context = context;
        this.parentFormValue = parentFormValue;
        this.key = key;
    }

    @Override
    public void execute() {
        // subscribeOn(io) runs the building off the main thread, and observeOn(mainThread) brings
        // the result back so the submission starts on the main thread.
        Observable.create(new Observable.OnSubscribe<SFormValue>() {
            @Override
            public void call(Subscriber<? super SFormValue> subscriber) {
                final SFormValue sFormValue = new FormValueMaker(control, parentFormValue, key).prepareFormValue();
                // Skips emitting when the subscriber has already unsubscribed.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(sFormValue);
                    subscriber.onCompleted();
                }
            }
        }).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<SFormValue>() {
                    @Override
                    public void onCompleted() {

                    }

                    // A failure while preparing the value ends the chain here, with no submission
                    // and no notice.
                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(SFormValue value) {
                        startSubmission(value);
                    }
                });


    }

    private void startSubmission(SFormValue sFormValue) {

        // The form's actions are looked up on each execution and passed with the prepared value to
        // the Submitter.
        List<FormAction> formActions = SubmitUtils.getFormAction(control);

        Submitter submitter = new Submitter(context, control, sFormValue, 0, formActions);

        submitter.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {

            }

            @Override
            public void onSubmissionFinished() {
                // This is the only submission callback with an effect; the start and after-submit
                // hooks do nothing here.
                if (invalidateListener != null) {
                    invalidateListener.invalidated(this);
                }
            }

            @Override
            public void doAfterSubmit() {

            }
        });
        submitter.submit();
    }


    /**
     * Builds one SFormValue per prepareFormValue call. The controls map and both formula managers
     * are filled during that call, and results come back through the listener methods, where only
     * the value callbacks change anything.
     */
    private static class FormValueMaker implements ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
            ControlValueFormulasManager.OnEnableRecalculatedListener,
            ControlValueFormulasManager.OnItemListValueRecalculatedListener,
            ControlValueFormulasManager.OnShowRecalculatedListener,
            ControlValueFormulasManager.OnValueRecalculatedListener {

        private UniversalForm control;
        private SFormValue parentFormValue;
        private String key;

        /**
         * Maps control id to control for every control on every page; a repeated id keeps the last
         * one seen.
         */
        private Map<String, Control> controls;
        private Map<String, CalculatedField> calculatedControls = new ConcurrentHashMap<>();

        private DefaultValueFormulasManager defaultValueFormulasManager;
        private ControlValueFormulasManager formulasManager;

        private SFormValue formValue;

        public FormValueMaker(UniversalForm control, SFormValue parentFormValue, String key) {
            this.control = control;
            this.parentFormValue = parentFormValue;
            this.key = key;
        }

        public SFormValue prepareFormValue() {

            // The new value gets its data source item, parent link, parent control id and key
            // before autofill runs, and both autofillers below read that key from it.
            formValue = new SFormValue(control.getControlId());
            formValue.setDatasourceItem(makeDatasourceItem(parentFormValue));
            formValue.setParentValue(parentFormValue);
            formValue.setParentControlId(parentFormValue.getControlId());
            formValue.setKey(key);

            FormAction formAction = control.getDataSourceAction();
            if (formAction != null) {
                // ADD sets the add mode and UPDATE the edit mode. Any other submission type, or no data
                // source action, leaves the mode as created.
                switch (formAction.getSubmissionType()) {
                    case ADD:
                        formValue.setMode(SFormValue.MODE_ADD);
                        break;
                    case UPDATE:
                        formValue.setMode(SFormValue.MODE_EDIT);
                        break;
                }
            }

            controls = new HashMap<>();

            List<SnappiiPage> pageList = control.getPages();
            for (SnappiiPage page : pageList) {
                List<Control> controlsList = page.getControls();

                for (Control snappiiButton : controlsList) {
                    controls.put(snappiiButton.getControlId(), snappiiButton);
                }
            }

            // Form-level autofill values are added first, so the per-control pass below only fills
            // controls they left without a value.
            FormLevelAutoFiller formLevelAutoFiller = new FormLevelAutoFiller();
            formLevelAutoFiller.setKey(formValue.getKey());
            List<SValue> formLevelAutofillValues = formLevelAutoFiller.getAutoFillValues(control);

            formValue.addControlValues(formLevelAutofillValues);

            AutoFiller autoFiller = new AutoFiller(0);
            autoFiller.setKey(formValue.getKey());
            // When an autofill item is found, it takes the place of default value creation for
            // every control still without a value.
            DatasourceItem autofillItem = autoFiller.getAutoFillItem(control, formValue);

            for (Control c : controls.values()) {
                SValue value = formValue.getValueByControlId(c.getControlId());
                // Controls that already have a value are left untouched. With an autofill item, a
                // control gets a value only if the item yields one, stamped with the control's id.
                // Without an item, each remaining control gets a value from SValueFactory against
                // the form's data source item.
                if (value == null) {
                    if (autofillItem != null) {
                        value = DataSourceUtils.getValueFromDatasourceItem(autofillItem, c);
                        if (value != null) {
                            value.setControlId(c.getControlId());
                            formValue.addControlValue(value);
                        }
                    } else {
                        value = SValueFactory.createControlValue(c, formValue.getDatasourceItem());
                        formValue.addControlValue(value);
                    }
                }
            }

            // Cleared before refilling so calculated fields from an earlier preparation do not
            // remain.
            calculatedControls.clear();
            for (Control c : controls.values()) {
                if (c instanceof CalculatedField) {
                    calculatedControls.put(c.getControlId(), (CalculatedField) c);
                }
            }

            // Formulas run last, after the stored values exist, so they can read autofilled and
            // default values.
            recalculateFormValue(formLevelAutofillValues);

            return formValue;
        }

        /**
         * Picks the data source item for the new form value. With no parent value, the item is
         * empty and unlinked. Otherwise, when the parent's parent control is an AdvancedControl
         * and this form's data source action targets a data source other than the parent item's,
         * an empty child of the parent item is made for that target. For example, a parent item on
         * source 5 and a target source 7 yield a child item for 7. In every other case the item is
         * empty, with the parent's data source item as its parent.
         */
        private DatasourceItem makeDatasourceItem(SFormValue parentFormValue) {
            DatasourceItem item;
            if (parentFormValue == null) {
                item = DatasourceItem.createEmpty();
            } else {
                item = null;
                Control parentControl = SnappiiApplication.getConfig().getControlById(parentFormValue.getParentControlId());
                if (parentControl instanceof AdvancedControl) {
                    FormAction formAction = control.getDataSourceAction();
                    if (formAction != null) {
                        DataSource datasourceToSubmit = SnappiiApplication.getConfig().getDataSourceById(formAction.getDataSourceId());
                        if (datasourceToSubmit != null && datasourceToSubmit.getId() != parentFormValue.getDatasourceItem().getDataSourceId()) {
                            item = DatasourceItem.createEmptyChild(parentFormValue.getDatasourceItem(), datasourceToSubmit.getId());
                        }
                    }
                }
                if (item == null) {
                    item = DatasourceItem.createEmpty();
                    item.setParentItem(parentFormValue.getDatasourceItem());
                }
            }

            return item;
        }

        private void recalculateFormValue(List<SValue> formLevelAutofillValues) {

            // Default value formulas cover only controls that the form-level autofill did not
            // fill, and they run before the general formulas so the general pass sees the
            // defaults.
            List<Control> controlsWithoutValues = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), formLevelAutofillValues);

            defaultValueFormulasManager = new DefaultValueFormulasManager(controlsWithoutValues, formValue);
            defaultValueFormulasManager.setKey(formValue.getKey());
            defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
            defaultValueFormulasManager.recalculateAll();

            formulasManager = new ControlValueFormulasManager(controls.values(), formValue, true, true);
            formulasManager.setKey(formValue.getKey());
            // This maker is passed as five of the listeners, and the last slot is left null.
            formulasManager.setListeners(this, this, this, this, this, null);
            formulasManager.recalculateAll();
        }

        @Override
        public void defaultValueRecalculated(String controlId, SValue value) {
            // Default values take the same write path as other recalculated values.
            valueRecalculated(controlId, value);
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {

            // Replaces the control's stored value with a new one created against the parent item
            // of the form's data source item, copying only the text and marking it non-empty. The
            // control is looked up in the map built by prepareFormValue.
            Control control = controls.get(controlId);

            if (formValue != null) {
                SValue nValue = SValueFactory.createControlValue(control, formValue.getDatasourceItem().getParentItem());
                nValue.setTextValue(value.getTextValue());
                nValue.setEmpty(false);
                formValue.addControlValue(nValue);
            }
        }


        /**
         * Enable, show and item list changes have no effect here; only values reach the
         * submission.
         */
        @Override
        public void enableRecalculated(String controlId, boolean enabled) {

        }

        @Override
        public void showRecalculated(String controlId, boolean visible) {

        }

        @Override
        public void itemListValueRecalculated(String updatedControlId, String optionsColumnName, SValue value) {

        }
    }

    /**
     * Must be set before execute() for the finish notice to reach the listener.
     */
    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }
}
