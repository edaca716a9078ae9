/*
 * Lets the user turn an image picked elsewhere into a sign with a transparent background. onCreate
 * runs initViews and then loadImage, which copies the image named by the Intent's URI into a
 * private file, decodes it and scales it for the preview. A tap on the preview picks a color, and
 * removeBackgroundAsync clears the pixels near that color on a background thread, with the SeekBar
 * setting the tolerance. The bitmaps, pickedColor, threshold and the processing flag are shared
 * between the UI thread and these threads, and results come back to the UI through handler. The
 * done button saves the result as a PNG and records its name in preferences.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.base.BaseActivity;

/**
 * 
 * イメージサイン編集Acticity
 *
 */
public class EditImageSignActivity extends BaseActivity implements OnTouchListener, SeekBar.OnSeekBarChangeListener, OnClickListener {
	/** TAGのけん */
	private static final String TAG = EditImageSignActivity.class.getSimpleName();

	/** PreviewImageView */
	private ImageView previewImage;

	/** サイン画像ソース */
	private Bitmap sourceBitmap;
	/** ソースとPreviewImageView用に変倍された画像 */
	private Bitmap scaledBitmap;
	/** 背景透過済み変倍画像 */
	private Bitmap evaluatedBitmap;
	/** SeekBarでしきい値変更時の透過済画像 */
	private Bitmap alphaBitmap;
	/** ガイドテキストの高さ */
	private int guideHeight;
	/** SeekBar領域の高さ */
	private int titleHeight;

	/** 選択された色 */
	private int pickedColor;
	/** PreferencesManager */
	private SharedPreferences prefs;
	/** マルチスレッド用Handler */
	private Handler handler;

	/**
	 * ディスプレイ
	 */
	private Display display;

	/**
	 * Title bar whose height initViews sets from a stored value; layoutForOrientation reads its
	 * measured height, which is 0 before the first layout pass.
	 */
	private RelativeLayout titleBar = null;

	/** ディスプレイのサイズ */
	private Point displaySize;

	/** 変換内情フラグ */
	private boolean processing = false;
	/** タッチオフセット */
	@SuppressWarnings("unused")
	private Point touchOffset = null;
	/** 背景透過閾値 */
	private int threshold = 50;

	/** pixel値評価フラグ
	 * pixel評価がペンディング（まだ未評価）場合、SeekBarでの表示は評価前の画像で対応する
	 *
	 */
	private boolean evaluatePending = true;

	/** 元画像サイズ */
	private int[] targetSize = new int[] { 0, 0 };

	/** 未使用のカウンター */
	@SuppressWarnings("unused")
	private int counter = 0;

	/** イメージ保存処理中 */
	private boolean saving = false;

