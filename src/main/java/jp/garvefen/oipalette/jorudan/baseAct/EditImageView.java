/*
 * Displays a bitmap whose image matrix can be rotated, scaled and translated, and lets a parent
 * view drive the rotation of child views. applyDegree and setPendingDegree only record childDegree
 * and set rotatePending. The next onDraw post-rotates the image matrix by that amount around the
 * view centre and then clears it, so each change is applied once. A parent pushes its sumDegree to
 * each child as the difference from that child's storeDegree. Bitmaps are written to and read back
 * from app-private storage as JPEG files named from logTag plus fileName.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;

/**
 * 任意角度で回転できる機能を持つImageView
 */
public class EditImageView extends ImageView {

	/** 旋回中心 */
	public class PivotState {
		/**
		 * Only the operate coordinates are set here; the store and init pairs stay 0 until
		 * setPivot or setInitialPivot fills them.
		 */
		public PivotState(int pivotX, int pivotY) {
			this.operatePivotX = pivotX;
			this.operatePivotY = pivotY;
		}

		/** 保存旋转中心X坐标的编辑使用 */
		public int operatePivotX;
		/** 保存旋转中心Y坐标的编辑使用 */
		public int operatePivotY;

		/** 画正中心X坐标的存储 */
		public int storePivotX;
		/** 画正中心Y坐标的存储 */
		public int storePivotY;

		/** 初始中心X坐标 */
		public int initPivotX;
		/** 初始中心Y坐标 */
		public int initPivotY;
	}

	private static final String logTag = EditImageView.class.getSimpleName();

	/** 当旋转完成的回调 */
	public static interface RotateCallback {
		/**
		 * 旋转了
		 */
		void onRotated();
		/**
		 * 恢复到原始角度
		 */
		void onAligned();
	}

	/**向上次回旋角度 */
	public int		lastRotation;

	/**上次拖动图像状态 */
	public int		prevDegree;

	/** 旋转处理中*/
	private boolean		 rotatePending;

	/** 子角度 */
	public int    childDegree;

	/** 拖动图像显示用角度 */
	public int    sumDegree;

	/** 保存静止状态 */
	public int    storeDegree;

	/**旋转状态*/
	private boolean		rotateMode;
	private boolean		fitMode;

	/** 是否父母 */
	private boolean	parentMode;

  private boolean	locked	= false;
  private boolean frozen = false;

	/** 横向偏移量 */
	private float offsetX = 0;
	/** 纵向偏移量  */
	private float offsetY = 0;

	/** 放大倍数 */
	private float scaleFactor = 1;
	/** 总旋转角度 */
	private float rotationAngle = 0;

	/** 保存处理中 */
	private boolean saving;

	private boolean  hasOperation;
  public Set<EditImageView> children;

	/**
	 * Built in reset and installed on the canvas in every onDraw, so the bitmap is drawn with
	 * anti-aliasing and bitmap filtering on.
	 */
	private PaintFlagsDrawFilter drawFilter;

	/** 轴状态整合 */
	public		PivotState			pivot;

  /** 文件名 */
  public String fileName;

	/** 追加图像旋转停止事件 */
	private RotateCallback rotateCallback;

	private PlaceholderTask pendingTask;

