/*
 * Runs a stored form submission synchronously, in two phases. First, every prepare task from
 * SubmitTasksFactory runs in order, and the first one that fails ends the run with its result.
 * Then the submit tasks built for the form run in order. Subclasses supply preProcessSubmit, which
 * is called before any task, and updateProgress, which is called between the two phases.
 * getUploadProgressListener and isPendingQueriesAllowed are optional hooks that default to null
 * and false. The record is marked finished only when no submit task is left unfinished and
 * Utils.isConnected() is true.
 */
package com.solrafen.snappii.submit;

import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.tasks.FormPrepareTask;
import com.solrafen.snappii.submit.tasks.FormSubmitTask;
import com.solrafen.snappii.submit.tasks.SubmitTasksFactory;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFormSubmit {

    /**
     * Form definition passed to SubmitTasksFactory when the submit tasks are built; it is fixed at
     * construction.
     */
    private final UniversalForm universalForm;

    public AbstractFormSubmit(UniversalForm universalForm) {
        this.universalForm = universalForm;
    }

    /**
     * Calls preProcessSubmit and then execute on the calling thread; the returned list holds only
     * the non-null results of the tasks that ran.
     */
    public List<ActionResult> submit(FormSubmitTaskRecord submitTaskRecord) {
        preProcessSubmit(submitTaskRecord);
        return execute(submitTaskRecord);
    }

    protected List<ActionResult> execute(FormSubmitTaskRecord submitTaskRecord) {
        List<ActionResult> results = new ArrayList<>();
        List<SharedReport> reports = new ArrayList<>();

        // Prepare tasks receive the subclass's upload listener, which is null unless a subclass
        // overrides the hook.
        List<FormPrepareTask> formPrepareTasks = SubmitTasksFactory.createPrepareTasks(getUploadProgressListener(), submitTaskRecord.getFormValue(), submitTaskRecord.getActions(), false);
        for (FormPrepareTask formPrepareTask : formPrepareTasks) {
            formPrepareTask.run();
            if (formPrepareTask.isSuccessfullyFinished()) {
                if (formPrepareTask.hasReports()) {
                    reports.addAll(formPrepareTask.getReports());
                }
            } else {
                ActionResult actionResult = formPrepareTask.getResult();
                if (actionResult != null) {
                    results.add(actionResult);
                }
                // A failed prepare task stops everything: no submit task is built and the record
                // is not touched, so the list holds at most this one result.
                return results;
            }
        }

        // Reached only after every prepare task succeeded.
        updateProgress(submitTaskRecord);

        List<FormSubmitTask> formSubmitTasks = SubmitTasksFactory.createSubmitTasks(isPendingQueriesAllowed(), submitTaskRecord, universalForm);
        // An empty list while online marks the record finished at once and skips the loop. An
        // empty list while offline returns false, runs the loop over nothing and leaves the record
        // unfinished.
        boolean isFinished = markTaskFinishedIfListEmpty(formSubmitTasks, submitTaskRecord);
        if (!isFinished) {
            List<FormSubmitTask> completedActions = new ArrayList<>();

            for (FormSubmitTask formSubmitTask : formSubmitTasks) {
                formSubmitTask.run();
                ActionResult result = formSubmitTask.getResult();
                if (result != null) {
                    results.add(result);
                }
                if (formSubmitTask.isSuccessfullyFinished()) {
                    completedActions.add(formSubmitTask);
                    if (formSubmitTask.hasReports()) {
                        reports.addAll(formSubmitTask.getReports());
                    }
                } else if (result != null && result.failNextOnError()) {
                    break;
                }
            }

            // What remains are the failed tasks plus any skipped after a break, so the next check
            // marks the record finished only when every task succeeded.
            formSubmitTasks.removeAll(completedActions);

            markTaskFinishedIfListEmpty(formSubmitTasks, submitTaskRecord);

            return results;
        }

        return results;
    }


    /**
     * Returns true and sets the finished flag only for an empty list while connected; in every
     * other case the record is left unchanged.
     */
    private boolean markTaskFinishedIfListEmpty(List<FormSubmitTask> tasks, FormSubmitTaskRecord submitTaskRecord) {
        boolean finished = true;
        if (tasks.isEmpty() && Utils.isConnected()) {
            submitTaskRecord.setFinished(true);
        } else {
            finished = false;
        }
        return finished;
    }

    protected UploadProgressListener getUploadProgressListener() {
        return null;
    }

    public abstract void preProcessSubmit(FormSubmitTaskRecord submitTaskRecord);

    public abstract void updateProgress(FormSubmitTaskRecord submitTaskRecord);


    protected boolean isPendingQueriesAllowed() {
        return false;
    }

}
