/*
 * Builds MainActivity through Robolectric and polls until either a form holding a control is
 * shown, or loading ended with no config and some text appeared. It then lets the main looper run
 * for about two seconds before drawing the decor view into a bitmap. Three recursive walks over
 * the view tree share the same visibility test: shownText finds the first visible text outside the
 * toolbar, describe sorts views into bottom-bar tabs, app controls and loose texts, and texts
 * collects every visible text or hint under one control.
 */
package com.solrafen.snappii;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.solrafen.snappii.ui.activities.MainActivity;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the program the way a user opens the app: the server replacement serves the app definition
 * folder given by -Dapp.data (the sample stubs/data by default), the manifest's launcher starts and
 * loads it; then the screen is drawn to target/screen.png (or -Dscreen=FILE) and what it shows is
 * printed. Not a test: surefire runs it only by name (README, "Start the program").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {
    @Rule
    public StubServerRule server = new StubServerRule(new File(System.getProperty("app.data", "stubs/data")));

    @Test
    public void start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View screen = activity.getWindow().getDecorView();
        TestUtils.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                FormView form = TestUtils.find(screen, FormView.class);
                // Since && binds before ||, these are two separate cases: a form view holding its
                // control, or no loaded config plus some text on screen, such as an error message
                // after a failed load.
                return form != null && form.getControl() != null || SnappiiApplication.getConfig() == null && shownText(screen) != null;
            }
        });
        // Twenty rounds of a 100 ms sleep plus main-looper idling, about two seconds in all, let
        // posted work and layout finish before the screen is drawn.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }

        // The bitmap takes the decor view's size, so the view must already be laid out; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder text = new StringBuilder("\n=== The screen (").append(png).append(") ===\n");
        text.append("Title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        StringBuilder tabs = new StringBuilder();
        StringBuilder controls = new StringBuilder();
        // One walk fills both builders: tab labels go on the Tabs line, and controls and texts
        // follow on their own lines.
        describe(screen, tabs, controls);
        text.append("Tabs:").append(tabs).append('\n').append(controls);
        System.out.println(text);
    }

    /** The first text shown on the screen outside the action bar (the load error), or null. */
    private static String shownText(View view) {
        if (view instanceof TextView && onScreen(view) && ((TextView) view).getText().length() > 0
                && view.getParent() instanceof ViewGroup && !(view.getParent() instanceof android.support.v7.widget.Toolbar)) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = shownText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean onScreen(View view) {
        // A view counts only when it and all its ancestors are shown and some part of it lies
        // within the visible area.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Tabs of the bottom bar ([x] the shown one); each control on screen with its texts; other texts. */
    private static void describe(View view, StringBuilder tabs, StringBuilder controls) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof CheckedTextView) {
            CheckedTextView tab = (CheckedTextView) view;
            tabs.append(tab.isChecked() ? " [" : " ").append(tab.getText()).append(tab.isChecked() ? "]" : "");
            // Returns without descending, since a tab's own text is all that is recorded.
            return;
        }
        // App views other than the form container are listed with all their visible texts, and
        // describe does not walk below them, so nested controls appear only as texts of the outer
        // one.
        if (view instanceof SView && !(view instanceof FormView)) {
            StringBuilder texts = new StringBuilder();
            texts(view, texts);
            controls.append("- ").append(((SView) view).getControlId()).append(" (")
                    .append(view.getClass().getSimpleName()).append(")").append(texts).append('\n');
        } else if (view instanceof TextView) {
            // Empty texts and toolbar texts, such as the title already printed, are skipped.
            if (((TextView) view).getText().length() > 0 && !(view.getParent() instanceof android.support.v7.widget.Toolbar)) {
                controls.append("Text: ").append(((TextView) view).getText()).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), tabs, controls);
            }
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (!onScreen(view)) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so blank inputs still show what they ask for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(" '").append(shown).append("'");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
