/*
 * An AlertDialog whose content is inflated from a layout holding a list and a clear button. Every
 * constructor ends in the themed one, which inflates the layout, sets it as the dialog's view and
 * keeps both widgets so callers can fill the list and wire the button.
 */
package com.solrafen.snappii.ui.view.customListDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.the_mobile_app_shop.load_one_app.R;

public class CustomListDialog extends AlertDialog {

    private ListView options;
    private Button clearButton;

    public CustomListDialog(Context context) {
        // A theme id of 0 lets AlertDialog pick the default dialog theme from the context.
        this(context, 0);
    }

    public CustomListDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        this(context, 0);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    public CustomListDialog(Context context, int themeResId) {
        super(context, themeResId);


        // After super, getContext returns the dialog's theme-wrapped context, so the inflated
        // widgets take the dialog theme.
        Context themeContext = getContext();
        View view = LayoutInflater.from(themeContext).inflate(R.layout.alert_dialog_with_list, null);
        setView(view);

        options = (ListView) view.findViewById(R.id.listViewOptions);
        clearButton = (Button) view.findViewById(R.id.clearButton);
    }

    public ListView getListView() {
        return options;
    }

    public Button getClearButton() {
        return clearButton;
    }
}
