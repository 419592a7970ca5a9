/*
 * Keeps a notification's image and text next to the base value; setting the notification text also
 * sets the inherited text, so the text value and toString follow the notification text.
 */
package com.solrafen.snappii.values;

/**
 * A deal (push notification) shown in the notifications list.
 */
public class SDealValue extends SValue {

    private String notificationImage;

    private String notificationText;

    public SDealValue() {
        super();
    }

    public SDealValue(String controlId) {
        super(controlId);
    }

    /**
     * Copies both notification fields after the base fields; clone calls this and then sets the
     * new control id.
     */
    protected void copyTo(SDealValue other) {
        super.copyTo(other);
        other.notificationImage = this.notificationImage;
        other.notificationText = this.notificationText;
    }

    @Override
    public SDealValue clone(String newControlId) {
        SDealValue cloned = new SDealValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public String getNotificationImage() {
        return notificationImage;
    }

    public void setNotificationImage(String notificationImage) {
        this.notificationImage = notificationImage;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
        // Keeps the base text in step; a null text is stored as null here while the base text
        // becomes an empty string.
        setTextValue(notificationText);
    }
}
