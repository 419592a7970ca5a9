/*
 * Tests for the question views: the single question on the community page with its responses, the
 * list of all questions with their response counts, and how response dates are read and shown.
 * community and send come from ReviewListViewTest. Page 1 of the inner pager holds the question
 * control, and the dialog fragment tagged question holds the answer form. Answering needs a
 * signed-in user; a signed-out tap gets the sign-in message instead.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.TestUtils.*;
import static com.solrafen.snappii.ui.view.ReviewListViewTest.community;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.ui.activities.MainActivity;
import com.the_mobile_app_shop.load_one_app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SQuestionViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void responsesShowAndASignedInUserAnswers() throws Exception {
        MainActivity activity = launch();
        // The seeded question arrives with one response.
        View view = community(activity, 1, "question");
        assertEquals("Which bread do you like best?", ((TextView) view.findViewById(R.id.question)).getText().toString());
        waitFor(() -> find(view, ListView.class).getCount() == 1);
        view.findViewById(R.id.button_question).performClick();
        assertEquals("Please enter your e-mail and password.", dialogMessage());

        signIn(activity, "demo@example.com", "demo1234");
        // The page is opened again after sign-in, and the answer is sent through that view.
        View signedIn = community(activity, 1, "question");
        signedIn.findViewById(R.id.button_question).performClick();
        ReviewListViewTest.send(activity, "question", "The seeded one");
        // After the answer is sent, the list reloads with two responses and a toast reports how
        // many were loaded.
        waitFor(() -> find(signedIn, ListView.class).getCount() == 2);
        assertTrue(ShadowToast.showedToast("2 items loaded."));
    }

    /** The questions list shows each question with its author and the count of its responses; a tapped one takes an answer. */
    @Test
    public void questionsListShowsTheirResponseCounts() throws Exception {
        MainActivity activity = launch();
        signIn(activity, "demo@example.com", "demo1234");
        control(activity, "questions_button").performClick();
        ListView list = waitFor(() -> control(activity, "questions"));
        waitFor(() -> list.getCount() == 2);
        // Rows are built straight from the adapter: row 1 is Bob's question with no responses, and
        // row 0 has one.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.txt_question_item_user)).getText().toString());
        assertEquals("Do you bake on Sundays?", ((TextView) row.findViewById(R.id.txt_question_item_text)).getText().toString());
        assertEquals("Responses: 0", ((TextView) row.findViewById(R.id.txt_question_item_responses)).getText().toString());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Responses: 1", ((TextView) row.findViewById(R.id.txt_question_item_responses)).getText().toString());

        // Tapping row 1 opens that question alone, and answering it gives it its first response.
        list.performItemClick(null, 1, 1);
        View question = waitFor(() -> control(activity, "question-item"));
        assertEquals("Do you bake on Sundays?", ((TextView) question.findViewById(R.id.question)).getText().toString());
        question.findViewById(R.id.button_question).performClick();
        ReviewListViewTest.send(activity, "question", "Every week");
        waitFor(() -> find(question, ListView.class).getCount() == 1);
    }

    /** Response dates come as English 12-hour GMT text; they show as local date-times in any locale. */
    @Test
    public void responseDatesAreReadInAnyLocale() throws Exception {
        Locale before = Locale.getDefault();
        // The Japanese locale is set before launch, so both parsing and formatting run under it,
        // and it is restored in finally.
        Locale.setDefault(Locale.JAPAN);
        try {
            MainActivity activity = launch();
            ListView list = find(community(activity, 1, "question"), ListView.class);
            waitFor(() -> list.getCount() == 1);
            // clear() zeroes the seconds and milliseconds, so the expected instant is exactly that
            // minute in GMT. Formatting it with the default-locale medium date and short time in
            // the local zone makes the check hold in any time zone.
            Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            sent.clear();
            sent.set(2026, Calendar.JANUARY, 11, 10, 0);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(sent.getTime()),
                    ((TextView) row.findViewById(R.id.txt_question_item_date)).getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }
}
