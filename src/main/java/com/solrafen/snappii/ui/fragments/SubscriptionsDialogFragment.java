/*
 * Shows a two-step subscription prompt: a first dialog offers call, email, dismiss, or a switch to
 * a second dialog that lists monthly and annual plans. newInstance writes the contact data, the
 * color, the control id and both SKU details into one argument Bundle. The first dialog reads only
 * its own keys and then hands that same Bundle to the nested dialog, which reads the plan keys.
 * Both classes use the key string "primaryColor", so the color written once by the outer class is
 * read by both. Picking a plan posts a purchase-start event on the default EventBus and closes the
 * dialog.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.iap.SkuDetails;
import com.solrafen.snappii.ui.drawable.SGradientDrawable;
import com.solrafen.snappii.utils.ColorUtils;
import com.solrafen.snappii.utils.Utils;
import com.the_mobile_app_shop.load_one_app.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles clicks for all four of its buttons itself; onClick picks the action by view id.
 */
public class SubscriptionsDialogFragment extends DialogFragment implements View.OnClickListener{
    private static final String TAG = SubscriptionsDialogFragment.class.getSimpleName();

    /**
     * Bundle keys written by putControlIdToBundle and read back in onViewCreated;
     * KEY_PRIMARY_COLOR has the same string as the nested class's key.
     */
    private static final String KEY_PHONE = "phone";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PRIMARY_COLOR = "primaryColor";

    /**
     * Filled from the arguments in onViewCreated; a null phone or email makes its button do
     * nothing when tapped.
     */
    private String phone;
    private String email;
    private int primaryColor;


    /**
     * Both helpers write into the same Bundle with distinct keys; the nested helper does not store
     * the color, so the value written here serves both dialogs.
     */
    public static SubscriptionsDialogFragment newInstance(String phone, String email, String controlId, int primaryColor,
                                                          SkuDetails monthlySub, SkuDetails annualSub) {
        final SubscriptionsDialogFragment fragment = new SubscriptionsDialogFragment();
        final Bundle args = new Bundle();
        putControlIdToBundle(phone, email, primaryColor, args);
        IndividualSubscriptionsDialogFragment.putControlIdToBundle(controlId, monthlySub, annualSub, args);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, which is why it is called in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.CustomTheme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscription_dialog_company, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fields must be read before primaryColor is used below; if the key is absent,
        // Bundle.getInt returns 0, a fully transparent color.
        initControlIdFromBundle(getArguments());

        // Each text is looked up by key, with the second argument as fallback text.
        final String title = Utils.getLocalString("inAppPurchaseTitle", "Your App trial is over");
        final String subtitle = Utils.getLocalString("inAppPurchaseSubtitleCompany", "Please contact sales at +1 555 010 0100 or email sales@company.example");

        final String callName = Utils.getLocalString("inAppPurchaseCallButton", "Call");
        final String emailName = Utils.getLocalString("inAppPurchaseEmailButton", "Email");

        final String cancelName = Utils.getLocalString("inAppPurchaseOkButton", "No thanks");
        final String okName = Utils.getLocalString("inAppPurchaseIndividualButton", "Individual plans");


        ((TextView)view.findViewById(R.id.sub_title)).setText(title);
        ((TextView)view.findViewById(R.id.sub_description)).setText(subtitle);

        AppCompatButton btn;

        btn = (AppCompatButton)view.findViewById(R.id.sub_btn_cancel);
        btn.setText(cancelName);
        btn.setTextColor(primaryColor);
        btn.setOnClickListener(this);

        btn = (AppCompatButton)view.findViewById(R.id.sub_btn_ok);
        btn.setText(okName);
        btn.setSupportAllCaps(true);
        // Up to five lines let a long localized label wrap instead of being cut.
        btn.setMaxLines(5);
        btn.setTextColor(primaryColor);
        btn.setOnClickListener(this);

        // One state-list drawable is built, and each button gets its own copy through its constant
        // state, so the buttons keep separate pressed state instead of sharing one drawable
        // instance.
        Drawable buttonBackground = createDrawable(primaryColor);

        btn = (AppCompatButton)view.findViewById(R.id.sub_btn_phone);
        btn.setText(callName);
        btn.setBackground(buttonBackground.getConstantState().newDrawable());
        btn.setOnClickListener(this);

        btn = (AppCompatButton)view.findViewById(R.id.sub_btn_email);
        btn.setText(emailName);
        btn.setBackground(buttonBackground.getConstantState().newDrawable());
        btn.setOnClickListener(this);
    }

