/*
 * Builds, stores and reads back queued form-submission records. compileSubmitTask takes a snapshot
 * made of the form control serialized to JSON with its type tag, a Gson JSON of the current app
 * and user context, a clone of the entered values, and the form actions; saveFormToOutgoing then
 * writes that record through FormSubmitTaskHelper. getUniversalFormFromRecord reverses the control
 * serialization, using the stored type to pick the concrete class. Serializing and parsing both
 * use getObjectMapper, so the two sides always share the same Jackson settings. getFormAction
 * works out the actions a control should submit with, adding an email action where report sharing
 * requires one.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.gson.GsonBuilder;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.json.jackson.BooleanDeserializer;
import com.solrafen.snappii.submit.model.SubmitInfo;
import com.solrafen.snappii.values.SFormValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubmitUtils {

    public static final String TAG = SubmitUtils.class.getSimpleName();

    /**
     * A SQLException is logged and swallowed, so callers cannot tell whether the task was queued.
     * The helper is closed in either case.
     */
    public static void saveFormToOutgoing(Context context, FormSubmitTaskRecord task) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.add(task);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
    }

    /**
     * Both timestamps get the same instant, and the record starts unfinished. A null actions list
     * leaves the record's own action list unchanged, and otherwise the actions are appended to it.
     */
    public static FormSubmitTaskRecord compileSubmitTask(UniversalForm control, SFormValue formValue, List<FormAction> actions) {
        FormSubmitTaskRecord t = new FormSubmitTaskRecord();
        Date date = Calendar.getInstance().getTime();
        String submitInfoJson = submitInfoToJson();

        addUniversalFormToRecord(t, control);
        t.setSubmitInfo(submitInfoJson);

        t.setFinished(false);
        t.setCreatedAt(date);
        t.setLastUpdateAt(date);
        // The stored value is a clone keyed by the same control id, not the live formValue object
        // passed in.
        SFormValue clonedFormValue = formValue.clone(formValue.getControlId());
        t.setFormValue(clonedFormValue);
        if (actions != null) {
            t.getActions().getList().addAll(actions);
        }

        return t;
    }

    /**
     * If serialization fails, the JSON stays null and null is stored, while the control type is
     * still recorded.
     */
    public static void addUniversalFormToRecord(FormSubmitTaskRecord task, UniversalForm universalForm) {
        String json = null;
        try {
            json = getObjectMapper().writeValueAsString(universalForm);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "toJson: " + e.getMessage(), e);
        }

        FormSubmitTaskRecord.UniversalFormControlType formType = FormSubmitTaskRecord.UniversalFormControlType.getControlType(universalForm);
        task.setUniversalFormControl(json);
        task.setUniversalFormControlType(formType);
    }

    /**
     * Returns null when the JSON cannot be parsed into the class mapped from the stored type.
     */
    public static UniversalForm getUniversalFormFromRecord(FormSubmitTaskRecord task) {
        UniversalForm result = null;

        FormSubmitTaskRecord.UniversalFormControlType formType = task.getUniversalFormControlType();
        String json = task.getUniversalFormControl();

        Class<? extends UniversalForm> clazz = FormSubmitTaskRecord.UniversalFormControlType.getClazz(formType);

        try {
            result = getObjectMapper().readValue(json, clazz);
        } catch (IOException e) {
            Log.e(TAG, "fromJson: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * A fresh mapper is built on each call. Only fields are detected and getters and setters are
     * ignored, null fields are left out of the output, empty strings read as null objects, and
     * both Boolean and boolean go through BooleanDeserializer.
     */
    private static ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule("SnappiiForm", new Version(1, 0, 0, null, null, null));
        module.addDeserializer(Boolean.class, new BooleanDeserializer());
        module.addDeserializer(boolean.class, new BooleanDeserializer());
        mapper.registerModule(module);
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper;
    }

    /**
     * Collects the processor URL, app ids, user id, subscription flag, branch and version from the
     * global application state at the moment of the call. The version is 0 when no AppInfo is
     * loaded. An empty app state is left unset instead of being stored as an empty string.
     */
    public static String submitInfoToJson() {
        Config config = SnappiiApplication.getConfig();
        String url = SnappiiApplication.getInstance().getProcessorUrl();
        Integer appDbId = config.getAppDbId();
        String appId = config.getAppId();
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();
        boolean isSubscriber = PurchaseHelper.isSubscriptionPurchased();
        SnappiiAppModule module = SnappiiApplication.getInstance().getAppModule();
        AppInfo info = module.getAppInfo();
        int branch = module.getAppLoadRequest().getBranch();
        long version = info == null ? 0 : info.getVersion();
        String state = config.getAppState();

        SubmitInfo submitInfo = new SubmitInfo();
        submitInfo.setProcessorUrl(url);
        submitInfo.setAppDbId(appDbId);
        submitInfo.setAppId(appId);
        submitInfo.setUserId(userId);
        submitInfo.setSubscriber(isSubscriber);
        submitInfo.setAppVersion(version);
        submitInfo.setBranch(branch);
        if (state.length() > 0) {
            submitInfo.setAppState(state);
        }
        return new GsonBuilder().create().toJson(submitInfo);
    }

    public static SubmitInfo submitInfoFromJson(String submitInfoJson) {
        return new GsonBuilder().create().fromJson(submitInfoJson, SubmitInfo.class);
    }

    /**
     * Returns null when the control, after any PDF substitution, is not a UniversalForm.
     */
    public static List<FormAction> getFormAction(Control control) {
        List<FormAction> result = null;
        Control submittingControl = control;

        // A control that is not itself a UniversalForm but is a PDF form control is replaced by
        // the control that PdfFormControl.getPdfControl returns for it.
        if (!(submittingControl instanceof UniversalForm) && PdfFormControl.isPdfFormControl(submittingControl)) {
            submittingControl = PdfFormControl.getPdfControl(submittingControl);
        }
        if (submittingControl instanceof UniversalForm) {
            UniversalForm formControl = (UniversalForm) submittingControl;
            result = formControl.getActions();
            // Example: a non-PDF form with sharing enabled, actions [A] and no email action
            // returns [A, email stub]. A PDF form, or one that already has an email action, gets
            // no stub. The stub is added to the list returned by getActions.
            if (formControl.isEnableFormReportSharing() && formControl.getEmailAction() == null && !PdfFormControl.isPdfFormControl(formControl)) {
                FormAction emailActionStub = new FormAction();
                emailActionStub.setActionType("email");
                result.add(emailActionStub);
            }
        }
        return result;
    }
}
