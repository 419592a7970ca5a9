/*
 * Maps a tapped form view to the Executor it runs by testing the view and its configured control
 * in a fixed order. Each match yields either a dedicated listener class or an inline action. The
 * builder setters must be called before getListener: the parent view supplies the context and
 * receives value-change notices, while the buttons list, requestor and form value go to the
 * listeners that need them. Actions that launch another activity get a request code from the
 * ActivityResultBus. A WaitActivityResult set on the view then writes the returned data back into
 * the view's value.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.application.location.LocationStrategy;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.GeotrackingButton;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LoginSignUpInput;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.RemindersButton;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SGeotrackingButtonView;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.the_mobile_app_shop.load_one_app.R;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import java.util.Calendar;
import java.util.List;

/**
 * Gives each tapped control of a form the action it runs, chosen by the control's kind.
 */
public class SButtonActionFactory {
    private static final String TAG = SButtonActionFactory.class.getSimpleName();
    /** The login field of the "forgot password" button of a login form. */
    private static final String FORGOT_PASSWORD = "forgotPassword";

    /**
     * Controls of the current form, handed to the calculate and multiple-choice listeners; stays
     * null if setButtons is never called.
     */
    private List<Control> buttons;
    /**
     * Used only by the forgot-password listener.
     */
    private NewSnappiiRequestor requestor;
    /**
     * Value of the form the buttons sit on; may be null, in which case the invisible-submit branch
     * passes a null key instead of reading one.
     */
    private SFormValue formValue;
    /**
     * Must be set before getListener, whose first line reads its context. It also receives
     * value-change, refresh and invalidate calls when it implements the matching interfaces.
     */
    private View parentView;

    /**
     * Each setter returns this, so the factory can be configured in one chained expression.
     */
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
        // A null parentView makes this line throw, so setParentView is a precondition of every
        // lookup.
        final Context context = parentView.getContext();
        final String controlId = view.getControlId();
        // The control is null for an id the config does not know. Branches that use it without a
        // null test do so only after an instanceof check, which is false for null.
        Control control = SnappiiApplication.getConfig().getControlById(controlId);

