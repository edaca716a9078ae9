package jp.garvefen.oipalette.photostory.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import jp.garvefen.oipalette.ResourceStyleables;

public class FixedAspectRatioRelativeLayout extends RelativeLayout {

    /** The view's aspect width, possibly retrieved from custom attributes */
    private float aspectWidth;

    /** The view's aspect height, possibly retrieved from custom attributes */
    private float aspectHeight;


    public FixedAspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }
 
    /**
     * Gets custom attributes from attrs.xml.
     *
     * @param context
     * @param attrs
     */
    private void readAttributes(Context context, AttributeSet attrs){
        if (null == attrs)
            return;

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                ResourceStyleables.FixedAspectRatioRelativeLayout);
        // Index 1 is read as width and index 0 as height. These must match the attribute order of
        // the styleable.
        aspectWidth = typedArray.getFloat(1, 0);
        aspectHeight = typedArray.getFloat(0, 0);
        typedArray.recycle();
    }
 

    /**
     * Sets the aspect ratio for this view. During the
     * measure phase of the layout process, the framework
     * will take this value into consideration and set the view's
     * bounds accordingly.
     *
     * @param width the relative width
     * @param height the relative height
     */
    public void setAspectRatio(float width, float height) {
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
        invalidate();
    }


    /**
     * Returns the height we use in the aspect ratio.
     *
     * @return
     */
    public float getAspectRatioHeight() {
        return aspectHeight;
    }


    /**
     * Returns the width we use in the aspect ratio.
     *
     * @return
     */
    public float getAspectRatioWidth() {
        return aspectWidth;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A missing or non-positive ratio gives ordinary RelativeLayout measuring.
        if (aspectWidth <= 0 || aspectHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Only the sizes are used. The spec modes are ignored, and the result is always measured
        // EXACTLY.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = widthSize;
        int height = (int) ((width * (double) aspectHeight) / aspectWidth);
        // Fits the ratio inside both limits. With 4:3, a width of 800 and a height limit of 500:
        // height 600 exceeds 500, so the result becomes 666x500.
        if (height > heightSize) {
            height = heightSize;
            width = (int) ((height * (double) aspectWidth) / aspectHeight);
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
