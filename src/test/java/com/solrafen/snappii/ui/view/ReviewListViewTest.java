/*
 * Tests for the review list on the community page: it shows the reviews and their average rating,
 * gives a signed-out user a message instead of the add-review form, and adds a review for a
 * signed-in user. community and send are static and package-visible, and SQuestionViewTest reuses
 * them. community opens the home tab's second page, turns the inner pager to the requested page
 * without animation and waits for the control. send waits for a dialog fragment by its tag and for
 * its view, fills the text field and clicks the button.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.TestUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.solrafen.snappii.StubServerRule;
import com.solrafen.snappii.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReviewListViewTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The community page of the first tab, with the multi-tab control on its page. */
    static View community(MainActivity activity, int multiTabPage, String controlId) throws Exception {
        showPage(showTab(activity, "tab_home"), 1);
        find(control(activity, "info_tabs"), ViewPager.class).setCurrentItem(multiTabPage, false);
        return waitFor(() -> control(activity, controlId));
    }

    /** Sends the dialog fragment's form: its text field and its button. */
    static void send(MainActivity activity, String tag, String text) throws Exception {
        DialogFragment dialog = waitFor(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag));
        View root = waitFor(dialog::getView);
        find(root, EditText.class).setText(text);
        find(root, Button.class).performClick();
    }

    @Test
    public void reviewsAndTheirAverageShowAndASignedInUserAddsOne() throws Exception {
        MainActivity activity = launch();
        View view = community(activity, 0, "review-list");
        ListView list = find(view, ListView.class);
        waitFor(() -> list.getCount() == 2);
        // The two reviews the stub server returns average to a rating of 4.
        assertEquals(4f, find(view, RatingBar.class).getRating(), 0.01);

        // nobody signed in: only a message
        view.findViewById(com.the_mobile_app_shop.load_one_app.R.id.btn_add_review).performClick();
        assertEquals("Please enter your e-mail and password.", dialogMessage());
        // A signed-out click shows a message dialog and adds no fragment with the add-review tag.
        assertNull(activity.getFragmentManager().findFragmentByTag("add_review_fragment"));
        // Dismissing the message keeps it from standing in for a later dialog.
        ShadowDialog.getLatestDialog().dismiss();

        signIn(activity, "demo@example.com", "demo1234");
        View signedIn = community(activity, 0, "review-list");
        signedIn.findViewById(com.the_mobile_app_shop.load_one_app.R.id.btn_add_review).performClick();
        // Text without a rating is refused with a toast and the fragment stays, so the same
        // fragment is looked up again and given a rating.
        send(activity, "add_review_fragment", "Lovely rolls");
        assertTrue(ShadowToast.showedToast("Please rate and write your review."));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("add_review_fragment");
        find(dialog.getView(), RatingBar.class).setRating(2);
        find(dialog.getView(), Button.class).performClick();
        ListView after = find(signedIn, ListView.class);
        waitFor(() -> after.getCount() == 3);
        // A third review rated 2 joins the two that average 4: (8 + 2) / 3 = 10/3 ≈ 3.33. A
        // tolerance of 0.5 also accepts a bar that shows a half step such as 3.5.
        assertEquals(10f / 3, find(signedIn, RatingBar.class).getRating(), 0.5);
    }
}
