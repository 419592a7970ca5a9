package com.solrafen.snappii.config.controls;

/**
 * The list of the community's questions, each with its author, date and number of responses.
 */
@SuppressWarnings("serial")
public class CommunityQuestionsControl extends SnappiiButton {

    public CommunityQuestionsControl() {
    }

    public CommunityQuestionsControl(SnappiiButton button) {
        super(button);
    }
}
