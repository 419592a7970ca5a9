/*
 * Lays out a tab's icon and title side by side, centered, inside a ViewGroup that accepts only
 * those children. The mode, read from the TabItemLayout styleable or set later, picks the content:
 * 0 is text only, 1 is image only, 2 is image then text. addView records which child is the image
 * and which is the text. onMeasure sizes the image as a square fraction of the available height
 * and lets the text take its natural width. onLayout centers the pair horizontally and each child
 * vertically.
 */
package com.solrafen.snappii.ui.view.MultiTab;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.R;

public class TabItemLayout extends ViewGroup {
    /**
     * Stays 0 (text only) when the view is built without attributes or when the attribute is
     * absent.
     */
    private int mode;
    private ImageView imageView = null;
    private TextView textView = null;
    /**
     * Height cap in raw pixels, used only when the parent leaves the height unspecified.
     */
    private int tabMaxHeight = 40;

    public TabItemLayout(Context context) {
        super(context);
    }

    public TabItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);

    }

    public TabItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabItemLayout, defStyleAttr, defStyleRes);
        mode = typedArray.getInt(0, 0);
        typedArray.recycle();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Keeps the first TextView unless mode is 1, and the first ImageView unless mode is 0. A
        // ViewStub is accepted but not recorded, and any other child, including a second TextView
        // or ImageView, throws. Only the recorded views are measured and laid out, so the children
        // the mode needs must be added before measuring.
        if ((1 != mode) && (null == textView) && (child instanceof TextView)) {
            textView = (TextView) child;
        } else if ((0 != mode) && (null == imageView) && (child instanceof ImageView)) {
            imageView = (ImageView) child;
        } else {
            if (!(child instanceof ViewStub)) {
                throw new IllegalArgumentException("Child view must be TextView, or ImageView");
            }
        }

        super.addView(child, index, params);
    }

    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
    }

    @Override
    protected MarginLayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Children must carry MarginLayoutParams, because measuring and layout cast to them to
        // read margins.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int origWidthMeasureSpec, int origHeightMeasureSpec) {
        int width = 0;

        int specHeightMode = MeasureSpec.getMode(origHeightMeasureSpec);
        // cap the height when the parent leaves it unconstrained
        int widthMeasureSpec = origWidthMeasureSpec;
        int heightMeasureSpec;
        if(specHeightMode == MeasureSpec.UNSPECIFIED){
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(tabMaxHeight, MeasureSpec.AT_MOST);
        } else {
            heightMeasureSpec = origHeightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height used to size the image comes from the spec, not from any child, so it is the
        // parent's limit or the 40 px cap.
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int wPadding = getPaddingLeft() + getPaddingRight();
        final int hPadding = getPaddingTop() + getPaddingBottom();
        if ((1 == mode) || (2 == mode)) {

            // Square image side is the height minus vertical padding, times 0.66 for icon only or
            // 0.46 beside text. For example, 100 px with 10 px padding gives 59 in mode 1 and 41
            // in mode 2.
            final int h = (int)((measuredHeight - hPadding) * ((1 == mode) ? .66f : .46f));
            measureViewWithMargins(imageView,
                    h , MeasureSpec.EXACTLY,
                    h, MeasureSpec.EXACTLY);

            width += getMeasuredWidthWithMargins(imageView);
        }

        if ((0 == mode) || (2 == mode)) {
            // An unspecified width lets the title measure at its natural width without being
            // squeezed by the tab.
            int widthMeasureSpecTemp = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measureChildWithMargins(textView,
                    widthMeasureSpecTemp, 0,
                    heightMeasureSpec, 0);

            width += getMeasuredWidthWithMargins(textView);
        }

        int widthMesure = widthMeasureSpec, heightMeasure = heightMeasureSpec;
        // When the parent fixes the width exactly, the size set by super.onMeasure is kept.
        // Otherwise the measured size is replaced using the children's total width plus horizontal
        // padding.
        if(MeasureSpec.getMode(widthMesure) != MeasureSpec.EXACTLY) {
            width += wPadding;
            widthMesure = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasure = heightMeasureSpec;
            setMeasuredDimension(widthMesure, heightMeasure);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int paddingLeft = getPaddingLeft();
        int itemLength = bottom - top - getPaddingTop() - getPaddingBottom();
        int width = right - left - paddingLeft - getPaddingRight();

        int sum = 0;
        if ((1 == mode) || (2 == mode)) {
            sum = getMeasuredWidthWithMargins(imageView);
        }
        if ((0 == mode) || (2 == mode)) {
            sum += getMeasuredWidthWithMargins(textView);
        }

        // Centers the children as one group; for example, an inner width of 200 with children
        // totalling 120 starts at 40 plus the left padding.
        int childLeft = (width - sum) / 2 + paddingLeft;
        if ((1 == mode) || (2 == mode)) {
            // Each child is centered vertically within the height left after padding.
            int childTop = (itemLength - getMeasuredHeightWithMargins(imageView)) / 2;
            layoutView(imageView, childLeft, childTop, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
            childLeft += getMeasuredWidthWithMargins(imageView);
        }

        if ((0 == mode) || (2 == mode)) {
            int childTop = (itemLength - getMeasuredHeightWithMargins(textView)) / 2;
            layoutView(textView, childLeft, childTop, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        }
    }

    private int getMeasuredWidthWithMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private int getMeasuredHeightWithMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private void layoutView(View view, int left, int top, int width, int height) {
        final MarginLayoutParams margins = (MarginLayoutParams) view.getLayoutParams();
        // Only the leading margins shift the position; the size is the child's measured size.
        left += margins.leftMargin;
        top += margins.topMargin;
        view.layout(left, top, left + width, top + height);
    }

    /**
     * Treats the given sizes as the space for the child plus its margins, subtracting the margins
     * before measuring in the given mode.
     */
    protected void measureViewWithMargins(View child, int widthUsed, int widthModeUsed,
                                          int heightUsed, int heightModeUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthUsed
                - lp.leftMargin - lp.rightMargin, widthModeUsed);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightUsed
                - lp.topMargin - lp.bottomMargin, heightModeUsed);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }
}
