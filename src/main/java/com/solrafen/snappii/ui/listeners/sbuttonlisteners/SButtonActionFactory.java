package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * Gives each tapped control of a form the action it runs, chosen by the control's kind.
 */
public class SButtonActionFactory {
    private static final String TAG = SButtonActionFactory.class.getSimpleName();
    /** The login field of the "forgot password" button of a login form. */
    private static final String FORGOT_PASSWORD = "forgotPassword";

    private List<Control> buttons;
    private NewSnappiiRequestor requestor;
    private SFormValue formValue;
    private View parentView;

    public SButtonActionFactory setButtons(List<Control> buttons) {
        this.buttons = buttons;
        return this;
    }

    public SButtonActionFactory setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }

    /**
     * Never null: a control with nothing to do gets an action that does nothing.
     */
    public Executor getListener(final SView view) {
        final Context context = parentView.getContext();
        final String controlId = view.getControlId();
        Control control = SnappiiApplication.getConfig().getControlById(controlId);

        if (view instanceof SPDFButtonView && StringUtils.isNotBlank(((SPDFButtonView) view).getValue().getPdfUrl())) {
            return new PDFRunListener(context, ((SPDFButtonView) view).getValue().getPdfUrl(), view);
        } else if (control instanceof DataPreloadButton) {
            DataPreloadButton button = (DataPreloadButton) control;
            return button.hasOfflineMode() ? new DataPreloadSwitchableClickListener(button, view)
                    : new DataPreloadClickListener(button, view);
        } else if (control instanceof CalculateButton) {
            return new CalculateButtonListener((CalculateButton) control, parentView, buttons, formValue);
        } else if (control instanceof LogoutButton) {
            return new LogoutClickListener((LogoutButton) control, context);
        } else if (control instanceof MultipleChoiceList) {
            return new MultichoiceClickListener(controlId, buttons, parentView, view, formValue);
        } else if (control instanceof CodeInput) {
            return new CodeInputClickListener(context, (CodeInput) control);
        } else if (control instanceof AudioInput && view instanceof SAudioInputView) {
            return new AudioInputClickListener(context, (AudioInput) control, (SAudioInputView) view);
        } else if (control instanceof VideoInput) {
            return recordVideo(context, controlId);
        } else if (control instanceof VideoButton) {
            return openVideo(context, ((VideoButton) control).getYoutubeId());
        } else if (control instanceof SelectButton) {
            return select(context, (SelectButton) control, view);
        } else if (control instanceof ShareButton) {
            return share(context, (ShareButton) control);
        } else if (control instanceof LoginSignUpInput
                && FORGOT_PASSWORD.equals(((LoginSignUpInput) control).getLoginField())) {
            return new ForgotPasswordListener(view, formValue, requestor);
        } else if (control instanceof UniversalForm && control.getControlType() == ControlType.INVISIBLE) {
            InvisibleSubmitListener listener = new InvisibleSubmitListener(context, (UniversalForm) control,
                    formValue, formValue == null ? null : formValue.getKey());
            if (parentView instanceof InvalidateListener) {
                listener.setInvalidateListener((InvalidateListener) parentView);
            }
            return listener;
        } else if (control != null) {
            return new SFormButtonClick(controlId, formValue);
        }
        Log.e(TAG, "No control for the tapped view " + controlId);
        return new Executor() {
            @Override
            public void execute() {
            }
        };
    }

    /**
     * With a data source the button refreshes its target controls (they are filled only on
     * demand); without one it picks a phone contact for them.
     */
    private Executor select(Context context, final SelectButton button, SView view) {
        if (button.getDataSourceId() == 0) {
            SelectContactListener listener = new SelectContactListener(context, button.getControlId(),
                    button.getSelectControls());
            if (view instanceof SCustomButtonView) {
                ((SCustomButtonView) view).setWaitActivityResult(listener);
            }
            return listener;
        }
        return new Executor() {
            @Override
            public void execute() {
                if (parentView instanceof FormView) {
                    ((FormView) parentView).refreshViews(button.getSelectControls());
                }
            }
        };
    }

    private static Executor recordVideo(final Context context, final String controlId) {
        return new Executor() {
            @Override
            public void execute() {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    Toast.makeText(context, "No video recorders found on device", Toast.LENGTH_SHORT).show();
                    return;
                }
                int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
        };
    }

    private static Executor openVideo(final Context context, final String youtubeId) {
        return new Executor() {
            @Override
            public void execute() {
                if (StringUtils.isBlank(youtubeId)) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + youtubeId));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "No video players found on device", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private static Executor share(final Context context, final ShareButton button) {
        return new Executor() {
            @Override
            public void execute() {
                String text = StringUtils.join(new String[]{StringUtils.defaultString(button.getShareText()),
                        StringUtils.defaultString(button.getShareUrl())}, " ").trim();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(Intent.createChooser(intent, button.getTitle()));
            }
        };
    }
}