	/**
	 * イメージ背景透過処理。
	 * @param source 透過処理する画像
	 */
	@SuppressLint("NewApi") private final void removeBackgroundAsync(final Bitmap source) {

		// A call made while a pass is still running is dropped, not queued, so while the SeekBar
		// moves quickly only some thresholds get rendered; the finally block resets the flag
		// whether the pass succeeds or fails.
		if (processing) {
			return;
		}
		processing = true;
		new Thread(new Runnable() {
			@SuppressLint({ "NewApi", "WrongCall" })
			@Override public void run() {
				int width, height;

				try {
					if (source == null)
						return;
					// Works on a mutable ARGB_8888 copy, so the source bitmap stays intact and
					// every pass starts again from unmodified pixels.
					alphaBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
					width = source.getWidth();
					height = source.getHeight();

					final int pixels[] = new int[width * height];
					alphaBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
					// The tolerance box is the picked color plus or minus threshold on each
					// channel, because minR = maxR - 2 * threshold = cr - threshold; a pick of
					// (200,200,200) with threshold 50 gives 150 to 250 for each channel.
					int cr = Color.red(pickedColor), cg = Color.green(pickedColor), cb = Color.blue(pickedColor);
					int maxR = cr + threshold, maxG = cg + threshold, maxB = cb + threshold, minR = maxR - (threshold * 2), minG = maxG
							- (threshold * 2), minB = maxB - (threshold * 2);
					final int length = pixels.length;
					// index -> アルファ
					for (int i = 0; i < length; i++) {
						// The strictly dominant channel is skipped and only the other two are
						// tested: green-dominant pixels test red and blue, red-dominant pixels
						// test green and blue, and all others, ties included, test red and green.
						// With the box above, (210,180,170) is red-dominant with green and blue
						// inside, so it is cleared, while (100,120,90) is green-dominant with red
						// outside, so it is kept.
						final int pixel = pixels[i];
						final int r = Color.red(pixel);
						final int g = Color.green(pixel);
						final int b = Color.blue(pixel);

						// 認識範囲内ならば背景を削除
						if (isMaxChannel(g, b, r)) {
							if (isBetween(r, minR, maxR) && isBetween(b, minB, maxB)) {
								// Writing 0 zeroes alpha and all color bits, so a cleared pixel
								// becomes transparent black.
								pixels[i] = 0;
								continue;
							} else {
								continue;
							}

						} else {
							if (isMaxChannel(r, g, b)) {
								if (isBetween(g, minG, maxG) && isBetween(b, minB, maxB)) {
									pixels[i] = 0;
									continue;
								}
							} else {
								if (isBetween(r, minR, maxR) && isBetween(g, minG, maxG)) {
									pixels[i] = 0;
									continue;
								}
							}
						}
					}
					// Marks the bitmap as carrying alpha so the zeroed pixels are drawn as
					// transparent rather than treated as opaque.
					alphaBitmap.setHasAlpha(true);
					alphaBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

					// Views may only be changed on the UI thread; handler was created in initViews
					// on the thread running onCreate, so the update runs there, and the
					// transparent background lets the layout behind show through the cleared
					// pixels.
					handler.post(new Runnable() {
						public void run() {
							previewImage.setBackgroundColor(Color.TRANSPARENT);
							previewImage.setImageBitmap(alphaBitmap);
						}
					});

				} catch (Exception e) {
					// 失敗時は何もしない
				} finally {
					processing = false;
				}
			}
		}).start();
	}

