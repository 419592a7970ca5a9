package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

/**
 * A dialog where the signed-in user writes a text and sends it to the server. After the server
 * took it, the dialog closes and the callback runs; on an error the user is told why and may send
 * again.
 */
public abstract class SendTextDialogFragment extends DialogFragment {
    protected NewSnappiiRequestor requestor;
    private Runnable callback;

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    protected abstract String title();

    protected abstract String hint();

    /** Adds the fields above the text, if any. */
    protected void addFields(LinearLayout layout) {
    }

    /** False, with the user told what is missing where the dialog says so, when nothing may be sent. */
    protected abstract boolean isComplete(String text);

    protected abstract void send(String text, AsyncHandler<String> handler);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(title());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        addFields(layout);

        final EditText text = new EditText(getActivity());
        text.setHint(hint());
        text.setMinLines(3);
        layout.addView(text);

        final Button send = new Button(getActivity());
        send.setText(Utils.getLocalString("sendButton", "Send"));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v.getContext(), v);
                String written = text.getText().toString().trim();
                if (!isComplete(written)) {
                    return;
                }
                send.setEnabled(false);
                send(written, new AsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        dismissAllowingStateLoss();
                        if (callback != null) {
                            callback.run();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        send.setEnabled(true);
                    }
                });
            }
        });
        layout.addView(send);
        return layout;
    }
}
