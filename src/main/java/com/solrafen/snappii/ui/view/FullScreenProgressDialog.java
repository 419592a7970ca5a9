/*
 * Builds a dialog that holds only a progress spinner on a transparent window stretched over the
 * whole screen, which the back key cannot close; callers get it through show.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

/** A spinner over the whole screen that the user cannot dismiss. */
public class FullScreenProgressDialog extends Dialog {

    private FullScreenProgressDialog(Activity activity) {
        super(activity);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(activity), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static FullScreenProgressDialog show(Activity activity) {
        FullScreenProgressDialog dialog = new FullScreenProgressDialog(activity);
        // Showing a dialog for a finishing activity can fail, so it is then returned unshown,
        // still safe to dismiss.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }
}
