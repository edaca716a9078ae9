/*
 * Lets the user move, turn and resize a picture by touch, keeping its placement in the image
 * matrix and copying each change onto a set of linked views called the family. onTouchEvent sends
 * one-finger events to handleSingleTouch, where the scale, rotate or drag flag picks the gesture,
 * and two-finger events to handlePointerEvent, which turns and pinch-scales; a locked view leaves
 * events to ImageView. The gesture methods post their matrix changes to a Handler, so steps run in
 * posting order on one thread and read state left by the step before, such as lastX, lastY,
 * prevScale and sumDegree. Rotations and scales are applied about a shared pivot, which a down
 * event resets to the tracked center and which setBitmapCenter copies to every family member.
 * Width, height, center and corner values are tracked beside the matrix for hit testing, size
 * limits and the frame drawn around layered images.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import androidx.core.view.MotionEventCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;

/**
 * 放置到制作印章界面的印章图片的View 转动,旋转,缩放,拖动,更换静态和动态模式 重写ImageView的onTouchEvent()
 * 对图片对像的变换使用Matrix完成,
 * 当前图片Matrix为最终状态
 */
public class SignActionImageView extends ImageView {

    /**
     * 日志标签
     */
    private static final String logTag = SignActionImageView.class
            .getSimpleName();
    // 上次触摸点(相对中心点)
    private float lastX, lastY;
    // 上次缩放时的触摸点(相对中心点)
    private float prevPinchX, prevPinchY;
    // 双指按下两点的距离
    private float pinchDistance;
    // 累计缩放倍数
    public float currentScale;
    // 上次缩放倍率
    private float prevScale;

    // 旋转/缩放中心点
    public class PivotPoint {
        /**
         * Pivot coordinates in view pixels; the rotate and scale methods pass them to postRotate
         * and postScale, and setBitmapCenter writes the same values into each family member's
         * pivot.
         */
        public float x, y;
        public PivotPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public void setX(float x) {
            this.x = x;
        }
        public void setY(float y) {
            this.y = y;
        }
    }

    // 绘图Paint
    private Paint paint;
    // 位图绘制用Paint
    private Paint bitmapPaint = new Paint();
    // 边框线宽
    private int strokeWidth = 6;
    // 单点触摸第一次按点
    private float firstTouchX, firstTouchY;
    // 抗锯齿绘制
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // 图片最小高度的偏好键
    public final String minSizeYKey = "bitmap_min_size_y";

    /**
     * Preference file opened in initView; both touch-driven scale methods read the minimum size
     * from it under bitmap_min_size_x.
     */
    private SharedPreferences prefs;
    // 预览与原图的缩放比
    private float scalePreviewToResource = 1;


    // 点击次数
    private int clickCount = 0;

    /**
     * 操作模式
     */
    // 为true时跳过触摸点检测
    public boolean throughCheckTouch;

    // 为true时触摸点检测不命中
    public boolean checkPointNextView;

    // 调整大小的模式
    public boolean scaleMode;

    // 旋转模式
    public boolean rotateMode;

    // 拖动模式
    public boolean dragMode;

    // 关联的印章图片View
    private SignActionImageView signImage;

    // 印章图片的文件名
    private String fileName;

    /**
     * Set by setImageDrawable when the drawable is a LayerDrawable and cleared for any other
     * drawable; onDraw draws the frame only while it is true.
     */
    private boolean isLayerDrawable = false;

    /**
     * Set to true once a scaleBy step has run; initView resets it to false.
     */
    private boolean scaled = false;


    public boolean isFrameVisible() {
        return frameVisible;
    }

    public void setFrameVisible(boolean frameVisible) {
        this.frameVisible = frameVisible;
    }

    // 是否绘制边框
    private boolean frameVisible = true;

    // 手指抬起时的回调接口
    public interface ActionUpCallback {
        /**
         * Called with this view after a one-finger up that performed a rotate, scale or drag step,
         * and after every two-finger pointer up.
         */
        public void onActionUp(View v);
    }

    // 手指抬起时的回调
    private ActionUpCallback actionUpCallback;

    /**
     * Views that take this view's pivot and follow its translation, rotation and scaling; members
     * are added by addToFamily and all removed by clearModes. Being a HashSet, adding the same
     * view twice keeps a single entry.
     */
    private Set<SignActionImageView> family;


    public Set<SignActionImageView> getFamily() {
        return family;
    }

    public void addToFamily(SignActionImageView member) {
        family.add(member);
    }

    private boolean locked;
    // 用于在主线程更新UI
    private Handler handler;

    // 旋转中点
    public PivotPoint pivot;

    public float getOperatePivotX() {
        return pivot.x;
    }

    public float getOperatePivotY() {
        return pivot.y;
    }

