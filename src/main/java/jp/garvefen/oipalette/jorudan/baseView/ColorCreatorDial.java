/*
 * Draws a circular dial on which the user drags a handle to choose a hue by angle and an intensity
 * step by distance from the center. The angle snaps to one of 30 positions 12 degrees apart, with
 * index 0 meaning the base gray, and the distance snaps to steps 0 to 7. Touches within the dial
 * go to handleDrag, which updates the step and then the index, moves the handle, blends the paints
 * from gray toward the hue by step/8 and reports (index, step) to the listener. All geometry is
 * computed once in initialize from the bitmap sizes, and loadState and reset set a selection from
 * outside.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

public class ColorCreatorDial extends View {

    public static interface ColorChangeListener {
        /*値の更新通知*/
        void onSelectionChanged(final int color, final int vivid);
    }

    private Context context;
    private Bitmap bitmapNormal;
    private Bitmap bitmapSelected;
    private Bitmap bitmapEdited;
    private Bitmap bitmapEditedSelected;
    private Bitmap bitmapHandle;
    private Bitmap bitmapCircle;
    private RectF dialRect;
    private RectF handleRect;
    private int selectedIndex;
    private int selectedStep;
    private PointF touchPoint;
    private int touchStartAngle;
    private float ringRadius;
    private int angleStep;

    private float centerX;
    private float centerY;
    private float handleX;
    private float handleY;
    private float outerRadius;
    private float stepDistance;
    private float handleRadius;

    /*丸ぽち重心設定用*/
    private float bitmapHalfSize;
    /*選択丸枠半径*/
    private float handleRingRadius;

    private ColorChangeListener listener;
    private int baseColor;
    private int currentColor;
    private int markerSize;
    private int markerStroke;
    private int dotRadius;
    private Paint ringPaint;
    private Paint bitmapPaint;
    private Paint dotPaint;
    private Paint thumbPaint;
    private Paint selectorPaint;
    private float touchSlop;
    private boolean compareMode;
    /*自動サイズ*/
    private int dialSize = 540;
    /**
     * Seven hue stops from red round to red again, forming six equal segments that colorAtAngle
     * interpolates across.
     */
    private static final int[] HUE_COLORS = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

    private boolean pressed;
    /**
     * 0 shows the plain bitmaps (index 0), 1 the edited ones; onDraw falls back to the plain
     * bitmap for any other value.
     */
    private int bitmapState = 0;
    private int lastState = 0;

    public ColorCreatorDial(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // A touch up to 40 px outside outerRadius still counts as on the dial.
        this.touchSlop = 20.0f * 2;
        this.handleX = 0.0f;
        this.handleY = 0.0f;
        this.baseColor = 0xff808080;
        this.compareMode = false;
        this.pressed = false;
        initialize(context);
    }

    /**
     * Rounds the interpolated value, e.g. lerp(0, 255, 0.5) = 0 + round(127.5) = 128.
     */
    private int lerp(int start, int end, float fraction) {
        return start + Math.round(fraction * (end - start));
    }

    /*
     * 角度差の算出
     * @param startAngle 開始角度
     * @param currentAngle 現在角度
     */
    private int angleDifference(int startAngle, int currentAngle) {
        // Returns the absolute difference except when start lies in [0, 20) and current in (-20,
        // 0), the signed case either side of 0 degrees, or when start lies in (160, 180] and
        // current in (-180, -160), where start is first mirrored to 360 - start.
        int diff = -1;
        if (startAngle >= 20 || startAngle < 0 || currentAngle <= -20 || currentAngle >= 0) {
            if (startAngle > 180 || startAngle <= 160 || currentAngle <= -180 || currentAngle >= -160) {
                diff = Math.abs(startAngle - currentAngle);
            } else {
                startAngle = 360 - startAngle;
                diff = startAngle - currentAngle;
            }
        } else {
            diff = startAngle - currentAngle;
        }
        return diff;
    }
    /*
     * ホイール内部色の決定
     * @param angle 角度
     */
    private int colorAtAngle(float angle) {
        int result = 0;
        // Turns the radian angle into a fraction of a full turn; one +1 wraps a negative angle
        // down to -2π into [0, 1).
        float fraction = (float) (angle / (2 * Math.PI));
        if (fraction < 0.0F)
            fraction++;
        if (fraction <= 0.0F) {
            currentColor = HUE_COLORS[0];
            result = HUE_COLORS[0];
        } else if (fraction >= 1.0F) {
            currentColor = HUE_COLORS[HUE_COLORS.length - 1];
            result = HUE_COLORS[HUE_COLORS.length - 1];
        } else {
            // Scales to six segments; for an angle of π/2, fraction 0.25 becomes 1.5, so segment 1
            // runs halfway from magenta to blue and red = 255 + round(-127.5) = 128, giving
            // 0xFF8000FF.
            fraction *= HUE_COLORS.length - 1;
            int segment = (int) fraction;
            float segmentFraction = fraction - segment;
            int startColor = HUE_COLORS[segment];
            // fraction is below 6 here, so segment is at most 5 and segment + 1 stays inside the
            // array.
            int endColor = HUE_COLORS[(segment + 1)];
            int alpha = lerp(Color.alpha(startColor), Color.alpha(endColor), segmentFraction);
            int red = lerp(Color.red(startColor), Color.red(endColor), segmentFraction);
            int green = lerp(Color.green(startColor), Color.green(endColor), segmentFraction);
            int blue = lerp(Color.blue(startColor), Color.blue(endColor), segmentFraction);
            // currentColor is set here as a side effect as well as being returned.
            currentColor = Color.argb(alpha, red, green, blue);
            result = Color.argb(alpha, red, green, blue);
        }
        return result;
    }

    private void drawDots(Canvas canvas) {
        // Seven dots on the spoke of the selected index, dot i at i stepDistances from the center;
        // its color moves from base toward currentColor by i/8, so dot 0 is the base gray and dot
        // 6 is a 6/8 blend.
        for (int i = 0; i < 7; i++) {
            dotPaint.setColor(blendColor(baseColor, currentColor, i / 8.0));
            // Subtracting 90 degrees makes index 0 point straight up, with indices going clockwise
            // because screen y grows downward.
            double angle = Math.toRadians(angleStep * selectedIndex - 90);
            float cx = (float) (centerX + stepDistance * i * Math.cos(angle));
            float cy = (float) (centerY + stepDistance * i * Math.sin(angle));
            canvas.drawCircle(cx, cy, dotRadius, dotPaint);
        }
    }

    private void initialize(Context context) {
        this.context = context;
        this.selectedIndex = 0;
        this.selectedStep = 4;
        bitmapState = 0;
        // The order below matters: marker sizes come from the circle bitmap, radii from dialSize,
        // and stepDistance from outerRadius.
        this.bitmapNormal = BitmapFactory.decodeResource(getResources(), R.drawable.cc_01_colorcreator, null);
        this.bitmapSelected = BitmapFactory.decodeResource(getResources(), R.drawable.cc_02_colorcreator_selected, null);
        this.bitmapEdited = BitmapFactory.decodeResource(getResources(), R.drawable.cc_03_colorcreator_edited, null);
        this.bitmapEditedSelected = BitmapFactory.decodeResource(getResources(), R.drawable.cc_04_colorcreator_edited_selected, null);
        this.bitmapHandle = BitmapFactory.decodeResource(getResources(), R.drawable.cc_05_colorcreator_point, null);
        this.bitmapCircle = BitmapFactory.decodeResource(getResources(), R.drawable.cc_06_colorcreator_circle);
        // For example a 540 px dial bitmap and a 110 px circle give dialSize 650, bitmapHalfSize
        // 55, outerRadius (325 - 55) * 0.965 = 260.55 and stepDistance about 37.2.
        this.dialSize = this.bitmapNormal.getWidth();
        if (this.dialSize >= 540) {
            this.dialSize = 540;
        }
        // bitmap半径
        this.bitmapHalfSize = (float) bitmapCircle.getHeight()/2 ;
        // サークルサイズを動的決定
        this.markerSize = markerSizeFor(this.bitmapCircle.getHeight());
        // ハンドルリング
        this.markerStroke =  this.markerSize;
        this.handleRingRadius = this.bitmapHalfSize - (1.4f * this.markerStroke);
        // ダイアル内のサークル
        this.dotRadius =  this.markerSize / 2;
        // 選択サークルの大きさ
        this.handleRadius = (bitmapHandle.getWidth() - 2) * 0.45f / 2.0f;
        // 全体のサイズ変更
        this.dialSize = this.dialSize + this.bitmapCircle.getHeight();

        // 描画領域の決定
        this.outerRadius = this.dialSize / 2.0F - this.bitmapHalfSize;
        // 内径半径の調整
        this.outerRadius = this.outerRadius - 0.035f * this.outerRadius;
        // ステップ
        this.stepDistance = (this.outerRadius / 7.0F);
        // 描画領域
        this.dialRect = new RectF(this.bitmapHalfSize, this.bitmapHalfSize, (this. dialSize - this.bitmapHalfSize), (this. dialSize - this.bitmapHalfSize));
        // The dial is square, so centerY copies centerX, half of dialSize plus one pixel.
        this.centerX = this.dialSize / 2.0f + 1f;
        // ダイアル中心値
        this.centerY = this.centerX;
        // 選択丸ぽちの中心点
        this.handleX = this.centerX;
        // The handle starts on the upward spoke at the default step of 4.
        this.handleY = this.centerY - this.selectedStep * this.stepDistance;
        // 選択丸ぽちのRect設定
        this.handleRect = new RectF();
        this.handleRect.set(this.handleX - this.bitmapHandle.getWidth() / 2, this.handleY - this.bitmapHandle.getHeight() / 2, this.handleX + this.bitmapHandle.getWidth() / 2, this.handleY + this.bitmapHandle.getHeight()
                / 2);
        // 12 degrees per position gives the 30 positions that updateSelectionFromAngle wraps at.
        this.angleStep = 12;
        this.ringRadius = (this.selectedStep * this.stepDistance);
        this.currentColor = this.baseColor;
        // 色設定
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setAntiAlias(true);
        this.ringPaint = new Paint();
        this.ringPaint.setAntiAlias(true);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        // The selection ring is two pixels thinner than the marker size.
        this.ringPaint.setStrokeWidth(markerSize - 2);
        this.ringPaint.setColor(Color.WHITE);
        // ダイアルの選択状態ハンドル作成
        selectorPaint = new Paint();
        selectorPaint.setAntiAlias(true);
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth((markerStroke * 1.7f));
        selectorPaint.setColor(this.baseColor);
        // ダイアルの点

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStrokeWidth( markerStroke );

        // ハンドルの選択時サークル作成
        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStrokeWidth(markerStroke + 3);
        thumbPaint.setColor(baseColor);
    }

    /**
     * The step is updated first so the angle update places the handle at the new distance.
     */
    private void handleDrag(float x, float y) {
        updateStepFromRadius(x, y);
        updateSelectionFromAngle(x, y);
    }

    private int angleBetween(float centerX, float centerY, float touchX, float touchY) {
        // atan2 gives -180 to 180 degrees with 0 pointing right and positive angles turning
        // clockwise on screen; the int cast truncates.
        return (int) Math.toDegrees(Math.atan2(touchY - centerY, touchX - centerX)) % 360;
    }

    private void updateSelectionFromAngle(float touchX, float touchY) {
        double radians = Math.atan2(touchY - this.centerX, touchX - this.centerX);
        // Adding π/2 moves 0 degrees to straight up; negative results are then shifted into 0 to
        // 359.
        int degrees = (int) Math.toDegrees(Math.PI / 2 + radians) % 360;
        if (degrees < 0)
            degrees = (int) (degrees + 360.0F);
        // Rounds to the nearest 12-degree position; a touch to the right of center gives 90
        // degrees, 90 / 12 = 7 with remainder 6 ≥ 6, so index 8, and a result of 30 wraps back to
        // 0.
        int newIndex = degrees / this.angleStep;
        if (degrees % this.angleStep >= this.angleStep / 2)
            newIndex++;
        if (newIndex >= 30)
            newIndex = 0;
        if (this.selectedIndex != newIndex) {
            this.selectedIndex = newIndex;
            double angle = Math.toRadians(this.angleStep * this.selectedIndex - 90);
            this.handleX = (float) (this.centerY + this.selectedStep * this.stepDistance * Math.cos(angle));
            this.handleY = (float) (this.centerY + this.selectedStep * this.stepDistance * Math.sin(angle));
            this.handleRect.set(this.handleX - this.bitmapHandle.getWidth() / 2, this.handleY - this.bitmapHandle.getHeight() / 2, this.handleX + this.bitmapHandle.getWidth() / 2, this.handleY + this.bitmapHandle.getHeight() / 2);
            // Index 0 is kept for the base gray; every other index takes its hue from the touch
            // angle plus 15 degrees rather than from the snapped position.
            if (this.selectedIndex == 0) {
                this.currentColor = this.baseColor;
                bitmapState = 0;
            } else {
                this.currentColor = colorAtAngle((float) (radians + Math.toRadians(15.0D)));
                bitmapState = 1;
            }
            // The step sets the blend, e.g. step 4 mixes base and hue half and half.
            int color = blendColor(this.baseColor, this.currentColor, this.selectedStep / 8.0);
            this.selectorPaint.setColor(color);
            this.thumbPaint.setColor(color);
            // The listener hears only real index changes, while the redraw below runs on every
            // move.
            if (this.listener != null)
                this.listener.onSelectionChanged(this.selectedIndex, this.selectedStep);
        }
        invalidate();
    }

    private void updateStepFromRadius(float touchX, float touchY) {
        angleDifference(this.touchStartAngle, angleBetween(this.centerX, this.centerX, touchX, touchY));
        // Distance from the center, divided into steps and rounded to the nearest one; with
        // stepDistance 37.2 a distance of 100 gives 2 with remainder 25.6 ≥ 18.6, so step 3, and
        // anything from 7 steps outward is capped at 7.
        float distanceDiff = (float) Math.sqrt((touchX - this.centerX) * (touchX - this.centerX) + (touchY - this.centerY) * (touchY - this.centerY));
        // ステップの計算
        int step = (int) (distanceDiff / this.stepDistance);
        if (step >= 7) {
            step = 7;
        } else if (distanceDiff % this.stepDistance >= this.stepDistance / 2.0f) {
            step += 1;
        }
        if (this.selectedStep != step) {
            this.selectedStep = step;
            // At step 7 the ring sits markerSize inside outerRadius rather than at 7 *
            // stepDistance, which equals outerRadius.
            if (this.selectedStep == 7)
                this.ringRadius = (this.outerRadius - markerSize);
            else
                this.ringRadius = (this.stepDistance * this.selectedStep);
            double angle = Math.toRadians(this.angleStep * this.selectedIndex - 90);
            this.handleX = (float) (this.centerY + this.selectedStep * this.stepDistance * Math.cos(angle));
            this.handleY = (float) (this.centerY + this.selectedStep * this.stepDistance * Math.sin(angle));
            int color = blendColor(this.baseColor, this.currentColor, this.selectedStep / 8.0);
            this.selectorPaint.setColor(color);
            this.thumbPaint.setColor(color);
            this.handleRect.set(this.handleX - this.bitmapHandle.getWidth() / 2, this.handleY - this.bitmapHandle.getHeight() / 2, this.handleX + this.bitmapHandle.getWidth() / 2, this.handleY + this.bitmapHandle.getHeight()
                    / 2);
            if (listener != null)
                listener.onSelectionChanged(this.selectedIndex, this.selectedStep);
        }
        invalidate();
    }

    private int blendColor(int from, int to, double fraction) {
        // Blends each RGB channel linearly and truncates; alpha is dropped, so the result is
        // opaque. Gray 128 toward red (255, 0, 0) at 0.5 gives (191, 64, 64).
        int r1 = Color.red(from);
        int r2 = Color.red(to);
        int g1 = Color.green(from);
        int g2 = Color.green(to);
        int b1 = Color.blue(from);
        int b2 = Color.blue(to);
        int rDiff = r2 - r1;
        int gDiff = g2 - g1;
        int bDiff = b2 - b1;
        double rPos = r1 + rDiff * fraction;
        double gPos = g1 + gDiff * fraction;
        double bPos = b1 + bDiff * fraction;
        return Color.rgb((int) rPos, (int) gPos, (int) bPos);
    }

    private float distanceBetween(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public void loadState(boolean restoreDefaults) {
        // Defaults are index 0 and step 4; otherwise the saved color index and vividness come from
        // the ArtFilterController singleton. Unlike reset, this does not notify the listener.
        if (restoreDefaults) {
            this.selectedIndex = 0;
            this.selectedStep = 4;
        } else {
            ArtFilterController artFilterController = ArtFilterController.getInstance();
            this.selectedIndex = artFilterController.getColorCreatorColor();
            this.selectedStep = artFilterController.getColorCreatorVivid();
        }
        if (this.selectedStep == 7) {
            this.ringRadius = this.outerRadius - this.markerSize;
        } else {
            this.ringRadius = this.stepDistance * this.selectedStep;
        }
        double angle = Math.toRadians(this.angleStep * this.selectedIndex - 90);
        this.handleX = (float) (this.centerY + this.selectedStep * this.stepDistance * Math.cos(angle));
        this.handleY = (float) (this.centerY + this.selectedStep * this.stepDistance * Math.sin(angle));
        this.handleRect.set(this.handleX - this.bitmapHandle.getWidth() / 2, this.handleY - this.bitmapHandle.getHeight() / 2, this.handleX + this.bitmapHandle.getWidth() / 2, this.handleY + this.bitmapHandle.getHeight() / 2);
        if (selectedIndex == 0) {
            currentColor = baseColor;
            bitmapState = 0;
        } else {
            // Here the hue comes from the snapped spoke angle plus 15 degrees, since there is no
            // touch point.
            currentColor = colorAtAngle((float) (angle + Math.toRadians(15.0D)));
            bitmapState = 1;
        }
        int blend = blendColor(baseColor, currentColor, selectedStep / 8.0);
        selectorPaint.setColor(blend);
        thumbPaint.setColor(blend);
        invalidate();
    }

    /**
     * Returns the dial to index 0 and step 4 and notifies the listener; blending the base color
     * with itself leaves the paints gray.
     */
    public void reset() {
        this.selectedIndex = 0;
        this.selectedStep = 4;
        this.handleX = this.centerX;
        this.handleY = this.centerY - 4 * this.stepDistance;
        this.handleRect.set(this.handleX - this.bitmapHandle.getWidth() / 2, this.handleY - this.bitmapHandle.getHeight() / 2, this.handleX + this.bitmapHandle.getWidth() / 2, this.handleY + this.bitmapHandle.getHeight() / 2);
        this.currentColor = this.baseColor;
        bitmapState = 0;
        this.ringRadius = (this.selectedStep * this.stepDistance);
        int color = blendColor(this.baseColor, this.baseColor, this.selectedStep / 8D);
        this.selectorPaint.setColor(color);
        this.thumbPaint.setColor(color);
        if (this.listener != null)
            this.listener.onSelectionChanged(this.selectedIndex, this.selectedStep);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background bitmap follows bitmapState and the pressed flag; everything after it is
        // drawn in layer order, with the handle bitmap last on top.
        if (this.bitmapState != 0) {
            if (this.bitmapState != 1)
                canvas.drawBitmap(bitmapNormal, null, dialRect, this.bitmapPaint);
            else {
                if (pressed) {
                    canvas.drawBitmap(bitmapEditedSelected, null, dialRect, this.bitmapPaint);
                } else {
                    canvas.drawBitmap(bitmapEdited, null, dialRect, this.bitmapPaint);
                }
            }
        } else {
            if (pressed) {
                canvas.drawBitmap(bitmapSelected, null, dialRect, this.bitmapPaint);
            } else {
                canvas.drawBitmap(bitmapNormal, null, dialRect, this.bitmapPaint);
            }
        }

        drawDots(canvas);
        // 選択時のリング描画
        canvas.drawCircle(this.centerX, this.centerY, this.ringRadius, this.ringPaint);
        // The circle bitmap and the ring around the handle appear only while a finger is down.
        if (pressed) {
            // ハンドル描画 Bitmap
            /*サークル画像半径を設定*/
            canvas.drawBitmap(bitmapCircle, handleX - this.bitmapHalfSize, handleY - this.bitmapHalfSize, selectorPaint);
            // ハンドルリング描画
            canvas.drawCircle(this.handleX, this.handleY, this.handleRingRadius, this.selectorPaint);
        }
        // ハンドル選択描画
        canvas.drawCircle(this.handleX, this.handleY, this.handleRadius, this.thumbPaint);
        // ハンドル画像描画
        canvas.drawBitmap(this.bitmapHandle, null, this.handleRect, this.bitmapPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored and the view is always dialSize square; getSize of a plain
        // size this small returns it unchanged.
        int size = View.MeasureSpec.getSize(this.dialSize);
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // In compare mode every touch is consumed and ignored.
        if (this.compareMode)
            return true;
        // DOWN records the start point and angle and shows the pressed look, MOVE drags the
        // selection, and UP releases and picks the bitmaps from the index. A touch outside only
        // clears the pressed look and leaves the selection as it is.
        if (distanceBetween(x, y, this.centerX, this.centerY) <= this.outerRadius + this.touchSlop) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.touchPoint = new PointF(x, y);
                this.touchStartAngle = angleBetween(this.centerX, this.centerY, x, y);
                pressed = true;
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!pressed) {
                    pressed = true;
                }
                this.handleDrag(x, y);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                pressed = false;
                if (this.selectedIndex == 0) {
                    bitmapState = 0;
                } else {
                    bitmapState = 1;
                }
                invalidate();
            }
        } else {
            if (pressed) {
                pressed = false;
                invalidate();
            }
        }
        // Always returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    public void setCallback(ColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * While true, onTouchEvent ignores all input.
     */
    public void setCompare(boolean compareMode) {
        this.compareMode = compareMode;
    }

    private int markerSizeFor(final int height) {
        // Maps the known circle bitmap heights to a marker size; any other height gets 5.
        final int size;
        switch (height) {
            case 220:
                size = 9;
                break;
            case 146:
                size = 7;
                break;
            case 110:
                size = 6;
                break;
            case 73:
                size = 5;
                break;
            case 55:
                size = 3;
                break;
            default:
                size = 5;
                break;
        }
        return size;
    }
}
