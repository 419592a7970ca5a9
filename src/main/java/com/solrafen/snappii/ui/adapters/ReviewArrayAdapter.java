/*
 * Turns each review into a list row. It reuses or inflates the row layout and rounds the rating to
 * a whole number of stars, clamped to 0 to 5. It writes those stars as a five-character string and
 * passes author, text, date and that string to ResponseArrayAdapter.bindRow, which fills the row.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solrafen.snappii.ui.view.BusinessReviews;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.List;

/**
 * The reviews of a business: author, text, date and the rating as stars.
 */
public class ReviewArrayAdapter extends ArrayAdapter<BusinessReviews.Review> {
    private static final int MAX_STARS = 5;

    public ReviewArrayAdapter(Context context, List<BusinessReviews.Review> reviews) {
        super(context, R.layout.question_item_layout, reviews);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            // Inflated only when the list has no recycled row to hand over.
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.question_item_layout, parent, false);
        }
        BusinessReviews.Review review = getItem(position);
        // Example: a rating of 3.6 rounds to 4, while 7 clamps to 5 and -1 to 0. The loop below
        // therefore always writes exactly five characters.
        int stars = Math.max(0, Math.min(MAX_STARS, Math.round(review.getRating())));
        StringBuilder rating = new StringBuilder();
        for (int i = 0; i < MAX_STARS; i++) {
            // The first "stars" positions get a filled star and the rest an empty one, so 4 gives
            // four filled and one empty.
            rating.append(i < stars ? '\u2605' : '\u2606');
        }
        ResponseArrayAdapter.bindRow(rowView, position, review.getAuthor(), review.getText(), review.getDate(),
                rating.toString());
        return rowView;
    }
}