    /**
     * setLock and setLocked both store the same flag that onTouchEvent reads.
     */
    public void setLock(boolean locked) {
        this.locked = locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * 图片的参数设置
     */
    // 图片的宽度，高度
    public float bitmapWidth;
    /**
     * Current displayed size: set from the bitmap in setBitmapParams, multiplied by each accepted
     * scale step, and recomputed from the matrix scale in setImageMatrix; -1 until a bitmap has
     * been measured.
     */
    public float bitmapHeight;
    // 图片的原始宽度，高度
    public float initialBitmapWidth;
    /**
     * Size of the first bitmap measured after initView; the scale limits multiply it by the matrix
     * scale to predict the size a step would produce.
     */
    public float initialBitmapHeight;

    // 图片的四个顶点位置
    public PointF bitmapLeftTop;
    /**
     * Filled for the view with id sign_image, first in setBitmapParams and later by recalcCorners,
     * and read by checkTouchPoint for its hit test.
     */
    public PointF bitmapRightTop;
    public PointF bitmapLeftBottom;
    public PointF bitmapRightBottom;

    /**
     * Tracked image center; starts at -1, is set to the middle of the view by the first
     * setBitmapParams, and is moved by translateBy and dragBy. Each down event copies it into the
     * pivot.
     */
    public float bitmapCenterX;
    public float bitmapCenterY;

    // 图片旋转的角度
    public float sumDegree;
    // 图片旋转过的弧度
    public double rotationRadians;

    // 标准状态下四个顶点相对中心点的角度
    private double angles[] = new double[4];

    // 图片的显示模式
    private static final int IMAGE_MODE_STATIC = 1;
    /**
     * Portrait mode limits dragging to vertical moves and landscape mode to horizontal ones; on
     * move events only the static mode rotates and scales.
     */
    private static final int IMAGE_MODE_PORTRAIT = 2;
    private static final int IMAGE_MODE_LANDSCAPE = 3;

    /**
     * Takes one of the mode values above; any other value allows dragging on both axes and no
     * rotating or scaling on move events.
     */
    public void setSignImageMode(int signImageMode) {
        this.signImageMode = signImageMode;
    }

    // 当前图片的显示模式
    private int signImageMode = 1;

    /**
     * 跳过触摸点检测
     */
    public void setThroughCheckTouch(boolean throughCheckTouch) {
        this.throughCheckTouch = throughCheckTouch;
    }

    /**
     * When set, checkTouchPoint reports a miss so a down event is refused, unless
     * throughCheckTouch is also set, which is tested first and wins.
     */
    public void setCheckPointNextView(boolean checkPointNextView) {
        this.checkPointNextView = checkPointNextView;
    }

    /**
     * 代码中创建
     *
     * @param context
     *            : 上下文对象
     */
    public SignActionImageView(Context context) {
        super(context);
        // Both constructors let ImageView finish its own setup, then reset all gesture state
        // through initView.
        initView();

    }

    /**
     * 布局中创建
     *
     * @param context
     *            :上下文对象
     * @param atts
     *            ：从xml文件中得到的属性参数
     */
    public SignActionImageView(Context context, AttributeSet atts) {
        super(context, atts);
        initView();

    }

    /**
     * Resets every gesture value, flag and tracked size to its starting state. It is public and
     * can run again later; the family set and pivot are then replaced by new objects, so earlier
     * members are dropped.
     */
    public void initView() {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(logTag, logTag + ".init()");
        }
        prefs = getContext().getSharedPreferences("edit_sign",
                Context.MODE_PRIVATE);

        /**
         * 清空当前印章上面的操作状态
         */
        bitmapCenterX = -1;
        bitmapCenterY = -1;
        bitmapWidth = -1;
        bitmapHeight = -1;
        initialBitmapWidth = -1;
        initialBitmapHeight = -1;
        sumDegree = 0;
        rotationRadians = 0;
        pivot = new PivotPoint(-1, -1);
        // A Handler made with no arguments binds to the looper of the thread running initView, so
        // every posted gesture step runs there in posting order.
        handler = new Handler();
        currentScale = 1;
        prevScale = 1;

        // 操作标志清空
        throughCheckTouch = false;
        checkPointNextView = false;
        rotateMode = false;
        scaleMode = false;
        dragMode = false;

        fileName = "";
        actionUpCallback = null;
        family = new HashSet<SignActionImageView>();
        locked = false;

        clickCount = 0;
        signImageMode = IMAGE_MODE_STATIC;
        isLayerDrawable = false;
        scaled = false;
        scaleOnChangePreview = false;
        newSign = false ;
        portToLandNewAdd = false;
        // 设置画笔
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        // 为图片的四个顶点创建対象
        bitmapLeftTop = new PointF();
        bitmapRightTop = new PointF();
        bitmapLeftBottom = new PointF();
        bitmapRightBottom = new PointF();

        // 为图片四个顶点标准状态下的角度创建対象
        angles = new double[4];
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Empties the family only; the gesture flags are reset by clearModesFlags.
     */
    public void clearModes() {
        family.clear();
    }

    /**
     * 判断点x是否在三角形p1 p2 p3内
     */

    private boolean isInTriangle(PointF p1, PointF p2, PointF p3, PointF x) {
        // The centroid always lies inside the triangle, so x is inside when, for each of the three
        // edges, it lies on the centroid's side or on the edge itself. Example with the triangle
        // (0,0), (10,0), (0,10): x = (2,2) passes every edge, while x = (2,-1) is on the far side
        // of the edge from (0,0) to (10,0) and fails.
        PointF center = new PointF((p1.x + p2.x + p3.x) / 3,
                (p1.y + p2.y + p3.y) / 3);
        if (edgeSign(p1, p2, center, x) < 0)
            return false;
        if (edgeSign(p1, p3, center, x) < 0)
            return false;
        if (edgeSign(p2, p3, center, x) < 0)
            return false;
        return true;
    }

    // p3和x在直线p1p2同侧时结果不小于0
    private float edgeSign(PointF p1, PointF p2, PointF p3, PointF x) {
        // Each factor is the cross product of the edge direction with the vector from p1 to one
        // point, so its sign gives that point's side; the product is positive on the same side,
        // negative on opposite sides, and zero when either point lies on the line. For edge
        // (0,0)-(10,0), centroid y 3.33 gives -33.3 and x = (2,2) gives -20, a product of about
        // 667.
        return ((p1.x - p2.x) * (p3.y - p1.y) + (p1.y - p2.y)
                * (p1.x - p3.x))
                * ((p1.x - p2.x) * (x.y - p1.y) + (p1.y - p2.y)
                * (p1.x - x.x));
    }

    /**
     * Hit test for a down event: the two overrides are checked first, then the image rectangle,
     * split along its left-bottom to right-top diagonal into two triangles, is tested against the
     * touch point in view coordinates.
     */
    public boolean checkTouchPoint(float touchX, float touchY) {

        if (throughCheckTouch)
            return true;

        if (checkPointNextView)
            return false;

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(logTag, logTag + ".checkTouchPoint");
        }
        float mValues[] = new float[9];

        getImageMatrix().getValues(mValues);
        // The view with id sign_image rebuilds its corners from its center and stored corner
        // angles; any other view takes its left top corner from the matrix translation and builds
        // the rest from its width, height and sumDegree.
        if (this.getId() == R.id.sign_image) {
            // 重新计算图片的四个顶点后判断
            recalcCorners();
            return isInTriangle(bitmapLeftTop, bitmapRightTop, bitmapLeftBottom, new PointF(touchX, touchY))
                    || isInTriangle(bitmapLeftBottom, bitmapRightBottom, bitmapRightTop, new PointF(touchX, touchY));
        } else {
            // 其他印章直接用印章获取点是否在区域内
            rotationRadians = sumDegree / 180f * Math.PI;
            float leftTopX = mValues[Matrix.MTRANS_X];
            float leftTopY = mValues[Matrix.MTRANS_Y];
            float bitMapRightX = (float) (Math.cos(rotationRadians) * bitmapWidth);
            float bitMapRightY = (float) (Math.sin(rotationRadians) * bitmapWidth);

            float bitMapBottomX = (float) (-Math.sin(rotationRadians)
                    * bitmapHeight);
            float bitMapBottomY = (float) (Math.cos(rotationRadians)
                    * bitmapHeight);

            PointF leftTop = new PointF(leftTopX, leftTopY);
            PointF rightTop = new PointF(bitMapRightX + leftTopX, bitMapRightY + leftTopY);
            PointF leftBottom = new PointF(leftTopX+bitMapBottomX,leftTopY+bitMapBottomY);
            PointF rightBottom = new PointF(bitMapRightX + leftTopX + bitMapBottomX,
                    bitMapRightY + leftTopY + bitMapBottomY);
            return isInTriangle(leftTop, rightTop, leftBottom, new PointF(touchX, touchY))
                    || isInTriangle(leftBottom, rightBottom, rightTop, new PointF(touchX, touchY));
        }
    }

