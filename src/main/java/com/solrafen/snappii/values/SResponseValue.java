/*
 * Adds a question id to the base value; the question text sits in the inherited text, so toString
 * and the JSON payload give the question text, not the id.
 */
package com.solrafen.snappii.values;

/**
 * A community question whose responses are listed: the text value is the question text.
 */
public class SResponseValue extends SValue {

    private String questionId;

    public SResponseValue() {
        super();
    }

    public SResponseValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SResponseValue other) {
        super.copyTo(other);
        other.questionId = this.questionId;
    }

    @Override
    public SResponseValue clone(String newControlId) {
        SResponseValue cloned = new SResponseValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        // Stored as given, null included; copyTo passes it to clones.
        this.questionId = questionId;
    }
}
