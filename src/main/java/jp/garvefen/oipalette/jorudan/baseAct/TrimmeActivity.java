/*
 * Runs an image trimming screen: the user picks a crop aspect ratio from eight thumbnails, turns
 * the image in 90 degree steps, tilts it with a fine adjust scale, pans and pinches the preview,
 * then saves the cropped result and opens the next screen. CropperTouchListener holds the
 * geometry, meaning the on-screen image corners, the unzoomed corners, the crop box corners and
 * four limit segments. Every gesture changes previewImageView's matrix and then rebuilds those
 * corners, and moveCropOverlay then shifts the image back so it covers the crop box. onCreate
 * loads the preview bitmap and stores its size and aspect in prefs. onWindowFocusChanged
 * calibrates the layout and later posts initCropOverlayView, which must run before any gesture.
 * saveCrop decodes the full image again, applies degrees plus rotationMode plus rotationAngle,
 * maps the crop box to output pixels and writes the result.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.viewutil.ViewTreeDumper;
import jp.garvefen.oipalette.base.geometry.GeometryUtils;
import jp.garvefen.oipalette.base.geometry.PointFConverter;
import jp.garvefen.oipalette.base.geometry.Segment;
import jp.garvefen.oipalette.jorudan.baseView.CropOverlayView;
import jp.garvefen.oipalette.jorudan.baseView.RotateFineAdjustScaleView;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;
import jp.garvefen.oipalette.view.ToastUtil;

/**
 * Activity for trimming an image: crop ratio thumbnails,
 * 90 degree rotation and fine angle adjustment.
 */
@SuppressLint("DefaultLocale")
public class TrimmeActivity extends Activity implements View.OnClickListener, RotateFineAdjustScaleView.OnRotateListener {
    /**
     * Touch and geometry state for the crop screen, shared with the outer activity through its
     * fields (previewImageView, initPreviewImageView, rotationAngle, rotationMode, baseScale,
     * maxTotalScale, prefs, thumbNames, handler). Each corner set must be rebuilt right after the
     * matching matrix call, because updateBitmapCorners and updateOriginalCorners read the matrix
     * translation. resetCrop replaces the whole instance rather than clearing it.
     */
    public class CropperTouchListener implements View.OnTouchListener {
        /**
         * Used as the pivot for pinch zoom: set to the two-finger midpoint on ACTION_POINTER_DOWN,
         * to the anchor corner in changeImageByOverlay, and to the preview center in
         * onOrientationChanged.
         */
        private PointF basePoint = new PointF();// 手触摸中心点
        /**
         * 0 means no gesture, 1 means a one-finger drag and 2 means a two-finger pinch;
         * ACTION_MOVE acts only in modes 1 and 2.
         */
        private int touchMode = 0;// 手势类型
        /**
         * Previous finger position. Each ACTION_MOVE measures its offset from here and then stores
         * the new position, so moveCropOverlay always receives incremental steps, not the distance
         * from the first touch.
         */
        private PointF lastTouchPoint = new PointF();
        /**
         * Running sum of every offset moveCropOverlay has applied, corrections included.
         */
        private float totalOffsetX = 0.0f;
        private float totalOffsetY = 0.0f;
        /**
         * Cumulative zoom of previewImageView, reset to baseScale by initCropCorners and
         * multiplied by every scale step. For example baseScale 0.5 followed by a pinch ratio of
         * 1.2 gives 0.6. scaleImage, changeCropSize and rotate90Crop keep it at or below
         * maxTotalScale.
         */
        private float totalScale = 1.0f;
        /**
         * The four limit segments are filled by updateOverlayCorners. With no tilt they are
         * exactly the crop box edges. With a tilt each comes from
         * GeometryUtils.computeParallelSegment, given an image edge and one crop box corner.
         * moveCropOverlay and horizontalCorrect compare each image edge with its segment, both
         * measured by distanceToLine from cropCenter.
         */
        public Segment topParallelLines = new Segment(0, 0, 0, 0);// 顶边平行线
        public Segment rightParallelLines = new Segment(0, 0, 0, 0);// 右边平行线
        public Segment bottomParallelLines = new Segment(0, 0, 0, 0);// 底边平行线
        public Segment leftParallelLines = new Segment(0, 0, 0, 0);// 左边平行线
        /**
         * Size of the first crop box, stored by initCropCorners.
         */
        public float initCropWidth = 0.0f;
        public float initCropHeight = 0.0f;

        /**
         * Angle in radians of each corner as seen from rotateCenter, in the order left-top,
         * right-top, right-bottom, left-bottom. The angles are measured once in initCropCorners,
         * and rotate90Crop adds PI/2 to every entry. The corner rebuilders add rotationAngle on
         * top; they read only entries 1 to 3, because the left-top corner comes from the matrix
         * translation.
         */
        private double[] rotationAngles = new double[4];// 顶点旋转角度
        /**
         * Lower bound used by horizontalCorrect. translateBitmapPoints and scaleAroundCenter set
         * it to the current totalScale, so after a pan or pinch a tilt can raise the zoom but
         * cannot lower it below the level the user last set.
         */
        private float rotateMinScale = 1.0f; // 旋转过程中最小缩放比例
        /**
         * Pinch floor when there is no tilt: baseScale times the larger of cropWidth/overlayWidth
         * and cropHeight/overlayHeight. For example, a 600x450 box in a 600x800 full-image overlay
         * gives max(1, 0.5625) = 1, so the floor equals baseScale.
         */
        private float scaleMinScale = 1.0f; // 缩放计算完后，缩放比例最小值
        /**
         * Largest crop box area, the preview size minus OverlayOffset on every side, set by
         * setMaxSize and onOrientationChanged.
         */
        private float maxWidth = 0.0f;
        private float maxHeight = 0.0f;

        /**
         * Size of the box that holds the whole image at the current rotationMode, as computed by
         * calcInitOverlay or initCropCorners. It is the denominator of every scaleMinScale
         * formula.
         */
        private float overlayWidth = 0.0f;
        private float overlayHeight = 0.0f;
        /**
         * bitmap四个顶点
         */
        public PointF bitmapLeftTop;
        /**
         * Screen positions of the image corners as currently shown, named by their on-screen place
         * rather than by bitmap pixel, which matters after 90 degree turns. saveCrop uses their
         * bounding box to map the crop box onto output pixels.
         */
        public PointF bitmapRightTop;
        public PointF bitmapLeftBottom;
        public PointF bitmapRightBottom;
        /**
         * bitmap原始四个顶点
         */
        public PointF originalLeftTop;
        /**
         * Corners of the image as shown by initPreviewImageView. That view gets the same 90 degree
         * turns, tilts, centre shifts and baseScale rescaling as the preview, but no user pans or
         * pinches. scaleImage measures the tilted zoom floor against these.
         */
        public PointF originalRightTop;
        public PointF originalLeftBottom;
        public PointF originalRightBottom;
        /**
         * overlay 四个顶点
         */
        public PointF overlayLeftTop;
        /**
         * Axis-aligned corners of the crop box. They are rewritten every time
         * cropOverlayView.setCropOverlayRect is called, so they always match the drawn box.
         */
        public PointF overlayRightTop;
        public PointF overlayLeftBottom;
        public PointF overlayRightBottom;
        /**
         * 裁剪框的中心位置
         */
        private PointF cropCenter;
        /**
         * 新的顶点中心
         */
        private PointF rotateCenter;

        /**
         * All points start at the origin. Usable values appear only after initCropOverlayView has
         * called setCropCenter, setMaxSize and initCropCorners, in that order, once the preview
         * has a non-zero size.
         */
        public CropperTouchListener() {
            touchMode = 0;
            bitmapLeftTop = new PointF();
            bitmapRightTop = new PointF();
            bitmapLeftBottom = new PointF();
            bitmapRightBottom = new PointF();

            originalLeftTop = new PointF();
            originalRightTop = new PointF();
            originalLeftBottom = new PointF();
            originalRightBottom = new PointF();

            overlayLeftTop = new PointF();
            overlayRightTop = new PointF();
            overlayLeftBottom = new PointF();
            overlayRightBottom = new PointF();

            cropCenter = new PointF();
            rotateCenter = new PointF();
        }

        /**
         * Finger distance at the last applied pinch step. It is reset after each step, so each
         * ratio passed to scaleImage is relative to the previous step. For example 200 px followed
         * by 230 px gives 1.15.
         */
        private float initialPinchDistance;

        /**
         * 单个向量将点围绕另一个点旋转一个角度
         *
         * @param point 需要转动的点
         * @param angle 转动角度
         */
        private PointF rotatePoint(PointF point, float angle, PointF rotateCenter) {
            // 计算点相对于旋转中心的角度
            double currentAngle = Math.atan2(point.y - rotateCenter.y, point.x - rotateCenter.x);
            // 加上旋转角度
            currentAngle += Math.toRadians(angle);
            // 计算点到旋转中心的距离
            float distance = pointDistance(point, rotateCenter);
            // 使用新的角度计算新的点坐标
            float newX = (float) (rotateCenter.x + distance * Math.cos(currentAngle));
            // Example: the point (10, 0) turned 90 degrees about (0, 0) starts at atan2 0, becomes
            // PI/2 and keeps distance 10, which gives about (0, 10).
            float newY = (float) (rotateCenter.y + distance * Math.sin(currentAngle));
            return new PointF(newX, newY);
        }

        /**
         * Moves the four on-screen corners and rotateCenter by the same offset as the
         * translateMatrix call made just before. The original corners are not moved, because
         * initPreviewImageView is never panned by the user.
         */
        private void translateBitmapPoints(float offsetX, float offsetY) {
            AppLog.logIfDebug(TAG, "--------拖拽后计算bitmap顶点坐标--------");

            bitmapLeftTop.x += offsetX;
            bitmapLeftTop.y += offsetY;

            bitmapRightTop.x += offsetX;
            bitmapRightTop.y += offsetY;

            bitmapRightBottom.x += offsetX;
            bitmapRightBottom.y += offsetY;

            bitmapLeftBottom.x += offsetX;
            bitmapLeftBottom.y += offsetY;

            rotateCenter.x += offsetX;
            rotateCenter.y += offsetY;

            // The current zoom becomes the floor for later tilts, so horizontalCorrect will not
            // shrink the image below what the user just saw.
            rotateMinScale = totalScale;

            AppLog.logIfDebug(TAG, "重新计算后位置：\n bitmapLTPointF =" + bitmapLeftTop + "  \n" + "bitmapRTPointF=" + bitmapRightTop+ "\n" + "bitmapRBPointF=" + bitmapRightBottom + "\n" + "bitmapLBPointF = " + bitmapLeftBottom + "   rotateMinScale = " + rotateMinScale);
        }

        /**
         * Keeps rotateCenter in step with a matrix scale about basePoint by moving it outward
         * along the line from basePoint and multiplying its distance by the factor. For example,
         * basePoint (100,100), rotateCenter (200,100) and factor 1.5 give distance 150 and a new
         * centre of (250,100). When the two points coincide the centre does not move, and atan2 is
         * skipped.
         */
        private void scaleAroundCenter(float sacaleValue) {
            AppLog.logIfDebug(TAG, "--------通过缩放计算image顶点的坐标--------");
            if ((basePoint.x != rotateCenter.x) || (basePoint.y != rotateCenter.y)) {
                double currentAngle = Math.atan2(rotateCenter.y - basePoint.y, rotateCenter.x - basePoint.x);
                float distance = pointDistance(rotateCenter, basePoint) * sacaleValue;
                rotateCenter.x = (float) (basePoint.x + distance * Math.cos(currentAngle));
                rotateCenter.y = (float) (basePoint.y + distance * Math.sin(currentAngle));
                AppLog.logIfDebug(TAG, "图片中心旋转放大之后的位置=" + rotateCenter);
            }
            // A pinch also becomes the new floor for tilts, in the same way as a pan does.
            rotateMinScale = totalScale;
            // Must come after previewImageView.scaleMatrix, because the left-top corner is read
            // back from the matrix translation.
            updateBitmapCorners();
        }

        /**
         * Keeps rotateCenter in step with a matrix rotation of rotateValue degrees followed by a
         * scale of sacaleValue, both about cropCenter. For example, rotateCenter (110,100),
         * cropCenter (100,100), 90 degrees and scale 2 give angle PI/2 and distance 20, so the new
         * centre is (100,120). The corners and the limit segments are then rebuilt from the new
         * position.
         */
        private void computeRotatedPoints(float sacaleValue, float rotateValue) {
            AppLog.logIfDebug(TAG, "--------计算当前bitmap4个顶点坐标--------");
            if ((rotateCenter.x != cropCenter.x) || (rotateCenter.y != cropCenter.y)) {
                double currentAngle;
                currentAngle = Math.atan2(rotateCenter.y - cropCenter.y, rotateCenter.x - cropCenter.x);
                currentAngle += Math.toRadians(rotateValue);
                float distance = pointDistance(rotateCenter, cropCenter) * sacaleValue;
                rotateCenter.x = (float) (cropCenter.x + distance * Math.cos(currentAngle));
                rotateCenter.y = (float) (cropCenter.y + distance * Math.sin(currentAngle));
                AppLog.logIfDebug(TAG, "图片中心旋转放大之后的位置=" + rotateCenter);
            }

            updateBitmapCorners();
            updateOverlayCorners(bitmapLeftTop, bitmapRightTop, bitmapRightBottom, bitmapLeftBottom);
        }

        /**
         * Rebuilds the on-screen corners. The left-top corner is the matrix translation, meaning
         * where bitmap pixel (0,0) lands. The other three sit at the same distance from
         * rotateCenter, at their stored angles plus rotationAngle. This holds because
         * initCropCorners places rotateCenter at the centre of the first rectangle, so all four
         * corners are equally far from it.
         */
        private void updateBitmapCorners() {
            double rotationRad = Math.toRadians(rotationAngle);
            float[] values = new float[9];
            previewImageView.getImageMatrix().getValues(values);
            bitmapLeftTop.set(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);

            double distanceTop =TrimmeActivity.this.pointDistance(bitmapLeftTop, rotateCenter);
            float xRT = (float) (rotateCenter.x + distanceTop * Math.cos(rotationAngles[1] + rotationRad));
            float yRT = (float) (rotateCenter.y + distanceTop * Math.sin(rotationAngles[1] + rotationRad));
            bitmapRightTop.set(xRT, yRT);

            float xRB = (float) (rotateCenter.x + distanceTop * Math.cos(rotationAngles[2] + rotationRad));
            float yRB = (float) (rotateCenter.y + distanceTop * Math.sin(rotationAngles[2] + rotationRad));
            bitmapRightBottom.set(xRB, yRB);

            float xLB = (float) (rotateCenter.x + distanceTop * Math.cos(rotationAngles[3] + rotationRad));
            float yLB = (float) (rotateCenter.y + distanceTop * Math.sin(rotationAngles[3] + rotationRad));
            bitmapLeftBottom.set(xLB, yLB);
            AppLog.logIfDebug(TAG, "重新计算后位置：\n bitmapLTPointF =" + bitmapLeftTop + "  \n" + "bitmapRTPointF=" + bitmapRightTop + "\n" + "bitmapRBPointF=" + bitmapRightBottom + "\n" + "bitmapLBPointF = " + bitmapLeftBottom);

            // After 90 degree turns, bitmap pixel (0,0) is no longer at the on-screen top-left, so
            // the computed points are relabelled. At 90 the value computed as left-top becomes
            // right-top, at 180 it becomes right-bottom, and at 270 it becomes left-bottom. Each
            // field then names the corner where it appears on screen.
            if (rotationMode != 0) {
                AppLog.logIfDebug(TAG, "@@旋转的方向交换顶点坐标");

                PointF tempPoint = new PointF();
                switch ((rotationMode)) {
                    case 90: {
                        tempPoint.set(bitmapLeftTop);
                        bitmapLeftTop.set(bitmapLeftBottom);
                        bitmapLeftBottom.set(bitmapRightBottom);
                        bitmapRightBottom.set(bitmapRightTop);
                        bitmapRightTop.set(tempPoint);
                    }
                    break;
                    case 180: {
                        tempPoint.set(bitmapLeftTop);
                        bitmapLeftTop.set(bitmapRightBottom);
                        bitmapRightBottom.set(tempPoint);

                        tempPoint.set(bitmapLeftBottom);
                        bitmapLeftBottom.set(bitmapRightTop);
                        bitmapRightTop.set(tempPoint);
                    }
                    break;
                    case 270: {
                        tempPoint.set(bitmapLeftTop);
                        bitmapLeftTop.set(bitmapRightTop);
                        bitmapRightTop.set(bitmapRightBottom);
                        bitmapRightBottom.set(bitmapLeftBottom);
                        bitmapLeftBottom.set(tempPoint);
                    }
                    break;

                    default:
                        break;
                }
                AppLog.logIfDebug(TAG, "交换位置后：\n bitmapLTPointF =" + bitmapLeftTop + "  \n" + "bitmapRTPointF=" + bitmapRightTop + "\n" + "bitmapRBPointF=" + bitmapRightBottom + "\n" + "bitmapLBPointF = " + bitmapLeftBottom);
            }
        }

