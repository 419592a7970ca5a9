/*
 * Builds the task lists for submitting a form. createPrepareTasks gives the preparation tasks for
 * a form value. createSubmitTasks turns a stored FormSubmitTaskRecord into one FormSubmitTask per
 * configured action. Actions are sorted first, so login and sign-up actions come before all others
 * and submitByDatasource actions come before the rest. createTask then picks the task class from
 * the action type and throws on types it does not know. Both lists read the app Config from
 * SnappiiApplication.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.submit.model.SubmitInfo;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubmitTasksFactory {
    public static final String TAG = SubmitTasksFactory.class.getSimpleName();

    /**
     * Only static methods are offered, so the class cannot be instantiated.
     */
    private SubmitTasksFactory() { }

    public static List<FormSubmitTask> createSubmitTasks(boolean pendingQueriesAllowed, FormSubmitTaskRecord submitTaskRecord, UniversalForm formControl) {
        Actions actions = submitTaskRecord.getActions();
        List<FormAction> formActions = actions.getList();
        SFormValue formValue = submitTaskRecord.getFormValue();
        FormSubmitTaskRecord.UserChosenReportType userChosenReportType = submitTaskRecord.getUserChosenReportType();
        String submitInfoStr = submitTaskRecord.getSubmitInfo();
        // The submit info is stored as a JSON string in the record; it is parsed once here, and
        // the same object goes to every task created below.
        SubmitInfo submitInfo = SubmitUtils.submitInfoFromJson(submitInfoStr);

        // Sorts the list returned by actions.getList() in place. Collections.sort is stable, so
        // actions the comparator treats as equal keep their stored order. For example, [email,
        // submitByDatasource, submitLogin] becomes [submitLogin, submitByDatasource, email].
        Collections.sort(formActions, new ActionComparator());

        Config config = SnappiiApplication.getConfig();
        List<FormSubmitTask> formSubmitTasks = new ArrayList<>();
        // One task per action, in sorted order; an unsupported type throws from createTask, and
        // then no list is returned.
        for (FormAction formAction : formActions) {
            FormSubmitTask submitTask = createTask(config,formControl, formAction, formValue, userChosenReportType, submitInfo, pendingQueriesAllowed);
            formSubmitTasks.add(submitTask);
        }

        return formSubmitTasks;
    }

    public static List<FormPrepareTask> createPrepareTasks(UploadProgressListener uploadProgressListener, SFormValue formValue, Actions actions, boolean isPreview) {
        List<FormPrepareTask> formPrepareTasks = new ArrayList<>();

        Config config = SnappiiApplication.getConfig();

        // The rows of the chosen XLS files go into their data sources while the files are local.
        formPrepareTasks.add(new PrepareDataUploadTask(formValue, uploadProgressListener));
        if (needToUploadFiles(config, actions)) {
            PrepareUploadFilesTask filesPrepareTask = new PrepareUploadFilesTask(formValue, uploadProgressListener);
            formPrepareTasks.add(filesPrepareTask);
        }

        // The radio button step is always added. The PDF step goes last and is added only when
        // PreparePdfTask.needPrepare accepts the form value.
        PrepareRadioButtonTask radioButtonTask = new PrepareRadioButtonTask(formValue, uploadProgressListener);
        formPrepareTasks.add(radioButtonTask);

        if (PreparePdfTask.needPrepare(formValue)) {
            PreparePdfTask prepareTask = new PreparePdfTask(config, formValue, uploadProgressListener, isPreview);
            formPrepareTasks.add(prepareTask);
        }

        return formPrepareTasks;
    }

    public static FormSubmitTask createTask(Config config, UniversalForm formControl,
                                            FormAction action, SFormValue form, FormSubmitTaskRecord.UserChosenReportType userChosenReportType,
                                            SubmitInfo submitInfo, boolean pendingQueriesAllowed) {
        // The first matching branch wins. The data source check comes before serverRequest, so any
        // action for which isDataSourceAction() is true gets SendToDatasourceTask, whatever its
        // type string.
        FormSubmitTask submitTask = null;
        if ("submitLogin".equals(action.getActionType())) {
            submitTask = new SendToLoginTask(action, form, formControl, submitInfo);
        } else if ("submitSignUp".equals(action.getActionType())) {
            submitTask = new SendToSignupTask(action, form, formControl, submitInfo);
        } else if (action.getActionType().equals("email")) {
            submitTask = new SendToEmailTask(formControl, action, form, userChosenReportType, submitInfo);
        } else if (action.isDataSourceAction()) {
            submitTask = new SendToDatasourceTask(config, action, form, pendingQueriesAllowed);
        } else if (action.getActionType().equals("serverRequest")) {
            submitTask = new SendToServerTask(action, form, formControl);
        } else if (action.getActionType().equals("submitPayment")) {
            submitTask = new SendToPaymentTask(config, action, form);
        } else if (action.getActionType().equals("submitAddCard")) {
            submitTask = new AddStripeCardTask(config, action, form);
        } else if (action.getActionType().equals("submitEditCard")) {
            submitTask = new EditCardInStripeTask(config, action, form);
        }
        // No branch matched, so the caller gets a RuntimeException naming the type instead of a
        // null task.
        if (submitTask == null) {
            throw new RuntimeException("Unsupported action type: " + action.getActionType());
        }
        return submitTask;
    }

    /**
     * Returns true only when Utils.isConnected() is true and at least one action needs a server.
     * That means any non-data-source action, or a data source action whose data source exists in
     * config and is remote. Data source actions with an unknown id count as local. For example,
     * [local data source, email] gives true because of the email action, while an empty list or
     * all-local actions give false.
     */
    private static boolean needToUploadFiles(Config config, Actions actions) {
        boolean needToUploadFiles = false;
        if (Utils.isConnected()) {
            boolean onlyLocal = true;
            List<FormAction> formActions = actions.getList();
            for (FormAction action : formActions) {
                if (action.isDataSourceAction()) {
                    DataSource dataSource = config.getDataSourceById(action.getDataSourceId());
                    if (dataSource != null && dataSource.isRemote()) {
                        onlyLocal = false;
                        break;
                    }
                } else {
                    onlyLocal = false;
                    break;
                }
            }
            if (!onlyLocal) {
                needToUploadFiles = true;
            }
        }
        return needToUploadFiles;
    }

    /**
     * Orders actions in three tiers: submitLogin and submitSignUp first, then submitByDatasource,
     * then everything else; within a tier it returns 0. Both sides are classified the same way, so
     * the ordering stays consistent, as Collections.sort requires.
     */
    private static class ActionComparator implements Comparator<FormAction> {
        @Override
        public int compare(FormAction lhs, FormAction rhs) {
            boolean isLoginOrSignup1 = "submitLogin".equals(lhs.getActionType()) || "submitSignUp".equals(lhs.getActionType());
            boolean isLoginOrSignup2 = "submitLogin".equals(rhs.getActionType()) || "submitSignUp".equals(rhs.getActionType());
            boolean process = isLoginOrSignup1 || isLoginOrSignup2;
            boolean datasource1 = "submitByDatasource".equals(lhs.getActionType());
            boolean datasource2 = "submitByDatasource".equals(rhs.getActionType());
            if (process) {
                if (isLoginOrSignup1 == isLoginOrSignup2) {
                    // Do nothing, keep order
                    return 0;
                } else {
                    return isLoginOrSignup1 ? -1 : 1;
                }
            } else {
                if (datasource1 == datasource2) {
                    // Do nothing, keep order
                    return 0;
                } else {
                    return datasource1 ? -1 : 1;
                }
            }
        }
    }
}