	/**
	 * ピクセル判定。
	 */
	@SuppressLint("NewApi") private final void evaluateBitmapAsync() {

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".evaluateBitmapRow");
		}

		// pickedColor is captured at call time, while threshold is read from the field inside the
		// thread, so a threshold change made before the thread reads it is picked up.
		final int color = pickedColor;
		new Thread(new Runnable() {
			@Override public void run() {
				int width, height;

				try {
					// Same color test as removeBackgroundAsync, but run on sourceBitmap and
					// written into a fresh bitmap; if any step throws, the empty catch leaves
					// evaluatePending true.
					width = sourceBitmap.getWidth();
					height = sourceBitmap.getHeight();

					final int pixels[] = new int[width * height];
					sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
					int cr = Color.red(color), cg = Color.green(color), cb = Color.blue(color);
					int maxR = cr + threshold, maxG = cg + threshold, maxB = cb + threshold, minR = maxR - (threshold * 2), minG = maxG
							- (threshold * 2), minB = maxB - (threshold * 2);
					final int length = pixels.length;
					// index -> アルファ
					for (int i = 0; i < length; i++) {
						// ARGB to RGB
						final int pixel = pixels[i];
						final int r = Color.red(pixel);
						final int g = Color.green(pixel);
						final int b = Color.blue(pixel);
						// 認識範囲内ならば背景を削除
						if (isMaxChannel(g, b, r)) {
							if (isBetween(r, minR, maxR) && isBetween(b, minB, maxB)) {
								pixels[i] = 0;

							}
						} else {
							if (isMaxChannel(r, g, b)) {
								if (isBetween(g, minG, maxG) && isBetween(b, minB, maxB)) {
									pixels[i] = 0;

								}
							} else {
								if (isBetween(r, minR, maxR) && isBetween(g, minG, maxG)) {
									pixels[i] = 0;
								}
							}
						}
					}
					evaluatedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					evaluatedBitmap.setHasAlpha(true);
					evaluatedBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
					// Once this flag is cleared, scaleImage rebuilds the portrait preview from
					// evaluatedBitmap instead of rescaling the current alphaBitmap.
					evaluatePending = false;

				} catch (Exception e) {
					// 失敗時は何もしない
				}
			}
		}).start();
	}

	/**
	 * 表示サイズをスクリーン向きに応じて設定する。
	 *
	 * @param orientation 横方向か縦方向
	 */
	private void layoutForOrientation(int orientation) {

		getDisplaySize(display, displaySize);
		// The shorter display side serves as the longest image side in scaleImage; in portrait
		// that is the full screen width.
		int width = displaySize.x < displaySize.y ? displaySize.x : displaySize.y;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横方向
			if (titleHeight > 0) {
				// In landscape the short side must also hold the SeekBar area, the guide, the
				// title bar and the status bar, so each is subtracted; a short side of 1080 with
				// 192 for each of the first two, a 112 title bar and a 48 status bar leaves 1080 -
				// 384 - 112 - 48 = 536.
				width -= titleHeight + guideHeight;
			}

			int titleBarHeight = titleBar.getHeight();
			// getHeight returns 0 before the view has been laid out, so the action_bar_size
			// dimension is used in that case.
			if (titleBarHeight == 0)
				titleBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_size);

			width -= titleBarHeight;

			// ステータスバーの高さを差し引く
			width -= getStatusBarHeight();
		}

		scaleImage(width, orientation);

	}

	/**
	 * 設定内情報よりステータスの高さ情報を読み取る。無い場合、取得して設定情報として保存
	 *
	 * @return ステータスの高さ
	 */
	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		// The stored statusHeight is used only when hasStatusHeight is true; otherwise the top of
		// the window's visible frame, the strip the status bar covers, is measured and written
		// back as statusHeight.
		if (prefs.getBoolean("hasStatusHeight", false)) {
			statusBarHeight = prefs.getInt("statusHeight", 0);
		} else {
			Rect rectangle = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
			statusBarHeight = rectangle.top;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("statusHeight", statusBarHeight);
			editor.commit();
		}
		return statusBarHeight;
	}

	/**
	 * 初期化処理
	 */
	private void initViews() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "init()");
		}

		// display and displaySize must be set here, because layoutForOrientation, called later
		// from onWindowFocusChanged and onConfigurationChanged, reads both.
		display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		displaySize = new Point();
		getDisplaySize(display, displaySize);

		// The listener is attached only after setProgress(50), so this first value does not start
		// a preview pass.
		SeekBar seekBar = (SeekBar) findViewById(R.id.edit_sign_image_seekbar);
		seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_edit_sign));
		seekBar.setMax(100);
		seekBar.setProgress(50);
		seekBar.setOnSeekBarChangeListener(this);
		RelativeLayout seekBarArea = (RelativeLayout) seekBar.getParent();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBarArea.getLayoutParams();
		// The SeekBar area and the guide each get 10% of the display height at startup, for
		// example 192 pixels on a screen 1920 pixels tall.
		titleHeight = (int) (displaySize.y * .1f);
		params.height = titleHeight;
		seekBarArea.setLayoutParams(seekBarArea.getLayoutParams());

		TextView guide = (TextView) findViewById(R.id.edit_sign_image_guide);

		params = (RelativeLayout.LayoutParams) guide.getLayoutParams();
		guideHeight = titleHeight;

		params.height = titleHeight;

		previewImage = (ImageView) findViewById(R.id.edit_sign_preview_image);
		threshold = 50;
		DisplayMetrics metrix = getDisplayMetrics();
		// Text size scales with screen width: 1080 pixels at density 3 gives 1080 / 60 = 18 dp.
		guide.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displaySize.x / (metrix.density * 20));
		guide.setGravity(Gravity.CENTER);
		guide.setText(this.getResources().getString(R.string.ID_SIGN_IMAGE_GUIDE_TRANSPARENCY));

		handler = new Handler();

		saving = false;

		titleBar = (RelativeLayout) findViewById(R.id.edit_image_sign_titlebar);
		// This local prefs reads a different preferences file from the field of the same name; a
		// stored height of 0, the default when the key is absent, selects the action_bar_size
		// dimension.
		SharedPreferences prefs = getSharedPreferences("SelectFilterActivityPref", Activity.MODE_PRIVATE);

		RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
		int height = prefs.getInt("titleBarHeight", 0);
		if (height == 0) {
			rlparams.height = getResources().getDimensionPixelSize(R.dimen.action_bar_size);
		} else {
			rlparams.height = height;
		}
		titleBar.setLayoutParams(rlparams);
		// タイトルバー取得終わり

		// 画面レイアウト
		findViewById(R.id.image_edit_done).setOnClickListener(this);
		findViewById(R.id.image_edit_cancle).setOnClickListener(this);
		findViewById(R.id.imagesign_retry).setOnClickListener(this);
	}

	/**
	 * RelativeLayout内のImageViewを適切な大きさに調整
	 *
	 * @param maxLedgth スケーリング基準値
	 * @param orientation 向き
	 * @return 表示幅
	 */
	@SuppressLint("NewApi") private int scaleImage(int maxLedgth, int orientation) {

	    // 元画像の縦横比を保ったまま長辺を maxLedgth に合わせる
		int height = maxLedgth, width = maxLedgth;
		// For a 400x300 source and maxLedgth 1000, width = 1000 and height = 1000 / 400 * 300 = 750.
		if (sourceBitmap.getWidth() >= sourceBitmap.getHeight()) {
			height = (int) (maxLedgth * 1.0f / sourceBitmap.getWidth() * sourceBitmap.getHeight());
		} else {
			// For a taller-than-wide source the height stays maxLedgth: a 300x400 source with 1000
			// gives width 1000 / 400 * 300 = 750.
			width = (int) (maxLedgth * 1.0f / sourceBitmap.getHeight() * sourceBitmap.getWidth());
		}
		// scaledBitmap is replaced here, and it is also the bitmap that setEvaluateColor samples
		// and refreshPreview processes, so picks stay aligned with the view size set below.
		scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
	      previewImage.setImageBitmap(scaledBitmap);
	      // An existing alphaBitmap is rescaled directly while no evaluated result exists or the
	      // screen is landscape; otherwise the evaluated result is scaled into alphaBitmap. With
	      // neither bitmap, the plain scaledBitmap stays on screen.
	      if (alphaBitmap != null && (evaluatePending || orientation == Configuration.ORIENTATION_LANDSCAPE)) {
	         alphaBitmap = Bitmap.createScaledBitmap(alphaBitmap, width, height, true);
	         alphaBitmap.setHasAlpha(true);
	         previewImage.setImageBitmap(alphaBitmap);
	      } else if (evaluatedBitmap != null) {
	         alphaBitmap = Bitmap.createScaledBitmap(evaluatedBitmap, width, height, true);
	         alphaBitmap.setHasAlpha(true);
	         previewImage.setImageBitmap(alphaBitmap);
	      }
	      RelativeLayout.LayoutParams params =
	         (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
			// The view and its parent frame both take the exact bitmap size, so a touch at view
			// coordinates (x, y) corresponds to pixel (x, y) in setEvaluateColor.
			params.height = scaledBitmap.getHeight();
			params.width =  scaledBitmap.getWidth();

	      previewImage.setLayoutParams(params);
	      previewImage.bringToFront();
	      previewImage.invalidate();
	      // Raises the frame, its ancestors and the preview to the front of their parents' z-order
	      // and requests layout so the new sizes take effect.
	      RelativeLayout previewFrame =
	         (RelativeLayout) findViewById(R.id.edit_sign_preview_image).getParent();
	      RelativeLayout.LayoutParams previewFrameParams =
	         (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
			previewFrameParams.height = scaledBitmap.getHeight();
			previewFrameParams.width =  scaledBitmap.getWidth();

	      previewFrame.setLayoutParams(previewFrameParams);
	      previewFrame.bringToFront();
	      previewFrame.invalidate();
	      RelativeLayout ancestor = (RelativeLayout) previewFrame.getParent();
	      ancestor.bringToFront();
	      ancestor.invalidate();
	      ancestor = (RelativeLayout) ancestor.getParent();
	      ancestor.requestLayout();
	      ancestor.bringChildToFront((RelativeLayout) previewFrame.getParent());
	      ancestor.requestLayout();
	      ancestor.invalidate();
	      ((RelativeLayout) previewFrame.getParent()).bringChildToFront(previewFrame);
	      ((RelativeLayout) previewFrame.getParent()).requestLayout();
	      ((RelativeLayout) previewFrame.getParent()).invalidate();
	      previewFrame.bringChildToFront(previewImage);
	      previewFrame.requestLayout();
	      previewFrame.invalidate();
	      previewImage.bringToFront();
	      previewImage.invalidate();

	      return scaledBitmap.getWidth();
	}

	/**
	 * SeekBarを表示。bitmapの読み込み中にgone状態になっている。
	 */
	private void showSeekBar() {

		SeekBar seekBar = (SeekBar) findViewById(R.id.edit_sign_image_seekbar);
		seekBar.setOnSeekBarChangeListener(this);

		// The SeekBar stays gone until the first color pick, so the threshold cannot be changed
		// before there is a color to compare against.
		seekBar.setVisibility(View.VISIBLE);
	}

	/**
	 * プレビュー用イメージのタッチ位置の色を取得し、背景透過を開始する
	 *
	 * @param event タッチイベント
	 */
	private void setEvaluateColor(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// The matrix translation only feeds the debug log and a touchOffset that is replaced
		// below.
		Matrix matrix = previewImage.getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		float dx = values[Matrix.MTRANS_X];
		float dy = values[Matrix.MTRANS_Y];
		touchOffset = new Point((int) (x - dx), (int) (y - dy));

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".setEvaluateColor touch x : " + x + " touch y : " + y + " offset x : " + dx + " offset y : "
					+ dy);
			AppLog.debugLog(TAG, TAG + values[Matrix.MSCALE_X]);
		}

		Point touchPoint = new Point((int) x, (int) y);
		try {
			touchOffset = touchPoint;
			// The color comes from scaledBitmap at the raw view coordinates, which match only
			// because the view is sized to the bitmap; a touch outside it makes getPixel throw,
			// and the empty catch leaves the color and the preview unchanged.
			pickedColor = scaledBitmap.getPixel(touchPoint.x, touchPoint.y);
			refreshPreview();
			showSeekBar();
		} catch (Exception e) {
		}
	}

	/**
	 * 背景透過を実行
	 */
	private void refreshPreview() {
		// Always processes scaledBitmap, the preview-sized image.
		removeBackgroundAsync(scaledBitmap);
	}

	/**
	 * Intent内の画像ファイルのパスより画像を読み込む
	 */
	private void loadImage() {

		Uri image = getIntent().getData();
		Bitmap bitmap = null;
		// Only the first load, while scaledBitmap is still null, reads the file; later calls reuse
		// the bitmaps already in memory.
		if (scaledBitmap == null) {
			boolean fail = false;
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			ByteArrayOutputStream baos = null;
			if (image != null) {
				try {
					// The URI is resolved to a file path through the MediaStore DATA column, and
					// the file is copied into the app-private file cropped_image by a channel
					// transfer.
					String imagePath = ImageUtils.getColumnValue(this, image, MediaStore.Images.Media.DATA);

					FileOutputStream fos = null;
					FileChannel inChannel = null;
					FileChannel outChannel = null;
					try {
						File originFile = new File(imagePath);

						File copyFile = new File(getFileStreamPath("cropped_image").getPath());

						fis = new FileInputStream(originFile);
						fos = new FileOutputStream(copyFile);

						inChannel = fis.getChannel();
						outChannel = fos.getChannel();

						inChannel.transferTo(0, inChannel.size(), outChannel);

						// For a non-content URI whose file name ends in temp.png, the original is
						// deleted after copying, and then its parent directory, which File.delete
						// removes only when it is empty.
						if (!image.toString().startsWith("content") && originFile.getName().endsWith("temp.png")) {

							if (originFile.delete())
								if (originFile.getParentFile().delete()) {
									if (AppLog.isDebugLoggable()) {
										AppLog.debugLog(TAG, "delete ok");
									}
								}

						}
					} catch (Exception e) {
						AppLog.errorLogWithThrowable(TAG, "file error", e);
						fail = true;
					} finally {
						if (inChannel != null)
							try {
								inChannel.close();
							} catch (Exception e) {
							}
						if (outChannel != null)
							try {
								outChannel.close();
							} catch (Exception e) {
							}

						if (fis != null)
							try {
								fis.close();
							} catch (Exception e) {
							}

						if (fos != null)
							try {
								fos.close();
							} catch (Exception e1) {
							}
					}

					// コピー失敗時もコピー先ファイルの読み込みを試みる
					fis = null;
					try {
						fis = openFileInput("cropped_image");
						bis = new BufferedInputStream(fis);
						baos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						int readSize;

						// Reads the whole copy into memory in 1024-byte chunks before decoding it
						// as ARGB_8888.
						while ((readSize = bis.read(buf)) > 0) {
							baos.write(buf, 0, readSize);
						}
						// 保存されているファイルを読込み、Bitmapデータを生成(Start)
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options);

						// targetOptions sets only the aspect ratio, with its longer side mapped to
						// displaySize.x: {400,300} at 1080 gives 1080x810, and {300,400} gives
						// 810x1080. A missing extra throws here, which sets fail.
						targetSize = getIntent().getIntArrayExtra("targetOptions");
						int width;
						int height;

						if (targetSize[0] >= targetSize[1]) {
							width = displaySize.x;
							height = (int) (width * 1.0f / targetSize[0] * targetSize[1]);
						} else {
							height = displaySize.x;
							width = (int) (height * 1.0f / targetSize[1] * targetSize[0]);
						}
						scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
						RelativeLayout previewFrame = (RelativeLayout) findViewById(R.id.edit_sign_preview_image).getParent();
						RelativeLayout.LayoutParams previewFrameParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
						previewFrameParams.height = scaledBitmap.getHeight();
						previewFrameParams.width = scaledBitmap.getWidth();

						previewFrame.setLayoutParams(previewFrameParams);

					} catch (Exception e) {
						fail = true;
					} finally {
						if (fis != null)
							try {
								fis.close();
							} catch (Exception e) {
							}
						if (bis != null)
							try {
								bis.close();
							} catch (Exception e) {
							}
						if (baos != null)
							try {
								baos.close();
							} catch (Exception e) {
							}
					}
				} catch (Exception e) {
					AppLog.errorLogWithThrowable(TAG, "", e);
				}
			}
			// finish only schedules closing, so the lines below still run; their null checks keep
			// them from using a bitmap that was never created.
			if (fail || scaledBitmap == null) {
				finish();
			}
			if (scaledBitmap != null) {
				bitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, false);
			}

		} else {
			if (alphaBitmap != null)
				bitmap = alphaBitmap.copy(Bitmap.Config.ARGB_8888, false);
			else
				bitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}

		// The touch listener is attached only once a bitmap exists, so taps cannot sample an empty
		// preview; sourceBitmap is a mutable preview-size copy that evaluateBitmapAsync and
		// scaleImage read.
		if (bitmap != null && scaledBitmap != null) {
			previewImage.setImageBitmap(scaledBitmap);
			previewImage.setOnTouchListener(this);
			sourceBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrix = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrix);
		return metrix;
	}

	/**
	 * ソース選択画面を表示
	 */
	public void openImageSource(ImageConstants.PhotoSelectAction mode) {
		Intent intent = new Intent(this, SelectSignImageSourceActivity.class);

		// SINGLE_TOP reuses the picker when it is already at the top of the stack instead of
		// stacking a second one; mode tells it which action to start.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("mode", mode);
		startActivity(intent);
	}

	/**
	 * バージョン判定付きディスプレイサイズ取得。
	 *
	 * @param display ディスプレイ
	 * @param point サイズの格納先
	 */
	void getDisplaySize(Display display, Point point) {

		try {
			// getSize(Point) is looked up by reflection, and platforms without it fall back to
			// getWidth and getHeight; other reflection errors are logged and leave point as it
			// was, which is 0x0 for a new Point.
			Method getSizeMethod = Display.class.getMethod("getSize", Class.forName("android.graphics.Point"));
			getSizeMethod.invoke(display, point);
		} catch (NoSuchMethodException nme) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		} catch (ClassNotFoundException e) {
			AppLog.errorLogWithThrowable(TAG, "ClassNotFoundException", e);
		} catch (IllegalArgumentException e) {
			AppLog.errorLogWithThrowable(TAG, "IllegalArgumentException", e);
		} catch (IllegalAccessException e) {
			AppLog.errorLogWithThrowable(TAG, "IllegalAccessException", e);
		} catch (InvocationTargetException e) {
			AppLog.errorLogWithThrowable(TAG, "InvocationTargetException", e);
		}
	}

	/**
	 * 画像保存
	 */
	public synchronized boolean saveSignImage() {
		// synchronized together with the saving flag makes a second call return false; saving is
		// not reset in this method, so every later call also returns false.
		if (scaledBitmap == null)
			return false;
		if (saving) {
			return false;
		}
		saving = true;
		FileOutputStream fos = null;
		// The timestamp gives each save its own file name in the app's private storage.
		String filename = "imageSignPreview_" + System.currentTimeMillis();
		boolean result = false;
		try {
			fos = openFileOutput(filename, Context.MODE_PRIVATE);

			// Saves the transparency result when one exists, otherwise the plain preview image;
			// PNG keeps the alpha channel and ignores the quality value.
			if (alphaBitmap != null) {
				alphaBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} else {
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			result = true;
		} catch (Exception e) {
			// copy error
			AppLog.errorLogWithThrowable(TAG, "save error", e);
		} finally {

			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (result) {
			// Names form a comma-separated list: "" becomes "n1", then "n1,n2". SIGN_IMAGE_NEW is
			// written even when saving fails, as false.
			String curFileNames = prefs.getString("SIGN_IMAGE_NAMES", "");

			if ("".equals(curFileNames)) {
				curFileNames += filename;
			} else {
				curFileNames += "," + filename;
			}
			editor.putString("SIGN_IMAGE_NAMES", curFileNames);
			editor.putString("SIGN_IMAGE_NEW_NAME", filename);
		}
		editor.putBoolean("SIGN_IMAGE_NEW", result);
		editor.commit();
		return result;
	}

	/**
	 * OKボタンを所持したダイアログ
	 *
	 * @param id 表示する文字列のリソースID
	 */
	public void showErrorDialog(int id) {

		String message = getResources().getString(id);
		// doPopup
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		Utilities.setDialogFontSize(alertDialog);
	}

	@Override public void onClick(View v) {

		switch (v.getId()) {
		case R.id.imagesign_retry:
			// Retry opens the image source picker, but is ignored while a save is in progress.
			if (!saving) {
				openImageSource(ImageConstants.PhotoSelectAction.selectPhoto);
			}
			break;
		case R.id.image_edit_cancle:
			if (saving) {
				break;
			}
			finish();
			break;
		case R.id.image_edit_done:
			// Stored names are counted by splitting on commas, so "a,b" counts 2; with 20 or more
			// names an error dialog is shown and nothing is saved.
			String curFileNames = prefs.getString("SIGN_IMAGE_NAMES", "");

			if (!"".equals(curFileNames)) {
				String[] files = null;
				if (curFileNames.contains(",")) {
					files = curFileNames.split(",");
				} else {
					files = new String[] { curFileNames };
				}
				if (files.length > 19) {
					showErrorDialog(R.string.ID_SIGN_ERROR_FULL);
					return;
				}
			}

			// When the activity was started with a fromSign extra, pressing done before any tap on
			// the preview closes it without saving.
			if (getIntent().getParcelableExtra("fromSign") != null && !signConfirmed) {
				finish();
				break;
			}
			// The save result is not checked; the screen closes either way.
			saveSignImage();
			finish();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "onConfigurationChanged");
		}
		// Small screens turning landscape keep their current layout, with super called a second
		// time; every other case rescales for the new orientation.
		if (ImageUtils.isLargeScreen(this) == false && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			super.onConfigurationChanged(newConfig);
		} else {
			layoutForOrientation(newConfig.orientation);
		}
	}

	/**
	 * 設定内容読み取り、レイアウトをロード、イメージ読み込み
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "onCreate");
		}
		// The theme is set before setContentView so it applies to the inflated views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		}

		setContentView(R.layout.activity_edit_image_sign);
		// prefs must be ready before saveSignImage and getStatusBarHeight read it, and initViews
		// must run before loadImage, which needs previewImage and displaySize.
		prefs = getSharedPreferences("edit_sign", Activity.MODE_PRIVATE);
		initViews();
		loadImage();
	}

	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.edit_sign_image_seekbar:
			// Fires for both user and programmatic changes; each one sets threshold (0 to 100) and
			// requests a pass, which the processing guard drops while another pass is running.
			threshold = progress;
			refreshPreview();
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.edit_sign_image_seekbar:
			// Clears the flag so the final threshold is rendered even if a pass is still running,
			// then also builds evaluatedBitmap for later relayouts.
			processing = false;
			threshold = seekBar.getProgress();
			refreshPreview();
			evaluateBitmapAsync();
			break;
		}
	}

	@Override public boolean onTouch(View v, MotionEvent event) {
		// Only single-pointer events on the preview are consumed; every action in that gesture,
		// moves included, picks the color again at the current point.
		if (event.getPointerCount() != 1 || v.getId() != R.id.edit_sign_preview_image) {
			return false;
		}

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "seEvaluateColor");
		}

		RelativeLayout alphaSetting = (RelativeLayout) findViewById(R.id.edit_sign_image_set_alpha);
		alphaSetting.setVisibility(View.VISIBLE);

		SeekBar seekBar = (SeekBar) findViewById(R.id.edit_sign_image_seekbar);
		// If the bar was elsewhere, this fires onProgressChanged, which resets threshold to 50 and
		// starts a pass before the new color is picked.
		seekBar.setProgress(50);

		TextView guide = (TextView) findViewById(R.id.edit_sign_image_guide);
		guide.setText(this.getResources().getString(R.string.ID_SIGN_IMAGE_GUIDE_SLIDER));
		// Marks that the user has tapped the preview; onClick checks this for fromSign launches.
		signConfirmed = true;
		setEvaluateColor(event);

		return true;
	}

	@Override public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus) {
			// On gaining focus, large screens follow the sensor only when auto-rotate is enabled,
			// other screens are locked to portrait, and the layout is then recomputed for the
			// current orientation.
			boolean autoRotate = Utilities.isAutoRotateEnabled(getOIShareApplication());
			if (ImageUtils.isLargeScreen(this)) {
				if (autoRotate) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			layoutForOrientation(getResources().getConfiguration().orientation);

		}

	}

	/** 値が min と max の間（両端を含まない）にあるか */
	private boolean isBetween(int value, int min, int max) {
		// Both bounds are exclusive: with min 150 and max 250, the values 150 and 250 fail and 151
		// passes.
		return (min < value && value < max) ? true : false;
	}

	/** in が他の二つの値より大きいか */
	private boolean isMaxChannel(int in, int g, int b) {
		// The comparison is strict, so a tie such as 120 against 120 returns false, and in the
		// color test such pixels fall through to the last branch.
		return ((in > g) && (in > b)) ? true : false;
	}

	/**
	 * Starts false and is set by the first tap on the preview.
	 */
	private boolean signConfirmed = false;
}
