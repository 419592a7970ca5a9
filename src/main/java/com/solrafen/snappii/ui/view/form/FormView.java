/*
 * Renders one form control as pages of child views and keeps the form's SFormValue as the shared
 * state that all of them read and write. setValue runs init, which builds the control values, the
 * radio and formula managers, the page adapter and the view pager. Work that needs page views is
 * queued in afterPageCreatedTasks and run in onPageCreated. User edits come in through
 * onValueChanged and go to formValue and the formulas manager. The manager's callbacks
 * (valueRecalculated, enableRecalculated, showRecalculated and the rest) push results back onto
 * the attached views. Submitting, saving drafts to the local database, clearing, resetting and
 * taking results from child forms all work on that same value.
 */
package com.solrafen.snappii.ui.view.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.snappii.library.pdf.PdfOverlayBinder;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.application.location.LocationStrategy;
import com.solrafen.snappii.asynctask.FormFillingPercent;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractItemsSetInput;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfForm;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.SaveFormValueRecord;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.pdfviewer.PdfFormFields;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.adapters.BaseFormPageAdapter;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.fragments.AppMenuProvider;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SelectContactListener;
import com.solrafen.snappii.ui.validation.FormValidator;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.view.BackButtonListener;
import com.solrafen.snappii.ui.view.CanSaveState;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.ui.view.IViewPager;
import com.solrafen.snappii.ui.view.MultiTab.MultiTabView;
import com.solrafen.snappii.ui.view.MultiplePageViewPager;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SDrawView;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SRadioInputView;
import com.solrafen.snappii.ui.view.SSearchable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.SinglePageViewPager;
import com.solrafen.snappii.ui.view.StateBundle;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.snappii.ui.view.pdf.FormMode;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormView;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormViewKt;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LazyViewsProcessor;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.utils.filter.QueryUtils;
import com.solrafen.snappii.utils.view.TableUtils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.the_mobile_app_shop.load_one_app.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import rx.Observer;
import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * The many listener interfaces let one instance serve as the callback target for its page adapter,
 * both formulas managers, its child views and the data source manager. Implementing SView lets a
 * FormView be placed as a child view inside another FormView's page, where the parent treats it
 * like any other control view.
 */