        // The checks stop at the first match, so their order decides the action: a PDF view with a
        // non-blank URL wins over whatever its control is, and moving a branch changes which
        // listener a control gets.
        if (view instanceof SPDFButtonView && StringUtils.isNotBlank(((SPDFButtonView) view).getValue().getPdfUrl())) {
            return new PDFRunListener(context, ((SPDFButtonView) view).getValue().getPdfUrl(), view);
        } else if (control instanceof DataPreloadButton) {
            DataPreloadButton button = (DataPreloadButton) control;
            // Offline mode picks the switchable listener; without it the plain preload listener is
            // used.
            return button.hasOfflineMode() ? new DataPreloadSwitchableClickListener(button, view)
                    : new DataPreloadClickListener(button, view);
        } else if (control instanceof CalculateButton) {
            return new CalculateButtonListener((CalculateButton) control, parentView, buttons, formValue);
        } else if (control instanceof LogoutButton) {
            return new LogoutClickListener((LogoutButton) control, context);
        } else if (control instanceof MultipleChoiceList) {
            return new MultichoiceClickListener(controlId, buttons, parentView, view, formValue);
        } else if (control instanceof CodeInput) {
            // The scan result arrives later through the view's WaitActivityResult, so the handler
            // is attached before the listener that starts the scanner is returned. Views of other
            // types get no result handler.
            if (view instanceof SCustomButtonView) {
                ((SCustomButtonView) view).setWaitActivityResult(scanned(view));
            }
            return new CodeInputClickListener(context, (CodeInput) control);
        } else if (control instanceof AudioInput && view instanceof SAudioInputView) {
            return new AudioInputClickListener(context, (AudioInput) control, (SAudioInputView) view);
        } else if (control instanceof VideoInput) {
            return recordVideo(context, controlId);
        } else if (control instanceof LocationInput) {
            return locate(context, view);
        } else if (control instanceof VideoButton) {
            return openVideo(context, ((VideoButton) control).getYoutubeId());
        } else if (control instanceof SelectButton) {
            return select(context, (SelectButton) control, view);
        } else if (control instanceof ShareButton) {
            return share(context, (ShareButton) control);
        } else if (control instanceof DatetimeInput) {
            return pickDateTime(context, ((DatetimeInput) control).getFormat(), view);
        } else if (control instanceof LoginSignUpInput
                && FORGOT_PASSWORD.equals(((LoginSignUpInput) control).getLoginField())) {
            return new ForgotPasswordListener(view, formValue, requestor);
        } else if (control instanceof UniversalForm && control.getControlType() == ControlType.INVISIBLE) {
            InvisibleSubmitListener listener = new InvisibleSubmitListener(context, (UniversalForm) control,
                    formValue, formValue == null ? null : formValue.getKey());
            // The listener is told to invalidate the parent only when the parent implements
            // InvalidateListener.
            if (parentView instanceof InvalidateListener) {
                listener.setInvalidateListener((InvalidateListener) parentView);
            }
            return listener;
        } else if (control instanceof GeotrackingButton && view instanceof SGeotrackingButtonView) {
            return new GeotrackingClickListener(context, (GeotrackingButton) control, (SGeotrackingButtonView) view);
        } else if (control instanceof RemindersButton) {
            return new RemindersClickListener(context, controlId, formValue);
        } else if (context instanceof SettingsActivity && control != null
                && control.getWrappedControl() instanceof LoginControl) {
            // inside Settings a login or sign-up form opens there, not on the launcher's tab
            final Intent intent = new Intent(SettingsActivity.ACTION_OPEN_CONTROL).setPackage(context.getPackageName())
                    .putExtra("controlId", control.getWrappedControl().getControlId());
            // The intent is built once at lookup time and sent again on every tap; setPackage
            // keeps the broadcast inside this app.
            return new Executor() {
                @Override
                public void execute() {
                    context.sendBroadcast(intent);
                }
            };
        } else if (control != null) {
            // Any other known control opens its own form through SFormButtonClick.
            return new SFormButtonClick(controlId, formValue);
        }
        // Reached only when the config has no control for the id. The error is logged and a no-op
        // is returned, so callers need no null check.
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
        // A data source id of 0 is taken to mean no data source.
        if (button.getDataSourceId() == 0) {
            SelectContactListener listener = new SelectContactListener(context, button.getControlId(),
                    button.getSelectControls());
            // The contact result comes back through the view, so only an SCustomButtonView gets
            // this listener as its result handler.
            if (view instanceof SCustomButtonView) {
                ((SCustomButtonView) view).setWaitActivityResult(listener);
            }
            return listener;
        }
        return new Executor() {
            @Override
            public void execute() {
                // Refreshing happens only when the parent is a FormView; otherwise the tap does
                // nothing.
                if (parentView instanceof FormView) {
                    ((FormView) parentView).refreshViews(button.getSelectControls());
                }
            }
        };
    }

    /** The scanner's result: the code read becomes the code input's value. */
    private WaitActivityResult scanned(final SView view) {
        return new WaitActivityResult() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean onActivityResult(SBundle bundle) {
                // Returns false for a result meant for another control, leaving it unhandled here.
                if (!view.getControlId().equals(bundle.getControlId())) {
                    return false;
                }
                // A cancelled or data-less result still counts as handled (true) but leaves the
                // value unchanged.
                if (bundle.getResultCode() == Activity.RESULT_OK && bundle.getData() != null) {
                    SCodeValue value = new SCodeValue(view.getControlId());
                    value.setTextValue(bundle.getData().getStringExtra(ScannerIntentBuilder.EXTRA_RESULT));
                    // A null or empty scan text marks the value empty.
                    value.setEmpty(StringUtils.isEmpty(value.getTextValue()));
                    value.setDefault(false);
                    view.setValue(value);
                    // Only a parent implementing SViewListener is told of the change.
                    if (parentView instanceof SViewListener) {
                        ((SViewListener) parentView).onValueChanged(view);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Puts the device's current location (and, when the input asks for it, its map image) into
     * the location input's value.
     */
    private Executor locate(final Context context, final SView view) {
        return new Executor() {
            @Override
            public void execute() {
                // The strategy is fetched on each tap, not when the action is built.
                final LocationStrategy strategy = LocationProvider.getStrategy();
                // The context must be an RxPermissionDispatcherActivity. A location is requested
                // only after the check emits true; a refusal just shows a toast.
                strategy.checkLocation((RxPermissionDispatcherActivity) context).subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (!granted) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // One location fix is requested, and an error from it shows its message in
                        // a toast without touching the value.
                        strategy.singleUpdate().subscribe(new Action1<Location>() {
                            @Override
                            @SuppressWarnings("unchecked")
                            public void call(Location location) {
                                // An existing SLocationValue is updated in place, keeping its
                                // other settings such as the map-image flag; otherwise a fresh one
                                // is made.
                                SLocationValue value = view.getValue() instanceof SLocationValue
                                        ? (SLocationValue) view.getValue() : new SLocationValue();
                                value.setControlId(view.getControlId());
                                value.setLatitude(location.getLatitude());
                                value.setLongitude(location.getLongitude());
                                if (value.isIncludeMapImage()) {
                                    value.initializeDefault();
                                }
                                value.setEmpty(false);
                                value.setDefault(false);
                                view.setValue(value);
                                // Unlike setDateTime, the parent is notified without asking
                                // wantReceive.
                                if (parentView instanceof SViewListener) {
                                    ((SViewListener) parentView).onValueChanged(view);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable e) {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        };
    }

    private static Executor recordVideo(final Context context, final String controlId) {
        return new Executor() {
            @Override
            public void execute() {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Without an app that can record video, the user sees a toast and nothing starts.
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    Toast.makeText(context, "No video recorders found on device", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The bus issues a request code linked to an SBundle holding this control id,
                // which result handlers compare with their own id. The context must be an Activity
                // for startActivityForResult.
                int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
        };
    }

    private static Executor openVideo(final Context context, final String youtubeId) {
        return new Executor() {
            @Override
            public void execute() {
                // A blank id makes the tap do nothing.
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
                // A null text or URL becomes an empty string and the joined result is trimmed;
                // e.g. text "Hi" with no URL joins to "Hi " and is stored as "Hi".
                String text = StringUtils.join(new String[]{StringUtils.defaultString(button.getShareText()),
                        StringUtils.defaultString(button.getShareUrl())}, " ").trim();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(Intent.createChooser(intent, button.getTitle()));
            }
        };
    }

    /**
     * Asks for the date, then the time (only what the input's format holds) and puts the chosen
     * moment, as local text, into the input's value.
     */
    private Executor pickDateTime(final Context context, final DataType format, final SView view) {
        return new Executor() {
            @Override
            public void execute() {
                // The calendar starts at the current moment and is shared by both pickers, so the
                // date chosen first is still in it when the time is set.
                final Calendar calendar = Calendar.getInstance();
                final TimePickerDialog.OnTimeSetListener onTime = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        setDateTime(calendar, format, view);
                    }
                };
                // A time-only format skips the date picker and opens the time picker in 24-hour
                // mode (last argument true).
                if (format == DataType.TIME) {
                    new TimePickerDialog(context, onTime, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                    return;
                }
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // The month is zero-based, as Calendar expects, so it is passed on
                        // unchanged.
                        calendar.set(year, month, day);
                        // A date-only format stores the value right after the date. Any other
                        // format opens the time picker next, whose callback stores the full
                        // moment.
                        if (format == DataType.DATE) {
                            setDateTime(calendar, format, view);
                        } else {
                            new TimePickerDialog(context, onTime, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void setDateTime(Calendar calendar, DataType format, SView view) {
        // An existing value object is reused; only a view without one gets a new plain SValue.
        SValue value = view.getValue() != null ? view.getValue() : new SValue(view.getControlId());
        value.setTextValue(DateTimeUtils.formatDateToLocalString(calendar.getTime(), format));
        value.setEmpty(false);
        value.setDefault(false);
        view.setValue(value);
        // The parent is notified only when it implements SViewListener and its wantReceive returns
        // true.
        if (parentView instanceof SViewListener && ((SViewListener) parentView).wantReceive()) {
            ((SViewListener) parentView).onValueChanged(view);
        }
    }
}
