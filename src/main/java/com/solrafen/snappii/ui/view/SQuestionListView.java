/*
 * Lists the community questions, fetched from the server when the view is built. A tap pushes a
 * new form under this control's id that carries the tapped question as an SResponseValue with the
 * control id "question-item". The view holds no form value: getValue returns null and setValue
 * ignores its argument.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.CommunityQuestionsControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.ui.adapters.QuestionArrayAdapter;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SResponseValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

/**
 * The community's questions (QuestionArrayAdapter), loaded when the view is made. It has no value.
 * A tapped question opens the list's form (its pages) with that question and its responses, as
 * the "question-item" control.
 */
public class SQuestionListView extends ListView implements SView<SValue> {
    private String controlId;
    private SnappiiFrame frame;

    public SQuestionListView(Context context, CommunityQuestionsControl control) {
        super(context);
        controlId = control.getControlId();
        frame = control.getFrame();
        // The click listener and the load callback share one adapter. It starts empty and is
        // filled when the questions arrive.
        final QuestionArrayAdapter adapter = new QuestionArrayAdapter(context);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped question's id and text travel in the new form's values under the id
                // question-item.
                SResponseValue question = new SResponseValue("question-item");
                question.setQuestionId(adapter.getItem(position).getId());
                question.setTextValue(adapter.getItem(position).getText());
                SFormValue formValue = new SFormValue(controlId);
                formValue.addControlValue(question);
                // The pushed form is keyed by this list's control id and holds only that one
                // question value.
                SnappiiApplication.getFormManager().pushForm(formValue);
            }
        });
        // Only success is handled here, and until it arrives the list stays empty.
        NewSnappiiRequestor.getSharedInstance().getQuestions(new BaseAsyncHandler<List<CommunityQuestion>>() {
            @Override
            public void onSuccess(List<CommunityQuestion> result) {
                adapter.setQuestions(result);
            }
        });
    }

    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
        // the list is the server's, not the form's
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
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // nothing is edited here
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
