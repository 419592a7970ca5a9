/*
 * Shows a header above a row with the card number, the card brand, a spinner and a select button.
 * createView pairs the view with a CardInputPresenter, and the button hands taps to that presenter
 * only while the view is enabled. Values pass through the presenter: getValue reads from it, and
 * setValue stores into it (putting an empty value in place of null) and then notifies the
 * SViewListener. init records the control id and frame, which emptyValue needs. The mode is only
 * stored and read here, except that setCardNumber clears the brand unless a card is selected.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCardInputValue;

/**
 * A payment card input: the header, the chosen card (masked number and brand) or a placeholder,
 * and a button that opens the saved cards or the add-card form. CardInputPresenter drives it.
 */
public class SCardInputView extends LinearLayout implements SView<SCardInputValue> {

    /**
     * Display states kept in mode; in this class only setCardNumber reads it.
     */
    public enum CardViewMode {
        NO_VALUE, VALUE_SELECTED, VALUE_LOADING
    }

    private final TextView header;
    private final TextView cardNumber;
    private final TextView cardBrand;
    private final ProgressBar progressBar;
    private final Button selectButton;
    private CardInputPresenter presenter;
    private CardViewMode mode = CardViewMode.NO_VALUE;
    /**
     * Starts as DUMMY so setValue can call wantReceive with no null check; setSViewListener also
     * turns null back into DUMMY.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private String controlId;
    private SnappiiFrame frame;
    /**
     * Gates button taps on top of the button's own enabled state.
     */
    private boolean viewEnabled = true;

    public SCardInputView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        header = new TextView(context);
        header.setTextColor(Color.WHITE);
        header.setPadding(12, 6, 12, 6);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Color.WHITE);
        cardNumber = new TextView(context);
        cardNumber.setTextColor(Color.BLACK);
        cardNumber.setPadding(12, 0, 12, 0);
        // Zero width with weight 1 lets the number take all the width left after the brand,
        // spinner and button.
        row.addView(cardNumber, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        cardBrand = new TextView(context);
        cardBrand.setTextColor(Color.DKGRAY);
        row.addView(cardBrand);
        progressBar = new ProgressBar(context);
        row.addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        selectButton = new Button(context);
        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // presenter must already be set, which createView ensures; the flag check keeps
                // taps from reaching it while the view is disabled.
                if (viewEnabled) {
                    presenter.listInputClick();
                }
            }
        });
        row.addView(selectButton);
        // Zero height with weight 1 makes the row fill the height left under the header.
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public static SCardInputView createView(Context context, CardInput control, NewSnappiiRequestor requestor) {
        SCardInputView view = new SCardInputView(context);
        // Only the presenter is set here; init is a separate step that records the control id and
        // frame.
        view.presenter = new CardInputPresenter(control, requestor);
        view.presenter.setView(view);
        return view;
    }

    public SCardInputView init(CardInput control) {
        controlId = control.getControlId();
        frame = control.getFrame();
        return this;
    }

    public SCardInputView setHeader(String text) {
        header.setText(text);
        return this;
    }

    public CardViewMode getMode() {
        return mode;
    }

    public void setMode(CardViewMode mode) {
        this.mode = mode;
    }

    public SCardInputView changeProgressbarVisibility(boolean visible) {
        // GONE takes the spinner out of the layout, so the number widens; INVISIBLE would keep its
        // space.
        progressBar.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    public SCardInputView setCardNumber(String number) {
        cardNumber.setText(number);
        // In NO_VALUE or VALUE_LOADING a new number also blanks any brand left from an earlier
        // card; in VALUE_SELECTED the brand stays. So set the mode before the number.
        if (mode != CardViewMode.VALUE_SELECTED) {
            cardBrand.setText("");
        }
        return this;
    }

    public SCardInputView setCardBrand(String brand) {
        cardBrand.setText(brand);
        return this;
    }

    public SCardInputView setSelectButtonName(String name) {
        selectButton.setText(name);
        return this;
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
    public SCardInputValue getValue() {
        return presenter.getValue();
    }

    /** A new card (chosen, added or the default one) goes to the presenter and then to the form. */
    @Override
    public void setValue(SCardInputValue value) {
        // Null becomes an empty value carrying this control id, so the presenter always receives a
        // non-null value.
        presenter.setValue(value != null ? value : emptyValue());
        // The listener is told only after the presenter holds the new value, so getValue inside
        // the callback already returns it.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    private SCardInputValue emptyValue() {
        // Uses the id from init or setControlId; before either it is null.
        SCardInputValue empty = new SCardInputValue(controlId);
        empty.setEmpty(true);
        return empty;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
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
        viewEnabled = enabled;
        // The button is disabled too, so it also looks disabled.
        selectButton.setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