public class FormView extends FrameLayout
        implements ViewPager.OnPageChangeListener, DataSourceInvalidateListener, ActivityLifecycleListener,
        HasSerializableState, InvalidateListener, Refreshable, SViewListener, ViewLifecycleListener, BaseFormPageAdapter.Listener, UserInputListener, BackButtonListener, CanSaveState, ControlValueFormulasManager.OnDefaultValueRecalculatedListener, ControlValueFormulasManager.OnEnableRecalculatedListener, ControlValueFormulasManager.OnItemListValueRecalculatedListener, ControlValueFormulasManager.OnShowListRecalculatedListener, ControlValueFormulasManager.OnShowRecalculatedListener, ControlValueFormulasManager.OnValueRecalculatedListener, OfflineModeManager.OfflineStateChangeListener, SButtonListener, SView<SFormValue>, WaitActivityResult, SBaseListView.SearchListener {

    private static final String TAG = FormView.class.getSimpleName();

    /**
     * Called from onPageSelected with the form control, the newly selected page index and the
     * title that getTitle picks for that page.
     */
    public interface OnChangeTitleListener {
        void onChangeTitle(Control control, int pageIndex, String barTitle);
    }

    /**
     * formSubmit calls this and stops submitting when four things hold: the control is not a
     * LoginControl, the purchase config enforces registration, a subscription is purchased, and
     * the current user equals UserLoginInfo.EMPTY_USER.
     */
    public interface NeedLoginListener {
        void needLogin();
    }

    /**
     * Serializable snapshot built by getState and read back by loadState. nestedViewState maps
     * each child control id to that child's own state. LoadStateTask applies it only after the
     * pages are created, because the child views do not exist before then.
     */
    public static class State implements Serializable {
        public boolean hasUserInput = false;
        public String parentControlId = "";
        /**
         * Package-private. It is copied to and from the outer type field, which is the form mode
         * number that several methods branch on.
         */
        int formViewType = 0;
        public HashMap<String, Serializable> nestedViewState = new HashMap<>();
        private FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
    }

    private Control control;
    private String controlId = "";

    /**
     * The form's value tree. It is null until setValue runs, so almost every method here requires
     * setValue to have run first.
     */
    private SFormValue formValue = null;
    protected FormPageAdapter pagerAdapter;
    private IViewPager viewPager;

    private SViewFactory sViewFactory;

    private NeedLoginListener needLoginListener;

    /**
     * Set and cleared by the Submitter's listener. While it is true, formSubmit's final callback
     * returns at once, so a second submit during a running submission does nothing.
     */
    private boolean formSubmissionInProgress;

    private TextView fillingPercentView;

    /**
     * Numeric form mode passed to AutoFiller and Submitter. With 1 plus edit mode,
     * createControlValues forces auto-fill. With 2, prepareFormsToSave skips the current form
     * unless it is a PdfFormControl. With 1, formSave submits.
     */
    private int type;

    private boolean showFormFillingPercent = false;

    /**
     * Set by onUserInput and cleared at the end of formClear, reset and doAfterFormSubmit. It is
     * kept in both StateBundle and State, and it decides whether prepareFormsToSave offers a draft
     * save.
     */
    private boolean hasUserInput = false;

    /**
     * Returned by wantReceive. It is false while pages are built or values are bulk-replaced,
     * which stops recalculateFilledPercentage and changes how valueRecalculated stores results.
     */
    private boolean needRecalculate = false;

    private NewSnappiiRequestor requestor;

    /**
     * Until the first onPageCreated, sendActivityResults and onResume queue their work instead of
     * running it. init sets this back to false on every rebuild.
     */
    private boolean pageCreated;
    /**
     * Runnables that need page views. They run in insertion order and are removed as they run in
     * onPageCreated. restoreState, loadState, performBehaviour and navigateToControl add to it no
     * matter what pageCreated holds.
     */
    private List<Runnable> afterPageCreatedTasks = new ArrayList<>();

    private OnChangeTitleListener changeTitleListener = null;

    private RadioInputManager radioInputManager;
    private ControlValueFormulasManager formulasManager;
    private DefaultValueFormulasManager defaultValueFormulasManager;

    private InvalidateListener invalidateListener;

    private String parentControlId;

    /**
     * Datasource item that AutoFiller found for this form. createControlValues fills values from
     * it, and reset replaces it when loadDataSourceChanges reports a newer or different item.
     */
    private DatasourceItem itemForAutoFill = null;

    /**
     * Ids of CalculatedField controls flagged to recalculate on submit. They are collected in init
     * and recalculated by recalculateOnSubmit before formSave or formSubmit continues.
     */
    private List<String> recalculateOnSubmitControlIds;
    /**
     * Ids refreshed only by their SelectButton or CalculateButton. refreshViews, formClear,
     * onPageCreated's off-page recalculation and init's nested-form recalculation all skip them.
     * RefreshViewsTask refreshes them on request.
     */
    private List<String> manualRefreshedControlIds = new ArrayList<>();

    /**
     * Flags that drive performBehaviour and saveFormView. A parent sets them on nested
     * UniversalForm children in onPageCreated, and loadState restores them. performBehaviour
     * checks for null, while saveFormView reads needSaveByBack.
     */
    private FormBehaviourConfig behaviourConfig;

    /**
     * Clones taken by SaveInitialStateTask. reset(true) puts clones of them back, so a
     * user-initiated reset returns to this snapshot rather than to empty values.
     */
    private List<SValue> initialValues;

    private SnappiiFrame frame;

    private AppMenuProvider appMenuProvider;

    /**
     * Set once by destroy. The submit listener checks it so that doAfterFormSubmit does not touch
     * a destroyed form.
     */
    private boolean isDestroyed = false;
    /**
     * Child views that implement ContainerDataObserver are registered here in onPageCreated. They
     * are told of recalculated values, enabled flags and visibility, and all are unregistered in
     * destroy.
     */
    private ContainerDataObservable dataObservable = new ContainerDataObservable();

    public FormView(Context context) {
        // Builds nothing. Callers must follow with setValue, and optionally init(Control), before
        // the view can be used.
        super(context);
    }

    public void init(Control control) {
        // Sets the control, id and frame only. setValue later replaces control with the config's
        // control for the value's id.
        this.control = control;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
    }

    public void loadFormDataFromDatabase() {
        Control controlToLoad;

        // Drafts are stored under the wrapped control's id when the form is a container, matching
        // the id storeFormDataToDatabase uses.
        if (control.isControlContainer()) {
            controlToLoad = control.getWrappedControl();
        } else {
            controlToLoad = control;
        }

        loadFormDataFromDatabase(controlToLoad, formValue);

        // Loaded radio values can change which choice in a group is selected, so the manager
        // recomputes them before nested forms load.
        radioInputManager.updateValues();

        // Nested form values also get their own drafts, but only when their UniversalForm has a
        // non-null, empty action list. Nested forms that have actions are saved and loaded as
        // separate forms in prepareFormsToSave.
        for (SValue value : formValue.getValues()) {
            Control control = SnappiiApplication.getConfig().getControlById(value.getControlId());
            if ((value instanceof SFormValue) && (control instanceof UniversalForm)) {
                if (((UniversalForm) control).getActions() != null && ((UniversalForm) control).getActions().isEmpty()) {
                    loadFormDataFromDatabase(control, (SFormValue) value);
                }
            }
        }
    }

    @Override
    public void defaultValueRecalculated(String controlId, SValue value) {
        // Applies a default-formula result only while the stored value's isDefault is null or
        // true, meaning the user has not replaced it. If the user typed a value (isDefault false),
        // the result is dropped. Otherwise the value is marked default and handled like any
        // recalculated value.
        SValue updatedValue = formValue.getValueByControlId(controlId);
        if (updatedValue.isDefault() == null || updatedValue.isDefault()) {
            updatedValue.setDefault(true);
            valueRecalculated(controlId, value);
        }
    }

    @Override
    public void valueRecalculated(String updatedControlId, SValue value) {
        Log.d(TAG, "value recalculated " + updatedControlId + "   " + value);
        // The stored value is updated first, so formValue holds the result even when no view shows
        // this control.
        SValue updatedValue = formValue.getValueByControlId(updatedControlId);
        if (updatedValue != null) {
            // The empty flag is set from the new text before the text itself is set. For example,
            // "" gives empty true and "12" gives empty false.
            updatedValue.setEmpty(StringUtils.isEmpty(value.getTextValue()));
            updatedValue.setTextValue(value.getTextValue());
        }

        if (pagerAdapter == null) {
            return;
        }
        // Only views currently attached by the adapter are searched. Controls on pages that are
        // not built keep only the stored value.
        List<SView> visibleViews = pagerAdapter.getAttachedViews();
        boolean updatedFieldIsVisible = false;
        for (SView visibleView : visibleViews) {
            String viewControlId = visibleView.getControlId();
            if (viewControlId.equals(updatedControlId)) {
                Control updatedControl = SnappiiApplication.getConfig().getControlById(updatedControlId);
                // Refreshable views, except DSCalculatedFieldView, reload themselves through
                // forceRefreshView instead of taking the value, so a nested FormView is reset and
                // a list view re-queries.
                if (visibleView instanceof Refreshable && !(visibleView instanceof DSCalculatedFieldView)) {
                    forceRefreshView(visibleView);
                } else {
                    if (updatedControl instanceof DSCalculatedField) {
                        DSCalculatedField calculatedField = (DSCalculatedField) updatedControl;
                        // A DS calculated field of type "datasourceitem" is given the value object
                        // produced by the formula. Every other field is given the stored value,
                        // which now holds only the copied text.
                        if (calculatedField.getDsFieldType().equals("datasourceitem")) {
                            visibleView.setValue(value);
                        } else {
                            visibleView.setValue(updatedValue);
                        }
                    } else {
                        visibleView.setValue(updatedValue);
                    }
                }
                // When needRecalculate is false, during page creation or clearing, the matched
                // view counts as not visible. The value is then re-added and sent to the formulas
                // manager below, so that dependent formulas still run.
                updatedFieldIsVisible = wantReceive();
                break;
            }
        }
        // Covers controls with no attached view and the suppressed case above. Notifying the
        // manager lets chains of formulas advance even when nothing on screen changed.
        if (!updatedFieldIsVisible && updatedValue != null) {
            formValue.addControlValue(updatedValue);
            formulasManager.onValueUpdated(updatedValue);
        }
        // Observers get the calculated value, not the stored one, and they get it even when no
        // view was found.
        dataObservable.notifyValueChanged(value);
    }

    /**
     * Table-selection controls of type INVISIBLE have no view that builds their filter. Here their
     * where-clause is built from the formulas manager's current key and stored on the value. It is
     * cleared to null when the server filter is not ready for that key. A JSON error is logged and
     * leaves the old clause in place. Controls without a value are skipped.
     */
    private void updateInvisibleTableSelectionWhereClouse() {
        for (Control updatedControl : getAllControls()) {
            if (updatedControl instanceof TableSelectionControl) {
                final TableSelectionControl tableSelectionControl = (TableSelectionControl) updatedControl;

                if (tableSelectionControl.getControlType() == ControlType.INVISIBLE) {
                    SValue value = formValue.getValueByControlId(updatedControl.getControlId());
                    if (value == null) {
                        continue;
                    }
                    final String key = formulasManager.getKey();
                    SelectDataQuery query = QueryUtils.createQueryForControl(tableSelectionControl, key);
                    try {
                        STableSelectionValue tableSelectionValue = (STableSelectionValue) value;
                        if (tableSelectionControl.getServerSearchOptions().isFilterReady(key)) {
                            String whereClouse = query.formatWhereClauses().toString();
                            tableSelectionValue.setWhereClouse(whereClouse);
                        } else {
                            tableSelectionValue.setWhereClouse(null);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public void enableRecalculated(String controlId, boolean isEnable) {
        // When the control has a value, its enabled flag becomes isEnable AND the view's
        // visibility. With no attached view, viewIsVisible stays true, so the flag equals
        // isEnable.
        SValue changedValue = formValue.getValueByControlId(controlId);
        if (changedValue != null) {
            boolean viewIsVisible = true;
            for (SView view : pagerAdapter.getAttachedViews()) {
                if (controlId.equals(view.getControlId())) {
                    // needRecalculate is turned off while the view changes state so that its own
                    // change callbacks do not start a filled-percentage pass. It is then set to
                    // true.
                    setNeedRecalculate(false);
                    view.setViewEnabled(isEnable);
                    viewIsVisible = view.isVisible();
                    setNeedRecalculate(true);
                    // Offline mode can disable views on its own, so its state is applied again
                    // after any view's enabled flag changes.
                    OfflineModeManager.getInstance().updateViewState(pagerAdapter.getAttachedViews());
                    break;
                }
            }
            changedValue.setEnabled(isEnable && viewIsVisible);
        } else {
            // No stored value exists, so only the attached view, if any, is toggled.
            for (SView view : pagerAdapter.getAttachedViews()) {
                if (controlId.equals(view.getControlId())) {
                    view.setViewEnabled(isEnable);
                    OfflineModeManager.getInstance().updateViewState(pagerAdapter.getAttachedViews());
                    break;
                }
            }
        }
        dataObservable.notifyEnableChanged(controlId, isEnable);
    }

    private void setNeedRecalculate(boolean needRecalculate) {
        this.needRecalculate = needRecalculate;
    }

    @Override
    public void showRecalculated(String controlId, boolean isVisible) {
        // When no attached view matches, controlView stays null and isViewEnabled stays true, so a
        // hidden or shown FormInput value takes just the visibility as its enabled flag.
        List<SView> visibleViews = pagerAdapter.getAttachedViews();
        SView controlView = null;
        for (SView view : visibleViews) {
            if (controlId.equals(view.getControlId())) {
                view.setVisible(isVisible);
                controlView = view;
                break;
            }
        }

        boolean isViewEnabled = true;
        if (controlView != null) {
            isViewEnabled = controlView.isViewEnabled();
        }
        dataObservable.notifyVisibleChanged(controlId, isVisible);

        SValue value = formValue.getValueByControlId(controlId);
        if (value != null) {
            value.setVisible(isVisible);
        }

        Control recalculatedControl = SnappiiApplication.getConfig().getControlById(controlId);
        // Only FormInput values tie enabled to visibility. A hidden input becomes disabled, so
        // validation and the filled percentage can treat it as absent.
        if (recalculatedControl instanceof FormInput && value != null) {
            value.setEnabled(isVisible && isViewEnabled);
        }

        // Hiding or showing one radio input can change which choice in its group holds the group
        // value, so the manager recomputes the group against the attached views.
        if (recalculatedControl instanceof RadioInput) {
            radioInputManager.showRecalculated(((RadioInput) recalculatedControl).getGroupId(), visibleViews);
        }
        // A visibility change alters the page height, so the current page is laid out again.
        refreshFormLayout();
    }

    @Override
    public void showListRecalculated(String controlId, String childId, boolean isVisible) {
        // Per-child visibility is handled only by MultiTabView, which shows or hides the tab named
        // by childId. Other views and unattached controls ignore the call, because instanceof is
        // false for null.
        List<SView> visibleViews = pagerAdapter.getAttachedViews();
        SView controlView = null;
        for (SView view : visibleViews) {
            if (controlId.equals(view.getControlId())) {
                controlView = view;
                break;
            }
        }

        if (controlView instanceof MultiTabView) {
            ((MultiTabView) controlView).visibilityOfTabChanged(childId, isVisible);
        }
    }

    @Override
    public void itemListValueRecalculated(String updatedControlId, String formula, SValue value) {
        // Runs only for a stored value that exists and is not empty. For a file-upload view, the
        // formula is mapped to the upload's field id and the text is written into the upload
        // value's formula fields, not into the view.
        SValue updatedValue = formValue.getValueByControlId(updatedControlId);

        if (updatedValue != null && !updatedValue.isEmpty()) {
            for (SView visibleView : pagerAdapter.getAttachedViews()) {
                if (updatedControlId.equals(visibleView.getControlId())) {
                    if (visibleView instanceof SDataUploadInputView) {
                        FileUploadInput fileUploadInput = (FileUploadInput) SnappiiApplication.getConfig().getControlById(updatedControlId);
                        String fieldId = fileUploadInput.getFieldIdByFormulaField(formula);
                        SDataUploadValue dataUploadValue = (SDataUploadValue) updatedValue;
                        dataUploadValue.setFormulasFields(fieldId, value.getTextValue());
                    }
                }
            }
        }
    }

    /**
     * Re-lays out only the current page. The pager may have no page view yet during setup, so
     * exceptions are logged rather than thrown.
     */
    private void refreshFormLayout() {
        int currentItem = viewPager.getCurrentPage();
        try {
            FormLayout childView = viewPager.getPageView(currentItem);
            if (childView != null) {
                childView.refreshFormLayout();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * call from outside
     */
    public void sendActivityResults(Collection<SBundle> values) {
        // Before the first page exists there are no views to receive results, so the results wait
        // as an ActivityResultsTask until onPageCreated.
        if (pageCreated) {
            applyActivityResults(values);
        } else {
            afterPageCreatedTasks.add(new ActivityResultsTask(values));
        }
    }

    /**
     * call from outside and inside
     */
    public void refreshViews() {
        // Refreshes every attached Refreshable view except those that only their buttons refresh.
        // This is also the path for refresh() and for an invalidation that reaches the outermost
        // form.
        List<SView> visibleViews = pagerAdapter.getAttachedViews();
        for (SView view : visibleViews) {
            if (view instanceof Refreshable) {
                if (manualRefreshedControlIds.contains(view.getControlId())) {
                    continue;
                }
                refreshView(view);
            }
        }
    }

    /**
     * Force-refreshes the attached views whose control ids are in the list.
     */
    public void refreshViews(List<String> viewsIdList) {
        // A null or empty list does nothing. Otherwise every attached view whose id is listed is
        // force-refreshed, including manually refreshed ones.
        if (viewsIdList == null || viewsIdList.isEmpty()) {
            return;
        }
        List<SView> visibleViews = pagerAdapter.getAttachedViews();
        for (SView view : visibleViews) {
            if (viewsIdList.contains(view.getControlId())) {
                forceRefreshView(view);
            }
        }
    }

    /**
     * A nested FormView is rebuilt through reset(false), which reloads its datasource item. A
     * DSCalculatedFieldView is refreshed directly. Every other view goes through refreshView.
     */
    private void forceRefreshView(SView view) {
        if (view instanceof FormView) {
            ((FormView) view).reset(false);
        } else if (view instanceof DSCalculatedFieldView) {
            ((DSCalculatedFieldView) view).refresh();
        } else {
            refreshView(view);
        }
    }

    /**
     * DSCalculatedFieldView is excluded here so that plain refreshes never reload it. Only
     * forceRefreshView reloads it. A view that cannot refresh is only logged.
     */
    @SuppressWarnings("unchecked")
    private void refreshView(SView view) {
        if (view instanceof Refreshable && !(view instanceof DSCalculatedFieldView)) {
            ((Refreshable) view).refresh();
        } else {
            Log.e(TAG, "View with Id = " + view.getControlId() + "want to be Refreshable");
        }
    }

    public void formSave() {
        // Formulas flagged for submit run first, then lazy views write into formValue, and only
        // then does the branch below read the values. The first matching branch wins, and a
        // control that matches none does nothing.
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        Control control = getControl();
                        // Table row forms are validated locally. If they pass, their input history
                        // is saved and the row is returned to the table with result true. If they
                        // fail, the first error is shown and the form stays open.
                        if (control instanceof AbstractTableInput) {
                            ValidationResult validationResult = formValidate();
                            if (validationResult.getStatus() == 0) {
                                saveInputHistory();
                                goBack(true);
                            } else {
                                showValidationError(validationResult);
                            }
                        } else if (TableSelectionControl.isTableSelectionControl(control)) {
                            goBack(true);
                        } else if (getType() == 1
                                || (getControl() instanceof AdvancedControl)
                                || (getControl() instanceof AbstractListInput)) {
                            formSubmit();
                        } else if (PdfFormControl.isPdfFormControl(control)) {
                            // A PDF form control's draft is deleted before it returns, so
                            // reopening it does not reload the saved fields.
                            resetSavedData();
                            goBack(true);
                        }
                    }
                });
            }
        });
    }

    public void goBack(final boolean result) {
        // Filters are cleared on the config controls because those objects outlive this view. A
        // payment control also drops the cards it loaded for the user.
        keyboardHide();
        clearFilters();
        Control control = getControl();

        if (control instanceof PaymentControl) {
            ((PaymentControl) control).clearUserCards();
        }

        // Inside a drawing container, the back press may first be used by the drawing view, for
        // example to undo. In that case the form stays open.
        boolean processed = processBackForDrawButton(control);
        if (processed) {
            return;
        }

        // The form is popped only after lazy views have written their values, so the caller
        // receives complete data.
        updateValue(new Runnable() {
            @Override
            public void run() {
                SnappiiApplication.getFormManager().popForm(formValue, result);
            }
        });
    }

    private boolean processBackForDrawButton(Control control) {
        boolean processed = false;

        if (control.isControlContainer()) {
            Control wrappedControl = control.getWrappedControl();
            if (wrappedControl instanceof DrawingButton) {
                // A drawing-button container is expected to have its SDrawView as the first
                // attached view, and the code casts it on that basis.
                SDrawView drawView = (SDrawView) pagerAdapter.getAttachedViews().get(0);
                if (drawView.onBackButtonPressed()) {
                    processed = true;
                }
            }
        }
        return processed;
    }

    @Override
    public boolean onBackButtonPressed() {
        return dispatchBackEventToChildren();
    }

    /**
     * @return true if we should not process event
     */
    private boolean dispatchBackEventToChildren() {
        // Views on the current page are asked in order and the loop stops at the first that
        // handles the press. A true return tells the caller not to handle the back press itself.
        boolean isProcessed = false;

        List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(viewPager.getCurrentPage());
        for (SView view : viewsOnPage) {
            if (view instanceof BackButtonListener) {
                BackButtonListener backButtonListener = (BackButtonListener) view;
                isProcessed = backButtonListener.onBackButtonPressed();
                if (isProcessed) {
                    // should not process event
                    break;
                }
            }
        }
        return isProcessed;
    }

    private void clearFilters() {
        // Resets the filter values held on the config control objects. clearServerFilteredControls
        // resets the matching attached views.
        for (Control button : getAllControls()) {
            if (button instanceof ServerFilteredControl) {
                ServerFilteredControl control = (ServerFilteredControl) button;
                control.clearFilterValues();
            }
        }
    }

    private void clearServerFilteredControls() {
        // Only controls that have an attached view implementing SCanBeCleared are cleared. The
        // rest keep their view state.
        FluentIterable<ServerFilteredControl> serverFilteredControls = FluentIterable.from(getAllControls()).filter(ServerFilteredControl.class);
        for (ServerFilteredControl control : serverFilteredControls) {
            SView sView = findViewByControlId(((Control) control).getControlId());
            if (sView != null) {
                if (sView instanceof SCanBeCleared) {
                    SCanBeCleared sCanBeCleared = (SCanBeCleared) sView;
                    sCanBeCleared.clear();
                }
            }
        }
    }

    public void saveFormData(Executor executor, boolean hasForcedSaving) {
        // executor is the action to continue with once saving is settled. With nothing to save it
        // runs at once. With hasForcedSaving the user is asked first. Otherwise drafts are saved
        // without asking.
        List<FormView> formsToSave = prepareFormsToSave();

        if (formsToSave.isEmpty()) {
            executor.execute();
        } else if (hasForcedSaving) {
            showSaveDialog(executor, formsToSave);
        } else {
            saveFormView(executor, formsToSave);
        }
    }

    private List<FormView> prepareFormsToSave() {
        Control realFormControl;
        // The decision uses the wrapped control, so a container around a UniversalForm counts as
        // that form.
        if (control.isControlContainer()) {
            realFormControl = control.getWrappedControl();
        } else {
            realFormControl = control;
        }

        // The current form needs saving when the user edited it, it is a UniversalForm, and its
        // type is not 2 unless it is a PdfFormControl. For example, a plain form of type 2 with
        // input is not saved.
        boolean needSaveCurrentForm = hasUserInput()
                && (realFormControl instanceof UniversalForm)
                && (getType() != 2 || realFormControl instanceof PdfFormControl);
        List<FormView> formsToSave = new ArrayList<>();

        List<SView> viewList = pagerAdapter.getAttachedViews();
        for (SView view : viewList) {
            // A PdfViewer keeps its own value, so that value is copied into formValue before
            // saving. If the form has user input, the current form is saved whatever the checks
            // above decided.
            if (view instanceof PdfViewer) {
                SPdfFormValue pdfFormValue = ((PdfViewer) view).getValue();
                if (hasUserInput()) {
                    needSaveCurrentForm = true;
                }
                formValue.addControlValue(pdfFormValue);
            }

            // Nested forms with user input are saved on their own only when their UniversalForm
            // has actions. Forms without actions are saved inside the parent's value.
            if (view instanceof FormView && ((FormView) view).hasUserInput()) {
                String controlId = view.getControlId();
                Control control = SnappiiApplication.getConfig().getControlById(controlId);
                if ((control instanceof UniversalForm)) {
                    List<FormAction> formActions = ((UniversalForm) control).getActions();
                    if (!formActions.isEmpty()) {
                        formsToSave.add((FormView) view);
                    }
                }
            }
        }

        if (needSaveCurrentForm) {
            // The current form goes first, so it is stored before any nested forms.
            formsToSave.add(0, this);
        }

        return formsToSave;
    }

    /**
     * No continues without saving. Yes saves and then continues. Cancel only closes the dialog, so
     * the executor never runs and the user stays on the form.
     */
    private void showSaveDialog(final Executor executor, final List<FormView> formsToSave) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("saveDataInForm", "Do you want to save data in form fields?")).setCancelable(false).setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();

                executor.execute();
            }
        }).setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogI, final int id) {
                dialogI.cancel();

                saveFormView(executor, formsToSave);
            }
        }).setNeutralButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogI, int which) {
                dialogI.cancel();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void saveFormView(Executor executor, List<FormView> formsToSave) {

        // Each form writes its own draft record under its own form id and datasource key.
        for (FormView formView : formsToSave) {
            formView.storeFormDataToDatabase();
        }

        // With needSaveByBack, formSave takes over, and it may submit or return. The executor is
        // not run on that path.
        if (behaviourConfig.needSaveByBack) {
            formSave();
        } else {
            executor.execute();
        }
    }

    private boolean hasUserInput() {
        return hasUserInput;
    }

    public void resetSavedData() {
        // Deletes the draft stored under the form's id (the wrapped id for containers) and its
        // datasource key. An SQL error is logged and the helper is still closed in finally.
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            Control control = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
            if (control.isControlContainer()) {
                control = control.getWrappedControl();
            }
            String formId = control.getControlId();
            String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);
            SaveFormValueRecord saveFormValueRecord = helper.selectOne(formId, datasourceItemPrimaryKey);
            helper.delete(saveFormValueRecord);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
            return;
        } finally {
            helper.close();
        }
    }

    public void storeFormDataToDatabase() {
        // The draft holds a copy of formValue under the wrapped control's id that keeps only
        // FormInput and PdfFormControl values, so buttons and calculated fields are not stored. A
        // value whose control lookup throws is logged and left out.
        SaveFormValueRecord saveFormValueRecord = new SaveFormValueRecord();
        Control control = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        Control controlToSave;
        if (control.isControlContainer()) {
            controlToSave = control.getWrappedControl();
        } else {
            controlToSave = control;
        }
        SFormValue saveFormValue = new SFormValue(controlToSave.getControlId());
        for (SValue value : formValue.getValues()) {
            try {
                Control button = SnappiiApplication.getConfig().getControlById(value.getControlId());
                if (button instanceof FormInput || button instanceof PdfFormControl) {
                    saveFormValue.addControlValue(value);
                }
            } catch (Exception e) {
                Log.e(TAG, "Save form value", e);
            }
        }

        String formId = saveFormValue.getControlId();
        // The key pairs the draft with the datasource item being edited, so one form can keep
        // separate drafts for different records.
        String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);

        saveFormValueRecord.setFormId(formId);
        saveFormValueRecord.setDataSourceItemPrimaryKey(datasourceItemPrimaryKey);
        saveFormValueRecord.setFormValue(saveFormValue);

        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            // An SQL error is logged and the draft is simply not stored. The helper is closed in
            // finally on every path.
            helper.save(saveFormValueRecord);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
            return;
        } finally {
            helper.close();
        }
    }

    public Control getControl() {
        return control;
    }

    public void formSubmit() {
        // Uses the actions that SubmitUtils derives for this control.
        List<FormAction> formAction = SubmitUtils.getFormAction(getControl());
        formSubmit(formAction);
    }

    public void formSubmit(final List<FormAction> formAction) {
        // The callbacks run in this order: formulas flagged for submit, lazy views writing values,
        // a guard against a second submission, the registration gate, validation, an offline login
        // check, an OAuth check, and finally startSubmit.
        keyboardHide();
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Recalculate on submit finished");
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        if (formSubmissionInProgress) {
                            return;
                        }
                        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
                        if (!(getControl() instanceof LoginControl)
                                && purchaseConfig != null
                                && purchaseConfig.isEnforceRegistration()
                                && PurchaseHelper.isSubscriptionPurchased()) {
                            final UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                            if (userInfo.equals(UserLoginInfo.EMPTY_USER)) {
                                if (needLoginListener != null) {
                                    needLoginListener.needLogin();
                                }
                                return;
                            }
                        }
                        // Status 0 means the form passed validation. Any other status shows the
                        // message and moves to the field or page at fault.
                        final ValidationResult validationResult = formValidate();
                        if (validationResult.getStatus() == 0) {
                            // Login and sign-up actions need the network, so when offline they
                            // only show a no-connection dialog.
                            if (isLoginOrSignUpAction(getControl())) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(Utils.getLocalString("noInternetConnection", "No Internet connection"))
                                        .setCancelable(false)
                                        .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.cancel();
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                int datasourceId = OAuthHelper.getOAuthDatasourceId(control);
                                // Datasources that need OAuth are first checked on the server
                                // behind a full-screen progress dialog. Without a connection the
                                // user only sees a toast.
                                if (OAuthHelper.needRegistrationOAuth(datasourceId)) {
                                    if (Utils.isConnected()) {
                                        final FullScreenProgressDialog progressDialog = FullScreenProgressDialog.show((Activity) getContext());
                                        requestor.verifyOAuth(datasourceId, new AsyncHandler<String>() {

                                            @Override
                                            public void onSuccess(String result) {
                                                progressDialog.dismiss();
                                                // The server answers with the text "True" when the
                                                // OAuth grant is valid. Any other answer starts the
                                                // OAuth flow, which submits on success.
                                                if (result.equals("True")) {
                                                    startSubmit(formAction);
                                                } else {
                                                    startOAuth(datasourceId, formAction);
                                                }
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                progressDialog.dismiss();
                                                Toast.makeText(getContext(), Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        Toast.makeText(getContext(), Utils.getLocalString("noInternetConnection", "No internet connection"), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    startSubmit(formAction);
                                }
                            }
                        } else {
                            showValidationError(validationResult);
                        }
                    }
                });
            }
        });
    }

    private void recalculateOnSubmit(final Runnable afterRecalculate) {
        // When the list is empty the callback runs synchronously. Otherwise it runs from the
        // manager's calculationFinished callback.
        if (!recalculateOnSubmitControlIds.isEmpty()) {
            Log.v(TAG, "Recalculate on submit started");
            formulasManager.recalculateControls(recalculateOnSubmitControlIds, new FormulasManagerBase.CalculationListener() {
                @Override
                public void calculationFinished(FormulasManagerBase.Calculation calculation, SValue value) {
                    if (afterRecalculate != null) {
                        afterRecalculate.run();
                    }
                }
            });
        } else {
            Log.v(TAG, "Recalculate on submit not started. Nothing to recalculate");
            if (afterRecalculate != null) {
                afterRecalculate.run();
            }
        }
    }

    private void startSubmit(List<FormAction> formAction) {
        // The free-submission check also counts this submission, so it must run only when a
        // submission is about to start.
        if (!checkFreeFormSubmissionLimit(getControl(), formAction)) {
            showSubscriptionDialog();
        } else {
            Submitter submitter = new Submitter(getContext(), getControl(), formValue, getType(), formAction);
            submitter.setSubmissionListener(new Submitter.SubmissionListener() {
                @Override
                public void onSubmissionStarted() {
                    // This flag blocks a repeated formSubmit only from start to finish of the
                    // Submitter's work.
                    formSubmissionInProgress = true;
                }

                @Override
                public void onSubmissionFinished() {
                    formSubmissionInProgress = false;
                }

                @Override
                public void doAfterSubmit() {
                    // The post-submit action is skipped once the view is destroyed, because it
                    // would touch a torn-down pager and managers.
                    if (!isDestroyed()) {
                        doAfterFormSubmit();
                    }
                }
            });
            submitter.submit();
        }
    }

    private void startOAuth(int datasourceId, final List<FormAction> actions) {
        // The OAuth flow reuses this form's requestor. On success it submits with the same
        // actions, and on error it shows the message as a toast.
        OAuthHelper.startOAuth(requestor, datasourceId, null, getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                startSubmit(actions);
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void formClear(boolean initiatedByUser) {
        // Recalculation is paused during the bulk replacement so that view callbacks do not start
        // formulas or percentages midway.
        setNeedRecalculate(false);
        Log.d(TAG, "Clear form");
        keyboardHide();

        List<SView> visibleViews = pagerAdapter.getAttachedViews();

        // Every radio input and every FormInput on the adapter's pages gets a fresh empty,
        // non-default value, replacing the user's data. Radio inputs are gathered through the
        // manager.
        List<SnappiiPage> pages = pagerAdapter.getAllPage();
        List<Control> updateValues = radioInputManager.getAllRadioInputs(pages);
        List<FormInput> allFormInputs = getAllFormInputs();
        updateValues.addAll(allFormInputs);
        createEmptyValues(updateValues);

        clearFilters();

        clearServerFilteredControls();

        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            List<Control> controls = pagerAdapter.getPage(i).getControls();
            for (Control button : controls) {
                // Table-selection values that are table inputs are also emptied in place.
                if (TableSelectionControl.isTableSelectionControl(button)) {
                    SValue sValue = formValue.getValueByControlId(button.getControlId());
                    if (sValue instanceof STableInputValue) {
                        ((STableInputValue) sValue).clear();
                    }
                }
            }
        }

        // Attached views are rebound to the new values. A PdfViewer clears itself, and a nested
        // FormView clears recursively. Views that only their buttons refresh are skipped.
        for (SView visibleView : visibleViews) {
            if (visibleView instanceof PdfViewer) {
                ((PdfViewer) visibleView).clear(initiatedByUser);
            } else {
                String controlId = visibleView.getControlId();
                SValue newValue = formValue.getValueByControlId(controlId);
                if (newValue != null) {
                    // A value counts as enabled only when its view is both enabled and visible.
                    newValue.setEnabled(visibleView.isViewEnabled() && visibleView.isVisible());
                    newValue.setParentValue(formValue);
                    visibleView.setValue(newValue);
                }
                if (visibleView instanceof Refreshable) {
                    if (visibleView instanceof FormView) {
                        // clear nested forms too
                        ((FormView) visibleView).formClear(initiatedByUser);
                    } else {
                        if (manualRefreshedControlIds.contains(visibleView.getControlId())) {
                            continue;
                        }
                        refreshView(visibleView);
                    }
                }
            }
        }

        // The listeners are bound again before recalculating, so every formula result reaches this
        // form.
        formulasManager.setListeners(FormView.this, FormView.this, FormView.this, FormView.this, FormView.this, FormView.this);
        formulasManager.recalculateAll();
        setNeedRecalculate(true);
        refreshFormLayout();

        recalculateFilledPercentage();
        loadInputHistory();
        // Cleared last, because the programmatic changes above can go through onUserInput.
        hasUserInput = false;
    }

    @Override
    public void onPageCreationStarted(BaseFormPageAdapter pageAdapter, int position) {
        // Views built for the page call setValue and change listeners. With recalculation off,
        // those calls do not reach percentages and are not treated as formula-driven updates.
        setNeedRecalculate(false);
    }

    @Override
    public void onPageCreated(BaseFormPageAdapter pageAdapter, int position, View pageView) {
        // Views that already exist are refreshed before the new page's views are wired up.
        keyboardHide();
        refreshViews();

        List<SView> allVisibleViews = pageAdapter.getAttachedViews();
        List<SView> createdViews = pageAdapter.getViewsOnPage(position);
        // Each new view gets this form as its listener for value changes, searches, user input and
        // container data. Nested UniversalForm views inherit this form's behaviour config.
        for (SView view : createdViews) {
            view.setSViewListener(this);
            if (view instanceof SSearchable) {
                ((SSearchable) view).setSearchListener(this);
            }
            if (view instanceof FormView) {
                if (((FormView) view).getControl() instanceof UniversalForm) {
                    ((FormView) view).setBehaviourConfig(getBehaviourConfig());
                }
            }
            if (view instanceof SCanBeChanged) {
                ((SCanBeChanged) view).setUserInputListener(this);
            }
            if (view instanceof ContainerDataObserver) {
                dataObservable.registerObserver((ContainerDataObserver) view);
            }
        }

        // Radio groups may span pages, so the group values are recomputed once the new views
        // exist.
        radioInputManager.updateGroupsValue();
        OfflineModeManager.getInstance().updateViewState(pagerAdapter.getAttachedViews());

        Log.d(TAG, "requestLayout before afterPageCreatedTasks ");
        refreshFormLayout();

        // Each queued task runs once and is removed. This runs after wiring, so tasks such as
        // restoring state or results see working views.
        final Iterator<Runnable> afterPageCreatedIterator = afterPageCreatedTasks.iterator();
        while (afterPageCreatedIterator.hasNext()) {
            Runnable next = afterPageCreatedIterator.next();
            next.run();
            afterPageCreatedIterator.remove();
        }
        if (!pageAdapter.isEmpty()) {
            final SnappiiPage controlsOnPage = pageAdapter.getPage(position);

            // Controls on this page recalculate only if marked automatic. All controls off this
            // page, except manually refreshed ones, have their VALUE formulas recalculated so
            // stored values stay current. The filtered collection is evaluated lazily when the
            // manager iterates it.
            formulasManager.recalculateControlIfAuto(controlsOnPage.getControls());

            Collection<Control> controlsNotInPage = Collections2.filter(getAllControls(), new Predicate<Control>() {
                @Override
                public boolean apply(Control input) {
                    return !controlsOnPage.getControls().contains(input) && !manualRefreshedControlIds.contains(input.getControlId());
                }
            });
            formulasManager.recalculateControls(controlsNotInPage, FormulasManagerBase.CalculationGoal.VALUE);
        }

        // Nested advanced lists and forms report invalidation to this form, and nested forms then
        // run their own behaviour flags.
        for (SView sView : createdViews) {
            if (sView instanceof SAdvancedListView) {
                final SAdvancedListView listView = (SAdvancedListView) sView;
                listView.setInvalidateListener(this);
            } else if (sView instanceof FormView) {
                FormView childFormView = (FormView) sView;
                childFormView.setInvalidateListener(this);
                childFormView.performBehaviour();
            }
        }

        checkAndDisableSharingButtons(allVisibleViews);
        // Set before recalculation is turned back on, so later results and activity results apply
        // directly instead of waiting in the queue.
        pageCreated = true;
        setNeedRecalculate(true);
        recalculateFilledPercentage();
    }

    private void updateViews() {
        // Rebinds every attached view to its stored value after values were replaced outside the
        // views, as FormResultTask does.
        for (SView view : pagerAdapter.getAttachedViews()) {
            SValue sValue = formValue.getValueByControlId(view.getControlId());
            if (sValue != null) {
                sValue.setParentValue(formValue);
                view.setValue(sValue);
            }
        }
    }

    private void saveInitialState() {
        // Clones each value under its own id, so later edits to formValue do not change the
        // snapshot that reset(true) restores.
        initialValues = new ArrayList<>();
        for (SValue sValue : formValue.getValues()) {
            initialValues.add(sValue.clone(sValue.getControlId()));
        }
    }

    @Override
    public void onValueChanged(SView view) {
        Log.d(TAG, "logging onValueChanged()");
        SValue updatedValue;
        // A radio view's change goes through the manager, which works out the group value from the
        // attached views. That group value is what gets stored.
        if (view instanceof SRadioInputView) {
            updatedValue = radioInputManager.onValueUpdated((SRadioInputValue) view.getValue(), pagerAdapter.getAttachedViews());
        } else {
            updatedValue = view.getValue();
        }

        if (updatedValue == null && !wantReceive()) {
            formulasManager.onValueUpdated(updatedValue);
        }

        // Focus is captured first because the refreshes below can move it. It is given back at the
        // end.
        View focusedControl = findFocus();

        if (updatedValue != null) {

            List<SView> visibleViews = pagerAdapter.getAttachedViews();
            // Stored before the manager is notified, so formulas read the new value.
            formValue.addControlValue(updatedValue);
            formulasManager.onValueUpdated(updatedValue);
            checkAndDisableSharingButtons(visibleViews);
            String updatedControlId = view.getControlId();
            // A changed multichoice list reloads the lists that take their options from it.
            if (view instanceof SMultiChoiceView) {
                MultipleChoiceList multichoice = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(updatedControlId);
                updateChildMultichoice(multichoice);
            }
            recalculateFilledPercentage();
            if (focusedControl != null) {
                focusedControl.requestFocus();
            }

            // The PDF overlay bound to this control is redrawn with the new value.
            syncPdfOverlay(updatedControlId);
        }
    }

    private void syncPdfOverlay(String updatedControlId) {
        // Stops at the first page whose PDF view has a binder for the control, so each control is
        // expected to be bound on one page.
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            SnappiiPdfFormView pdfView = pagerAdapter.getPdfView(i);
            if (pdfView != null) {
                PdfOverlayBinder<?> binder = pdfView.getBinder(updatedControlId);
                if (binder != null) {
                    binder.syncOverlay();
                    pdfView.redraw();
                    break;
                }
            }
        }
    }

    private void syncPdfOverlaysOnPage(int pageIndex) {
        // Syncs every control's overlay on one page and then redraws it once. Pages without a PDF
        // view are skipped.
        SnappiiPdfFormView pdfView = pagerAdapter.getPdfView(pageIndex);
        if (pdfView != null) {
            SnappiiPage snappiiPage = pagerAdapter.getPage(pageIndex);
            if (snappiiPage != null) {
                for (Control control : snappiiPage.getControls()) {
                    PdfOverlayBinder<?> binder = pdfView.getBinder(control.getControlId());
                    if (binder != null) {
                        binder.syncOverlay();
                    }
                }
            }
            pdfView.redraw();
        }
    }

    private void syncPdfOverlays() {
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            syncPdfOverlaysOnPage(i);
        }
    }

    /**
     * Share buttons that can share user data are enabled only while at least one sharing-enabled
     * control on the adapter's pages has a non-empty value. Predefined-only share buttons are left
     * as they are.
     */
    private void checkAndDisableSharingButtons(List<SView> visibleViews) {
        for (Control button : getAllVisibleControls()) {
            if (button instanceof ShareButton) {
                ShareButton shareButton = (ShareButton) button;
                if (!shareButton.isSharePredefinedOnly()) {
                    for (SView visibleView : visibleViews) {
                        String controlId = visibleView.getControlId();
                        if (controlId.equals(button.getControlId()) && (visibleView instanceof SCustomButtonView)) {
                            SCustomButtonView shareButtonView = (SCustomButtonView) visibleView;
                            shareButtonView.setEnabled(!isShareFormEmpty());
                        }
                    }
                }
            }
        }
    }

    public void updateValue(final Runnable callback) {
        // The invisible table-selection clauses are computed first, so the flushed value carries
        // current filters.
        updateInvisibleTableSelectionWhereClouse();
        // The callback runs only after every attached lazy view has written its value into
        // formValue. A PDF form's value then takes its fields from them.
        LazyViewsProcessor.process(pagerAdapter.getAttachedViews(), formValue, PdfFormFields.updateThen(control, formValue, callback));
    }

    private List<Control> getAllControls() {
        // Reads the control's config pages, not the adapter's, so it lists controls whether or not
        // their pages are built.
        List<SnappiiPage> pages = getControl().getPages();
        return getAllControls(pages);
    }

    private List<Control> getAllControls(List<SnappiiPage> pages) {
        // Flattens depth-first, listing each container before its contents. For example, pages [A,
        // C{B}] give [A, C, B].
        List<Control> allControls = new ArrayList<>();

        for (SnappiiPage page : pages) {
            for (Control button : page.getControls()) {
                if (button instanceof ContainerControl) {
                    allControls.add(button);
                    List<SnappiiPage> containerPages = button.getPages();
                    List<Control> containerControls = getAllControls(containerPages);
                    allControls.addAll(containerControls);
                } else {
                    allControls.add(button);
                }
            }
        }
        return allControls;
    }

    private List<Control> getAllVisibleControls() {
        // Lists only the top-level controls of the adapter's pages. Controls inside containers are
        // not included.
        List<Control> allControls = new ArrayList<>();
        List<SnappiiPage> pages = pagerAdapter.getAllPage();
        for (SnappiiPage page : pages) {
            allControls.addAll(page.getControls());
        }
        return allControls;
    }

    private boolean isShareFormEmpty() {
        // Returns false at the first sharing-enabled control whose stored value is not empty. With
        // no such control it returns true.
        boolean result = true;
        for (Control control : getAllVisibleControls()) {
            String controlId = control.getControlId();
            if (control.isSharingEnabled()) {
                SValue value = formValue.getValueByControlId(controlId);
                if (!value.isEmpty()) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    private void updateChildMultichoice(MultipleChoiceList multichoice) {
        // Child lists are the multichoice lists whose DB options name this list as their parent
        // input. Each child's attached view is refreshed so it can reload its options.
        List<SView> visibleViews = pagerAdapter.getAttachedViews();
        List<MultipleChoiceList> childMultichoicesList = new ArrayList<>();
        for (Control button : getAllVisibleControls()) {
            if (button instanceof MultipleChoiceList) {
                MultipleChoiceList curMultichoice = (MultipleChoiceList) button;
                if (curMultichoice.getDbOptions() != null) {
                    if (multichoice.getControlId().equals(curMultichoice.getDbOptions().getParentMultipleInputId())) {
                        childMultichoicesList.add(curMultichoice);
                    }
                }
            }
        }
        for (MultipleChoiceList childList : childMultichoicesList) {
            for (SView curView : visibleViews) {
                if (curView.getControlId().equals(childList.getControlId())) {
                    final SMultiChoiceView childView = (SMultiChoiceView) curView;
                    childView.refresh();
                }
            }
        }
    }

    private void recalculateFilledPercentage() {
        // Both the form's percent flag and needRecalculate must be true. Each call starts a new
        // FormFillingPercent task that writes into fillingPercentView.
        if (showFormFillingPercent && needRecalculate) {
            new FormFillingPercent(getAllControls(), formValue, fillingPercentView).execute(new String[0]);
        }
    }

    @Override
    public boolean wantReceive() {
        return needRecalculate;
    }

    @Override
    public void onSearchStarted(String controlId, String query) {
        keyboardHide();
    }

    public void keyboardHide() {
        // Hides the soft keyboard for this view's window.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void destroy() {
        // Runs at most once. It unregisters observers and datasource listeners, destroys the
        // requestor and detaches both managers' listeners, so late formula results do not reach
        // this view. Afterwards requestor and sViewFactory are null.
        if (!isDestroyed) {
            isDestroyed = true;
            DataSourceManager.getInstance().unregisterInvalidateListener(this);
            dataObservable.unregisterAll();
            requestor.destroy();
            requestor = null;
            formulasManager.setListeners(null, null, null, null, null, null);
            defaultValueFormulasManager.setListeners(null, null, null, null, null, null);
            sViewFactory = null;
        }
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    public boolean onSButtonClick(SView view) {
        // A fresh action factory is built for every click from the current top-level controls,
        // requestor and formValue. The click always counts as handled and the keyboard is hidden
        // afterwards.
        SButtonActionFactory buttonListenerFactory = new SButtonActionFactory();
        List<Control> controls = getAllVisibleControls();
        buttonListenerFactory.setButtons(controls).setRequestor(requestor).setFormValue(formValue).setParentView(this);
        Executor executor = buttonListenerFactory.getListener(view);
        executor.execute();
        keyboardHide();
        return true;
    }

    // region SView interface
    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SFormValue getValue() {
        return formValue;
    }

    @Override
    public void setValue(SFormValue value) {
        // Entry point for showing a value. It rebuilds the whole view through init and then
        // registers for updates from the form's connected datasources.
        this.formValue = value;
        this.controlId = value.getControlId();
        init();
        initInvalidateWhenDataSourceChanged();
    }

    private void initInvalidateWhenDataSourceChanged() {
        // Only a UniversalForm with at least one connected datasource registers. onPause
        // unregisters and onResume registers again.
        if (control instanceof UniversalForm) {
            Collection<Integer> datasourceIds = ((UniversalForm) control).getConnectedDatasources();

            if (datasourceIds != null && !datasourceIds.isEmpty()) {
                DataSourceManager.getInstance().registerInvalidateListener(FormView.this,
                        datasourceIds.toArray(new Integer[datasourceIds.size()]));
            }
        }
    }

    /**
     * Updates the form view to the actual state of its value.
     */
    private void init() {
        Log.d(TAG, "logging init()");
        // Views are dropped and pageCreated reset, so tasks queued from here wait for the rebuilt
        // pages.
        removeAllViews();
        pageCreated = false;

        Config config = SnappiiApplication.getConfig();

        String formControlId = formValue.getControlId();
        // Without a config, the placeholder button and value are assigned before throwing, so
        // these fields hold objects after the failure.
        if (config != null) {
            this.control = config.getControlById(formControlId);
        } else {
            this.control = new SnappiiButton();
            this.formValue = new SFormValue(getControl().getControlId());
            throw new IllegalStateException("App config is null");
        }
        // Any earlier requestor is destroyed so that a rebuild does not leave it running.
        if (requestor != null) {
            requestor.destroy();
        }
        requestor = new NewSnappiiRequestor();
        sViewFactory = new SViewFactory(getContext(), requestor);
        pagerAdapter = createPageAdapter(sViewFactory, formValue);

        List<Control> allControls = getAllControls();

        // Form-level auto-fill values are computed first so that default-value formulas cover only
        // controls left without a value. They are then added only where formValue has none, so
        // restored values win.
        FormLevelAutoFiller formLevelAutoFiller = new FormLevelAutoFiller();
        formLevelAutoFiller.setKey(formValue.getKey());
        List<SValue> formLevelAutoFill = formLevelAutoFiller.getAutoFillValues(control);

        manualRefreshedControlIds = collectManualRefreshedViews();
        List<Control> defaultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(allControls, formLevelAutoFill);
        defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueControls, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(FormView.this);

        for (SValue autoFillValue : formLevelAutoFill) {
            if (formValue.getValueByControlId(autoFillValue.getControlId()) == null) {
                formValue.addControlValue(autoFillValue);
            }
        }

        if (control != null && control instanceof UniversalForm) {
            showFormFillingPercent = ((UniversalForm) control).isPercent();
        }

        AutoFiller autoFiller = new AutoFiller(type);
        autoFiller.setKey(formValue.getKey());

        // The item comes from AutoFiller for this type and key. createControlValues builds any
        // missing values from it.
        itemForAutoFill = autoFiller.getAutoFillItem(control, formValue);

        // The manager wraps formValue before values are created. updateValues then syncs it with
        // the radio values that now exist.
        radioInputManager = new RadioInputManager(formValue);
        createControlValues(itemForAutoFill);
        radioInputManager.updateValues();

        formulasManager = new ControlValueFormulasManager(allControls, formValue);
        // Manually refreshed controls are not recalculated after other values change. Only their
        // buttons update them.
        formulasManager.setExcludedFromCalculationsAfterValueUpdated(manualRefreshedControlIds);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(FormView.this, FormView.this, FormView.this, FormView.this, FormView.this, FormView.this);

        // The pager needs the adapter and the created values. A form that can show as PDF starts
        // in the mode its PdfForm config chooses.
        viewPager = createViewPager(pagerAdapter);
        if (SnappiiPdfFormViewKt.canDisplayAsPdfForm(control)) {
            PdfForm pdfControl = (PdfForm) control;
            pagerAdapter.switchMode(pdfControl.isViewAsPdf() ? FormMode.PDF : FormMode.FORM);
        }

        // restoreState only queues work, so the saved page and scroll apply once the first page
        // exists.
        restoreState(formValue.getStateBundle());

        // A framed view sits inside another form, so it does not take focus. Top-level forms take
        // focus before their children so no field opens the keyboard at once.
        boolean needRequestFocus = true;
        if (control instanceof UniversalForm) {
            UniversalForm formControl = (UniversalForm) control;
            if (UniversalForm.FrameType.FRAMED_VIEW.equals(formControl.getFrameType())) {
                needRequestFocus = false;
            }
        }

        if (needRequestFocus) {
            setFocusableInTouchMode(true);
            setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            requestFocus();
        }

        collectRecalculateOnSubmitControls();

        // Nested forms recalculate now, if automatic. Manually refreshed ones are left out.
        List<Control> nestedForms = new ArrayList<>();
        for (Control control : allControls) {
            if ((control instanceof UniversalForm) && !manualRefreshedControlIds.contains(control.getControlId())) {
                nestedForms.add(control);
            }
        }
        formulasManager.recalculateControlIfAuto(nestedForms);

        // Formulas with no inputs run after the current message, once the pager setup queued by
        // createViewPager has run.
        post(new Runnable() {
            @Override
            public void run() {
                formulasManager.recalculateIndependent();
            }
        });

        // Context must be an RxPermissionDispatcherActivity. Once the location check emits, one
        // location update is requested, and each location it delivers recalculates the location
        // formulas of whichever manager needs them.
        if (defaultValueFormulasManager.needLocationPermission() || formulasManager.needLocationPermission()) {
            final LocationStrategy strategy = LocationProvider.getStrategy();
            strategy.checkLocation(((RxPermissionDispatcherActivity) getContext())).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    strategy.singleUpdate().subscribe(new Observer<Location>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG,e.getMessage(),e);
                        }

                        @Override
                        public void onNext(Location location) {
                            if (defaultValueFormulasManager.needLocationPermission()) {
                                defaultValueFormulasManager.recalculateAllLocation();
                            }
                            if (formulasManager.needLocationPermission()) {
                                formulasManager.recalculateAllLocation();
                            }
                        }
                    });
                }
            });
        }
    }

    public FormPageAdapter createPageAdapter(SViewFactory factory, SFormValue value) {
        // The adapter receives the control's config pages and formValue and reports page creation
        // back to this form.
        FormPageAdapter adapter = new FormPageAdapter(factory, this);
        List<SnappiiPage> pages = getControl().getPages();
        adapter.addPageAll(pages);
        adapter.setFormValue(value);
        adapter.setListener(this);
        return adapter;
    }

    protected IViewPager createViewPager(final FormPageAdapter adapter) {
        IViewPager pager;
        // The page count is read from the pagerAdapter field, which init sets just before this
        // call.
        int count = pagerAdapter.getCount();
        // Several pages inflate the pager layout with a page indicator and the fill-percentage
        // text. A single page uses SinglePageViewPager with no indicator, so fillingPercentView
        // stays unset.
        if (count > 1) {
            final View pagerView = LayoutInflater.from(getContext()).inflate(R.layout.form_view, this, true);

            final MultiplePageViewPager multiPagePager = (MultiplePageViewPager) pagerView.findViewById(R.id.pager);
            pager = multiPagePager;
            pager.setAdapter(adapter);

            final PageIndicator pageIndicator = (PageIndicator) pagerView.findViewById(R.id.pagerTitleStrip);
            if (pageIndicator instanceof UnderlinePageIndicator) {
                ((UnderlinePageIndicator) pageIndicator).setFades(false);
            }
            ((View) pageIndicator).setVisibility(View.VISIBLE);

            pageIndicator.setViewPager(multiPagePager);
            pageIndicator.setOnPageChangeListener(FormView.this);
            fillingPercentView = (TextView) pagerView.findViewById(R.id.fillingPercent);
            fillingPercentView.setVisibility(showFormFillingPercent ? VISIBLE : GONE);
            fillingPercentView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
            // The pager fires no page-change event for the first page, so onPageSelected is posted
            // by hand to set the title, menu and keyboard mode.
            multiPagePager.post(new Runnable() {
                @Override
                public void run() {
                    onPageSelected(pager.getCurrentPage());
                }
            });
        } else {
            pager = new SinglePageViewPager(this);
            pager.setOnPageChangeListener(this);
            // For one page, the inflated views are removed and the adapter is set in a post, after
            // the current setup message finishes.
            post(new Runnable() {
                @Override
                public void run() {
                    removeAllViews();
                    pager.setAdapter(adapter);
                }

            });
        }
        return pager;
    }

    private void collectRecalculateOnSubmitControls() {
        // The list is rebuilt from scratch on every init, from the flattened controls.
        recalculateOnSubmitControlIds = new ArrayList<>();
        for (Control button : getAllControls()) {
            if ((button instanceof CalculatedField)) {
                CalculatedField calculatedField = (CalculatedField) button;
                if (calculatedField.isRecalculateOnSubmit()) {
                    recalculateOnSubmitControlIds.add(button.getControlId());
                }
            }
        }
    }

    private List<String> collectManualRefreshedViews() {
        // Collects every SelectButton's select controls and only the DSCalculatedField ids among
        // each CalculateButton's fields. Other calculated fields of a CalculateButton still
        // recalculate automatically.
        final List<String> controls = new ArrayList<>();

        for (Control button : getAllControls()) {
            if (button instanceof SelectButton) {
                SelectButton selectButton = (SelectButton) button;
                controls.addAll(selectButton.getSelectControls());
            } else if (button instanceof CalculateButton) {
                CalculateButton calculateButton = (CalculateButton) button;
                for (String controlId : calculateButton.getCalculatedFieldsId()) {
                    Control control = SnappiiApplication.getConfig().getControlById(controlId);
                    if (control instanceof DSCalculatedField) {
                        controls.add(controlId);
                    }
                }
            }
        }

        return controls;
    }

    private void createControlValues(final DatasourceItem currentDataSourceItem) {
        for (Control button : getAllControls()) {
            // Values that already exist, such as restored or auto-filled ones, are kept. Only
            // missing ones are created.
            SValue valueByControlId = formValue.getValueByControlId(button.getControlId());
            if (valueByControlId == null) {
                SValue value;
                // In type 1 edit mode, auto-fill is forced on for the call and the control's own
                // setting is restored right after, so the config object keeps its flag.
                if (getType() == 1 && formValue.getMode() == SFormValue.MODE_EDIT
                        && button instanceof FormInput) {
                    boolean oldEnableAutoFill = ((FormInput) button).isEnableAutoFill();
                    ((FormInput) button).setEnableAutoFill(true);
                    value = SValueFactory.createControlValue(button, currentDataSourceItem, formValue);
                    ((FormInput) button).setEnableAutoFill(oldEnableAutoFill);
                } else {
                    value = SValueFactory.createControlValue(button, currentDataSourceItem);
                }
                formValue.addControlValue(value);
            }
            SValue controlValue = formValue.getValueByControlId(button.getControlId());
            if (controlValue != null && !BaseFormPageAdapter.checkButtonOnAllowed(button)) {
                // Not drawn for the user's type (BaseFormPageAdapter.onPreCreated): it counts as
                // hidden, as one hidden by its formula, so it neither fills nor blocks the form.
                controlValue.setVisible(false);
                controlValue.setEnabled(false);
            }
            // Each radio group gets one empty value under its group id, created when the first
            // input of that group is met.
            if (button instanceof RadioInput && formValue.getValueByControlId(((RadioInput) button).getGroupId()) == null) {
                SValue groupValue = new SValue(((RadioInput) button).getGroupId());
                groupValue.setEmpty(true);
                formValue.addControlValue(groupValue);
            }
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public void setControl(Control control) {
        this.control = control;
    }

    /**
     * Left empty. A FormView reports changes through its own listeners, not a parent's.
     */
    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this,isVisible);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Forwards the bundle to every attached view that waits for results. It returns false
        // whatever they return.
        List<SView> visibleViews = pagerAdapter.getAttachedViews();
        for (SView view : visibleViews) {
            if (view instanceof WaitActivityResult) {
                WaitActivityResult waitActivityResult = (WaitActivityResult) view;
                waitActivityResult.onActivityResult(bundle);
            }
        }
        return false;
    }

    public NeedLoginListener getNeedLoginListener() {
        return needLoginListener;
    }

    public void setNeedLoginListener(NeedLoginListener needLoginListener) {
        this.needLoginListener = needLoginListener;
    }
    // endregion

    // region OnPageChangeListener interface
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pageIndex) {
        // Title, PDF overlays, menu items and keyboard mode all follow the selected page.
        if (changeTitleListener != null) {
            Control control = getControl();
            String title = getTitle();
            changeTitleListener.onChangeTitle(control, pageIndex, title);
        }
        syncPdfOverlaysOnPage(pageIndex);
        addCustomMenuItems(pageIndex);
        setKeyboardType();
    }

    private void addCustomMenuItems(final int currentPage) {
        // The menu is rebuilt from the items the page's views supply. For PDF-capable forms, one
        // toggle item switches between PDF and form mode and rebuilds the menu for the same page.
        // Nothing happens without a menu provider.
        if (appMenuProvider != null) {
            appMenuProvider.clearAllCustomMenuItems();
            List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(currentPage);
            List<CustomMenuItem> customMenuItemsOnPage = new ArrayList<>();
            for (SView view : viewsOnPage) {
                if (view instanceof WantToAppMenu) {
                    customMenuItemsOnPage.addAll(((WantToAppMenu) view).getCustomMenuItem());
                }
            }
            if (!customMenuItemsOnPage.isEmpty()) {
                appMenuProvider.addCustomMenuItems(customMenuItemsOnPage);
            }

            if (SnappiiPdfFormViewKt.canDisplayAsPdfForm(control)) {
                CustomMenuItem menuItem = null;
                switch (pagerAdapter.getMode()) {
                    case FORM:
                        menuItem = new CustomMenuItem("PDF", new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.switchMode(FormMode.PDF);
                                addCustomMenuItems(currentPage);
                            }
                        });
                        menuItem.icon = getResources().getDrawable(R.drawable.ic_form_mode_pdf);
                        break;
                    case PDF:
                        menuItem = new CustomMenuItem("FORM", new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.switchMode(FormMode.FORM);
                                addCustomMenuItems(currentPage);
                            }
                        });
                        menuItem.icon = getResources().getDrawable(R.drawable.ic_form_mode_form);
                        break;
                }
                appMenuProvider.addCustomMenuItem(menuItem);
            }
        }
    }

    public int getCurrentPage() {
        return viewPager.getCurrentPage();
    }

    public String getTitle() {
        // The page title is used when the index is in range and the title is not blank, otherwise
        // the control title. For example, with 2 pages and current page 3, the control title is
        // used.
        int currentPage = getCurrentPage();
        List<SnappiiPage> pages = control.getPages();

        String title = "";
        if (pages != null && currentPage < pages.size()) {
            title = pages.get(currentPage).getTitle();
        }

        if (StringUtils.isBlank(title)) {
            title = getControl().getTitle();
        }
        return title;
    }

    private void setKeyboardType() {
        // A framed form leaves the soft-input mode to its host.
        Control formControl = getControl();
        if ((formControl instanceof UniversalForm)
                && (((UniversalForm) formControl).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW)) {
            return;
        }

        int currentPage = viewPager.getCurrentPage();

        List<Control> controlsOnPage = null;
        // A control with no pages uses its own controls as page 0. A later page of such a control
        // finds no controls and gets ADJUST_RESIZE.
        if (!getControl().getPages().isEmpty()) {
            controlsOnPage = getControl().getPages().get(currentPage).getControls();
        } else if (currentPage == 0) {
            controlsOnPage = getControl().getControls();
        }


        // Frame or full-screen advanced lists and tables with cell controls pan instead of
        // resizing the window, so their layout keeps its height when the keyboard opens.
        boolean needSpan = false;
        if (controlsOnPage != null) {
            for (Control control : controlsOnPage) {
                if (control instanceof AdvancedList) {
                    ControlType controlType = control.getControlType();
                    if (controlType == ControlType.FRAME || controlType == ControlType.FULL_SCREEN) {
                        needSpan = true;
                        break;
                    }
                }
                if (control instanceof TableInput) {
                    TableInput tableInput = (TableInput) control;
                    if (tableInput.getCellControls() != null) {
                        needSpan = true;
                        break;
                    }
                }
            }
        }
        int softInputMode = needSpan ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        ((Activity) getContext()).getWindow().setSoftInputMode(softInputMode);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setChangeTitleListener(OnChangeTitleListener changeTitleListener) {
        this.changeTitleListener = changeTitleListener;
    }
    // endregion

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    // region InvalidateListener interface
    @Override
    public void invalidated(Object sender) {

        // Invalidation from a nested list or form goes to the parent when there is one. Only the
        // outermost form refreshes itself, through notifyInvalidated.
        notifyInvalidated(sender);
    }

    // endregion
    // region notify
    private void notifyInvalidated(final Object sender) {
        Log.i(TAG, "notifyInvalidated");
        if (invalidateListener != null) {
            invalidateListener.invalidated(sender);
        } else {
            refresh();
        }
    }

    public void reset(boolean initiatedByUser) {
        // Rebuilds the values from the datasource and defaults while keeping the same formValue
        // object. Views, managers and the radio manager keep pointing at it.
        Log.d(TAG, "reset");

        if (initiatedByUser) {
            Utils.hideKeyboard(getContext(), this);
        }

        // Recalculation and both managers are off while values are replaced, so no formula reacts
        // to the intermediate empty state.
        setNeedRecalculate(false);
        formulasManager.setEnabled(false);
        defaultValueFormulasManager.setEnabled(false);
        clearFilters();
        clearServerFilteredControls();


        // Keeps the old item unless the data source has a newer or different one.
        DatasourceItem changes = loadDataSourceChanges(itemForAutoFill);
        if (changes != null) {
            itemForAutoFill = changes;
        }
        // Cleared in place, not replaced, because the managers hold this same SFormValue.
        formValue.getValues().clear();
        FormLevelAutoFiller formLevelAutoFiller = new FormLevelAutoFiller();
        formLevelAutoFiller.setKey(formValue.getKey());
        List<SValue> formLevelAutoFillValues = formLevelAutoFiller.getAutoFillValues(control);
        formValue.addControlValues(formLevelAutoFillValues);

        // Only a reset the user asks for restores the initial snapshot. Datasource-driven resets
        // rebuild from the item alone.
        if (initiatedByUser && initialValues != null) {
            // Copies, so edits after this reset leave the snapshot as it was.
            for (SValue initialValue : initialValues) {
                formValue.addControlValue(initialValue.clone(initialValue.getControlId()));
            }
        }

        // Every control without a value gets one from the current item, so no attached view is
        // left without a value.
        createControlValues(itemForAutoFill);

        radioInputManager.updateValues();
        radioInputManager.updateGroupsValue();

        // A PdfViewer resets itself. Other views are rebound to the new values, with enabled set
        // from the view's enabled and visible state.
        for (SView sView : pagerAdapter.getAttachedViews()) {
            if (sView instanceof PdfViewer) {
                ((PdfViewer) sView).reset(initiatedByUser);
            } else {
                String id = sView.getControlId();
                SValue sValue = formValue.getValueByControlId(id);
                if (sValue != null) {
                    sValue.setEnabled(sView.isViewEnabled() && sView.isVisible());
                    sValue.setParentValue(formValue);
                    sView.setValue(sValue);
                }
            }
        }

        refresh();
        // Both managers are enabled and bound again, then recalculate everything from the rebuilt
        // values.
        defaultValueFormulasManager.setEnabled(true);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(FormView.this);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(FormView.this, FormView.this, FormView.this, FormView.this, FormView.this, FormView.this);
        setNeedRecalculate(true);
        defaultValueFormulasManager.recalculateAll();
        formulasManager.recalculateAll();
        refreshFormLayout();

        recalculateFilledPercentage();

        loadInputHistory();
        // PDF overlays on every page are redrawn with the reset values.
        syncPdfOverlays();

        // Cleared last, since the programmatic changes above can report user input.
        hasUserInput = false;
    }

    private void loadInputHistory() {
        // Views that keep input history and have it enabled get the stored suggestions for their
        // control id again.
        for (SView view : pagerAdapter.getAttachedViews()) {
            if ((view instanceof HasInputHistory)) {
                if (((HasInputHistory) view).isHistoryEnabled()) {
                    InputHistoryManager.setInputHistory(view.getControlId(), (HasInputHistory) view);
                }
            }
        }
    }

    @Override
    public void refresh() {
        refreshViews();
    }
    // endregion

    private DatasourceItem loadDataSourceChanges(final DatasourceItem oldItem) {
        // Fetches the item again, bypassing cached data. It returns it when there was none before,
        // when the primary key differs, or when its last update is later. For example, old key "7"
        // at t0 and new key "7" at t1 with t1 after t0 returns the new item. Otherwise, or on any
        // exception, it returns null.
        try {
            AutoFiller autoFiller = new AutoFiller(type);
            autoFiller.setKey(formValue.getKey());

            final DatasourceItem autoFillItem = autoFiller.forceUpdateData(true).getAutoFillItem(control, formValue);

            if (autoFillItem != null
                    && (oldItem == null
                    || !autoFillItem.getPrimaryKey().equals(oldItem.getPrimaryKey())
                    || autoFillItem.getSnappiiLastUpdate().after(oldItem.getSnappiiLastUpdate()))) {
                // The parent item link is carried over, so getDatasourceItemKeyForDatabase can
                // still fall back to the parent's key.
                if (oldItem != null) {
                    autoFillItem.setParentItem(oldItem.getParentItem());
                }
                return autoFillItem;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    // region InvalidateListener interface
    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }
    // endregion

    @Override
    public State getState() {
        // The StateBundle is saved into formValue first, so the page, scroll and child view states
        // travel with the value as well as in the returned State.
        saveFormState();

        State result = new State();

        result.hasUserInput = hasUserInput();
        result.formBehaviourConfig = getBehaviourConfig();
        result.parentControlId = parentControlId;
        result.formViewType = type;

        // Child states are keyed by control id. Only attached views that can serialize state are
        // included.
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view instanceof HasSerializableState) {
                result.nestedViewState.put(view.getControlId(), ((HasSerializableState) view).getState());
            }
        }

        return result;
    }

    public void saveFormState() {
        StateBundle stateBundle = new StateBundle();
        saveState(stateBundle);
        this.formValue.setStateBundle(stateBundle);
    }

    public FormBehaviourConfig getBehaviourConfig() {
        return behaviourConfig;
    }


    @Override
    public void saveState(StateBundle stateBundle) {

        // Page and scroll are stored under this form's controlId, so nested forms can share one
        // bundle without overwriting each other.
        int currentPageNumber = viewPager.getCurrentPage();
        stateBundle.setCurrentPage(controlId, currentPageNumber);
        stateBundle.setHasUserInput(controlId, hasUserInput());

        // Scroll is saved only when the current page view exists.
        FormLayout currentPage = viewPager.getPageView(currentPageNumber);
        if (currentPage != null) {
            int scrollY = currentPage.getFormScrollY();
            Log.d(TAG, "saveState scrollY: " + scrollY);
            stateBundle.setScrollY(controlId, scrollY);
        }


        List<SView> pageViews = pagerAdapter.getViewsOnPage(currentPageNumber);
        for (SView view : pageViews) {
            // Only the current page's views save state. A PdfViewer instead has its value copied
            // into formValue.
            if (view instanceof CanSaveState) {
                ((CanSaveState) view).saveState(stateBundle);
            } else if (view instanceof PdfViewer) {
                formValue.addControlValue(view.getValue());
            }
        }

        // Lazy views on the current page write their values into formValue. Completion is only
        // logged, so saveState may return before they finish.
        LazyViewsProcessor.process(pagerAdapter.getViewsOnPage(currentPageNumber), formValue, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Form saveState. LazyViews processing finished");
            }
        });
    }

    @Override
    public void restoreState(StateBundle stateBundle) {
        Log.d(TAG, "logging restoreState " + this);

        Runnable runnable;
        // With no saved state, a task scrolls the first page to the top. Otherwise the page is
        // selected now, hasUserInput is restored, and the scroll and child states are queued.
        if (stateBundle == null || stateBundle.isEmpty()) {
            runnable = new RestoreStateTask();
        } else {
            int currentPage = stateBundle.getCurrentPage(controlId);
            viewPager.setCurrentPage(currentPage);
            hasUserInput = stateBundle.getHasUserInput(controlId);
            runnable = new RestoreStateBundleTask(stateBundle);
        }
        afterPageCreatedTasks.add(runnable);
    }


    public void setBehaviourConfig(FormBehaviourConfig behaviourConfig) {
        this.behaviourConfig = behaviourConfig;
    }

    @Override
    public void loadState(Serializable state) {
        // Plain fields are restored at once. Child states wait in a LoadStateTask until the views
        // exist. Objects of other types are ignored.
        if (state instanceof State) {
            final State typedState = (State) state;
            hasUserInput = typedState.hasUserInput;
            parentControlId = typedState.parentControlId;
            type = typedState.formViewType;
            behaviourConfig = typedState.formBehaviourConfig;

            final HashMap<String, Serializable> nestedViewState = typedState.nestedViewState;
            afterPageCreatedTasks.add(new LoadStateTask(nestedViewState));
        }
    }

    private void setViewValue(SValue value) {
        // Sets the value on every attached view with that control id.
        for (SView view : pagerAdapter.getAttachedViews()) {
            if (value.getControlId().equals(view.getControlId())) {
                view.setValue(value);
            }
        }
    }

    /**
     * @param formResult process all navigation actions
     */
    public void onFormResult(FormResult formResult) {
        // Applies the value returned by a child form, chosen by the navigation action that opened
        // it. Each changed value goes into updatedValues, so the formulas run once at the end and
        // the form is marked as edited.
        FormManager.NavigationAction returnedAction = formResult.resultNavigationAction;
        SFormValue resultValue = formResult.resultValue;
        List<SValue> updatedValues = new ArrayList<>();

        if ((returnedAction == FormManager.NavigationAction.ENTER_TABLE_ADD_FORM
                || returnedAction == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM)) {
            // Table add and edit need both tableId and position. Position -1 appends the returned
            // row, and any other position replaces that row.
            if (formResult.tableId == null || formResult.position == null) {
                Log.e(TAG, "Empty arguments from table");
            } else {
                String tableId = formResult.tableId;
                int position = formResult.position;
                STableValueBase tableValue = (STableValueBase) formValue.getValueByControlId(tableId);
                if (tableValue != null) {
                    formResult.resultValue.setParentValue(formValue);
                    if (position == -1) {
                        tableValue.add(formResult.resultValue);
                    } else {
                        tableValue.set(position, formResult.resultValue);
                    }
                    updatedValues.add(tableValue);
                }
            }
        } else if (formResult.resultNavigationAction == FormManager.NavigationAction.ENTER_TABLE_SELECTION) {
            // A table-selection result must hold exactly one STableSelectionValue. Anything else
            // is only logged.
            if (resultValue.getValues().size() == 1 && resultValue.getValues().get(0) instanceof STableSelectionValue) {
                STableSelectionValue tsValue = (STableSelectionValue) resultValue.getValues().get(0);
                TableSelectionControl tsControl = (TableSelectionControl) SnappiiApplication.getConfig().getControlById(tsValue.getControlId());

                List<SFormValue> rows = tsValue.getRows();

                if (tsControl.getSelectionMode() == TableSelectionControl.SelectionMode.DATA_MAPPING) {
                    // Data mapping copies the fields of a single selected row into this form's
                    // values with the same ids. When no row or several rows are selected, nothing
                    // is copied.
                    if (rows.size() == 1) {
                        SFormValue valueForFill = rows.get(0);
                        for (SValue sValue : valueForFill.getValues()) {
                            if (formValue.containsValueForControl(sValue.getControlId())) {
                                formValue.addControlValue(sValue);
                                updatedValues.add(sValue);
                            }
                        }
                    }
                } else {
                    String tableId = tsControl.getTableInputId();
                    STableInputValue tableValue = (STableInputValue) formValue.getValueByControlId(tableId);
                    if (tableValue != null) {
                        AbstractTableInput tableInput = (AbstractTableInput) SnappiiApplication.getConfig().getControlById(tableId);
                        // The rows that earlier selections added are removed first, so the table
                        // reflects only the current selection.
                        tableValue.clearRowsFromTableSelection();
                        List<Integer> checkedHashCodes = tsValue.getItemsHashCodes();
                        // A template row with empty values for every FormInput of the table gives
                        // each copied row all columns. Selected values then overwrite the matching
                        // ones.
                        final SFormValue emptyTableRow = new SFormValue(tableId);
                        for (Control tableControl : tableInput.getControls()){
                            if (tableControl instanceof FormInput){
                                SValue emptyValue = SValueFactory.createControlValue(tableControl, null);
                                emptyTableRow.addControlValue(emptyValue);
                            }
                        }
                        for (int i = 0; i < rows.size(); ++i) {
                            SFormValue row = emptyTableRow.clone(tableId);
                            for (SValue sValue : rows.get(i).getValues()) {
                                row.addControlValue(sValue);
                            }
                            // The row's datasource item is copied and given the table's datasource
                            // id, so the row points at the table's source.
                            DatasourceItem rowItem = rows.get(i).getDatasourceItem();
                            if (rowItem != null) {
                                row.setDatasourceItem(rowItem.copy());
                                row.getDatasourceItem().setDataSourceId(tableInput.getDataSourceId());
                            }
                            // Hash codes are paired with rows by index, so the i-th code marks the
                            // i-th selected row.
                            tableValue.addRowFromTableSelection(row, checkedHashCodes.get(i));
                        }
                        // Calculated cells of every row are recomputed after the rows change.
                        TableUtils.fullRecalculateTableRows(tableValue, tableInput);
                        updatedValues.add(tableValue);
                    } else {
                        Log.e(TAG, "cannot find table value for table selection");
                    }
                }
            } else {
                Log.e(TAG, "Invalid value for table selectiobn result");
            }

        } else if ((returnedAction == FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT)) {
            if (formResult.parentControlId == null || StringUtils.isEmpty(formResult.parentControlId)) {
                Log.e(TAG, "Empty arguments from pdf editor");
            } else {
                String documentInputControlId = formResult.parentControlId;
                if (StringUtils.isNotEmpty(documentInputControlId)) {
                    SPdfFormValue returnedValue = (SPdfFormValue) resultValue.getValues().get(0);
                    // The edited PDF value is cloned under the document input's id before storing.
                    // The view receives the returned value itself.
                    formValue.addControlValue(returnedValue.clone(documentInputControlId));
                    setViewValue(returnedValue);
                    onUserInput();
                    updatedValues.add(returnedValue);
                }
            }
        } else if ((returnedAction == FormManager.NavigationAction.SELECT_ADDRESS_FROM_LIST)
                || (returnedAction == FormManager.NavigationAction.SELECT_CREDIT_CARD_FROM_LIST)) {
            if (formResult.tableId == null) {
                Log.e(TAG, "Empty arguments from input with list");
            } else {
                String controlId = formResult.tableId;
                // The list picker returns its choice under the input's id plus "_list". It is
                // copied into the form's address or card value.
                SValue resValue = resultValue.getValueByControlId(controlId + "_list");
                SValue initValue = formValue.getValueByControlId(controlId);
                if (initValue != null && resValue != null) {
                    if (returnedAction == FormManager.NavigationAction.SELECT_ADDRESS_FROM_LIST) {
                        ((SAddressInputValue) initValue).setAddress(((SAddressInputValue) resValue).getAddress());
                    } else {
                        ((SCardInputValue) initValue).setCreditCard(((SCardInputValue) resValue).getCreditCard());
                    }
                    updatedValues.add(initValue);
                }
            }
        } else if (returnedAction == FormManager.NavigationAction.ADD_CREDIT_CARD_FORM) {
            if (formResult.tableId == null){
                Log.e(TAG, "Empty arguments from card input");
            } else {
                String controlId = formResult.tableId;
                SCardInputValue cardValue = (SCardInputValue) formValue.getValueByControlId(controlId);
                if (cardValue != null) {
                    SCardInputValue.CreditCard creditCard = new SCardInputValue.CreditCard();
                    Config config = SnappiiApplication.getConfig();
                    CardInput cardInput = (CardInput) config.getControlById(controlId);
                    // Each returned value is matched against the card input's configured field
                    // ids. An address value that is not empty fills the billing address. The brand
                    // is worked out from the card number again after each value.
                    for (SValue value : resultValue.getValues()) {
                        if (value.getControlId().equals(cardInput.getCardNumberCtrlId())){
                            creditCard.setNumber(value.getTextValue());
                        } else if (value.getControlId().equals(cardInput.getExpMonthCtrlId())){
                            creditCard.setExpMonth(value.getTextValue());
                        } else if (value.getControlId().equals(cardInput.getExpYearCtrlId())) {
                            creditCard.setExpYear(value.getTextValue());
                        } else if (value.getControlId().equals(cardInput.getCvcCtrlId())) {
                            creditCard.setCvc(value.getTextValue());
                        } else if (value.getControlId().equals(cardInput.getCardholderNameCtrlId())) {
                            creditCard.setCardholderName(value.getTextValue());
                        } else if (value instanceof SAddressInputValue && !value.isEmpty()) {
                            SAddressInputValue.Address address = ((SAddressInputValue) value).getAddress();
                            creditCard.setAddressLine1(address.getLine1());
                            creditCard.setAddressLine2(address.getLine2());
                            creditCard.setAddressCity(address.getCity());
                            creditCard.setAddressState(address.getState());
                            creditCard.setAddressCountry(address.getCountry());
                            creditCard.setAddressZip(address.getZip());
                        }
                        CreditCardValidator cardValidator = new CreditCardValidator();
                        String cardBrand = cardValidator.getType(creditCard.getNumber());
                        creditCard.setBrand(cardBrand);
                    }
                    cardValue.setCreditCard(creditCard);
                    updatedValues.add(cardValue);
                }
            }
        }

        // A payment form that returns to its parent submits the parent, when the payment is
        // configured to do so and its parent id is this form.
        if (resultValue != null) {
            String resultValueControlId = resultValue.getControlId();
            Control resultValueControl = SnappiiApplication.getConfig().getControlById(resultValueControlId);
            if (resultValueControl instanceof PaymentControl) {
                PaymentControl paymentControl = (PaymentControl) resultValueControl;
                boolean isSubmitParentForm = paymentControl.isSubmitParentForm()
                        && resultValue.getParentControlId().equals(getControlId());
                if (isSubmitParentForm) {
                    formSubmit();
                }
            }
        }

        if (!updatedValues.isEmpty()) {
            // All updates go to the formulas manager in one batch, and the form is marked as
            // having user input.
            formulasManager.onValuesUpdated(updatedValues);
            onUserInput();
        }
    }

    public void performBehaviour() {
        // Queued tasks run in this order after page creation: submit, manual refresh, default
        // formulas, form result, initial snapshot. needLoad runs at once, before any page exists,
        // so drafts are in formValue when views are built.
        if (behaviourConfig != null) {
            if (behaviourConfig.needSubmitAfterLoad) {
                afterPageCreatedTasks.add(new FormSubmitTask());
            }

            if (behaviourConfig.needLoad) {
                loadFormDataFromDatabase();
            }

            if (behaviourConfig.needRefreshManualControls) {
                afterPageCreatedTasks.add(new RefreshViewsTask());
            }

            if (behaviourConfig.needCalcDefault) {
                afterPageCreatedTasks.add(new DefaultValueFormulasManagerTask());
            }

            if (behaviourConfig.needProcessResult) {
                afterPageCreatedTasks.add(new FormResultTask());
            }

            if (behaviourConfig.needSaveInitialState) {
                afterPageCreatedTasks.add(new SaveInitialStateTask());
            }
        }
    }

    public String getParentControlId() {
        return parentControlId;
    }


    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    private List<FormInput> getAllFormInputs() {
        // Reads the adapter's pages. Unlike getAllControls, containers are searched but not listed
        // themselves, and only FormInput controls are returned.
        List<SnappiiPage> pages = pagerAdapter.getAllPage();
        return getAllFormInputs(pages);
    }


    private List<FormInput> getAllFormInputs(List<SnappiiPage> pages) {
        List<FormInput> allControls = new ArrayList<>();

        for (SnappiiPage page : pages) {
            for (Control button : page.getControls()) {
                if (button instanceof ContainerControl) {
                    List<SnappiiPage> containerPages = button.getPages();
                    List<FormInput> containerControls = getAllFormInputs(containerPages);
                    allControls.addAll(containerControls);
                } else if (button instanceof FormInput) {
                    allControls.add((FormInput) button);
                }
            }
        }
        return allControls;
    }

    private void loadFormDataFromDatabase(Control control, SFormValue formValue) {
        // Loads the draft for this form id and datasource key. Only FormInput and PdfFormControl
        // values are applied. An SQL error is logged and loads nothing more.
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            String formId = control.getControlId();
            String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);
            SaveFormValueRecord saveFormValueRecord = helper.selectOne(formId, datasourceItemPrimaryKey);
            if (saveFormValueRecord != null) {
                List<SValue> values = saveFormValueRecord.getFormValue().getValues();
                for (SValue value : values) {
                    String controlId = value.getControlId();
                    Control button = SnappiiApplication.getConfig().getControlById(controlId);
                    if (button instanceof FormInput || button instanceof PdfFormControl) {
                        SValue oldValue = formValue.getValueByControlId(controlId);
                        // Loaded values keep the current enabled and visible flags, because those
                        // come from formulas and views, not from the saved data.
                        if (oldValue != null) {
                            value.setEnabled(oldValue.isEnabled());
                            value.setVisible(oldValue.isVisible());
                        }
                        formValue.addControlValue(value);
                    }
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
            return;
        } finally {
            helper.close();
        }
    }

    private String getDatasourceItemKeyForDatabase(SFormValue formValue) {
        // The item's own key is used, and an empty key falls back to the parent item's key. For
        // example, key "" with parent "42" gives "42". With no item the key is "".
        String result = "";
        if (formValue.getDatasourceItem() != null) {
            result = formValue.getDatasourceItem().getPrimaryKey();
            if (StringUtils.isEmpty(result)) {
                DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
                if (parentItem != null) {
                    result = parentItem.getPrimaryKey();
                }
            }
        }
        return result;
    }

    private void applyActivityResults(Collection<SBundle> values) {
        // Recalculation is on while results arrive and is put back afterwards. A nested form gets
        // the results through its own sendActivityResults, which queues them until its pages
        // exist.
        boolean oldNeedRecalculate = wantReceive();
        setNeedRecalculate(true);
        Log.d(TAG, "logging sendActivityResults()");

        List<SView> visibleViews = pagerAdapter.getAttachedViews();
        for (SView view : visibleViews) {
            if (view instanceof FormView) {
                FormView nestedForm = (FormView) view;
                nestedForm.sendActivityResults(values);
            } else {
                // Every bundle is offered to every waiting view, and each view decides whether a
                // bundle is meant for it.
                for (SBundle bundle : values) {
                    if (view instanceof WaitActivityResult) {
                        WaitActivityResult waitActivityResult = (WaitActivityResult) view;
                        prepareWaitActivity(waitActivityResult);
                        waitActivityResult.onActivityResult(bundle);
                    }
                }
            }
        }
        setNeedRecalculate(oldNeedRecalculate);
    }

    private void prepareWaitActivity(WaitActivityResult waitActivityResult) {
        // A contact picker behind a custom button is given the attached views before the result
        // arrives, so it can fill the fields bound to it.
        WaitActivityResult activityResult = null;
        if (waitActivityResult instanceof SCustomButtonView) {
            SCustomButtonView buttonView = (SCustomButtonView) waitActivityResult;
            activityResult = buttonView.getWaitActivityResult();
        }

        if (activityResult != null) {
            if (activityResult instanceof SelectContactListener) {
                SelectContactListener listener = (SelectContactListener) activityResult;
                listener.setViews(pagerAdapter.getAttachedViews());
            }
        }
    }


    public ValidationResult formValidate() {
        // Validates every FormInput on the adapter's pages against formValue.
        FormValidator formValidator = new FormValidator();
        return formValidator.validateForm(getAllFormInputs(), formValue);
    }

    private void showValidationError(final ValidationResult validationResult) {
        if (validationResult.getStatus() != 0) {
            // Moves to the faulty control when the result names one, otherwise to the page it
            // reports.
            final Runnable navigateToMistake = new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.isNotEmpty(validationResult.getControlId())) {
                        navigateToControl(validationResult.getControlId());
                    } else {
                        viewPager.setCurrentPage(validationResult.getPage());
                    }
                }

            };

            // With a message, navigation waits until the user presses OK. Without one, it is
            // posted so it runs after the current message.
            if (validationResult.getMessage() != null) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String message = Utils.getLocalString(validationResult.getMessage());
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                navigateToMistake.run();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            } else {
                post(navigateToMistake);
            }
        }
    }

    public void navigateToControl(String controlIdToOpen) {

        // Searches only the top-level controls of the adapter's pages. If the id is not found,
        // page 0 is used.
        int pageNum = 0;
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final List<Control> pageControls = pagerAdapter.getPage(i).getControls();
            for (Control control : pageControls) {
                if (control.getControlId().equals(controlIdToOpen)) {
                    pageNum = i;
                    break;
                }
            }
        }

        Runnable navigateToView = new NavigateToViewTask(controlIdToOpen, pageNum);

        List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(pageNum);
        // An unbuilt page has no views yet, so the scroll is queued until onPageCreated. Otherwise
        // it runs now.
        if (viewsOnPage.isEmpty()) {
            afterPageCreatedTasks.add(navigateToView);
        } else {
            navigateToView.run();
        }

        if (viewPager.getCurrentPage() != pageNum) {
            viewPager.setCurrentPage(pageNum);
        }

    }

    private void createEmptyValues(List<Control> formInputs) {
        // Values are marked empty and not default, so default formulas are allowed to fill them
        // again. Controls the factory gives no value for are skipped.
        for (Control control : formInputs) {
            SValue controlValue = SValueFactory.createControlValue(control, null);
            if (controlValue != null) {
                controlValue.setEmpty(true);
                controlValue.setDefault(false);
                formValue.addControlValue(controlValue);
            }
        }
    }

    private boolean isLoginOrSignUpAction(Control control) {
        // True only when offline and the UniversalForm has a submitLogin or submitSignUp action.
        boolean result = false;

        if (!Utils.isConnected()) {
            if (control instanceof UniversalForm) {
                for (FormAction action : ((UniversalForm) control).getActions()) {
                    if ("submitLogin".equals(action.getActionType()) || "submitSignUp".equals(action.getActionType())) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private void doAfterFormSubmit() {
        // History is saved before clearing, and the draft is deleted because the data has been
        // submitted.
        hasUserInput = false;
        boolean needClose = false;
        boolean needReset = false;
        boolean needClear = false;
        saveInputHistory();
        resetSavedData();
        // Item-set inputs close after submit unless a form setting below overrides that.
        if (control instanceof AbstractItemsSetInput) {
            needClose = true;
        }

        // For forms and PDF forms, ActionAfterSubmit alone decides, and it overrides the flag set
        // above. At most one of CLEAR, RESET or CLOSE is set.
        if (control instanceof UniversalForm || PdfFormControl.isPdfFormControl(control)) {
            UniversalForm formControl;
            if (control instanceof UniversalForm) {
                formControl = (UniversalForm) control;
            } else {
                formControl = PdfFormControl.getPdfControl(control);
            }

            if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLEAR) {
                needClear = true;
            } else {
                needClear = false;
            }

            if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.RESET) {
                needReset = true;
            } else {
                needReset = false;
            }

            if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLOSE) {
                needClose = true;
            } else {
                needClose = false;
            }
        }

        if (needClose) {
            // Closing after a PDF form submit returns false to the caller. Other forms return
            // true.
            final boolean successfulSubmission = !PdfFormControl.isPdfFormControl(control);
            goBack(successfulSubmission);
        } else if (needReset) {
            reset(false);
        } else if (needClear) {
            formClear(false);
        }
        // After a reset or clear the pager goes back to the first page.
        if (needReset || needClear) {
            viewPager.setCurrentPage(0);
        }
    }

    private void saveInputHistory() {
        // Only inputs with history enabled and non-blank, non-empty text are added to their
        // history.
        for (FormInput formInput : getAllFormInputs()) {
            if (formInput.isSaveInputHistory()) {
                SValue value = formValue.getValueByControlId(formInput.getControlId());
                if (!value.isEmpty() && StringUtils.isNotBlank(value.getTextValue())) {
                    InputHistoryManager.addToHistory(formInput.getControlId(), value.getTextValue());
                }
            }
        }
    }

    private boolean checkFreeFormSubmissionLimit(Control currentControl, List<FormAction> formActions) {
        // Logins and action lists without an "email" action are always allowed. With a free limit
        // configured, the counter resets when no period has started or when the "Month" or "Day"
        // period has ended. Any other rate keeps the counter forever.
        boolean allowed;

        if (currentControl instanceof LoginControl || !hasSubmitFormAction(formActions)) {
            allowed = true;
        } else {
            allowed = true;

            PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
            if (purchaseConfig != null && purchaseConfig.getMaxFreeSubmissions() != null) {
                AppPrefs appPrefs = PreferenceManager.getAppPrefs();
                int formSubmissionCount = appPrefs.getFormSubmissionCount();
                Date startPeriodDate = appPrefs.getFormSubmissionStartPeriod();

                String freeSubmissionRate = purchaseConfig.getFreeSubmissionRate();
                Calendar now = Calendar.getInstance();
                if (startPeriodDate == null) {
                    appPrefs.setFormSubmissionStartPeriod(now.getTime());
                    appPrefs.setFormSubmissionCount(0);
                    formSubmissionCount = 0;
                } else if (!"Ever".equals(freeSubmissionRate)) {
                    Calendar end = Calendar.getInstance();
                    end.setTime(startPeriodDate);
                    if ("Month".equals(freeSubmissionRate)) {
                        end.add(Calendar.MONTH, 1);
                    } else if ("Day".equals(freeSubmissionRate)) {
                        end.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    if (end.before(now)) {
                        appPrefs.setFormSubmissionStartPeriod(now.getTime());
                        appPrefs.setFormSubmissionCount(0);
                        formSubmissionCount = 0;
                    }
                }

                // For example, max 3 with count 2 raises the count to 3, reports that the free
                // submissions are used up, and allows. The next submission finds 3 and is allowed
                // only with a subscription. The counter is raised whenever the submission is
                // allowed.
                int maxFreeSubmissions = purchaseConfig.getMaxFreeSubmissions();
                if (formSubmissionCount < maxFreeSubmissions) {
                    formSubmissionCount++;
                    appPrefs.setFormSubmissionCount(formSubmissionCount);

                    if (formSubmissionCount == maxFreeSubmissions) {
                        UserActivitySender.sendFreeSubmissionsUsed(maxFreeSubmissions);
                    }
                } else {
                    allowed = PurchaseHelper.isSubscriptionPurchased();
                }
            }
        }
        return allowed;
    }

    private boolean hasSubmitFormAction(List<FormAction> formActions) {
        // Only actions of type "email" count. A null list counts as having none.
        return formActions == null ? false:FluentIterable.from(formActions).anyMatch(new Predicate<FormAction>() {
            @Override
            public boolean apply(FormAction input) {
                return input != null && "email".equals(input.getActionType());
            }
        });
    }

    private void showSubscriptionDialog() {
        // Posts an event carrying this control's id. A subscriber elsewhere shows the subscription
        // offer.
        EventBus.getDefault().post(new BusMessages.NeedSubscription(getControlId()));
    }

    @Override
    public void onUserInput() {
        hasUserInput = true;
    }

    public void setAppMenuProvider(AppMenuProvider appMenuProvider) {
        this.appMenuProvider = appMenuProvider;
    }

    // region ActivityLifecycleListener interface
    @Override
    public void onPause() {
        // Children pause first, and then this form stops listening for datasource and offline
        // changes until onResume.
        List<SView> attachedViews = pagerAdapter.getAttachedViews();
        for (SView view : attachedViews) {
            if (view instanceof ActivityLifecycleListener) {
                ((ActivityLifecycleListener) view).onPause();
            }
        }

        DataSourceManager.getInstance().unregisterInvalidateListener(this);
        OfflineModeManager.getInstance().unregisterStateChangedListener(this);
    }

    @Override
    public void onResume() {
        // Datasource listening is registered again at once. The children's resume waits for page
        // creation, and the offline listener is registered in every case.
        Runnable resumeProc = new ResumeTask();

        if (control != null) {
            initInvalidateWhenDataSourceChanged();
        }

        if (pageCreated) {
            resumeProc.run();
        } else {
            afterPageCreatedTasks.add(resumeProc);
        }

        OfflineModeManager.getInstance().registerStateChangedListener(this);
    }

    /**
     * The arguments are not used. Any change in a connected datasource resets the whole form,
     * which reloads its item and values.
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> datasourceItems) {

        // reset the form on the UI thread
        post(new Runnable() {
            @Override
            public void run() {
                FormView.this.reset(false);
            }
        });

    }
    // endregion

    private SView findViewByControlId(final String controlId) {
        // Returns the first attached view with the id, or null.
        Optional<SView> viewOptional = FluentIterable.from(pagerAdapter.getAttachedViews()).firstMatch(new Predicate<SView>() {
            @Override
            public boolean apply(SView input) {
                return input != null && controlId.equals(input.getControlId());
            }
        });

        return viewOptional.isPresent() ? viewOptional.get() : null;
    }

    @Override
    public void onDestroyView() {
        // Children are told first, then this form releases its own resources through destroy.
        List<SView> attachedViews = pagerAdapter.getAttachedViews();
        for (SView view : attachedViews) {
            if (view instanceof ViewLifecycleListener) {
                ((ViewLifecycleListener) view).onDestroyView();
            }
        }
        destroy();
    }

    @Override
    public void onOfflineStateChange() {
        // Applies the new offline state to every attached view.
        OfflineModeManager.getInstance().updateViewState(pagerAdapter.getAttachedViews());
    }

    /**
     * Delivers activity results that arrived before the first page existed.
     */
    private final class ActivityResultsTask implements Runnable {
        private final Collection<SBundle> values;

        ActivityResultsTask(Collection<SBundle> values) {
            this.values = values;
        }

        @Override
        public void run() {
            applyActivityResults(values);
        }
    }

    /**
     * Applies the page-specific part of a saved bundle once the page exists.
     */
    private final class RestoreStateBundleTask implements Runnable {
        final StateBundle stateBundle;

        RestoreStateBundleTask(StateBundle stateBundle) {
            this.stateBundle = stateBundle;
        }

        @Override
        public void run() {
            Log.d(TAG, "run " + this);
            final int scrollY = stateBundle.getScrollY(controlId);
            // Restores only when the pager shows the saved page.
            if (stateBundle.getCurrentPage(controlId) == viewPager.getCurrentPage()) {
                if (scrollY > 0) {
                    final FormLayout page = viewPager.getPageView(viewPager.getCurrentPage());
                    if (page != null) {
                        Log.d(TAG, "Scroll to " + scrollY);
                        // Scrolls now and again after a posted layout pass, since the first call
                        // can happen before the content's height is known. Then scrollY is zeroed
                        // and stored, so the scroll is restored only once.
                        page.scrollFormToY(scrollY);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                page.scrollFormToY(scrollY);
                            }
                        });
                        stateBundle.setScrollY(controlId, 0);
                        formValue.setStateBundle(stateBundle);
                    }
                }
                List<SView> pageViews = pagerAdapter.getViewsOnPage(stateBundle.getCurrentPage(controlId));
                // Child views restore from the same bundle. Nested FormViews are skipped here.
                for (SView view : pageViews) {
                    if (view instanceof CanSaveState) {
                        if (!(view instanceof FormView)) {
                            ((CanSaveState) view).restoreState(stateBundle);
                        }
                    }
                }
            }
        }
    }

    private final class RestoreStateTask implements Runnable {
        @Override
        public void run() {
            // Without saved state the current page starts at the top.
            final FormLayout page = viewPager.getPageView(viewPager.getCurrentPage());
            if (page != null) {
                page.scrollFormToY(0);
            }
        }
    }

    /**
     * Applies saved child states once their views are attached.
     */
    private final class LoadStateTask implements Runnable {
        final HashMap<String, Serializable> nestedViewState;

        LoadStateTask(HashMap<String, Serializable> nestedViewState) {
            this.nestedViewState = nestedViewState;
        }

        @Override
        public void run() {
            for (SView view : pagerAdapter.getAttachedViews()) {
                if ((view instanceof HasSerializableState) && nestedViewState.containsKey(view.getControlId())) {
                    ((HasSerializableState) view).loadState(nestedViewState.get(view.getControlId()));
                }
            }
            // Cleared after use, so a second run does not apply the states again.
            nestedViewState.clear();
        }
    }

    /**
     * Submits the form as soon as its page is built, when behaviourConfig asks for it.
     */
    private final class FormSubmitTask implements Runnable {
        @Override
        public void run() {
            formSubmit();
        }
    }

    /**
     * Refreshes the manually refreshed views, which automatic refreshes skip.
     */
    private final class RefreshViewsTask implements Runnable {
        @Override
        public void run() {
            refreshViews(manualRefreshedControlIds);
        }
    }

    /**
     * Runs the default-value formulas after page creation.
     */
    private final class DefaultValueFormulasManagerTask implements Runnable {
        @Override
        public void run() {
            defaultValueFormulasManager.recalculateAll();
        }
    }

    /**
     * Applies the child form's result and then rebinds the radio manager and views to the changed
     * values.
     */
    private final class FormResultTask implements Runnable {
        @Override
        public void run() {
            onFormResult(behaviourConfig.formResult);
            radioInputManager.updateValues();
            updateViews();
        }
    }

    /**
     * Takes the snapshot that reset(true) returns to.
     */
    private final class SaveInitialStateTask implements Runnable {
        @Override
        public void run() {
            saveInitialState();
        }
    }

    /**
     * Resumes the children once their views exist.
     */
    private final class ResumeTask implements Runnable {
        @Override
        public void run() {
            List<SView> attachedViews = pagerAdapter.getAttachedViews();
            for (SView view : attachedViews) {
                if (view instanceof ActivityLifecycleListener) {
                    ((ActivityLifecycleListener) view).onResume();
                }
            }
        }
    }

    /**
     * Scrolls a page to a named control.
     */
    private final class NavigateToViewTask implements Runnable {
        final String controlIdToOpen;
        final int pageNum;

        NavigateToViewTask(String controlIdToOpen, int pageNum) {
            this.controlIdToOpen = controlIdToOpen;
            this.pageNum = pageNum;
        }

        @Override
        public void run() {
            final List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(pageNum);
            for (SView sView : viewsOnPage) {
                if (sView.getControlId().equals(controlIdToOpen)) {
                    final FormLayout pageView = viewPager.getPageView(pageNum);
                    if (pageView != null) {
                        // Posted on the page view so that getTop is read after layout and gives
                        // the view's offset in the page.
                        pageView.post(new Runnable() {
                                          @Override
                                          public void run() {
                                              int top = ((View) sView).getTop();
                                              pageView.scrollFormToY(top);
                                          }
                                      }
                        );
                    } else {
                        Log.d(TAG, "NavigateToViewTask: FormLayout is null. pageNumber = " + pageNum);
                    }
                }
            }
        }
    }
}
