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

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // A single line ellipsizes only in single-line mode.
        setSingleLine(maxLines == 1);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