        /**
         * Same construction as updateBitmapCorners, but it reads initPreviewImageView and centres
         * on cropCenter, since that view is never panned. It ends by recomputing the limit
         * segments from these unzoomed corners. When it follows computeRotatedPoints, its segments
         * replace the ones computed from the on-screen corners.
         */
        private void updateOriginalCorners() {
            double rotationRad = Math.toRadians(rotationAngle);
            float[] values = new float[9];
            initPreviewImageView.getImageMatrix().getValues(values);
            originalLeftTop.set(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
            double distanceTop = TrimmeActivity.this.pointDistance(originalLeftTop, cropCenter);
            float xRT = (float) (cropCenter.x + distanceTop * Math.cos(rotationAngles[1] + rotationRad));
            float yRT = (float) (cropCenter.y + distanceTop * Math.sin(rotationAngles[1] + rotationRad));
            originalRightTop.set(xRT, yRT);
            float xRB = (float) (cropCenter.x + distanceTop * Math.cos(rotationAngles[2] + rotationRad));
            float yRB = (float) (cropCenter.y + distanceTop * Math.sin(rotationAngles[2] + rotationRad));
            originalRightBottom.set(xRB, yRB);
            float xLB = (float) (cropCenter.x + distanceTop * Math.cos(rotationAngles[3] + rotationRad));
            float yLB = (float) (cropCenter.y + distanceTop * Math.sin(rotationAngles[3] + rotationRad));
            originalLeftBottom.set(xLB, yLB);
            AppLog.logIfDebug(TAG, "重新计算后位置：\n bmpOrigianlLTPointF =" + originalLeftTop + "  \n" + "bmpOrigianlRTPointF=" + originalRightTop + "\n" + "bmpOrigianlRBPointF=" + originalRightBottom + "\n" + "bmpOrigianlLBPointF = " + originalLeftBottom);

            if (rotationMode != 0) {
                AppLog.logIfDebug(TAG, "@@旋转的方向交换顶点坐标");

                PointF tempPoint = new PointF();
                switch ((rotationMode)) {
                    case 90: {
                        tempPoint.set(originalLeftTop);
                        originalLeftTop.set(originalLeftBottom);
                        originalLeftBottom.set(originalRightBottom);
                        originalRightBottom.set(originalRightTop);
                        originalRightTop.set(tempPoint);
                    }
                    break;
                    case 180: {
                        tempPoint.set(originalLeftTop);
                        originalLeftTop.set(originalRightBottom);
                        originalRightBottom.set(tempPoint);

                        tempPoint.set(originalLeftBottom);
                        originalLeftBottom.set(originalRightTop);
                        originalRightTop.set(tempPoint);
                    }
                    break;
                    case 270: {
                        tempPoint.set(originalLeftTop);
                        originalLeftTop.set(originalRightTop);
                        originalRightTop.set(originalRightBottom);
                        originalRightBottom.set(originalLeftBottom);
                        originalLeftBottom.set(tempPoint);
                    }
                    break;

                    default:
                        break;
                }
                AppLog.logIfDebug(TAG, "交换位置后：\n bmpOrigianlLTPointF =" + originalLeftTop + "  \n" + "bmpOrigianlRTPointF=" + originalRightTop + "\n" + "bmpOrigianlRBPointF=" + originalRightBottom + "\n" + "bmpOrigianlLBPointF = " + originalLeftBottom);
            }

            updateOverlayCorners(originalLeftTop, originalRightTop, originalRightBottom, originalLeftBottom);
        }

        /**
         * Returns the largest box with the aspect of thumbNames[scaleType] (a "w:h" string) that
         * fits in maxWidth by maxHeight. At 90 and 270 both ratios are inverted. Both branches
         * give the same fitted box. For example, max 600x800 with "4:3" (1.333) gives fitHeight
         * 450, which is under 800, so the result is 600x450.
         */
        private float[] calcPreviewSize(int scaleType) {
            float ratio = prefs.getFloat(KeyPreviewAspect, 1.0F);
            String[] split = thumbNames[scaleType].split(":");
            float cropRatio = Float.valueOf(split[0].trim()) / Float.valueOf(split[1].trim());
            if (rotationMode % 180 == 90) {
                ratio = 1.0F / ratio;
                cropRatio = 1.0F / cropRatio;
            }
            float cropWidth = maxWidth;
            float cropHeigth = maxHeight;
            boolean isPreviewWidth = ratio >= cropWidth / cropHeigth;
            if (isPreviewWidth) {
                float fitHeight = 1.0f * cropWidth / cropRatio;
                if (fitHeight >= cropHeigth) {
                    cropWidth = cropHeigth * cropRatio;
                } else {
                    cropHeigth = fitHeight;
                }
            } else {
                float fitWidth = cropHeigth * cropRatio;
                if (fitWidth >= cropWidth) {
                    cropHeigth = 1.0f * cropWidth / cropRatio;
                } else {
                    cropWidth = fitWidth;
                }
            }
            return new float[]{cropWidth, cropHeigth};
        }

        /**
         * 计算overlayView的四个顶点
         *
         * @param lt
         * @param rt
         * @param rb
         * @param lb
         */
        private void updateOverlayCorners(PointF lt, PointF rt, PointF rb, PointF lb) {
            // With zero tilt the limits are simply the crop box edges. Otherwise each image edge,
            // taken in clockwise order, is paired with one crop box corner. A positive angle pairs
            // the top edge with right-top, the right edge with right-bottom, and so on; a negative
            // angle pairs each edge with the corner one step counter-clockwise. A zero angle
            // always takes the first branch.
            if (rotationAngle == 0.0f) {
                topParallelLines.start = PointFConverter.toPoint(overlayLeftTop);
                topParallelLines.end = PointFConverter.toPoint(overlayRightTop);
                rightParallelLines.start = PointFConverter.toPoint(overlayRightTop);
                rightParallelLines.end = PointFConverter.toPoint(overlayRightBottom);
                bottomParallelLines.start = PointFConverter.toPoint(overlayRightBottom);
                bottomParallelLines.end = PointFConverter.toPoint(overlayLeftBottom);
                leftParallelLines.start = PointFConverter.toPoint(overlayLeftBottom);
                leftParallelLines.end = PointFConverter.toPoint(overlayLeftTop);
            } else if (rotationAngle >= 0.0f) {
                GeometryUtils.computeParallelSegment(PointFConverter.toPoint(lt), PointFConverter.toPoint(rt), PointFConverter.toPoint(overlayRightTop), topParallelLines);
                GeometryUtils.computeParallelSegment(PointFConverter.toPoint(rt), PointFConverter.toPoint(rb), PointFConverter.toPoint(overlayRightBottom), rightParallelLines);
                GeometryUtils.computeParallelSegment(PointFConverter.toPoint(rb), PointFConverter.toPoint(lb), PointFConverter.toPoint(overlayLeftBottom), bottomParallelLines);
                GeometryUtils.computeParallelSegment(PointFConverter.toPoint(lb), PointFConverter.toPoint(lt), PointFConverter.toPoint(overlayLeftTop), leftParallelLines);
            } else {
                GeometryUtils.computeParallelSegment(PointFConverter.toPoint(lt), PointFConverter.toPoint(rt), PointFConverter.toPoint(overlayLeftTop), topParallelLines);
                GeometryUtils.computeParallelSegment(PointFConverter.toPoint(rt), PointFConverter.toPoint(rb), PointFConverter.toPoint(overlayRightTop), rightParallelLines);
                GeometryUtils.computeParallelSegment(PointFConverter.toPoint(rb), PointFConverter.toPoint(lb), PointFConverter.toPoint(overlayRightBottom), bottomParallelLines);
                GeometryUtils.computeParallelSegment(PointFConverter.toPoint(lb), PointFConverter.toPoint(lt), PointFConverter.toPoint(overlayLeftBottom), leftParallelLines);
            }
        }

        /**
         * Applied 300 ms later on the handler with the captured values. The image is scaled about
         * the anchor corner, moved by the centre offset, and the box is redrawn centred on
         * cropCenter. The limit segments are then refreshed, and a pull-back correction runs only
         * when scaleAndMove is set. scaleAndMove is true when changeCropSize hit maxTotalScale, or
         * in free mode when a side was clamped to the minimum corner gap.
         */
        private void changeImageByOverlay(final float sacleValue, final float offsetX, final float offsetY, final PointF scalePointF, final RectF cropbitmapRectF, final boolean scaleAndMove) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    AppLog.logIfDebug(TAG, " changeImageByOverlayView    \n scale = " + sacleValue + "   diffX = " + offsetX + "   diffY = " + offsetY + "   \n basePointF = " + scalePointF + "  \n cropRect = " + cropbitmapRectF);
                    // A factor of exactly 1 skips the scale, leaving basePoint and totalScale
                    // untouched.
                    if (sacleValue != 1.0f) {
                        basePoint.set(scalePointF);
                        totalScale *= sacleValue;
                        previewImageView.scaleMatrix(sacleValue, sacleValue, basePoint.x, basePoint.y);
                        scaleAroundCenter(sacleValue);
                    }
                    previewImageView.translateMatrix(offsetX, offsetY);
                    // Must follow translateMatrix so that the corners and rotateCenter describe
                    // the moved image before the limits are rebuilt from them.
                    translateBitmapPoints(offsetX, offsetY);
                    
                    cropOverlayView.setCropOverlayRect(cropbitmapRectF);
                    overlayLeftTop.set(cropbitmapRectF.left, cropbitmapRectF.top);
                    overlayRightTop.set(cropbitmapRectF.right, cropbitmapRectF.top);
                    overlayLeftBottom.set(cropbitmapRectF.left, cropbitmapRectF.bottom);
                    overlayRightBottom.set(cropbitmapRectF.right, cropbitmapRectF.bottom);
                    
                    updateOverlayCorners(bitmapLeftTop, bitmapRightTop, bitmapRightBottom, bitmapLeftBottom);
                    AppLog.logIfDebug(TAG, "---改变裁剪框坐标:    \n" + "  overlayLTPointF = " + overlayLeftTop + "   \n" + "  overlayRTPointF = " + overlayRightTop + "   \n" + "  overlayLBPointF = " + overlayLeftBottom + "   \n" + "  overlayRBPointF = " + overlayRightBottom);
                    if (scaleAndMove) {
                        moveCropOverlay(0, 0);
                    }
                }
            }, 300L);
        }

        /**
         * Recomputes the full-image box and baseScale for the current rotationMode. Width and
         * height from prefs are swapped at 90 and 270. Example: preview 660x860 with 30 px margins
         * gives 600x800 (ratio 0.75). An image of ratio 1.333 is at least 0.75, so the box is
         * 600x450. A stored preview bitmap of 640x480 then gives baseScale = max(0.9375, 0.9375).
         * scaleMinScale is reset to that value.
         */
        private void calcInitOverlay() {

            int previewWidth = previewImageView.getWidth();
            int previewHeight = previewImageView.getHeight();
            float previewRatio = 1.0F * maxWidth / maxHeight;
            int imageWidth = prefs.getInt(KeyPreviewResizeWidth, 0);
            int imageHeight = prefs.getInt(KeyPreviewResizeHeight, 0);
            float imageRatio = prefs.getFloat(KeyPreviewAspect, 1.0F);

            float initWidth = previewWidth;
            float initHeight = previewHeight;
            if (rotationMode == 90 || rotationMode == 270) {
                imageRatio = 1.0f / imageRatio;
                int temp = imageWidth;
                imageWidth = imageHeight;
                imageHeight = temp;
            }

            if (imageRatio >= previewRatio) {
                initWidth = previewWidth - OverlayOffset * 2;
                initHeight = initWidth / imageRatio;
            } else {
                initHeight = previewHeight - OverlayOffset * 2;
                initWidth = initHeight * imageRatio;
            }
            overlayWidth = initWidth;
            overlayHeight = initHeight;
            AppLog.logIfDebug(TAG, "旋转90度之后  initOverlayWidth = " + overlayWidth + "    initOverlayHeight = " + overlayHeight);
            float scaleWidth = overlayWidth / imageWidth;
            float scaleHeight = overlayHeight / imageHeight;

            baseScale = Math.max(scaleWidth, scaleHeight);
            scaleMinScale = baseScale;
            AppLog.logIfDebug(TAG, "旋转90度之后  baseScale = " + baseScale);
        }

        /**
         * Clamps the pinch ratio so that totalScale stays between the zoom floor and
         * maxTotalScale, zooms about basePoint, then calls moveCropOverlay(0,0) to pull the image
         * back over the crop box. For example, totalScale 4.5, maxTotalScale 5 and ratio 1.2 would
         * give 5.4, so the ratio becomes 5/4.5 = 1.111 and totalScale ends at 5.
         */
        public synchronized void scaleImage(float scale) {// 开始缩放图片
            AppLog.logIfDebug(TAG, "------------缩放开始---------------");
            AppLog.logIfDebug(TAG, "原始比例 = " + scale + "       " + "缩放中心位置 = " + basePoint);
            if (scale >= 1) {// 防止手势处理速度不一致引起的放大倍数偏大问题
                if (totalScale * scale >= maxTotalScale) {
                    scale = maxTotalScale / totalScale;
                }
            } else {
                float minScale = 1.0f;
                // With no tilt the floor is scaleMinScale. When tilted, it is baseScale times the
                // larger of two distanceToLine ratios between the limit lines and the original image
                // edges, both measured from cropCenter.
                if (rotationAngle == 0) {
                    minScale = scaleMinScale;
                } else {
                    float minWidthScale = 0.0f;
                    float minHeightScale = 0.0f;
                    float areaTopBase = GeometryUtils.distanceToLine(originalLeftTop.x, originalLeftTop.y, originalRightTop.x, originalRightTop.y, cropCenter.x, cropCenter.y);
                    float areaRightBase = GeometryUtils.distanceToLine(originalRightTop.x, originalRightTop.y, originalRightBottom.x, originalRightBottom.y, cropCenter.x, cropCenter.y);

                    float areaTop = GeometryUtils.distanceToLine(topParallelLines.start.posX, topParallelLines.start.posY, topParallelLines.end.posX, topParallelLines.end.posY, cropCenter.x, cropCenter.y);
                    float areaRight = GeometryUtils.distanceToLine(rightParallelLines.start.posX, rightParallelLines.start.posY, rightParallelLines.end.posX, rightParallelLines.end.posY, cropCenter.x, cropCenter.y);

                    // Example: areaTop 200 against areaTopBase 250 gives 0.8, and areaRight 300
                    // against areaRightBase 280 gives about 1.07. The floor is therefore baseScale
                    // times 1.07.
                    minWidthScale = areaTop / areaTopBase;
                    minHeightScale = areaRight / areaRightBase;
                    minScale = baseScale * Math.max(minWidthScale, minHeightScale);
                    AppLog.logIfDebug(TAG, "手势缩放  curDegreeMinScale = " + minScale + "   baseScale = " + baseScale + "   totalScale" + totalScale);
                }
                // Example: totalScale 1, floor 0.9 and ratio 0.8 give 0.8, which is at or below
                // 0.9, so the ratio becomes 0.9 and totalScale lands exactly on the floor.
                if (totalScale * scale <= minScale) {
                    scale = minScale / totalScale;
                }
            }
            totalScale *= scale;
            AppLog.logIfDebug(TAG, "计算后比例 = " + scale + "   totalScale = " + totalScale);

            // Matrix first, then scaleAroundCenter, which reads the new translation back, then the
            // correction, which uses the updated corners.
            previewImageView.scaleMatrix(scale, scale, basePoint.x, basePoint.y);
            scaleAroundCenter(scale);
            moveCropOverlay(0, 0);
        }

        /**
         * Copies the value, so later changes to the caller's point do not move the crop centre.
         */
        public void setCropCenter(PointF center) {
            cropCenter.set(center);
        }

        /**
         * Size of the largest crop box allowed, normally the preview size minus the margins.
         */
        public void setMaxSize(float maxWidth, float maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        /**
         * Always returns true, which consumes every event so this listener keeps getting the rest
         * of the gesture.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchMode = 1;
                    lastTouchPoint.set(event.getX(), event.getY());
                    break;
                // A second finger switches to pinch. The pivot moves to the midpoint only if the
                // fingers are more than 10 px apart; otherwise the previous basePoint is kept.
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMode = 2;

                    initialPinchDistance = pointerDistance(event);
                    if (initialPinchDistance > 10) {
                        basePoint = midPoint(event);
                    }
                    break;
                // Lifting any finger ends the gesture. A finger left on the screen does not drag
                // until a new ACTION_DOWN arrives.
                case MotionEvent.ACTION_POINTER_UP:
                    touchMode = 0;
                    break;
                case MotionEvent.ACTION_UP:
                    touchMode = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        float offsetX = event.getX() - lastTouchPoint.x;
                        float offsetY = event.getY() - lastTouchPoint.y;
                        moveCropOverlay(offsetX, offsetY);
                        lastTouchPoint.set(event.getX(), event.getY());

                    } else if (touchMode == 2) {
                        float pinchDistance = pointerDistance(event);
                        // Changes of 10 px or less are ignored, and the baseline moves only when a
                        // step is applied, so slow spreads still build up until they cross the
                        // threshold.
                        if (Math.abs(pinchDistance - initialPinchDistance) > 10) {
                            float ratio = pinchDistance / initialPinchDistance;
                            scaleImage(ratio);
                            initialPinchDistance = pinchDistance;
                        }
                    }
                    break;
            }
            return true;
        }

        /**
         * Type 0 rebuilds the whole crop state through resetCrop, which installs a new listener in
         * place of this one. Other types centre a box of the chosen ratio on cropCenter, rebuild
         * the limits and set scaleMinScale. horizontalCorrect(0) then scales about cropCenter by
         * the largest limit-to-edge ratio, no lower than rotateMinScale, so the image covers the
         * new box.
         */
        public void setCropType(int type) {
            if (cropOverlayView == null || cropperListener == null) {
                AppLog.logIfDebug(TAG, "overlayView or cropperListener is null");
                return;
            }
            cropOverlayView.setScaleType(type);
            if (type == 0) {// 原始尺寸
                resetCrop();
            } else {
                float[] cropSize = calcPreviewSize(type);
                float cropWidth = cropSize[0];
                float cropHeight = cropSize[1];
                RectF cropRect = new RectF();
                cropRect.left = cropCenter.x - cropWidth / 2.0f;
                cropRect.top = cropCenter.y - cropHeight / 2.0f;
                cropRect.right = cropRect.left + cropWidth;
                cropRect.bottom = cropRect.top + cropHeight;
                AppLog.logIfDebug(TAG, " 当前的裁剪框区域 = " + cropRect);
                cropOverlayView.setCropOverlayRect(cropRect);
                overlayLeftTop.set(cropRect.left, cropRect.top);
                overlayRightTop.set(cropRect.right, cropRect.top);
                overlayLeftBottom.set(cropRect.left, cropRect.bottom);
                overlayRightBottom.set(cropRect.right, cropRect.bottom);
                updateOverlayCorners(bitmapLeftTop, bitmapRightTop, bitmapRightBottom, bitmapLeftBottom);
                AppLog.logIfDebug(TAG, "改变裁剪框坐标:    \n" + "  overlayLTPointF = " + overlayLeftTop + "   \n" + "  overlayRTPointF = " + overlayRightTop + "   \n" + "  overlayLBPointF = " + overlayLeftBottom + "   \n" + "  overlayRBPointF = " + overlayRightBottom);


                // Example: a 600x450 box in a 600x800 full-image overlay gives w 1 and h 0.5625,
                // so scaleMinScale equals baseScale.
                float wMinCropSize = cropWidth / overlayWidth;
                float hMinCropSize = cropHeight / overlayHeight;
                 scaleMinScale = baseScale * Math.max(hMinCropSize, wMinCropSize);
                Log.e(TAG, "改变裁剪框比例  scaleMinScale = " + scaleMinScale + "   baseScale = " + baseScale);

                horizontalCorrect(0.0f);

            }
        }

        /**
         * Moves the image by the drag offset plus a correction per side. Each correction comes
         * from comparing distanceToLine(image edge, cropCenter) with distanceToLine(limit line,
         * cropCenter). With a zero offset it applies only the corrections.
         */
        public synchronized void moveCropOverlay(float offsetX, float offsetY) {
            AppLog.logIfDebug(TAG, "----------拖动判断开始----------");
            AppLog.logIfDebug(TAG, "offsetX=" + offsetX + "   offsetY=" + offsetY);
            // These are trial corners: where the image would be after the drag, before any
            // correction.
            PointF newLeftTop = new PointF(bitmapLeftTop.x + offsetX, bitmapLeftTop.y + offsetY);
            PointF newRightTop = new PointF(bitmapRightTop.x + offsetX, bitmapRightTop.y + offsetY);
            PointF newRightBottom = new PointF(bitmapRightBottom.x + offsetX, bitmapRightBottom.y + offsetY);
            PointF newLeftBottom = new PointF(bitmapLeftBottom.x + offsetX, bitmapLeftBottom.y + offsetY);
            AppLog.logIfDebug(TAG, "左上顶点坐标=" + newLeftTop + "右上 = " + newRightTop + "  \n" + "  右下 = " + newRightBottom + "   左下 = " + newLeftBottom);

            //第二步计算到顶边，右边，底边，左边的距离
            float disToTop = GeometryUtils.distanceToLine(newLeftTop.x, newLeftTop.y, newRightTop.x, newRightTop.y, cropCenter.x, cropCenter.y);
            float disToRight = GeometryUtils.distanceToLine(newRightTop.x, newRightTop.y, newRightBottom.x, newRightBottom.y, cropCenter.x, cropCenter.y);
            float disToBottom = GeometryUtils.distanceToLine(newRightBottom.x, newRightBottom.y, newLeftBottom.x, newLeftBottom.y, cropCenter.x, cropCenter.y);
            float disToLeft = GeometryUtils.distanceToLine(newLeftBottom.x, newLeftBottom.y, newLeftTop.x, newLeftTop.y, cropCenter.x, cropCenter.y);

            AppLog.logIfDebug(TAG, "第二步计算距离  \n" + "disToTop = " + disToTop + "   disToRight = " + disToRight + "   \n" + " disToBottom = " + disToBottom + "   disToLeft = " + disToLeft);
            AppLog.logIfDebug(TAG, "上边平行线   topParallelLine = " + topParallelLines.start + " ----" + topParallelLines.end + "\n" + " 右边平行线   rightParallelLine = " + rightParallelLines.start + " ----" + rightParallelLines.end + "\n" + " 下边平行线   bottomParallelLine = " + bottomParallelLines.start + " ----" + bottomParallelLines.end + "\n" + " 左边平行线   leftParallelLine = " + leftParallelLines.start + " ----" + leftParallelLines.end);

            //第三步计算平行线上的垂线到中心距离
            float disToTopBase = GeometryUtils.distanceToLine(topParallelLines.start.posX, topParallelLines.start.posY, topParallelLines.end.posX, topParallelLines.end.posY, cropCenter.x, cropCenter.y);
            float disToRightBase = GeometryUtils.distanceToLine(rightParallelLines.start.posX, rightParallelLines.start.posY, rightParallelLines.end.posX, rightParallelLines.end.posY, cropCenter.x, cropCenter.y);
            float disToBottomBase = GeometryUtils.distanceToLine(bottomParallelLines.start.posX, bottomParallelLines.start.posY, bottomParallelLines.end.posX, bottomParallelLines.end.posY, cropCenter.x, cropCenter.y);
            float disToLeftBase = GeometryUtils.distanceToLine(leftParallelLines.start.posX, leftParallelLines.start.posY, leftParallelLines.end.posX, leftParallelLines.end.posY, cropCenter.x, cropCenter.y);

            AppLog.logIfDebug(TAG, "第三步计算切线距离  \n" + " disToTopBase = " + disToTopBase + "   disToRightBase = " + disToRightBase + "  \n" + " disToBottomBase = " + disToBottomBase + "   disToLeftBase = " + disToLeftBase);

            //  第四步计算比例

            float toTopRatio = disToTopBase / disToTop;
            float toRightRatio = disToRightBase / disToRight;
            float toBottomRatio = disToBottomBase / disToBottom;
            float toLeftRatio = disToLeftBase / disToLeft;

            float finalOffsetX = 0;
            float finalOffsetY = 0;

            // Without a tilt the correction is the plain distance difference along one axis. For
            // example, disToTop 200 and disToTopBase 220 give finalOffsetY -20, which moves the
            // image up 20 px. Top is checked before bottom, and right before left, so only one
            // side per axis is corrected.
            if (rotationAngle == 0.0f) {
                if (toTopRatio > 1) {
                    finalOffsetY = disToTop - disToTopBase;
                } else if (toBottomRatio > 1) {
                    finalOffsetY = disToBottomBase - disToBottom;
                }
                if (toRightRatio > 1) {
                    finalOffsetX = disToRightBase - disToRight;
                } else if (toLeftRatio > 1) {
                    finalOffsetX = disToLeft - disToLeftBase;
                }
            } else {
                // With a tilt the shortfall is along the tilted edge's normal, so it is split into
                // x and y with cos and sin of rotationAngle. Example for the top edge: offset 10
                // at 30 degrees gives y -8.66 and x 5. Top or bottom sets the values, and right or
                // left then adds to them.
                if (toTopRatio > 1) {
                    float offset = disToTopBase - disToTop;
                    finalOffsetY = (float) (offset * Math.cos(Math.toRadians(rotationAngle)) * (-1));
                    if (rotationAngle > 0.0f) {
                        finalOffsetX = (float) (offset * Math.sin(Math.toRadians(rotationAngle)));
                    } else if (rotationAngle < 0.0f) {
                        finalOffsetX = (float) (offset * Math.sin(Math.toRadians(rotationAngle)));
                    }
                } else if (toBottomRatio > 1) {
                    float offset = disToBottomBase - disToBottom;
                    finalOffsetY = (float) (offset * Math.cos(Math.toRadians(Math.abs(rotationAngle))));
                    if (rotationAngle > 0.0f) {
                        finalOffsetX = (float) (offset * Math.sin(Math.toRadians(rotationAngle)) * (-1));
                    } else if (rotationAngle < 0.0f) {
                        finalOffsetX = (float) (offset * Math.sin(Math.toRadians(rotationAngle)) * (-1));
                    }
                }
                if (toRightRatio > 1) {
                    float offset = disToRightBase - disToRight;
                    finalOffsetX += (float) (offset * Math.cos(Math.toRadians(Math.abs(rotationAngle))));
                    if (rotationAngle > 0.0f) {
                        finalOffsetY += (float) (offset * Math.sin(Math.toRadians(rotationAngle)));
                    } else if (rotationAngle < 0.0f) {
                        finalOffsetY += (float) (offset * Math.sin(Math.toRadians(rotationAngle)));
                    }
                } else if (toLeftRatio > 1) {
                    float offset = disToLeftBase - disToLeft;
                    finalOffsetX += (float) (offset * Math.cos(Math.toRadians(Math.abs(rotationAngle))) * (-1));
                    if (rotationAngle > 0.0f) {
                        finalOffsetY += (float) (offset * Math.sin(Math.toRadians(rotationAngle)) * (-1));
                    } else if (rotationAngle < 0.0f) {
                        finalOffsetY += (float) (offset * Math.sin(Math.toRadians(rotationAngle)) * (-1));
                    }
                }
            }
            // The user's drag is added on top, so the image ends at the dragged position plus
            // whatever correction that position needed.
            finalOffsetX += offsetX;
            finalOffsetY += offsetY;

            AppLog.logIfDebug(TAG, "计算后 offsetX = " + finalOffsetX + "   offsetY = " + finalOffsetY);
            totalOffsetX += finalOffsetX;
            totalOffsetY += finalOffsetY;

            // Matrix and corners are moved together; translateBitmapPoints also makes the current
            // zoom the floor for later tilts.
            previewImageView.translateMatrix(finalOffsetX, finalOffsetY);
            translateBitmapPoints(finalOffsetX, finalOffsetY);
        }

        public float getRotationAngle() {
            return rotationAngle;
        }

        /**
         * Resets every zoom value to baseScale and puts all three corner sets on the initial
         * rectangle. It records the overlay size, centres rotateCenter on cropCenter, measures
         * each corner's angle, and makes the limit segments equal to the box edges.
         */
        public void initCropCorners(float cropWidth, float cropHeigtht, RectF cropbitmapRectF) {
            initCropWidth = cropWidth;
            initCropHeight = cropHeigtht;

            totalScale = baseScale;
            rotateMinScale = baseScale;
            scaleMinScale = baseScale;

            bitmapLeftTop.set(cropbitmapRectF.left, cropbitmapRectF.top);
            bitmapRightTop.set(cropbitmapRectF.right, cropbitmapRectF.top);
            bitmapLeftBottom.set(cropbitmapRectF.left, cropbitmapRectF.bottom);
            bitmapRightBottom.set(cropbitmapRectF.right, cropbitmapRectF.bottom);

            originalLeftTop.set(cropbitmapRectF.left, cropbitmapRectF.top);
            originalRightTop.set(cropbitmapRectF.right, cropbitmapRectF.top);
            originalLeftBottom.set(cropbitmapRectF.left, cropbitmapRectF.bottom);
            originalRightBottom.set(cropbitmapRectF.right, cropbitmapRectF.bottom);

            overlayLeftTop.set(cropbitmapRectF.left, cropbitmapRectF.top);
            overlayRightTop.set(cropbitmapRectF.right, cropbitmapRectF.top);
            overlayLeftBottom.set(cropbitmapRectF.left, cropbitmapRectF.bottom);
            overlayRightBottom.set(cropbitmapRectF.right, cropbitmapRectF.bottom);

            overlayWidth = cropbitmapRectF.right - cropbitmapRectF.left;
            overlayHeight = cropbitmapRectF.bottom - cropbitmapRectF.top;

            // rotateCenter starts at cropCenter, so setCropCenter must have run before this call or
            // the angles are measured from a stale point.
            rotateCenter.set(cropCenter);

            // Example: a 600x450 rectangle centred at (330,430) puts left-top at atan2(-225,-300),
            // about -2.498 rad, and right-top at atan2(-225,300), about -0.644 rad.
            rotationAngles[0] = Math.atan2(bitmapLeftTop.y - rotateCenter.y, bitmapLeftTop.x - rotateCenter.x);
            rotationAngles[1] = Math.atan2(bitmapRightTop.y - rotateCenter.y, bitmapRightTop.x - rotateCenter.x);
            rotationAngles[2] = Math.atan2(bitmapRightBottom.y - rotateCenter.y, bitmapRightBottom.x - rotateCenter.x);
            rotationAngles[3] = Math.atan2(bitmapLeftBottom.y - rotateCenter.y, bitmapLeftBottom.x - rotateCenter.x);

            topParallelLines.start = PointFConverter.toPoint(overlayLeftTop);
            topParallelLines.end = PointFConverter.toPoint(overlayRightTop);
            rightParallelLines.start = PointFConverter.toPoint(overlayRightTop);
            rightParallelLines.end = PointFConverter.toPoint(overlayRightBottom);
            bottomParallelLines.start = PointFConverter.toPoint(overlayRightBottom);
            bottomParallelLines.end = PointFConverter.toPoint(overlayLeftBottom);
            leftParallelLines.start = PointFConverter.toPoint(overlayLeftBottom);
            leftParallelLines.end = PointFConverter.toPoint(overlayLeftTop);

        }

        /**
         * Runs after the user resizes the crop box by dragging the handle coded currentPosition.
         * The box is enlarged back to the largest allowed size, with a matching image zoom capped
         * by maxTotalScale. The result is applied through changeImageByOverlay. In free mode
         * (scale type 0) the box keeps its own aspect; otherwise it takes the size from
         * calcPreviewSize.
         */
        public void changeCropSize(float cropWidth, float cropHeight, int currentPosition) {

            if (cropOverlayView == null || cropperListener == null) {
                AppLog.logIfDebug(TAG, "overlayView or cropperListener is null");
                return;
            }
            AppLog.logIfDebug(TAG, "###########裁剪框改变###########");
            AppLog.logIfDebug(TAG, "curCropWidth = " + cropWidth + "  " + "curCropHeight = " + cropHeight + "  maxWidth = " + maxWidth + "  maxHeight = " + maxHeight);
            float scaleSize = 1.0f;
            PointF scalePointF = new PointF();
            PointF newCenter = new PointF();
            boolean scaleAndMove = true;
            if (cropOverlayView.getScaleType() == 0) {
                float maxCropWidth = maxWidth;
                float maxCropHeight = maxHeight;

                boolean isOverScale = false;
                // Example in free mode: a 300x200 box with a maximum of 600x800 has 1.5 at least
                // 0.75, so scaleSize is 2 and, at totalScale 1, no cap applies. The height becomes
                // 400, and since 200 is above the minimum gap, scaleAndMove becomes false. The new
                // box is 600x400.
                if (cropWidth / cropHeight >= maxCropWidth / maxCropHeight) {
                    scaleSize = maxCropWidth / cropWidth;
                    if ((totalScale * scaleSize) >= maxTotalScale) {
                        scaleSize = maxTotalScale / totalScale;
                        maxCropWidth = cropWidth * scaleSize;
                        isOverScale = true;
                    }
                    maxCropHeight = cropHeight * scaleSize;
                    // A side at or below the cropOverlayView minimum corner gap is set to that
                    // gap, and the later pull-back correction is kept.
                    if (cropHeight <= cropOverlayView.getMinCornerGap()) {
                        maxCropHeight = cropOverlayView.getMinCornerGap();
                    } else {
                        scaleAndMove = isOverScale;
                    }
                } else {
                    scaleSize = maxCropHeight / cropHeight;
                    if ((totalScale * scaleSize) >= maxTotalScale) {
                        scaleSize = maxTotalScale / totalScale;
                        isOverScale = true;
                        maxCropHeight = cropHeight * scaleSize;
                    }
                    maxCropWidth = cropWidth * scaleSize;
                    if (cropWidth <= cropOverlayView.getMinCornerGap()) {
                        maxCropWidth = cropOverlayView.getMinCornerGap();
                    } else {
                        scaleAndMove = isOverScale;
                    }
                }
                cropWidth = maxCropWidth;
                cropHeight = maxCropHeight;
            } else {
                float[] cropSize = calcPreviewSize(cropOverlayView.getScaleType());
                // Fixed ratio: the zoom is the ratio of the target width to the dragged width. If
                // that zoom hits the cap, the box is shrunk to the capped width and keeps the
                // target aspect.
                scaleSize = cropSize[0] / cropWidth;
                if ((totalScale * scaleSize) >= maxTotalScale) {
                    scaleSize = maxTotalScale / totalScale;
                    float scaledWidth = cropWidth * scaleSize;
                    cropHeight = cropSize[1] / cropSize[0] * scaledWidth;
                    cropWidth = scaledWidth;
                    scaleAndMove = true;
                } else {
                    cropWidth = cropSize[0];
                    cropHeight = cropSize[1];
                    scaleAndMove = false;
                }
            }
            AppLog.logIfDebug(TAG, "scale = " + scaleSize);
            // The new box size also resets the pinch floor for the untilted case.
            scaleMinScale = baseScale * Math.max(cropHeight / overlayHeight, cropWidth / overlayWidth);
            // Each handle code fixes one anchor corner: 256 and 263 use right-bottom, 257 and 258
            // left-bottom, 259 and 260 left-top, 261 and 262 right-top. newCenter is where the
            // centre of the resized box would fall if the anchor stayed put. Any other code leaves
            // both points at the origin.
            switch (currentPosition) {
                case 256:
                    newCenter.set(overlayRightBottom.x - cropWidth / 2, overlayRightBottom.y - cropHeight / 2);
                    scalePointF.set(overlayRightBottom);
                    break;
                case 257:
                    newCenter.set(overlayLeftBottom.x + cropWidth / 2, overlayLeftBottom.y - cropHeight / 2);
                    scalePointF.set(overlayLeftBottom);
                    break;
                case 258:
                    newCenter.set(overlayLeftBottom.x + cropWidth / 2, overlayLeftBottom.y - cropHeight / 2);
                    scalePointF.set(overlayLeftBottom);
                    break;
                case 259:
                    newCenter.set(overlayLeftTop.x + cropWidth / 2, overlayLeftTop.y + cropHeight / 2);
                    scalePointF.set(overlayLeftTop);
                    break;
                case 260:
                    newCenter.set(overlayLeftTop.x + cropWidth / 2, overlayLeftTop.y + cropHeight / 2);
                    scalePointF.set(overlayLeftTop);
                    break;
                case 261:
                    newCenter.set(overlayRightTop.x - cropWidth / 2, overlayRightTop.y + cropHeight / 2);
                    scalePointF.set(overlayRightTop);
                    break;
                case 262:
                    newCenter.set(overlayRightTop.x - cropWidth / 2, overlayRightTop.y + cropHeight / 2);
                    scalePointF.set(overlayRightTop);
                    break;
                case 263:
                    newCenter.set(overlayRightBottom.x - cropWidth / 2, overlayRightBottom.y - cropHeight / 2);
                    scalePointF.set(overlayRightBottom);
                    break;

                default:
                    break;
            }
            AppLog.logIfDebug(TAG, "当前裁剪框中心点 = " + newCenter + "    " + "当前缩放基准点 = " + scalePointF);
            // Moving the image by cropCenter minus newCenter carries the anchored content back to
            // the middle. For example, a new centre of (300,350) with cropCenter (330,430) gives a
            // shift of (30,80).
            float diffX = cropCenter.x - newCenter.x;
            float diffY = cropCenter.y - newCenter.y;
            AppLog.logIfDebug(TAG, " diffX = " + diffX + "    diffY = " + diffY);

            RectF cropbitmapRectF = new RectF();
            cropbitmapRectF.left = cropCenter.x - cropWidth / 2;
            cropbitmapRectF.top = cropCenter.y - cropHeight / 2;
            cropbitmapRectF.right = cropbitmapRectF.left + cropWidth;
            cropbitmapRectF.bottom = cropbitmapRectF.top + cropHeight;

            AppLog.logIfDebug(TAG, " 当前的裁剪框区域 = " + cropbitmapRectF);
            changeImageByOverlay(scaleSize, diffX, diffY, scalePointF, cropbitmapRectF, scaleAndMove);
        }

        /**
         * Rebuilds the crop state after the preview has been resized by an orientation change.
         * Everything is moved to the new preview centre, maxWidth, maxHeight, the overlay and
         * baseScale are recomputed, and the current box aspect is fitted into the new maximum
         * area. The preview is zoomed by the same factor and the initial view is rescaled by the
         * baseScale ratio. The method does nothing while any of the four sizes is still zero.
         */
        public void onOrientationChanged() {
            if (cropOverlayView == null || previewImageView == null) {
                AppLog.logIfDebug(TAG, "onOrientationChanged... overlayView or previewImageView is null");
                return;
            }
            int previewWidth = previewImageView.getWidth();
            int previewHeight = previewImageView.getHeight();
            AppLog.logIfDebug(TAG, "当前图片显示区域  previewWidth = " + previewWidth + "    previewHeight = " + previewHeight);

            float curOverlayWidth = cropOverlayView.getCropWidth();
            float curOverlayHeight = cropOverlayView.getCropHeight();
            AppLog.logIfDebug(TAG, "当前裁剪框  curOverlayWidth = " + curOverlayWidth + "    curOverlayHeight = " + curOverlayHeight);
            if (previewWidth != 0 && previewHeight != 0 && curOverlayWidth != 0 && curOverlayHeight != 0) {
                maxWidth = previewWidth - 2 * OverlayOffset;
                maxHeight = previewHeight - 2 * OverlayOffset;
                AppLog.logIfDebug(TAG, "当前最大宽高  maxWidth = " + maxWidth + "    maxHeight = " + maxHeight);
                PointF previewCenter = new PointF(previewWidth / (float) 2, previewHeight / (float) 2);
                AppLog.logIfDebug(TAG, "当前裁剪中心  maxHeight = " + maxHeight);

                float diffX = previewCenter.x - cropCenter.x;
                float diffY = previewCenter.y - cropCenter.y;
                AppLog.logIfDebug(TAG, "中心点偏移量  diffX = " + diffX + "      diffY = " + diffY);
                cropCenter.set(previewCenter);
                // Captured before calcInitOverlay overwrites baseScale, so the initial view can
                // later be rescaled by the new-to-old ratio.
                float curBaseScale = Math.abs(baseScale);
                calcInitOverlay();
                float cropWidth = maxWidth;
                float cropHeigh = maxHeight;
                float overlayRatio = curOverlayWidth / curOverlayHeight;
                float scale;

                // Example: a 600x450 box (1.333) moving into a maximum of 1000x500 (2.0) takes the
                // else branch. fitWidth is 666, under 1000, so the box becomes 666x500 and the
                // scale is 500/450 = 1.111.
                boolean isWidth = overlayRatio >= cropWidth / cropHeigh;
                if (isWidth) {
                    float fitHeight = cropWidth / overlayRatio;
                    if (fitHeight >= cropHeigh) {
                        cropWidth = cropHeigh * overlayRatio;
                    } else {
                        cropHeigh = fitHeight;
                    }
                    scale = cropWidth / curOverlayWidth;
                } else {
                    float fitWidth = cropHeigh * overlayRatio;
                    if (fitWidth >= cropWidth) {
                        cropHeigh = cropWidth / overlayRatio;
                    } else {
                        cropWidth = fitWidth;
                    }
                    scale = cropHeigh / curOverlayHeight;
                }

                scaleMinScale = baseScale * Math.max(cropHeigh / overlayHeight, cropWidth / overlayWidth);
                // If the zoom would exceed the cap, the box is sized back from its pre-scale
                // dimensions at the capped factor, which keeps its aspect.
                if ((totalScale * scale) >= maxTotalScale) {
                    float baseCropWidth = cropWidth / scale;
                    float baseCropHeight = cropHeigh / scale;
                    scale = maxTotalScale / totalScale;
                    cropWidth = baseCropWidth * scale;
                    cropHeigh = baseCropHeight * scale;
                }

                if (cropWidth <= cropOverlayView.getMinCornerGap()) {
                    cropWidth = cropOverlayView.getMinCornerGap();
                }
                if (cropHeigh <= cropOverlayView.getMinCornerGap()) {
                    cropHeigh = cropOverlayView.getMinCornerGap();
                }
                RectF cropbitmapRectF = new RectF();
                cropbitmapRectF.left = cropCenter.x - cropWidth / 2;
                cropbitmapRectF.top = cropCenter.y - cropHeigh / 2;
                cropbitmapRectF.right = cropbitmapRectF.left + cropWidth;
                cropbitmapRectF.bottom = cropbitmapRectF.top + cropHeigh;
                AppLog.logIfDebug(TAG, "屏幕方向改变后裁剪框区域 " + cropbitmapRectF);
                totalScale = totalScale * scale;
                AppLog.logIfDebug(TAG, "屏幕方向改变后 totalScale =" + totalScale);
                // The centre shift is applied to both views and to the tracked corners first, so
                // the later scale about cropCenter works on already-centred content.
                previewImageView.translateMatrix(diffX, diffY);
                initPreviewImageView.translateMatrix(diffX, diffY);
                translateBitmapPoints(diffX, diffY);
                cropOverlayView.setCropOverlayRect(cropbitmapRectF);
                overlayLeftTop.set(cropbitmapRectF.left, cropbitmapRectF.top);
                overlayRightTop.set(cropbitmapRectF.right, cropbitmapRectF.top);
                overlayLeftBottom.set(cropbitmapRectF.left, cropbitmapRectF.bottom);
                overlayRightBottom.set(cropbitmapRectF.right, cropbitmapRectF.bottom);
                // basePoint is set to the new centre, which equals cropCenter now, so
                // scaleAroundCenter moves rotateCenter about the same pivot as the matrix scale.
                basePoint.set(previewCenter);
                previewImageView.scaleMatrix(scale, scale, cropCenter.x, cropCenter.y);
                float baseScaleRatio = baseScale / curBaseScale;
                AppLog.logIfDebug(TAG, "方向旋转  curBaseScale = " + curBaseScale + "   baseScale = " + baseScale + "   缩放倍数 s = " + baseScaleRatio);

                initPreviewImageView.scaleMatrix(baseScaleRatio, baseScaleRatio, cropCenter.x, cropCenter.y);
                scaleAroundCenter(scale);

                // The original corners and limits are rebuilt before the correction, so
                // moveCropOverlay tests against the new geometry.
                updateOriginalCorners();
                moveCropOverlay(0, 0);

            }
        }

        /**
         * Tilts the image by rotationValue degrees about cropCenter. Called from onRotate with
         * each increment, after rotationAngle has already been updated, and from setCropType with
         * 0. The method predicts the rotated corners, rebuilds the limits from them, and zooms by
         * the largest limit-to-edge ratio so the box stays covered. If that would pass
         * maxTotalScale, it applies no extra zoom and uses moveCropOverlay to shift the image
         * instead.
         */
        public synchronized void horizontalCorrect(float rotationValue) {
            AppLog.logIfDebug(TAG, "----------------水平补正开始------------");
            PointF newLeftTopPoint = rotatePoint(bitmapLeftTop, rotationValue, cropCenter);
            PointF newRightTopPoint = rotatePoint(bitmapRightTop, rotationValue, cropCenter);
            PointF newLeftBottomPoint = rotatePoint(bitmapLeftBottom, rotationValue, cropCenter);
            PointF newRightBottomPoint = rotatePoint(bitmapRightBottom, rotationValue, cropCenter);
            AppLog.logIfDebug(TAG, "左上顶点坐标=" + newLeftTopPoint + "右上 = " + newRightTopPoint);
            PointF centerHoriBitmap = new PointF();
            centerHoriBitmap.x = newLeftTopPoint.x + (newRightBottomPoint.x - newLeftTopPoint.x) / 2;
            centerHoriBitmap.y = newLeftTopPoint.y + (newRightBottomPoint.y - newLeftTopPoint.y) / 2;

            AppLog.logIfDebug(TAG, "第一步后中心点坐标" + centerHoriBitmap);

            //第二步计算到顶边，右边，底边，左边的距离
            float disToTop = GeometryUtils.distanceToLine(newLeftTopPoint.x, newLeftTopPoint.y, newRightTopPoint.x, newRightTopPoint.y, cropCenter.x, cropCenter.y);
            float disToRight = GeometryUtils.distanceToLine(newRightTopPoint.x, newRightTopPoint.y, newRightBottomPoint.x, newRightBottomPoint.y, cropCenter.x, cropCenter.y);
            float disToBottom = GeometryUtils.distanceToLine(newRightBottomPoint.x, newRightBottomPoint.y, newLeftBottomPoint.x, newLeftBottomPoint.y, cropCenter.x, cropCenter.y);
            float disToLeft = GeometryUtils.distanceToLine(newLeftBottomPoint.x, newLeftBottomPoint.y, newLeftTopPoint.x, newLeftTopPoint.y, cropCenter.x, cropCenter.y);
            AppLog.logIfDebug(TAG, "第二步计算距离  \n" + "disToTop = " + disToTop + "   disToRight = " + disToRight + "   \n" + " disToBottom = " + disToBottom + "   disToLeft = " + disToLeft);

            // Must come before the base distances below, because the limit segments depend on the
            // rotated edges just predicted.
            updateOverlayCorners(newLeftTopPoint, newRightTopPoint, newRightBottomPoint, newLeftBottomPoint);
            //第三步计算平行线上的垂线到中心距离
            float disToTopBase = GeometryUtils.distanceToLine(topParallelLines.start.posX, topParallelLines.start.posY, topParallelLines.end.posX, topParallelLines.end.posY, cropCenter.x, cropCenter.y);
            float disToRightBase = GeometryUtils.distanceToLine(rightParallelLines.start.posX, rightParallelLines.start.posY, rightParallelLines.end.posX, rightParallelLines.end.posY, cropCenter.x, cropCenter.y);
            float disToBottomBase = GeometryUtils.distanceToLine(bottomParallelLines.start.posX, bottomParallelLines.start.posY, bottomParallelLines.end.posX, bottomParallelLines.end.posY, cropCenter.x, cropCenter.y);
            float disToLeftBase = GeometryUtils.distanceToLine(leftParallelLines.start.posX, leftParallelLines.start.posY, leftParallelLines.end.posX, leftParallelLines.end.posY, cropCenter.x, cropCenter.y);

            AppLog.logIfDebug(TAG, "第三步计算切线距离  \n" + " disToTopBase = " + disToTopBase + "   disToRightBase = " + disToRightBase + "  \n" + " disToBottomBase = " + disToBottomBase + "   disToLeftBase = " + disToLeftBase);

            //  第四步计算比例

            float toTopRatio = disToTopBase / disToTop;
            float toRightRatio = disToRightBase / disToRight;
            float toBottomRatio = disToBottomBase / disToBottom;
            float toLeftRatio = disToLeftBase / disToLeft;

            float[] ratios = new float[]{toTopRatio, toRightRatio, toBottomRatio, toLeftRatio};
            boolean isBeyond = false;
            AppLog.logIfDebug(TAG, "第四步计算比例  到上边 = " + toTopRatio + "   到右边 = " + toRightRatio + "  \n" + " 到下边 = " + toBottomRatio + "   到左边 = " + toLeftRatio);
            //  计算出当前最大缩放比例

            float maxScale = ratios[0];
            for (int i = 1; i < ratios.length; i++) {
                if (maxScale < ratios[i]) {
                    maxScale = ratios[i];
                }
            }
            if ((totalScale * maxScale) > maxTotalScale) {
                maxScale = 1.0f;
                isBeyond = true;
            }

            AppLog.logIfDebug(TAG, "是否超出最大比例 = " + isBeyond + "  " + "maxScale = " + maxScale);

            // A zero call skips both rotations and runs only the zoom fit. Both views are turned
            // by the same increment so the original corners keep the same tilt.
            if (rotationValue != 0.0f) {
                previewImageView.rotateMatrix(rotationValue, cropCenter.x, cropCenter.y);
                initPreviewImageView.rotateMatrix(rotationValue, cropCenter.x, cropCenter.y);
            }
            // Example: totalScale 1.2, rotateMinScale 1.0 and maxScale 0.8 give 0.96, at or below
            // 1.0, so maxScale becomes 0.833 and totalScale returns to 1.0.
            if ((totalScale * maxScale) <= rotateMinScale) {
                maxScale = rotateMinScale / totalScale;
            }
            totalScale *= maxScale;
            previewImageView.scaleMatrix(maxScale, maxScale, cropCenter.x, cropCenter.y);
            // Only the preview is zoomed here; initPreviewImageView stays unzoomed so the original
            // corners keep describing the image at baseScale.
            computeRotatedPoints(maxScale, rotationValue);

            updateOriginalCorners();

            // With no zoom applied, an edge can still fall short of its limit, so the translation
            // correction covers it.
            if (isBeyond) {
                AppLog.debugLog(TAG, "@#@#@#@#@#  缩放比例超出 计算平移");
                moveCropOverlay(0, 0);
            }

        }

        /**
         * Turns the image a quarter turn clockwise about cropCenter and turns the crop box
         * sideways to match, fitted to the largest area and capped by maxTotalScale. Both views
         * rotate, the corner angles advance by PI/2 and all corners and limits are rebuilt before
         * a final correction. isBusy is left set here; rotate90 clears it after this returns.
         */
        public void rotate90Crop() {
            if (isBusy) {
                return;
            }
            isBusy = true;
            if (cropOverlayView == null || cropperListener == null) {
                AppLog.logIfDebug(TAG, "overlayView or cropperListener is null");
                return;
            }
            // Example: 270 plus 90 gives 360, which wraps to 0.
            rotationMode += 90;
            if (rotationMode >= 360)
                rotationMode = rotationMode % 360;

            // Captured before calcInitOverlay recomputes baseScale for the new orientation.
            float curbaseScale = baseScale;
            calcInitOverlay();

            float curOverlayWidth = cropOverlayView.getCropWidth();
            float curOverlayHeight = cropOverlayView.getCropHeight();
            float scale = 1.0f;
            float cropWidth = 0.0f;
            float cropHeigh = 0.0f;
            if (cropOverlayView.getScaleType() == 0) {

                curOverlayHeight = cropOverlayView.getCropHeight();
                curOverlayWidth = cropOverlayView.getCropWidth();

                cropWidth = maxWidth;
                cropHeigh = maxHeight;

                // Free mode swaps the box sides. Example: a 600x450 box with a maximum of 600x800
                // gives 450/600 = 0.75, at least 0.75, so the scale is 600/450 = 1.333 and the new
                // box is 600x800.
                if (curOverlayHeight / curOverlayWidth >= cropWidth / cropHeigh) {
                    scale = cropWidth / curOverlayHeight;
                    if ((totalScale * scale) >= maxTotalScale) {
                        scale = maxTotalScale / totalScale;
                        cropWidth = curOverlayHeight * scale;
                    }
                    cropHeigh = curOverlayWidth * scale;
                    if (cropHeigh <= cropOverlayView.getMinCornerGap()) {
                        cropHeigh = cropOverlayView.getMinCornerGap();
                    }
                } else {
                    scale = cropHeigh / curOverlayWidth;
                    if ((totalScale * scale) >= maxTotalScale) {
                        scale = maxTotalScale / totalScale;
                        cropHeigh = curOverlayWidth * scale;
                    }
                    cropWidth = curOverlayHeight * scale;
                    if (cropWidth <= cropOverlayView.getMinCornerGap()) {
                        cropWidth = cropOverlayView.getMinCornerGap();
                    }
                }
            } else {
                float[] cropSize = calcPreviewSize(cropOverlayView.getScaleType());//当前Crop改变
                cropWidth = cropSize[0];
                cropHeigh = cropSize[1];
                // The old height becomes the new width after the turn, hence the target width
                // divided by curOverlayHeight.
                scale = cropWidth / curOverlayHeight;
                if ((totalScale * scale) >= maxTotalScale) {
                    scale = maxTotalScale / totalScale;
                    float newCropWidth = curOverlayHeight * scale;
                    cropHeigh = cropHeigh / cropWidth * newCropWidth;
                    cropWidth = newCropWidth;
                }
            }

            AppLog.logIfDebug(TAG, " 旋转90度  preview缩放比例 = " + scale);
            scaleMinScale = baseScale * Math.max(cropHeigh / overlayHeight, cropWidth / overlayWidth);

            AppLog.logIfDebug(TAG, "旋转90度 scaleMinScale = " + scaleMinScale);
            RectF cropbitmapRectF = new RectF();

            cropbitmapRectF.left = cropCenter.x - cropWidth / 2;
            cropbitmapRectF.top = cropCenter.y - cropHeigh / 2;
            cropbitmapRectF.right = cropbitmapRectF.left + cropWidth;
            cropbitmapRectF.bottom = cropbitmapRectF.top + cropHeigh;

            AppLog.logIfDebug(TAG, "旋转90度之后裁剪区域 " + cropbitmapRectF);

            for (int i = 0; i < rotationAngles.length; i++) {
                rotationAngles[i] += Math.PI / 2;
            }
            cropOverlayView.setCropOverlayRect(cropbitmapRectF);
            overlayLeftTop.set(cropbitmapRectF.left, cropbitmapRectF.top);
            overlayRightTop.set(cropbitmapRectF.right, cropbitmapRectF.top);
            overlayLeftBottom.set(cropbitmapRectF.left, cropbitmapRectF.bottom);
            overlayRightBottom.set(cropbitmapRectF.right, cropbitmapRectF.bottom);

            totalScale *= scale;

            previewImageView.rotateMatrix(90, cropCenter.x, cropCenter.y);
            initPreviewImageView.rotateMatrix(90, cropCenter.x, cropCenter.y);

            previewImageView.scaleMatrix(scale, scale, cropCenter.x, cropCenter.y);

            float baseScaleRatio = baseScale / curbaseScale;

            AppLog.logIfDebug(TAG, "旋转90  initBaseScale = " + curbaseScale + "   baseScale = " + baseScale + "   缩放倍数 s = " + baseScaleRatio);
            initPreviewImageView.scaleMatrix(baseScaleRatio, baseScaleRatio, cropCenter.x, cropCenter.y);
            computeRotatedPoints(scale, 90);

            updateOriginalCorners();
            moveCropOverlay(0, 0);
        }

    }

    /**
     * Log tag, also read by the inner listener.
     */
    public static final String TAG = TrimmeActivity.class.getSimpleName();

    /**
     * Main zoomable preview. Its image matrix is the source for bitmapLeftTop and for
     * getCurrentScale.
     */
    private EditImageView previewImageView;
    private LinearLayout thumbnailContainer;
    private ArtFilterController jorudanService;
    private boolean isTouchDown = false;
    private SharedPreferences prefs;
    public static boolean isCropSaveStarted = false;
    public static boolean isCropReady = false;
    public static boolean isCropDone = false;
    /**
     * While non-null, dispatchTouchEvent drops every touch.
     */
    private Intent pendingIntent = null;
    private ActionBar actionBar;
    private ProgressDialog progressDialog;
    public  boolean isFromTop = false;
    public  boolean hasWindowFocus = true;

    /**
     * Counts the relayouts scheduled by onOrientationSettled.
     */
    private int pendingLayoutCount = 0;
    private boolean isUserLeaving = false;
    /**
     * Taken from the system accelerometer rotation setting whenever the window gains focus.
     */
    private boolean autoRotateEnabled;
    private int lastOrientation;
    private Handler handler;
    private int titleBarHeight = 0;
    /**
     * Set by onConfigurationChanged; the second global layout listener checks it and clears it
     * before relayout.
     */
    private boolean isOrientationChanging = false;

    /**
     * Rotation in degrees taken from the intent "Orientation" extra. It is applied when decoding
     * the preview and again when saving.
     */
    private int degrees = 0;
    /**
     * Quarter-turn state: 0, 90, 180 or 270.
     */
    private int rotationMode = 0;

    /**
     * Re-entry guard shared by saveCrop, rotate90Crop and goBack.
     */
    private boolean isBusy = false;
    /**
     * Set just before finish(); once set, onOptionsItemSelected ignores menu items.
     */
    private boolean isFinishing = false;
    /**
     * True when the intent's fromWhichActivity is 1 or missing. It selects where results are
     * written and which screen opens next.
     */
    private boolean isFromEdit = true;
    /**
     * Extra delay before calibration and crop init, raised to 100 ms below API 17.
     */
    private long resizeDelay = 0L;
    private boolean backPressed;
    private static final int OverlayOffset = 30;// 裁剪框偏移
    /**
     * Ratio labels in "w:h" form, filled by loadPreviewBitmap from the horizontal or vertical
     * array according to the image aspect. Index 0 is only shown as text; indices 1 to 7 are
     * parsed by cropThumbnailBitmap and calcPreviewSize.
     */
    private String[] thumbNames = {};
    private static final String KeyPreviewResizeWidth = "trimme_resize_width";
    private static final String KeyPreviewResizeHeight = "trimme_resize_height";
    private static final String KeyPreviewAspect = "trimmeactivityPreviewAspect";
    /**
     * Second preview that receives turns, tilts, centre shifts and baseScale changes but no user
     * pans or pinches. It is read by updateOriginalCorners.
     */
    private EditImageView initPreviewImageView;
    private RotateFineAdjustScaleView fineAdjustView;
    private CropOverlayView cropOverlayView;
    private boolean isInitialized = false;
    /**
     * Zoom at which the whole image fits inside the crop margins. initCropOverlayView replaces it
     * with the real matrix scale, and calcInitOverlay recomputes it after turns and orientation
     * changes.
     */
    private float baseScale = 1.0f;//图片最小缩放倍数
    private float lastBaseScale = 1.0f;
    /**
     * Sum of all fine tilt steps in degrees; zero means no tilt. Both corner rebuilders and the
     * limit logic read it.
     */
    private float rotationAngle = 0.0f;
    private int selectedThumbIndex;
    /**
     * Upper limit for totalScale. onCreate resets it to 5, and initCropOverlayView may raise it.
     */
    public static float maxTotalScale = 5.0f;
    private CropperTouchListener cropperListener;
    private Uri imageUri;

    /**
     * Builds one ratio cell and registers its image view as a child of the preview. Cells are
     * sized from the calibrated thumbnailWidth stored in prefs. Once the container holds more than
     * eight cells, further calls do nothing. Only the cell at index 0 starts with its focus frame
     * shown.
     */
    private void addThumbnail(int index) {
        View rootView;
        if (thumbnailContainer.getChildCount() > 8) {
            return;
        }
        rootView = getLayoutInflater().inflate(R.layout.fragment_edit_thumbnail_one, null);
        EditImageView thumbView = (EditImageView) rootView.findViewById(R.id.thumbnail);//底部缩略图
        thumbView.setFileName("" + index);
        previewImageView.addChild(thumbView);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        TextView textView = (TextView) rootView.findViewById(R.id.filter_name);
        textView.setText(thumbNames[index]);
        float thumbnailWidth = prefs.getFloat("thumbnailWidth", 0);
        // Example: a thumbnail width of 120 px gives 12 px text on large screens and about 12.6 px
        // otherwise.
        float fontSize = thumbnailWidth / (ImageUtils.isLargeScreen(TrimmeActivity.this) ? 10 : 9.5f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                fontSize);
        rootView.setOnClickListener(this);
        rootView.setTag(R.string.ID_ART_THUMB_NORMAL, index);
        thumbnailContainer.addView(rootView);

        float paddingRatio = 0.125f;

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootView.getLayoutParams();
        // Each side margin is 0.2 minus 0.125 of the width. For 120 px that is 9 px, and the cell
        // height is 120 + 24 + 15 = 159 with 12 px text.
        lp.setMargins(((int) (thumbnailWidth * 0.2 - thumbnailWidth * paddingRatio)), 0, ((int) (thumbnailWidth * 0.2 - thumbnailWidth * paddingRatio)), 0);
        lp.width = ((int) thumbnailWidth);
        lp.height = (int) (thumbnailWidth + fontSize * 2 + thumbnailWidth * paddingRatio);
        rootView.setLayoutParams(lp);

        // 设置缩略图文字高度
        RelativeLayout.LayoutParams textLp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        textLp.height = (int) (fontSize * 2 + thumbnailWidth * paddingRatio);
        textView.setLayoutParams(textLp);

        // 设置缩略图图片比例
        thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams imageViewLp = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
        // The image is square at 0.75 of the cell width, 90 px for a 120 px cell.
        imageViewLp.height = imageViewLp.width = (int) (thumbnailWidth - thumbnailWidth * paddingRatio * 2);
        imageViewLp.gravity = Gravity.CENTER;
        thumbView.setLayoutParams(imageViewLp);

        // 设置缩略图边框尺寸
        FrameLayout focusFrame = (FrameLayout) rootView.findViewById(R.id.focus_frame);
        FrameLayout.LayoutParams focusFrameParams = (FrameLayout.LayoutParams) focusFrame.getLayoutParams();
        focusFrameParams.width = ((int) thumbnailWidth);
        focusFrameParams.height = ((int) thumbnailWidth);
        focusFrame.setLayoutParams(focusFrameParams);
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "thumbnailWidth:" + thumbnailWidth);
            AppLog.debugLog(TAG, "fontSize:" + fontSize);
        }

        focusFrame.setVisibility(View.INVISIBLE);
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "thumbnail add");
        }
        if (index == 0) {
            focusFrame.setVisibility(View.VISIBLE);
        } else {
            focusFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Centre-crops the bitmap to the ratio at thumbNames[index]. Example: a 640x480 source with
     * "1:1" is wider than 1, so the result is 480x480 starting at x 80.
     */
    private Bitmap cropThumbnailBitmap(int index, Bitmap bitmap) {
        float bitmapHeight = bitmap.getHeight();//源图片的宽高
        float bitmapWidth = bitmap.getWidth();
        String[] split = thumbNames[index].split(":");
        float ratio = Float.valueOf(split[0].trim()) / Float.valueOf(split[1].trim());
        boolean widerThanRatio = bitmapWidth / bitmapHeight >= ratio;
        int resultWidth = 0;
        int resultHeight = 0;
        int startX = 0;
        int startY = 0;
        if (widerThanRatio) {
            resultWidth = (int) (bitmapHeight * ratio);
            resultHeight = (int) bitmapHeight;
            startX = (int) (bitmapWidth / 2 - resultWidth / 2);

        } else {
            resultWidth = (int) (bitmapWidth);
            resultHeight = (int) (bitmapWidth / ratio);
            startY = (int) (bitmapHeight / 2 - resultHeight / 2);
        }
        return Bitmap.createBitmap(bitmap, startX, startY, resultWidth, resultHeight);
    }

    private float pointDistance(PointF point1, PointF point2) {
        float x = point1.x - point2.x;
        float y = point1.y - point2.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Needs at least two pointers, since it reads index 1; it is called only for
     * ACTION_POINTER_DOWN and for moves in pinch mode.
     */
    private float pointerDistance(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Saves the trim. If nothing was changed and the image is at most 2560 px on each side, the
     * pixels are left alone. Otherwise the source is decoded again, rotated by degrees,
     * rotationMode and rotationAngle, scaled to at most 2560 px, cut to the crop box and written
     * out as JPEG. imageUri then points at the written image and the next screen opens. Failures
     * in the crop path show an error dialog and clear isBusy.
     */
    private synchronized void saveCrop() {
        if (isBusy) {
            return;
        }
        isBusy = true;
        if (cropOverlayView == null || cropperListener == null || previewImageView == null) {
            AppLog.logIfDebug(TAG, "overlayView or cropperListener or previewImageView is null");
            return;
        }
        InputStream in = null;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        // Bounds-only decode, used solely for the size test below.
        try {
            in = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(in, null, bitmapOptions);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        boolean isRotateAndCrop = true;
        // Counts as unchanged when the matrix scale is within 0.09 of baseScale, there is no turn
        // or tilt, the free ratio is selected, and rotateCenter is within 0.1 px of cropCenter.
        if (Math.abs(getCurrentScale() - baseScale) < 0.09
                && rotationMode == 0
                && rotationAngle == 0
                && cropOverlayView.getScaleType() == 0
                && Math.abs(cropperListener.cropCenter.x - cropperListener.rotateCenter.x) < 0.1
                && Math.abs(cropperListener.cropCenter.y - cropperListener.rotateCenter.y) < 0.1
                && bitmapOptions.outWidth <= 2560
                && bitmapOptions.outHeight <= 2560) {
            isRotateAndCrop = false;
        } else {
            isRotateAndCrop = true;
        }
        if (isFromEdit) {
            jorudanService.setToolEnabled(R.string.ID_CROPPER, isRotateAndCrop);
        }
        if (isRotateAndCrop) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                in = getContentResolver().openInputStream(imageUri);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                // Integer division: a 6000x4000 source gives max(2, 1) = 2. A source under 2560
                // gives 0, which BitmapFactory treats like 1.
                int sampleSize = Math.max(options.outWidth / 2560,
                        options.outHeight / 2560);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    sampleSize = Math.max(options.outWidth / 2560 + 1,
                            options.outHeight / 2560 + 1);
                }
                in = getContentResolver().openInputStream(imageUri);
                options.inJustDecodeBounds = false;
                if (sampleSize != 1) {
                    options.inSampleSize = sampleSize;
                }
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap output = BitmapFactory.decodeStream(in, null, options);
                in.close();
                if (output == null) {
                    AppLog.logIfDebug(TAG, "output is null ");
                    isBusy = false;
                    return;
                }

                // Factor that brings the longer side to 2560. Example: a 3000x2000 decode gives
                // 0.853 and 1.28, so 0.853.
                float scaleWidth = 1.0f * 2560 / output.getWidth();
                float scaleHeight = 1.0f * 2560
                        / output.getHeight();
                float minScale = Math.min(scaleWidth, scaleHeight);
                Matrix matrix = new Matrix();

                matrix.postRotate(degrees + rotationMode + rotationAngle);
                // The factor is applied when it shrinks the image or when the decode was
                // subsampled. A 1000x800 decode with sample 1 gives 2.56 and stays unscaled.
                if (!(minScale >= 1) || sampleSize >= 2) {
                    matrix.postScale(minScale, minScale);
                }
                output = Bitmap.createBitmap(output, 0, 0, output.getWidth(),
                        output.getHeight(), matrix, true);
                AppLog.logIfDebug(TAG, "裁剪时 创建output  width = " + output.getWidth() + "   height = "
                        + output.getHeight());
                // Axis-aligned bounding box of the on-screen image. The rotated output bitmap has
                // this same box shape, so screen offsets inside it map to output pixels.
                float top = Math.min(cropperListener.bitmapLeftTop.y, cropperListener.bitmapRightTop.y);
                float right = Math.max(cropperListener.bitmapRightTop.x, cropperListener.bitmapRightBottom.x);
                float bottom = Math.max(cropperListener.bitmapLeftBottom.y, cropperListener.bitmapRightBottom.y);
                float left = Math.min(cropperListener.bitmapLeftTop.x, cropperListener.bitmapLeftBottom.x);
                AppLog.logIfDebug(TAG, " previewTop = " + top + "   previewRight = " + right + "  previewBottom = " + bottom + "   previewLeft = " + left);
                //原始bitmap 与 左上顶点位置比较
                AppLog.logIfDebug(TAG, "改变裁剪框坐标:    \n" + "  overlayLTPointF = " + cropperListener.overlayLeftTop + "   \n" + "  overlayRTPointF = " + cropperListener.overlayRightTop + "   \n" + "  overlayLBPointF = " + cropperListener.overlayLeftBottom + "   \n" + "  overlayRBPointF = " + cropperListener.overlayRightBottom);
                RectF rectF = cropOverlayView.getCropOverlayRect();

                float diffX = cropperListener.overlayLeftTop.x - left;
                float diffY = cropperListener.overlayLeftTop.y - top;
                float cropWidth = rectF.right - rectF.left;
                float cropHeight = rectF.bottom - rectF.top;
                // Screen-to-output factor. Example: a 1000 px wide box mapping to 2560 output
                // pixels gives 2.56, so a crop left 100 px inside the box starts at x 256.
                float scale = Math.max(output.getWidth() / (right - left), output.getHeight() / (bottom - top));
                AppLog.logIfDebug(TAG, "计算倍数 scale = " + scale + "       totalScale = " + cropperListener.totalScale + "   baseScale = " + baseScale);
                float x = diffX * scale;
                float y = diffY * scale;
                float width = cropWidth * scale;
                float height = cropHeight * scale;
                AppLog.logIfDebug(TAG, " top = " + (int) y + "   left = " + (int) x + "   overlayViewWidth = " + (int) width + "  overlayViewHeight = " + (int) height);
                // Rounding can push the rectangle past the bitmap, so it is clamped to the output
                // bounds before createBitmap.
                if (y < 0) {
                    y = 0;
                }
                if (x < 0) {
                    x = 0;
                }
                if (y + height > output.getHeight()) {
                    height = output.getHeight() - y;
                }
                if (x + width > output.getWidth()) {
                    width = output.getWidth() - x;
                }
                x = Math.round(x);
                y = Math.round(y);
                width = Math.round(width);
                height = Math.round(height);
                int outWidth = (int) width;
                int outHeight = (int) height;
                output = Bitmap.createBitmap(output, (int) x, (int) y, outWidth, outHeight);
                System.gc();
                File storeFile;
                if (isFromEdit) {
                    // The edit flow writes a private app file and copies metadata from the source
                    // through ImageUtils.saveExifForUri, stopping if that fails. The sign flow
                    // writes to a temp path under the app folder.
                    FileOutputStream out = this.openFileOutput("CropImage.jpg", Context.MODE_PRIVATE);
                    storeFile = this.getFileStreamPath("CropImage.jpg");
                    String imageAbsPath = storeFile.getAbsolutePath();
                    output.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    output.recycle();
                    boolean exifSaved = ImageUtils.saveExifForUri(getApplicationContext(), imageUri, imageAbsPath, 0, outWidth, outHeight);
                    if (!exifSaved) {
                        AppLog.errorLog(TAG, " save exif faild !");
                        isBusy = false;
                        return;
                    }
                } else {
                    storeFile = new File(Utilities.getAppFolderPath(getApplicationContext())
                            + "/temp/temp.png");
                    storeFile.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(storeFile);
                    output.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    output.recycle();
                }
                imageUri = Uri.fromFile(storeFile);
            } catch (FileNotFoundException e) {
                AppLog.errorLogWithThrowable(TAG, "FileNotFoundException", e);
                showErrorDialog(R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO);
                isBusy = false;
                return;
            } catch (IOException e) {
                AppLog.errorLogWithThrowable(TAG, "IOException", e);
                showErrorDialog(R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO);
                isBusy = false;
                return;
            } catch (Exception e) {
                AppLog.errorLogWithThrowable(TAG, "Exception", e);
                showErrorDialog(R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO);
                isBusy = false;
                return;
            }
        } else if (!isFromEdit) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                in = getContentResolver().openInputStream(imageUri);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                int sampleSize = Math.max(options.outWidth / 2560, options.outHeight / 2560);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    sampleSize = Math.max(options.outWidth / 2560 + 1, options.outHeight / 2560 + 1);
                }
                in = getContentResolver().openInputStream(imageUri);
                options.inJustDecodeBounds = false;
                if (sampleSize != 1) {
                    options.inSampleSize = sampleSize;
                }
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap output = BitmapFactory.decodeStream(in, null, options);
                in.close();

                if (output == null) {
                    AppLog.logIfDebug(TAG, "output is null ");
                    isBusy = false;
                    return;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                output = Bitmap.createBitmap(output, 0, 0, output.getWidth(), output.getHeight(), matrix, true);
                File storeFile = new File(Utilities.getAppFolderPath(getApplicationContext()) + "/temp/temp.png");
                storeFile.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(storeFile);
                output.compress(Bitmap.CompressFormat.JPEG, 100, out);
                output.recycle();
                imageUri = Uri.fromFile(storeFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        launchNextScreen(isRotateAndCrop);
        isBusy = false;
    }

    /**
     * MSCALE_X equals the zoom times the cosine of any rotation in the matrix, so it gives the
     * true zoom only with no turn or tilt. The callers also test rotationMode and rotationAngle.
     */
    private float getCurrentScale() {
        float[] values = new float[9];
        previewImageView.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Maps the current configuration and display rotation to ActivityInfo orientation constants
     * for the sign-source screen. Below Gingerbread it always reports portrait.
     */
    private int getScreenOrientation() {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "SignFragment.getOrientation");
        }
        int orientation;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            Configuration config = getResources().getConfiguration();
            boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
            orientation = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // Portrait with rotation 180 or 90 counts as reverse portrait, and landscape with 270
            // or 180 counts as reverse landscape.
            if ((!isLandscape && rotation == Surface.ROTATION_180) || (!isLandscape && rotation == Surface.ROTATION_90)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if ((isLandscape && rotation == Surface.ROTATION_270) || (isLandscape && rotation == Surface.ROTATION_180)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "傾きの取得 rotation: " + rotation + " oriId: " + orientation + " flgLandscape: " + isLandscape);
            }
        }
        return orientation;
    }

    /**
     * Computed once and cached in prefs. It first tries the top of the visible window frame. If
     * that is zero it falls back to the status, system and navigation bar dimension resources,
     * which it zeroes when all three match (for example 48, 48 and 48) or when only a system bar
     * exists.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        if (prefs.getBoolean("hasStatusHeight", false)) {
            statusBarHeight = prefs.getInt("statusHeight", 0);
        } else {
            Rect rectangle = new Rect();
            View view = getWindow().getDecorView();
            view.getWindowVisibleDisplayFrame(rectangle);
            statusBarHeight = rectangle.top;
            if (statusBarHeight == 0) {
                Resources resources = getResources();
                int id = resources.getIdentifier("status_bar_height", "dimen", "android");
                if (id > 0) {
                    statusBarHeight = resources.getDimensionPixelSize(id);
                }
                id = resources.getIdentifier("system_bar_height", "dimen", "android");
                int systemBarHeight = 0;
                if (id > 0) {
                    systemBarHeight = resources.getDimensionPixelSize(id);
                }
                id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                int navigationBarHeight = 0;
                if (id > 0) {
                    navigationBarHeight = resources.getDimensionPixelSize(id);
                }
                if (statusBarHeight == systemBarHeight
                        && statusBarHeight == navigationBarHeight
                        && systemBarHeight == navigationBarHeight) {
                    statusBarHeight = 0;
                }
                if (systemBarHeight > 0 && navigationBarHeight <= 0) {
                    statusBarHeight = 0;
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("statusHeight", statusBarHeight);
            editor.putBoolean("hasStatusHeight", true);
            editor.commit();
        }
        AppLog.logIfDebug(TAG, "statusBarHeight = " + statusBarHeight);
        return statusBarHeight;
    }

    /**
     * Sets up the crop state once the preview has a real size, which is why onWindowFocusChanged
     * posts it. It fits the image aspect inside the preview minus 30 px margins, centred, and
     * zooms both views to that. The crop centre and maximum size are set, maxTotalScale is
     * adjusted, and the corners are initialised.
     */
    private void initCropOverlayView() {
        if (cropOverlayView == null || cropperListener == null || previewImageView == null) {
            AppLog.logIfDebug(TAG, "overlayView or cropperListener or previewImageView is null");
            return;
        }
        int previewWidth = previewImageView.getWidth();
        int previewHeight = previewImageView.getHeight();

        // Example: a 660x860 preview gives 600/800 = 0.75. An image ratio of 1.333 is at least
        // 0.75, so the box is 600x450 at (30, 205) and the first baseScale is 600/660 = 0.909.
        float previewRatio = 1.0F * (previewWidth - 2 * OverlayOffset) / (previewHeight - 2 * OverlayOffset);
        AppLog.logIfDebug(TAG, "initCropOverlayView  --->" + " previewWidth=" + previewWidth + "     previewHeight = " + previewHeight);
        PointF previewCenter = new PointF((float) previewWidth / 2, (float) previewHeight / 2);

        float baseWidth = previewWidth;
        float baseHeight = previewHeight;

        float imageRatio = prefs.getFloat(KeyPreviewAspect, 1.0F);
        if (rotationMode == 90 || rotationMode == 270) {
            imageRatio = 1.0F / imageRatio;
        }

        baseScale = 1.0f;
        RectF cropbitmapRectF = new RectF();
        float x = OverlayOffset;
        float y = OverlayOffset;
        if (imageRatio >= previewRatio) {
            baseWidth = previewWidth - OverlayOffset * 2;
            baseHeight = baseWidth / imageRatio;
            x = OverlayOffset;
            y = previewHeight / 2 - baseHeight / (float) 2;
            cropbitmapRectF.set(x, y, x + baseWidth, y + baseHeight);
            baseScale = baseWidth * 1.0f / previewWidth;

        } else {
            baseHeight = previewHeight - OverlayOffset * 2;
            baseWidth = imageRatio * baseHeight;
            x = previewWidth / 2 - baseWidth / (float) 2;
            y = OverlayOffset;
            cropbitmapRectF.set(x, y, x + baseWidth, y + baseHeight);
            baseScale = baseHeight * 1.0f / previewHeight;

        }

        cropOverlayView.setCropOverlayRect(cropbitmapRectF);
        // setCropCenter must come before initCropCorners, which copies cropCenter into rotateCenter
        // and measures the corner angles from it.
        cropperListener.setCropCenter(previewCenter);
        cropperListener.setMaxSize(previewWidth - 2 * OverlayOffset, previewHeight - 2 * OverlayOffset);

        previewImageView.setScaleType(ImageView.ScaleType.MATRIX);
        initPreviewImageView.setScaleType(ImageView.ScaleType.MATRIX);
        previewImageView.scaleMatrix(baseScale, baseScale, previewCenter.x, previewCenter.y);
        initPreviewImageView.scaleMatrix(baseScale, baseScale, previewCenter.x, previewCenter.y);
        // Replaced by the scale actually present in the matrix after zooming, which is what
        // getCurrentScale compares against later.
        baseScale = getCurrentScale();
        lastBaseScale = baseScale;
        AppLog.logIfDebug(TAG, "初始化裁剪框 baseScale = " + baseScale);


        // How much the stored preview bitmap must be enlarged to fill the margin area.
        float scaleWidth = 1.0f * (previewWidth - 2 * OverlayOffset) / prefs.getInt(KeyPreviewResizeWidth, 0);
        float scaleHeight = 1.0f * (previewHeight - 2 * OverlayOffset) / prefs.getInt(KeyPreviewResizeHeight, 0);
        float minTotalScale = Math.max(scaleWidth, scaleHeight);
        if (minTotalScale > 1.0f) {
            // Keeps at least 4 of zoom headroom above that minimum, then at least sqrt(2) times
            // it. For example, a minimum of 1.5 leaves 5 - 1.5 = 3.5, under 4, so the cap becomes
            // 5.5.
            if ((maxTotalScale < minTotalScale) || (maxTotalScale - minTotalScale < 4.0f)) {
                maxTotalScale = 4.0f + minTotalScale;
            }
        }
        if (maxTotalScale < minTotalScale * Math.sqrt(2)) {
            maxTotalScale = (float) (minTotalScale * Math.sqrt(2));
        }


        cropperListener.initCropCorners(baseWidth, baseHeight, cropbitmapRectF);
        cropOverlayView.setInitFinished(true);

    }

    private PointF midPoint(MotionEvent event) {
        float x = (event.getX(1) + event.getX(0)) / 2;
        float y = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(x, y);
    }

    /**
     * A repeat tap on index 0 resets only if any state differs from the initial one; repeat taps
     * on other indices do nothing. A new index moves the focus frame and then applies that ratio.
     */
    private void selectThumbnail(int index) {
        if (index == selectedThumbIndex) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "last clicked");
            }
            if (index == 0) {
                boolean isReset = false;
                if (Math.abs(getCurrentScale() - baseScale) >= 0.09
                        || rotationMode != 0
                        || rotationAngle != 0
                        || cropOverlayView.getScaleType() != 0
                        || Math.abs(cropperListener.cropCenter.x - cropperListener.rotateCenter.x) >= 0.1
                        || Math.abs(cropperListener.cropCenter.y - cropperListener.rotateCenter.y) >= 0.1) {
                    isReset = false;
                } else {
                    isReset = true;
                }
                if (!isReset && cropperListener != null) {
                    cropperListener.setCropType(index);
                }
            }
            return;
        } else {
            FrameLayout lastFocusFrame = (FrameLayout) thumbnailContainer.getChildAt(selectedThumbIndex).findViewById(R.id.focus_frame);
            lastFocusFrame.setVisibility(View.INVISIBLE);
            FrameLayout newFocusFrame = (FrameLayout) thumbnailContainer.getChildAt(index).findViewById(R.id.focus_frame);
            newFocusFrame.setVisibility(View.VISIBLE);
            selectedThumbIndex = index;
        }
        applyFilter(index);
    }

    /**
     * Clears tilt, turn and fine adjustment, replaces the listener so all geometry starts fresh,
     * and reloads the preview bitmap. The reload also rewrites the stored size, aspect and
     * thumbNames. If the preview cannot be shown, the screen closes; otherwise the crop overlay is
     * initialised again.
     */
    private void resetCrop() {
        rotationAngle = 0;
        rotationMode = 0;
        baseScale = 1.0f;
        fineAdjustView.reset();
        previewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        initPreviewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cropperListener = null;
        cropperListener = new CropperTouchListener();
        previewImageView.setOnTouchListener(cropperListener);
        cropOverlayView.setCropperTouchListener(cropperListener);
        Bitmap bitmap = loadPreviewBitmap(imageUri);//根据uri读取创建bitmap

        String imagePath = ImageUtils
                .getFilePathFromUri(this.getApplicationContext(), imageUri);
        imagePath = imagePath.replace("/", "");
        imagePath = imagePath.replace(":", "");
        boolean previewShown = previewImageView.showPreview(bitmap, "", imagePath);//预览缩略图
        if (!previewShown) {
            ToastUtil.makeText(this.getApplicationContext(), R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        initPreviewImageView.showPreview(bitmap, "", "");
        initCropOverlayView();

    }

    /**
     * Only cells that already exist are filled; a missing index is only logged.
     */
    private void setThumbnailBitmap(int index, Bitmap bitmap) {
        if (thumbnailContainer.getChildCount() > 8) {
            return;
        }
        if (thumbnailContainer.getChildCount() > index) {
            View rootView = thumbnailContainer.getChildAt(index);
            EditImageView thumbView = (EditImageView) rootView.findViewById(R.id.thumbnail);

            thumbView.showBitmap(bitmap, true);
            previewImageView.syncChild(thumbView, true);
        } else {
            AppLog.debugLog(TAG, "setBitmapOnThumbnailView(" + index + " faild root.");
        }
    }

    /**
     * The orientation extra is added only when the pixels were left unrotated, so the next screen
     * can apply degrees itself.
     */
    private void startMainTab(boolean isRotateAndCrop) {
        Intent intent = new Intent(this, MainTabActivity.class);
        intent.setData(Uri.parse(imageUri.toString()));
        if (!isRotateAndCrop) {
            intent.putExtra("Orientation", degrees);
        }
        startActivity(intent);
        isFinishing = true;
        finish();
    }

    /**
     * The sign flow also passes the written image's pixel size in "targetOptions", read with a
     * bounds-only decode.
     */
    private void launchNextScreen(boolean isRotateAndCrop) {
        if (isFromEdit) {
            startMainTab(isRotateAndCrop);
        } else {
            Intent intent = new Intent(this, EditImageSignActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("bitmap", imageUri);
            intent.setData(imageUri);
            try {
                InputStream in;
                in = this.getContentResolver().openInputStream(imageUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                intent.putExtra("targetOptions", new int[]{options.outWidth, options.outHeight});
            } catch (Exception e) {
                AppLog.errorLogWithThrowable(TAG, e.getLocalizedMessage(), e);
            }
            startActivity(intent);
            isFinishing = true;
            finish();
        }
    }

    /**
     * Sizes the layout from resources and persists the values for restoreLayout. The frame
     * drawable's height becomes the thumbnail width, and the strip is 1.5 times that. The preview
     * takes the display height minus strip, action bar and status bar. Example: a 100 px frame
     * gives a 150 px strip; a 1920 px display, a 112 px bar and 48 px status then give 1610.
     */
    public void calibrateLayout() {
        Point displaySize = ImageUtils.getDisplaySize(this);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (ImageUtils.isLargeScreen(TrimmeActivity.this)) {
            BitmapFactory.decodeResource(getResources(),
                    R.drawable.co_21_thumbnail_frame_tablet, options);
        } else {
            BitmapFactory.decodeResource(getResources(),
                    R.drawable.co_21_thumbnail_frame, options);
        }
        float thumbnailWidth = options.outHeight;
        int thumbnailRootHeight = (int) (thumbnailWidth * 1.5);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_TRIMME_CALIBRATED", true);

        FrameLayout tabContents = (FrameLayout) findViewById(R.id.content);
        LinearLayout.LayoutParams tabContentsLayoutParams =
                (LinearLayout.LayoutParams) tabContents.getLayoutParams();
        tabContentsLayoutParams.height = thumbnailRootHeight;
        tabContents.setLayoutParams(tabContentsLayoutParams);
        editor.putFloat("thumbnailWidth", thumbnailWidth);
        editor.putInt("tabContentsHeight", tabContentsLayoutParams.height);

        /* Thumbnail Root */
        FrameLayout.LayoutParams thumbnailRootLayoutParams =
                (FrameLayout.LayoutParams) thumbnailContainer.getLayoutParams();
        thumbnailRootLayoutParams.height = tabContentsLayoutParams.height;
        thumbnailContainer.setLayoutParams(thumbnailRootLayoutParams);
        editor.putFloat("thumbnailRootHeight", thumbnailRootHeight);

        titleBarHeight = getActionBar().getHeight();
        editor.putInt("titleBarHeight", titleBarHeight);

        BitmapFactory.Options tabIconOptions = new BitmapFactory.Options();
        tabIconOptions.inJustDecodeBounds = true;
        // Get the dimensions of the bitmap
        BitmapFactory.decodeResource(getResources(),
                R.drawable.co_12_artfilter_selected, tabIconOptions);
        float scale = getResources().getDisplayMetrics().density;
        // Example: a 60 px icon at density 3 gives 60 + 30 = 90 px hidden below the image area.
        int imageHideHeight = (int) (tabIconOptions.outHeight + scale * 10);
        editor.putInt("imageHideHeight", imageHideHeight);

        FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
        LinearLayout.LayoutParams previewLayoutParams =
                (LinearLayout.LayoutParams) preview.getLayoutParams();
        previewLayoutParams.height = displaySize.y - tabContentsLayoutParams.height
                - titleBarHeight - getStatusBarHeight();
        preview.setLayoutParams(previewLayoutParams);

        RelativeLayout imageArea = (RelativeLayout) findViewById(R.id.image_area);
        FrameLayout.LayoutParams imageAreaLp = (FrameLayout.LayoutParams) imageArea
                .getLayoutParams();
        imageAreaLp.height = previewLayoutParams.height - imageHideHeight
                - 3;
        imageArea.setLayoutParams(imageAreaLp);

        LinearLayout body = (LinearLayout) findViewById(R.id.body);
        body.setVisibility(View.VISIBLE);

        editor.commit();
    }

    /**
     * Recomputes the preview and image area heights for the new display size from the stored
     * calibration, then asks the listener to rebuild its geometry 100 ms later.
     * onOrientationChanged does nothing while any size it reads is zero.
     */
    protected void layoutAfterRotation() {
        LinearLayout body = (LinearLayout) findViewById(R.id.body);
        LinearLayout.LayoutParams bodyLayoutParams = (LinearLayout.LayoutParams) body.getLayoutParams();

        FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
        LinearLayout.LayoutParams previewLayoutParams = (LinearLayout.LayoutParams) preview.getLayoutParams();

        FrameLayout tabContents = (FrameLayout) findViewById(R.id.content);
        LinearLayout.LayoutParams tabContentsLayoutParams =
                (LinearLayout.LayoutParams) tabContents.getLayoutParams();

        FrameLayout.LayoutParams thumbnailRootLayoutParams =
                (FrameLayout.LayoutParams) thumbnailContainer.getLayoutParams();

        RelativeLayout imageArea = (RelativeLayout) findViewById(R.id.image_area);
        FrameLayout.LayoutParams imageAreaLayoutParams =
                (FrameLayout.LayoutParams) imageArea.getLayoutParams();

        int imageHideHeight = this.prefs.getInt("imageHideHeight", 0);
        if (titleBarHeight == 0) {
            titleBarHeight = this.prefs.getInt("titleBarHeight", 0);
        }
        Point displaySize = ImageUtils.getDisplaySize(this);
        previewLayoutParams.height = displaySize.y - getStatusBarHeight() - titleBarHeight
                - tabContentsLayoutParams.height;
        previewLayoutParams.width = displaySize.x;
        previewLayoutParams.topMargin = 0;
        imageAreaLayoutParams.height = previewLayoutParams.height - imageHideHeight - 3;
        preview.setLayoutParams(previewLayoutParams);
        tabContents.setLayoutParams(tabContentsLayoutParams);
        thumbnailContainer.setLayoutParams(thumbnailRootLayoutParams);
        body.setLayoutParams(bodyLayoutParams);
        imageArea.setLayoutParams(imageAreaLayoutParams);

        if (cropperListener != null) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    cropperListener.onOrientationChanged();
                }
            }, 100L);

        }
    }

    /**
     * Returns without action when there is no image or the index is negative; otherwise only the
     * crop ratio changes.
     */
    public void applyFilter(int index) {
        if (imageUri == null || index < 0) {
            return;
        }
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "filtering preview");
        }
        if (cropperListener != null) {//根据选择的缩略图裁剪
            cropperListener.setCropType(index);
        }
    }

    /**
     * Decodes a preview no larger than about 640 px per side and rotates it by degrees. Its size
     * and aspect are stored in prefs, which calcInitOverlay and initCropOverlayView rely on, and
     * thumbNames is chosen from the aspect. Example: 4000x3000 gives samples 7 and 5, so 7. On a
     * read failure it shows a toast, finishes and returns null.
     */
    public Bitmap loadPreviewBitmap(Uri imageUri) {
        Bitmap resized = null;
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "get preview bitmap");
        }
        InputStream in;
        try {
            // Get bitmap dimension and calculate max scale
            in = this.getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int scalingX = options.outWidth / 640 + 1;
            int scalingY = options.outHeight / 640 + 1;
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "scale width:" + scalingX + " height:" + scalingY);
            }
            int scale = Math.max(scalingX, scalingY);

            if (scale <= 1) {
                scale = 1;
            }
            options = new BitmapFactory.Options();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("keyPreviewSampling", scale);
            editor.commit();

            options.inSampleSize = scale;
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;

            in = this.getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);// 根据原始图片创建bitmap
            resized = bitmap;
            AppLog.logIfDebug(TAG, "degrees = " + degrees);
            editor = prefs.edit();
            editor.putInt(TrimmeActivity.KeyPreviewResizeWidth, bitmap.getWidth());
            editor.putInt(TrimmeActivity.KeyPreviewResizeHeight, bitmap.getHeight());
            editor.putFloat(KeyPreviewAspect,
                    (float) bitmap.getWidth() / (float) bitmap.getHeight());
            editor.commit();
            float ratio = prefs.getFloat(KeyPreviewAspect, 0);
            if (ratio >= 1.0F) {
                thumbNames = getResources().getStringArray(R.array.trimme_thumb_name_horizontal);
            } else {
                thumbNames = getResources().getStringArray(R.array.trimme_thumb_name_vertical);
            }

            if (AppLog.isDebugLoggable()) {
                AppLog.logIfDebug(TAG, TAG + "resized width: " + resized.getWidth()
                        + "resized height : " + resized.getHeight());
            }
        } catch (FileNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "FileNotFoundException", e);
            ToastUtil.makeText(this.getApplicationContext(),
                    R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO, Toast.LENGTH_LONG)
                    .show();
            finish();
            return null;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "IOException", e);
            ToastUtil.makeText(this.getApplicationContext(),
                    R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO, Toast.LENGTH_LONG)
                    .show();
            finish();
            return null;
        }

        return resized;
    }

    /**
     * Relays out only if the orientation is still the same 10 ms later, which skips passes caught
     * in the middle of a change.
     */
    protected void onOrientationSettled() {
        final int lastConfOrientation = getResources().getConfiguration().orientation;
        pendingLayoutCount++;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getResources().getConfiguration().orientation == lastConfOrientation) {
                    layoutAfterRotation();
                    isOrientationChanging = false;
                }
            }
        }, 10L);
    }

    /**
     * The busy flag is cleared here because rotate90Crop sets it without clearing it.
     */
    public void rotate90() {
        cropperListener.rotate90Crop();
        isBusy = false;
    }

    /**
     * Edit flow returns to image selection. Sign flow returns to the source picker in photo mode
     * and passes the current screen orientation.
     */
    public void goBack() {
        if (isBusy) {
            return;
        }
        isBusy = true;
        Intent intent;
        if (isFromEdit) {
            intent = new Intent(this, ImageSelectActivity.class);
        } else {
            intent = new Intent(this, SelectSignImageSourceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("mode", ImageConstants.PhotoSelectAction.selectPhoto);
            intent.putExtra("oriId", getScreenOrientation());
        }
        startActivity(intent);
        finish();
        isBusy = false;
    }

    /**
     * Builds the thumbnails if none exist yet and resets the preview's display modes.
     */
    public void restoreOverlay() {
        if (thumbnailContainer.getChildCount() == 0) {
            initThumbnails();
        }
        previewImageView.setParentMode(true);
        previewImageView.syncChildren();
        previewImageView.setRotateMode(true);
        previewImageView.setFitMode(true);
    }

    /**
     * Applies the stored calibration without reloading resources, using defaults of 0 and an
     * imageHideHeight of 40 when a key is missing.
     */
    public void restoreLayout() {
        Point displaySize = ImageUtils.getDisplaySize(TrimmeActivity.this);

        FrameLayout tabContents = (FrameLayout) findViewById(R.id.content);
        LinearLayout.LayoutParams tabContentsLp = (LinearLayout.LayoutParams) tabContents
                .getLayoutParams();
        tabContentsLp.height = prefs.getInt("tabContentsHeight", 0);
        tabContents.setLayoutParams(tabContentsLp);

        FrameLayout.LayoutParams thumbnailRootLp = (FrameLayout.LayoutParams) thumbnailContainer
                .getLayoutParams();
        thumbnailRootLp.height = (int) prefs.getFloat("thumbnailRootHeight", 0);
        thumbnailContainer.setLayoutParams(thumbnailRootLp);

        int imageHideHeight = this.prefs.getInt("imageHideHeight", 40);
        titleBarHeight = this.prefs.getInt("titleBarHeight", 0);

        FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
        LinearLayout.LayoutParams previewLayoutParams =
                (LinearLayout.LayoutParams) preview.getLayoutParams();
        previewLayoutParams.height = displaySize.y - tabContentsLp.height
                - titleBarHeight - getStatusBarHeight();
        preview.setLayoutParams(previewLayoutParams);

        RelativeLayout imageArea = (RelativeLayout) findViewById(R.id.image_area);
        FrameLayout.LayoutParams imageAreaLp = (FrameLayout.LayoutParams) imageArea
                .getLayoutParams();
        imageAreaLp.height = previewLayoutParams.height - imageHideHeight
                - 3;
        imageArea.setLayoutParams(imageAreaLp);

        LinearLayout body = (LinearLayout) findViewById(R.id.body);
        body.setVisibility(View.VISIBLE);
    }

    public void showErrorDialog(int messageID) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(null);
        dialogBuilder.setMessage(messageID);
        dialogBuilder.setPositiveButton(R.string.ID_OK,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        Utilities.setDialogFontSize(alertDialog);
    }

    /**
     * Does nothing until calibrateLayout has stored a thumbnailWidth. It adds eight cells and then
     * queues their bitmaps.
     */
    public synchronized void initThumbnails() {
        previewImageView.resetKeepFileName();
        float thumbnailWidth = prefs.getFloat("thumbnailWidth", 0);
        if (thumbnailWidth == 0) {
            return;
        }
        if (thumbnailContainer.getChildCount() > 8) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            addThumbnail(i);
        }
        loadThumbnails();
    }

    /**
     * Shows the adjust guide lines while the fine adjust scale is being touched.
     */
    @Override
    public void onTouchChange(boolean isTouchDown) {
        if (cropOverlayView != null) {
            cropOverlayView.setShowAjustLine(isTouchDown);
        }
    }

    /**
     * degrees is an increment. rotationAngle must be updated first, because the corner and limit
     * code in horizontalCorrect reads the new total.
     */
    @Override
    public void onRotate(float degrees) {
        rotationAngle = rotationAngle + degrees;
        cropperListener.horizontalCorrect(degrees);
    }

    /**
     * Runs on the handler. The scaled thumbnail is decoded and turned by the "Orientation" pref,
     * which onCreate writes only in the edit flow. Cell 0 gets the whole image and cells 1 to 7
     * get centre crops at their ratios.
     */
    @SuppressLint("NewApi")
    public void loadThumbnails() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                String path = ImageUtils.getFilePathFromUri(getApplicationContext(), imageUri);
                Bitmap source = ImageUtils.createScaledThumbnail(path, TrimmeActivity.this, prefs);
                int w = source.getWidth(), h = source.getHeight();
                int degrees = prefs.getInt("Orientation", 0);

                int[] pixels = new int[w * h];
                source.getPixels(pixels, 0, w, 0, 0, w, h);
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                source = Bitmap.createBitmap(source, 0, 0, w, h,
                        matrix, false);// 根据原始图片创建bitmap

                Bitmap cropBitmap = null;
                setThumbnailBitmap(0, source);
                for (int i = 1; i < 8; i++) {
                    cropBitmap = cropThumbnailBitmap(i, source);
                    setThumbnailBitmap(i, cropBitmap);
                }
            }
        });
    }    
    /**
     * The menu key dumps the view tree and is consumed; other keys pass through.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            ViewTreeDumper.dumpViewTree(ViewTreeDumper.getRootView(this));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Touches are dropped while an intent is pending or the progress dialog is showing.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pendingIntent != null) {
            return true;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (backPressed) {
            backPressed = false;
        }
    }

    /**
     * Ignored while isTouchDown is set; the tag holds the cell index stored by addThumbnail.
     */
    @Override
    public void onClick(View v) {
        if (isTouchDown) {
            return;
        }
        selectThumbnail((Integer) v.getTag(R.string.ID_ART_THUMB_NORMAL));
    }

    /**
     * Small screens in landscape pass straight through. Otherwise, with auto rotate on or when
     * coming from landscape, the change is marked so the layout listener relays out; if neither
     * holds, portrait is requested.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        int orientation = newConfig.orientation;
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "old:" + lastOrientation + " " + "new:" + orientation);
        }
        // 小尺寸
        if (!ImageUtils.isLargeScreen(this) && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            super.onConfigurationChanged(newConfig);
            return;
        }
        if (autoRotateEnabled || lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            super.onConfigurationChanged(newConfig);
            isOrientationChanging = true;
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "onConfigurationChanged");
            }
            lastOrientation = orientation;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Loads the image from the intent, reads the flow from fromWhichActivity, and sets up the
     * action bar, views and listeners. It shows the preview in both image views, builds the
     * thumbnails if calibrated, and restores the stored layout when it is still valid. The crop
     * geometry itself waits for window focus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_trimme);
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "SelectFilterActivity.onCreate");
        }

        isBusy = false;
        isFinishing = false;
        maxTotalScale = 5.0f;
        prefs = getSharedPreferences(
                "SelectFilterActivityPref", MODE_PRIVATE);
        // Stored values from an uncalibrated earlier run are wiped, except that isFirstVisit is
        // then written as false.
        if (!prefs.getBoolean("IS_TRIMME_CALIBRATED", false)) {
            if (prefs.getFloat("thumbnailRootHeight", -1) != -1) {
                prefs.edit().clear().commit();
                prefs.edit().putBoolean("isFirstVisit", false).commit();
            }
        }
        // get intent and set image uri
        Intent intent = getIntent();
        if (intent == null || intent.getData() == null) {
            finish();
        } else {
            degrees = intent.getIntExtra("Orientation", 0);
            imageUri = intent.getData();
            // A missing extra counts as the edit flow, which also saves degrees for
            // loadThumbnails.
            int fromWhichActivity = intent.getIntExtra("fromWhichActivity", 1);
            if (1 == fromWhichActivity) {
                isFromEdit = true;// 编辑
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("Orientation", degrees);
                editor.commit();
            } else {
                isFromEdit = false;// 签名
            }
        }
        rotationMode = 0;
        /* Get JNI Services */
        if (isFromEdit) {
            ArtFilterController.clearInstance();
            jorudanService = ArtFilterController.getInstance();
        }
        /* Actionbar */
        actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_custom_background));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        /* Thumbnail Arts and list */
        HorizontalScrollView thumbnailHorizontal = (HorizontalScrollView) findViewById(R.id.thumbnail_parent_horizontal);
        thumbnailContainer = (LinearLayout) thumbnailHorizontal.findViewById(R.id.filter_thumbnail);

        previewImageView = (EditImageView) findViewById(R.id.selected_image); // Displayed bitmap
        if (previewImageView != null) {
            previewImageView.setTag(R.id.wait_to_finish_scrolling, false);
            previewImageView.setFileName("preview");
            previewImageView.setRotateMode(true);
            previewImageView.setFitMode(true);
        } else {
            finish();
        }
        initPreviewImageView = (EditImageView) findViewById(R.id.selected_image_init);
        autoRotateEnabled = true;
        handler = new Handler();

        // Keeps the preview's pivot at its centre on every layout, as an initial pivot in portrait
        // and a plain pivot in landscape.
        previewImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int cx = previewImageView.getWidth() / 2;
                int cy = previewImageView.getHeight() / 2;
                int orientation = getResources().getConfiguration().orientation;
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        previewImageView.setInitialPivot(cx, cy);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        previewImageView.setPivot(cx, cy);

                        break;
                    default:
                        AppLog.logIfDebug(TAG, "unexpected orientation:"
                                + getResources().getConfiguration().orientation);
                        previewImageView.setInitialPivot(cx, cy);
                }
            }
        });
        Bitmap bitmap = loadPreviewBitmap(imageUri);//根据uri读取创建bitmap

        String imagePath = ImageUtils
                .getFilePathFromUri(this.getApplicationContext(), imageUri);
        // URIs from that photos content provider are replaced by a file URI built from the
        // resolved path, so later reads use the file.
        if (imageUri.toString().contains("com.google.android.apps.photos.contentprovider")) {
            File imageFile = new File(imagePath);
            imageUri = Uri.fromFile(imageFile);
        }
        boolean previewShown = previewImageView.showPreview(bitmap, "", imagePath.replace("/", "").replace(":", ""));//预览缩略图
        if (!previewShown) {
            ToastUtil.makeText(this.getApplicationContext(), R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        initPreviewImageView.showPreview(bitmap, "", "");
        // Runs the relayout once per orientation change: it clears the flag before acting, so
        // later layout passes do nothing.
        previewImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!isOrientationChanging) {
                            return;
                        }
                        isOrientationChanging = false;
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, TAG + ".onGlobalLayout");
                        }
                        onOrientationSettled();
                    }
                });
        selectedThumbIndex = 0;

        if (thumbnailContainer.getChildCount() == 0) {
            initThumbnails();
        }
        /* check and layout */
        rotationAngle = 0.0f;
        cropOverlayView = (CropOverlayView) findViewById(R.id.cropOverlayView);
        cropperListener = new CropperTouchListener();// 裁切框界面拖动
        previewImageView.setOnTouchListener(cropperListener);
        cropOverlayView.setCropperTouchListener(cropperListener);
        fineAdjustView = (RotateFineAdjustScaleView) findViewById(R.id.fineAdjustScaleView);
        fineAdjustView.setListener(this);
        // A changed action bar height makes the stored calibration invalid, so it is redone on
        // focus.
        int savedTitleBarHeight = prefs.getInt("titleBarHeight", 0);
        if (savedTitleBarHeight != actionBar.getHeight()) {
            prefs.edit().putBoolean("IS_TRIMME_CALIBRATED", false).commit();
        }

        if (prefs.getBoolean("IS_TRIMME_CALIBRATED", false)) {
            restoreLayout();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.trimme_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back runs goBack and then also passes to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "SelectFilterActivity.onKeyUp" + " keyCode: " + keyCode
                    + " isTouchDown: " + isTouchDown);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Ignored once finishing. Home goes back, done saves and the rotate item turns the image a
     * quarter turn.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isFinishing) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            case R.id.trimme_menu_done:
                saveCrop();
                break;
            //  Rotate the photo.
            case R.id.trimme_menu_rotate90:
                rotate90();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.logIfDebug(TAG, "onPause()");
        if (previewImageView != null) {
            // Stops any pending work in the preview when the screen pauses.
            previewImageView.cancelPendingTask();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Re-syncs the thumbnail children when all eight exist, and rebuilds them through
     * restoreOverlay when the strip is empty.
     */
    @Override
    protected void onResume() {
        if (previewImageView != null && thumbnailContainer != null
                && thumbnailContainer.getChildCount() == 8) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "parentImageView:setParentDegree");
            }
            try {
                previewImageView.syncChildren();
            } catch (NullPointerException e) {
                AppLog.errorLogWithThrowable(TAG, "NullPointerException", e);
            }
        }
        if (thumbnailContainer.getChildCount() == 0) {
            restoreOverlay();
        }

        super.onResume();
    }

    @Override
    public void onUserLeaveHint() {
        AppLog.logIfDebug(TAG, TAG + ".onUserLeaveHint() ");
        isUserLeaving = true;
    }

    /**
     * Reads the auto rotate setting; a missing value (-99) counts as on. Large screens follow the
     * sensor when it is on, and other screens stay portrait. Calibration runs after resizeDelay
     * plus 50 ms when needed. The crop overlay is initialised once, after resizeDelay plus 100 ms,
     * so that it runs after calibration.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, TAG + ".onWindowFocusChanged hasFocus: " + hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;
        if (hasFocus) {
            int value = Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, -99);
            if (value != 0) {
                autoRotateEnabled = true;
            } else {
                autoRotateEnabled = false;
            }

            if (ImageUtils.isLargeScreen(this)) {
                if (autoRotateEnabled) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            if (!prefs.getBoolean("IS_TRIMME_CALIBRATED", false)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    resizeDelay = 100L;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        calibrateLayout();
                        restoreOverlay();
                    }
                }, resizeDelay + 50L);
            } else {
                restoreOverlay();
            }

            if (isUserLeaving) {
                isUserLeaving = false;
            }
            // Guarded so that focus changes after the first do not rebuild the crop state.
            if (!isInitialized) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        initCropOverlayView();
                    }
                }, resizeDelay + 100L);

                isInitialized = true;
            }
        }

    }
}
