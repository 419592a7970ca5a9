/*
 * Fills question_item_layout rows with a community response's user name, text and date, reusing a
 * recycled row when one is passed in. The static bindRow does the binding for any caller in the
 * package. It colours alternate rows from the app theme and sets the text, visibility, colour and
 * typeface of the row's four TextViews, each paired with one of four strings.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.List;

/**
 * The answers to a community question: who, what and when, in the rows of the question list.
 */
public class ResponseArrayAdapter extends ArrayAdapter<CommunityResponse> {

    public ResponseArrayAdapter(Context context, List<CommunityResponse> responses) {
        super(context, R.layout.question_item_layout, responses);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.question_item_layout, parent, false);
        }
        CommunityResponse response = getItem(position);
        // A response with no user gets an empty header, which stays visible; only a null hides a
        // line.
        String user = response.getUser() == null ? "" : response.getUser().getName();
        // A null extra hides the fourth line, txt_question_item_responses.
        bindRow(rowView, position, user, response.getText(), response.getDate(), null);
        return rowView;
    }

    /**
     * Fills a question_item_layout row in the theme's list colours; a null extra hides the last line.
     */
    static void bindRow(View rowView, int position, String header, String text, String date, String extra) {
        AppTheme theme = SnappiiApplication.getAppTheme();
        Typeface typeface = StylingUtils.getAppTypeFace();
        // Even positions get the list background and odd ones the alternate colour, so rows 0, 2
        // and 4 share one colour.
        ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(position % 2 == 0
                ? theme.getListBackgroundColor() : theme.getListAltBackgroundColor()));
        // ids and texts are paired by index, so both arrays must keep the same order and length;
        // index 0 is the header, drawn in the header colour.
        int[] ids = {R.id.txt_question_item_user, R.id.txt_question_item_text,
                R.id.txt_question_item_date, R.id.txt_question_item_responses};
        String[] texts = {header, text, date, extra};
        for (int i = 0; i < ids.length; i++) {
            TextView view = (TextView) rowView.findViewById(ids[i]);
            view.setText(texts[i]);
            // Visibility is set on every bind, so a recycled row whose line was hidden shows that
            // line again when its new text is non-null.
            view.setVisibility(texts[i] == null ? View.GONE : View.VISIBLE);
            view.setTextColor(i == 0 ? theme.getListHeaderColor() : theme.getListTextColor());
            view.setTypeface(typeface);
        }
    }
}
