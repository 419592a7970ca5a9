package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/** A text view that ends its last allowed line with an ellipsis when the text is longer. */
public class EllipsizingTextView extends TextView {

    public EllipsizingTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    private boolean singleLine;

    @Override
    public void setMaxLines(int maxLines) {
        // A single line ellipsizes only in single-line mode; setSingleLine calls back here, so the
        // mode is switched only when it changes.
        if (singleLine != (maxLines == 1)) {
            singleLine = maxLines == 1;
            setSingleLine(singleLine);
        }
        super.setMaxLines(maxLines);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
