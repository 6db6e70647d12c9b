package net.calsazo.idreesabkar;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports being focused, so its marquee keeps scrolling.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Always returns true so that the marquee scrolling is never stopped.
     */
    @Override
    public boolean isFocused() {
        // TextView runs a marquee only while it reports focus, so this keeps it scrolling even
        // when another view holds focus.
        return true;
    }

    /**
     * @see #isFocused()
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Losing focus is never passed to TextView, so its handling of focus loss, which would
        // stop the marquee, does not run.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * @see #isFocused()
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Same for window focus: only gaining it is passed on.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

}
