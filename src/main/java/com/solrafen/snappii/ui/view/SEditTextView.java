/*
 * Base for text inputs: an auto-complete edit text and a trailing view group in a horizontal
 * layout with a rounded, stroked background. A text watcher reports typing to the
 * UserInputListener and redraws the frame after every change. The stroke turns red while a
 * required field holds only whitespace, and the fill turns gray while disabled. Most setters
 * forward to the inner edit text. The height can follow the text when auto extension is on, stored
 * input history feeds the auto-complete list, and the instructions presenter is built on first use
 * from the TextInput found by controlId.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.adapters.InputHistoryItemAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.InputHistoryManager;

import java.util.List;

/**
 * A framed text field: the edit text, then a group of views after the text (e.g. a microphone).
 * The frame turns red while a required field is empty.
 */
public abstract class SEditTextView extends LinearLayout implements SCanBeChanged, HasInputHistory {

    private static final int NORMAL_STROKE = Color.GRAY;
    private static final int REQUIRED_STROKE = Color.RED;

    /**
     * Sees keys before the input method does; it cannot consume them, the default handling still
     * runs.
     */
    public interface KeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }

    protected SnappiiFrame frame;
    protected String controlId;
    protected EditText editText;
    protected ViewGroup afterTextGroup;
    protected UserInputListener listener;

    /**
     * One background whose stroke and fill updateState rewrites in place.
     */
    private final GradientDrawable background = new GradientDrawable();
    private KeyPreImeListener keyPreImeListener;
    private InstructionsPresenter instructionsPresenter;
    private boolean required;
    private boolean viewEnabled = true;
    private boolean historyEnabled;
    private boolean autoExtension;
    /**
     * MAX_VALUE means no max height was set.
     */
    private int maxHeight = Integer.MAX_VALUE;

    public SEditTextView(Context context, String inputThemeName) {
        super(context);
        setOrientation(HORIZONTAL);
        // The anonymous subclass routes pre-IME keys to the listener; the history methods cast
        // editText and rely on it being an AutoCompleteTextView.
        editText = new AutoCompleteTextView(context) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyPreImeListener != null) {
                    keyPreImeListener.onKeyPreIme(keyCode, event);
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextColor(Color.BLACK);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only typing counts as user input: text set from code arrives without focus.
                if (editText.hasFocus() && listener != null) {
                    listener.onUserInput();
                }
                // Runs after every change, including text set from code, so the required frame
                // always follows the text.
                updateState();
            }
        });
        // Zero width with weight 1 lets the text take all the width the trailing group leaves.
        addView(editText, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        afterTextGroup = new LinearLayout(context);
        addView(afterTextGroup, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        background.setCornerRadius(6 * getResources().getDisplayMetrics().density);
        setBackground(background);
        // Draws the first frame at the end of construction; required is still false, so the stroke
        // starts gray.
        updateState();
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    @Override
    public void setGravity(int gravity) {
        // The gravity goes to the edit text, not the layout. The null check covers calls made
        // before editText is assigned in the constructor.
        if (editText != null) {
            editText.setGravity(gravity);
        }
    }

    public void setRequired(boolean required) {
        this.required = required;
        updateState();
    }

    /** A multi-line field with auto extension grows with its text up to the max height. */
    public void setAutoExtension(boolean autoExtension) {
        this.autoExtension = autoExtension;
    }

    public void setMaxHeight(double maxHeight) {
        if (maxHeight > 0) {
            // Zero or negative values keep the earlier limit; fractions are cut off.
            this.maxHeight = (int) maxHeight;
        }
    }

    public void setMinHeight(int minHeight) {
        setMinimumHeight(minHeight);
        // Set on both the layout and the edit text so neither is measured below it.
        editText.setMinHeight(minHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With auto extension an exact height becomes an upper bound, so the field can be shorter
        // and grow with its text. Example: exact 300, maxHeight 200 and minimum 80 give AT_MOST
        // 200; with no max height the 300 itself is the bound; the minimum wins if larger.
        if (autoExtension && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(getMinimumHeight(), maxHeight == Integer.MAX_VALUE
                    ? MeasureSpec.getSize(heightMeasureSpec) : maxHeight), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    public void setTypeface(Typeface typeface) {
        if (typeface != null) {
            editText.setTypeface(typeface);
        }
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        editText.setOnEditorActionListener(l);
    }

    public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        editText.setOnFocusChangeListener(l);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        editText.setOnTouchListener(l);
    }

    /** True while the field must show it is required and not filled in. */
    protected boolean needRequiredState() {
        // Whitespace-only text counts as empty.
        return required && editText.getText().toString().trim().isEmpty();
    }

    /** Presents the instructions of the text input this view was made for. */
    protected InstructionsPresenter getInstructionsPresenter() {
        if (instructionsPresenter == null) {
            // Built once on the first call and reused; with no id or no matching TextInput it gets
            // null instructions.
            Control control = controlId == null ? null : SnappiiApplication.getConfig().getControlById(controlId);
            instructionsPresenter = new InstructionsPresenter(editText,
                    control instanceof TextInput ? ((TextInput) control).getInstructions() : null);
        }
        return instructionsPresenter;
    }

    /** Redraws the frame for the required and enabled state. */
    protected void updateState() {
        float density = getResources().getDisplayMetrics().density;
        // The stroke is one pixel per density unit, at least 1 px: density 2.75 gives 2 px.
        background.setStroke(Math.max(1, (int) density), needRequiredState() ? REQUIRED_STROKE : NORMAL_STROKE);
        background.setColor(viewEnabled ? Color.WHITE : Color.rgb(235, 235, 235));
        invalidate();
    }

    public boolean isViewEnabled() {
        return viewEnabled;
    }

    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        editText.setEnabled(enabled);
        // Children of the trailing group take the same enabled state.
        for (int i = 0; i < afterTextGroup.getChildCount(); i++) {
            afterTextGroup.getChildAt(i).setEnabled(enabled);
        }
        updateState();
    }

    @Override
    public boolean isHistoryEnabled() {
        return historyEnabled;
    }

    @Override
    public void setHistoryEnabled(boolean enabled) {
        historyEnabled = enabled;
        // Turning history off removes the adapter so no suggestions appear; the cast gives the
        // generic setAdapter a type for null.
        if (!enabled) {
            ((AutoCompleteTextView) editText).setAdapter((InputHistoryItemAdapter) null);
        }
    }

    @Override
    public void setInputHistory(List<String> history) {
        // History applies only while enabled, so call setHistoryEnabled(true) first; a null list
        // is ignored.
        if (historyEnabled && history != null) {
            AutoCompleteTextView autoComplete = (AutoCompleteTextView) editText;
            // Threshold 1 shows suggestions after the first typed character.
            autoComplete.setThreshold(1);
            InputHistoryItemAdapter adapter = new InputHistoryItemAdapter(getContext(), history);
            adapter.setOnRemoveItemListener(new InputHistoryItemAdapter.onRemoveItemListener() {
                @Override
                public void itemRemoved(InputHistoryItemAdapter caller, int itemNumber) {
                    // Removing an item deletes it from this control's stored history, then the
                    // manager sets this view's history again so the list reflects the change.
                    InputHistoryManager.removeFromHistory(controlId, caller.getItem(itemNumber));
                    InputHistoryManager.setInputHistory(controlId, SEditTextView.this);
                }
            });
            autoComplete.setAdapter(adapter);
        }
    }
}
