/*
 * Keeps a crop rectangle in view coordinates and lets the user resize it by touch. The host sets
 * the box, scale type and listener, then calls setInitFinished(true); until then drawing and touch
 * handling do nothing. A touch down picks a grab point and snapshots the box and the picture
 * bounds from the listener. Each move rebuilds the box from that snapshot plus the total finger
 * offset. Up or cancel reports the size once if it changed. cropRect is the state shared by
 * drawing, touch handling and the getters.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.garvefen.oipalette.jorudan.baseAct.TrimmeActivity;

/**
 * Crop box drawn over the trimming preview, in the preview's coordinates. The area outside the
 * box is dimmed, and adjust lines split the box in thirds while shown or while the box is dragged.
 * A corner, or in free crop (scale type 0) also an edge, can be dragged to shrink or widen the
 * box within the picture. A fixed ratio type keeps the box ratio. On release the new size and the
 * dragged part are handed to CropperTouchListener.changeCropSize. Touches elsewhere are not
 * taken, so they reach the preview below.
 */
public class CropOverlayView extends View {

	// ドラッグした部分（changeCropSizeに渡す値）
	private static final int POSITION_NONE = -1;
	/**
	 * These values are passed unchanged to changeCropSize, so the listener reads these exact
	 * numbers.
	 */
	private static final int POSITION_LEFT_TOP = 256;
	private static final int POSITION_TOP = 257;
	private static final int POSITION_RIGHT_TOP = 258;
	private static final int POSITION_RIGHT = 259;
	private static final int POSITION_RIGHT_BOTTOM = 260;
	private static final int POSITION_BOTTOM = 261;
	private static final int POSITION_LEFT_BOTTOM = 262;
	private static final int POSITION_LEFT = 263;

	//調整線の分割数
	private static final int ADJUST_LINE_DIVISION = 3;

	//サイズ[dp]
	private static final float CORNER_LENGTH_DP = 20;
	/**
	 * Distance in pixels, after density, within which a touch grabs a side; a corner needs two
	 * sides in range.
	 */
	private static final float TOUCH_RADIUS_DP = 24;
	/**
	 * Lower bound for width and height while dragging; in fixed ratio only the shorter side can
	 * end at exactly this value.
	 */
	private static final float MIN_CORNER_GAP_DP = 50;

	//裁剪框
	private final RectF cropRect = new RectF();

	//0:自由 それ以外:固定比率
	private int scaleType = 0;

	/**
	 * While false, onDraw draws nothing and onTouchEvent declines every touch.
	 */
	private boolean initFinished = false;
	private boolean showAjustLine = false;
	/**
	 * The drag limits and the result both come from the listener, so while this is null all
	 * touches are declined.
	 */
	private TrimmeActivity.CropperTouchListener cropperTouchListener = null;

	private final Paint shadePaint;
	private final Paint framePaint;
	private final Paint cornerPaint;
	private final Paint linePaint;

	private final float cornerLength;
	private final float touchRadius;
	private final float minCornerGap;

	//ドラッグ中の部分、開始時の座標と枠、移動範囲
	private int touchPosition = POSITION_NONE;
	/**
	 * Every move is measured from the finger position and box at touch down, not from the previous
	 * move, so rounding does not build up.
	 */
	private final PointF downPoint = new PointF();
	private final RectF downRect = new RectF();
	/**
	 * Bounds for the dragged sides, fixed for the whole drag at touch down.
	 */
	private final RectF dragLimit = new RectF();

	public CropOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes are set in dp and converted once; at density 3 the touch radius is 72 px and the
		// minimum gap 150 px.
		float density = getResources().getDisplayMetrics().density;
		cornerLength = CORNER_LENGTH_DP * density;
		touchRadius = TOUCH_RADIUS_DP * density;
		minCornerGap = MIN_CORNER_GAP_DP * density;

		shadePaint = new Paint();
		shadePaint.setColor(0x99000000);

		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		framePaint.setStrokeWidth(1.5f * density);

		cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cornerPaint.setStyle(Paint.Style.STROKE);
		cornerPaint.setColor(Color.WHITE);
		cornerPaint.setStrokeWidth(4 * density);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(0x99FFFFFF);
		linePaint.setStrokeWidth(1 * density);
	}

	public void setCropOverlayRect(RectF rect) {
		// RectF.set copies the values, so later changes to the caller's rectangle do not move the
		// box.
		cropRect.set(rect);
		invalidate();
	}

	public RectF getCropOverlayRect() {
		// Returns a copy, so a caller cannot change the box without a redraw.
		return new RectF(cropRect);
	}

	public void setScaleType(int scaleType) {
		// No redraw follows; the new type takes effect at the next touch down or move.
		this.scaleType = scaleType;
	}

	public int getScaleType() {
		return scaleType;
	}

	/**
	 * Smallest width and height the box can be dragged to.
	 */
	public float getMinCornerGap() {
		return minCornerGap;
	}

	public float getCropWidth() {
		return cropRect.width();
	}

	public float getCropHeight() {
		return cropRect.height();
	}

	/**
	 * Nothing is drawn and no touch is taken until the box has been placed.
	 */
	public void setInitFinished(boolean initFinished) {
		this.initFinished = initFinished;
		invalidate();
	}

	public void setCropperTouchListener(TrimmeActivity.CropperTouchListener listener) {
		cropperTouchListener = listener;
	}

	public void setShowAjustLine(boolean show) {
		showAjustLine = show;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!initFinished) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		//枠の外を暗くする
		canvas.drawRect(0, 0, width, cropRect.top, shadePaint);
		// The top and bottom bands span the full width, and the side bands run only between top
		// and bottom, so no area is dimmed twice.
		canvas.drawRect(0, cropRect.bottom, width, height, shadePaint);
		canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
		canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, shadePaint);

		//調整線
		if (showAjustLine || (touchPosition != POSITION_NONE)) {
			for (int i = 1; i < ADJUST_LINE_DIVISION; i++) {
				// With three divisions and a box from 0 to 300, the lines fall at 100 and 200.
				float x = cropRect.left + cropRect.width() * i / ADJUST_LINE_DIVISION;
				float y = cropRect.top + cropRect.height() * i / ADJUST_LINE_DIVISION;
				canvas.drawLine(x, cropRect.top, x, cropRect.bottom, linePaint);
				canvas.drawLine(cropRect.left, y, cropRect.right, y, linePaint);
			}
		}

		canvas.drawRect(cropRect, framePaint);

		//四隅
		float length = Math.min(cornerLength, Math.min(cropRect.width(), cropRect.height()) / 2);
		canvas.drawLine(cropRect.left, cropRect.top, cropRect.left + length, cropRect.top, cornerPaint);
		canvas.drawLine(cropRect.left, cropRect.top, cropRect.left, cropRect.top + length, cornerPaint);
		canvas.drawLine(cropRect.right, cropRect.top, cropRect.right - length, cropRect.top, cornerPaint);
		canvas.drawLine(cropRect.right, cropRect.top, cropRect.right, cropRect.top + length, cornerPaint);
		canvas.drawLine(cropRect.left, cropRect.bottom, cropRect.left + length, cropRect.bottom, cornerPaint);
		canvas.drawLine(cropRect.left, cropRect.bottom, cropRect.left, cropRect.bottom - length, cornerPaint);
		canvas.drawLine(cropRect.right, cropRect.bottom, cropRect.right - length, cropRect.bottom, cornerPaint);
		canvas.drawLine(cropRect.right, cropRect.bottom, cropRect.right, cropRect.bottom - length, cornerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch reach the view below.
		if (!initFinished || (cropperTouchListener == null)) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// If the down lands on no grab point, false is returned; a view that declines the down
			// gets no further events of that gesture.
			touchPosition = findTouchPosition(event.getX(), event.getY());
			if (touchPosition == POSITION_NONE) {
				return false;
			}
			downPoint.set(event.getX(), event.getY());
			downRect.set(cropRect);
			// The limits come from the listener's picture corners as they are at this moment.
			updateDragLimit();
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (touchPosition == POSITION_NONE) {
				return false;
			}
			// Passes the total offset, so dragTo rebuilds the box from downRect every time.
			dragTo(event.getX() - downPoint.x, event.getY() - downPoint.y);
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (touchPosition == POSITION_NONE) {
				return false;
			}
			// Saved before clearing, so the redraw already treats the drag as over while the
			// listener still gets the dragged part.
			int position = touchPosition;
			touchPosition = POSITION_NONE;
			invalidate();
			// A tap on a corner without movement leaves the box equal to downRect and reports
			// nothing. A cancel with a changed box is reported like a release.
			if (!cropRect.equals(downRect)) {
				cropperTouchListener.changeCropSize(cropRect.width(), cropRect.height(), position);
			}
			return true;
		default:
			// Other actions, such as a second finger, are consumed while a drag runs so the
			// gesture stays with this view.
			return touchPosition != POSITION_NONE;
		}
	}

	/**
	 * Corners first, then edges; edges only in free crop.
	 */
	private int findTouchPosition(float x, float y) {
		// Each band reaches touchRadius to both sides of the line, inside and outside the box.
		boolean nearLeft = Math.abs(x - cropRect.left) <= touchRadius;
		boolean nearRight = Math.abs(x - cropRect.right) <= touchRadius;
		boolean nearTop = Math.abs(y - cropRect.top) <= touchRadius;
		boolean nearBottom = Math.abs(y - cropRect.bottom) <= touchRadius;
		// Corners are tested before edges, so where two bands meet the corner wins. On a box
		// narrower than twice touchRadius, left and right can both match, and the order then picks
		// the left corners.
		if (nearLeft && nearTop) {
			return POSITION_LEFT_TOP;
		} else if (nearRight && nearTop) {
			return POSITION_RIGHT_TOP;
		} else if (nearRight && nearBottom) {
			return POSITION_RIGHT_BOTTOM;
		} else if (nearLeft && nearBottom) {
			return POSITION_LEFT_BOTTOM;
		}
		// In fixed ratio only corners are grabbed, since moving one edge alone would change the
		// ratio.
		if (scaleType != 0) {
			return POSITION_NONE;
		}
		// Strict bounds leave the exact corner coordinates to the corner tests above.
		boolean inWidth = (cropRect.left < x) && (x < cropRect.right);
		boolean inHeight = (cropRect.top < y) && (y < cropRect.bottom);
		if (nearTop && inWidth) {
			return POSITION_TOP;
		} else if (nearBottom && inWidth) {
			return POSITION_BOTTOM;
		} else if (nearLeft && inHeight) {
			return POSITION_LEFT;
		} else if (nearRight && inHeight) {
			return POSITION_RIGHT;
		}
		return POSITION_NONE;
	}

	/**
	 * The view, cut to the bounding box of the picture's corners as the listener tracks them.
	 */
	private void updateDragLimit() {
		TrimmeActivity.CropperTouchListener listener = cropperTouchListener;
		// Starts at the view bounds and is then cut to the picture. Min and max are taken over all
		// four points because the points need not lie in their named order.
		dragLimit.set(0, 0, getWidth(), getHeight());
		// If the picture does not overlap the view, intersect returns false and leaves dragLimit
		// as the full view.
		dragLimit.intersect(
				Math.min(Math.min(listener.bitmapLeftTop.x, listener.bitmapRightTop.x), Math.min(listener.bitmapLeftBottom.x, listener.bitmapRightBottom.x)),
				Math.min(Math.min(listener.bitmapLeftTop.y, listener.bitmapRightTop.y), Math.min(listener.bitmapLeftBottom.y, listener.bitmapRightBottom.y)),
				Math.max(Math.max(listener.bitmapLeftTop.x, listener.bitmapRightTop.x), Math.max(listener.bitmapLeftBottom.x, listener.bitmapRightBottom.x)),
				Math.max(Math.max(listener.bitmapLeftTop.y, listener.bitmapRightTop.y), Math.max(listener.bitmapLeftBottom.y, listener.bitmapRightBottom.y)));
	}

	/**
	 * Moves the dragged sides of the box from where they were at touch down, keeping at least
	 * minCornerGap and staying in dragLimit (or where the side already was, if outside).
	 */
	private void dragTo(float dx, float dy) {
		// A corner sets two of these flags and an edge one; for example, RIGHT_BOTTOM sets
		// moveRight and moveBottom.
		boolean moveLeft = (touchPosition == POSITION_LEFT_TOP) || (touchPosition == POSITION_LEFT_BOTTOM) || (touchPosition == POSITION_LEFT);
		boolean moveRight = (touchPosition == POSITION_RIGHT_TOP) || (touchPosition == POSITION_RIGHT_BOTTOM) || (touchPosition == POSITION_RIGHT);
		boolean moveTop = (touchPosition == POSITION_LEFT_TOP) || (touchPosition == POSITION_RIGHT_TOP) || (touchPosition == POSITION_TOP);
		boolean moveBottom = (touchPosition == POSITION_LEFT_BOTTOM) || (touchPosition == POSITION_RIGHT_BOTTOM) || (touchPosition == POSITION_BOTTOM);

		RectF rect = new RectF(downRect);
		if (moveLeft) {
			// The inner bound keeps the width at least minCornerGap. The outer bound is
			// dragLimit.left, or the start value if the box began outside the limit, so a side is
			// never pulled in just by grabbing it. Example: left 100, right 400, gap 150, limit
			// 50: dx -80 gives 50, and dx +250 gives 250.
			rect.left = Math.max(Math.min(downRect.left + dx, downRect.right - minCornerGap), Math.min(dragLimit.left, downRect.left));
		}
		if (moveRight) {
			// The other three sides mirror the left clamp, with min and max swapped for the right
			// and bottom sides.
			rect.right = Math.min(Math.max(downRect.right + dx, downRect.left + minCornerGap), Math.max(dragLimit.right, downRect.right));
		}
		if (moveTop) {
			rect.top = Math.max(Math.min(downRect.top + dy, downRect.bottom - minCornerGap), Math.min(dragLimit.top, downRect.top));
		}
		if (moveBottom) {
			rect.bottom = Math.min(Math.max(downRect.bottom + dy, downRect.top + minCornerGap), Math.max(dragLimit.bottom, downRect.bottom));
		}

		//固定比率：長すぎる辺を縮めて開始時の比率に戻し、動かない角を基準に置き直す
		if ((scaleType != 0) && (downRect.height() > 0)) {
			float ratio = downRect.width() / downRect.height();
			float width = rect.width();
			float height = rect.height();
			if (width / height > ratio) {
				width = height * ratio;
			} else {
				height = width / ratio;
			}
			// The shorter side is raised to the gap and the other follows the ratio. Example:
			// ratio 1.5 and a box of 150x100 with gap 150 end at 225x150.
			if (width < minCornerGap) {
				width = minCornerGap;
				height = width / ratio;
			}
			if (height < minCornerGap) {
				height = minCornerGap;
				width = height * ratio;
			}
			// The side opposite the dragged one is the anchor: a moved left side is placed from
			// the fixed right side, otherwise the right from the left, and the same for top and
			// bottom.
			if (moveLeft) {
				rect.left = rect.right - width;
			} else {
				rect.right = rect.left + width;
			}
			if (moveTop) {
				rect.top = rect.bottom - height;
			} else {
				rect.bottom = rect.top + height;
			}
		}
		// The box is replaced only here; onTouchEvent redraws afterwards.
		cropRect.set(rect);
	}
}
