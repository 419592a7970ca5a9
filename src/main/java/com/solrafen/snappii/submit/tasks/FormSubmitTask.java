/*
 * Base of each submit or prepare step. A subclass's run does the work and records a finished flag
 * and an ActionResult through the setters; callers read them afterwards through
 * isSuccessfullyFinished and getResult. Each task has its own requestor for network calls.
 * hasReports and getReports give no reports unless a subclass overrides them.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;

import java.util.Collections;
import java.util.List;

/**
 * One step of a form submit: run() does the work and leaves whether it finished and its result.
 */
public abstract class FormSubmitTask {
    private final FormAction action;
    private final SFormValue formValue;
    /**
     * Created per task instance, so separate tasks never share a requestor.
     */
    private final NewSnappiiRequestor requestor = new NewSnappiiRequestor();
    private boolean successfullyFinished;
    /**
     * Null until run records a result.
     */
    private ActionResult actionResult;

    public FormSubmitTask(FormAction action, SFormValue formValue) {
        this.action = action;
        this.formValue = formValue;
    }

    public abstract void run();

    public FormAction getAction() {
        return action;
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public boolean isSuccessfullyFinished() {
        return successfullyFinished;
    }

    public void setSuccessfullyFinished(boolean successfullyFinished) {
        this.successfullyFinished = successfullyFinished;
    }

    public ActionResult getResult() {
        return actionResult;
    }

    public void setActionResult(ActionResult actionResult) {
        this.actionResult = actionResult;
    }

    public boolean hasReports() {
        return false;
    }

    public List<SharedReport> getReports() {
        return Collections.emptyList();
    }

    protected NewSnappiiRequestor getRequestor() {
        return requestor;
    }
}
