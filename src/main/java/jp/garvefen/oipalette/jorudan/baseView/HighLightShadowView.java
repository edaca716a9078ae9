/*
 * Draws a square tone-control pad with shadow, middle and highlight handles, and turns finger
 * drags into levels from 7 to -7. init lays everything out once from the pixel sizes of the
 * bundled base and handle images. On ACTION_DOWN, onTouchEvent picks a handle by its distance to a
 * line, and each ACTION_MOVE goes to dragTo. dragTo snaps the finger to one of 15 slots on a
 * 45-degree track, stores the level and reports changes through LevelCallback. onDraw reloads the
 * curve image for each level, and restore and reset set levels and handle points directly without
 * calling the callback.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;
import jp.garvefen.oipalette.base.geometry.GeometryUtils;

/**
 * ハイライト・シャドウ/ミドルトーンの影、光をつまむViewです。
 */
public class HighLightShadowView extends View {
	/**
	 * Destination rectangles for the curve images: shadow fills the lower-left quadrant, highlight
	 * the upper-right quadrant and middle the whole square of side half*2, all shifted by offset,
	 * gap and topGap.
	 */
	private RectF shadowRect, highlightRect, middleRect;

	/**
	 * Pixel distance between adjacent levels, quarter / 7, so the 15 slots 0..14 span exactly
	 * half; slot s means level 7 - s.
	 */
	private float stepSize;
	private LevelCallback callback;
	/**
	 * Minimum finger travel, equal to stepSize, before dragTo reacts to a move.
	 */
	private float touchSlop;
	/**
	 * Base image width capped at maxWidth; only onMeasure reads it.
	 */
	private int bitmapWidth;

