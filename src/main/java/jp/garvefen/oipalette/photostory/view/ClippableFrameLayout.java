package jp.garvefen.oipalette.photostory.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout whose drawing can be clipped by a path.
 *
 */
public class ClippableFrameLayout extends RelativeLayout {

    /** The path used to clip drawing */
    private Path clipPath;

    /** Whether the clip path needs to be scaled to this view when drawing */
    private boolean clipScaled;


    public ClippableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }


    /**
     * Resets the clip state when the view is created with attributes.
     *
     * @param context
     * @param attrs
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (null == attrs)
            return;

        // Only runs when attributes are present. A view starts with no clip, so nothing is clipped
        // until applyClipPath is called.
        clipPath = null;
        clipScaled = false;
    }


    public void applyClipPath(Path path, boolean scaled) {
        // Hardware-accelerated canvases did not support clipPath on older Android versions, so
        // drawing goes through a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clipPath = path;
        clipScaled = scaled;
        invalidate();
    }


    /**
     * Overriding this method, allows us to clip all the drawing of subviews.
     *
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (clipPath != null) {
            // Copies the path so the stored one is never transformed. Otherwise the scaling would
            // compound on every draw.
            Path path = new Path(clipPath);
            if (clipScaled) {
                Matrix matrix = new Matrix();
                // A scaled path is in unit coordinates. On a 200x100 view the point (0.5, 1) maps
                // to (100, 100).
                matrix.setScale(getWidth(), getHeight());
                path.transform(matrix);
            }

            canvas.clipPath(path);
        }
        super.dispatchDraw(canvas);
    }


    /**
     * Set the clip path to be used for drawing the
     * elements of this frame.
     *
     * @param path
     */
    public void setClipPath(Path path) {
        applyClipPath(path, false);
    }
}