    /**
     * 表示後のタッチ領域を初期化する: 回転・拡大の中心を画像中心に合わせ、四隅を今のMatrixから求め直す
     */
    public void initTouchArea() {
        setBitmapCenter(bitmapCenterX, bitmapCenterY);
        recalcCorners();
    }

    public float getBitmapCenterY() {
        return bitmapCenterY;
    }

    public float getBitmapCenterX() {
        return bitmapCenterX;
    }

    /**
     * 依据当前Matrix和旋转角度重新计算图片四个顶点的位置
     */
    private void recalcCorners() {
        // The left top corner comes from the matrix translation, and its distance to the tracked
        // center is used as the radius for all four corners, as a rectangle's corners are
        // equidistant from its center. Each other corner sits at that radius along its stored
        // angle plus the current rotation. Example: a 100 by 50 image has radius about 55.9 and
        // right top angle atan2(-25, 50), about -0.46 rad, so at zero rotation that corner is 50
        // right of and 25 above the center. The local rotationRadians leaves the field unchanged.
        double rotationRadians = Math.toRadians(sumDegree);

        // 获取左上角坐标
        float mValues[] = new float[9];
        this.getImageMatrix().getValues(mValues);
        bitmapLeftTop.set(mValues[Matrix.MTRANS_X], mValues[Matrix.MTRANS_Y]);

        PointF refPointF = new PointF(bitmapCenterX, bitmapCenterY);
        double originDistance = distance(bitmapLeftTop, refPointF);
        // 更新矩阵计算后图片真实的最后的位置
        // 右上
        float rightTopX = (float) (refPointF.x + Math.cos(angles[1]
                + rotationRadians)
                * originDistance);
        float rightTopY = (float) (refPointF.y + Math.sin(angles[1]
                + rotationRadians)
                * originDistance);

        bitmapRightTop.set(rightTopX, rightTopY);

        // 右下
        float rightBottomX = (float) (refPointF.x + Math.cos(angles[2]
                + rotationRadians)
                * originDistance);
        float rightBottomY = (float) (refPointF.y + Math.sin(angles[2]
                + rotationRadians)
                * originDistance);
        bitmapRightBottom.set(rightBottomX, rightBottomY);

        // 左下
        float leftBottomX = (float) (refPointF.x + Math.cos(angles[3]
                + rotationRadians)
                * originDistance);
        float leftBottomY = (float) (refPointF.y + originDistance
                * Math.sin(angles[3] + rotationRadians));
        bitmapLeftBottom.set(leftBottomX, leftBottomY);

        AppLog.logIfDebug(logTag, "重新计算后位置："
                + "\n bitmapLTPointF =" + bitmapLeftTop + "  " +
                "\nbitmapRTPointF="
                + bitmapRightTop
                + "\n" + "bitmapRBPointF=" + bitmapRightBottom
                + "\n" + "bitmapLBPointF = " + bitmapLeftBottom);
        // 最后一步的图片中心点
        PointF imgCenter = new PointF();
        // Midpoint of the left top and right bottom corners, computed only for the debug log
        // below.
        imgCenter.x = bitmapLeftTop.x + (Math.abs(bitmapRightBottom.x - bitmapLeftTop.x) / 2);
        imgCenter.y = bitmapLeftTop.y + (Math.abs(bitmapRightBottom.y - bitmapLeftTop.y) / 2);
        AppLog.logIfDebug(logTag, "最后一步后图片中心点坐标" + imgCenter
                + " " + "\n" + " 裁剪框中心点坐标 " + refPointF);

    }

    /**
     * 两点的距离
     *
     * @param pA
     *            : 第一个点
     * @param pB
     *            : 第二个点
     * @return : 两点在一条直线上的距离
     */
    private float distance(PointF pA, PointF pB) {
        float xspan = pA.x - pB.x;
        float yspan = pA.y - pB.y;

        return (float) Math.sqrt((xspan * xspan) + (yspan * yspan));
    }

    /**
     * 改变自己以及印章组中印章View的位置
     *
     * @param touchX
     *            : 位移的x
     * @param touchY
     *            : 位移的y
     */

    public synchronized void translateBy(float touchX, float touchY) {
        // Moves the tracked center and re-anchors the pivot on it for this view and the family.
        // The family moves through posted translations, while this view's matrix is changed at
        // once on the calling thread.
        this.bitmapCenterX += touchX;
        this.bitmapCenterY += touchY;
        setBitmapCenter(this.bitmapCenterX, this.bitmapCenterY);

        translateFamily(touchX, touchY);
        getImageMatrix().postTranslate(touchX, touchY);

        SignActionImageView.this
                .invalidate();
    }