	/**
	 * The three curve fields are replaced on every onDraw with the image for the current level.
	 */
	private Bitmap baseBitmap, selectedBaseBitmap, edgePointBitmap,
			shadowCurve, highlightCurve, middleCurve;
	private RectF baseRect, shadowEdgeRect, middleEdgeRect, highlightEdgeRect,
			movePointRect;
	/**
	 * The height of this image selects the rows of every size table below (computeOffset,
	 * computeHandleSize, curveOffset, middleCurveOffset).
	 */
	private Bitmap handleBitmap;
	/**
	 * handleRadius is the half height minus 1.4 stroke widths, which keeps the level-coloured ring
	 * drawn in onDraw inside the handle image.
	 */
	private float handleHalfSize, handleRadius;
	private int handleSize, handleStrokeWidth;
	private Paint strokePaint;
	private String tag = "HighLightShadowView";
	private int maxWidth = 700;
	private int gap = 0; // 左右マージン
	private int topGap = 0; // 上マージン
	/**
	 * touchPoint is the last move accepted by the slop check. The three handle points hold where
	 * each handle is drawn, which for shadow and highlight is not the snapped slot position (see
	 * dragTo).
	 */
	private PointF touchPoint = new PointF(), basePoint = new PointF(),
			shadowPoint = new PointF(), highlightPoint = new PointF(),
			middlePoint = new PointF();
	/**
	 * half is the side of one curve quadrant and quarter is the distance to its midpoint; both are
	 * fixed by init.
	 */
	private float quarter = 0f, half = 0f;
	private Paint edgePaint = new Paint(), bitmapPaint = new Paint(),
			fillPaint = new Paint();
	/**
	 * At most one is true. They are set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL,
	 * and they decide which handle dragTo moves and onDraw shows.
	 */
	private boolean dragShadow = false, dragHighlight = false,
			dragMiddle = false;
	/**
	 * Levels written by dragTo run from 7 to -7, with 0 as neutral; they choose the curve images
	 * and ring colours.
	 */
	private int shadowLevel = 0, highlightLevel = 0, middleLevel = 0;
	private boolean compareMode = false;
	/**
	 * While true, drawBase shows the selected variant of the base image; it spans ACTION_DOWN to
	 * ACTION_UP.
	 */
	private boolean pressed = false;
	private int defaultColor = Color.rgb(85, 85, 85);
	/**
	 * Outer margin on every side, taken from the handle image height by computeOffset.
	 */
	private int offset = 0;
	/**
	 * Tolerance for all three hit tests, fixed once in init.
	 */
	private float hitRadius = 0;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            呼び出し元コンテキスト
	 * @param attrs
	 *            View生成用属性
	 */
	public HighLightShadowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init needs getResources, so it runs after the super constructor has attached the
		// context.
		init(context);
	}

	// bgを描画する
	private void drawBase(Canvas canvas) {
		// Stretches the base image into baseRect, using the selected variant while a finger is
		// down.
		if (pressed) {
			canvas.drawBitmap(selectedBaseBitmap, null, baseRect,
					bitmapPaint);
		} else {
			canvas.drawBitmap(baseBitmap, null, baseRect, bitmapPaint);
		}
	}

	// ドラッグ処理位置
	private void dragTo(float xx, float yy) {
		// Moves closer than touchSlop to the last accepted point are dropped; the reference point
		// only advances once a move passes this check.
		if (distance(xx, yy, touchPoint.x, touchPoint.y) < touchSlop) {
			return;
		}
		touchPoint.set(xx, yy);
		float xPosition = 0f, yPosition = 0f;
		// 左端はレベル7
		int level = 7;

		if (dragShadow) { // シャドウの処理
			// The hit test runs on every move, against the line to the current drawn shadowPoint,
			// so a finger that strays beyond hitRadius stops moving the handle until it comes
			// back.
			if (!hitShadow(xx, yy)) {
				return;
			}

			// "0"の位置を基準にする
			yPosition = half + topGap - gap;
			// 黒いツマミのX座標を修正
			if (xx < offset + stepSize / 2 + gap) {
				// Nearest the left end: slot 0, and level keeps its initial 7.
				xPosition = 0 + offset + gap;
			} else if ((xx - gap - offset >= stepSize / 2)
					&& (xx - gap - offset < quarter - stepSize / 2)) {
				// d = xx - gap - offset is rounded to the nearest slot. Example with half 236:
				// stepSize is about 16.86, and d = 40 gives slot 2 (remainder 6.3 < 8.4), so level
				// 5 and xPosition = 2*stepSize + gap + offset.
				int slot = (int) ((xx - gap - offset) / stepSize);
				if ((xx - gap - offset) % stepSize >= stepSize / 2) {
					slot += 1;
				}
				xPosition = slot * stepSize + gap + offset;
				level = -(slot - 7);
			} else if ((xx - gap - offset >= quarter - stepSize / 2)
					&& (xx - gap - offset < quarter + stepSize / 2)) {
				// Within half a step of quarter (slot 7) snaps to neutral level 0.
				xPosition = quarter + offset + gap;
				level = 0;
			} else if ((xx - gap - offset >= quarter + stepSize / 2)
					&& (xx - gap - offset < stepSize * 13 + stepSize / 2)) {
				int slot = (int) ((xx - gap - offset) / stepSize);
				if ((xx - gap - offset) % stepSize >= stepSize / 2) {
					slot += 1;
				}
				xPosition = slot * stepSize + gap + offset;
				level = -(slot - 7);
			} else if (xx - gap - offset >= 13 * stepSize + stepSize / 2) {
				// Anything beyond 13.5 steps clamps to slot 14, level -7.
				xPosition = 14 * stepSize + gap + offset;
				level = -7;
			} else {
				level = 0;
			}
			// Puts the snapped point on the line y = x + half + topGap - gap, so slot 7 lands
			// exactly at the center of shadowRect.
			yPosition = yPosition + xPosition;
			shadowPoint.set(xPosition, yPosition);

			// The callback fires only when the level changes, so sliding within one slot reports
			// nothing.
			if (level != shadowLevel) {
				shadowLevel = level;
				AppLog.logIfDebug(tag, "shadowLev = " + shadowLevel);
				if (callback != null) {
					callback.onShadowLevelChanged(shadowLevel);
				}
			}

			if (shadowLevel != 0) { // つまみをドラッグするときのカーブの描画用補正値
				// For a non-zero level the drawn handle sits halfway between the neutral point and
				// the snapped slot, then curveOffset shifts it on both axes. For example, slot 0
				// is drawn at x = offset + gap + quarter/2 before the shift.
				xPosition = offset + quarter - (offset + quarter + gap - xPosition)* 0.5f + gap;
				yPosition = xPosition + half + topGap - gap;
				shadowPoint.set(xPosition, yPosition);
				int shift = curveOffset(handleBitmap.getHeight(), shadowLevel);
				shadowPoint.x += shift;
				shadowPoint.y += shift;
			}
		} else if (dragHighlight) { // ハイライトの処理
			if (!hitHighlight(xx, yy)) {
				return;
			}

			// "0"の位置を取得
			float zeroY = topGap - gap - half;
			// zeroX is the left edge of highlightRect, and zeroX + zeroY equals offset + topGap,
			// so yPosition = zeroY + xPosition runs along a 45-degree line through the top-left
			// corner of highlightRect.
			float zeroX = offset + gap + half;
			// "0"を基準にする
			if (xx - zeroX < stepSize / 2)
				xPosition = zeroX;
			else if ((xx - zeroX >= stepSize / 2)
					&& (xx - zeroX < quarter - stepSize / 2)) {
				// The slot rounding matches the shadow track, measured from zeroX instead of the
				// area's left edge.
				int slot = (int) ((xx - zeroX) / stepSize);
				if ((xx - zeroX) % stepSize >= stepSize / 2) {
					slot += 1;
				}
				xPosition = slot * stepSize + zeroX;
				level = -(slot - 7);
			} else if ((xx - zeroX >= quarter - stepSize / 2)
					&& (xx - zeroX < quarter + stepSize / 2)) {
				xPosition = quarter + zeroX;
				level = 0;
			} else if ((xx - zeroX >= quarter + stepSize / 2)
					&& (xx - zeroX < stepSize * 13 + stepSize / 2)) {
				int slot = (int) ((xx - zeroX) / stepSize);
				if ((xx - zeroX) % stepSize >= stepSize / 2) {
					slot += 1;
				}
				xPosition = slot * stepSize + zeroX;
				level = -(slot - 7);
			} else if (xx - zeroX >= 13 * stepSize + stepSize / 2) {
				xPosition = 14 * stepSize + zeroX;
				level = -7;
			} else {
				level = 0;
			}

			// At slot 7, xPosition = zeroX + quarter and y = offset + topGap + quarter, the center
			// of highlightRect and the start position set in init.
			yPosition = zeroY + xPosition;
			highlightPoint.set(xPosition, yPosition);

			if (level != highlightLevel) {
				highlightLevel = level;
				AppLog.logIfDebug(tag, "highLightLev = " + highlightLevel);
				if (callback != null) {
					callback.onHighlightLevelChanged(highlightLevel);
				}
			}

			if (highlightLevel != 0) {
				// The same halfway-to-neutral drawing correction as the shadow, with zeroX +
				// quarter as the neutral point.
				xPosition = quarter - (quarter + zeroX - xPosition) * 0.5f + zeroX;
				yPosition = xPosition + zeroY;
				highlightPoint.set(xPosition, yPosition);
				int shift = curveOffset(handleBitmap.getHeight(), highlightLevel);
				highlightPoint.x += shift;
				highlightPoint.y += shift;
			}
		} else if (dragMiddle) { // ミドルの処理
			// The middle hit test uses a fixed line from the top-left corner of the area to its
			// center, not the current handle position.
			if (!hitMiddle(xx, yy)) {
				return;
			}

			// "0"の位置を基準にする
			if (xx < offset + gap + quarter + stepSize / 2)
				xPosition = offset + quarter + gap;
			else if ((xx >= offset + gap + quarter + stepSize / 2)
					&& (xx < offset + gap + half - stepSize / 2)) {
				// The middle track starts a quarter in from the left. Slot 0 (level 7) is there,
				// slot 7 (level 0) is the center basePoint, and slot 14 is a quarter past the
				// center.
				int slot = (int) ((xx - gap - offset - quarter) / stepSize);
				if ((xx - gap - offset - quarter) % stepSize >= stepSize / 2) {
					slot += 1;
				}
				xPosition = slot * stepSize + gap + offset + quarter;
				level = -(slot - 7);
			} else if ((xx >= offset + gap + half - stepSize / 2)
					&& (xx < offset + gap + half + stepSize / 2)) {
				xPosition = offset + gap + half;
				level = 0;
			} else if ((xx >= offset + gap + half + stepSize / 2)
					&& (xx < offset + gap + quarter + stepSize * 13 + stepSize / 2)) {
				int slot = (int) ((xx - gap - offset - quarter) / stepSize);
				if ((xx - gap - offset - quarter) % stepSize >= stepSize / 2) {
					slot += 1;
				}
				xPosition = slot * stepSize + gap + offset + quarter;
				level = -(slot - 7);
			} else if (xx >= offset + gap + quarter + 13 * stepSize + stepSize / 2) {
				xPosition = 14 * stepSize + gap + offset + quarter;
				level = -7;
			} else {
				level = 0;
			}

			// y = x - gap + topGap keeps the point on the main diagonal through basePoint. Unlike
			// shadow and highlight, the slot position is drawn directly, shifted only by
			// middleCurveOffset.
			yPosition = xPosition - gap + topGap;
			middlePoint.set(xPosition, yPosition);

			if (level != middleLevel) {
				middleLevel = level;
				AppLog.logIfDebug(tag, "middleLev = " + middleLevel);
				if (callback != null) {
					callback.onMiddleLevelChanged(middleLevel);
				}
			}

			if (middleLevel != 0) {
				int shift = middleCurveOffset(handleBitmap.getHeight(), middleLevel);
				middlePoint.x += shift;
				middlePoint.y += shift;
			}
		}
	}

	// 数値に対応する色の取得
	private int levelColor(int level) {
		// Grey for the ring around a dragged handle, about 15 brightness steps per level: 240 at 7
		// down to 26 at -7. Level 0 and any value outside the table get defaultColor.
		int levelColor = defaultColor;
		switch (level) {
		case 7:
			levelColor = Color.rgb(240, 240, 240);
			break;
		case 6:
			levelColor = Color.rgb(224, 224, 224);
			break;
		case 5:
			levelColor = Color.rgb(209, 209, 209);
			break;
		case 4:
			levelColor = Color.rgb(194, 194, 194);
			break;
		case 3:
			levelColor = Color.rgb(179, 179, 179);
			break;
		case 2:
			levelColor = Color.rgb(163, 163, 163);
			break;
		case 1:
			levelColor = Color.rgb(148, 148, 148);
			break;
		case -1:
			levelColor = Color.rgb(117, 117, 117);
			break;
		case -2:
			levelColor = Color.rgb(102, 102, 102);
			break;
		case -3:
			levelColor = Color.rgb(87, 87, 87);
			break;
		case -4:
			levelColor = Color.rgb(71, 71, 71);
			break;
		case -5:
			levelColor = Color.rgb(56, 56, 56);
			break;
		case -6:
			levelColor = Color.rgb(41, 41, 41);
			break;
		case -7:
			levelColor = Color.rgb(26, 26, 26);
			break;
		}
		return levelColor;
	}

	// 中間調用曲線の読み込み
	private Bitmap loadMiddleCurve(int level) {
		// Decodes a new bitmap on each call; for a level outside -7..7, curveId stays 0.
		int curveId = 0;
		switch (level) {
		case 7:
			curveId = R.drawable.hs_08_middle_tonecurve_p7;
			break;
		case 6:
			curveId = R.drawable.hs_08_middle_tonecurve_p6;
			break;
		case 5:
			curveId = R.drawable.hs_08_middle_tonecurve_p5;
			break;
		case 4:
			curveId = R.drawable.hs_08_middle_tonecurve_p4;
			break;
		case 3:
			curveId = R.drawable.hs_08_middle_tonecurve_p3;
			break;
		case 2:
			curveId = R.drawable.hs_08_middle_tonecurve_p2;
			break;
		case 1:
			curveId = R.drawable.hs_08_middle_tonecurve_p1;
			break;
		case 0:
			curveId = R.drawable.hs_08_middle_tonecurve_0;
			break;
		case -1:
			curveId = R.drawable.hs_08_middle_tonecurve_m1;
			break;
		case -2:
			curveId = R.drawable.hs_08_middle_tonecurve_m2;
			break;
		case -3:
			curveId = R.drawable.hs_08_middle_tonecurve_m3;
			break;
		case -4:
			curveId = R.drawable.hs_08_middle_tonecurve_m4;
			break;
		case -5:
			curveId = R.drawable.hs_08_middle_tonecurve_m5;
			break;
		case -6:
			curveId = R.drawable.hs_08_middle_tonecurve_m6;
			break;
		case -7:
			curveId = R.drawable.hs_08_middle_tonecurve_m7;
			break;
		}
		return BitmapFactory.decodeResource(getResources(), curveId);
	}

	// シャドウと光用曲線の読み込み
	private Bitmap loadShadowCurve(int level) {
		// Shadow and highlight share this image set; only the destination rectangle differs.
		int curveId = 0;
		switch (level) {
		case 7:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_p7;
			break;
		case 6:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_p6;
			break;
		case 5:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_p5;
			break;
		case 4:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_p4;
			break;
		case 3:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_p3;
			break;
		case 2:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_p2;
			break;
		case 1:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_p1;
			break;
		case 0:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_0;
			break;
		case -1:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_m1;
			break;
		case -2:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_m2;
			break;
		case -3:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_m3;
			break;
		case -4:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_m4;
			break;
		case -5:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_m5;
			break;
		case -6:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_m6;
			break;
		case -7:
			curveId = R.drawable.hs_06_highlightshadow_tonecurve_m7;
			break;
		}
		return BitmapFactory.decodeResource(getResources(), curveId);
	}

	// ハイライトのツマミがヒットするかの判定
	private boolean hitHighlight(float xx, float yy) {
		// True when the distance from (xx, yy) reported by GeometryUtils.distanceToLine is at most
		// hitRadius. The line runs from the top-left corner of highlightRect to the current
		// highlightPoint.
		return GeometryUtils.distanceToLine(offset + gap + half, offset
				+ topGap, highlightPoint.x, highlightPoint.y, xx, yy) - hitRadius > 0f ? false : true;
	}

	// ミドルのツマミがヒットするかの判定
	private boolean hitMiddle(float xx, float yy) {
		// The line runs from the top-left corner of middleRect to the center of the area.
		return GeometryUtils.distanceToLine(offset + gap,
				offset + topGap, offset + gap + half, offset + topGap + half, xx, yy) - hitRadius > 0f ? false : true;
	}

	// シャドウのツマミがヒットするかの判定
	private boolean hitShadow(float xx, float yy) {
		// The line runs from the top-left corner of shadowRect to the current shadowPoint.
		return GeometryUtils.distanceToLine(offset + gap, offset + topGap
				+ half, shadowPoint.x, shadowPoint.y, xx, yy) - hitRadius > 0f ? false : true;
	}

	// Viewの初期化メソッド
	private void init(Context context) {
		// コントロールの初期値
		shadowLevel = 0;
		highlightLevel = 0;
		middleLevel = 0;
		// つまみの選択状態
		pressed = false;
		// edgeSize is half the width of the edge-point image and sizes the three square edge
		// rectangles.
		edgePointBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.hs_05_highlightshadow_edgepoint);
		float edgeSize = edgePointBitmap.getWidth() / 2f;
		baseBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.hs_01_highlightshadow_base);
		selectedBaseBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.hs_01_highlightshadow_base_selected);
		handleBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.cc_06_colorcreator_circle);
		handleHalfSize = handleBitmap.getHeight() / 2f;
		handleSize = computeHandleSize(handleBitmap.getHeight());
		// offsetのサイズを決める
		offset = computeOffset(handleBitmap.getHeight());
		handleStrokeWidth = handleSize;
		// Example for a 220 px handle: stroke 9, ring radius 110 - 12.6 = 97.4, and a painted
		// stroke of 9 * 1.7 = 15.3.
		handleRadius = handleHalfSize - handleStrokeWidth * 1.4f;
		bitmapWidth = baseBitmap.getWidth() > maxWidth ? maxWidth : baseBitmap
				.getWidth();
		// 縦方向のMargin
		topGap = computeTopGap(baseBitmap.getWidth());
		// 端点画像が収まるよう上マージンを確保
		if (topGap <= (int) edgeSize) {
			// For example, a 40 px edge image gives edgeSize 20, which raises a table topGap of 5
			// to 22.
			topGap = (int) edgeSize + 2;
		}
		// 横方向のMargin
		gap = computeGap(baseBitmap.getWidth());
		// All later geometry derives from half. With a 506 px base, half is 236, quarter 118, and
		// stepSize and touchSlop about 16.86.
		half = computeHalf(baseBitmap.getWidth());
		quarter = half / 2f;
		stepSize = quarter / 7f;
		touchSlop = quarter / 7f;
		// 基本の座標の設定
		basePoint.set(offset + half + gap, offset + half + topGap);
		// 基本背景の描画範囲
		baseRect = new RectF(offset, offset + topGap, offset
				+ baseBitmap.getWidth(), offset + baseBitmap.getWidth() + topGap);
		// 四角のつまみの範囲設定
		shadowEdgeRect = new RectF(offset + gap - edgeSize, offset + topGap
				+ half * 2 - edgeSize, offset + gap + edgeSize, offset + topGap
				+ half * 2 + edgeSize);
		// The edge points sit at the bottom-left corner, the center and the top-right corner of
		// the editing area.
		middleEdgeRect = new RectF(basePoint.x - edgeSize, basePoint.y
				- edgeSize, basePoint.x + edgeSize, basePoint.y + edgeSize);
		highlightEdgeRect = new RectF(offset + gap + half * 2 - edgeSize,
				offset + topGap - edgeSize, offset + gap + half * 2 + edgeSize,
				offset + topGap + edgeSize);
		// カーブの描画範囲
		shadowRect = new RectF(offset + gap, offset + half + topGap, offset
				+ gap + half, offset + half * 2 + topGap);
		highlightRect = new RectF(offset + half + gap, offset + topGap, offset
				+ half * 2 + gap, offset + topGap + half);
		middleRect = new RectF(offset + gap, offset + topGap, offset + half * 2
				+ gap, offset + half * 2 + topGap);
		// つまみの線の描画設定
		edgePaint.setAntiAlias(true);
		edgePaint.setStyle(Style.STROKE);
		edgePaint.setStrokeWidth(5f);
		edgePaint.setColor(Color.WHITE);
		// つまみの内外円の描画設定
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		// The ring stroke is 1.7 times handleStrokeWidth; its colour is overwritten per level in
		// onDraw.
		strokePaint.setStrokeWidth(handleStrokeWidth * 1.7f);
		strokePaint.setColor(defaultColor);
		// 画像の描画
		bitmapPaint.setAntiAlias(true);
		// 円の塗りつぶし
		fillPaint.setAntiAlias(true);
		// ツマミの初期位置の設定
		shadowPoint.set(offset + gap + quarter, offset + half + quarter
				+ topGap);
		// The start positions are the centers of shadowRect and highlightRect and basePoint, the
		// same points that reset restores.
		highlightPoint.set(offset + quarter + half + gap, offset + quarter
				+ topGap);
		middlePoint.set(offset + gap + half, offset + topGap + half);
		// Half the start distance between the middle and shadow handles, quarter * sqrt(2) / 2,
		// about 83.4 px when quarter is 118.
		hitRadius = GeometryUtils.distance(middlePoint.x, middlePoint.y,
				shadowPoint.x, shadowPoint.y) / 2f;
	}

	// ２点間距離の計算
	private float distance(float x1, float y1, float x2, float y2) {
		// Plain Euclidean distance, used only for the slop check in dragTo.
		float dx = x1 - x2;
		float dy = y1 - y2;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Viewを復元
	 * 
	 * @param resetOnly
	 *            trueの場合はリセットのみ、falseの場合は保存値から復元
	 */
	public void restore(boolean resetOnly) {
		if (resetOnly) { // 復元しない場合
			reset(); // リセットするのみ
		} else { // 復元する場合
			// Levels come from the shared ArtFilterController, and no callback fires. A level of 0
			// leaves that handle's point where it was.
			ArtFilterController controller = ArtFilterController.getInstance();
			shadowLevel = controller.getToneControlDark();
			highlightLevel = controller.getToneControlHigh();
			middleLevel = controller.getToneControlMiddle();
			float xPosition, yPosition;
			if (shadowLevel != 0) {
				// logic
				xPosition = (7 - shadowLevel) * stepSize + gap + offset;
				yPosition = xPosition + half + topGap - gap;
				shadowPoint.set(xPosition, yPosition);
				// rendering
				xPosition = offset + quarter - (offset + quarter + gap - xPosition)	* 0.5f + gap;
				yPosition = xPosition + half + topGap - gap;
				shadowPoint.set(xPosition, yPosition);
				int shift = curveOffset(handleBitmap.getHeight(), shadowLevel);
				shadowPoint.x += shift;
				shadowPoint.y += shift;
			}

			if (highlightLevel != 0) {
				// "0"の位置を取得
				float zeroY = topGap - gap - half;
				float zeroX = offset + gap + half;
				// "0"を基準にする
				xPosition = zeroX + (7 - highlightLevel) * stepSize;
				yPosition = xPosition + zeroY;
				highlightPoint.set(xPosition, yPosition);
				xPosition = quarter - (quarter + zeroX - xPosition)	* 0.5f + zeroX;
				yPosition = xPosition + zeroY;
				highlightPoint.set(xPosition, yPosition);
				int shift = curveOffset(handleBitmap.getHeight(), highlightLevel);
				highlightPoint.x += shift;
				highlightPoint.y += shift;
			}

			if (middleLevel != 0) {
				// logic
				xPosition = (7 - middleLevel) * stepSize + gap + offset + quarter;
				yPosition = xPosition - gap + topGap;
				middlePoint.set(xPosition, yPosition);
				// rendering
				int shift = middleCurveOffset(handleBitmap.getHeight(), middleLevel);
				middlePoint.x += shift;
				middlePoint.y += shift;

				// レベルが-5未満のときはX座標をさらに補正
				if (middleLevel < -5) {
					// Only restore applies this extra leftward nudge, 6 or 7 px for levels -6 and
					// -7; dragTo does not.
					middlePoint.x += middleLevel;
				}
			}

			// Only the restore branch invalidates here, because reset invalidates on its own.
			invalidate();
		}
	}

	/**
	 * ミドル処理用gapのgetter
	 * 
	 * @return ミドル処理用gap
	 */
	public int getGap() {
		// These layout values are set once in init and do not change afterwards.
		return gap;
	}

	/**
	 * ミドル処理用halfのgetter
	 * 
	 * @return ミドル処理用half
	 */
	public float getHalf() {
		return half;
	}

	/**
	 * ミドル処理用quarterのgetter
	 * 
	 * @return ミドル処理用quarter
	 */
	public float getQuarter() {
		return quarter;
	}

	/**
	 * ミドル処理用topGapのgetter
	 * 
	 * @return ミドル処理用topGap
	 */
	public int getTopGap() {
		return topGap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// bgの描画
		drawBase(canvas);
		// カーブの描画
		middleCurve = loadMiddleCurve(middleLevel);
		canvas.drawBitmap(middleCurve, null, middleRect, bitmapPaint);
		shadowCurve = loadShadowCurve(shadowLevel);
		canvas.drawBitmap(shadowCurve, null, shadowRect, bitmapPaint);
		highlightCurve = loadShadowCurve(highlightLevel);
		canvas.drawBitmap(highlightCurve, null, highlightRect, bitmapPaint);

		// The center move-point marker shows only while the middle level is neutral; otherwise the
		// middle edge point is drawn at that spot further down.
		if (middleLevel == 0) {
			Bitmap movepointBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.hs_07_middle_movepoint);
			float moveHalfW = movepointBitmap.getWidth() / 2f;
			float moveHalfH = movepointBitmap.getHeight() / 2f;
			movePointRect = new RectF(offset + gap + half - moveHalfW, offset
					+ topGap + half - moveHalfH, offset + gap + half + moveHalfW,
					offset + topGap + half + moveHalfH);
			canvas.drawBitmap(movepointBitmap, null, movePointRect, bitmapPaint);
		}

		// ドラッグ中のツマミの描画
		if (dragShadow) {
			// strokePaint draws the handle image first, then takes the level grey for the ring;
			// that colour stays on the paint until the next handle is drawn.
			canvas.drawBitmap(handleBitmap, shadowPoint.x - handleHalfSize,	shadowPoint.y - handleHalfSize, strokePaint);
			strokePaint.setColor(levelColor(shadowLevel));
			canvas.drawCircle(shadowPoint.x, shadowPoint.y, handleRadius, strokePaint);
		}
		if (dragHighlight) {
			canvas.drawBitmap(handleBitmap, highlightPoint.x - handleHalfSize,	highlightPoint.y - handleHalfSize, strokePaint);
			strokePaint.setColor(levelColor(highlightLevel));
			canvas.drawCircle(highlightPoint.x, highlightPoint.y, handleRadius,	strokePaint);
		}
		if (dragMiddle) {
			canvas.drawBitmap(handleBitmap, middlePoint.x - handleHalfSize,	middlePoint.y - handleHalfSize, strokePaint);
			strokePaint.setColor(levelColor(middleLevel));
			canvas.drawCircle(middlePoint.x, middlePoint.y, handleRadius, strokePaint);
		}
		// Edge points are drawn last, so they sit above the curves and handles.
		canvas.drawBitmap(edgePointBitmap, null, shadowEdgeRect, bitmapPaint);
		if (middleLevel != 0) {
			canvas.drawBitmap(edgePointBitmap, null, middleEdgeRect, bitmapPaint);
		}
		canvas.drawBitmap(edgePointBitmap, null, highlightEdgeRect, bitmapPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and reports a square of bitmapWidth + topGap +
		// 2*offset; for example, base 506, topGap 5 and offset 95 give 701.
		int length = bitmapWidth + topGap + offset * 2;
		// getSize only masks off the mode bits, so a plain positive length passes through
		// unchanged.
		length = MeasureSpec.getSize(length);
		setMeasuredDimension(length, length);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean eventConsumed = true;
		if (!compareMode) {// 比較モードでないとき
			// With compare mode on, every event is ignored, including ACTION_UP, so flags set
			// earlier stay set until an event arrives with compare mode off.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				float x = event.getX();
				float y = event.getY();
				// Middle is tested first, then shadow, then highlight, so where hit zones overlap
				// the earlier one wins. A touch that hits none leaves the drag flags unchanged,
				// which after a normal UP or CANCEL means all false.
				if (hitMiddle(x, y)) {
					dragMiddle = true;
					dragShadow = false;
					dragHighlight = false;
				} else if (hitShadow(x, y)) {
					dragShadow = true;
					dragMiddle = false;
					dragHighlight = false;
				} else if (hitHighlight(x, y)) {
					dragHighlight = true;
					dragShadow = false;
					dragMiddle = false;
				}
				// Seeds the slop reference, so the first move is measured from the touch-down
				// point.
				touchPoint.set(x, y);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				pressed = false;
				if (dragHighlight) {
					dragHighlight = false;
				}
				if (dragShadow) {
					dragShadow = false;
				}
				if (dragMiddle) {
					dragMiddle = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				dragTo(event.getX(), event.getY());
				break;
			}
		}
		// Redraws on every event, even ignored ones, and always returns true so that later events
		// of the gesture keep arriving.
		invalidate();
		return eventConsumed;
	}

	/**
	 * Viewをリセットする
	 */
	public void reset() {
		// Only non-zero levels are touched. Their points return to init's start positions, and no
		// LevelCallback method is called.
		if (shadowLevel != 0) {
			shadowLevel = 0;
			shadowPoint.set(offset + gap + quarter, offset + half + quarter	+ topGap);
		}

		if (highlightLevel != 0) {
			highlightLevel = 0;
			highlightPoint.set(offset + quarter + half + gap, offset + quarter + topGap);
		}

		if (middleLevel != 0) {
			middleLevel = 0;
			middlePoint.set(offset + gap + half, offset + topGap + half);
		}
		invalidate();
	}

	/**
	 * コールバックを設定する
	 * 
	 * @param callback
	 *            コールバック
	 */
	public void setCallback(LevelCallback callback) {
		// Null is allowed; dragTo checks for it before each call.
		this.callback = callback;
	}

	/**
	 * 比較モードの設定
	 * 
	 * @param compareMode
	 *            比較モード中はタッチ操作を無視する
	 */
	public void setCompare(boolean compareMode) {
		// Affects only onTouchEvent; drawing continues as usual.
		this.compareMode = compareMode;
	}

	/*
	 * offsetのサイズ 
	 * 73 - 32
	 * 110 - 48
	 * 146 - 63
	 * 220 - 95
	 */
	private int computeOffset(int height) {
		// Listed heights use the table. Other heights scale the 220 to 95 pair linearly and
		// truncate, so 100 gives 43.
		int size = 0;
		switch (height) {
		case 220:
			size = 95;
			break;
		case 146:
			size = 63;
			break;
		case 110:
			size = 48;
			break;
		case 73:
			size = 32;
			break;
		case 55:
			size = 24;
			break;
		default:
			size = (int) ((float) height / 220.0f * 95.0f);
			break;
		}
		return size;
	}

	// 光・影のカーブのずれ補正用
	private int curveOffset(int height, int level) {
		// Shift applied on both axes to a drawn shadow or highlight handle. Levels -3..3 and any
		// unlisted level give 0, and larger handle images get larger shifts. The local offset
		// hides the field of the same name.
		int offset = 0;
		switch (height) {
		case 220:
			switch (level) {
			case -7:
				offset = -6;
				break;
			case -6:
				offset = -5;
				break;
			case -5:
			case -4:
				offset = -3;
				break;
			case 4:
			case 5:
				offset = 3;
				break;
			case 6:
				offset = 5;
				break;
			case 7:
				offset = 6;
				break;
			}
			break;
		case 146:
			switch (level) {
			case -7:
				offset = -4;
				break;
			case -6:
				offset = -3;
				break;
			case -5:
			case -4:
				offset = -2;
				break;
			case -3:
			case -2:
			case -1:
				break;
			case 4:
			case 5:
				offset = 2;
				break;
			case 6:
				offset = 3;
				break;
			case 7:
				offset = 4;
				break;
			}
			break;
		default:
			switch (level) {
			case -7:
				offset = -3;
				break;
			case -6:
			case -5:
				offset = -2;
				break;
			case -4:
				offset = -1;
				break;
			case -3:
			case -2:
			case -1:
				break;
			case 4:
				offset = 1;
				break;
			case 5:
			case 6:
				offset = 2;
				break;
			case 7:
				offset = 3;
				break;
			}
			break;
		}
		return offset;
	}

	// 左右のmargin
	private int computeGap(int width) {
		// Other widths scale the 506 to 30 pair and truncate, so 400 gives 23.
		int gap = 0;
		switch (width) {
		case 506:
			gap = 30;
			break;
		case 337:
			gap = 22;
			break;
		case 253:
			gap = 16;
			break;
		case 169:
			gap = 13;
			break;
		case 127:
			gap = 9;
			break;
		default:
			gap = (int) ((float) width / 506.0f * 30.0f);
			break;
		}
		return gap;
	}

	// カーブ編集部の修正サイズ
	private int computeHalf(int width) {
		// Side of one curve quadrant; other widths scale 506 to 236 and truncate, so 400 gives
		// 186.
		int half = 0;
		switch (width) {
		case 506:
			half = 236;
			break;
		case 337:
			half = 157;
			break;
		case 253:
			half = 118;
			break;
		case 169:
			half = 78;
			break;
		case 127:
			half = 59;
			break;
		default:
			half = (int) ((float) width / 506.0f * 236.0f);
			break;
		}
		return half;
	}

	// 中間処理の光・影カーブの補正
	private int middleCurveOffset(int height, int level) {
		// Shift on both axes for the drawn middle handle, zero for levels -3..3; for example, a
		// 220 px handle at level 7 moves 11 px right and down.
		int offset = 0;
		switch (height) {
		case 220:
			switch (level) {
			case -7:
				offset = -11;
				break;
			case -6:
				offset = -9;
				break;
			case -5:
				offset = -6;
				break;
			case -4:
				offset = -3;
				break;
			case 4:
				offset = 3;
				break;
			case 5:
				offset = 6;
				break;
			case 6:
				offset = 9;
				break;
			case 7:
				offset = 11;
				break;
			}
			break;
		case 146:
			switch (level) {
			case -7:
				offset = -8;
				break;
			case -6:
				offset = -6;
				break;
			case -5:
				offset = -3;
				break;
			case -4:
				offset = -2;
				break;
			case 4:
				offset = 2;
				break;
			case 5:
				offset = 3;
				break;
			case 6:
				offset = 6;
				break;
			case 7:
				offset = 8;
				break;
			}
			break;
		default:
			switch (level) {
			case -7:
				offset = -7;
				break;
			case -6:
				offset = -5;
				break;
			case -5:
				offset = -2;
				break;
			case -4:
				offset = -1;
				break;
			case 4:
				offset = 1;
				break;
			case 5:
				offset = 2;
				break;
			case 6:
				offset = 5;
				break;
			case 7:
				offset = 7;
				break;
			}
			break;
		}
		return offset;
	}

	// 上のmargin
	private int computeTopGap(int width) {
		// Other widths scale 506 to 5 and truncate, so 400 gives 3; init may then raise the result
		// so it exceeds edgeSize.
		int topGap = 0;
		switch (width) {
		case 506:
			topGap = 5;
			break;
		case 337:
			topGap = 3;
			break;
		case 253:
			topGap = 3;
			break;
		case 169:
			topGap = 2;
			break;
		case 127:
			topGap = 1;
			break;
		default:
			topGap = (int) ((float) width / 506.0f * 5.0f);
			break;
		}
		return topGap;
	}

	// ツマミの内外円のstrokeWidth(sizeはhandle画像のサイズ)
	/*
	 * 73 - 5 110 - 6 146 - 7 220 - 9
	 */
	private int computeHandleSize(int height) {
		// Other heights scale 220 to 9 and truncate, so any height below 25 gives a stroke width
		// of 0.
		int size = 0;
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
			size = (int) ((float) height / 220.0f * 9.0f);
			break;
		}
		return size;
	}

	/**
	 * コールバック
	 */
	public interface LevelCallback {
		/**
		 * Only dragTo calls these, once per change of the dragged handle's level, passing the new
		 * value between 7 and -7.
		 */
		void onShadowLevelChanged(int level);

		void onMiddleLevelChanged(int level);

		void onHighlightLevelChanged(int level);
	}

}
