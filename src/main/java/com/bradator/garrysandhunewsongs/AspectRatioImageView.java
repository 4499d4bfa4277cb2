package com.bradator.garrysandhunewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom {@link ImageView} that keeps the aspect ratio of its drawable while respecting the available width and/or
 * height. Moreover, a maximum width and height in relation to an ancestor view may be set.
 */
public class AspectRatioImageView extends ImageView {
    // Flags of the adjust attribute
    private static final int AUTO_ADJUST_WIDTH = 1;
    private static final int AUTO_ADJUST_HEIGHT = 2;

    // Value of the reference view attribute if no view is set
    private static final int NO_VIEW = -1;

    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int relativeToViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Retrieve custom XML attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit field. A value of 3 sets both flags, and 0 leaves
        // ImageView's own measuring untouched.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & AUTO_ADJUST_WIDTH)
                == AUTO_ADJUST_WIDTH;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & AUTO_ADJUST_HEIGHT)
                == AUTO_ADJUST_HEIGHT;
        // Without a reference view id, the ancestor limit below is skipped entirely.
        this.relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, NO_VIEW);
        // Both ratios default to 1, and a pair of 1 and 1 skips the ancestor limit even when a
        // reference view is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Every attribute is read before recycling, because the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    /**
     * Override to
     * - adjust the image width and/or height to the image dimensions provided the image is available and the
     * corresponding adjust flag is set,
     * - respect the available width and height,
     * - respect width and height relative to an ancestor view as specified by the reference view and ratio attributes.
     * @param widthMeasureSpec Width measure spec.
     * @param heightMeasureSpec Height measure spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height measure modes and sizes
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // View insets
        int inset = getPaddingLeft() + getPaddingRight();
        int vInset = getPaddingTop() + getPaddingBottom();

        // Set maximum dimensions
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - inset;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vInset;

        // If an ancestor view is set as reference and a ratio is specified, make sure the maximum dimensions do not
        // surpass the ratio of that view's size
        if (relativeToViewId != NO_VIEW && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            View parentView;
            // Walks up the parents until the first one that is not a View. If no ancestor has the
            // id, the limits stay unchanged.
            while ((parentView = parent instanceof View ? (View) parent : null) != null) {
                if (parentView.getId() == relativeToViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
                        // the measured size is used instead, which may still be from an earlier
                        // pass or 0.
                        double parentWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                        double ratioMaxWidth = (parentWidth * widthRatio) - inset;
                        double parentHeight = params.height > 0 ? params.height : parentView.getMeasuredHeight();
                        double ratioMaxHeight = (parentHeight * heightRatio) - vInset;
                        // The ancestor can only tighten a limit, and non-positive results are
                        // ignored. Example: parent width 1000, ratio 0.5, padding 20 give 480.
                        if (ratioMaxWidth > 0 && maxWidth > ratioMaxWidth) maxWidth = ratioMaxWidth;
                        if (ratioMaxHeight > 0 && maxHeight > ratioMaxHeight) maxHeight = ratioMaxHeight;
                    }
                    // Only the nearest ancestor with the id is considered.
                    break;
                }
                parent = parentView.getParent();
            }
        }

        // Adjust bounds
        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // If the drawable has been found, we can retrieve its width and height and may now determine the
                // maximum scale the image may have to 1. not exceed the maximum width, 2. not exceed the maximum height
                double w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they keep ImageView's
                // measuring.
                if (w > 0 && h > 0) {
                    // Get the scaling factor; choose the lower one from the ones calculated according to the maximum
                    // width and the maximum height that may not be exceeded!
                    double maxScale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));

                    // Set the new dimensions
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w * maxScale + 0.5) + inset, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h * maxScale + 0.5) + vInset, MeasureSpec.EXACTLY));
                }
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (adjustWidth) {
                // Set the new height from the maximum width if the drawable could be found
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Height follows the drawable's aspect ratio at the maximum width, rounded.
                    // Example: 480 wide, drawable 200x100 gives 240 plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (0.5 + (maxWidth * d.getIntrinsicHeight() / w)) + vInset,
                                    MeasureSpec.EXACTLY));
                }
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (adjustHeight) {
                // Set the new width from the maximum height if the drawable could be found
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // This is the mirror of the width case. Example: 600 high, drawable 200x100
                    // gives 1200 plus horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (0.5 + (maxHeight * d.getIntrinsicWidth() / h)) + inset,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // If no image is present, simply keep ImageView's behaviour!
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
