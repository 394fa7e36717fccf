/*
 * Paints one drawable over the four edge strips that the system window insets cover, on top of the
 * frame's children. fitSystemWindows supplies the insets and turns drawing on. Draw then lays out
 * and paints the strips, and the attach and detach hooks tie the drawable's redraw callback to
 * this view. Nothing is painted until insets have arrived.
 */
package com.ixlevan.usanewyork;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout which draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;

    private Rect insets;

    private Rect scrimBounds;

    private ScrimInsetsFrameLayout.InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrimBounds = new Rect();
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scrimBounds = new Rect();
        initAttributes(context, attrs, defStyleAttr);
    }//Constructors

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Index 0 is the first attribute of the ScrimInsetsFrameLayout styleable; when the
        // attribute is absent, scrimDrawable stays null.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until fitSystemWindows delivers insets, so no draw pass runs for a
        // scrim with nowhere to go.
        setWillNotDraw(true);
    }//initAttributes

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible edges while content
            // scrolls. Example: 1080x1920 with top 63 and bottom 126 gives a top strip over 0..63,
            // a bottom strip over 1794..1920 and side strips over 63..1794, so corners are not
            // painted twice.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }//draw

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Kept as a copy; returning true without calling super consumes the insets and applies no
        // padding for them.
        this.insets = new Rect(insets);
        setWillNotDraw((scrimDrawable == null));

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }//fitSystemWindows

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable request redraws of this view; it is cleared on
            // detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(ScrimInsetsFrameLayout.InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}//ScrimInsetsFrameLayout
