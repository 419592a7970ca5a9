/*
 * Shows a business's reviews with an average rating and an add-review button. setValue stores the
 * business value and calls refreshReviewList, which runs loadReviews on a background task;
 * loadReviews fetches review pages for the business's first address and merges them, and the
 * result then fills the list adapter and rating bar on the main thread. The add button opens an
 * add-review dialog fragment only for a logged-in user, and the fragment's callback reloads the
 * list; otherwise a login prompt is shown.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.ReviewArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddReviewFragment;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessValue;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.ArrayList;

public class ReviewListView extends LinearLayout implements SView<SBusinessValue> {
	public static final String TAG = ReviewListView.class.getSimpleName();

	/**
	 * Reads the config control with id "review-list" and copies its control id and frame onto the
	 * view; the cast requires that control to be a ReviewListControl.
	 */
	public static SView createView(Context context, NewSnappiiRequestor requestor) {
		ReviewListView view = new ReviewListView(context);
		ReviewListControl reviewListControl = (ReviewListControl) SnappiiApplication.getConfig()
				.getControlById("review-list");
		view.setControlId(reviewListControl.getControlId());
		view.setFrame(reviewListControl.getFrame());
		view.setRequestor(requestor);
		return view;
	}

	ListView reviewListView;

	RatingBar averageRatingBar;

	TextView averageRatinglable;

	Button addReviewButton;

	private SnappiiFrame frame;

	private SBusinessValue value;

	private String controlId;

	private NewSnappiiRequestor requestor;


	public ReviewListView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.review_layout, this);
		reviewListView = (ListView) findViewById(R.id.review_list);
		// The layout's empty view shows while the list has no adapter or no rows.
		reviewListView.setEmptyView(findViewById(R.id.review_list_empty_view));

		averageRatingBar = (RatingBar) findViewById(R.id.review_avg_rating);
		averageRatinglable = (TextView) findViewById(R.id.review_avg_rating_txt);
		averageRatinglable.setText(Utils.getLocalString("reviewAvgRating", "Average rating:"));
		addReviewButton = (Button) findViewById(R.id.btn_add_review);
		addReviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
				// Both a null user and the EMPTY_USER sentinel count as not logged in.
				if (info == null || info == UserLoginInfo.EMPTY_USER) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder
							.setMessage(Utils.getLocalString("loginFieldsHeader"))
							.setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					final AddReviewFragment fragment = new AddReviewFragment();
					fragment.setRequestor(requestor);
					// The business comes from value, so setValue must have run before the button
					// is pressed.
					fragment.setBusiness(value.getBusiness());
					fragment.setCallback(new Runnable() {
						@Override
						public void run() {
							// Runs when the fragment invokes its callback and fetches every page
							// again from page 0.
							refreshReviewList();

						}

					});
					// The context is cast to Activity to reach its fragment manager, so this view
					// needs an Activity context.
					fragment.show(((Activity) getContext()).getFragmentManager(), "add_review_fragment");
				}

			}
		});
	}

	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	/**
	 * The listener is discarded, so this view never reports value changes.
	 */
	@Override
	public void setSViewListener(SViewListener sViewListener) {

	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
	}

	@Override
	public SBusinessValue getValue() {
		return value;
	}

	@Override
	public void setValue(SBusinessValue value) {
		this.value = value;
		// Each value set starts a fresh load of all review pages.
		refreshReviewList();

	}

	private void refreshReviewList() {
		// The pages are fetched off the main thread; the list is filled on it.
		final Business business = value.getBusiness();
		new AsyncTask<Void, Void, BusinessReviews>() {
			@Override
			protected BusinessReviews doInBackground(Void... params) {
				return loadReviews(business);
			}

			@Override
			protected void onPostExecute(BusinessReviews reviewsData) {
				// no reviews when the business has no address
				if (reviewsData == null) {
					return;
				}

				final ReviewArrayAdapter adapter = new ReviewArrayAdapter(getContext(), reviewsData.getReviews());

				// A new adapter replaces the whole list instead of appending to it.
				reviewListView.setAdapter(adapter);

				averageRatingBar.setRating((float) reviewsData.getAverageRating());
			}
		}.execute();
	}

	/**
	 * Returns null when the business has no addresses; on an exception it returns whatever was
	 * merged before the failure.
	 */
	public static BusinessReviews loadReviews(Business business) {
		BusinessReviews reviewsData = null;
		if (!business.getAddresses().isEmpty()) {
			try {
				// Only the first address's coordinates are used for the lookup.
				final Address address = (Address) business.getAddresses().get(0);
				boolean doLoad = false;
				int page = 0;
				reviewsData = new BusinessReviews();
				reviewsData.setReviews(new ArrayList<>());
				// load pages until all reviews are collected
				do {
					final String result = NewSnappiiRequestor.getSharedInstance().getReviews(business.getName(), address.getLatitude(),
							address.getLongitude(), page);
					final BusinessReviews reviewsInnerData = JsonResponseParser.parseReviews(result);

					// The average and total from the latest page overwrite those from earlier
					// pages.
					reviewsData.setAverageRating(reviewsInnerData.getAverageRating());
					reviewsData.setTotalReviews(reviewsInnerData.getTotalReviews());
					reviewsData.getReviews().addAll(reviewsInnerData.getReviews());
					page++;
					// Stops once the collected count reaches the reported total. With a total of
					// 25 and 10 reviews per page, pages 0, 1 and 2 are fetched, and then 25 > 25
					// is false.
					// An empty page also stops it, so a total above what the server holds ends too.
					doLoad = !reviewsInnerData.getReviews().isEmpty()
							&& reviewsData.getTotalReviews() > reviewsData.getReviews().size();
				} while (doLoad);

			} catch (Exception e) {
				Log.e(TAG, "on load", e);
			}
		}
		return reviewsData;
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String id) {
		this.controlId = id;
	}

	@Override
	public boolean isViewEnabled() {
		return this.isEnabled();
	}

	@Override
	public void setViewEnabled(boolean enabled) {
		this.setEnabled(enabled);

	}

	@Override
	public void setVisible(boolean visible) {
		ViewUtils.setVisible(this, visible);

	}

	public NewSnappiiRequestor getRequestor() {
		return requestor;
	}

	public void setRequestor(NewSnappiiRequestor requestor) {
		this.requestor = requestor;
	}
}
