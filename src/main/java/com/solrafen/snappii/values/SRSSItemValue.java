/*
 * Wraps one RSS item and ties the empty flag to it; clones share the same item object.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.rssfeeds.RssItem;

public class SRSSItemValue extends SValue {

    private RssItem rssItem;

    public SRSSItemValue() {
        super();
    }

    public SRSSItemValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SRSSItemValue other) {
        super.copyTo(other);
        other.rssItem = this.rssItem;
    }

    @Override
    public SRSSItemValue clone(String newControlId) {
        SRSSItemValue cloned = new SRSSItemValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public RssItem getRssItem() {
        return rssItem;
    }

    public void setRssItem(RssItem rssItem) {
        this.rssItem = rssItem;
        // Null marks the value empty and any item marks it filled, so the flag follows the last
        // item set.
        setEmpty(rssItem == null);
    }
}
