/*
 * Shared base for the photo-edit screens that run as tabs under MainTabActivity. It loads a
 * downsampled, rotated copy of the target image, caches it as a private PNG, and applies the
 * tone-control and color-creator native adjustments. It shows the result in an EditImageView, with
 * an optional frame overlay. It sizes the preview area as the display size minus the stored bar
 * heights, and saves per-orientation sizes, pivots and scales in the "SelectFilterActivityPref"
 * preferences. After a rotation, scheduleLayoutUpdate and scheduleOrientationCheck use those saved
 * values to move the sign overlay views. onCreate must run first, because it sets up prefs,
 * handler, editService and the views that every other method uses.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.base.BaseActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;
import jp.garvefen.oipalette.view.ToastUtil;
import jp.garvefen.olynativelib.jpegcolorcreator.ColorCreatorWrapper;
import jp.garvefen.olynativelib.jpegtonecontrol.JpgToneControlWrapper;

/**
 * Subclasses supply the layout and the hook methods. Several methods cast getParent() to
 * MainTabActivity, so an instance must run as a child of that tab host.
 */
@SuppressLint("DefaultLocale")
public abstract class BaseEditActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = BaseEditActivity.class.getSimpleName();
    /**
     * Set in onCreate, and replaced by handleConfigChange only when it accepts a rotation.
     */
    protected Configuration configuration; // コンフィグ保存

    /**
     * Private preference store shared by all methods. It holds preview sizes, pivots,
     * per-orientation scales, bar heights and the sampled preview dimensions.
     */
    protected SharedPreferences prefs;
    /**
     * Created in onCreate on the main thread. It runs the delayed layout, sign and preview-ready
     * tasks.
     */
    protected Handler handler;

	protected EditImageView editImageView;
    protected RelativeLayout frameLayoutRoot;
    protected ImageView frameImageView;
	protected LinearLayout thumbnailLayout;

	/**
	 * Singleton controller. It supplies the target URI, the current filter file name, the
	 * adjustment values and the sign views.
	 */
	protected ArtFilterController editService;
    /**
     * handleConfigChange compares against this value and updates it only when it accepts a
     * configuration change.
     */
    protected int lastOrientation;

	protected Uri imageUri;
    protected int lastOffset = 0;
    /**
     * Flipped only by toggleOriginal. While it is true, a touch on the preview switches back to
     * the edited view.
     */
    protected boolean showOriginal = false;
    /**
     * Passed to each sign view's setLock, and decides whether setFrameVisibility shows or hides
     * sign frames.
     */
    protected boolean signsLocked = false;
    /**
     * Set by handleConfigChange. The second global layout listener acts only while this is true
     * and clears it before scheduling a layout update.
     */
    protected boolean layoutPending = false;
    /**
     * Incremented when scheduleLayoutUpdate posts its task and decremented when that task runs, so
     * it counts queued layout updates.
     */
    protected int pendingLayouts = 0;

    /**
     * Cached bar heights. Zero means not yet loaded, and several methods then read them from prefs
     * before using them.
     */
    protected int titleBarHeight = 0;
    protected int tabWidgetHeight = 0;

    /**
     * Set by calibrateLayout, restoreCalibratedLayout and the layout listener. onResume only calls
     * restoreLayout once this is true.
     */
    protected boolean calibrated = false;
    protected boolean resumed2 = false;
    protected boolean paused = false;
    protected boolean hasWindowFocus = true;
    /**
     * Static, so all instances share it. onWindowFocusChanged sets it from the system auto-rotate
     * setting, and handleConfigChange reads it.
     */
    protected static boolean autoRotate;

    /**
     * Created lazily by showProgress and set back to null by dismissProgress, so the next show
     * builds a new dialog.
     */
    protected ProgressDialog progressDialog;
    /**
     * Borrowed from the parent tab activity when first needed; may stay null until the parent has
     * built its menu.
     */
    protected Menu menu;
    protected ActionBar actionBar;


	public boolean isShowOriginal() {
        return showOriginal;
    }

	/**
	 * Rebuilds the edited preview. It recycles the old background bitmap and decodes either the
	 * initial preview or the current filter output file. It then applies tone and color
	 * adjustments to the pixels and hands the result to showPreview. Last, it shows or hides the
	 * frame overlay. Exceptions inside the try block are logged, not rethrown.
	 */
	protected void refreshPreviewImage() {
		// The background must be a BitmapDrawable for the cast below, and that cast runs before
		// the try block.
		Drawable background = editImageView.getBackground();
        if(background != null) {
            ((BitmapDrawable)background).getBitmap().recycle();
            if(AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "old bitmap recycle");
            }
        }
        System.gc();

        try {
			FileInputStream fin = null;
            String filterName = editService.getFilterName();

            Bitmap previewBitmap;
            // An empty filter name means no filter file is current, so loadPreviewBitmap supplies
            // the preview. Otherwise the name is a file in the app's private storage.
            if ("".equals(filterName)) {
                previewBitmap = loadPreviewBitmap(imageUri);
            } else {
				fin = new FileInputStream(getFileStreamPath(filterName));
                previewBitmap = BitmapFactory.decodeStream(fin);
            }
            // A failed decode returns here without calling showPreview.
            if (previewBitmap == null) { System.gc(); return; }

			int height = previewBitmap.getHeight();
            int width = previewBitmap.getWidth();
			// One int per pixel, so a 640x480 preview needs 307200 entries. A zero-area bitmap
			// returns without further work.
			int pixels[] = new int[width * height];
            if (pixels.length == 0) { return; }
            short toneControlHigh = editService.getToneControlHigh();
            short toneControlDark = editService.getToneControlDark();
			short toneControlMiddle = editService.getToneControlMiddle();

            int colorCreatorColor = editService.getColorCreatorColor();
            int colorCreatorVivid = editService.getColorCreatorVivid();

			boolean execToneControl = false;
			// Tone control runs only when at least one of the three values is nonzero, and its
			// boolean result records whether it applied.
			if(toneControlHigh != 0 || toneControlDark != 0 || toneControlMiddle != 0) {
				previewBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				execToneControl = applyToneControl(pixels, width, height, toneControlHigh, toneControlDark, toneControlMiddle);
			}
            boolean execColorCreator = false;
            // The color creator is skipped only when color is 0 and vivid is 4. Any other pair
            // runs it.
            if(colorCreatorColor != 0 || colorCreatorVivid != 4){
                // When tone control ran, the pixel array already holds its output, so the color
                // creator works on that and the two adjustments stack. Otherwise the pixels are
                // read fresh.
                if (!execToneControl) {
					previewBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				}
                execColorCreator = applyColorCreator(pixels, width, height, colorCreatorVivid, colorCreatorColor);
            }

            // When either native call reports success, the adjusted pixels are rebuilt into an
            // RGB_565 bitmap that replaces the decoded one.
            if (execToneControl || execColorCreator) {
                previewBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
                previewBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, width, height);
                System.gc();
            }else{
                // With no adjustment applied, the bitmap is cut to resize_width by resize_height
                // as stored by loadPreviewBitmap. Both keys default to 0, and createBitmap throws
                // IllegalArgumentException for a zero size; the catch below logs it.
                previewBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, prefs.getInt("resize_width", 0),prefs.getInt("resize_height", 0));
            }

            // The third argument is the image path with every slash and colon removed, giving a
            // single flat name. A false result shows an error toast and closes the activity.
            if(!editImageView.showPreview(previewBitmap, "", ImageUtils.getFilePathFromUri(this.getApplicationContext(), imageUri).replace("/", "").replace(":", ""))){
				ToastUtil.makeText(this.getApplicationContext(), R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO,Toast.LENGTH_LONG).show();
                finish();
				return;
			}
            //フレームの切り替え
			if (editService.getArtEffectNumber() == 1024) {
                if (frameLayoutRoot != null && frameImageView != null) {
                    try {
                        // The frame picture is read from the private file named FrameFileName.
                        fin = new FileInputStream(getFileStreamPath("FrameFileName"));
                        Bitmap frameBitmap = BitmapFactory.decodeStream(fin);
                        // If the frame file does not decode, the previous frame image stays in
                        // place but the layout is still made visible.
                        if (frameBitmap != null) {
                            frameImageView.setImageBitmap(frameBitmap);
                        }
                        frameLayoutRoot.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
			} else {
			    if(frameLayoutRoot != null && frameImageView != null) {
                    // Hiding the frame also recycles the bitmap behind the frame view's
                    // background, when one is set.
                    Drawable frameDrawable = frameImageView.getBackground();
                    if(frameDrawable != null) {
                        ((BitmapDrawable)frameDrawable).getBitmap().recycle();
                        if(AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "old bitmap recycle");
                        }
                    }
                    frameLayoutRoot.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
            // The log label reads postArtFilterPreview even though it is logged from this method.
            AppLog.errorLogWithThrowable(TAG, "postArtFilterPreview", e);
		}
        System.gc();
	}

    /**
     * Does nothing until the menu has been borrowed from the parent. If any tool is enabled, save
     * and compare are both shown. If only the cropper is enabled, save is shown and compare is
     * hidden. Otherwise both are hidden. The hasAnyToolEnabled check comes first, so it wins over
     * the cropper case.
     */
    protected void updateMenuItems(){
        if (menu == null) {
            return;
        }
        MenuItem saveItem = menu.findItem(R.id.common_actionbar_save);
        MenuItem compareItem = menu.findItem(R.id.common_actionbar_compare);
        if (editService.hasAnyToolEnabled()) {
            saveItem.setVisible(true);
            compareItem.setVisible(true);
        } else if(editService.isToolEnabled(R.string.ID_CROPPER)){
            saveItem.setVisible(true);
            compareItem.setVisible(false);
        } else {
            saveItem.setVisible(false);
            compareItem.setVisible(false);
        }
    }

    /**
     * Saves the current image scale under the key for the current orientation. It then calls the
     * matching helper, which derives and stores the scale for the other orientation. An undefined
     * orientation stores nothing.
     */
    protected void saveOrientationScale(){
        final int orientation = getResources().getConfiguration().orientation;
        final SharedPreferences.Editor editor = prefs.edit();
        final float scale = getImageScale();
        if ( orientation == Configuration.ORIENTATION_PORTRAIT ) {
            editor.putFloat("previewImagePortScale", scale);
            editor.commit();
            savePortPreviewScale(scale);
        } else if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            editor.putFloat("previewImageLandScale", scale);
            editor.commit();
            saveLandPreviewScale(scale);
        }
    }

    // 縦向きの倍率から横向き時の倍率を求めて保存する
    private void savePortPreviewScale(float thisScale) {
        // Builds the landscape screen by swapping the display axes and moving the navigation bar.
        // For example, 1080x1794 with 126 px bars gives 1920 wide and 954 high.
        Point scr = ImageUtils.getDisplaySize(this);
        int portNavBarSize = ImageUtils.getNavigationBarSize(this, Configuration.ORIENTATION_PORTRAIT);
        int landNavBarSize = ImageUtils.getNavigationBarSize(this, Configuration.ORIENTATION_LANDSCAPE);
        Point landScreen = new Point();
        landScreen.x = scr.y + landNavBarSize;
        landScreen.y = scr.x - portNavBarSize;

        // Available preview height uses the same deduction as updatePreviewLayout: tab content,
        // tab widget, title bar, status bar and a 3 px gap.
        int contentHeight = prefs.getInt("tabContentsHeight", 0);
        if(titleBarHeight == 0) { titleBarHeight = prefs.getInt("titleBarHeight", 0); }
        if(tabWidgetHeight == 0) { tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0); }

        Point landPreviewArea = new Point();
        landPreviewArea.x = landScreen.x;
        landPreviewArea.y = landScreen.y - contentHeight - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3/*GAP*/;/*Margin*/

        Point previewSizePort = new Point();
        // The defaults of 1 apply when savePortLayout has not yet stored the portrait preview
        // size.
        previewSizePort.x = prefs.getInt("portPreviewWidth", 1);
        previewSizePort.y = prefs.getInt("portPreviewHeight", 1);

        Point calcPreviewSizePort = calcPreviewSize(previewSizePort);

        // Scales by the ratio of fitted widths. With previewAspect 1.5, a 1920x700 area fits to
        // 1050 wide and a 1080x1200 area fits to 1080. The ratio is 0.972, so a portrait scale of
        // 2.0 becomes 1.944.
        float previewHorizontalResizeRatio = (float)calcPreviewSize(landPreviewArea).x / calcPreviewSizePort.x ;
        float changedScale = previewHorizontalResizeRatio * thisScale;

        final SharedPreferences.Editor editor = prefs.edit();
        // Only the landscape key is written here; saveOrientationScale has already written the
        // portrait key.
        editor.putFloat("previewImageLandScale", changedScale);
        editor.commit();

    }

    // 横向きの倍率から縦向き時の倍率を求めて保存する
    private void saveLandPreviewScale(float thisScale) {

        // portScreen uses the same swap formula as landScreen in savePortPreviewScale, applied to
        // the display size as currently reported.
        Point scr = ImageUtils.getDisplaySize(this);
        int portNavBarSize = ImageUtils.getNavigationBarSize(this, Configuration.ORIENTATION_PORTRAIT);
        int landNavBarSize = ImageUtils.getNavigationBarSize(this, Configuration.ORIENTATION_LANDSCAPE);
        Point portScreen = new Point();
        portScreen.x = scr.y + landNavBarSize;
        portScreen.y = scr.x - portNavBarSize;

        int contentHeight = prefs.getInt("tabContentsHeight", 0);
        if(titleBarHeight == 0) { titleBarHeight = prefs.getInt("titleBarHeight", 0); }
        if(tabWidgetHeight == 0) { tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0); }

        Point portPreviewArea = new Point();
        portPreviewArea.x = portScreen.x;
        portPreviewArea.y = portScreen.y - contentHeight - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3/*GAP*/;/*Margin*/

        Point previewSizeLand = new Point();
        previewSizeLand.x = prefs.getInt("landPreviewWidth", 1);
        previewSizeLand.y = prefs.getInt("landPreviewHeight", 1);

        // Here the ratio is fitted portrait width over fitted landscape width, the inverse of the
        // portrait-to-landscape case.
        Point previewSizePort = calcPreviewSize(portPreviewArea);
        Point calcPreviewSizeLand = calcPreviewSize(previewSizeLand);

        float previewHorizontalResizeRatio = (float)previewSizePort.x / calcPreviewSizeLand.x ;
        float changedScale = previewHorizontalResizeRatio * thisScale;

        final SharedPreferences.Editor editor = prefs.edit();
        // Also stores previewFrameHeight and dispWidth, which savePortLayout reads for the
        // portrait pivot and width.
        editor.putInt("previewFrameHeight", portPreviewArea.y);
        editor.putInt("dispWidth", portPreviewArea.x);
        editor.putFloat("previewImagePortScale", changedScale);
        editor.commit();

    }

	/**
	 * Returns the MSCALE_X entry of the view's image matrix. If the matrix holds a rotation, this
	 * entry is scale times cosine rather than the pure scale.
	 */
	protected float getImageScale() {
		Matrix matrix = editImageView.getImageMatrix();
		float values[] = new float[9];
		matrix.getValues(values);

		return values[Matrix.MSCALE_X];
	}

	/**
	 * Fits a box with the preview's aspect ratio (width over height, default 1) inside scr,
	 * keeping the limiting side. For example, aspect 1.5 in 1080x1200 gives 1080x720, and in
	 * 1920x700 it gives 1050x700.
	 */
	private Point calcPreviewSize(Point scr) {
		float previewAspect = prefs.getFloat("previewAspect", 1);
		float currentAspect = (float)scr.x / (float)scr.y;

		Point size = new Point();
		if (previewAspect >= currentAspect) {
			size.x = scr.x;
			size.y = Math.round(size.x / previewAspect);
		} else {
			size.y = scr.y;
			size.x = Math.round(size.y * previewAspect);
		}

		return size;
	}

    /**
     * Measures the status bar once, as the top of the visible window frame, and caches it in
     * prefs. Once hasStatusHeight is stored, the saved value is returned without measuring again,
     * in either orientation.
     */
    protected int getStatusBarHeight() {
    	if ( prefs.getBoolean("hasStatusHeight", false) )
    		return prefs.getInt("statusHeight", 0);
    	
    	Rect rect= new Rect();
    	getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    	int statusHeight = rect.top;
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("statusHeight", statusHeight);
    	editor.putBoolean("hasStatusHeight", true);
    	editor.commit();
    	
    	return statusHeight;
    }

	/**
	 * Records the landscape preview height from its layout params and the display width, and puts
	 * the pivots at half of each: 1920x700 gives a pivot of (960, 350). Clearing
	 * isFirstOrientationLand means restoreLayout and scheduleLayoutUpdate save this only once.
	 */
	protected void saveLandLayout(){
        AppLog.logIfDebug(TAG, "LandLayoutSaving....");

        Point scr = ImageUtils.getDisplaySize(this);
        final SharedPreferences.Editor editor = prefs.edit();

		LinearLayout.LayoutParams lpPreview = (LinearLayout.LayoutParams) ((FrameLayout)findViewById(R.id.preview)).getLayoutParams();

        int previewSizeY = lpPreview.height;
        int previewSizeX = scr.x;
        if (previewSizeX == lpPreview.width) {
            previewSizeX = lpPreview.width;
        }
        editor.putInt("landPreviewHeight", previewSizeY);
        editor.putInt("landPreviewWidth", previewSizeX);
        editor.putInt("landPreviewPivotX", previewSizeX / 2);
        editor.putInt("landPreviewPivotY", previewSizeY / 2);
        editor.putBoolean("isFirstOrientationLand", false);
        editor.commit();
	}

	/**
	 * Width comes from dispWidth, written by calibrateLayout or saveLandPreviewScale, and falls
	 * back to the current display width.
	 */
	protected void savePortLayout(){
        AppLog.logIfDebug(TAG, "PortLayoutSaving....");

		final SharedPreferences.Editor editor = prefs.edit();

		Point scr = ImageUtils.getDisplaySize(this);
		LinearLayout.LayoutParams lpPreview = (LinearLayout.LayoutParams) ((FrameLayout)findViewById(R.id.preview)).getLayoutParams();
        int dispWidth = prefs.getInt("dispWidth", scr.x);

        editor.putInt("portPreviewHeight", lpPreview.height);
        editor.putInt("portPreviewWidth", dispWidth);
        editor.putInt("portPreviewPivotX", dispWidth / 2);
        // The portrait pivot Y uses the stored previewFrameHeight, not lpPreview.height. If that
        // key is missing the pivot is 0, and repositionSigns then moves nothing.
        int previewHeight = prefs.getInt("previewFrameHeight", 0);
        editor.putInt("portPreviewPivotY", previewHeight / 2);
        editor.putBoolean("isFirstOrientationPort", false);
        editor.commit();

	}

    /**
     * Empty default so subclasses only override it when they handle clicks.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Gives the preview frame the full display width and whatever height remains after the bars
     * and gap. For example, 1794 - 500 content - 150 tabs - 0 title - 63 status - 3 gives 1078.
     */
    protected void updatePreviewLayout(){
        //レイアウト情報の取得
        LinearLayout lay_body = (LinearLayout)findViewById(R.id.body);
        RelativeLayout.LayoutParams lpBody = (RelativeLayout.LayoutParams)lay_body.getLayoutParams();
        FrameLayout lay_preview = (FrameLayout)findViewById(R.id.preview);
        LinearLayout.LayoutParams lpPreview = (LinearLayout.LayoutParams)lay_preview.getLayoutParams();
        FrameLayout lay_content = (FrameLayout)findViewById(R.id.content);
        LinearLayout.LayoutParams lpContent = (LinearLayout.LayoutParams)lay_content.getLayoutParams();

        FrameLayout.LayoutParams lpThumbnail =  (FrameLayout.LayoutParams) thumbnailLayout.getLayoutParams();

        if(titleBarHeight == 0) { titleBarHeight = prefs.getInt("titleBarHeight", 0); }
        if(tabWidgetHeight == 0) { tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0); }

        Point scr = ImageUtils.getDisplaySize(this);
        //PreviewLayoutの更新
        lpPreview.height = scr.y - lpContent.height - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3/*GAP*/;/*Margin*/
        lpPreview.width = scr.x;
        lpPreview.topMargin = 0;

        //レイアウト設定
        lay_preview.setLayoutParams(lpPreview);
        // The content, thumbnail and body params are reapplied unchanged; each setLayoutParams
        // call requests a new layout pass.
        lay_content.setLayoutParams(lpContent);
        thumbnailLayout.setLayoutParams(lpThumbnail);
        lay_body.setLayoutParams(lpBody);
    }

    /**
     * Accepts the new configuration when auto-rotate is on or the last orientation was landscape.
     * It records the orientation and sets layoutPending so the global layout listener schedules a
     * layout update. Otherwise it locks the activity to portrait.
     */
    protected void handleConfigChange(Configuration newConfig){

        int orientation = newConfig.orientation;

        if(AppLog.isDebugLoggable()){
            AppLog.logIfDebug(TAG, "old:" + lastOrientation + " new:" + orientation + "  isAutoRotate=" + autoRotate);
        }
        // With auto-rotate off and landscape last, one change is accepted and lastOrientation
        // becomes the new value. After that, changes lock to portrait.
        if(autoRotate || lastOrientation == Configuration.ORIENTATION_LANDSCAPE){
            super.onConfigurationChanged(newConfig);
            layoutPending = true;
            if(AppLog.isDebugLoggable()){
                AppLog.logIfDebug(TAG, "onConfigurationChanged");
            }
            configuration = newConfig;
            lastOrientation = orientation;
        }else{
            //自動回転がオフの場合は縦向きに固定する
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * onPause calls this to detach the sign views; onResume adds them back from editService
     * through addSignViews.
     */
    protected void removeSignViews() {
        FrameLayout layout = (FrameLayout)findViewById(R.id.preview_sign);
        for(SignActionImageView view : editService.getSignActionViews()) {
            layout.removeView(view);
        }
        layout.removeAllViews();
    }

    /**
     * Applies the lock state and frame visibility before attaching each sign. If adding one view
     * fails, for example with IllegalStateException because it still has a parent, the error is
     * logged and the loop continues with the rest.
     */
    protected void addSignViews() {
        FrameLayout layout = (FrameLayout)findViewById(R.id.preview_sign);
        for(SignActionImageView view : editService.getSignActionViews()) {
            try {
                view.setLock(signsLocked);
                setFrameVisibility(view);
                layout.addView(view);
            } catch (Exception e) {
                AppLog.errorLog(TAG, e.getMessage());
            }
        }
    }

    /**
     * With no sign views there is nothing to move. Otherwise repositioning runs 10 ms later on the
     * handler, after the new layout values have been saved.
     */
    protected void scheduleOrientationCheck() {
        if(editService.getSignActionViewCount() <= 0) {
            return;
        }
        // 10ミリ秒待ってからサインの位置を表示向きに合わせる
        handler.postDelayed(new Runnable() {
            @Override
            public void run() { processRepositionSignsByOrientation(); }

        }, 10);
    }

    /**
     * Reads the orientation when the delayed task runs, not when it was posted, and tells
     * repositionSigns whether it is landscape.
     */
    private void processRepositionSignsByOrientation(){
        //切り替え後の表示向き
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = false;
        if(orientation == getResources().getConfiguration().orientation) {
            switch (orientation) {
                // No break here is deliberate: landscape sets isLandscape to true and then falls
                // through into the same repositionSigns call as portrait. Any other orientation
                // value does nothing.
                case Configuration.ORIENTATION_LANDSCAPE:
                    isLandscape = true;
                case Configuration.ORIENTATION_PORTRAIT:
                    repositionSigns(isLandscape);
                    break;
            }
        }
    }

    /**
     * Keeps each sign's place relative to the preview pivot across a rotation. The offset from the
     * old pivot keeps its angle, its length is scaled by currentScale/preScale, and it is
     * reapplied around the new pivot. The current scale is also stored for the orientation now
     * shown.
     */
    private synchronized void repositionSigns(boolean isLandscape) {
        Point newCenter = new Point();
        Point oldCenter = new Point();
        float currentScale = getImageScale();
        float preScale;
        if(isLandscape) {
            newCenter.x = prefs.getInt("landPreviewPivotX", 0);
            newCenter.y = prefs.getInt("landPreviewPivotY", 0);
            oldCenter.x = prefs.getInt("portPreviewPivotX", 0);
            oldCenter.y = prefs.getInt("portPreviewPivotY", 0);
            // Entering landscape stores the current scale as the landscape scale, then uses the
            // saved portrait scale as preScale.
            preScale = prefs.getFloat("previewImageLandScale", 0.f);
            if(preScale == 0.f || preScale != currentScale){
                prefs.edit().putFloat("previewImageLandScale", currentScale).commit();
            }
            preScale = prefs.getFloat("previewImagePortScale", 0.f);
        } else {
            newCenter.x = prefs.getInt("portPreviewPivotX", 0);
            newCenter.y = prefs.getInt("portPreviewPivotY", 0);
            oldCenter.x = prefs.getInt("landPreviewPivotX", 0);
            oldCenter.y = prefs.getInt("landPreviewPivotY", 0);
            // Entering portrait uses the saved landscape scale as preScale, then stores the
            // current scale as the portrait scale.
            preScale = prefs.getFloat("previewImageLandScale", 0.f);
            if(prefs.getFloat("previewImagePortScale", 0.f) != currentScale){
                prefs.edit().putFloat("previewImagePortScale", currentScale).commit();
            }
        }
        // A zero pivot or scale means the layout or scale was never saved for one orientation, so
        // nothing is moved. Only newCenter is checked, not oldCenter.
        if (newCenter.x == 0 || newCenter.y == 0 || preScale == 0.f || currentScale == 0.f) {
            AppLog.logIfDebug(TAG, "checkSignImagePosition error");
        }else {
            for(SignActionImageView signView : editService.getSignActionViews()) {
                PointF pre = new PointF(signView.getBitmapCenterX(), signView.getBitmapCenterY());
                // For example, old pivot (540,600) and sign at (640,600) give distance 100 at
                // angle 0. With new pivot (960,350) and ratio 2, the sign goes to (1160,350), a
                // shift of (520,-250).
                float distance = distance(pre.x, pre.y, oldCenter.x, oldCenter.y);
                double angle = Math.atan2(pre.y - oldCenter.y, pre.x - oldCenter.x);
                float scaleRatio = currentScale / preScale;
                PointF post = new PointF((float) (newCenter.x + (distance * scaleRatio) * Math.cos(angle)), (float) (newCenter.y + (distance * scaleRatio) * Math.sin(angle)));

                float diffX = post.x - pre.x;
                float diffY = post.y - pre.y;

                // For a new sign, the new flag is cleared and the sign is moved and scaled only
                // when its isPortToLandNewAdd flag differs from isLandscape.
                if (signView.isNewSign()) {
                    signView.setNewSign(false);
                    if (signView.isPortToLandNewAdd() != isLandscape) {
                        signView.translateBy(diffX, diffY);
                        signView.scaleBy(scaleRatio, true);
                    }
                } else {
                    signView.translateBy(diffX, diffY);
                    // A set scaleOnChangePreview flag skips one scaling step and is cleared; the
                    // translation still applies.
                    if (signView.isScaleOnChangePreview()) {
                        signView.setScaleOnChangePreview(false);
                    } else {
                        signView.scaleBy(scaleRatio, true);
                    }
                }
                // Records the orientation of this pass on every sign, which the next pass compares
                // for new signs.
                signView.setPortToLandNewAdd(isLandscape);
            }
        }
    }

    /**
     * Euclidean distance between two points; (3,4) and (0,0) give 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Same recycle-and-show sequence as refreshPreviewImage, but always shows the unadjusted
     * preview from loadPreviewBitmap and leaves the frame overlay alone.
     */
    protected void refreshPreview() {
        Drawable drawable = editImageView.getBackground();
        if(drawable != null) {
            ((BitmapDrawable)drawable).getBitmap().recycle();
            if(AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "old bitmap recycle");
            }
        }
        System.gc();

        try {
            Bitmap bitmap = loadPreviewBitmap(imageUri);
            if(!editImageView.showPreview(bitmap, "", ImageUtils.getFilePathFromUri(this.getApplicationContext(), imageUri).replace("/", "").replace(":", ""))){
                ToastUtil.makeText(this.getApplicationContext(), R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch(Exception e) {
            AppLog.errorLogWithThrowable(TAG, "postArtFilterPreview", e);
        }
        System.gc();
    }

    /**
     * Returns the preview bitmap. The first time, it decodes a sampled copy from the content URI,
     * rotates it, stores its size and caches it as the previewInitImage PNG. Once editService
     * reports the image as changed, it decodes that cached file instead.
     */
    public Bitmap loadPreviewBitmap(Uri imageUri) {
        try {
            Bitmap sampledBitmap = null;
            if(AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "get preview bitmap");
            }
            if (!editService.isImageChanged()) {
                InputStream stream = getContentResolver().openInputStream(imageUri);
                BitmapFactory.Options option = new BitmapFactory.Options();
                // A bounds-only decode reads the dimensions without allocating pixels. The stream
                // is then reopened because the first pass has consumed it.
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, option);
                stream.close();
                int rotate = prefs.getInt("Orientation", 0);
                int widthBitmap = 640;
                int heightBitmap = 640;
                // Each quotient gets +1, so 4000x3000 gives 7 and 5, and 7 is requested. An image
                // exactly 640 wide still gets 2.
                final int widthScale = (option.outWidth / widthBitmap) + 1;
                final int heightScale = (option.outHeight / heightBitmap) + 1;
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(TAG, "scale width:" + widthScale + " height:" + heightScale);
                }
                int scale = Math.max(widthScale, heightScale);
                // Keeps the factor at least 1. If the bounds decode failed, outWidth is -1, which
                // also produces 1.
                scale = scale <= 1 ? 1 : scale;
                BitmapFactory.Options sampleOption = new BitmapFactory.Options();
                // The chosen sampling factor is stored under keyPreviewSampling.
                prefs.edit().putInt("keyPreviewSampling", scale).commit();
                sampleOption.inSampleSize = scale;
                sampleOption.inPurgeable = true;
                sampleOption.inPreferredConfig = Bitmap.Config.RGB_565;
                sampleOption.inJustDecodeBounds = false;
                stream = getContentResolver().openInputStream(imageUri);
                final Bitmap bitmap = BitmapFactory.decodeStream(stream, null, sampleOption);
                stream.close();
                if (bitmap == null) {
                    return null;
                }
            	SharedPreferences.Editor editor = prefs.edit();

				final Matrix matrix = new Matrix();
                // The stored Orientation value is used as degrees for the rotation. Width, height
                // and previewAspect are stored after rotating, so a 90 degree turn swaps them.
                matrix.postRotate(rotate);
				sampledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        		editor.putInt("resize_width", sampledBitmap.getWidth());
            	editor.putInt("resize_height", sampledBitmap.getHeight());
            	editor.putFloat("previewAspect", (float) sampledBitmap.getWidth() / sampledBitmap.getHeight());
                editor.commit();
                if(AppLog.isDebugLoggable()){
                    AppLog.debugLog(TAG, TAG + "resized width: " + sampledBitmap.getWidth() + "resized height : " + sampledBitmap.getHeight());
                }

                FileOutputStream outputStream = null;
                try {
					// After this write the filter name points at the cached file and the image is
					// marked changed, so the next call takes the file branch at the end. If the
					// file cannot be opened, both stay unchanged and the bitmap is still returned.
					outputStream = new FileOutputStream(getFileStreamPath("previewInitImage"));
                    sampledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					editService.setFilterName("previewInitImage");
					editService.setImageChanged(true);
                } catch (FileNotFoundException e) {
                    AppLog.errorLogWithThrowable(TAG, "previewInitImage", e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            AppLog.errorLogWithThrowable(TAG, "previewInitImage", e);
                        }
                    }
                }
                return sampledBitmap;
            }
            // Decodes the cached PNG; the result is null if the file does not decode.
            return BitmapFactory.decodeStream(new FileInputStream(getFileStreamPath("previewInitImage")));
        } catch (FileNotFoundException e) {
			AppLog.errorLogWithThrowable(TAG, "FileNotFoundException", e);
            ToastUtil.makeText(this.getApplicationContext(), R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO, Toast.LENGTH_LONG).show();
			finish();
			return null;
		} catch (IOException e) {
			AppLog.errorLogWithThrowable(TAG, "IOException", e);
            ToastUtil.makeText(this.getApplicationContext(), R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO, Toast.LENGTH_LONG).show();
			finish();
			return null;
		}
	}

    /**
     * Native tone control rewrites the pixel array in place. Its boolean result is what
     * refreshPreviewImage uses to decide whether to rebuild the bitmap.
     */
    protected boolean applyToneControl(int[] pixels, int w, int h, short high, short dark, short middle) {
        return new JpgToneControlWrapper().ApplyToneControl(pixels, w, h, high, dark, middle);
    }

    /**
     * Native color creator, also working in place on the pixel array. Note the argument order is
     * vivid before color.
     */
    protected boolean applyColorCreator(int[] pixels, int w, int h, int vivid, int color) {
        return new ColorCreatorWrapper().ApplyColorCreator(pixels, w, h, vivid, color);
    }

    /**
     * Does nothing until the menu exists. It swaps the compare icon and flips showOriginal. While
     * the original is shown, the parent's tabs are not clickable and its hide layout is visible.
     * onFilterToggled runs after either change.
     */
    protected void toggleOriginal() {
        if (menu == null) { return; }
        MenuItem compareItem = menu.findItem(R.id.common_actionbar_compare);
        MainTabActivity parent = (MainTabActivity) getParent();
        if (showOriginal) {
            compareItem.setIcon(R.drawable.co_03_original);
            showOriginal = false;
            parent.setTabsClickable(true);
            parent.setHideLayoutVisible(false);
        } else {
            compareItem.setIcon(R.drawable.co_03_original_selected);
            showOriginal = true;
            parent.setTabsClickable(false);
            parent.setHideLayoutVisible(true);
        }

        onFilterToggled();
    }

    /**
     * Only sign views whose drawable is a LayerDrawable are changed: their frame is hidden when
     * signs are locked and shown otherwise. Other drawables are left untouched.
     */
    public void setFrameVisibility(SignActionImageView signActionImageView) {
        if(signActionImageView == null) return;
        if (signsLocked) {
            if(signActionImageView.getDrawable() instanceof LayerDrawable) {
                if(AppLog.isDebugLoggable()){
                    AppLog.debugLog(TAG, TAG + ".setPreviewFrameVisibility()  : INVISIBLE");
                }
                signActionImageView.setFrameVisible(false);
            }
        } else {
            if(signActionImageView.getDrawable() instanceof LayerDrawable){
                if(AppLog.isDebugLoggable()){
                    AppLog.debugLog(TAG, TAG + ".setPreviewFrameVisibility()  : VISIBLE");
                }
                signActionImageView.setFrameVisible(true);
            }
        }
    }



    /**
     * Asks the parent tab activity to clear its filter selection.
     */
    protected void notifyTabParent() {
    	((MainTabActivity)getParent()).clearFilterSelection();
    }
    
    /**
     * Borrows the menu and action bar from the parent if they are not set yet. The reset item and
     * the parent's edit flag both follow enable, then save and compare are recomputed. If the
     * parent has no menu yet, nothing changes.
     */
    protected void updateResetItem(boolean enable) {
        if (menu == null) { menu = ((MainTabActivity)getParent()).getMenu(); }
        if (actionBar == null) { actionBar = ((MainTabActivity)getParent()).getCustomActionBar(); }

    	if (menu != null) {
            MenuItem resetItem = menu.findItem(R.id.common_actionbar_reset);
    		MainTabActivity parent = (MainTabActivity)getParent();
            if (enable) {
                resetItem.setVisible(true);
                parent.setEditFlagVisible(true);
            } else {
            	resetItem.setVisible(false);
                parent.setEditFlagVisible(false);
            }
            updateMenuItems();
    	}
    }
    
    /**
     * Returns early when the dialog is already showing, so the message is not updated then. The
     * dialog is a non-cancelable spinner with no title, using the dark Holo theme from Honeycomb
     * on. Its font size is adjusted only after show.
     */
    public void showProgress(int messageID) {
        if(AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "strat progress");
        }
        System.gc();
        if(progressDialog != null && progressDialog.isShowing()) { return; }
        if(progressDialog == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                progressDialog = new ProgressDialog(this);
            } else {
                progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
            }
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        progressDialog.setMessage(getResources().getText(messageID));
        progressDialog.show();
        Utilities.setDialogFontSize(progressDialog);
    }

    /**
     * Clears the reference after dismissing, so the next showProgress builds a fresh dialog.
     */
    public void dismissProgress() {
        if(AppLog.isDebugLoggable()) {
        	AppLog.debugLog(TAG, "end progress");
        }
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Applies the stored content height and sets the thumbnail row to the same height. It takes
     * the tab widget height from prefs, or from the parent when none is stored, and saves it. It
     * then sizes the preview from the display minus the bars. IS_CALIBRATED is committed with the
     * rest, so the next onCreate calls restoreCalibratedLayout.
     */
    public void calibrateLayout() {
        Point scr = ImageUtils.getDisplaySize(this);
        int contentHeight = prefs.getInt("tabContentsHeight", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IS_CALIBRATED", true);
        FrameLayout lay_content = (FrameLayout)findViewById(R.id.content);
        LinearLayout.LayoutParams lpContent = (LinearLayout.LayoutParams)lay_content.getLayoutParams();
        lpContent.height = contentHeight;
        lay_content.setLayoutParams(lpContent);
        FrameLayout.LayoutParams lpThumbnail =  (FrameLayout.LayoutParams) thumbnailLayout.getLayoutParams();

        tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0);
        if(tabWidgetHeight == 0) {
            tabWidgetHeight = ((MainTabActivity)getParent()).getTabWidgetHeight();
        }
        editor.putInt("tabWidgetHeight", tabWidgetHeight);
        AppLog.logIfDebug(TAG, "tabWidgetHeight:" + tabWidgetHeight);
        lpThumbnail.height = lpContent.height;
        thumbnailLayout.setLayoutParams(lpThumbnail);

        // The title bar height is only read from prefs here, so it is 0 when that key was never
        // stored.
        titleBarHeight = prefs.getInt("titleBarHeight", 0);

        FrameLayout lay_preview = (FrameLayout)findViewById(R.id.preview);
        LinearLayout.LayoutParams lpPreview = (LinearLayout.LayoutParams)lay_preview.getLayoutParams();
        lpPreview.height = scr.y - lpContent.height - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3/*GAP*/;/*Margin*/
        lay_preview.setLayoutParams(lpPreview);

        // 縦向き時のみプレビューの高さと画面幅を保存する
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || !ImageUtils.isLargeScreen(this) && scr.x < scr.y) {
            editor.putInt("previewFrameHeight", lpPreview.height);
            editor.putInt("dispWidth", scr.x);
        }

        LinearLayout lay_body = (LinearLayout)findViewById(R.id.body);
        lay_body.setVisibility(View.VISIBLE);
        editor.commit();
        if(!calibrated) {
            calibrated = true;
        }
    }

    /**
     * Reapplies the stored content and thumbnail heights without measuring. The thumbnail height
     * is kept as a float and truncated to int. When the parent reports a nonzero tab widget height
     * that differs from the cached one, the reported height wins and is saved.
     */
    public void restoreCalibratedLayout() {
        Point scr = ImageUtils.getDisplaySize(this);
        FrameLayout lay_content = (FrameLayout)findViewById(R.id.content);
        LinearLayout.LayoutParams lpContent = (LinearLayout.LayoutParams)lay_content.getLayoutParams();
        lpContent.height = prefs.getInt("tabContentsHeight", 0);
        lay_content.setLayoutParams(lpContent);
        FrameLayout.LayoutParams lpThumbnail =  (FrameLayout.LayoutParams) thumbnailLayout.getLayoutParams();
        lpThumbnail.height = (int) prefs.getFloat("thumbnailRootHeight", 0);
        thumbnailLayout.setLayoutParams(lpThumbnail);

        if(titleBarHeight == 0) { titleBarHeight = prefs.getInt("titleBarHeight", 0); }
        if(tabWidgetHeight == 0) { tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0); }

        int measuredTabWidgetHeight = ((MainTabActivity)getParent()).getTabWidgetHeight();
        if(tabWidgetHeight != measuredTabWidgetHeight && measuredTabWidgetHeight != 0){
            tabWidgetHeight = measuredTabWidgetHeight;
            prefs.edit().putInt("tabWidgetHeight", tabWidgetHeight).commit();//フェイルセーフ保存
        }

        FrameLayout lay_preview = (FrameLayout)findViewById(R.id.preview);
        LinearLayout.LayoutParams lpPreview = (LinearLayout.LayoutParams)lay_preview.getLayoutParams();
        lpPreview.height = scr.y - lpContent.height - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3/*GAP*/;/*Margin*/
        lay_preview.setLayoutParams(lpPreview);

        LinearLayout lay_body = (LinearLayout)findViewById(R.id.body);
        lay_body.setVisibility(View.VISIBLE);
        calibrated = true;
    }

    /**
     * Always false in this class.
     */
    public boolean isCropMode() {
        return false;
    }

    /**
     * Called by toggleOriginal after it switches between the original and edited views.
     */
    protected abstract void onFilterToggled();
    protected abstract void onSaveRequested();
	/**
	 * Posted 100 ms after onResume, and only when the parent's menu is available.
	 */
	protected abstract void onPreviewReady();
    /**
     * Read once in onCreate for setContentView, before any view lookups.
     */
    protected abstract int getLayoutResId();

    /**
     * Recomputes the preview layout for the current orientation, and saves that orientation's
     * sizes and pivots only while its isFirstOrientation flag is still true. Other orientation
     * values do nothing.
     */
    protected void restoreLayout(){
        final int orientation = getResources().getConfiguration().orientation;
        boolean isFirstOrientationPort = prefs.getBoolean("isFirstOrientationPort", true);
        boolean isFirstOrientationLand = prefs.getBoolean("isFirstOrientationLand", true);

        if(orientation == getResources().getConfiguration().orientation) {
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    updatePreviewLayout();
                    if(isFirstOrientationLand) {
                        saveLandLayout();
                    }
                    break;

                case Configuration.ORIENTATION_PORTRAIT:
                    updatePreviewLayout();
                    if(isFirstOrientationPort) {
                        savePortLayout();
                    }
                    break;
            }
        }
    }

    /**
     * Captures the orientation when scheduling and runs the update 10 ms later. The layout is
     * updated and saved only if the orientation has not changed in between. Sign repositioning is
     * scheduled in either case.
     */
    protected void scheduleLayoutUpdate() {
        final int orientation = getResources().getConfiguration().orientation;
        pendingLayouts++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLog.logIfDebug(TAG, TAG + ".onGlobalLayout() receive handler process");
                pendingLayouts--;
                boolean isFirstOrientationPort = prefs.getBoolean("isFirstOrientationPort", true);
                boolean isFirstOrientationLand = prefs.getBoolean("isFirstOrientationLand", true);

                if(orientation == getResources().getConfiguration().orientation) {
                    updatePreviewLayout();
                    switch (orientation) {
                        case Configuration.ORIENTATION_LANDSCAPE:
                            if(isFirstOrientationLand) {
                                saveLandLayout();
                            }
                            break;
                        case Configuration.ORIENTATION_PORTRAIT:
                            if(isFirstOrientationPort) {
                                savePortLayout();
                            }
                            break;
                    }
                    layoutPending = false;
                }
                scheduleOrientationCheck();
            }
        }, 10);
    }

    /**
     * Setup order matters: content view, controller, prefs, views, the pivot listener, the first
     * preview, the layout-pending listener, and finally the calibrated layout if one was stored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "SelectFilterActivity.onCreate");
        }
        setContentView(getLayoutResId());

        editService = ArtFilterController.getInstance();

        configuration = getResources().getConfiguration();
        lastOrientation = configuration.orientation;
        // lastOrientation starts as portrait whatever the current configuration, so the first
        // accepted rotation depends on autoRotate.
        lastOrientation = Configuration.ORIENTATION_PORTRAIT;
        handler = new Handler();

        prefs = getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);

        // The thumbnail row is looked up inside the horizontal scroll view that contains it.
        thumbnailLayout = (LinearLayout)(((HorizontalScrollView)findViewById(R.id.thumbnail_parent_horizontal)).findViewById(R.id.filter_thumbnail));
        frameLayoutRoot = (RelativeLayout)findViewById(R.id.frame_layout_root);
        frameImageView = (ImageView)findViewById(R.id.frame_imageView);
        editImageView = (EditImageView) findViewById(R.id.selected_image);
        if (editImageView != null) {
            editImageView.setTag(R.id.wait_to_finish_scrolling, false);
            editImageView.setFileName("preview");
            editImageView.setRotateMode(false);
            editImageView.setFitMode(true);
            // While the original is shown, any touch on the preview switches back to the edited
            // view and consumes the event. Otherwise the view handles the touch itself.
            editImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if( showOriginal ) {
                        toggleOriginal();
                        return true;
                    }

                    return false;
                }
            });
        } else {
            finish();
        }
        // On every layout pass, the preview's centre becomes its pivot, for example (540,539) for
        // a 1080x1078 view. Portrait sets the initial pivot, landscape sets the current pivot, and
        // any other value falls back to the initial pivot.
        editImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int cx = editImageView.getWidth() /2;
                int cy = editImageView.getHeight() /2;

                final int orientation = getResources().getConfiguration().orientation;

                switch(orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        editImageView.setInitialPivot(cx, cy);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        editImageView.setPivot(cx, cy);
                        break;
                    default:
                        AppLog.logIfDebug(TAG, "unexpected orientation:" + getResources().getConfiguration().orientation);
                        editImageView.setInitialPivot(cx, cy);
                }
            }
        });
        imageUri = editService.getTargetUri();
        Bitmap bitmap = loadPreviewBitmap(imageUri);
        // The part color hue is passed as a decimal string to the first showPreview call.
        if(!editImageView.showPreview(bitmap, "" + getPartColorHue(), ImageUtils.getFilePathFromUri(this.getApplicationContext(), imageUri).replace("/", "").replace(":", ""))){
            ToastUtil.makeText(this.getApplicationContext(), R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Acts only after handleConfigChange has set layoutPending. Clearing it first means each
        // configuration change schedules a single layout update.
        editImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(!layoutPending) { return; }
                layoutPending = false;
                if(AppLog.isDebugLoggable()) {
                    AppLog.debugLog(TAG, TAG + ".onGlobalLayout");
                }

                if(!calibrated){ // first
                    calibrated = true;
                }

                scheduleLayoutUpdate();
            }
        });
        // IS_CALIBRATED is written by calibrateLayout, so earlier sessions' measurements are
        // reused without measuring again.
        if(prefs.getBoolean("IS_CALIBRATED",false)){
            restoreCalibratedLayout();
        }
    }

	@Override
	protected void onPause(){
		super.onPause();
		// Detaching the signs here pairs with addSignViews in onResume.
		removeSignViews();
	}

    /**
     * The hue passed to showPreview in onCreate comes from the controller; subclasses may override
     * this.
     */
    protected byte getPartColorHue() {
        return editService.getPartColorHue();
    }

	@Override
	protected void onResume(){
		super.onResume();
		// Only large screens that are already calibrated restore the layout on resume.
		if (ImageUtils.isLargeScreen(this) && calibrated) {
            restoreLayout();
        }
        // The menu and action bar may only exist once the parent has built them, so they are
        // fetched again on each resume while still null.
        if (menu == null) { menu = ((MainTabActivity)getParent()).getMenu(); }
        if (actionBar == null) { actionBar = ((MainTabActivity)getParent()).getCustomActionBar(); }
        if(menu != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() { onPreviewReady(); }
            }, 100);
        }
        boolean isEditTextSign      = prefs.getBoolean("isEditTextSign", false);
        boolean isEditTextSignCancel    = prefs.getBoolean("isEditTextSignCancel", false);

        // Before Jelly Bean, returning from text sign editing delays adding the signs: 100 ms if
        // that editing was canceled, 1200 ms otherwise. In all other cases the signs are added on
        // the next pass of the message loop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (isEditTextSign) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() { addSignViews(); }

                }, isEditTextSignCancel ? 100 : 1200);
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() { addSignViews(); }
                });
            }
        } else {
            new Handler().post(new Runnable() {
                @Override
                public void run() { addSignViews(); }
            });
        }
        // Runs last, and does nothing if the parent's menu was still unavailable.
        updateMenuItems();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;
        if (hasWindowFocus) {
            // A missing setting yields -99, which counts as auto-rotate on; only 0 means off.
            if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -99) != 0) {
                autoRotate = true;
            } else {
                autoRotate = false;
            }

            // Large screens follow the sensor when auto-rotate is on and keep their current
            // request otherwise. All other screens are locked to portrait.
            if (ImageUtils.isLargeScreen(this)) {
                if (autoRotate) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
