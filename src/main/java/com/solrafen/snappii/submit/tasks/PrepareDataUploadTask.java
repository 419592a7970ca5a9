/*
 * Handles each form value holding a locally chosen file for an XLS-type upload input. It opens the
 * workbook read-only and adds each row below the first sheet's header as a record to the input's
 * data source. With the overwrite add type, every row of that data source is removed first. The
 * first failed add, or any exception while reading, stops the whole task, and its message becomes
 * the result. Rows already added stay in the data source.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts the rows of each chosen XLS file of the form into its input's data source: the first row
 * names the data source fields, each cell is written as its field's type, and the values of the
 * input's formula fields go into every row. "overwrite" clears the data source first.
 */
class PrepareDataUploadTask extends FormPrepareTask {

    public PrepareDataUploadTask(SFormValue formValue, UploadProgressListener progressListener) {
        super(formValue, progressListener);
    }

    @Override
    public void run() {
        ActionResult result = new ActionResult();
        try {
            for (SValue value : getFormValue().getValues()) {
                // Skips values that are not data uploads, are empty, or have no path, and any path
                // starting with "http".
                if (!(value instanceof SDataUploadValue) || value.isEmpty() || ((SDataUploadValue) value).getPath() == null
                        || ((SDataUploadValue) value).getPath().startsWith("http")) {
                    continue; // nothing chosen, or already uploaded by an earlier try
                }
                Control control = SnappiiApplication.getConfig().getControlById(value.getControlId());
                // Only file inputs whose document type is XLS are read here; any other control's
                // value is passed over.
                if (control instanceof FileUploadInput
                        && ((FileUploadInput) control).getDocumentType() == FileUploadInput.DocumentType.XLS) {
                    upload((FileUploadInput) control, (SDataUploadValue) value);
                }
            }
            // Set only after every value was handled; an exception skips it and stops the loop,
            // leaving later files unread.
            result.setSuccess(true);
        } catch (Exception e) {
            result.setResult(e.getMessage());
        }
        setSuccessfullyFinished(result.isSuccess());
        setActionResult(result);
    }

    private static void upload(FileUploadInput input, SDataUploadValue value) throws Exception {
        int dataSourceId = input.getDatasourceId();
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        DataFormatter formatter = new DataFormatter();
        // Opened with no password and read-only; try-with-resources closes the workbook even when
        // an add throws.
        try (Workbook book = WorkbookFactory.create(new File(value.getPath()), null, true)) {
            Sheet sheet = book.getSheetAt(0);
            // The first physical row is the header, and its cell texts are matched as data source
            // field ids. An empty sheet gives a null header, so the row loop below adds nothing.
            Row header = sheet.getRow(sheet.getFirstRowNum());
            FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();
            // Removal happens before any row is read, so with overwrite a failure partway leaves
            // only the rows added so far.
            if (input.getAddType() == FileUploadInput.AddType.OVERWRITE) {
                RemoveDataQuery all = new RemoveDataQuery();
                all.setDataSourceId(dataSourceId);
                DataSourceManager.getInstance().remove(all, null);
            }
            // Starts one row below the header; getLastRowNum is inclusive, so the last row is
            // read.
            for (int r = sheet.getFirstRowNum() + 1; header != null && r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<String, String> record = new HashMap<>();
                // getLastCellNum is one past the header's last cell, so columns beyond the header
                // are ignored. A missing row in a gap yields an empty record.
                for (int c = 0; row != null && c < header.getLastCellNum(); c++) {
                    String fieldId = formatter.formatCellValue(header.getCell(c)).trim();
                    Cell cell = row.getCell(c);
                    // Keeps a cell only if its header text is a field of the data source. For
                    // example, a "Notes" column with no such field, or a blank cell, is left out.
                    if (cell != null && dataSource != null && dataSource.getFieldById(fieldId) != null) {
                        record.put(fieldId, text(cell, input.getDataTypeByFieldId(fieldId), formatter, evaluator));
                    }
                }
                // Rows that matched no field are skipped, so formula values are never added on
                // their own.
                if (record.isEmpty()) {
                    continue;
                }
                // The same formula values go into every row and replace a sheet column with the
                // same key; empty keys are ignored.
                for (Map.Entry<String, String> formula : value.getFormulasFields().entrySet()) {
                    if (StringUtils.isNotEmpty(formula.getKey())) {
                        record.put(formula.getKey(), formula.getValue());
                    }
                }
                DataSourceAddResult added = DataSourceManager.getInstance().add(dataSourceId, record);
                if (!added.isSuccess()) {
                    throw new Exception(added.getError());
                }
            }
        }
    }

    private static String text(Cell cell, DataType type, DataFormatter formatter, FormulaEvaluator evaluator) {
        // A formula cell is judged by its cached result type, so the branch choice does not
        // recompute the formula.
        CellType cellType = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        // Numeric cells bound to date or time fields are read as dates, because spreadsheets store
        // dates as numbers.
        if (cellType == CellType.NUMERIC && (type == DataType.DATE || type == DataType.TIME || type == DataType.DATETIME)) {
            return DateTimeUtils.formatDateToLocalString(cell.getDateCellValue(), type);
        } else if (cellType == CellType.NUMERIC && type == DataType.NUMBER) {
            // BigDecimal.valueOf uses the double's shortest text, and stripTrailingZeros with
            // toPlainString avoids exponent form: 1200.0 gives "1200", while 0.5 stays "0.5".
            return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        } else if (cellType == CellType.BOOLEAN) {
            return String.valueOf(cell.getBooleanCellValue());
        }
        // Any other case uses the text as the sheet shows it, with the evaluator working out
        // formula cells.
        return formatter.formatCellValue(cell, evaluator);
    }
}