    /**
     * Posts the translation to run on the handler's thread; it changes only the matrix, so this
     * member's bitmapCenterX and bitmapCenterY stay as they were.
     */
    public synchronized void postTranslateView(final float touchX, final float touchY) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                getImageMatrix().postTranslate(touchX, touchY);
                SignActionImageView.this.invalidate();
            }
        });

    }

    /**
     * Changes only the members' visibility; this view keeps its own and is just redrawn.
     */
    public void setFamilyVisibility(int visibility) {
        for (SignActionImageView sub : family) {
            sub.setVisibility(visibility);
            sub.invalidate();
        }
        this.invalidate();
    }

    /**
     * Each member receives its own posted translation, so members move after the task that is
     * running now has finished.
     */
    public synchronized void translateFamily(final float touchX,
                                             final float touchY) {

        for (SignActionImageView sub : family) {
            sub.postTranslateView(touchX, touchY);
        }
    }

    /**
     * 在开启子线程中实时转动family中所有印章的角度
     *
     * @param degree
     *            : 旋转的角度
     */

    public void rotateFamily(final float degree) {
        // The loop runs on a new thread, but rotateBy only posts work, so the member rotations
        // still run on the handler's thread; the redraw task is posted after them from the same
        // thread and so runs after every member has turned.
        new Thread(new Runnable() {
            public void run() {
                for (SignActionImageView sub : family) {
                    sub.rotateBy(degree);
                }
                handler.post(new Runnable() {
                    public void run() {
                        for (SignActionImageView sub : family) {
                            sub.invalidate();
                        }
                        SignActionImageView.this.invalidate();
                    }
                });
            }
        }).start();
    }

    /**
     * Each member shifts its position relative to the shared pivot through scaleAboutCenter, which
     * posts its matrix change; a redraw of the members is posted after those tasks, and this view
     * itself is not redrawn here.
     */
    public synchronized void scaleFamily(final float scaleBase) {
        for (SignActionImageView sub : family) {
            sub.scaleAboutCenter(scaleBase);

        }
        handler.post(new Runnable() {
            public void run() {
                for (SignActionImageView sub : family) {
                    sub.invalidate();
                }
            }
        });
    }

    /**
     * 在主线程中平移自己
     */
    public void moveView(final float touchX, final float touchY) {
        // The same posted translation as postTranslateView, plus a debug log of the resulting
        // translation; the tracked center is not moved.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getImageMatrix().postTranslate(touchX, touchY);
                SignActionImageView.this.invalidate();
                if (AppLog.isDebugLoggable()) {
                    float mValues[] = new float[9];
                    getImageMatrix().getValues(mValues);
                    AppLog.debugLog(logTag, logTag + " moveView ToX : " + mValues[Matrix.MTRANS_X]
                            + " ToY : " + mValues[Matrix.MTRANS_Y]);
                }
            }
        });
    }

    /**
     * 双指触摸缩放旋转
     */
    public boolean handlePointerEvent(MotionEvent event) {
        // Reached only with exactly two pointers, so indices 0 and 1 are valid. Rotation follows
        // pointer 0 around the pivot, and scale follows the distance between the two pointers
        // compared with that distance at pointer down.
        int action = MotionEventCompat.getActionMasked(event);
        float ax = event.getX(0);
        float ay = event.getY(0);
        float bx = event.getX(1);
        float by = event.getY(1);
        final float dist = (float) Math.sqrt((ax - bx) * (ax - bx)
                + (ay - by) * (ay - by));
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The setup is posted, so it runs after any gesture steps already queued, while
                // the hit test below runs now with the current corners and flags; ax, ay and dist
                // are captured as they were at this event.
                handler.post(new Runnable() {
                    public void run() {
                        /**
                         * 设置旋转中心
                         */
                        setBitmapCenter(bitmapCenterX, bitmapCenterY);

                        float vs[] = new float[9];
                        getImageMatrix().getValues(vs);

                        lastX = ax - pivot.x;
                        lastY = ay - pivot.y;

                        firstTouchX = lastX;
                        firstTouchY = lastY;

                        pinchDistance = dist;
                        // Resetting prevScale to 1 makes the first scaleByDistance step apply the
                        // full ratio to the starting distance.
                        prevScale = 1;
                    }
                });
                return checkTouchPoint(ax, ay);
            case MotionEvent.ACTION_CANCEL:
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves rotate and scale only in the static mode; the other modes consume the move
                // without changing anything.
                if (signImageMode == IMAGE_MODE_STATIC) {
                    rotateAroundPivot(ax - pivot.x, ay - pivot.y);
                    scaleByDistance(dist, pinchDistance);
                }
                return true;
            /*
             * 当屏幕上有多个点被按住，松开其中一个点时，系统会产生这个事件
             */
            case MotionEvent.ACTION_POINTER_UP:
                // On pointer up the last rotate and scale step runs in every mode, then the
                // callback fires. Those steps are only posted, so the callback runs before they
                // have been applied.
                rotateAroundPivot(ax - pivot.x, ay - pivot.y);
                scaleByDistance(dist, pinchDistance);
                if (this.actionUpCallback != null) {
                    this.actionUpCallback.onActionUp(this);
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debugLog(logTag, logTag
                                + " action pointer up post static mode");
                    }
                }
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(logTag, logTag + " action pointer up");
                }
                return true;

            case MotionEvent.ACTION_OUTSIDE:
                Log.d(logTag, "outside");
                break;

            default:
                break;
        }
        // Outside events and any other action fall back to ImageView's own handling.
        return super.onTouchEvent(event);
    }

    /**
     * 单指触摸
     */
    public boolean handleSingleTouch(MotionEvent event) {
        // getAction is compared without masking; with a single pointer its index bits are zero, so
        // the values match the plain action codes.
        int action = event.getAction();
        float touchX = event.getX(0);
        float touchY = event.getY(0);
        switch (action) {
            // 单点触摸按下动作
            case MotionEvent.ACTION_DOWN:
                // Down re-anchors the pivot on the tracked center and records the touch relative
                // to it as the start for rotation, drag and scale; everything later in the gesture
                // is measured from this pivot. Returning the hit test result lets a touch outside
                // the image decline the gesture.
                setBitmapCenter(bitmapCenterX, bitmapCenterY);
                float vs[] = new float[9];
                getImageMatrix().getValues(vs);
                lastX = touchX - pivot.x;
                lastY = touchY - pivot.y;

                prevPinchX = touchX - pivot.x;
                prevPinchY = touchY - pivot.y;

                firstTouchX = lastX;
                firstTouchY = lastY;
                prevScale = 1;
                return checkTouchPoint(touchX, touchY);
            /*
             * 当触屏离开屏幕时，系统会产生这个事件 单点触摸离开动作
             */
            case MotionEvent.ACTION_UP:
                // Up applies one last step of the active mode; with no mode set, ImageView handles
                // the event and no callback fires. In rotate mode outside the static mode nothing
                // moves, yet the callback still fires.
                if (rotateMode) {
                    if (signImageMode == IMAGE_MODE_STATIC) {
                        rotateAroundPivot(touchX - pivot.x, touchY - pivot.y);
                    }

                } else if (scaleMode) {
                    scaleByTouch(touchX - pivot.x, touchY - pivot.y);

                } else if (dragMode) {

                    dragBy(touchX - pivot.x, touchY - pivot.y);

                } else {
                    return super.onTouchEvent(event);
                }
                if (actionUpCallback != null) {
                    actionUpCallback.onActionUp(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;

            // 滑动
            case MotionEvent.ACTION_MOVE:
                // Rotate and scale modes both apply a rotation and a scale step, in opposite
                // order, so in either mode the image turns and resizes as the finger moves around
                // the pivot.
                if (rotateMode) {
                    if (signImageMode == IMAGE_MODE_STATIC) {
                        rotateAroundPivot(touchX - pivot.x, touchY - pivot.y);
                        scaleByTouch(touchX - pivot.x, touchY - pivot.y);
                    }
                    return true;

                } else if (scaleMode) {

                    if (signImageMode == IMAGE_MODE_STATIC) {
                        scaleByTouch(touchX - pivot.x, touchY - pivot.y);
                        rotateAroundPivot(touchX - pivot.x, touchY - pivot.y);
                    }
                    return true;
                } else if (dragMode && !rotateMode && !scaleMode) {
                    dragBy(touchX - pivot.x, touchY - pivot.y);
                    return true;
                } else {
                    return super.onTouchEvent(event);
                }
            case MotionEvent.ACTION_OUTSIDE:
                AppLog.logIfDebug(logTag, "outside");
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 未锁定时按触摸点数分发单指或双指处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A locked view gets only default ImageView handling. Two pointers turn off dragMode until
        // setDragMode sets it again; three or more fall through to ImageView.
        if (locked) {
            return super.onTouchEvent(event);
        }
        int pointersCount = event.getPointerCount();
        switch (pointersCount) {
            // 单点触摸动作
            case 1:
                return handleSingleTouch(event);
            // 多点触摸动作
            case 2:
                this.dragMode = false;
                return handlePointerEvent(event);

            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 围绕一个点作出旋转的效果
     *
     * @param baseX
     * @param baseY
     */
    public void rotateAroundPivot(final float baseX, final float baseY) {
        // The angle turned is the difference between the directions of the previous and the new
        // touch vectors, both taken from the pivot. Example: last (10, 0) and base (0, 10) give 0
        // and 90 degrees, so the image and its family turn 90 degrees. Updating lastX and lastY
        // inside the task chains queued steps, each starting where the one before ended.
        handler.post(new Runnable() {
            public void run() {
                double startingRadians = (Math.atan2(lastY, lastX));
                double endingRadians = (Math.atan2(baseY, baseX));
                float angleOffSet = (float) Math.toDegrees(endingRadians
                        - startingRadians);
                sumDegree += angleOffSet;
                rotationRadians += endingRadians;
                rotateFamily(angleOffSet);
                getImageMatrix()
                        .postRotate(angleOffSet, pivot.x, pivot.y);
                lastX = baseX;
                lastY = baseY;
                SignActionImageView.this
                        .invalidate();
            }

        });
    }

    /**
     * 绕图中某个点旋转并且改变旋转角度的值
     *
     * @param degree
     */
    public void rotateBy(final float degree) {
        // Turns this view about its own pivot, which setBitmapCenter keeps equal to that of the
        // view owning the family; it does not redraw, leaving that to the task rotateFamily posts
        // afterwards.
        handler.post(new Runnable() {
            public void run() {
                SignActionImageView.this.sumDegree += degree;
                getImageMatrix().postRotate(degree, pivot.x,
                        pivot.y);
            }
        });
    }

    /**
     * 根据触摸点的位置,对图片等比缩放
     *
     * @param touchX
     * @param touchY
     */
    public void scaleByTouch(final float touchX, final float touchY) {
        // One-finger scaling: the factor is the touch's distance from the pivot now divided by its
        // distance at the last accepted step. Example: a previous point (30, 40) is 50 away and a
        // touch at (60, 80) is 100 away, so scaleBase is 2.
        handler.post(new Runnable() {
            public void run() {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(logTag, logTag + ".scaleView()#run()");
                }
                // The current and first touch vectors are turned by minus sumDegree into the
                // image's unrotated frame, and each is reduced to its turned y minus turned x; the
                // halves cancel, and the ratio is stored in prevScale when the step is accepted.
                float scaleRadians = (float) (-sumDegree * Math.PI / 180);
                float currentPointFX = -(float) (touchX * Math.cos(scaleRadians) - touchY * Math.sin(scaleRadians)) + (float) (touchX * Math.sin(scaleRadians) + touchY * Math.cos(scaleRadians));
                float firstPointFX = -(float) (firstTouchX * Math.cos(scaleRadians) - firstTouchY * Math.sin(scaleRadians)) + (float) (firstTouchX * Math.sin(scaleRadians) + firstTouchY * Math.cos(scaleRadians));

                float touchScale = currentPointFX / 2f / (firstPointFX / 2);

                // 原来的距离
                float lastDistance = (float) Math.sqrt(prevPinchX * prevPinchX + prevPinchY
                        * prevPinchY);
                // 当前的距离
                float currentDistance = (float) Math.sqrt(touchX * touchX + touchY
                        * touchY);
                // 每次放大或缩小的倍率
                float scaleBase = currentDistance / lastDistance;
                float[] mValues = new float[9];
                getImageMatrix().getValues(mValues);
                // For a matrix scaled by s and turned by any angle, scaleX squared plus skewX
                // squared is s squared, so pure_scale is s and tempBitmapX and tempBitmapY are the
                // size after this step.
                float pure_scale = (float) Math.sqrt(mValues[Matrix.MSCALE_X] * mValues[Matrix.MSCALE_X]
                        + mValues[Matrix.MSKEW_X] * mValues[Matrix.MSKEW_X]);
                float tempBitmapX = initialBitmapWidth * pure_scale * scaleBase;
                float tempBitmapY = initialBitmapHeight * pure_scale * scaleBase;

                // An unset minimum reads as -1, which no positive size falls below, so then only
                // the view bounds limit the size.
                float minWidth = prefs.getFloat("bitmap_min_size_x", -1);
                // In landscape the limit is scaled by landscape over portrait preview scale; 0.5
                // and 1.0 halve it. If both scales are missing, 0/0 is NaN and every comparison
                // with minWidth below is false.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    SharedPreferences filterPrefs = getContext().getSharedPreferences("SelectFilterActivityPref",
                            Context.MODE_PRIVATE);
                    float portScale = filterPrefs.getFloat("previewImagePortScale", 0);
                    float landScale = filterPrefs.getFloat("previewImageLandScale", 0);
                    minWidth *= landScale / portScale;

                }

                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(logTag, logTag + " scaleview touchX :"
                            + touchX + " touchY :" + touchY + " firstX : "
                            + firstTouchX + " firstY :" + firstTouchY);
                    AppLog.debugLog(logTag, logTag + " scaleview scaleBase :"
                            + scaleBase + " scalePrev :" + prevScale);

                    AppLog.debugLog(logTag, logTag + " scaleview BitmapX :"
                            + bitmapWidth + " BitmapY :" + bitmapHeight);
                    AppLog.debugLog(logTag, logTag + " scaleview firstBitmapX :"
                            + initialBitmapWidth + " bitmapFirstY :"
                            + initialBitmapHeight);
                    AppLog.debugLog(logTag, logTag + " scaleview tempBitmapX :"
                            + tempBitmapX + " tempBitmapY :" + tempBitmapY);
                    AppLog.debugLog(logTag, logTag + " scaleview getWidth :"
                            + getWidth() + " getHeight :" + getHeight());
                    AppLog.debugLog(logTag, logTag + " scaleview minBitmapX: "
                            + minWidth);
                    AppLog.debugLog(logTag, logTag + " scaleview currentScale :"
                            + currentScale);
                }
                // 超出View大小或小于最小尺寸时不缩放
                if (tempBitmapX > getWidth() || (minWidth > tempBitmapX && tempBitmapX < initialBitmapWidth)
                        || tempBitmapY > getHeight()
                        || (minWidth > tempBitmapY && tempBitmapY < initialBitmapHeight)) {
                    // A refused step scales by 1 and keeps prevPinchX/prevPinchY, so the next move
                    // is measured from the last accepted point. Shrinking below minWidth is
                    // refused only when the size is also below the original size.
                    bitmapWidth *= 1;
                    bitmapHeight *= 1;
                    scaleFamily(1);
                    getImageMatrix().postScale(1, 1, pivot.x,
                            pivot.y);
                    currentScale *= 1;
                } else {
                    // An accepted step scales the tracked size, the family and the matrix by the
                    // same factor about the pivot, and makes the current touch the new reference
                    // point.
                    bitmapWidth *= scaleBase;
                    bitmapHeight *= scaleBase;
                    scaleFamily(scaleBase);
                    getImageMatrix().postScale(scaleBase, scaleBase,
                            pivot.x, pivot.y);
                    currentScale *= scaleBase;

                    prevScale = touchScale;

                    prevPinchX = touchX;
                    prevPinchY = touchY;

                }
                SignActionImageView.this
                        .invalidate();
            }
        });
    }

    /**
     * 根据有关联的两个点的距离转变放大缩小倍率
     *
     * @param dist
     *            : 当前有关联两点的距离
     * @param pDist
     *            : 双指按下时两点的距离
     */
    public void scaleByDistance(final float dist, final float pDist) {
        // Two-finger scaling: rate is the current pointer distance over the distance at pointer
        // down, and dividing by prevScale, the rate last applied, leaves the step still to apply.
        // Example: a down distance of 100, a last accepted rate of 1.2 and a current distance of
        // 150 give rate 1.5 and scaleBase 1.25.
        handler.post(new Runnable() {
            public void run() {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(logTag, logTag + ".scaleView()#run()");
                }
                // 当前距离与按下时距离之比
                float rate = dist / pDist;
                // 相对上次缩放的倍率
                float scaleBase = rate / prevScale;
                float[] mValues = new float[9];
                getImageMatrix().getValues(mValues);
                float pure_scale = (float) Math.sqrt(mValues[Matrix.MSCALE_X] * mValues[Matrix.MSCALE_X]
                        + mValues[Matrix.MSKEW_X] * mValues[Matrix.MSKEW_X]);
                float tempBitmapX = initialBitmapWidth * pure_scale * scaleBase;
                float tempBitmapY = initialBitmapHeight * pure_scale * scaleBase;

                float minWidth = prefs.getFloat("bitmap_min_size_x", -1);

                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(logTag, logTag + " scaleview scaleBase :"
                            + scaleBase + " scalePrev :" + prevScale);

                    AppLog.debugLog(logTag, logTag + " scaleview BitmapX :"
                            + bitmapWidth + " BitmapY :" + bitmapHeight);
                    AppLog.debugLog(logTag, logTag + " scaleview firstBitmapX :"
                            + initialBitmapWidth + " bitmapFirstY :"
                            + initialBitmapHeight);
                    AppLog.debugLog(logTag, logTag + " scaleview tempBitmapX :"
                            + tempBitmapX + " tempBitmapY :" + tempBitmapY);
                    AppLog.debugLog(logTag, logTag + " scaleview currentScale :"
                            + currentScale);
                    AppLog.debugLog(logTag, logTag + " scaleview pure_scale: "
                            + pure_scale);
                }
                // 超出View大小或小于最小尺寸时不缩放
                if (tempBitmapX > getWidth() || minWidth > tempBitmapX
                        || tempBitmapY > getHeight() || minWidth > tempBitmapY) {
                    // Unlike scaleByTouch, any side below minWidth is refused and there is no
                    // landscape adjustment. A refused step keeps prevScale, so the next accepted
                    // one covers the whole change since the last accepted rate.
                    bitmapWidth *= 1;
                    bitmapHeight *= 1;
                    scaleFamily(1);

                    getImageMatrix().postScale(1, 1, pivot.x,
                            pivot.y);
                    currentScale *= 1;
                } else {
                    bitmapWidth *= scaleBase;
                    bitmapHeight *= scaleBase;
                    scaleFamily(scaleBase);
                    getImageMatrix().postScale(scaleBase, scaleBase,
                            pivot.x, pivot.y);
                    currentScale *= scaleBase;

                    // prevScale is also written by scaleByTouch and scaleBy, so those calls change
                    // the base this division uses.
                    prevScale = rate;

                }
                SignActionImageView.this
                        .invalidate();
            }
        });
    }

    /**
     * 以中心点为基准,对图片放大缩小
     *
     * @param scaleBase
     *            : 放大缩小的比例基数
     * @param resetPivot
     *            : 为true时先把中心点设为图片中心
     */
    public synchronized void scaleBy(final float scaleBase, final boolean resetPivot) {

        // With resetPivot true the pivot is reset to the current bitmap center before scaling.
        // prevScale becomes scaleBase; currentScale is not changed.
        handler.post(new Runnable() {
            public void run() {
                // No size limit is checked here, unlike the two touch-driven scale methods.
                bitmapWidth *= scaleBase;
                bitmapHeight *= scaleBase;

                if (resetPivot) {
                    setBitmapCenter(bitmapCenterX, bitmapCenterY);
                }
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(logTag,
                            "pivot.x: " + pivot.x + " pivot.y: "
                                    + pivot.y);
                    AppLog.debugLog(logTag, ".scaleView() scale : "
                            + scaleBase);
                }
                scaleFamily(scaleBase);
                getImageMatrix().postScale(scaleBase, scaleBase,
                        pivot.x, pivot.y);

                prevScale = scaleBase;
                scaled = true;
                SignActionImageView.this
                        .invalidate();
            }
        });
    }

    /**
     * Net effect is a pure translation. Scaling by 1/scaleBase about the member's own center C and
     * then by scaleBase about the pivot P moves every point by (scaleBase - 1) * (C - P). The member
     * keeps its size while its center moves away from or toward the shared pivot. Example:
     * scaleBase = 2 and C - P = (10, 0) shift the member by (10, 0). A scaleBase of 1 leaves it
     * unchanged; 0 makes 1/scaleBase infinite.
     */
    public synchronized void scaleAboutCenter(final float scaleBase) {

        handler.post(new Runnable() {
            public void run() {
                float mValues[] = new float[9];
                getImageMatrix().getValues(mValues);
                rotationRadians = sumDegree * Math.PI / 180;
                // Estimates the member's center from its translation plus half its size turned by
                // sumDegree; at zero rotation this is the translation plus half the width and half
                // the height.
                float centerX = (float) (mValues[Matrix.MTRANS_X] + bitmapWidth
                        / 2
                        * (Math.cos(rotationRadians) + Math
                        .sin(-rotationRadians)));
                float centerY = (float) (mValues[Matrix.MTRANS_Y] + bitmapHeight
                        / 2
                        * (Math.sin(rotationRadians) + Math
                        .cos(rotationRadians)));
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(logTag,
                            "Button centerX: "
                                    + (mValues[Matrix.MTRANS_X] + bitmapWidth / 2)
                                    + "   centerX1 = " + centerX
                                    + "   centerY1 = " + centerY);
                    AppLog.debugLog(logTag,
                            "pivot.x: " + pivot.x);
                    AppLog.debugLog(logTag,
                            "scaleX:" + mValues[Matrix.MSCALE_X]);
                }
                getImageMatrix().postScale(1 / scaleBase, 1 / scaleBase, centerX, centerY);
                getImageMatrix().postScale(scaleBase, scaleBase,
                        pivot.x, pivot.y);
            }
        });

    }

    /**
     * 把缩放、旋转和拖动标志归位
     */
    public void clearModesFlags() {
        scaleMode = false;
        rotateMode = false;
        dragMode = false;
    }

    /**
     * 设置旋转/缩放中心点,并同步到印章组
     */
    public void setBitmapCenter(float pivotX, float pivotY) {
        // This view's own bitmapCenterX and bitmapCenterY are not changed, while each member's
        // center is overwritten with the pivot; callers here pass this view's center, so
        // afterwards all of them agree.
        pivot.setX(pivotX);
        pivot.setY(pivotY);

        for (SignActionImageView sub : family) {
            sub.pivot.setX(pivotX);
            sub.pivot.setY(pivotY);
            sub.bitmapCenterX = pivotX;
            sub.bitmapCenterY = pivotY;
        }

    }

    /**
     * Moves the image by the change in the touch vector since the last step, with portrait and
     * landscape modes zeroing one axis. A step that would put the center outside the view,
     * allowing down to -1, is dropped without updating lastX and lastY, so the next move is
     * measured from the last accepted point. Example: center (50, 50) in a view 100 wide, last (0,
     * 0) and touch (60, 0) would give x 110 and is ignored.
     */
    public void dragBy(final float touchX, final float touchY) {
        handler.post(new Runnable() {
            public void run() {
                float diffX = touchX - lastX;
                float diffY = touchY - lastY;
                if (signImageMode == IMAGE_MODE_PORTRAIT) {
                    diffX = 0;
                } else if (signImageMode == IMAGE_MODE_LANDSCAPE) {
                    diffY = 0;
                }
                // The pivot is not moved here, so touch vectors stay measured from where the
                // gesture began.
                float newCenterX = bitmapCenterX + diffX;
                float newCenterY = bitmapCenterY + diffY;

                if (newCenterX < -1 || newCenterX > getWidth()
                        || newCenterY < -1
                        || newCenterY > getHeight()) {
                    return;
                }

                bitmapCenterX = newCenterX;
                bitmapCenterY = newCenterY;

                translateFamily(diffX, diffY);

                getImageMatrix().postTranslate(diffX, diffY);
                lastX = touchX;
                lastY = touchY;
                SignActionImageView.this
                        .invalidate();

            }
        });
    }

    /**
     * 整个单点触摸过程是否成功完成图片移动终结的回调函数
     */
    public interface DragEndCallback {

    }

    public void setDragEndCallBack(DragEndCallback callback) {

    }

    /**
     * 手指抬起时的回调
     */
    public void setActionUpCallBack(ActionUpCallback callback) {
        // Replaces any earlier callback; passing null turns the up callback off.
        this.actionUpCallback = callback;
    }

    public float getScaleOfSignPreviewToResouce() {
        return scalePreviewToResource;
    }

    public float getSumDegree() {
        return sumDegree;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public void setSignImage(SignActionImageView image) {
        this.signImage = image;
    }

    public SignActionImageView getSignImage() {
        return signImage;
    }

    public void setScaleOfSignPreviewToResouce(float scaleOfSignPreviewToResouce) {
        this.scalePreviewToResource = scaleOfSignPreviewToResouce;
    }

    /**
     * Each mode setter also clears the other two flags, so at most one mode is set through them.
     */
    public void setScaleMode(boolean scaleMode) {
        this.scaleMode = scaleMode;
        rotateMode = false;
        dragMode = false;
    }

    public void setRotateMode(boolean rotateMode) {
        scaleMode = false;
        this.rotateMode = rotateMode;
        dragMode = false;
    }

    public void setDragMode(boolean dragMode) {
        scaleMode = false;
        rotateMode = false;
        this.dragMode = dragMode;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Bitmap getSignImageBitmap() {
        return signImageBitmap;
    }

    public void setSignImageBitmap(Bitmap signImageBitmap) {
        this.signImageBitmap = signImageBitmap;
    }

    // 印章原始Bitmap
    private Bitmap signImageBitmap;

    public int getSignImageMode() {
        return signImageMode;
    }

    private boolean scaleOnChangePreview = false;

    public boolean isScaleOnChangePreview() {
        return scaleOnChangePreview;
    }

    public void setScaleOnChangePreview(boolean scaleOnChangePreview) {
        this.scaleOnChangePreview = scaleOnChangePreview;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

    }

    public boolean isNewSign() {
        return newSign;
    }

    public void setNewSign(boolean newSign) {
        this.newSign = newSign;
    }

    private boolean newSign = false;

    public boolean isPortToLandNewAdd() {
        return portToLandNewAdd;
    }

    public void setPortToLandNewAdd(boolean portToLandNewAdd) {
        this.portToLandNewAdd = portToLandNewAdd;
    }

    private boolean portToLandNewAdd = false;

    @Override
    protected void onDraw(Canvas canvas) {


        // The draw filter adds anti-aliasing and bitmap filtering to the image ImageView draws;
        // the frame for a layered image is then drawn on the canvas turned by sumDegree about the
        // tracked center, sized by bitmapWidth and bitmapHeight and shifted down by 1 pixel.
        canvas.save();
        canvas.setDrawFilter(drawFilter);
        super.onDraw(canvas);

        if (isLayerDrawable && frameVisible) {
            canvas.rotate(sumDegree, bitmapCenterX, bitmapCenterY);
            canvas.drawRect(bitmapCenterX - bitmapWidth / 2, bitmapCenterY
                    - bitmapHeight / 2 + 1, bitmapCenterX + bitmapWidth / 2,
                    bitmapCenterY + bitmapHeight / 2 + 1, paint);
        }

    }

    /**
     * The bitmap is measured before ImageView receives it, and a view with no file name gets one
     * made from its id.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        setBitmapParams(bm, logTag + fileName);
        if (this.fileName == null || this.fileName == "") {
            this.fileName = "_" + getId();
        }

        super.setImageBitmap(bm);
    }

    /**
     * 设置当前图片参数 包括对齐中心和基准大小
     */
    private void setBitmapParams(Bitmap bitmap, String fileName) {

        // A null bitmap clears the image and leaves the parameters as they were.
        if (bitmap == null)
            return;
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(logTag, logTag + ".setBmpParams() : bitmapX : "
                    + this.bitmapWidth + " bitmapY : " + this.bitmapHeight);
        }

        // The center and corners are set only the first time, while the center still holds
        // initView's -1 markers. The center comes from the view's current size, so a view not yet
        // laid out gets (0, 0) and keeps it.
        if (this.bitmapCenterX < 0 && this.bitmapCenterY < 0) {
            this.bitmapCenterX = getWidth() / 2f;
            this.bitmapCenterY = getHeight() / 2f;

            // 印章图片自身记录四个顶点及其相对中心点的角度
            if (this.getId() == R.id.sign_image) {
                this.bitmapLeftTop.set(bitmapCenterX - bitmapWidth / 2f, bitmapCenterY - bitmapHeight / 2f);
                this.bitmapRightTop.set(bitmapCenterX + bitmapWidth / 2f, bitmapCenterY - bitmapHeight / 2f);
                this.bitmapLeftBottom.set(bitmapCenterX - bitmapWidth / 2f, bitmapCenterY + bitmapHeight / 2f);
                this.bitmapRightBottom.set(bitmapCenterX + bitmapWidth / 2f, bitmapCenterY + bitmapHeight / 2f);
                PointF bitmapCenterPoint = new PointF(bitmapCenterX, bitmapCenterY);
                angles[0] = Math.atan2(bitmapLeftTop.y - bitmapCenterPoint.y,
                        bitmapLeftTop.x - bitmapCenterPoint.x);
                angles[1] = Math.atan2(bitmapRightTop.y - bitmapCenterPoint.y,
                        bitmapRightTop.x - bitmapCenterPoint.x);
                angles[2] = Math.atan2(bitmapRightBottom.y - bitmapCenterPoint.y,
                        bitmapRightBottom.x - bitmapCenterPoint.x);
                angles[3] = Math.atan2(bitmapLeftBottom.y - bitmapCenterPoint.y,
                        bitmapLeftBottom.x - bitmapCenterPoint.x);
            }

            // The initial size is recorded once, from the first bitmap measured, and kept across
            // later bitmaps.
            if (this.initialBitmapWidth < 0 && this.initialBitmapHeight < 0) {
                this.initialBitmapWidth = bitmapWidth;
                this.initialBitmapHeight = bitmapHeight;
            }
        }
    }

    /**
     * 根据Matrix的缩放更新图片当前宽高
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        // The second computation replaces the first so that rotation does not shrink the result.
        // Example: initial width 100 and a matrix scaled by 2 and turned 90 degrees have scaleX 0
        // and skewX -2, so pure_scale is 2 and the width 200. The gesture methods change the
        // matrix from getImageMatrix directly and do not pass through here.
        super.setImageMatrix(matrix);

        float[] mValues = new float[9];
        matrix.getValues(mValues);
        bitmapWidth = initialBitmapWidth * mValues[Matrix.MSCALE_X];
        bitmapHeight = initialBitmapHeight * mValues[Matrix.MSCALE_Y];
        // 有旋转时用 sqrt(scaleX^2 + skewX^2) 求实际缩放
        float pure_scale = (float) Math.sqrt(mValues[Matrix.MSCALE_X]
                * mValues[Matrix.MSCALE_X] + mValues[Matrix.MSKEW_X]
                * mValues[Matrix.MSKEW_X]);
        bitmapWidth = initialBitmapWidth * pure_scale;
        bitmapHeight = initialBitmapHeight * pure_scale;

    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only a LayerDrawable or a BitmapDrawable sets the bitmap parameters. Any other drawable,
        // or null, leaves them as they were.
        super.setImageDrawable(drawable);
        if (this.fileName == null || this.fileName == "") {
            this.fileName = "_" + getId();
        }
        if (drawable instanceof LayerDrawable) {
            isLayerDrawable = true;
            // A layered drawable is drawn into a new bitmap the size of its bounds only so that
            // its size can be measured; bounds with zero width or height make createBitmap throw
            // IllegalArgumentException.
            Rect rect = drawable.getBounds();
            int width = rect.right - rect.left;
            int height = rect.bottom - rect.top;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.draw(canvas);
            setBitmapParams(bitmap, this.logTag + this.fileName);
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(logTag, logTag
                        + ".setImageDrawable() width: " + width + " height: "
                        + height);
            }
        } else {
            isLayerDrawable = false;
            if (!(drawable instanceof BitmapDrawable))
                return;
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            setBitmapParams(bitmapDrawable.getBitmap(), this.logTag + this.fileName);

            Rect rect = bitmapDrawable.getBounds();
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(logTag, logTag
                        + ".setImageDrawable() width : "
                        + (rect.right - rect.left));
            }

        }
    }

}
