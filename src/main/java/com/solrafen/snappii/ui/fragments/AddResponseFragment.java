package com.solrafen.snappii.ui.fragments;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog where the signed-in user answers a community question. After the server took the
 * answer, the callback runs (the responses reload).
 */
public class AddResponseFragment extends SendTextDialogFragment {
    private String questionId;

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    @Override
    protected String title() {
        return Utils.getLocalString("discResponseTitle", "Ask");
    }

    @Override
    protected String hint() {
        return Utils.getLocalString("responseTextPlaceholder", "Your answer");
    }

    @Override
    protected boolean isComplete(String text) {
        return StringUtils.isNotEmpty(text);
    }

    @Override
    protected void send(String text, AsyncHandler<String> handler) {
        requestor.addResponse(questionId, text, SnappiiApplication.getInstance().getUserInfo().getName(), handler);
    }
}
