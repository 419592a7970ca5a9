/*
 * Turns a config control into its view by testing the control's class in a fixed chain of
 * instanceof checks. The first match wins, so the order of branches decides which view a control
 * of several matching types gets. Most branches call the view's static createView, which sets the
 * id and frame. Some call a constructor or init instead. The requestor is handed only to the card
 * input, review list and community question views. Any control that matches no branch, or fails
 * the extra condition of its branch, ends at SCustomButtonView.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardList;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.RSSFeedControl;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionList;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.MultiTab.MultiTabView;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SBooleanValue;

/**
 * Makes the view of each control of a page, by the control's kind. Controls with no view of their
 * own (labels, images, buttons and inputs picked elsewhere) get an SCustomButtonView.
 */
public class SViewFactory {

    private final Context context;
    /**
     * Passed only to the views that take it; other views get just the context.
     */
    private final NewSnappiiRequestor requestor;

    public SViewFactory(Context context, NewSnappiiRequestor requestor) {
        this.context = context;
        this.requestor = requestor;
    }

    public SView createView(Control control) {
        if (control instanceof UniversalForm) {
            // A UniversalForm with any other frame type leaves this branch without returning and
            // falls to the SCustomButtonView at the end.
            if (((UniversalForm) control).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
                FormView formView = new FormView(context);
                // The form view is set up by init after construction, not by a static createView.
                formView.init(control);
                return formView;
            }
        } else if (control instanceof MultiTabControl) {
            MultiTabView tabView = new MultiTabView(context);
            // The tab view receives the config scale, which no other branch passes.
            tabView.init((MultiTabControl) control, SnappiiApplication.getConfig().getScale());
            return tabView;
        } else if (control instanceof TextInput) {
            return STextInputView.createView(context, (TextInput) control);
        } else if (control instanceof RadioInput) {
            return SRadioInputView.createView(context, (RadioInput) control);
        } else if (control instanceof BooleanInput) {
            // The base class is used as is, with check box images and a tap that toggles.
            TwoStateInputView<SBooleanValue> view = new TwoStateInputView<>(context);
            view.setControlId(control.getControlId());
            view.setFrame(control.getFrame());
            view.setText(control.getTitle());
            return view;
        } else if (control instanceof MultipleChoiceList) {
            return SMultiChoiceView.createView(context, (MultipleChoiceList) control);
        } else if (control instanceof AudioInput) {
            return SAudioInputView.createView(context, (AudioInput) control);
        } else if (control instanceof VideoInput) {
            return SVideoInputView.createView(context, (VideoInput) control);
        } else if (control instanceof DataPreloadButton && ((DataPreloadButton) control).hasOfflineMode()) {
            return SOfflineButtonView.createView(context, (DataPreloadButton) control);
        } else if (control instanceof com.solrafen.snappii.config.controls.GeotrackingButton) {
            return SGeotrackingButtonView.createView(context, (com.solrafen.snappii.config.controls.GeotrackingButton) control);
        } else if (control instanceof DrawingButton || control instanceof DrawingInput) {
            // Both drawing controls share one view, which takes the control in its base type.
            return SDrawView.createView(context, control);
        } else if (control instanceof CalculatedField) {
            return DSCalculatedFieldView.createView(context, (CalculatedField) control);
        } else if (control instanceof FileUploadInput) {
            return SDataUploadInputView.createView(context, (FileUploadInput) control);
        } else if (control instanceof CardInput) {
            return SCardInputView.createView(context, (CardInput) control, requestor);
        } else if (control instanceof AddressInput) {
            return new SAddressInputView(context, (AddressInput) control);
        } else if (control instanceof AdvancedList || control instanceof AdvancedCardList) {
            // The cast means both list kinds must be AdvancedControl, or it throws
            // ClassCastException.
            return SAdvancedListView.createView(context, (AdvancedControl) control);
        } else if (control instanceof NotificationsControl) {
            return SNotificationView.createView(context, (NotificationsControl) control);
        } else if (control instanceof ReviewListControl) {
            // Only the context and requestor are passed, so this view gets no control id or frame
            // here.
            return ReviewListView.createView(context, requestor);
        } else if (control instanceof CommunityQuestionControl) {
            return SQuestionView.createView(context, (CommunityQuestionControl) control, requestor);
        } else if (control instanceof com.solrafen.snappii.config.controls.CommunityQuestionsControl) {
            return new SQuestionListView(context, (com.solrafen.snappii.config.controls.CommunityQuestionsControl) control);
        } else if (control instanceof com.solrafen.snappii.config.controls.NearbyControl) {
            return new SNearbyView(context, (com.solrafen.snappii.config.controls.NearbyControl) control);
        } else if (control instanceof RSSFeedControl) {
            return SRSSFeedView.createView(context, (RSSFeedControl) control);
        } else if (control instanceof PDFButton) {
            return SPDFButtonView.createView(context, (PDFButton) control);
        } else if (control instanceof TableInput) {
            return STableInputView.createView(context, (TableInput) control);
        } else if (control instanceof TableSelectionList) {
            // This call works only because TableSelectionList is a TableSelectionControl, the type
            // STableSelectionView takes.
            return STableSelectionView.createView(context, (TableSelectionList) control);
        }
        // The fallback for every control type not matched above.
        return SCustomButtonView.createView(context, control);
    }
}
