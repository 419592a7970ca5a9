/*
 * A file value that also keeps a thumbnail reference; copyTo passes it to clones, but
 * serialization is the file value's, so the thumbnail is not written to the JSON.
 */
package com.solrafen.snappii.values;

public class SVideoValue extends SFileValue {

    private String thumbnail;

    public SVideoValue() {
        super();
    }

    public SVideoValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SVideoValue other) {
        super.copyTo(other);
        other.thumbnail = this.thumbnail;
    }

    @Override
    public SVideoValue clone(String newControlId) {
        SVideoValue cloned = new SVideoValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        // Stored as given, null included.
        this.thumbnail = thumbnail;
    }
}
