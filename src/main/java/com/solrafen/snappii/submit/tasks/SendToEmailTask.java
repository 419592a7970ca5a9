/*
 * Sends a form's value to the server as a submit-form request when the device is connected, and
 * counts it as successful only when the server's message is exactly "Success". The form value is
 * turned into JSON by a Gson instance that carries an SValueToJsonFactory built from the form
 * control. That JSON is combined with app and user fields from SubmitInfo into a
 * SubmitFormCommand, which runs synchronously. Reports in the response are stamped with the form's
 * control id and added to the list that getReports returns after run.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.json.factories.SValueToJsonFactory;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.SubmitFormCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.responses.SubmitFormResponse;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.actionResult.ServerErrorActionResult;
import com.solrafen.snappii.submit.model.SubmitInfo;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

class SendToEmailTask extends FormSubmitTask {

	public static final String TAG = SendToEmailTask.class.getSimpleName();

	private UniversalForm formControl;
	private SubmitInfo submitInfo;
	private FormSubmitTaskRecord.UserChosenReportType userChosenReportType;

	/**
	 * Reports are appended on each sendToEmail call and never cleared, so running the same task
	 * twice accumulates them.
	 */
	private List<SharedReport> reports = new ArrayList<>();

	public SendToEmailTask(UniversalForm formControl, FormAction action, SFormValue formValue, FormSubmitTaskRecord.UserChosenReportType userChosenReportType, SubmitInfo submitInfo) {
		super(action, formValue);
		this.userChosenReportType = userChosenReportType;
		this.submitInfo = submitInfo;
		this.formControl = formControl;
	}

	@Override
	public void run() {
		// When offline nothing is sent, and this method sets neither the finished flag nor the
		// action result.
		if (Utils.isConnected()) {
			ActionResult submResult = sendToEmail(getFormValue());
			setSuccessfullyFinished(submResult.isSuccess());
			setActionResult(submResult);
		}
	}

	private ActionResult sendToEmail(SFormValue formValue) {
		Log.d(TAG, "Send to email: " + formValue.toString());
		ActionResult result = new ActionResult();
		try {
			SubmitFormCommand command = createSubmitFormCommand(formValue);
			SubmitFormResponse response = SnappiiApiClient.getInstance().executeSync(command);
			String message = response.getMessage();
			// The comparison is exact and case-sensitive, so a null message or any other text
			// counts as failure even if reports came back.
			boolean success = (message != null) && "Success".equals(message);

			List<SharedReport> responseReports = response.getData();
			if (responseReports != null) {
				for (SharedReport responseReport : responseReports) {
					// Each returned report gets the submitted form's control id so it can be tied
					// back to this form.
					responseReport.formId = formValue.getControlId();
				}
				reports.addAll(responseReports);
			}

			result.setSuccess(success);
		} catch (SnappiiApiException sEx) {
			Log.e(TAG, sEx.getMessage(), sEx);
			// API errors replace the plain result with a ServerErrorActionResult, while any other
			// exception keeps the plain result and carries the exception message as its text.
			result = new ServerErrorActionResult(sEx);
			result.setSuccess(false);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			result.setSuccess(false);
			result.setResult(e.getMessage());
		}
		return result;
	}

	private String formValueToString(SFormValue formValue) throws Exception {
		SValueToJsonFactory factory = new SValueToJsonFactory(formControl);
		// A new Gson is built on every call, and its factory is built from formControl, so
		// serialization depends on the form this task was created with.
		return new GsonBuilder().registerTypeAdapterFactory(factory).create().toJson(formValue);
	}

	private SubmitFormCommand createSubmitFormCommand(SFormValue formValue) throws Exception {
		String data = formValueToString(formValue);

		String processorUrl = submitInfo.getProcessorUrl();
		Integer appDbId = submitInfo.getAppDbId();
		String appId = submitInfo.getAppId();
		int userId = submitInfo.getUserId();
		boolean subscriber = submitInfo.isSubscriber();
		long appVersion = submitInfo.getAppVersion();
		String formId = formValue.getControlId();
		String appState = submitInfo.getAppState();
		// The production flag is true only when the branch value equals 2, and false for every
		// other value.
		boolean production = 2 == submitInfo.getBranch();

		SubmitFormCommand command = new SubmitFormCommand.Builder(processorUrl)
				.setAppDbId(appDbId)
				.setAppId(appId)
				.setFormId(formId)
				.setSubscriber(subscriber)
				.setUserReportType(userChosenReportType)
				.setUserId(userId)
				.setData(data)
				.setAppVersion(appVersion)
				.setAppState(appState)
				.setProduction(production)
				.build();
		return command;
	}

	@Override
	public boolean hasReports() {
		// This is always true, so callers treat the task as producing reports even when the list
		// is empty.
		return true;
	}

	@Override
	public List<SharedReport> getReports() {
		return reports;
	}
}
