/*
 * Button for one community question, with the question's id and text read from JSON.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import lombok.Getter;
import lombok.Setter;

/**
 * A community question with its responses.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class CommunityQuestionControl extends SnappiiButton {
    private String questionId;
    private String question;

    public CommunityQuestionControl() {
    }

    public CommunityQuestionControl(SnappiiButton button, JsonObject json) {
        super(button);
        // Reads questionId and question after the superclass constructor has taken the button.
        ControlFields.read(json, this, CommunityQuestionControl.class);
    }
}
