package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.form.FormBehaviourConfig;
import com.solrafen.snappii.ui.view.form.FormResult;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one form of the app: the form named by the "controlId" argument, with the value the form
 * manager holds for it. It passes the activity's life, results and menu on to the FormView.
 */
public class FormFragment extends Fragment implements AppMenuProvider, ActivityResultBus.Listener {
    private static final String STATE_KEY = "formViewState";
    private static final int MENU_GROUP = 0x5f;
    private static final int SEND_ITEM_GROUP = 0x60;

    private FormView formView;
    private final List<CustomMenuItem> customMenuItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String controlId = args.getString("controlId");
        Control control = SnappiiApplication.getConfig().getControlById(controlId);
        SFormValue value = getFormValue(controlId);
        // A control without pages of its own that wraps a form (a tab, a button that opens a form)
        // shows that form; its value lives in the wrapper's value, so it keeps its state.
        if (control.getPages().isEmpty() && control.isControlContainer()) {
            control = control.getWrappedControl();
            value = getChildValue(value, control.getControlId());
        }

        formView = new FormView(getActivity());
        formView.init(control);
        // A record's add or edit form, opened by its list in that mode, saves by submitting (type 1);
        // a listed record's detail form, opened with the record alone, keeps no draft (type 2).
        if (value.getMode() != SFormValue.MODE_DEFAULT) {
            formView.setType(1);
        } else if (!value.getDatasourceItem().isEmpty()) {
            formView.setType(2);
        }
        formView.setAppMenuProvider(this);
        formView.setChangeTitleListener(new FormView.OnChangeTitleListener() {
            @Override
            public void onChangeTitle(Control control, int pageIndex, String barTitle) {
                setTitle(barTitle);
            }
        });
        formView.setNeedLoginListener(new FormView.NeedLoginListener() {
            @Override
            public void needLogin() {
                new LoginFragment().show(getFragmentManager(), "user_info_fragment");
            }
        });
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_KEY) != null) {
            formView.loadState(savedInstanceState.getSerializable(STATE_KEY));
        } else {
            formView.setBehaviourConfig(createBehaviourConfig(args, value));
        }
        formView.setValue(value);
        formView.performBehaviour();
        return formView;
    }

    /**
     * The form on top of the form manager's stack, when it is this one; else a new empty value.
     */
    protected SFormValue getFormValue(String controlId) {
        FormManager formManager = SnappiiApplication.getFormManager();
        SFormValue current = formManager == null ? null : formManager.getCurrentFormValue();
        if (current != null && controlId.equals(current.getControlId())) {
            return current;
        }
        return new SFormValue(controlId);
    }

    private static SFormValue getChildValue(SFormValue parent, String controlId) {
        SValue child = parent.getValueByControlId(controlId);
        if (!(child instanceof SFormValue)) {
            child = new SFormValue(controlId);
            child.setParentValue(parent);
            parent.addControlValue(child);
        }
        return (SFormValue) child;
    }

    /**
     * A form shown for the first time loads its draft and its default values; one shown again
     * (Back from a form it opened) keeps its state and takes that form's result.
     */
    private FormBehaviourConfig createBehaviourConfig(Bundle args, SFormValue value) {
        FormBehaviourConfig config = new FormBehaviourConfig();
        boolean firstShow = value.getStateBundle() == null;
        config.needLoad = firstShow;
        config.needCalcDefault = firstShow;
        config.needSaveInitialState = firstShow;
        config.needRefreshManualControls = !firstShow;
        FormManager.NavigationAction actionTo = (FormManager.NavigationAction) args.getSerializable("action_to");
        config.needSaveByBack = actionTo == FormManager.NavigationAction.ENTER_TABLE_ADD_FORM
                || actionTo == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM;

        Serializable resultValue = args.getSerializable("formResult");
        if (resultValue instanceof SFormValue) {
            FormResult result = new FormResult();
            result.resultNavigationAction = (FormManager.NavigationAction) args.getSerializable("action_from");
            result.resultValue = (SFormValue) resultValue;
            Bundle returned = args.getBundle("returned_start_arguments");
            if (returned != null) {
                result.tableId = returned.getString("table_id");
                result.position = returned.containsKey("position") ? returned.getInt("position") : null;
                result.parentControlId = returned.getString("parent_control_id");
            }
            config.formResult = result;
            config.needProcessResult = true;
        }
        return config;
    }

    private void setTitle(String title) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if (appModule != null) {
            appModule.getActionBarPresenter().setTitle(activity, title);
        } else {
            activity.setTitle(title);
        }
    }

    public FormView getFormView() {
        return formView;
    }

    /**
     * Back: a view of the form may take it; otherwise the form offers to save its data and
     * closes. Returns false when this is the first form of its tab and nothing closed.
     */
    public boolean onBackPressed() {
        if (formView.onBackButtonPressed()) {
            return true;
        }
        FormManager formManager = SnappiiApplication.getFormManager();
        if (formManager.isFirstFormForTab(formManager.getCurrentTab())) {
            return false;
        }
        // A table's row form saves its row on Back: formSave checks it and returns it to the table.
        Object action = getArguments().getSerializable("action_to");
        if (action == FormManager.NavigationAction.ENTER_TABLE_ADD_FORM || action == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM) {
            formView.formSave();
            return true;
        }
        formView.saveFormData(new Executor() {
            @Override
            public void execute() {
                formView.goBack(false);
            }
        }, true);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        formView.onResume();
        ActivityResultBus.getInstance().setListener(this);
    }

    @Override
    public void onPause() {
        ActivityResultBus.getInstance().setListener(null);
        formView.onPause();
        formView.saveFormState();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (formView != null) {
            outState.putSerializable(STATE_KEY, formView.getState());
        }
    }

    @Override
    public void onDestroyView() {
        formView.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onActivityResults(List<SBundle> results) {
        formView.sendActivityResults(results);
    }

    // region AppMenuProvider
    @Override
    public void clearAllCustomMenuItems() {
        customMenuItems.clear();
        invalidateMenu();
    }

    @Override
    public void addCustomMenuItem(CustomMenuItem item) {
        customMenuItems.add(item);
        invalidateMenu();
    }

    @Override
    public void addCustomMenuItems(List<CustomMenuItem> items) {
        customMenuItems.addAll(items);
        invalidateMenu();
    }

    private void invalidateMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        for (int i = 0; i < customMenuItems.size(); i++) {
            CustomMenuItem item = customMenuItems.get(i);
            MenuItem menuItem = menu.add(MENU_GROUP, i, Menu.NONE, item.title);
            if (item.icon != null) {
                menuItem.setIcon(item.icon);
            }
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (formView.getControl() != null && hasSendAction()) {
            String title = savesByFormSave() ? Utils.getLocalString("saveButton") : Utils.getLocalString("submitButton");
            menu.add(SEND_ITEM_GROUP, 0, Menu.NONE, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Where FormView.formSave acts on the form: a table's row, a table selection, a record's add or
     * edit form, a list's form, and a PDF form with nothing to send (formSave closes it).
     */
    private boolean savesByFormSave() {
        Control control = formView.getControl();
        return control instanceof AbstractTableInput || TableSelectionControl.isTableSelectionControl(control)
                || formView.getType() == 1 || control instanceof AdvancedControl || control instanceof AbstractListInput
                || (PdfFormControl.isPdfFormControl(control) && !hasActions());
    }

    private boolean hasSendAction() {
        return savesByFormSave() || hasActions();
    }

    private boolean hasActions() {
        List<FormAction> actions = SubmitUtils.getFormAction(formView.getControl());
        return actions != null && !actions.isEmpty();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == MENU_GROUP && item.getItemId() < customMenuItems.size()) {
            customMenuItems.get(item.getItemId()).action.run();
            return true;
        }
        if (item.getGroupId() == SEND_ITEM_GROUP) {
            if (savesByFormSave()) {
                formView.formSave();
            } else {
                formView.formSubmit();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    // endregion
}
