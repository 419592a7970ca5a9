/*
 * Shows a community question and its responses, which are loaded through a requestor injected
 * after construction. The constructor inflates the layout, styles the question text with the app
 * typeface and theme color, wires the ask button and adds a hidden progress overlay over the
 * content. setValue stores a clone, shows the question text and calls loadResponses. loadResponses
 * shows the overlay, asks the requestor for the responses to the value's question id, rewrites
 * each response date from a GMT pattern into a local string, and renders them in a fresh adapter.
 * The ask button opens AddResponseFragment for a logged-in user, and its callback reloads the
 * responses; otherwise the button shows a message dialog.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.ui.adapters.ResponseArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddResponseFragment;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SResponseValue;
import com.the_mobile_app_shop.load_one_app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SQuestionView extends RelativeLayout implements SView<SResponseValue> {
    private static final String TAG = SQuestionView.class.getName();

    private Activity activity;
    private String controlId;
    private SnappiiFrame frame;
    private ListView listView;
    private TextView question;
    private View overlay;
    private SResponseValue value;
    private NewSnappiiRequestor requestor;

    /**
     * The context is cast to Activity, so any other context type throws ClassCastException here.
     */
    public SQuestionView(Context context, CommunityQuestionControl control) {
        super(context);
        activity = (Activity) context;
        controlId = control.getControlId();
        frame = control.getFrame();
        activity.getLayoutInflater().inflate(R.layout.question_layout, this, true);
        listView = (ListView) findViewById(R.id.list);
        question = (TextView) findViewById(R.id.question);
        final Typeface appTypeFace = StylingUtils.getAppTypeFace();
        question.setTypeface(appTypeFace);
        question.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());

        final SystemButton btnSend = (SystemButton) findViewById(R.id.button_question);
        btnSend.setText(Utils.getLocalString("discResponseTitle", "Ask"));
        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();

                // Both null and the EMPTY_USER sentinel, which is compared by reference, count as
                // not logged in.
                if (userInfo != null && userInfo != UserLoginInfo.EMPTY_USER) {
                    AddResponseFragment addResponseFragment = new AddResponseFragment();
                    // value is read at click time, so setValue must have run before the button is
                    // pressed.
                    addResponseFragment.setRequestor(requestor);
                    addResponseFragment.setQuestionId(value.getQuestionId());
                    // Reloads the list after a response is added so the new entry appears.
                    addResponseFragment.setCallback(new Runnable() {
                        @Override
                        public void run() {
                            loadResponses();
                        }
                    });
                    addResponseFragment.show(activity.getFragmentManager(), "question");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancelling only dismisses the dialog; no other
                                            // action follows.
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // Inflated unattached and then added last with MATCH_PARENT, so RelativeLayout draws it
        // above the question layout's children and it fills the whole view.
        overlay = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(View.GONE);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SResponseValue getValue() {
        return value;
    }

    @Override
    public void setValue(SResponseValue value) {
        // The clone is keyed to this view's id. loadResponses then uses the requestor, which
        // createView sets right after construction.
        this.value = value.clone(controlId);
        question.setText(value.getTextValue());
        loadResponses();
    }

    private void loadResponses() {
        // Each outcome below, whether success, error or a synchronous exception, hides the overlay
        // again.
        showOverlay();

        try {
            requestor.getResponses(value.getQuestionId(), new BaseAsyncHandler<List<CommunityResponse>>() {
                @Override
                public void onSuccess(List<CommunityResponse> result) {
                    // The pattern reads month/day/year with a 12-hour clock and an AM/PM marker.
                    // US locale keeps the marker in English, and GMT fixes the zone of the
                    // incoming text.
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    for (CommunityResponse communityResponse : result) {
                        try {
                            Date questionDateTime = formatter.parse(communityResponse.getDate());
                            communityResponse.setDate(DateTimeUtils.formatDateToLocalString(questionDateTime, DataType.DATETIME));
                        } catch (ParseException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    renderList(result);
                    goneOverlay();
                }

                @Override
                public void onError(Exception e) {
                    goneOverlay();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            goneOverlay();
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // do nothing
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    protected void renderList(List<CommunityResponse> value) {
        // Example: four responses toast "4 items loaded." Each call sets a new adapter, which
        // replaces the previous list rather than appending to it.
        Toast.makeText(getContext(), value.size() + " items loaded.", Toast.LENGTH_LONG).show();
        ResponseArrayAdapter adapter = new ResponseArrayAdapter(getContext(), value);
        listView.setAdapter(adapter);
    }

    /**
     * Sets the requestor that loadResponses and the ask button depend on; a view built with the
     * bare constructor has none.
     */
    public static SView createView(final Context context, final CommunityQuestionControl control, final NewSnappiiRequestor requestor) {
        SQuestionView view = new SQuestionView(context, control);
        view.setRequestor(requestor);
        return view;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    private void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    private void goneOverlay() {
        overlay.setVisibility(View.GONE);
    }
}
