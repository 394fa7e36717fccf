/*
 * Makes a TextView act as permanently focused so a marquee keeps scrolling: isFocused always
 * answers true, and focus losses, for the view or its window, never reach TextView.
 */
package com.ixlevan.usanewyork;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom TextView that has a focus property that's always true - thus always handles scrolling text
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }//constructor

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }//constructor

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }//constructor

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView, so its handling of a focus loss never runs.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are dropped the same way.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}//ScrollingTextView
