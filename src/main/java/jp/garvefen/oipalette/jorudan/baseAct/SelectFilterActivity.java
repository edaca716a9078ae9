/*
 * Hosts the art-filter screen: a row of filter thumbnails, effect, tone and part-colour controls,
 * a live preview, and saving or sharing of the filtered image. onCreate binds one filter service
 * and three thumbnail services through a single ServiceConnection, and FilterHandler receives
 * every reply through replyMessenger. Once all three thumbnail messengers are stored and the row
 * is empty, initThumbnails builds the tiles and loadPreviewImage fills slot 0 and asks each
 * thumbnail service for its images. Picking a tile runs selectFilter, then resetFilterSettings,
 * then requestPreview; a reply with keyArtFilterIsSave false goes to showPreview. Saving runs from
 * confirmSave or requestSave to startSave, and the save reply drives saveFilteredImage and
 * writeFilteredJpeg, then shareImage; the saving and shareRequested flags guard this chain.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.FilterResult;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.viewutil.ViewTreeDumper;
import jp.garvefen.oipalette.jorudan.baseView.ArtEffectPortPopup;
import jp.garvefen.oipalette.jorudan.baseView.ArtEffectTabletPopup;
import jp.garvefen.oipalette.jorudan.baseView.EffectPopupWindow;
import jp.garvefen.oipalette.jorudan.baseView.FilterColorToneLandPopupWindow;
import jp.garvefen.oipalette.jorudan.baseView.FilterColorTonePortPopupWindow;
import jp.garvefen.oipalette.jorudan.baseView.FilterEffectPopup;
import jp.garvefen.oipalette.jorudan.baseView.PartColorDial;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;
import jp.garvefen.oipalette.jorudan.service.ArtFilterService;
import jp.garvefen.oipalette.jorudan.service.ArtFilterThumbnailService;
import jp.garvefen.oipalette.view.ToastUtil;

@SuppressLint("DefaultLocale")
public class SelectFilterActivity extends BaseEditActivity implements View.OnClickListener,
		ArtEffectPortPopup.EffectPopupListener, FilterColorTonePortPopupWindow.ColorToneListener,
		PartColorDial.OnLevelSelectedListener {

	public static final String	TAG	= SelectFilterActivity.class.getSimpleName();

	/**
	 * Read in onResume: if either flag is true, the preview image is rebuilt and resetFlags clears
	 * both.
	 */
	public static boolean needsFilterRefresh = false, needsSettingsRefresh = false;

	/**
	 * Each flag is negated only when it is true, so both flags always end up false.
	 */
	public static void resetFlags() {
		if (needsSettingsRefresh) {
			needsSettingsRefresh = !needsSettingsRefresh;
		}
		if (needsFilterRefresh) {
			needsFilterRefresh = !needsFilterRefresh;
		}
	}

	/**
	 * Switches between the unfiltered original and the current filter according to showOriginal.
	 * In original mode the filter controls are hidden, the focus frame moves from the selected
	 * tile to slot 0, and the horizontal scroll offset is stored in lastOffset before scrolling to
	 * the left edge. Otherwise the controls are restored by the same index rules as selectFilter,
	 * and the offset and focus frame are put back.
	 */
	@Override
	protected void onFilterToggled() {

		final HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.thumbnail_parent_horizontal);
		final FrameLayout signPlane = (FrameLayout) findViewById(R.id.preview_sign);

		if (this.showOriginal) { /* オリジナル表示：隠す */
			filterToggleContainer.setVisibility(View.GONE);
			effectTrigger.setVisibility(View.GONE);
			partColorDial.setVisibility(View.GONE);
			signPlane.setVisibility(View.INVISIBLE);

			/* サムネイル選択は無 */
			FrameLayout frame = (FrameLayout) thumbnailLayout
					.getChildAt(selectedIndex).findViewById(R.id.focus_frame);
			frame.setVisibility(View.INVISIBLE);
			/* オリジナルを選択 */
			frame = (FrameLayout) thumbnailLayout.getChildAt(0).findViewById(
					R.id.focus_frame);
			frame.setVisibility(View.VISIBLE);
			frameLayoutRoot.setVisibility(View.INVISIBLE);
			// Kept so the restore branch can scroll back to the same place. selectFilter and
			// onSaveRequested reset it to 0 when they leave original mode.
			lastOffset = scroller.getScrollX();
			scroller.scrollTo(0, 0);// 左にスクロールを戻す
			refreshPreview();
		} else {
			/* 復帰：見せる */
			/* 復帰時は以前のフィルタが見えるようにする。 */
			switch (selectedIndex) {
			case 0:
				filterToggleContainer.setVisibility(View.GONE);
				effectTrigger.setVisibility(View.GONE);
				partColorDial.setVisibility(View.GONE);
				break;
			case 7:
			case 8:
			case 18:
				filterToggleContainer.setVisibility(View.VISIBLE);
				effectTrigger.setVisibility(View.VISIBLE);
				partColorDial.setVisibility(View.GONE);
				updateResetItem(true);
				break;
			default:
				filterToggleContainer.setVisibility(View.GONE);
				effectTrigger.setVisibility(View.VISIBLE);

				/* パーツカラー */
				if ((selectedIndex >= 26) && (selectedIndex < 29)) {
					partColorDial.setVisibility(View.VISIBLE);
				} else {
					partColorDial.setVisibility(View.GONE);
				}
				break;
			}
			/* スクロール位置をもとにもどす。 */
			scroller.scrollTo(lastOffset, 0);
			FrameLayout frame = (FrameLayout) thumbnailLayout.getChildAt(0)
					.findViewById(R.id.focus_frame);
			frame.setVisibility(View.INVISIBLE);
			/* サムネイル選択復帰 */
			frame = (FrameLayout) thumbnailLayout.getChildAt(selectedIndex)
					.findViewById(R.id.focus_frame);
			frame.setVisibility(View.VISIBLE);
			frameLayoutRoot.setVisibility(View.VISIBLE);
			signPlane.setVisibility(View.VISIBLE);
			refreshPreviewImage();
		}
	}

	/**
	 * Before saving, the art-filter tool is switched off and slot 0 is selected. selectFilter(0)
	 * requests a new preview unless slot 0 is already selected outside original mode. The
	 * thumbnail list is scrolled back to its start, and original mode is left.
	 */
	@Override
	protected void onSaveRequested() {

		editService.setToolEnabled(R.string.ID_ART_FILTER, false);
		/* オリジナルを選択 */
		selectFilter(0);
		/* 左スクロールに戻す */
		final ViewParent parent = thumbnailLayout.getParent();
		// The thumbnail row sits in either a horizontal or a vertical scroll view depending on the
		// layout. Any other parent type fails the cast in the else branch.
		if (parent instanceof HorizontalScrollView) {
			final HorizontalScrollView scrollView = (HorizontalScrollView) parent;
			scrollView.scrollTo(0, 0);
		} else {
			final ScrollView scrollView = (ScrollView) parent;
			scrollView.scrollTo(0, 0);
		}
		if (this.showOriginal) {
			this.showOriginal = !this.showOriginal;
			lastOffset = 0;
		}
	}

	/**
	 * Index of the focused tile; 0 is the original. It is also the index into
	 * ImageConstants.modeCodes and the child index in thumbnailLayout.
	 */
	private int						selectedIndex;
	/**
	 * Same array as ImageConstants.modeCodes. A value below -1 at an index makes addThumbnail and
	 * setThumbnailBitmap skip that slot.
	 */
	private int[]					effectCodes;
	/**
	 * Blocks a second startSave while one is running. It is cleared on a successful write, on an
	 * early validation failure, or when the error dialog is confirmed.
	 */
	private boolean					saving;
	/**
	 * Set to the share flag of the last successful JPEG write; onBackPressed clears it.
	 */
	private boolean					saveMode;

	private LinearLayout			filterToggleContainer;
	private ImageView				effectTrigger;
	private ImageView				effectIcon;
	private ImageView				toneIcon;

	/**
	 * Six popups: a tone popup and an effect popup each for portrait phones, landscape phones and
	 * large screens. A new instance replaces the field each time a panel is shown.
	 */
	private PopupWindow				portraitTonePopup;
	private PopupWindow				portraitEffectPopup;
	private PopupWindow				landscapeTonePopup;
	private PopupWindow				landscapeEffectPopup;
	private PopupWindow				tabletEffectPopup;
	private PopupWindow				tabletTonePopup;

	private FrameLayout partColorLayout;
	private PartColorDial partColorDial;

	/**
	 * Keyed by thumbnail-service class name. The filter service is never stored here, so the map
	 * holds at most three entries.
	 */
	private Map<String, Messenger> serviceMessengers;

	/**
	 * Wraps uiHandler. It is handed to the controller and to each thumbnail request so that every
	 * service reply reaches FilterHandler on the UI thread.
	 */
	private Messenger				replyMessenger;

	/**
	 * Makes sure saveOrientationScale is posted only once, on the first window-focus gain of this
	 * instance.
	 */
	private boolean scaleSavePosted;

	/**
	 * Static, with only a weak reference to the activity, so queued replies do not keep a
	 * destroyed activity alive; replies that arrive after it is collected are dropped.
	 */
	private static class FilterHandler extends Handler {
		WeakReference<SelectFilterActivity> activityRef;

		public FilterHandler(SelectFilterActivity activity) {
			activityRef = new WeakReference<SelectFilterActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			String cacheName;
			Bundle data;
			SelectFilterActivity activity = activityRef.get();
			if (activity == null) {
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG,
							"staticInnerHandler.handleMessage activity is null.");
				}
				return;
			}

			switch (msg.what) {
			// Reply to a preview or save request. keyArtFilterIsSave defaults to true, so a reply
			// without that key is treated as a save.
			case 522:
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "Message returned.");
				}
				data = msg.getData();
				cacheName = data.getString("keyArtFilterCacheName");
				boolean save = data.getBoolean("keyArtFilterIsSave", true);
				if (!save) {
					if (AppLog.isDebugLoggable()) {
						AppLog.debugLog(TAG, "This is preview.");
					}
					// Preview path: showPreview stores the cache name and refreshes the image,
					// then the progress started by selectFilter or a settings callback is closed.
					activity.showPreview(cacheName);
					activity.dismissProgress();
				} else {
					if (AppLog.isDebugLoggable()) {
						AppLog.debugLog(TAG, "This is save.");
					}
					boolean isShare = data.getBoolean("keyArtFilterIsShare");
					String savePath = data.getString("keyArtFilterSavePath");
					// Save path: the progress dialog stays up until FilterSaveTask.onPostExecute
					// dismisses it.
					activity.saveFilteredImage(isShare, cacheName, savePath);
				}
				break;

			// Thumbnail reply: the cache file is read from the app's private files directory and
			// placed into the tile given by keyArtFilterNumber, or slot 0 if that key is missing.
			// A missing file is logged and the tile keeps its old image.
			case 778:
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "Message returned.");
				}
				try {
					data = msg.getData();
					cacheName = data.getString("keyArtFilterCacheName");
					if (AppLog.isDebugLoggable()) {
						AppLog.debugLog(TAG, "This is thumbnail.");
					}
					FileInputStream fis = new FileInputStream(activity.getFileStreamPath(cacheName));
					Bitmap bitmap = BitmapFactory.decodeStream(fis);
					activity.setThumbnailBitmap(data.getInt("keyArtFilterNumber", 0), bitmap);
				} catch (FileNotFoundException e) {
					AppLog.errorLogWithThrowable(TAG, "innerStaticHandler.handleMessage", e);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	private FilterHandler uiHandler = null;

	private boolean					touchDown	= false;

	private AlertDialog saveDialog = null;
	/**
	 * True while a save is meant to end in sharing. requestSave sets it; cancel, the error dialog,
	 * a finished share, a save-only write and onActivityResult clear it.
	 */
	private boolean shareRequested = false;
	/**
	 * While this is non-null, requestSave does nothing and dispatchTouchEvent swallows every
	 * touch. A result with request code 500 clears it.
	 */
	private Intent pendingIntent = null;
	public boolean resultPending = false;

	/**
	 * Set on the background thread when saving runs out of memory. onPostExecute reads it to
	 * choose the error message and then clears it.
	 */
	private boolean outOfMemory = false;

	private boolean userLeaving = false;
	private boolean colorPanelOpen = false;
	private boolean effectPanelOpen = false;
	/**
	 * Hue byte sent with setPartColorHue. It comes from the part-colour dial and is reset to 0
	 * when the filter changes.
	 */
	private byte toneLevel = 0;
	/**
	 * effectIndex indexes ImageConstants.colorCodes, filterLevel indexes indexValues, and
	 * toneIndex indexes offsetValues; all three are reset to 0 by resetFilterSettings.
	 */
	private int effectIndex = 0;
	private int filterLevel = 0;
	private int toneIndex = 0;
	private int lastOffset = 0;

	/**
	 * One connection serves all four bindings. Callbacks tell the services apart by the
	 * component's class name.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			String className = name.getClassName();
			AppLog.errorLog(TAG, "onServiceConnected/"+className);
			// Filter service: the controller gets the service messenger and the reply messenger,
			// then the display size and the stored Orientation are sent to it.
			if (className.equals(ArtFilterService.class.getName())) {
				Point displaySize = ImageUtils.getDisplaySize(SelectFilterActivity.this);
				if (editService == null) {
					editService = ArtFilterController.getInstance();
				}
				editService.setServiceMessenger(new Messenger(service));
				editService.setReplyMessenger(replyMessenger);

				ArtFilterController.sendDisplaySizeMessage(SelectFilterActivity.this, displaySize, prefs.getInt("Orientation", 0));
			} else {
				// Thumbnail service: the messenger is stored. The row is built only once all three
				// services are present and the row is still empty, so the last service to connect
				// starts the build.
				serviceMessengers.put(className, new Messenger(service));
				if (thumbnailLayout.getChildCount() == 0
						&& allThumbnailServicesConnected()) {
					initThumbnails(imageUri);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			String className = name.getClassName();
			AppLog.logIfDebug(TAG, "onServiceDisconnected/"+className);
			// After a disconnect, allThumbnailsReady stays false until the service binds again.
			serviceMessengers.remove(className);
		}

	};

	private boolean allThumbnailServicesConnected() {
		// Compares with 3 because only the three thumbnail services are put in the map.
		return serviceMessengers.size() == 3;
	}

	BroadcastReceiver				localeReceiver	= new BroadcastReceiver() {
														@Override
														public void onReceive(
																Context context,
																Intent intent) {
															if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
																refreshFilterNames();
															}
														}
													};

	/**
	 * Relabels the tiles by position from artfilter_name. This happens only when the row already
	 * holds at least as many tiles as there are names, so a partly built row keeps its old labels.
	 */
	private void refreshFilterNames() {
		String[] filterNames = getResources()
				.getStringArray(R.array.artfilter_name);
		if (thumbnailLayout != null
				&& thumbnailLayout.getChildCount() >= filterNames.length) {
			for (int i = 0; i < thumbnailLayout.getChildCount(); i++) {
				TextView tv = (TextView) thumbnailLayout.getChildAt(i)
						.findViewById(R.id.filter_name);
				tv.setText(filterNames[i]);
			}
		}
	}

	/**
	 * Draws a border of eight resource pieces over a mutable copy of the image. The four corners
	 * keep their decoded size, and each edge is stretched to fill the gap between its corners. The
	 * scale is the long side divided by 4608; a 3000x2000 image gives about 0.651. The input
	 * bitmap is recycled, so callers must use only the returned one.
	 */
	private Bitmap composeFilteredBitmap(Bitmap bitmap) {
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		float scale = Math.max(w, h) / 4608.0f;
		int[] resIds = ArtFilterService.selectFrameDrawables((int) w, (int) h);
		boolean isPortrait = w<h;
		Bitmap topLeft = ArtFilterService.decodeScaledBitmap(this, resIds[0], scale, isPortrait);
		Bitmap topEdge = ArtFilterService.decodeScaledBitmap(this, resIds[1], scale, isPortrait);
		Bitmap topRight = ArtFilterService.decodeScaledBitmap(this, resIds[2], scale, isPortrait);
		Bitmap rightEdge = ArtFilterService.decodeScaledBitmap(this, resIds[3], scale, isPortrait);
		Bitmap bottomRight = ArtFilterService.decodeScaledBitmap(this, resIds[4], scale, isPortrait);
		Bitmap bottomEdge = ArtFilterService.decodeScaledBitmap(this, resIds[5], scale, isPortrait);
		Bitmap bottomLeft = ArtFilterService.decodeScaledBitmap(this, resIds[6], scale, isPortrait);
		Bitmap leftEdge = ArtFilterService.decodeScaledBitmap(this, resIds[7], scale, isPortrait);
		// With w = 3000 and two 200-pixel top corners, the top edge is stretched to 3000 - 200 -
		// 200 = 2600 pixels.
		float topWidth = w - topLeft.getWidth() - topRight.getWidth();
		Bitmap stretchedTop = ArtFilterService.scaleBitmap(topEdge, (int) topWidth, topEdge.getHeight());

		float bottomWidth = w - bottomLeft.getWidth() - bottomRight.getWidth();
		Bitmap stretchedBottom = ArtFilterService.scaleBitmap(bottomEdge, (int) bottomWidth, bottomEdge.getHeight());

		float leftHeight = h - topLeft.getHeight() - bottomLeft.getHeight();
		Bitmap stretchedLeft = ArtFilterService.scaleBitmap(leftEdge, leftEdge.getWidth(), (int) leftHeight);
		float rightHeight = h - topRight.getHeight() - bottomRight.getHeight();
		Bitmap stretchedRight = ArtFilterService.scaleBitmap(rightEdge, rightEdge.getWidth(), (int) rightHeight);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		// Canvas needs a mutable bitmap, and the input may be immutable, so the edges are drawn on
		// an ARGB_8888 copy.
		Bitmap framed = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(framed);
		float x = 0.0f;
		float y = 0.0f;
		canvas.drawBitmap(topLeft, x, y, paint);
		canvas.drawBitmap(stretchedTop, topLeft.getWidth(), y, paint);
		canvas.drawBitmap(topRight, w - topRight.getWidth(), y, paint);

		canvas.drawBitmap(stretchedLeft, x, y + topLeft.getHeight(), paint);
		// The right edge is placed flush with the right border, starting just below the top-right
		// corner.
		canvas.drawBitmap(stretchedRight, w - stretchedRight.getWidth(), y + topRight.getHeight(), paint);

		canvas.drawBitmap(bottomLeft, x, h - bottomLeft.getHeight(), paint);
		canvas.drawBitmap(stretchedBottom, x + bottomLeft.getWidth(), h - stretchedBottom.getHeight(), paint);
		canvas.drawBitmap(bottomRight, w - bottomRight.getWidth(), h - bottomRight.getHeight(), paint);

		bitmap.recycle();
		return framed;
	}

	/**
	 * Inflates and sizes one tile for filter index tag; every size comes from the stored
	 * thumbnailWidth. For a width of 200 on a large screen, the font is 20, the padding 25, the
	 * side margins 200*0.2-25 = 15, the tile height 200+40+25 = 265, and the image 200-50 = 150
	 * square. The tile is skipped if its code is below -1 or the row already has more than 32
	 * children.
	 */
	private void addThumbnail(int tag) {

		if ((effectCodes[tag] < -1)
				|| (thumbnailLayout.getChildCount() > 32)) {

			return;
		}
		/* サムネイル画像を表示する領域を作成 */
		final RelativeLayout layout = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.fragment_edit_thumbnail_one, null);

		EditImageView thumbnailView = (EditImageView) layout.findViewById(R.id.thumbnail);
		// The image view is named after its slot index as a string, for example "5".
		thumbnailView.setFileName("" + tag);


		/* 画面サイズ取得 */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		TextView tv = (TextView)layout.findViewById(R.id.filter_name);
		tv.setText(getResources().getStringArray(R.array.artfilter_name)[tag]);
		float thumbnailWidth = prefs.getFloat("thumbnailWidth", 0.0f);
		float fontSize = ImageUtils.isLargeScreen(this) ? thumbnailWidth / 10.0f : thumbnailWidth / 9.5f;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

		layout.setOnClickListener(this);
		// onClick reads this tag to learn which filter the tile stands for.
		layout.setTag(R.string.ID_ART_THUMB_NORMAL, tag);
		thumbnailLayout.addView(layout);

		float padding = 0.125f * thumbnailWidth;
		LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) layout.getLayoutParams();
		int sideMargin = (int) (thumbnailWidth * 0.2 - padding);
		lparam.setMargins(sideMargin, 0, sideMargin, 0);
		lparam.width = (int) thumbnailWidth;
		lparam.height = (int) (thumbnailWidth + fontSize * 2.0f + padding);
		layout.setLayoutParams(lparam);

		RelativeLayout.LayoutParams rparam = (RelativeLayout.LayoutParams) tv.getLayoutParams();
		rparam.height = (int) (fontSize * 2.0f + padding);
		tv.setLayoutParams(rparam);

		FrameLayout.LayoutParams fparam = (FrameLayout.LayoutParams) thumbnailView.getLayoutParams();
		fparam.height = fparam.width = (int) (thumbnailWidth - padding * 2.0f);
		fparam.gravity = Gravity.CENTER;
		thumbnailView.setLayoutParams(fparam);

		FrameLayout focusFrame = (FrameLayout) layout.findViewById(R.id.focus_frame);
		FrameLayout.LayoutParams flParam = (FrameLayout.LayoutParams) focusFrame.getLayoutParams();
		flParam.width = (int) thumbnailWidth;
		flParam.height = (int) thumbnailWidth;
		focusFrame.setLayoutParams(flParam);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "thumbnailWidth:" + thumbnailWidth);
			AppLog.debugLog(TAG, "fontSize:" + fontSize);
		}

		// Slot 0 starts focused to match selectedIndex being 0 after onCreate or a new image.
		if (tag == 0) {
			focusFrame.setVisibility(View.VISIBLE);
		} else {
			focusFrame.setVisibility(View.INVISIBLE);
		}


		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "thumbnail add");
		}
	}

	/**
	 * Applies control visibility and the tool-enabled state before the early return, so tapping
	 * the current tile again still refreshes the controls without starting a new preview.
	 * Otherwise it shows progress, resets the per-filter settings, leaves original mode, moves the
	 * focus frame and requests a preview of the new filter.
	 */
	private void selectFilter(int index) {
		if (index == 0) {
			editService.setToolEnabled(R.string.ID_ART_FILTER, false);
			filterToggleContainer.setVisibility(View.GONE);
			effectTrigger.setVisibility(View.GONE);
			partColorDial.setVisibility(View.GONE);
			updateResetItem(false);
		} else if ((index == 18) || (index == 7) || (index == 8)) {
			editService.setToolEnabled(R.string.ID_ART_FILTER, true);
			filterToggleContainer.setVisibility(View.VISIBLE);
			effectTrigger.setVisibility(View.VISIBLE);
			partColorDial.setVisibility(View.GONE);
			updateResetItem(true);
		} else {
			editService.setToolEnabled(R.string.ID_ART_FILTER, true);
			filterToggleContainer.setVisibility(View.GONE);
			effectTrigger.setVisibility(View.VISIBLE);
			/* パーツカラー */
			if ((index >= 26) && (index < 29)) {
				partColorDial.setVisibility(View.VISIBLE);
			} else {
				partColorDial.setVisibility(View.GONE);
			}
			updateResetItem(true);
		}
		if ((index == selectedIndex) && !this.showOriginal) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "last clicked");
			}
			return;
		}
		// Closed by FilterHandler when the preview reply arrives.
		showProgress(R.string.ID_ART_PROCESSING);
		resetFilterSettings(index);
		editImageView.reset();
		// Leaving original mode also clears slot 0's frame, since onFilterToggled had focused slot
		// 0.
		if (this.showOriginal) {
			this.showOriginal = !this.showOriginal;
			lastOffset = 0;
			((FrameLayout) thumbnailLayout.getChildAt(0).findViewById(R.id.focus_frame))
					.setVisibility(View.INVISIBLE);
		}
		((FrameLayout) thumbnailLayout.getChildAt(selectedIndex).findViewById(R.id.focus_frame))
				.setVisibility(View.INVISIBLE);
		((FrameLayout) thumbnailLayout.getChildAt(index).findViewById(R.id.focus_frame))
				.setVisibility(View.VISIBLE);
		selectedIndex = index;
		previewFilter(index);
	}

	/* フィルタ切替時に効果・トーン設定を初期値に戻す */
	private void resetFilterSettings(int index) {
		effectIndex = 0;
		filterLevel = 0;
		toneIndex = 0;
		toneLevel = 0;
		partColorDial.setLevel((byte) 0);
		if (editService == null) {
			editService = ArtFilterController.getInstance();
		}
		editService.setArtFilterNumber(ImageConstants.modeCodes[index]);
		editService.setArtEffectNumber(ImageConstants.colorCodes[effectIndex]);
		editService.setPartColorHue(toneLevel);
		editService.setRoughMonochromeFilterEffect(getFilterLevel());
		editService.setRoughMonochromeColorTone(getToneLevel());
		effectTrigger.setImageResource(R.drawable.af_31_effect_off_selected);
		effectIcon.setImageResource(getEffectDrawable(0));
		toneIcon.setImageResource(getToneDrawable(0));
	}

	@Override
	public void onClick(View v) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".onClick isTouchDown: " + touchDown);
		}
		if (touchDown) {
			return;
		}
		if (((MainTabActivity) getParent()).compareMode) {
			return;
		}
		if (this.showOriginal) {
			toggleOriginal();
		} else {
			selectFilter((Integer) v.getTag(R.string.ID_ART_THUMB_NORMAL));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".onCreate");
		}

		// The map, the handler and replyMessenger must exist before the bindings below, because
		// onServiceConnected uses all three.
		serviceMessengers = new HashMap<String, Messenger>();
		uiHandler = new FilterHandler(this);
		saving = false;

		this.resumed2 = false;

		filterToggleContainer = (LinearLayout) findViewById(R.id.filterE_colorT_triggler);
		effectTrigger = (ImageView) findViewById(R.id.artFilter_effect_triggler);
		effectIcon = (ImageView) findViewById(R.id.filterEffect);
		toneIcon = (ImageView) findViewById(R.id.colorTone);
		partColorDial = (PartColorDial)findViewById(R.id.partcolor_dial);
		partColorLayout = (FrameLayout)findViewById(R.id.artfilter_partcolor_layout);
		getResources().getStringArray(R.array.artfilter_name);
		effectCodes = ImageConstants.modeCodes;

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "create thumbnails");
		}
		selectedIndex = 0;

		/* リスナー設定 */
		filterToggleContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((MainTabActivity) getParent()).getCurrentTabIndex() == 0) {
					setParentBusy(true);
					colorPanelOpen = true;
					effectPanelOpen = false;
					showEffectPopup();

					((LinearLayout) v.getParent()).setVisibility(View.GONE);
				}
			}
		});
		effectTrigger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((MainTabActivity) getParent()).getCurrentTabIndex() == 0) {
					setParentBusy(true);
					colorPanelOpen = false;
					effectPanelOpen = true;
					showEffectPopup();

					((LinearLayout) v.getParent()).setVisibility(View.GONE);
				}
			}
		});

		effectIndex = 0;
		filterLevel = 0;
		toneIndex = 0;
		partColorDial.setCallback(this);
		toneLevel = 0;
		partColorDial.setLevel(toneLevel);

		this.scaleSavePosted = false;

		this.replyMessenger = new Messenger(uiHandler);
		/* ArtFilterサービス開始 */
		Intent artService = new Intent(getApplicationContext(), ArtFilterService.class);
		// All four bindings use the application context, which matches the single unbindService
		// call in onDestroy; onRestart binds the same four again.
		getApplicationContext().bindService(artService, serviceConnection, Context.BIND_AUTO_CREATE);

		getApplicationContext()
				.bindService(new Intent(getApplicationContext(), ArtFilterThumbnailService.ArtFilterThumbnailService1.class), serviceConnection,
						Context.BIND_AUTO_CREATE);
		getApplicationContext()
				.bindService(new Intent(getApplicationContext(), ArtFilterThumbnailService.ArtFilterThumbnailService2.class), serviceConnection,
						Context.BIND_AUTO_CREATE);
		getApplicationContext()
				.bindService(new Intent(getApplicationContext(), ArtFilterThumbnailService.ArtFilterThumbnailService3.class), serviceConnection,
						Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(localeReceiver, filter);
	}

	/**
	 * Maps codes 1 to 3 to the stored thumbnail-service messengers. Any other code, or a service
	 * that is not yet connected, gives null.
	 */
	private Messenger getThumbnailMessenger(int code) {
		switch (code) {
		case 1:
			return serviceMessengers.get(ArtFilterThumbnailService.ArtFilterThumbnailService1.class.getName());
		case 2:
			return serviceMessengers.get(ArtFilterThumbnailService.ArtFilterThumbnailService2.class.getName());
		case 3:
			return serviceMessengers.get(ArtFilterThumbnailService.ArtFilterThumbnailService3.class.getName());
		default:
			return null;
		}
	}

	/**
	 * Changes only the icons, not whether the items are enabled. actionBar and menu must already
	 * exist.
	 */
	private void setActionBarDisabled(boolean disabled) {
		if (disabled) {
			actionBar.setIcon(R.drawable.co_00_home_disable);
			menu.findItem(R.id.common_actionbar_select).setIcon(R.drawable.co_01_selectphoto_disable);
			menu.findItem(R.id.common_actionbar_reset).setIcon(R.drawable.co_02_reset_disable);
			menu.findItem(R.id.common_actionbar_compare).setIcon(R.drawable.co_03_original_disable);
			menu.findItem(R.id.common_actionbar_save).setIcon(R.drawable.co_05_save_disable);
			menu.findItem(R.id.common_actionbar_share).setIcon(R.drawable.co_06_share_disable);
		} else {
			actionBar.setIcon(R.drawable.topbtn_home_selector);
			menu.findItem(R.id.common_actionbar_select).setIcon(R.drawable.topbtn_select_photo_selector);
			menu.findItem(R.id.common_actionbar_reset).setIcon(R.drawable.topbtn_reset_selector);
			menu.findItem(R.id.common_actionbar_compare).setIcon(R.drawable.co_03_original);
			menu.findItem(R.id.common_actionbar_save).setIcon(R.drawable.topbtn_save_selector);
			menu.findItem(R.id.common_actionbar_share).setIcon(R.drawable.topbtn_share_selector);
		}
	}

	/* 画面種別・向きに応じたポップアップを表示 */
	private void showEffectPopup() {
		if (ImageUtils.isLargeScreen(this)) {
			showTabletPopup();
		} else {
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				showPortraitPopup();
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				showLandscapePopup();
			}
		}
	}

	/**
	 * Dismisses the portrait counterpart if it is showing, then builds a new popup from the
	 * current filterLevel and toneIndex, or selectedIndex and effectIndex, and anchors it to the
	 * bottom right.
	 */
	private void showLandscapePopup() {
		if (colorPanelOpen) {
			if ((portraitTonePopup != null) && portraitTonePopup.isShowing()) {
				portraitTonePopup.dismiss();
			}
			if (landscapeTonePopup != null) {
				landscapeTonePopup = null;
				System.gc();
			}
			landscapeTonePopup = new FilterColorToneLandPopupWindow(this, filterLevel, toneIndex, this);
			landscapeTonePopup.showAtLocation((View) findViewById(R.id.edit_filter_select_root),
					Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
			setActionBarDisabled(true);
		} else if (effectPanelOpen) {
			if ((portraitEffectPopup != null) && portraitEffectPopup.isShowing()) {
				portraitEffectPopup.dismiss();
			}
			if (landscapeEffectPopup != null) {
				landscapeEffectPopup = null;
				System.gc();
			}
			landscapeEffectPopup = new EffectPopupWindow(this, selectedIndex, effectIndex, this);
			landscapeEffectPopup.showAtLocation((View) findViewById(R.id.edit_filter_select_root),
					Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
			setActionBarDisabled(true);
		}
	}

	private void showPortraitPopup() {
		if (colorPanelOpen) {
			if ((landscapeTonePopup != null) && landscapeTonePopup.isShowing()) {
				landscapeTonePopup.dismiss();
			}
			if (portraitTonePopup != null) {
				portraitTonePopup = null;
				System.gc();
			}
			portraitTonePopup = new FilterColorTonePortPopupWindow(this, filterLevel, toneIndex, this);
			portraitTonePopup.showAtLocation((View) findViewById(R.id.edit_filter_select_root),
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			setActionBarDisabled(true);
		} else if (effectPanelOpen) {
			if ((landscapeEffectPopup != null) && landscapeEffectPopup.isShowing()) {
				landscapeEffectPopup.dismiss();
			}
			if (portraitEffectPopup != null) {
				portraitEffectPopup = null;
				System.gc();
			}
			portraitEffectPopup = new ArtEffectPortPopup(this, selectedIndex, effectIndex, this);
			portraitEffectPopup.showAtLocation((View) findViewById(R.id.edit_filter_select_root),
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			setActionBarDisabled(true);
		}
	}

	/**
	 * Returns if the requested tablet popup is already showing, so repeated taps do not stack
	 * popups.
	 */
	private void showTabletPopup() {
		if (colorPanelOpen) {
			if ((tabletTonePopup != null) && tabletTonePopup.isShowing()) {
				return;
			}
			if (tabletTonePopup != null) {
				tabletTonePopup = null;
				System.gc();
			}
			tabletTonePopup = new FilterEffectPopup(this, filterLevel, toneIndex, this);
			tabletTonePopup.showAtLocation((View) findViewById(R.id.edit_filter_select_root),
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			setActionBarDisabled(true);
		} else if (effectPanelOpen) {
			if ((tabletEffectPopup != null) && tabletEffectPopup.isShowing()) {
				return;
			}
			if (tabletEffectPopup != null) {
				tabletEffectPopup = null;
				System.gc();
			}
			tabletEffectPopup = new ArtEffectTabletPopup(this, selectedIndex, effectIndex, this);
			tabletEffectPopup.showAtLocation((View) findViewById(R.id.edit_filter_select_root),
					Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			setActionBarDisabled(true);
		}
	}

	@Override
	protected int getLayoutResId() {

		return R.layout.activity_edit_filter_select_j;
	}

	/**
	 * One unbindService call with the shared connection releases all four bindings made with it.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		getApplicationContext().unbindService(serviceConnection);
		unregisterReceiver(localeReceiver);
	}

	/**
	 * Back closes whichever panel is open, checking the effect panel before the colour panel. It
	 * then restores the trigger row, re-enables the action-bar icons, clears parent busy and
	 * consumes the key. With no panel open it returns false.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".onKeyUp keyCode: " + keyCode + " isTouchDown: " + this.touchDown);
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (effectPanelOpen) {
				if (ImageUtils.isLargeScreen(this)) {
					if ((tabletEffectPopup != null) && tabletEffectPopup.isShowing()) {
						tabletEffectPopup.dismiss();
					}
				} else {
					if ((portraitEffectPopup != null) && portraitEffectPopup.isShowing()) {
						portraitEffectPopup.dismiss();
					} else if ((landscapeEffectPopup != null)&& landscapeEffectPopup.isShowing()) {
						landscapeEffectPopup.dismiss();
					}
				}
				effectPanelOpen = false;
				((LinearLayout) effectTrigger.getParent())
						.setVisibility(View.VISIBLE);
				setActionBarDisabled(false);
				setParentBusy(false);
				return true;
			} else if (this.colorPanelOpen) {
				if (ImageUtils.isLargeScreen(this)) {
					if ((tabletTonePopup != null)&& tabletTonePopup.isShowing()) {
						tabletTonePopup.dismiss();
					}
				} else {
					if ((landscapeTonePopup != null)&& landscapeTonePopup.isShowing()) {
						landscapeTonePopup.dismiss();
					} else if ((portraitTonePopup != null)&& portraitTonePopup.isShowing()) {
						portraitTonePopup.dismiss();
					}

				}
				colorPanelOpen = false;
				((LinearLayout) filterToggleContainer.getParent())
						.setVisibility(View.VISIBLE);
				setActionBarDisabled(false);
				setParentBusy(false);
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the image view's pending work so that it does not run while the screen is
		// paused.
		if (this.editImageView != null) {
			this.editImageView.cancelPendingTask();
		}
	}

	/**
	 * Binds again to the four services with the same connection; each onServiceConnected call
	 * replaces the stored messenger.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		/* ArtFilterサービス再開 */
		getApplicationContext().bindService(new Intent(this, ArtFilterService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		getApplicationContext()
				.bindService(new Intent(this, ArtFilterThumbnailService.ArtFilterThumbnailService1.class), serviceConnection,
						Context.BIND_AUTO_CREATE);
		getApplicationContext()
				.bindService(new Intent(this, ArtFilterThumbnailService.ArtFilterThumbnailService2.class), serviceConnection,
						Context.BIND_AUTO_CREATE);
		getApplicationContext()
				.bindService(new Intent(this, ArtFilterThumbnailService.ArtFilterThumbnailService3.class), serviceConnection,
						Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		/* 更新要求があればプレビューを再生成 */
		if (needsSettingsRefresh || needsFilterRefresh) {
			refreshPreviewImage();
			resetFlags();
		}
		this.signsLocked = true;
		this.updateSettingPanelGravity();

		super.onResume();
	}

	@Override
	public void onUserLeaveHint() {
		AppLog.logIfDebug(TAG, TAG + ".onUserLeaveHint() ");
		userLeaving = true;
	}

	/**
	 * On focus gain: a one-time layout calibration runs if IS_CALIBRATED is false, saving the
	 * portrait layout, or the landscape layout on large screens only. saveOrientationScale is
	 * posted 100 ms later, once per instance. The auto-rotate setting is read, the thumbnails are
	 * rebuilt if needed, and the allowed orientation is set.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (AppLog.isDebugLoggable()) {

			AppLog.debugLog(TAG, TAG + ".onWindowFocusChanged hasFocus: " + hasFocus);

		}

		super.onWindowFocusChanged(hasFocus);
		this.hasWindowFocus = hasFocus;
		if (hasFocus) {
			if (!prefs.getBoolean("IS_CALIBRATED", false)) {
				calibrateLayout();
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					/* 縦持ち */
					savePortLayout();
				} else {
					/* 横持ち */
					if (ImageUtils.isLargeScreen(this)) {
						saveLandLayout();
					}
				}
			}
			if (!this.scaleSavePosted) {
				this.handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						SelectFilterActivity.this.saveOrientationScale();

					}

				}, 100);
				scaleSavePosted = true;
			}
			// With a default of -99, an unreadable setting counts as non-zero, so auto-rotate is
			// treated as on.
			if (0 != Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -99)) {
				BaseEditActivity.autoRotate = true;
			} else {
				BaseEditActivity.autoRotate = false;
			}
			refreshThumbnails();

			/* 置き方に合わせて自動回転可能に */
			if (ImageUtils.isLargeScreen(this)) {
				if (BaseEditActivity.autoRotate) {
					// tab
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			} else {
				// phone always PORTRAIT
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			if (userLeaving) {
				userLeaving = false;
			}
		}
	}

	/* サムネイル未生成ならサービス接続済みのときに生成 */
	public void refreshThumbnails() {
		setTouchEnabled(false);
		if (thumbnailLayout.getChildCount() == 0
				&& allThumbnailsReady()) {
			initThumbnails(imageUri);
		}
	}

	@Override
	public void onClose() {
		// Called when the tone popup closes: panel state, action bar, busy flag and trigger row
		// all go back to normal.
		colorPanelOpen = false;
		setActionBarDisabled(false);
		setParentBusy(false);
		((LinearLayout) filterToggleContainer.getParent()).setVisibility(View.VISIBLE);
	}

	/**
	 * The popup's index is stored in filterLevel; getFilterLevel turns it into the byte from
	 * indexValues that is sent before a new preview.
	 */
	@Override
	public void onFilterSelected(final int selected) {
		/* モノクロフィルター選択 */
		filterLevel = selected;
		showProgress(R.string.ID_ART_PROCESSING);
		effectIcon.setImageResource(getEffectDrawable(selected));
		if (editService == null) {
			editService = ArtFilterController.getInstance();
		}
		editService.setRoughMonochromeFilterEffect(getFilterLevel());
		requestPreview();
	}

	@Override
	public void onToneSelected(final int selected) {
		/* カラートーン選択 */
		toneIndex = selected;
		final int res = getToneDrawable(selected);
		showProgress(R.string.ID_ART_PROCESSING);
		toneIcon.setImageResource(res);
		if (editService==null) {
			editService = ArtFilterController.getInstance();
		}
		editService.setRoughMonochromeColorTone(getToneLevel());
		requestPreview();
	}

	/**
	 * Shows at most one confirmation at a time, and it cannot be cancelled by tapping outside.
	 * Save calls startSave with the given share flag; cancel only clears shareRequested. On API
	 * levels from Honeycomb on, the dark Holo theme is used.
	 */
	public void confirmSave(final boolean share) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "Saving...");
		}
		if ((saveDialog != null) && saveDialog.isShowing()) {
			return;
		}
		final Resources res = getResources();
		final String msg = res.getString(R.string.ID_SAVE_MESSAGE_CONFIRM);
		final String title = res.getString(R.string.ID_SAVE);
		final String negative = res.getString(android.R.string.cancel);
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this);
		} else {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		}
		builder.setTitle(null);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "Save file start");
				}
				startSave(share);
			}
		});
		builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "Save file stop");
				}
				/* 共有フラグを解除(内部共有)。 */
				shareRequested = false;
			}
		});
		saveDialog = builder.create();
		saveDialog.show();
		Utilities.setDialogFontSize(saveDialog);
	}

	/**
	 * Closes progress before showing the message. Confirming it clears saving and shareRequested
	 * so that a new save can start.
	 */
	public void showErrorDialog(int resId) {
		dismissProgress();
		final String msg = getResources().getString(resId);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				dialog.dismiss();
				/* 保存ダイアログで出ていた場合でもリリースする */
				if (saving) {
					saving = false;
				}
				if (shareRequested) {
					shareRequested = false;
				}
			}
		});
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.show();
		Utilities.setDialogFontSize(dialog);
	}

	/** サムネイルを初期化する. */
	public synchronized void initThumbnails(Uri uri) {
		this.editImageView.resetKeepFileName();
		if (prefs.getFloat("thumbnailWidth", 0.0f) == 0.0f) {
			return;
		}
		if ((thumbnailLayout.getChildCount() > effectCodes.length + 1)) {
			return;
		}
		final int disNumber = 32;
		for (int i = 0; i < disNumber; ++i) {
			addThumbnail(i);
		}

		/* サムネイルに編集後と同じ画像を設定 */
		loadPreviewImage();
	}

	/**
	 * Indices 0 to 4 map to tone icons; any other index returns 0, which is not a valid resource
	 * id.
	 */
	private int getToneDrawable(int selected) {
		int res = 0;
		switch (selected) {
		case 0:
			res = R.drawable.af_21_picttone_neutral_selected;
			break;
		case 1:
			res = R.drawable.af_22_picttone_sepia_selected;
			break;
		case 2:
			res = R.drawable.af_23_picttone_blue_selected;
			break;
		case 3:
			res = R.drawable.af_24_picttone_purple_selected;
			break;
		case 4:
			res = R.drawable.af_25_picttone_green_selected;
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Same mapping as getToneDrawable but for the filter-effect icons; indices outside 0 to 4
	 * return 0.
	 */
	private int getEffectDrawable(int selected) {
		int res = 0;
		switch (selected) {
		case 0:
			res = R.drawable.af_11_bwfilter_neutral_selected;
			break;
		case 1:
			res = R.drawable.af_12_bwfilter_yellow_selected;
			break;
		case 2:
			res = R.drawable.af_13_bwfilter_orange_selected;
			break;
		case 3:
			res = R.drawable.af_14_bwfilter_red_selected;
			break;
		case 4:
			res = R.drawable.af_15_bwfilter_green_selected;
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Always returns true. It does nothing while an intent is pending or a share is already
	 * requested; otherwise it marks a share and starts saving right away, without the confirm
	 * dialog.
	 */
	public synchronized boolean requestSave() {
		if (pendingIntent != null) {
			return true;
		}
		if (!shareRequested) {
			shareRequested = true;
			startSave(true);
		}
		return true;
	}

	@SuppressLint("NewApi")
	public void loadPreviewImage() {
		// Runs on the UI handler. It builds a thumbnail of the source and rotates it by the stored
		// Orientation in degrees; a 160x120 source with 90 gives a 120x160 bitmap. Slot 0 gets the
		// result, and the three service requests are sent only after that.
		handler.post(new Runnable() {
			@Override
			public void run() {
				String path = ImageUtils.getFilePathFromUri(
						getApplicationContext(), imageUri);
				Bitmap src = ImageUtils.createThumbnail(path,
						SelectFilterActivity.this, prefs);
				int w = src.getWidth();
				int h = src.getHeight();
				int orientation = prefs.getInt("Orientation", 0);
				Matrix mtx = new Matrix();
				mtx.postRotate(orientation);
				Bitmap thumbnail = Bitmap
						.createBitmap(src, 0, 0, w, h, mtx, false);
				setThumbnailBitmap(0, thumbnail);
				requestThumbnails();
			}
		});
	}

	/**
	 * offsetValues[toneIndex] is narrowed to a byte; values outside -128..127 wrap as Java
	 * narrowing does.
	 */
	private byte getToneLevel() {
		return (byte) ImageConstants.offsetValues[toneIndex];
	}

	private byte getFilterLevel() {
		return (byte) ImageConstants.indexValues[filterLevel];
	}

	/**
	 * Checks service codes 1 to 3 by name; it agrees with allThumbnailServicesConnected only while
	 * the map holds nothing but these three.
	 */
	private boolean allThumbnailsReady() {
		for (int i = 1; i < 4; i++) {
			if (getThumbnailMessenger(i) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The rotated pixels are decoded once, and size is filled in by getRotatedPixels. The same
	 * array and size are then sent to each of the three services along with that service's index.
	 */
	private void requestThumbnails() {
		Point size = new Point();
		String path = ImageUtils.getFilePathFromUri(getApplicationContext(),
				imageUri);
		int[] pixels = ImageUtils.getRotatedPixels(path, this, prefs, size);
		for (int i = 1; i < 4; i++) {
			requestThumbnailService(i, pixels, size);
		}
	}

	private void requestThumbnailService(final int index, final int[] pixels,
			final Point size) {
		// run() is called directly, so the message is sent on the calling thread, here inside
		// loadPreviewImage's posted runnable.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ThumbnailSender.sendThumbnailMessage(SelectFilterActivity.this,
						replyMessenger, getThumbnailMessenger(index),
						ImageUtils.getFilePathFromUri(
								getApplicationContext(), imageUri),
						getPartColorHue(), size, pixels,
						prefs.getInt("Orientation", 0), index);
			}
		};
		runnable.run();
	}

	/**
	 * Uses the same guard as addThumbnail, so slots that were skipped never receive a bitmap. An
	 * index past the current child count is only logged. Each filled tile is then kept in step
	 * with the main image view through syncChild.
	 */
	private synchronized void setThumbnailBitmap(int index, Bitmap bitmap) {
		if ((effectCodes[index] < -1)
				|| (thumbnailLayout.getChildCount() > 32)) {
			return;
		}
		/* サムネイル画像生成 */
		if (thumbnailLayout.getChildCount() > index) {
			final View child = thumbnailLayout.getChildAt(index);
			final EditImageView thumbnailView = (EditImageView) child.findViewById(R.id.thumbnail);
			thumbnailView.showBitmap(bitmap, true);

			this.editImageView.syncChild(thumbnailView, true);
		} else {
			AppLog.debugLog(TAG, "setBitmapOnThumbnailView(" + index
					+ " faild root.");
		}
	}

	/**
	 * compareMode doubles as a busy flag: while it is true, onClick ignores tile taps.
	 */
	private void setParentBusy(boolean isBusy) {
		final MainTabActivity parent = (MainTabActivity) getParent();
		if (isBusy) {
			parent.compareMode = true;
		} else {
			parent.compareMode = false;
		}
	}

	/**
	 * Shares a one-file JPEG list only when a share was requested, then clears the request so a
	 * later plain save does not share.
	 */
	private synchronized void shareImage(FilterResult result) {

		if (!shareRequested) {

			return;
		}
		final List<FilterResult> filesList = new ArrayList<FilterResult>();
		filesList.add(result);
		shareImages(R.string.ID_SHARE, "image/jpeg", filesList);
		shareRequested = false;
	}

	@Override
	protected void onPreviewReady() {
		if (this.menu == null) {
			return;
		}
		MainTabActivity parent = (MainTabActivity) getParent();
		if (editService.isToolEnabled(R.string.ID_ART_FILTER)) {
			this.menu.findItem(R.id.common_actionbar_reset).setVisible(true);
			parent.setEditFlagVisible(true);
		} else {
			this.menu.findItem(R.id.common_actionbar_reset).setVisible(false);
			parent.setEditFlagVisible(false);
		}
	}

	@Override
	public void onEffectSelected(int effectCode, int effectResId) {
		showProgress(R.string.ID_ART_PROCESSING);
		// The popup index goes to applyEffect, and the popup's own drawable becomes the trigger
		// icon.
		applyEffect(effectCode);
		effectTrigger.setImageResource(effectResId);
	}

	/**
	 * Closes the effect-panel state the same way onClose closes the tone panel.
	 */
	@Override
	public void onSwitchClicked() {
		effectPanelOpen = false;
		setActionBarDisabled(false);
		setParentBusy(false);
		((LinearLayout) filterToggleContainer.getParent())
				.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLevelSelected(byte level) {
		// The dial's byte is stored as the hue, so a later filter change resets it through
		// resetFilterSettings.
		toneLevel = level;
		showProgress(R.string.ID_ART_PROCESSING);
		if (editService == null) {
			editService = ArtFilterController.getInstance();
		}
		editService.setPartColorHue(toneLevel);
		requestPreview();
	}

	/**
	 * Builds the full-size output on a background task. It copies pixels from the service's cache
	 * file, draws each sign sticker mapped from preview to output coordinates, adds the frame for
	 * effect number 1024, and writes the JPEG. onPostExecute closes progress and then either
	 * shares and clears the share flag, or shows an out-of-memory or general save error.
	 */
	@SuppressLint("NewApi")
	private void saveFilteredImage(final boolean shareAfterSave, final String sourcePath, final String savePath) {

		class FilterSaveTask extends AsyncTask<Void, Void, FilterResult> {
			@Override
			protected FilterResult doInBackground(Void... params) {

				try {
					final int destWidth;
					final int destHeight;
					final Point originalSize;
					Bitmap bitmap;

					EditImageView mainImageView = ((MainTabActivity) getParent()).getBaseActivity().editImageView;
					// This call must come before the reads below. extractPixelsFromPreview stores
					// original_width and original_height in prefs from the decoded cache file, and
					// those values size the output bitmap. If the cache file is missing, pixels
					// is null and the draw below throws, which ends in the generic save-failed
					// dialog.
					int[] pixels = extractPixelsFromPreview(sourcePath);

					originalSize = new Point(prefs.getInt("original_width", 0), prefs.getInt("original_height", 0));
					destWidth = originalSize.x;
					destHeight = originalSize.y;

					System.gc();
					bitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawBitmap(pixels, 0, destWidth, 0, 0, destWidth, destHeight, true, null);

					// Each sticker's matrix is scaled around its own translation by the
					// preview-to-resource factor and shifted by the preview's negative offset, so
					// it is measured from the image origin. It is then scaled by the long-side
					// ratio divided by the preview scale. The preview scale is the length of the
					// x-axis vector, so rotation does not change it. Example: original 4000, cache
					// 1000, preview scale 0.5 gives 4 / 0.5 = 8.
					if (editService.getSignActionViewCount() > 0) {
						for (SignActionImageView signActionImageView : editService.getSignActionViews()) {
							Matrix signMatrix = new Matrix(signActionImageView.getImageMatrix());
							float[] signValues = new float[9];
							signMatrix.getValues(signValues);
							float signToResourceScale = signActionImageView.getScaleOfSignPreviewToResouce();
							signMatrix.postScale(signToResourceScale, signToResourceScale, signValues[Matrix.MTRANS_X], signValues[Matrix.MTRANS_Y]);

							Matrix previewMatrix = new Matrix(mainImageView.getImageMatrix());
							float[] previewValues = new float[9];
							previewMatrix.getValues(previewValues);
							signMatrix.postTranslate(-previewValues[Matrix.MTRANS_X], -previewValues[Matrix.MTRANS_Y]);

							float resized = mainImageView.getCache().getWidth() < mainImageView.getCache()
									.getHeight() ? mainImageView.getCache().getHeight() : mainImageView.getCache().getWidth();
							float original = (destWidth < destHeight) ? destHeight : destWidth;
							// Stickers are not drawn if either long side is 0, which keeps the
							// ratio from dividing by zero.
							if ((resized > 0) && (original > 0)) {
								float scale = (original / resized) / (float) Math.sqrt(previewValues[Matrix.MSCALE_X] * previewValues[Matrix.MSCALE_X] + previewValues[Matrix.MSKEW_Y] * previewValues[Matrix.MSKEW_Y]);
								signMatrix.postScale(scale, scale);
								if (AppLog.isDebugLoggable()) {
									AppLog.debugLog(TAG,	"resized: "+resized + " original: " + original + " previewScale: " + previewValues[Matrix.MSCALE_X] + " defaultDegree: " + 0 + " previewDegree: " + mainImageView.sumDegree);
								}
								Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
								canvas.drawBitmap(signActionImageView.getSignImageBitmap(), signMatrix, paint);
							}
						}
					}
					// Effect number 1024 is the only one that gets the border from
					// composeFilteredBitmap, which recycles the plain bitmap.
					Bitmap image = editService.getArtEffectNumber() == 1024 ? composeFilteredBitmap(bitmap) : bitmap;
					prefs.getInt("Orientation", 0);
					System.gc();
					return writeFilteredJpeg(shareAfterSave, image, savePath);

				} catch (OutOfMemoryError e) {
					AppLog.errorLogWithThrowable(TAG, "OutOfMemoryError", e);
					System.gc();
					outOfMemory = true;

				} catch (Exception e) {
					AppLog.errorLogWithThrowable(TAG, "ArtFilter faild", e);
					outOfMemory = false;
				}
				return null;

			}

			@Override
			protected void onPostExecute(FilterResult result) {
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "Filtering end");
				}
				dismissProgress();
				if (result != null) {
					Bitmap bitmap = loadPreviewBitmap(imageUri);
					bitmap.recycle();
					System.gc();
					if (shareAfterSave) {
						/* 内部で共有フラグがリセットされる。 */
						shareImage(result);
					}
					/* 共有フラグを解除。 */
					shareRequested = false;
				} else {
					if (outOfMemory) {
						outOfMemory = false;
						showErrorDialog(R.string.IDS_FAILED_TO_EDIT_ERR_ALLOCMEM);
					} else {
						showErrorDialog(R.string.ID_SAVE_ERROR_FAIL_TO_SAVE);
					}
				}
			}
		}


		// From Honeycomb MR2 on, execute() runs tasks one after another, so the thread-pool
		// executor is used to let the save run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			new FilterSaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new FilterSaveTask().execute();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The menu key is consumed after dumping the view tree, so it never reaches default menu
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			ViewTreeDumper.dumpViewTree(ViewTreeDumper.getRootView(this));
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// All touches are swallowed while an intent is pending or the progress dialog is showing,
		// which keeps taps from changing state during work.
		if (this.pendingIntent != null) {
			return true;
		} else if ((this.progressDialog != null)&& this.progressDialog.isShowing()) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void updateSettingPanelGravity() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)partColorLayout.getLayoutParams();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String panelLocation = "";
		panelLocation = pref.getString("setting_panel_location", panelLocation);
		// Only the value "0" puts the part-colour panel on the left; a missing setting or any
		// other value puts it on the right.
		if ("0".equals(panelLocation)) {
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
		} else {
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		}
		partColorLayout.setLayoutParams(lp);
	}

	public void previewFilter(int filteNumber) {
		// Does nothing without an image or for a negative index; otherwise the filter code from
		// modeCodes is sent and a preview is requested.
		if ((imageUri == null) || (filteNumber < 0)) {
			return;
		}
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "filtering preview");
		}
		editService.setArtFilterNumber(ImageConstants.modeCodes[filteNumber]);
		requestPreview();
	}

	private void showPreview(String fileName) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "preview set");
		}
		// The name from the reply is stored on the controller before the refresh, so the refresh
		// shows that result.
		editService.setFilterName(fileName);
		refreshPreviewImage();
	}

	/**
	 * Only one save runs at a time. The progress text depends on whether sharing follows. The
	 * source path and the existing file count are checked, the next name is built, and the chosen
	 * size and target path go to the filter service; its save reply continues in
	 * saveFilteredImage.
	 */
	private void startSave(boolean shareAfterSave) {
		if (saving) {
			return;
		}
		saving = true;
		System.gc();
		/* フィルター処理と保存処理のプログレスを分ける */
		if (shareAfterSave) {
			showProgress(R.string.ID_ART_PROCESSING);
		} else {
			showProgress(R.string.ID_SAVE_SAVING);
		}

		String saveFolder = Utilities.getAppFolderPath(getApplicationContext());
		final String imagePath = ImageUtils.getFilePathFromUri(this, imageUri);

		if (!Utilities.isValidFilePath(imagePath)) {
			AppLog.infoLog(TAG, "Error file . " + imageUri);
			showErrorDialog(R.string.ID_SAVE_ERROR_FAIL_TO_SAVE);
			// Every early return clears saving so that a later save can start.
			saving = false;
			return;
		}

		int count = Utilities.countOipFiles(getApplicationContext());
		if (count >= 99999) {
			AppLog.infoLog(TAG, "file count is " + count);
			showErrorDialog(R.string.ID_SAVE_ERROR_FULL);
			saving = false;
			return;
		}

		// The next number is zero-padded to six digits: with 41 existing files the name is
		// OIP000042.jpg.
		final String fileName = String.format("%s%06d.jpg", "OIP", count + 1);
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, " get filename is " + fileName);
		}
		saveFolder = saveFolder + "/" + fileName;

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		final String defaultSize = "1";
		// The stored value is an index into setting_save_size; the default "1" picks the second
		// entry.
		String size = pref.getString("setting_save_size", defaultSize);
		final String[] saveSize = getResources().getStringArray(R.array.setting_save_size);
		final String selectedSize = saveSize[Integer.valueOf(size)];
		AppLog.logIfDebug(TAG, "Savesize is saveSize");
		ArtFilterController.sendSaveMessage(this, selectedSize, saveFolder, shareAfterSave, prefs.getInt("Orientation", 0));
	}

	/**
	 * Decodes the named file from the app's private files directory. Its size is committed to
	 * prefs, where the save task reads it, and its pixels are copied into an int array before the
	 * bitmap is recycled. A 4000x3000 image needs 12 million ints, about 48 MB. A missing file
	 * returns null.
	 */
	private int[] extractPixelsFromPreview(String filePath) {
		FileInputStream fis = null;
		int[] pixels = null;
		try {
			fis = new FileInputStream(this.getFileStreamPath(filePath));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
			prefs.edit().putInt("original_width", bitmap.getWidth()).putInt("original_height", bitmap.getHeight()).commit();
			pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (FileNotFoundException e) {
			AppLog.errorLogWithThrowable(TAG, "extractPixelsFromPreview", e);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				AppLog.errorLogWithThrowable(TAG, "extractPixelsFromPreview", e);
			}
		}
		return pixels;
	}

	/**
	 * The image is compressed at quality 100 into a cache-dir temp file with the target's name,
	 * then copied into the FilterResult in 1 MiB chunks. Exif is copied from the source with the
	 * chosen orientation, and the file is added to the gallery below Android Q. Every failure
	 * deletes the target and the file at savePath and returns null.
	 */
	@SuppressLint("DefaultLocale")
	private FilterResult writeFilteredJpeg(boolean isShare, Bitmap bitmap, String savePath) {
		AppLog.logIfDebug(TAG, TAG+".save");
		boolean success = true;
		File jpegFile = new File(savePath);
		byte buf[];
		int len;

		final int outWidth = bitmap.getWidth();
		final int outHeight = bitmap.getHeight();

		FilterResult target = new FilterResult(getApplicationContext(), jpegFile.getName());
		File tmpFile = new File(getCacheDir(), jpegFile.getName());

		try {
			tmpFile.createNewFile();
			OutputStream os = new FileOutputStream(tmpFile, true);
			boolean isCompress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.close();
			if (isCompress) {
				InputStream is = new FileInputStream(tmpFile);
				buf = new byte[1048576];
				while (true) {
					if (-1 == (len = is.read(buf))) {
						break;
					}
					success = target.writeBytes(buf, 0, len);
					if (!success) {
						break;
					}
				}
				is.close();
				target.finishWrite();
				target.close();
				tmpFile.delete();
				if (!success) {
					target.delete(true);
					tmpFile.delete();
					AppLog.logIfDebug(TAG, TAG+".save compress ERROR");
					return null;
				}
				Thread.sleep(500);
			}
			bitmap.recycle();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logIfDebug(TAG, TAG+".save Exception");
			success = false;
		} finally {
			// An exception, a failed compress-copy or a write failure all end here with success
			// false, which returns null so the caller shows the save error.
			if (!success) {
				target.delete(true);
				jpegFile.delete();
				AppLog.logIfDebug(TAG, TAG+".save finally success=false");
				return null;
			}
		}

		/* Exif Write */
		saveMode = isShare;
		// The stored Orientation is added to the image view's accumulated rotation only when that
		// rotation is not a whole turn.
		int degree = prefs.getInt("Orientation", 0);
		final int addDegree = editImageView.sumDegree;
		if (addDegree % 360 != 0) {
			degree += addDegree;
		}
		int exifDegree = degree % 360;
		if (exifDegree != 0) {
			exifDegree = 0;
		}
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "degree:" + degree + " exifOri;" + exifDegree);
		}
		int exifOrientation;
		// 0, 90, 180 and 270 map to the matching ExifInterface constants; any other value is
		// passed through unchanged.
		switch (exifDegree) {
		case 0:
			exifOrientation = ExifInterface.ORIENTATION_NORMAL;
			break;
		case 90:
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
			break;
		case 180:
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
			break;
		case 270:
			exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
			break;
		default:
			exifOrientation = exifDegree;
			break;
		}

		FilterResult source = new FilterResult(getApplicationContext(), imageUri);
		boolean includeLocation = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Location data is kept only when sharing and the share_gps_flag setting is on; a plain
		// save always strips it.
		includeLocation = pref.getBoolean("share_gps_flag", false);
		if (!isShare) {
			includeLocation = false;
		}
		success = ImageUtils.saveExifBetween(getApplicationContext(), source, target, exifOrientation, !includeLocation, outWidth, outHeight);
		if (!success) {
			target.delete(true);
			jpegFile.delete();
			AppLog.logIfDebug(TAG, TAG+".save saveExif ERROR");
			return null;
		}
		// Cleared only after Exif succeeds; failures before this point leave it to the error
		// dialog to clear.
		saving = false;

		/* Media追加 */
		if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT) {
			Utilities.addToGallery(getApplicationContext(), jpegFile, "image/jpeg");
		}

		// A save without sharing ends the share request here; onPostExecute clears it again.
		if (!isShare) {
			/* 保存のみで共有フラグを解除。 */
			shareRequested = false;
		}

		AppLog.logIfDebug(TAG, TAG+".save fileUtil="+target);
		return target;
	}

	/**
	 * Stores the popup index and sends the matching colorCodes value. When the current filter code
	 * is 2305 and the effect code is 15663106, 15663107 is sent instead. A new preview is then
	 * requested.
	 */
	private void applyEffect(int selected) {
		AppLog.logIfDebug(TAG, "effectIndex=" + selected);
		effectIndex = selected;
		if (editService == null) {
			editService = ArtFilterController.getInstance();
		}
		int effectCode = ImageConstants.colorCodes[selected];
		/* 特定のフィルタと効果の組み合わせでは効果コードを置き換える */
		if ((editService.getArtFilterNumber() == 2305) && (effectCode == 15663106)) {
			effectCode = 15663107;
		}
		editService.setArtEffectNumber(effectCode);
		requestPreview();
	}

	/**
	 * The current preview bitmap's size is the fallback when no resize size is stored, so the
	 * drawable must be a BitmapDrawable. Four other screens' static flags are set so they pick up
	 * the change, then the preview request goes to the filter service; its reply arrives as a
	 * non-save 522 message.
	 */
	private void requestPreview() {
		Point displaySize = ImageUtils.getDisplaySize(this);
		Bitmap bitmap = ((BitmapDrawable) editImageView.getDrawable()).getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Point resizedSize = new Point(prefs.getInt("resize_width", width), prefs.getInt("resize_height", height));
		ColorCreatorActivity.filterRefreshPending = true;
		ToneControlActivity.isFilterChanged = true;
		SignActivity.isTextEditPending = true;
		TrimmeActivity.isCropSaveStarted = true;
		ArtFilterController.sendPreviewMessage(SelectFilterActivity.this, displaySize, resizedSize, prefs.getInt("Orientation", 0));
	}

	private void releasePreview() {
		if (this.editImageView!=null) {
			this.editImageView.resetKeepFileName();
		}
	}

	/**
	 * Tells the filter service that the image changed, then posts the scroll so it runs on a later
	 * pass of the UI thread rather than immediately.
	 */
	private void scrollToTop() {
		ArtFilterController.sendChangeImageMessage(this);
		final ViewParent parent = thumbnailLayout.getParent();
		if (parent != null) {
			if (parent instanceof ScrollView) {
				((ScrollView) parent).post(new Runnable() {
					@Override
					public void run() {
						((ScrollView) parent).scrollTo(0, 0);
					}
				});
			} else if (parent instanceof HorizontalScrollView) {
				((HorizontalScrollView) parent).post(new Runnable() {
					@Override
					public void run() {
						((HorizontalScrollView) parent).scrollTo(0, 0);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		this.shareRequested = false;
		this.resultPending = false;

		if ((resultCode == RESULT_OK) && (requestCode != 400)) {
			releasePreview();
		}
		boolean replaceThumbs = (intent!=null) && (intent.getData()!=null) && (resultCode == RESULT_OK);
		if (replaceThumbs) {
			scrollToTop();
			if ((requestCode == 100) && (imageUri != null) && (imageUri == intent.getData())) {
				// 同じものが選択された
				return;
			}
			if ((requestCode == 100) || (requestCode == 200) || (requestCode == 300)) {
				imageUri = intent.getData();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("Orientation", intent.getIntExtra("Orientation", 0));
				editor.commit();

				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "create thumbnails");
				}
				thumbnailLayout.removeAllViews();
				selectedIndex = 0;

				// The cache key joins the selected index and hue, for example "0:12". The file
				// name is the path with "/" and ":" removed, so /sdcard/DCIM/a.jpg becomes
				// sdcardDCIMa.jpg.
				if (!this.editImageView.showPreview(loadPreviewBitmap(imageUri), selectedIndex + ":" + (int) getPartColorHue(),
						ImageUtils.getFilePathFromUri(this.getApplicationContext(), imageUri).replace("/", "").replace(":", ""))) {
					ToastUtil.makeText(this.getApplicationContext(), R.string.ID_SELECT_PHOTO_ERROR_FAILE_TO_LOAD_IMAGE, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
		} else if (resultCode == RESULT_CANCELED) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "cancel selecting picture");
			}
		}
		if (requestCode == 200) {
			if (replaceThumbs) {
				refreshThumbnails();
			}
		} else if (requestCode == 500) {
			this.pendingIntent = null;
		}
	}

	@Override
	public void onBackPressed() {
		// saveMode is cleared after the default back handling runs.
		super.onBackPressed();
		if (this.saveMode) {
			this.saveMode = false;
		}
	}

}
