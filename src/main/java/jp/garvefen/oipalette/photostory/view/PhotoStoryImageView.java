package jp.garvefen.oipalette.photostory.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.frame.ViewUtils;
import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;

/**
 * Simple ImageView supporting touch events.
 *
 */
public class PhotoStoryImageView extends ImageView {

    /** Dimensions of the currently displayed bitmap */
    private float bitmapWidth = 0;
    private float bitmapHeight = 0;

    /** Start touch mode */
    private static final int TOUCH_NONE = 0;

    /** Touch translate mode */
    private static final int TOUCH_DRAG = 1;

    /** Touch zoom mode */
    private static final int TOUCH_ZOOM = 2;

    /** Saved matrix */
    private Matrix savedMatrix;

    /** Current touch mode */
    private int touchMode = TOUCH_NONE;

    /** Scale applied to default image size */
    private float defaultScaleX = 1.0f;
    private float defaultScaleY = 1.0f;

    /** Total translation from default state */
    private float translateX = 0.0f;
    private float translateY = 0.0f;

    /** Zoom limit */
    private float zoomLimit = 1.0f;

    /** Previous touch location, used for computing translations */
    private PointF lastTouch = new PointF();

    /** Current status of the image view */
    private PhotoStoryLayout.ImageState state = PhotoStoryLayout.ImageState.NOCAPTURE;

    /** Pivot point for the current pinch zoom */
    private PointF pivot = new PointF();

    /** The distance between fingers at the last move event */
    private float pinchDistance;



    public PhotoStoryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 

    /**
     * Translates the image by the given amounts.
     *
     * @param dx
     * @param dy
     */
    private void translateImage(float dx, float dy) {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float translationX = values[Matrix.MTRANS_X];
        float translationY = values[Matrix.MTRANS_Y];
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];

        if (translationX + dx > 0) {
            dx = 0 - translationX;
        } else if(translationX + bitmapWidth * scaleX + dx < getWidth()) {
            dx = getWidth() - translationX - bitmapWidth * scaleX;
        }

