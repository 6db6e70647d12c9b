/*
 * Relative layout that covers its system-window insets with a drawable. The drawable is read from
 * insetForeground in the ScrimInsetsFrameLayout styleable. Each fitSystemWindows call saves the
 * insets, enables drawing if a drawable exists and schedules a redraw. draw then paints four edge
 * bands over the children.
 */
package net.calsazo.idreesabkar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;
    /**
     * Reused across bands and frames to avoid allocating during draw.
     */
    private Rect scrimBounds;
    /**
     * Copy of the last insets received; null means draw skips the bands.
     */
    private Rect insetsRect;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrimBounds = new Rect();
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrimBounds = new Rect();
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(array == null) return;
        // A missing attribute leaves this null, so no bands are ever painted.
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();

        // Off until fitSystemWindows, which is where the insets needed for the bands arrive.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children first, so the bands overlay them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if(insetsRect != null && scrimDrawable != null) {
            int saved = canvas.save();

            // Offsets by the scroll position so the bands stay at the screen edges while the
            // content moves.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insetsRect.top);
            // For example, with width 1440, height 2560 and insets top 84, left 0, right 0 and
            // bottom 168, the bands are (0,0,1440,84) and (0,2392,1440,2560), and both side bands
            // have zero width.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insetsRect.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restores the saved state, removing the scroll translation.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Kept as a copy and not passed to super, so the layout gets no padding from the insets;
        // true marks them consumed.
        this.insetsRect = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(ScrimInsetsRelativeLayout.this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Hooks the drawable to this view so its invalidations reach the view while it is
        // attached.
        if(scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {

    }

}
