/*
 * Fills in the SendTextDialogFragment hooks for a business review. It places a five-star bar in
 * whole steps above the text and checks that both a rating and text are given. It then posts the
 * business name, rating, text and the signed-in user's name through the shared requestor.
 */
package com.solrafen.snappii.ui.fragments;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog where the signed-in user rates a business and writes a review. After the server took
 * it, the callback runs (the list reloads).
 */
public class AddReviewFragment extends SendTextDialogFragment {
    private Business business;
    private RatingBar rating;

    public void setBusiness(Business business) {
        this.business = business;
    }

    @Override
    protected String title() {
        return Utils.getLocalString("addReviewTitle", "Add review");
    }

    @Override
    protected String hint() {
        return Utils.getLocalString("reviewTextPlaceholder", "Your review");
    }

    @Override
    protected void addFields(LinearLayout layout) {
        // Built in addFields, so rating stays null until the dialog's view exists. isComplete and
        // send read it, and both run only from the send button, which is created after this.
        rating = new RatingBar(getActivity());
        rating.setNumStars(5);
        rating.setStepSize(1f);
        layout.addView(rating, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected boolean isComplete(String text) {
        // With step 1 the bar holds 0 to 5 whole stars, and 0 means no rating was chosen. The text
        // arrives already trimmed, so spaces alone count as empty.
        if (rating.getRating() < 1 || StringUtils.isEmpty(text)) {
            Toast.makeText(getActivity(), Utils.getLocalString("reviewEmptyMessage",
                    "Please rate and write your review."), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    protected void send(String text, AsyncHandler<String> handler) {
        // The rating goes out as the bar's whole-star value, for example 4.0 for four stars.
        requestor.addReview(business.getName(), rating.getRating(), text,
                SnappiiApplication.getInstance().getUserInfo().getName(), handler);
    }
}
