/*
 * Displays a calculated field's text and keeps an SValue in step with it. refresh acts only for
 * data source fields that have an aggregate function: it selects from the data source
 * asynchronously, reduces the records with aggregate, and showResult writes the text into the
 * value and the view and notifies the listener. setValue shows a value handed in from outside. The
 * value's enabled flag follows both the enabled and the visible state of the view.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Shows a calculated field's result (read only). For a data source field, refresh computes its
 * aggregate (sum, avg, min, max or count) over the records of the data source.
 */
public class DSCalculatedFieldView extends TextView implements SView<SValue>, Refreshable {

    private static final String TAG = DSCalculatedFieldView.class.getSimpleName();

    private final CalculatedField control;
    /**
     * DUMMY stands in for no listener, so calls need no null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SnappiiFrame frame;
    private SValue value;
    private boolean viewEnabled = true;

    public DSCalculatedFieldView(Context context, CalculatedField control) {
        super(context);
        this.control = control;
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(Color.BLACK);
    }

    public static DSCalculatedFieldView createView(Context context, CalculatedField control) {
        DSCalculatedFieldView view = new DSCalculatedFieldView(context, control);
        view.setFrame(control.getFrame());
        return view;
    }

    @Override
    public void refresh() {
        // Other fields keep whatever setValue gave them.
        if (!(control instanceof DSCalculatedField) || StringUtils.isBlank(((DSCalculatedField) control).getAggregateFunction())) {
            return;
        }
        final DSCalculatedField field = (DSCalculatedField) control;
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(field.getDataSourceId());
        DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                showResult(aggregate(field.getAggregateFunction(), field.getDataSourceField(), result));
            }

            @Override
            public void onError(Exception e) {
                // On failure the displayed text and the value stay as they were.
                Log.e(TAG, "Aggregate of " + field.getControlId() + " not calculated", e);
            }
        });
    }

    /**
     * The function name is matched case-insensitively after trimming; an unknown name falls
     * through to sum.
     */
    static String aggregate(String function, String fieldId, DataSourceSelectResult result) {
        String name = function.trim().toLowerCase();
        if (name.equals("count")) {
            // count counts every record, including ones whose field is missing or not numeric,
            // unlike the other functions.
            return String.valueOf(result.getItems().size());
        }
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal min = null;
        BigDecimal max = null;
        int count = 0;
        for (DatasourceItem item : result.getItems()) {
            String raw = item.getRawValues().get(fieldId);
            // Missing or non-numeric values are skipped and do not add to count.
            if (raw == null || !NumberUtils.isCreatable(raw.trim())) {
                continue;
            }
            BigDecimal number = new BigDecimal(raw.trim());
            sum = sum.add(number);
            // The first number seeds both min and max.
            min = min == null || number.compareTo(min) < 0 ? number : min;
            max = max == null || number.compareTo(max) > 0 ? number : max;
            count++;
        }
        BigDecimal answer;
        if (name.equals("avg") || name.equals("average")) {
            // The average keeps 10 decimal places, rounded half up: values 1, 2 and 2 give 5/3 =
            // 1.6666666667.
            answer = count == 0 ? BigDecimal.ZERO : sum.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP);
        } else if (name.equals("min")) {
            // With no numeric record, min, max and the average all show 0.
            answer = min == null ? BigDecimal.ZERO : min;
        } else if (name.equals("max")) {
            answer = max == null ? BigDecimal.ZERO : max;
        } else {
            answer = sum;
        }
        // Trailing zeros are removed and no exponent is used: a sum of 2.50 and 7.50 is 10.00,
        // shown as 10.
        return answer.stripTrailingZeros().toPlainString();
    }

    private void showResult(String text) {
        // The value is created lazily when setValue has not been called first.
        if (value == null) {
            value = new SValue(control.getControlId());
        }
        value.setTextValue(text);
        value.setEmpty(false);
        setText(text);
        // The listener is told only when it asks for changes.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // An empty or null value clears the text.
        setText(value == null || value.isEmpty() ? "" : value.getTextValue());
    }

    @Override
    public String getControlId() {
        return control.getControlId();
    }

    @Override
    public void setControlId(String controlId) {
        // The id is the control's.
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        // The value counts as enabled only while the view is both enabled and visible; setVisible
        // applies the same rule.
        viewEnabled = enabled;
        if (value != null) {
            value.setEnabled(enabled && isVisible());
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
        if (value != null) {
            value.setEnabled(visible && viewEnabled);
        }
    }
}
