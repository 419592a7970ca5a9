/*
 * A button whose background, text color, size and font come from the app theme and config. Outside
 * edit mode the theme is read; in edit mode fixed defaults are kept. It builds a state-list
 * background that tints a pressed drawable with the press color and a normal drawable with the
 * normal color. Any exception while styling is logged.
 */
package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.ui.drawable.CustomStateListDrawable;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.the_mobile_app_shop.load_one_app.R;

public class SystemButton extends SButton {

    public static final String TAG = SystemButton.class.getSimpleName();

    public SystemButton(Context context) {
        super(context);
    }

    public SystemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTheme() {
        try {
            // Defaults used in the layout editor preview, where the theme and config are not read.
            int pressColor = Color.LTGRAY;
            int normalColor = Color.WHITE;
            int textColor = Color.BLACK;
            if (!isInEditMode()) {
                AppTheme appTheme = SnappiiApplication.getAppTheme();
                int pressColorConf = appTheme.getButtonTheme().getPressColor();
                // A press color of -1 in the theme means none is set, so a fixed fallback color is
                // used.
                pressColor = pressColorConf != -1 ? pressColorConf : 0xFFFFBB00;
                normalColor = appTheme.getButtonTheme().getBackgroundColor();
                textColor = appTheme.getButtonTheme().getTextColor();

                Config config = SnappiiApplication.getConfig();
                // Size in pixels is (initTextSize - 2) * scale. Example: init 16 and scale 2 give
                // 28 px.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((config.getInitTextSize() - 2.0F) * config.getScale()));

                Typeface typeface = StylingUtils.getTypeFaceOneOf(
                        appTheme.getGlobalFont(), "Verdana");
                // Requests bold style only when the resolved typeface is itself bold.
                setTypeface(typeface, typeface.isBold() ? Typeface.BOLD : Typeface.NORMAL);
            }

            Drawable pressedNormalDrawable = getResources().getDrawable(R.drawable.btn_snappii_normal);
            Drawable pressedPressDrawable = getResources().getDrawable(R.drawable.btn_snappii_pressed);

            CustomStateListDrawable stateListDrawable = new CustomStateListDrawable(PorterDuff.Mode.MULTIPLY);
            stateListDrawable.setPressColor(pressColor);
            // The pressed state is added before the wildcard because a state list uses the first
            // matching entry. Added after it, the wildcard would match the pressed state too.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedPressDrawable);
            stateListDrawable.setNormalColor(normalColor);
            stateListDrawable.addState(StateSet.WILD_CARD, pressedNormalDrawable);

            setTextColor(textColor);

            ViewUtils.setBackgroundDrawable(this, stateListDrawable);
        } catch (Exception e) {
            // On failure the button keeps whatever background and text styling it had.
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