        if (translationY + dy > 0) {
            dy = 0 - translationY;
        } else if(translationY + bitmapHeight * scaleY + dy < getHeight()) {
            dy = getHeight() - translationY - bitmapHeight * scaleY;
        }
        if (dx != 0 || dy != 0) {
            getImageMatrix().postTranslate(dx, dy);
            translateX += dx;
            translateY += dy;
            invalidate();
        }
    }


    private void scaleImage(float scaleFactor) {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float currentScaleX = values[Matrix.MSCALE_X];
        float currentScaleY = values[Matrix.MSCALE_Y];

        // Prevent excessive zoom in or out,
        // and maintain same aspect ratio
        float scale = scaleFactor;
        if (currentScaleX * scale < defaultScaleX * zoomLimit) {
            scale = defaultScaleX * zoomLimit / currentScaleX;
        } else if (currentScaleX * scale > defaultScaleX * zoomLimit * 2.0f) {
            scale = defaultScaleX * zoomLimit * 2.0f / currentScaleX;
        }
        if (currentScaleY * scale < defaultScaleY * zoomLimit) {
            scale = defaultScaleY * zoomLimit / currentScaleY;
        } else if (currentScaleY * scale > defaultScaleY * zoomLimit * 2.0f) {
            scale = defaultScaleY * zoomLimit * 2.0f / currentScaleY;
        }
        if (scale != 1.0f) {
            getImageMatrix().postScale(scale, scale, pivot.x, pivot.y);
            invalidate();
            // Scaling about the pivot can expose an edge, so the position is re-clamped.
            translateImage(0, 0);
        }
    }


    /**
     * Fits a new image size to this view.
     *
     * @param newWidth
     * @param newHeight
     * @param oldWidth
     * @param oldHeight
     */
    private void fitToSize(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // Don't scale when sizes are undefined
        if (oldHeight == 0 || oldWidth == 0 || bitmapWidth == 0 || bitmapHeight == 0)
            return;

        float ratioX = newWidth * 1.0f / oldWidth;
        float ratioY = newHeight * 1.0f / oldHeight;
        defaultScaleX *= ratioX;
        defaultScaleY *= ratioY;
        if (ratioX != 1.0f || ratioY != 1.0f) {
            getImageMatrix().postScale(ratioX, ratioY);
            invalidate();
            translateImage(0, 0);
        }
    }


    /**
     * Saves the current matrix to be restored after an
     * image touch or size event, for example.
     */
    public void saveMatrix() {
        savedMatrix = new Matrix(getImageMatrix());
    }


    /**
     * Resets the entire internal state of this view.
     * Typically used when recycling Adapter views.
     */
    public void resetState() {
        setScaleType(ScaleType.MATRIX);

        touchMode = TOUCH_NONE;
        lastTouch = new PointF();
        savedMatrix = null;
        pivot = new PointF();
        pinchDistance = 0;
        defaultScaleX = 1.0f;
        defaultScaleY = 1.0f;
        zoomLimit = 1.0f;
        translateX = 0;
        translateY = 0;
    }


    /**
     * Restores a saved matrix.
     */
    public void restoreMatrix() {
        if (savedMatrix != null) {
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(savedMatrix);
            savedMatrix = null;
        }
    }


    /**
     * Discards a saved matrix, if one exists.
     */
    public void discardSavedMatrix() {
        savedMatrix = null;
    }


    /**
     * Returns the height of the currently displayed bitmap.
     *
     * @return
     */
    public float getBitmapHeight() {
        return bitmapHeight;
    }


    /**
     * Returns the width of the currently displayed bitmap.
     *
     * @return
     */
    public float getBitmapWidth() {
        return bitmapWidth;
    }


    /**
     * Returns the default scale for the image view.
     *
     * @return x, y
     */
    public float[] getDefaultScale() {
        return new float[] {defaultScaleX, defaultScaleY};
    }


    /**
     * Gets the attributes of the image matrix.
     *
     * @return
     */
    public ImageAttributes getImageAttr() {
        // Returns null unless the state is CAPTURED.
        if (state != PhotoStoryLayout.ImageState.CAPTURED) {
            return null;
        }
        ImageAttributes attr = new ImageAttributes();
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float currentScaleX = values[Matrix.MSCALE_X];
        float currentScaleY = values[Matrix.MSCALE_Y];

        // Scale is stored relative to the default fit, so it can be reapplied to a view of another
        // size.
        float relScaleX = currentScaleX / defaultScaleX;
        float relScaleY = currentScaleY / defaultScaleY;

        attr.scaleX = relScaleX;
        attr.scaleY = relScaleY;
        attr.translateX = translateX;
        attr.translateY = translateY;

        return attr;
    }


    /**
     * Returns the current image state.
     * 
     * @return
     */
    public PhotoStoryLayout.ImageState getState() {
        return state;
    }


    /**
     * Enables a larger zoom in.
     */
    public void enableExtendedZoom() {
        // Raises both zoom bounds: the scale then ranges from twice to four times the default fit.
        // The next setImageBitmap or resetState sets the limit back to 1.
        zoomLimit = 2.0f;
    }


    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Post on a delay to run once the view has settled into final dimensions
        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fitToSize(w, h, oldw, oldh);
                }
            }, 110);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled only in the CAPTURED state. All other touches go to ImageView.
        if (state == PhotoStoryLayout.ImageState.CAPTURED) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchMode = TOUCH_NONE;
                    lastTouch.set(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                    if (touchMode != TOUCH_NONE) {
                        touchMode = TOUCH_NONE;
                        // Consumes the up that ends a drag or a pinch, so it does not also count
                        // as a tap.
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMode = TOUCH_ZOOM;
                    // Find the distance between the two touches
                    PointF tap0 = new PointF(event.getX(0), event.getY(0));
                    PointF tap1 = new PointF(event.getX(1), event.getY(1));
                    // Reads pointers 0 and 1 only. The midpoint becomes the zoom pivot.
                    pinchDistance = ViewUtils.distance(tap0, tap1);
                    pivot = ViewUtils.midpoint(tap0, tap1);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Only treat move as a drag if over a certain delta in one direction,
                    // otherwise treat it like a tap with some small movement
                    if (touchMode == TOUCH_NONE && event.getPointerCount() < 2) {
                        float deltaX = event.getX() - lastTouch.x;
                        float deltaY = event.getY() - lastTouch.y;
                        // Below 10 px the move is treated as a tap with a small movement, not a
                        // drag.
                        if (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10) {
                            touchMode = TOUCH_DRAG;
                        }
                    }
                    if (touchMode == TOUCH_DRAG) {
                        translateImage(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                        lastTouch.set(event.getX(), event.getY());
                        return true;
                    } else if (touchMode == TOUCH_ZOOM && event.getPointerCount() == 2) {
                        // Find the new distance between the touches, average as scale of new touch
                        PointF newTap0 = new PointF(event.getX(0), event.getY(0));
                        PointF newTap1 = new PointF(event.getX(1), event.getY(1));
                        float newPinchDistance = ViewUtils.distance(newTap0, newTap1);
                        // The ratio of the new finger distance to the last one is the zoom factor.
                        // Changes under 10 px are ignored.
                        if (Math.abs(newPinchDistance - pinchDistance) > 10) {
                            scaleImage(newPinchDistance / pinchDistance);
                            pinchDistance = newPinchDistance;
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }


    /**
     * Expects setImageBitmap to have run first, since it zeroes translateX and translateY;
     * otherwise the translation adds to the current one. Scaling is done about the view center
     * before translating. A null attr is ignored.
     */
    public void setImageAttr(ImageAttributes attr) {
        if (attr == null) {
            return;
        }
        float pivotX = getWidth() / 2.0f;
        float pivotY = getHeight() / 2.0f;
        setScaleType(ScaleType.MATRIX);
        getImageMatrix().postScale(attr.scaleX, attr.scaleY, pivotX, pivotY);
        invalidate();
        translateImage(attr.translateX, attr.translateY);

    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        // CENTER_CROP sets the default fit, and its scale is read back as the default. bm must not
        // be null, because its width and height are read below.
        setScaleType(ScaleType.CENTER_CROP);
        super.setImageBitmap(bm);

        float[] matrixContents = new float[9];
        getImageMatrix().getValues(matrixContents);
        defaultScaleX = matrixContents[Matrix.MSCALE_X];
        defaultScaleY = matrixContents[Matrix.MSCALE_Y];
        zoomLimit = 1.0f;
        translateX = 0.0f;
        translateY = 0.0f;

        // CANNOTCAPTURE images are shown with matrix scale type,
        // enlarged twofold around the view center
        if (state == PhotoStoryLayout.ImageState.CANNOTCAPTURE) {
            setScaleType(ScaleType.MATRIX);
            getImageMatrix().postScale(2, 2, getWidth()/2, getHeight()/2);
            invalidate();
        }

        bitmapWidth = bm.getWidth();
        bitmapHeight = bm.getHeight();

        // A matrix saved before the bitmap change replaces the default fit and the twofold
        // enlargement.
        restoreMatrix();
    }


    public void setState(PhotoStoryLayout.ImageState newState) {
        state = newState;
        if (newState == PhotoStoryLayout.ImageState.CAPTURED) {
            setScaleType(ScaleType.MATRIX);
        } else {
            // Any state but CAPTURED shows the add-photo placeholder, centered and unscaled.
            setScaleType(ScaleType.CENTER);
            if (ImageUtils.isLargeScreen(getContext())) {
                setImageResource(R.drawable.ps_12_addphoto_small_tablet);
            } else {
                setImageResource(R.drawable.ps_12_addphoto_small_phone);
            }
        }
    }

 
    /**
     * Scale and translation of a photo relative to
     * its default fit.
     *
     */
    public class ImageAttributes {

        float scaleX;
        float scaleY;

        float translateX;
        float translateY;
    }
}