	/**
	 * Calls reset so that the pivot, child set, flags and draw filter are all set before the first
	 * draw.
	 */
	public EditImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		reset();
	}

	/**
	 * Dumps the nine values of the current image matrix together with the tracked offset, scale
	 * and angle, so the matrix can be compared with the running totals after each rotateMatrix,
	 * scaleMatrix or translateMatrix.
	 */
	private void logMatrix() {

		Matrix matrix = getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);

		AppLog.logIfDebug(logTag, Arrays.toString(values));

		AppLog.logIfDebug(
				logTag,
				"transX=" + values[Matrix.MTRANS_X] + "     tansY=" + values[Matrix.MTRANS_Y]
						+ "   scaleX=" + values[Matrix.MSCALE_X] + "     scaleY="
						+ values[Matrix.MSCALE_Y] + "   X偏移=" + offsetX + "   Y偏移="
						+ offsetY + "   当前放大倍数=" + scaleFactor + "   旋转角度=" + rotationAngle);

	}

	private void saveBitmap(final Bitmap bmp, final String name) {
	  // Only one save runs at a time: a call made while saving is true is dropped rather than
	  // queued, so the bitmap passed in that case is never written.
	  if (this.saving) {
	    return;
	  }
	  this.saving = true;
    new AsyncTask<Bitmap, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Bitmap... params) {
        try {
          // The old file is deleted first so the JPEG written at quality 100 replaces it under the
          // same name plus ".jpg" that loadBitmap opens.
          EditImageView.this.getContext().deleteFile(name + ".jpg");
          OutputStream fos = EditImageView.this.getContext().openFileOutput(name + ".jpg", Context.MODE_PRIVATE);
          params[0].compress(Bitmap.CompressFormat.JPEG, 100, fos);
          fos.close();

          // saving is cleared on both the success and the failure path, from the background
          // thread, so later saves are not blocked.
          EditImageView.this.saving = false;
          return true;

        } catch (FileNotFoundException e) {
          AppLog.errorLogWithThrowable(logTag, "FileNotFoundException", e);
        } catch (IOException e) {
          AppLog.errorLogWithThrowable(logTag, "IOException", e);
        }
        EditImageView.this.saving = false;

        return false;
      }

    }.execute(bmp);
  }

  abstract class PlaceholderTask extends AsyncTask<Void, Void, Boolean> {

  }

	/**
	 * コントロールを追加します。親オブジェクトとして働きます。
	 *
	 * @param child
	 */
	public void addChild(EditImageView child) {
		// The first child switches this view into parent mode; children is a HashSet, so adding
		// the same view twice keeps a single entry.
		children.add(child);
		parentMode = true;
	}

	public void cancelPendingTask() {
		if (this.pendingTask != null) {
			throw new NullPointerException();
		}
  }

	/**
	 * 固定化
	 */

	public void freeze() {
		// Turning rotate mode off also makes the view non-clickable before it is marked frozen.
		this.setRotateMode(false);
		this.frozen = true;

	}

	/**
	 * BITMAPをファイルから取得します。
	 *
	 * @return Bitmap
	 */
	public Bitmap loadBitmap(final String bitmapFileName) {

    FileInputStream fis = null;
    Bitmap bitmap = null;

    try {
      // The ".jpg" suffix is appended here, so callers pass the same bare name that was given to
      // saveBitmap.
      fis = getContext().openFileInput(bitmapFileName + ".jpg");
      bitmap = BitmapFactory.decodeStream(fis);
    } catch (Exception e) {
      // Any failure, including a missing file, is logged and leaves bitmap null; decodeStream also
      // returns null for data it cannot decode, so callers must handle a null result.
      AppLog.errorLogWithThrowable(logTag, "Exception", e);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ex) {
          AppLog.errorLogWithThrowable(logTag, "IOException", ex);
        }
      }
    }
    return bitmap;
  }

	/**
	 * リセットします。
	 */
	public void reset() {

		// Restores the rotation bookkeeping, pivot, child set, file name and flags; childDegree,
		// rotationAngle, the offsets and scaleFactor are left as they were.
		this.setDrawingCacheEnabled(false);

		lastRotation = -1;
		prevDegree = -1;
		sumDegree = 0;

		// The operate coordinates start at -1, while the store and init coordinates start at 0.
		pivot = new PivotState(-1, -1);

		saving = false;

		this.rotateMode = false;
		this.fitMode = false;

		fileName = "";

		// Replacing the set drops every registered child, and parentMode goes false with it.
		children = new HashSet<EditImageView>();
		parentMode = false;

		setTag(R.id.animation_result, Boolean.TRUE);
		this.storeDegree = 0;

		hasOperation = false;
		rotatePending = false;
		initialized = true;

		drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	/**
	 * リセットしてもファイル名は保持します。
	 */
	public void resetKeepFileName() {
		// reset clears fileName, so it is copied first and written back afterwards.
		String backupFileName = this.fileName;
		reset();
		this.fileName = backupFileName;
	}

	private boolean initialized;

	/**
	 * 设置degree to image and keep degree in this.storeDegree for configuration change.
	 *
	 * @param degree degree which applies to image
	 */
	public void applyDegree(int degree) {

		// NOTIFY callback before image rotation
		if (rotateCallback != null && children.size() != 0) {
			// Only views with children notify. This method never changes sumDegree, so a value of
			// 0 or 720 reports onAligned and 90 or -90 reports onRotated, because Java's % keeps
			// the sign.
			if (sumDegree % 360 == 0) {
				rotateCallback.onAligned();
			} else {
				rotateCallback.onRotated();
			}
		}

		this.rotatePending = true;

		// A -90 step is stored as +270 so storeDegree only grows, while childDegree still gets -90
		// for drawing; for example, storeDegree 90 with degree -90 becomes 360 and childDegree
		// becomes -90.
		if (degree == -90) {
			this.storeDegree += 270;
			this.childDegree += degree;

		} else {
			this.storeDegree += degree;
			this.childDegree += degree;
		}

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(logTag, "child:degree=" + childDegree + " store:"
					+ storeDegree);
		}

		// The rotation itself happens in onDraw, which this invalidate triggers.
		invalidate();
	}

	/**
	 * Set the pending degree to image.
	 * This method does not store the degree.
	 *
	 * @param degree	degree which applies to image
	 */
	public void setPendingDegree(int degree) {
		// Unlike applyDegree, this replaces childDegree instead of adding to it and leaves
		// storeDegree alone, so the next onDraw rotates by exactly degree.
		this.rotatePending = true;

		if (degree == -90) {
			this.childDegree = degree;
		} else {
			this.childDegree = degree;
		}

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(logTag, "child:degree=" + childDegree + " store:"
					+ storeDegree);
		}

		invalidate();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);

		// Views with children skip this; children receive their angle from the parent through
		// syncChildren or syncChild.
		if (children != null && children.size() == 0) {
			// re-apply the stored degree when there are no children
			this.setPendingDegree( this.storeDegree);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The image matrix is post-rotated by childDegree around a point one pixel right of and
		// below the integer centre (a width of 101 gives 50 + 1 = 51). childDegree is then zeroed
		// and the flag cleared, so a later redraw does not rotate again.
		if (this.rotatePending) {
			// apply the pending degree to the image
			Matrix matrix = EditImageView.this.getImageMatrix();

			matrix.postRotate(childDegree, getWidth() / 2 + 1,
					getHeight() / 2 + 1);

			setImageMatrix(matrix);
			childDegree = 0;
			rotatePending = false;

		}
		canvas.setDrawFilter(drawFilter);

		super.onDraw(canvas);
	}

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);

    if (!hasWindowFocus) {
      cancelPendingTask();
    }
  }

  /**
	* Rotate bitmap for preview and save the bitmap to file
	*/
  public boolean showPreview(Bitmap origin, String baseSize, String basePath) {
    // A null bitmap returns false without changing fileName or starting a save.
    if (origin == null) {
      return false;
    }

    // % keeps the sign, so a sumDegree of -90 rotates the preview by -90 and 450 rotates it by 90.
    int rotate = sumDegree % 360;

    // fileName is replaced before the save, so a later getCache reads the file saved here under
    // logTag plus this name.
    this.fileName = "preview" + baseSize + basePath;

		// save the preview file
		saveBitmap(origin, logTag + this.fileName);

		// rotate preview
		Matrix matrix = new Matrix();
		// The unrotated original is what gets saved; only the copy made by createBitmap with this
		// matrix is rotated and displayed.
		matrix.postRotate(rotate);
		origin = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(),
				matrix, false);

		this.setImageBitmap(origin);

		return true;
	}

  /**
   * Show bitmap, optionally saving it to file
   */
  public boolean showBitmap(Bitmap origin, boolean keepBitmap) {
		if (origin == null) {
			return false;
		}

		// When keepBitmap is set, the bitmap is saved under logTag plus the current fileName, the
		// same name getCache loads.
		if (keepBitmap) {
			saveBitmap(origin, logTag + this.fileName);
		}

		this.setImageBitmap(origin);

		return true;
	}


  /**
   * 指定された座標を軸にして回転してください。
   *
   * @param pivotX パネル座標のX座標
   * @param pivotY パネル座標のY座標
   */
  public void setPivot(int pivotX, int pivotY) {
    // Sets the stored and operating pivot together; the initial pivot from setInitialPivot is left
    // as is.
    pivot.storePivotX = pivotX;
    pivot.operatePivotX = pivotX;
    pivot.storePivotY = pivotY;
    pivot.operatePivotY = pivotY;
  }

	/**
	 * 同期処理
	 */
	public void syncChildren() {

		for (EditImageView child: children) {

			// Each child is rotated by the gap between this view's sumDegree and its own
			// storeDegree; for example, 180 and 90 give a diff of 90, which brings the child's
			// storeDegree to 180. A diff of exactly -90 is stored as +270 by applyDegree.
			int diff = sumDegree - (child.storeDegree);
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(logTag, "sumDegree:" + sumDegree);
				AppLog.debugLog(logTag, "child.storeDegree:" + child.storeDegree);
				AppLog.debugLog(logTag, "diff:" + diff);
			}
			child.applyDegree(diff);
		}

	}

	/**
	 * Set filename to load internal storage
	 *
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFitMode(boolean fitmode) {
		this.fitMode = fitmode;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {

		// Every bitmap set on this view, including those from showPreview and showBitmap, is
		// wrapped with anti-aliasing and filtering on, so rotated images are drawn smoothed.
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);

		drawable.setAntiAlias(true);
		drawable.setFilterBitmap(true);

		setImageDrawable(drawable);
	}

	public void setParentMode(boolean mode) {
		this.parentMode = mode;
	}

	public void setRotateCallback(RotateCallback callback) {
		this.rotateCallback = callback;
	}

	/**
	 *  旋转状态的设置
	 */
	public void setRotateMode(boolean mode) {
		// Clickable state follows rotate mode, so turning the mode off also stops click handling.
		this.rotateMode = mode;
		this.setClickable(mode);
	}

	public void setInitialPivot(int pivotX, int pivotY) {
		// Sets the initial pivot and moves the operating pivot to it; the stored pivot is
		// unchanged.
		this.pivot.initPivotX = pivotX;
		this.pivot.operatePivotX = pivotX;
		this.pivot.initPivotY = pivotY;
		this.pivot.operatePivotY = pivotY;
	}

	public int getOperatePivotX() {
		return this.pivot.operatePivotX;
	}

	public int getOperatePivotY() {
		return this.pivot.operatePivotY;
	}

	/**
	 * 同期処理(画像読み込み中に行われた回転を反映させる)
	 */
	public void syncChild(EditImageView child, boolean isInit) {

		// On the first sync, the child's degree state is zeroed so the diff below equals this
		// view's whole sumDegree; a sumDegree of 270, for example, is applied as a single 270
		// step.
		if (isInit) {
			// 初回呼び出し
			child.storeDegree = 0;
			child.sumDegree = 0;
			child.childDegree = 0;
		}

		int diff = sumDegree - (child.storeDegree);
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(logTag, "sumDegree:" + sumDegree);
			AppLog.debugLog(logTag, "child.storeDegree:" + child.storeDegree);
			AppLog.debugLog(logTag, "diff:" + diff);
		}
		child.applyDegree(diff);
	}

	public Bitmap getCache() {
	    // Reads the file that showBitmap or showPreview saved under logTag plus fileName. It
	    // returns null if that file has not been written, and since saving runs in the background
	    // it may not be written yet.
	    return loadBitmap(logTag + this.fileName);
	}


	/**
	 * Rotates the image matrix around the given point and tracks the total angle.
	 * @param degrees
	 * @param px
	 * @param py
	 **/
	public void rotateMatrix(float degrees, float px, float py){
	  // The running angle wraps with %, which keeps the sign: 350 + 20 gives 10, and -30 stays
	  // -30. The matrix returned by getImageMatrix is post-rotated in place rather than passed
	  // back through setImageMatrix.
	  rotationAngle += degrees;
	  rotationAngle = rotationAngle % 360;

	  getImageMatrix().postRotate(degrees, px, py);
	  invalidate();

	  logMatrix();
	}

	public void scaleMatrix(float scaleX, float scaleY, float px, float py){
	  // Only scaleX is folded into scaleFactor, so it tracks the horizontal scale; two calls with
	  // 2 give 4.
	  scaleFactor *= scaleX;

	  getImageMatrix().postScale(scaleX, scaleY, px, py);
	  invalidate();

	  logMatrix();
	}

	public void translateMatrix(float dx, float dy){
	  // The offsets, like scaleFactor and rotationAngle, accumulate raw deltas that are read only
	  // by logMatrix.
	  offsetX += dx;
	  offsetY += dy;

	  getImageMatrix().postTranslate(dx, dy);
	  invalidate();

	  logMatrix();
	}
}
