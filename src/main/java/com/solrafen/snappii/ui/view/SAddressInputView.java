/*
 * Shows an address choice: a header, the chosen address or the placeholder, and a button that
 * opens the list of addresses through a list presenter for this control. Control id, frame,
 * placeholder and header come from the control when built. setValue never leaves the value null: a
 * null value is replaced by an empty one for this control, and the text shows the placeholder
 * until an address is set. Disabling the view disables the button, which is the only way to change
 * the address from here.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SAddressInputValue;

/**
 * An address input: the header, the chosen address (or the placeholder) and a button that opens
 * the signed-in user's addresses; the one tapped there comes back as the value (FormView.onFormResult).
 */
public class SAddressInputView extends LinearLayout implements SView<SAddressInputValue> {
    private final TextView address;
    private final Button listButton;
    /**
     * Shown whenever the value holds no address.
     */
    private final String placeholder;
    private String controlId;
    private SnappiiFrame frame;
    private SAddressInputValue value;
    private boolean viewEnabled = true;

    public SAddressInputView(Context context, AddressInput control) {
        super(context);
        setOrientation(VERTICAL);
        controlId = control.getControlId();
        frame = control.getFrame();
        placeholder = control.getPlaceholder();
        TextView header = new TextView(context);
        header.setText(control.getHeader());
        addView(header);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        address = new TextView(context);
        // Zero width with weight 1 gives the address text all the row width the button leaves.
        row.addView(address, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        listButton = new Button(context);
        listButton.setText(Utils.getLocalString("myAddressesButton"));
        // An empty anonymous subclass made for this control, shared by every click of the button.
        final BaseListPresenter<SAddressInputValue> presenter = new BaseListPresenter<SAddressInputValue>(control) {
        };
        listButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the address list with the select-address action; the chosen address
                // returns to the form as a result.
                presenter.showList(FormManager.NavigationAction.SELECT_ADDRESS_FROM_LIST);
            }
        });
        row.addView(listButton);
        // Zero height with weight 1 gives the row all the height left below the header.
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Starts with an empty value, so the placeholder shows and getValue does not return null.
        setValue(null);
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
    public SAddressInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(SAddressInputValue value) {
        // A null value is replaced by a new empty value for the current control id.
        this.value = value != null ? value : new SAddressInputValue(controlId);
        // The address is shown through its toString; with none the placeholder is shown.
        address.setText(this.value.getAddress() == null ? placeholder : this.value.getAddress().toString());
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
        // The value changes only as a form result, which the form handles itself.
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        // Disabling the button is what blocks choosing a new address; the current address stays
        // shown.
        listButton.setEnabled(enabled);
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
