/*
 * Fetches and parses the control's RSS feed on a new thread started in createView, then returns to
 * the main looper. There it either shows the items through RSSArrayAdapter or, if reading or
 * parsing threw, shows a toast. read walks the XML with a pull parser and builds one RssItem for
 * each item element from its title, pubDate and description text. The view holds no form value.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.RSSFeedControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.ui.adapters.RSSArrayAdapter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of the control's RSS feed (title, date and description of each), loaded in the
 * background. The list is the only content: the view holds no form value.
 */
public class SRSSFeedView extends ListView implements SView<SValue> {
    private static final String TAG = SRSSFeedView.class.getSimpleName();

    private String controlId;
    private SnappiiFrame frame;

    public SRSSFeedView(Context context) {
        super(context);
    }

    public static SView createView(Context context, RSSFeedControl control) {
        final SRSSFeedView view = new SRSSFeedView(context);
        view.controlId = control.getControlId();
        view.frame = control.getFrame();
        final String url = control.getFeedUrl();
        // The adapter and the toast have to be set on the UI thread, while the fetch runs on its
        // own thread; this handler brings the results back.
        final Handler main = new Handler(Looper.getMainLooper());
        // Each created view starts one thread, which holds the view until the feed has been read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<RssItem> items = read(url);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setAdapter(new RSSArrayAdapter(view.getContext(), items));
                        }
                    });
                } catch (final Exception e) {
                    // Any failure, whether network or XML, ends in a log entry and a toast, and
                    // the list stays empty.
                    Log.e(TAG, "Feed not loaded: " + url, e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(view.getContext(), Utils.getLocalString("rssLoadErrorMessage",
                                    "The news could not be loaded."), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
        return view;
    }

    /** The items of an RSS 2.0 feed. */
    static List<RssItem> read(String url) throws Exception {
        List<RssItem> items = new ArrayList<>();
        // try-with-resources closes the stream whether parsing ends normally or throws.
        try (InputStream in = new URL(url).openStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding leaves the parser to work out the encoding from the document itself.
            parser.setInput(in, null);
            // title also serves as a flag: it is non-null only between an item's start and end
            // tags, so text outside items, such as the channel's own title, is skipped.
            String title = null, date = null, description = null, tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("item".equals(tag)) {
                        title = date = description = "";
                    }
                } else if (event == XmlPullParser.TEXT && title != null) {
                    if ("title".equals(tag)) {
                        // Text is appended rather than assigned, so text that arrives in several
                        // TEXT events is kept whole.
                        title += parser.getText();
                    } else if ("pubDate".equals(tag)) {
                        date += parser.getText();
                    } else if ("description".equals(tag)) {
                        description += parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // Clearing the tag at every end tag keeps whitespace between elements out of
                    // the last field read.
                    tag = null;
                    if ("item".equals(parser.getName())) {
                        // A field the item lacks is stored as "", not null.
                        items.add(new RssItem(title, date, description));
                        title = null;
                    }
                }
            }
        }
        return items;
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
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
        // the feed is the content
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
        // nothing to tell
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
}
