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

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog where the signed-in user answers a community question. After the server took the
 * answer, the callback runs (the responses reload).
 */
public class AddResponseFragment extends DialogFragment {
    private NewSnappiiRequestor requestor;
    private String questionId;
    private Runnable callback;

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(Utils.getLocalString("discResponseTitle", "Ask"));
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final EditText text = new EditText(getActivity());
        text.setHint(Utils.getLocalString("responseTextPlaceholder", "Your answer"));
        text.setMinLines(3);
        layout.addView(text);

        final Button send = new Button(getActivity());
        send.setText(Utils.getLocalString("sendButton", "Send"));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v.getContext(), v);
                String response = text.getText().toString().trim();
                if (StringUtils.isEmpty(response)) {
                    return;
                }
                send.setEnabled(false);
                requestor.addResponse(questionId, response,
                        SnappiiApplication.getInstance().getUserInfo().getName(), new AsyncHandler<String>() {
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
