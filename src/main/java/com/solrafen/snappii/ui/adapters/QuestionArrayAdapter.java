/*
 * Lists community questions, each row showing the asker's name, the question text, the date and a
 * localized response count. Questions are kept in the adapter's own list rather than in
 * ArrayAdapter's storage. getCount and getItem are therefore overridden to read that list. It
 * changes only through addQuestions, which appends, and setQuestions, which replaces. Rows are
 * reused when offered, and every field and the alternating background are reset on each call.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.ArrayList;
import java.util.List;

public class QuestionArrayAdapter extends ArrayAdapter<CommunityQuestion> {
    private static final String TAG = QuestionArrayAdapter.class.getName();
    /**
     * Owned by the adapter and empty at first, so the list shows nothing until questions are set
     * or added. addAll copies the callers' elements in; their lists are not kept.
     */
    private final List<CommunityQuestion> values = new ArrayList<CommunityQuestion>();

    private final Context context;

    private Config config;

    public QuestionArrayAdapter(Context context) {
        super(context, R.layout.question_item_layout);
        this.context = context;

        this.config = SnappiiApplication.getConfig();
    }

    @Override
    public int getCount() {
        // Must read values, since the superclass storage stays empty.
        return values.size();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        AppTheme appTheme = SnappiiApplication.getAppTheme();

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.question_item_layout, parent, false);
        }

            // Set Alternate Row Background Color
            if (position %2  == 0) {
                // Set on every call because a reused row may come from a position of the other
                // parity.
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
            } else {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
            }

        // A failure while filling the row, such as a question whose getUser() returns null, is
        // logged. The row is then returned with only the fields already set.
        try {
            Typeface appTypeFace = StylingUtils.getAppTypeFace();

            CommunityQuestion communityQuestion = values.get(position);

            TextView txtUser = (TextView) rowView.findViewById(R.id.txt_question_item_user);
            txtUser.setText(communityQuestion.getUser().getName());
            int listHeaderColor = appTheme.getListHeaderColor();
            txtUser.setTextColor(listHeaderColor);
            txtUser.setTypeface(appTypeFace);

            TextView txtText = (TextView) rowView.findViewById(R.id.txt_question_item_text);
            txtText.setText(communityQuestion.getText());
            int listTextColor = appTheme.getListTextColor();
            txtText.setTextColor(listTextColor);
            txtText.setTypeface(appTypeFace);


            TextView txtDate = (TextView) rowView.findViewById(R.id.txt_question_item_date);
            txtDate.setText(communityQuestion.getDate());
            txtDate.setTextColor(listTextColor);
            txtDate.setTypeface(appTypeFace);


            TextView txtResp = (TextView) rowView.findViewById(R.id.txt_question_item_responses);
            // Shows the localized header, then ": ", then the total, so 5 responses read as
            // "<header>: 5".
            txtResp.setText(Utils.getLocalString("discussionResponsesHeader") + ": " + communityQuestion.getResponseTotal());
            txtResp.setTextColor(listTextColor);
            txtResp.setTypeface(appTypeFace);
        } catch (Exception e) {
            Log.e(TAG, "Error on questions getView", e);
        }

        return rowView;
    }

    @Override
    public CommunityQuestion getItem(int position) {
        // An out-of-range position throws IndexOutOfBoundsException, as with a plain list.
        return values.get(position);
    }

    public void addQuestions(List<CommunityQuestion> communityQuestions){
        values.addAll(communityQuestions);
        // Appends, then notifyDataSetChanged lets the attached list redraw with the added rows.
        this.notifyDataSetChanged();
    }

    public void setQuestions(List<CommunityQuestion> communityQuestions){
        values.clear();
        values.addAll(communityQuestions);
        // Replaces every question, then notifyDataSetInvalidated tells the attached list that the
        // old data is no longer valid.
        notifyDataSetInvalidated();
    }


}