    /**
     * Expects the Bundle that newInstance filled; a missing key yields null strings and a color of
     * 0.
     */
    private void initControlIdFromBundle(Bundle b) {
        phone = b.getString(KEY_PHONE);
        email = b.getString(KEY_EMAIL);
        primaryColor = b.getInt(KEY_PRIMARY_COLOR);
    }

    private static void putControlIdToBundle(String phone, String email, int primaryColor, Bundle b) {
        b.putString(KEY_PHONE, phone);
        b.putString(KEY_EMAIL, email);
        b.putInt(KEY_PRIMARY_COLOR, primaryColor);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sub_btn_phone:
                call(phone);
                break;

            case R.id.sub_btn_email:
                sendEmail(email);
                break;

            case R.id.sub_btn_cancel:
                dismiss();
                break;

            case R.id.sub_btn_ok:
                openIndividualDialog();
                break;
        }
    }


    /**
     * ACTION_DIAL opens a dialer with the number filled in rather than placing the call; the
     * chooser is shown only if some app can handle it, otherwise a toast explains why, and the
     * dialog closes in both cases.
     */
    private void call(String phone) {
        if (phone != null) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                getActivity().startActivity(Intent.createChooser(callIntent, "Call"));
            } else {
                Log.e(TAG, "No applications to make a call found on device");
                Toast.makeText(getActivity(), "No applications to make a call found on device", Toast.LENGTH_LONG).show();
            }
            dismiss();
        }
    }

    /**
     * Builds an ACTION_SEND intent with the address in the EXTRA_EMAIL array; if no app resolves
     * it, nothing is shown, but the dialog still closes.
     */
    private void sendEmail(String email) {
        if (email != null) {
            Intent gmailIntent = new Intent(Intent.ACTION_SEND);
            gmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            gmailIntent.setType("text/plain");

            if (gmailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                getActivity().startActivity(Intent.createChooser(gmailIntent, "Send Email"));
            }
            dismiss();
        }
    }

    /**
     * Passes the very same arguments Bundle, so the nested dialog finds controlId, both SKUs and
     * primaryColor; it is shown through this fragment's manager before this dialog is dismissed.
     */
    private void openIndividualDialog() {
        final DialogFragment individualSubscription = new SubscriptionsDialogFragment.IndividualSubscriptionsDialogFragment();
        final Bundle args = getArguments();
        individualSubscription.setArguments(args);
        individualSubscription.show(getFragmentManager(), "IndividualSubscriptionsDialog");

        dismiss();
    }


    /**
     * Builds a rounded pill in the given color plus a pressed variant from ColorUtils.adjustAlpha
     * with 0.5f.
     */
    private static Drawable createDrawable(int color) {
        final SGradientDrawable defaultDrawable = new SGradientDrawable();
        defaultDrawable.setColor(color);
        defaultDrawable.setRoundSides(true);

        final int pressedColor = ColorUtils.adjustAlpha(color, 0.5f);
        final SGradientDrawable pressedDrawable = new SGradientDrawable();
        pressedDrawable.setColor(pressedColor);
        pressedDrawable.setRoundSides(true);

        // StateListDrawable uses the first state that matches, and WILD_CARD matches every state.
        // The pressed entry must therefore be added first: a pressed button matches it, and any
        // other state falls through to the default.
        final StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        d.addState(StateSet.WILD_CARD, defaultDrawable); // default

        return d;
    }



    /**
     * Static, so the framework can recreate it from its arguments alone; it gets its values only
     * from the Bundle passed in by openIndividualDialog.
     */
    public static class IndividualSubscriptionsDialogFragment extends DialogFragment implements View.OnClickListener{

        /**
         * Same string as the outer class's key, so it reads the color stored by the outer class.
         */
        private static final String KEY_PRIMARY_COLOR = "primaryColor";
        private static final String KEY_CONTROL_ID = "controlId";
        private static final String KEY_MONTHLY_SUBSCRIPTION = "monthlySub";
        private static final String KEY_ANNUAL_SUBSCRIPTION = "annualSub";

        private String controlId;
        private int primaryColor;
        private SkuDetails annualSub;
        private SkuDetails monthlySub;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, R.style.CustomTheme_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.subscription_dialog_individual, container);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            initControlIdFromBundle(getArguments());

            final String title = Utils.getLocalString("inAppPurchaseTitle", "Your App trial is over");
            final String subtitle = Utils.getLocalString("inAppPurchaseSubtitleIndividual", "Choose the plan that meets your needs.");

            final String cancelName = Utils.getLocalString("inAppPurchaseOkButton", "No thanks");


            ((TextView)view.findViewById(R.id.sub_title)).setText(title);
            ((TextView)view.findViewById(R.id.sub_description)).setText(subtitle);


            CardView item;
            // As in the outer dialog, each card gets its own copy of the drawable so pressed
            // states stay separate.
            Drawable background = createDrawable(primaryColor);

            item = (CardView) view.findViewById(R.id.sub_monthly);
            // A missing SKU hides its card, so the dialog can list two, one or no plans.
            if (monthlySub != null){
                final String monthlyName = Utils.getLocalString("inAppPurchaseMonthlySubscriptionText", "Monthly subscription");
                final String price = monthlySub.getPrice();

                item.setBackground(background.getConstantState().newDrawable());
                ((TextView)item.findViewById(R.id.sub_item_title)).setText(monthlyName);
                ((TextView)item.findViewById(R.id.sub_item_price)).setText(price);
                item.setOnClickListener(this);
            }else{
                item.setVisibility(View.GONE);
            }

            item = (CardView) view.findViewById(R.id.sub_annual);
            if (annualSub != null){
                final String annualName = Utils.getLocalString("inAppPurchaseAnnualSubscriptionText", "Annual subscription");
                final String price = annualSub.getPrice();

                item.setBackground(background.getConstantState().newDrawable());
                ((TextView)item.findViewById(R.id.sub_item_title)).setText(annualName);
                ((TextView)item.findViewById(R.id.sub_item_price)).setText(price);
                item.setOnClickListener(this);
            }else{
                item.setVisibility(View.GONE);
            }

            final AppCompatButton btnCancel;
            btnCancel = (AppCompatButton)view.findViewById(R.id.sub_btn_cancel);
            btnCancel.setText(cancelName);
            btnCancel.setTextColor(primaryColor);
            btnCancel.setOnClickListener(this);
        }

        private void initControlIdFromBundle(Bundle bundle) {
            this.controlId = bundle.getString(KEY_CONTROL_ID);
            this.primaryColor = bundle.getInt(KEY_PRIMARY_COLOR);
            // getParcelable returns null when the key is absent, which hides the matching card.
            this.annualSub = bundle.getParcelable(KEY_ANNUAL_SUBSCRIPTION);
            this.monthlySub = bundle.getParcelable(KEY_MONTHLY_SUBSCRIPTION);
        }

        /**
         * Called only from the outer newInstance; null SKU values are stored as given and read
         * back as null.
         */
        private static void putControlIdToBundle(String controlId, SkuDetails monthlySub, SkuDetails annualSub, Bundle bundle) {
            bundle.putString(KEY_CONTROL_ID, controlId);
            bundle.putParcelable(KEY_MONTHLY_SUBSCRIPTION, monthlySub);
            bundle.putParcelable(KEY_ANNUAL_SUBSCRIPTION, annualSub);
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sub_btn_cancel:
                    dismiss();
                    break;

                // Only cards with a SKU get this listener, so these cases run only for plans that
                // are present.
                case R.id.sub_monthly:
                    buySubscription(monthlySub);
                    break;

                case R.id.sub_annual:
                    buySubscription(annualSub);
                    break;
            }
        }


        /**
         * Posts a StartPurchaseEvent carrying the SKU id, the "subs" type and the controlId; the
         * purchase is left to whatever subscribes to that event, and the dialog closes right after
         * posting.
         */
        private void buySubscription(SkuDetails product) {

            EventBus.getDefault().post(new BusMessages.StartPurchaseEvent(product.getSku(), "subs", controlId));

            dismiss();
        }
    }

}
