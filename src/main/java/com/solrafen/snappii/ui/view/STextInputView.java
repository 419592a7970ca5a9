/*
 * Builds an editable text field from a TextInput configuration, keeps an SValue in step with what
 * the user types, validates it and reports changes to an SViewListener. createView maps the
 * configured data type to an Android input type, a set of text watchers and a compound validation.
 * Once setValue has run, the watchers write each edit into the shared value field and call
 * postOnValueChanged, which debounces validation and notification when the listener wants updates.
 * Currency fields swap between a formatting watcher and a plain watcher on focus changes, and an
 * optional microphone button requests the audio permission before inserting recognised speech at
 * the cursor.
 */
package com.solrafen.snappii.ui.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.speechtotext.SpeechToTextDialogFragment;
import com.solrafen.snappii.ui.validation.CompoundValidation;
import com.solrafen.snappii.ui.validation.Validation;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;
import com.the_mobile_app_shop.load_one_app.R;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class STextInputView extends SEditTextView implements LazyView, SpeechToTextDialogFragment.SpeechListener, SCanBeCleared, SView<SValue> {
    private static final String TAG = STextInputView.class.getName();
    /**
     * Starts as SViewListener.DUMMY so postOnValueChanged and notifySViewListener can call it with
     * no null check before setSViewListener runs.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Used only to debounce change handling; removeCallbacksAndMessages(null) in
     * postOnValueChanged drops any run still pending.
     */
    private Handler handler = new Handler();

    /**
     * Null until setValue runs, and the text watchers ignore edits while it is null; after that
     * they change this object in place on every edit.
     */
    private SValue value;
    private DataType dataType;
    /**
     * Stays null when neither the data type nor a max value adds a rule, and then validate does
     * nothing and isValid keeps its starting true.
     */
    private Validation validation;

    /**
     * Set only for CURRENCY fields; the focus listener swaps it with textValueChangeListener.
     */
    protected CurrencyFormatter currencyFormatter;

    protected TextValueChangeListener textValueChangeListener;
    private SValue defaultValue;

    /**
     * Written only by validate and read by needRequiredState, so a failed check also puts the view
     * in its required state.
     */
    private boolean isValid = true;
    /**
     * Runs after the debounce delay, validating first so the listener is told of the change only
     * after the valid state and error display are up to date.
     */
    private Runnable onValueChangedRunnable = new Runnable() {
        @Override
        public void run() {
            validate();
            notifySViewListener();
        }
    };

    public STextInputView(Context context, String themeId) {
        super(context, themeId);
    }

    @Override
    public void getLazyValue(LazyValueCallback callback) {
        callback.onValueReceived(getValue());
    }

    /**
     * Applies placeholder, gravity, required flag and default value first, then builds the
     * input-type bits, watchers and validations, and sets the input type only after all of them
     * are settled.
     */
    public static SView createView(Context context, TextInput textInput) {
        STextInputView textView = new STextInputView(context, textInput.getInputThemeName());
        textView.setControlId(textInput.getControlId());
        if (StringUtils.isNotBlank(textInput.getPlaceHolder())) {
            textView.setHint(textInput.getPlaceHolder());
        }

        textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        textView.setRequired(textInput.isRequired());

        if (StringUtils.isNotBlank(textInput.getDefaultValue())) {
            SValue sValue = new SValue();
            sValue.setTextValue(textInput.getDefaultValue());
            textView.setDefaultValue(sValue);
        }

        DataType dataType = textInput.getDataType();
        textView.setDataType(dataType);
        CompoundValidation compoundValidation = new CompoundValidation();

        // TYPE_NULL is zero, so every branch below can OR its flags in; a data type matched by no
        // branch adds no class bits, leaving just the multi-line flag or nothing.
        int inputType = InputType.TYPE_NULL;
        if (textInput.isScrollable()) {
            textView.setAutoExtension(textInput.getAutoExtension());
            textView.setMaxHeight(textInput.getMaxHeight());
            textView.setMinHeight((int)textInput.getFrame().getHeight());
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            textView.setGravity(Gravity.TOP|Gravity.LEFT);
            // Scrollable fields scroll their own text, so the parent must not take the gesture
            // while the field has focus.
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // while focused, keep the parent from stealing the scroll gesture
                    view.getParent().requestDisallowInterceptTouchEvent(view.isFocused());
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            // Releases the parent at the end of each gesture so later touches
                            // outside the field can scroll the page again.
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Returning false lets the EditText still handle the touch for cursor
                    // placement and scrolling.
                    return false;
                }
            });
        }

        // NUMBER and CURRENCY share a numeric keyboard that allows a decimal point and a sign.
        if (DataType.NUMBER.equals(dataType) || DataType.CURRENCY.equals(dataType)) {
            inputType |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (DataType.WEB_SITE.equals(dataType)) {
            inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
            compoundValidation.add(ValidationsFactory.webAddress());
        } else if (DataType.PHONE.equals(dataType)) {
            inputType |= InputType.TYPE_CLASS_PHONE;
            compoundValidation.add(ValidationsFactory.phone());
        } else if (DataType.EMAIL.equals(dataType)) {
            inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            compoundValidation.add(ValidationsFactory.email());
        } else if (DataType.TEXT.equals(dataType) ) {
            inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if (DataType.PASSWORD.equals(dataType) ) {
            inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (DataType.CUSTOM.equals(dataType)) {
            inputType |= InputType.TYPE_CLASS_TEXT;
            Instructions instructions = textInput.getInstructions();
            // A regex rule is added only when the instructions exist and the regex is non-empty,
            // so a CUSTOM field without one is unchecked.
            if ( instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex()) ) {
                compoundValidation.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
            }
        }

        // The field starts unfocused, so currency text begins in formatted mode with
        // currencyFormatter attached; the focus, editor-action and back-key listeners drive the
        // switch between modes.
        if (DataType.CURRENCY.equals(dataType)) {
            textView.currencyFormatter = new CurrencyFormatter(textView);
            textView.textValueChangeListener = new TextValueChangeListener(textView);
            textView.addTextChangedListener(textView.currencyFormatter);
            textView.setOnFocusChangeListener(new CurrencyFocusChangeListener(textView));
            textView.setOnEditorActionListener(new EditorActionListener(textView));
            textView.setKeyPreImeListener(new CurrencyKeyPreImeListener(textView));
        } else if (DataType.PHONE.equals(dataType)) {
            textView.addTextChangedListener(new TextValueChangeListener(textView));
            // The value watcher is added before the formatting watcher and stores the text as
            // shown; setValue later strips it to digits through clearPhoneNumber.
            textView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        } else {
            textView.addTextChangedListener(new TextValueChangeListener(textView));
        }

        // Zero means no limit; the same number is a numeric maximum for NUMBER and CURRENCY but a
        // character count otherwise, so 10 caps a number field at 10 and a text field at 10
        // characters.
        if (textInput.getMaxValue() != 0) {
            if (dataType == DataType.NUMBER || dataType == DataType.CURRENCY) {
                compoundValidation.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(textInput.getMaxValue())));
            } else {
                compoundValidation.add(ValidationsFactory.maxChars(textInput.getMaxValue()));
            }
        }

        // Left null when no rule was added, which keeps validate a no-op instead of running an
        // empty compound check.
        if (!compoundValidation.isEmpty()) {
            textView.validation = compoundValidation;
        }

        textView.setInputType(inputType);
        Typeface typeface = StylingUtils.getTypeFaceOneOf(textInput.getCustomFontName());
        textView.setTypeface(typeface);
        textView.setFrame(textInput.getFrame());
        if (textInput.isShowSpeechToText()) {
            textView.addSpeechToTextButton();
        }
        return textView;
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

    /**
     * Inserted at index 0 of afterTextGroup, so the microphone sits before anything else already
     * in that group.
     */
    protected void addSpeechToTextButton() {
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.drawable.ic_mic_black_32dp);
        imageView.setClickable(true);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionAndStartRecord();
            }
        });
        afterTextGroup.addView(imageView, 0);
    }

    /**
     * Looks the control up in the app config by controlId and, only for PHONE inputs, removes
     * every non-digit, so "(555) 123-4567" becomes "5551234567".
     */
    private void clearPhoneNumber(SValue value) {
        Control control = SnappiiApplication.getConfig().getControlById(this.controlId);
        if ( control instanceof TextInput ) {
            TextInput input = (TextInput)control;
            DataType dataType = input.getDataType();
            if ( dataType == DataType.PHONE ) {
                String regex = "\\D";
                String textValue = value.getTextValue();
                textValue = textValue.replaceAll(regex,"");
                value.setTextValue(textValue);
            }
        }
    }

    /**
     * Stores the result of clone(getControlId()), not the caller's object. Because setText fires
     * the attached text watchers, this call also writes the displayed text back into the value and
     * schedules validation.
     */
    @Override
    public void setValue(SValue value) {
        this.value = value.clone(getControlId());
        clearPhoneNumber(this.value);
        if (this.value.isEmpty()) {
            setText("");
        } else if (DataType.CURRENCY.equals(getDataType())) {
            String text = Utils.convertBigDecimalToCurrency(this.value.getTextValue());
            setText(text);
        } else {
            setText(this.value.getTextValue());
        }
    }

    private void notifySViewListener() {
        sViewListener.onValueChanged(this);
    }

    /**
     * Status 0 means the value passed validation.
     */
    private void validate() {
        if (validation != null) {
            ValidationResult validationResult = validation.validate(getValue());
            // status 0 means the value passed validation
            isValid = validationResult.getStatus() == 0;
            InstructionsPresenter presenter = getInstructionsPresenter();
            if (presenter != null) {
                // The error is shown only for non-empty text, so an empty field is left to the
                // required-state handling instead of being marked as a format error.
                if (!isValid && getValue() != null && StringUtils.isNotEmpty(getValue().getTextValue())) {
                    presenter.showError();
                } else {
                    presenter.hideError();
                }
            }
            // Refreshes the view's state, which reads needRequiredState and so picks up the new
            // isValid.
            updateState();
        }
    }

    /**
     * True when the base rules call for it or when a validation exists and the last check failed.
     */
    @Override
    protected boolean needRequiredState() {
        return super.needRequiredState() || (validation != null && !isValid);
    }

    /**
     * Debounces change handling: typing three characters 200 ms apart cancels the first two runs,
     * and one validate-and-notify happens 700 ms after the last key. A listener that does not want
     * updates gets no notification, but validation still runs at once.
     */
    public void postOnValueChanged() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (sViewListener.wantReceive()) {
            handler.postDelayed(onValueChangedRunnable, 700L);
        } else {
            validate();
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String id) {
        controlId = id;
    }

    /**
     * Expects setValue to have run already; it marks the current value empty, and setValue then
     * shows empty text.
     */
    @Override
    public void clear() {
        SValue v = getValue();
        v.setEmpty(true);
        setValue(v);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    /**
     * The value counts as enabled only while the view is both enabled and visible; setVisible
     * applies the same rule from the other side.
     */
    @Override
    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
        if (value != null) {
            value.setEnabled(isEnabled && isVisible());
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
        if (value != null) {
            value.setEnabled(isVisible && isViewEnabled());
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * The context must be an RxPermissionDispatcherActivity. A permission missing from the
     * manifest shows a toast, a grant opens the speech dialog, and a denial shows the rationale
     * only when the system asks for one, otherwise nothing happens.
     */
    private void checkPermissionAndStartRecord() {
        RxPermissionDispatcher rxPermissionDispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());
        rxPermissionDispatcher.requestPermissionResultEach(Manifest.permission.RECORD_AUDIO)
                .subscribe(new Action1<PermissionResult>() {
                    @Override
                    public void call(PermissionResult permissionResult) {
                        if (!permissionResult.isContainsInManifest()) {
                            Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        } else if (permissionResult.isGranted()) {
                            startSpeechToText();
                        } else {
                            if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(),Manifest.permission.RECORD_AUDIO)) {
                                doShowRationale();
                            }
                        }
                    }
                });
    }

    /**
     * Passes this view as the SpeechListener, so the dialog reports back through onSuccess and
     * onError.
     */
    private void startSpeechToText() {
        String stopSpeechCaption = Utils.getLocalString("speechStopButton", "Stop");
        String titleSpeechCaption = Utils.getLocalString("speechTitle", "Say something");
        SpeechToTextDialogFragment speechToTextDialogFragment = SpeechToTextDialogFragment.newInstance(titleSpeechCaption, stopSpeechCaption, STextInputView.this);
        speechToTextDialogFragment.show(((Activity)getContext()).getFragmentManager(), speechToTextDialogFragment.getClass().getName());
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Microphone permission is needed for speech to text")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }

    /**
     * Inserts the recognised text at the cursor, then stores the whole resulting text as a
     * non-default value. setValue replaces the displayed text with that same string, and
     * postOnValueChanged runs validation and notification through the usual debounce.
     */
    @Override
    public void onSuccess(String text) {
        if (StringUtils.isNotBlank(text)) {
            int startPosition = editText.getSelectionStart();
            editText.getText().insert(startPosition, text);
            String newText = editText.getText().toString();

            SValue value = this.value != null ? this.value : new SValue(getControlId());
            value.setDefault(false);
            value.setTextValue(newText);
            value.setEmpty(StringUtils.isEmpty(newText));

            setValue(value);
            listener.onUserInput();
            postOnValueChanged();
        }
    }

    @Override
    public void onError(String error) {
        if (error != null) {
            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each helper listener holds the view only through a WeakReference, so registering it on the
     * view does not keep the view strongly referenced from the listener.
     */
    private static class CurrencyKeyPreImeListener implements SEditTextView.KeyPreImeListener {
        private final WeakReference<STextInputView> textViewRef;
        public CurrencyKeyPreImeListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onKeyPreIme(int keyCode, KeyEvent event) {
            // Back closes the keyboard before the IME sees it, so focus is cleared here to trigger
            // the switch back to formatted currency text.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                STextInputView textView = textViewRef.get();
                textView.clearFocus();
            }
        }
    }

    private static class EditorActionListener implements TextView.OnEditorActionListener {
        private final WeakReference<STextInputView> textViewRef;
        public EditorActionListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Enter, Back or the IME Done action each end editing: clearing focus starts the
            // currency reformat, and returning true consumes the event.
            if ((event != null &&  event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    || (actionId == EditorInfo.IME_ACTION_DONE)) {
                STextInputView textView = textViewRef.get();
                textView.clearFocus();
                Utils.hideKeyboard(textView.getContext(), textView);
                return true;
            }
            return false;
        }
    }

    private static class CurrencyFocusChangeListener implements View.OnFocusChangeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFocusChangeListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            STextInputView textView = textViewRef.get();
            if (hasFocus) {
                // The formatter is removed before setText and the plain watcher is added only
                // after it, so the reformatting setText reaches no watcher and neither changes the
                // value nor schedules validation.
                textView.removeTextChangedListener(textView.currencyFormatter);

                String noCurrencyData = Utils.getBigDecimalFromCurrency(textView.getText().toString());
                textView.setText(noCurrencyData);
                textView.addTextChangedListener(textView.textValueChangeListener);
            } else {
                // Mirror of the focus branch: the plain watcher is removed before the formatted
                // text is set, so that setText also reaches no watcher.
                textView.removeTextChangedListener(textView.textValueChangeListener);
                String currencyData = Utils.convertBigDecimalToCurrency(textView.getText().toString());
                textView.setText(currencyData);
                textView.addTextChangedListener(textView.currencyFormatter);
            }
        }
    }


    private static class TextValueChangeListener implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;
        public TextValueChangeListener(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Copies the raw text into the value, clears its default flag and sets the empty flag from
         * the text, then debounces change handling; edits made before setValue runs are not
         * recorded.
         */
        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            if (textView.getValue() != null) {
                textView.getValue().setDefault(false);

                String editableString = s.toString();

                textView.getValue().setTextValue(editableString);
                textView.getValue().setEmpty(StringUtils.isEmpty(editableString));

                textView.postOnValueChanged();
            }

        }
    }

    private static class CurrencyFormatter implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;
        public CurrencyFormatter(STextInputView textView) {
            textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Strips currency formatting before storing, so the value holds the bare number whichever
         * watcher is attached.
         */
        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            if (textView.getValue() != null) {
                textView.getValue().setDefault(false);

                String editableString = s.toString();
                editableString = Utils.getBigDecimalFromCurrency(editableString);

                textView.getValue().setTextValue(editableString);
                textView.getValue().setEmpty(StringUtils.isEmpty(editableString));

                textView.postOnValueChanged();
            }
        }
    }

}
