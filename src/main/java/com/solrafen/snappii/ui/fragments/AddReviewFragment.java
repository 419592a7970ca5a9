package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog where the signed-in user rates a business and writes a review. After the server took
 * it, the callback runs (the list reloads).
 */
public class AddReviewFragment extends DialogFragment {
    private NewSnappiiRequestor requestor;
    private Business business;
    private Runnable callback;

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(Utils.getLocalString("addReviewTitle", "Add review"));
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final RatingBar rating = new RatingBar(getActivity());
        rating.setNumStars(5);
        rating.setStepSize(1f);
        layout.addView(rating, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText text = new EditText(getActivity());
        text.setHint(Utils.getLocalString("reviewTextPlaceholder", "Your review"));
        text.setMinLines(3);
        layout.addView(text);

        final Button send = new Button(getActivity());
        send.setText(Utils.getLocalString("sendButton", "Send"));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v.getContext(), v);
                String review = text.getText().toString().trim();
                if (rating.getRating() < 1 || StringUtils.isEmpty(review)) {
                    Toast.makeText(getActivity(), Utils.getLocalString("reviewEmptyMessage",
                            "Please rate and write your review."), Toast.LENGTH_LONG).show();
                    return;
                }
                send.setEnabled(false);
                send(rating.getRating(), review, send);
            }
        });
        layout.addView(send);
        return layout;
    }

    private void send(float rating, String review, final Button send) {
        requestor.addReview(business.getName(), rating, review,
                SnappiiApplication.getInstance().getUserInfo().getName(),
                new AsyncHandler<String>() {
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
}
