/*
 * Prepares every PDF-form value in a form submission before the form itself is sent. Local images
 * referenced in text fields or held by image fields are uploaded and swapped for their returned
 * URLs. A local template file is uploaded the same way. The field data is then posted to the PDF
 * endpoint, and the stored path is replaced with the URL the server returns. Share reports are
 * collected only for values whose control is a PdfFormControl. run() drives the whole pass and
 * turns any exception into a failed action result.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.submit.actionResult.ServerErrorActionResult;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class PreparePdfTask extends FormPrepareTask {

    public static final String TAG = PreparePdfTask.class.getSimpleName();
    /**
     * Set to true only after a PdfFormControl submission has been parsed. It is exposed through
     * hasReports().
     */
    boolean hasReports = false;
    boolean hasPreview = false;
    /**
     * Accumulates the reports from every qualifying PDF value in the form, not only the last one.
     */
    private List<SharedReport> reports = new ArrayList<>();
    private Config config;

    public PreparePdfTask(Config config, SFormValue formValue, UploadProgressListener progressListener, boolean hasPreview) {
        super(formValue, progressListener);
        this.hasPreview = hasPreview;
        this.config = config;
    }

    /**
     * Returns true as soon as any value is an SPdfFormValue and false for an empty list. Values
     * that are empty or have no path still count here, even though preparePdfFormValue skips them.
     */
    static boolean needPrepare(SFormValue formValue) {
        boolean needPrepare = false;
        List<SValue> values = formValue.getValues();
        for (SValue value : values) {
            if (value instanceof SPdfFormValue) {
                needPrepare = true;
                break;
            }
        }
        return needPrepare;
    }

    /**
     * Both failure paths mark the task unsuccessful. API exceptions keep the exception in a
     * ServerErrorActionResult so its error code can decide retry. Any other exception yields a
     * plain failed ActionResult.
     */
    @Override
    public void run() {
        try {
            preparePdfFormValue();
            setSuccessfullyFinished(true);
        } catch (SnappiiApiException sEx) {
            Log.e(TAG, sEx.getMessage(), sEx);
            setSuccessfullyFinished(false);
            ServerErrorActionResult result = new ServerErrorActionResult(sEx);
            result.setSuccess(false);
            setActionResult(result);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            setSuccessfullyFinished(false);
            ActionResult result = new ActionResult();
            result.setSuccess(false);
            setActionResult(result);
        }
    }

    @Override
    public boolean hasReports() {
        return hasReports;
    }

    @Override
    public List<SharedReport> getReports() {
        return reports;
    }

    /**
     * Processes values in list order, and the first failed upload or submit aborts the rest.
     * Values already handled keep their rewritten paths.
     */
    private void preparePdfFormValue() throws Exception {
        SFormValue formValue = getFormValue();
        List<SValue> values = formValue.getValues();
        for (SValue value : values) {
            if (value instanceof SPdfFormValue) {
                if (value.isEmpty() || StringUtils.isBlank(((SPdfFormValue) value).getPath())) {
                    continue;
                }
                // Text values may reference local images as %%path%%; those get uploaded and replaced
                Pattern replacementPattern = Pattern.compile("%%(.*?)%%");
                SPdfFormValue pdfFormValue = (SPdfFormValue) value;
                JsonArray dataArray = new JsonArray();
                String localUrl;
                String newUrl;
                for (PdfField pdfField : pdfFormValue.getPdfFormFields()) {
                    JsonElement element = pdfField.toJson();
                    if (pdfField.itemType == FieldType.STATIC_TEXT || pdfField.itemType == FieldType.TEXT ||
                            pdfField.itemType == FieldType.TEXT_IMAGE) {
                        String textValue = pdfField.value;
                        if (textValue != null) {
                            Matcher matcher = replacementPattern.matcher(textValue);
                            // Matcher.appendReplacement copies the text between matches and then
                            // the replacement. appendTail adds whatever follows the last match.
                            StringBuffer sb = new StringBuffer();
                            while (matcher.find()) {
                                localUrl = matcher.group(1);
                                newUrl = uploadIfNeeded(localUrl, pdfFormValue.getControlId(), ContentType.IMAGE);
                                // quoteReplacement stops a "$" or "\" in the returned URL from
                                // being read as a group reference.
                                matcher.appendReplacement(sb, Matcher.quoteReplacement(newUrl));
                            }
                            matcher.appendTail(sb);
                            pdfField.value = sb.toString();
                        }
                        // The JSON element was built before the rewrite, so its value is
                        // overwritten with the uploaded URLs.
                        element.getAsJsonObject().addProperty("value", pdfField.value);
                    } else {
                        // Field types that are neither text nor image kinds are added to the array
                        // exactly as toJson produced them.
                        if (pdfField.itemType == FieldType.SIGNATURE || pdfField.itemType == FieldType.IMAGE ||
                                pdfField.itemType == FieldType.MAP_IMAGE) {
                            element.getAsJsonObject().addProperty("predefined", false);
                            localUrl = pdfField.value;
                            if (localUrl != null && (localUrl.startsWith("file://") || localUrl.startsWith("/"))) {
                                newUrl = uploadIfNeeded(localUrl, pdfFormValue.getControlId(), ContentType.IMAGE);
                                pdfField.value = newUrl;
                            }
                            element.getAsJsonObject().addProperty("value", pdfField.value);
                        }
                    }
                    dataArray.add(element);
                }

                // Only a non-empty path that does not start with "http" is uploaded. A template
                // already on the server keeps its URL.
                if (needToUploadFile(pdfFormValue.getPath())) {
                    pdfFormValue.setPath(uploadIfNeeded(
                            pdfFormValue.getPath(), pdfFormValue.getControlId(), ContentType.PDF_REPORT));
                }

                String formId = pdfFormValue.getControlId();
                // When the control is not a PdfFormControl, the form id is sent as an empty
                // string.
                if (!(config.getControlById(pdfFormValue.getControlId()) instanceof PdfFormControl)) {
                    formId = "";
                }

                SyncCallResult response =
                        getRequestor().submitPdfForm(formId, pdfFormValue.getPath(), dataArray,
                                formValue.getDatasourceItem(), null);
                if (response.hasError()) {
                    // Rethrown so that run() records the failure and builds the action result.
                    throw response.exception;
                }
                String reportPath = JsonResponseParser.parseUrlFromPdfSubmitResult(response.validResponse);
                // Replaces the template path with the report URL the server produced.
                pdfFormValue.setPath(reportPath);
                if (config.getControlById(pdfFormValue.getControlId()) instanceof PdfFormControl) {
                    List<SharedReport> pdfFormReports =
                            JsonResponseParser.parseShareReportResponse(response.validResponse);
                    for (SharedReport report : pdfFormReports) {
                        report.formId = pdfFormValue.getControlId();
                    }
                    reports.addAll(pdfFormReports);
                    hasReports = true;
                }
            }
        }
    }

    /**
     * The "http" prefix covers "https" as well. A null or empty path returns false.
     */
    private boolean needToUploadFile(String path) {
        return StringUtils.isNotEmpty(path) && !path.startsWith("http");
    }
}
