/*
 * A FrameLayout base for form containers that keeps a control's settings, its frame scaled by a
 * factor, and a form value. Setting the value removes every child and asks the subclass to build
 * the layout again. Subclasses supply the visible child views, and this base routes refreshes,
 * value changes, visibility, radio-group queries and activity results to them. When a page of
 * child views is created, the search, user-input and view listeners held here are handed down.
 * Activity results that arrive before the first page exists are queued and replayed at that point.
 */
package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SSearchable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractContainerView<CONTROL extends ContainerControl> extends FrameLayout implements SView<SFormValue>, ContainerView {

    private static final String TAG = AbstractContainerView.class.getSimpleName();

    private String controlId;
    private SViewListener sViewListener;
    private SBaseListView.SearchListener searchListener;
    private SnappiiFrame frame;
    private double scale;
    private UserInputListener userInputListener;
    private SButtonListener sButtonClickListener;
    private CONTROL control;

    private boolean pageCreated;
    /**
     * Holds activity-result tasks queued while pageCreated is false; onPageCreated runs each one
     * once and removes it.
     */
    private List<Runnable> afterPageCreatedTasks = new ArrayList<>();

    private SFormValue formValue = null;

    public AbstractContainerView(Context context) {
        super(context);
    }

    /**
     * Resets pageCreated, so activity results are queued again until the next page is created. The
     * frame first holds the control's own frame and is then replaced by the scaled copy.
     */
    public void init(final CONTROL control, double scale) {
        this.control = control;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
        this.scale = scale;
        this.pageCreated = false;

        SnappiiFrame snappiiFrame = createSnappiiFrame(control, scale);
        setFrame(snappiiFrame);
    }

    /**
     * Multiplies every edge by scale. For example, a 100 by 40 frame at left 10 and top 20 with
     * scale 1.5 becomes 150 by 60 at left 15 and top 30. The constructor takes the values in top,
     * left, width, height order.
     */
    private SnappiiFrame createSnappiiFrame(Control control, double scale) {
        SnappiiFrame frame = control.getFrame();
        double h = frame.getHeight() * scale;
        double w = frame.getWidth() * scale;
        double l = frame.getLeft() * scale;
        double t = frame.getTop() * scale;
        return new SnappiiFrame(t, l, w, h);
    }

    public CONTROL getControl() {
        return control;
    }

    public double getScale() {
        return scale;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonClickListener = sButtonClickListener;
    }

    protected SButtonListener getButtonClickListener() {
        return sButtonClickListener;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }

    @Override
    public void refresh() {
        refreshViews();
    }

    private void refreshViews() {
        final List<SView> visibleViews = getVisibleViews();
        refreshViews(visibleViews);
    }

    /**
     * Views that are not Refreshable are skipped, and refreshView also skips calculated field
     * views.
     */
    public void refreshViews(List<SView> views) {
        for (SView view : views) {
            if (view instanceof Refreshable) {
                refreshView((Refreshable) view);
            }
        }
    }

    private void refreshView(Refreshable view) {
        // Calculated field views are left out of this bulk refresh. notifyValueChanged still
        // refreshes such a view on its own when its value changes.
        if (!(view instanceof DSCalculatedFieldView)) {
            view.refresh();
        }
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
    public SFormValue getValue() {
        return formValue;
    }

    @Override
    public void setValue(SFormValue value) {
        formValue = value;
        recreateView(value);
    }

    /**
     * Each setValue, even one with the same value, throws away all child views and builds new
     * ones.
     */
    private void recreateView(SFormValue value) {
        Log.d(TAG, "recreateView");
        removeAllViews();
        buildLayout(value);
    }

    @Override
    public void notifyValueChanged(SValue value) {
        // A null value is ignored, and so is a control that has no view in the visible list. A
        // Refreshable view refreshes itself instead of receiving the value.
        if (value != null) {
            String controlId = value.getControlId();
            SView sView = getVisibleViewById(controlId);
            if (sView != null) {
                if (sView instanceof Refreshable) {
                    ((Refreshable) sView).refresh();
                } else {
                    sView.setValue(value);
                }
            }
        }
    }

    @Override
    public void notifyEnableChanged(String controlId, boolean isEnable) {
    }

    @Override
    public void notifyVisibleChanged(String controlId, boolean isVisible) {
        // Only the first visible view with a matching id is changed. controlId must not be null,
        // since equals is called on it.
        final List<SView> visibleViews = getVisibleViews();
        for (SView view : visibleViews) {
            final String id = view.getControlId();
            if (controlId.equals(id)) {
                view.setVisible(isVisible);
                break;
            }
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
        sViewListener = listener;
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

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        return Collections.emptyList();
    }

    /**
     * Refreshes the new page's views and then hands each one this container's listeners. Only
     * after that is the container marked created and the queued tasks replayed.
     */
    protected void onPageCreated(List<SView> allVisibleViews, List<SView> viewsOnPage) {
        refreshViews(viewsOnPage);
        for (SView view : viewsOnPage) {
            view.setSViewListener(sViewListener);
            if (view instanceof SSearchable) {
                ((SSearchable) view).setSearchListener(getSearchListener());
            }
            if (view instanceof SCanBeChanged) {
                ((SCanBeChanged) view).setUserInputListener(userInputListener);
            }
        }

        pageCreated = true;
        // Removing through the iterator keeps each task from running twice. If a task throws, the
        // tasks after it stay queued.
        for (Iterator<Runnable> afterPageCreatedIterator = afterPageCreatedTasks.iterator(); afterPageCreatedIterator.hasNext(); ) {
            Runnable afterPageCreatedTask = afterPageCreatedIterator.next();
            afterPageCreatedTask.run();
            afterPageCreatedIterator.remove();
        }
    }

    @Override
    public boolean onActivityResult(final SBundle sbundle) {
        // Before the first page is created, the result is queued and false is returned. The value
        // returned later by the replay is discarded.
        if (pageCreated) {
            final List<SView> visibleViews = getVisibleViews();
            return onActivityResult(sbundle, visibleViews);
        } else {
            Runnable runnable = new ActivityResultsTask(sbundle);
            afterPageCreatedTasks.add(runnable);
            return false;
        }
    }

    /**
     * Offers the result to each WaitActivityResult view in list order and stops at the first one
     * that returns true. An empty list, or one where no view takes the result, gives false.
     */
    private boolean onActivityResult(SBundle sbundle, List<SView> visibleViews) {
        boolean result = false;
        for (SView view : visibleViews) {
            if (!(view instanceof WaitActivityResult)) {
                continue;
            }
            WaitActivityResult waitActivityResult = (WaitActivityResult) view;
            result = waitActivityResult.onActivityResult(sbundle);
            if (result) {
                break;
            }
        }
        return result;
    }

    @Override
    public void updateRadioInputValue(String groupId, String updatedControlId, boolean isChecked) {
        List<SView> views = getVisibleViews();
        RadioInputManager.updateRadioInputValue(views, groupId, updatedControlId, isChecked);
    }

    @Override
    public boolean isRadioGroupEnabled(String groupId) {
        List<SView> views = getVisibleViews();
        return RadioInputManager.isRadioGroupEnabled(groupId, views);
    }

    @Override
    public void setSearchListener(SBaseListView.SearchListener listener) {
        searchListener = listener;
    }

    public SBaseListView.SearchListener getSearchListener() {
        return searchListener;
    }

    /**
     * These package-private hooks can only be implemented by subclasses in this package, such as
     * AbstractMultipageContainerView.
     */
    abstract List<SView> getVisibleViews();

    abstract List<Control> getAllVisibleControls();

    abstract SView getVisibleViewById(String controlId);

    abstract void buildLayout(SFormValue value);


    /**
     * Reads the visible views when it runs, not when it is queued, so it sees the views of the
     * page just created.
     */
    private final class ActivityResultsTask implements Runnable {
        private final SBundle sbundle;

        public ActivityResultsTask(SBundle sbundle) {
            this.sbundle = sbundle;
        }

        @Override
        public void run() {
            final List<SView> visibleViews = getVisibleViews();
            onActivityResult(sbundle, visibleViews);
        }
    }

    /**
     * A Serializable base for per-container state, which subclasses store in a StateBundle under
     * their control id.
     */
    public abstract static class ContainerState implements Serializable {
    }
}
