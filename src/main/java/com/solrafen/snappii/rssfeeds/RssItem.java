/*
 * Holds one feed item's title, publication date text and HTML description, all set once at
 * construction. It is Serializable, so a whole item can travel as a serializable extra.
 */
package com.solrafen.snappii.rssfeeds;

import java.io.Serializable;

/**
 * One item of an RSS feed; the description is HTML.
 */
@SuppressWarnings("serial")
public class RssItem implements Serializable {
    /**
     * None of the three fields is checked, so any of them may be null.
     */
    private String title;
    private String pubDate;
    private String description;

    public RssItem(String title, String pubDate, String description) {
        this.title = title;
        this.pubDate = pubDate;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getDescription() {
        return description;
    }
}
