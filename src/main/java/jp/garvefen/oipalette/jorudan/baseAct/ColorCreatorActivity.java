/*
 * Screen that hosts the color creator dial for editing a photo, built on BaseEditActivity's
 * preview, edit service and menu. The dial reports each selection through onSelectionChanged,
 * which stores color and vividness in editService, sets the tool's enabled state and reset item,
 * raises refresh flags on other edit screens and redraws the preview. The static flags
 * filterRefreshPending and settingsRefreshPending let other code ask for a preview rebuild on the
 * next onResume. Touches are blocked while an intent is pending or the progress dialog shows, and
 * the menu key dumps the view tree.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.viewutil.ViewTreeDumper;
import jp.garvefen.oipalette.jorudan.baseView.ColorCreatorDial;

/**
 * 色調変更コントロールの画面
 *
 */
@SuppressLint("DefaultLocale")
public class ColorCreatorActivity extends BaseEditActivity implements ColorCreatorDial.ColorChangeListener {

    public static final String TAG = ColorCreatorActivity.class.getSimpleName();

	private LinearLayout toneControlRoot;

	private ColorCreatorDial colorCreatorDial;

	private boolean bypassBack;
	private boolean touchDown = false;				///< タッチダウンフラグ

	private Intent pendingIntent = null;

	public boolean isBusy = false;

	public static boolean filterRefreshPending = false;
	public static boolean settingsRefreshPending = false;

	private void applyPanelLocation() {
		// Applying panel location setting.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) toneControlRoot.getLayoutParams();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Any value other than "0", including the empty default when the setting is unset, puts
		// the panel at the bottom right.
		String panelLocation = pref.getString("setting_panel_location", "");

		// Bottom-left
		if ("0".equals(panelLocation)) {
			layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		}
		// Bottom-right
		else {
			layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		}
		toneControlRoot.setLayoutParams(layoutParams);
	}

	public static void resetStaticFlags() {
		if (settingsRefreshPending) {
			// Each flag is cleared only if it is set, so both are false afterwards whatever their
			// earlier values.
			settingsRefreshPending = !settingsRefreshPending;
		}
		if (filterRefreshPending) {
			filterRefreshPending = !filterRefreshPending;
		}
	}


	@Override
	protected void updatePreviewLayout()
	{
		LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.body);
		FrameLayout.LayoutParams paramsRoot = (FrameLayout.LayoutParams) layoutRoot.getLayoutParams();
		FrameLayout frameLayoutPreview = (FrameLayout)findViewById(R.id.preview);
		LinearLayout.LayoutParams paramsPreview = (LinearLayout.LayoutParams)frameLayoutPreview.getLayoutParams();
		FrameLayout frameLayoutContent = (FrameLayout) findViewById(R.id.content);
		LinearLayout.LayoutParams paramsContent = (LinearLayout.LayoutParams)frameLayoutContent.getLayoutParams();
		FrameLayout.LayoutParams paramsThumb = (FrameLayout.LayoutParams)thumbnailLayout.getLayoutParams();
		
		// 高さが未取得の場合のみ、保存された値を読み込む。

		if(titleBarHeight == 0){
			// Zero means the height has not been measured yet, so the stored value is used
			// instead; if nothing is stored, the default keeps it at zero.
			titleBarHeight = prefs.getInt("titleBarHeight", titleBarHeight);
		}
		if(tabWidgetHeight == 0){
			tabWidgetHeight = prefs.getInt("tabWidgetHeight", tabWidgetHeight);
		}

		Point size = ImageUtils.getDisplaySize(this);
		// The preview gets the screen height left after the content panel, tab widget, title bar,
		// status bar and a further 3 px. For example, a 1920 px screen with 600, 150, 168 and 75
		// gives 1920 − 600 − 150 − 168 − 75 − 3 = 924.
		paramsPreview.height = size.y - paramsContent.height - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3;
		paramsPreview.width = size.x;
		paramsPreview.topMargin = 0;
		frameLayoutPreview.setLayoutParams(paramsPreview);
		frameLayoutContent.setLayoutParams(paramsContent);
		thumbnailLayout.setLayoutParams(paramsThumb);
		layoutRoot.setLayoutParams(paramsRoot);
	}

	@Override
	protected void onPreviewReady()
	{
		MainTabActivity parent = (MainTabActivity) getParent();
		// The reset item and the edit flag on the parent tab screen follow whether the color
		// creator tool is enabled.
		if (editService.isToolEnabled(R.string.ID_COLOR_CREATOR)) {
			menu.findItem(R.id.common_actionbar_reset).setVisible(true);
			parent.setEditFlagVisible(true);
		} else {
			menu.findItem(R.id.common_actionbar_reset).setVisible(false);
			parent.setEditFlagVisible(false);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();

		// The event is consumed, so the menu key never reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// 現在のActivityのViewツリーをダンプする
			ViewTreeDumper.dumpViewTree(ViewTreeDumper.getRootView(this));
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		// Any non-null pendingIntent swallows every touch, before the progress dialog is checked.
		if(pendingIntent != null) {
			return true;
		}
		// キャンセル処理中ならタッチを受け付けない
		if (progressDialog != null && progressDialog.isShowing()){
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onFilterToggled()
	{
		FrameLayout frameLayoutSign = (FrameLayout)findViewById(R.id.preview_sign);

		// The dial gets the compare state before the views change, and loadState then reloads the
		// dial for the same state.
		colorCreatorDial.setCompare(showOriginal);

		if (showOriginal) {
			// Showing the original hides the root and sign layers and uses refreshPreview. The
			// edited view shows them again and rebuilds with refreshPreviewImage.
			frameLayoutRoot.setVisibility(View.INVISIBLE);
			frameLayoutSign.setVisibility(View.INVISIBLE);
			// プレビュー画像表示を更新
			refreshPreview();
		} else {
			frameLayoutRoot.setVisibility(View.VISIBLE);
			frameLayoutSign.setVisibility(View.VISIBLE);
			// プレビュー画像表示を更新
			refreshPreviewImage();
		}
		colorCreatorDial.loadState(showOriginal);
	}

	@Override
	protected void onSaveRequested()
	{
    	// Saving turns the tool off and leaves the original view before the dial is reset.
    	editService.setToolEnabled(R.string.ID_COLOR_CREATOR, false);
		if (showOriginal) {
			showOriginal = !showOriginal;
		}
		colorCreatorDial.reset();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (bypassBack) {
			bypassBack = false;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "SelectFilterActivity.onCreate");
		}

		toneControlRoot = (LinearLayout)findViewById(R.id.tone_control_root);
		colorCreatorDial = (ColorCreatorDial)findViewById(R.id.colorCreatorDial);
		colorCreatorDial.setCallback(this);

		colorCreatorDial.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Lifting a finger off the dial while the original is shown switches back to the
				// edited view. Returning false lets the dial still handle the event.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// オリジナル表示中なら表示を切り替える
					if (showOriginal) {
						toggleOriginal();
					}
				}
				return false;
			}
		});

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "SelectFilterActivity.onKeyUp keyCode: " + keyCode + " isTouchDown: " + touchDown);
		}

		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (editImageView != null) {
			editImageView.cancelPendingTask();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 更新フラグが立っている場合は、プレビューイメージを再作成します。
	 */
	@Override
	protected void onResume() {
		// Either flag triggers a rebuild. resetStaticFlags clears both, so the second check is
		// false once the first has fired and the preview is rebuilt only once.
		if (settingsRefreshPending) {
			refreshPreviewImage();
			resetStaticFlags();
		}
		if (filterRefreshPending) {
			refreshPreviewImage();
			resetStaticFlags();
		}
		// These steps run before super.onResume, so the panel position picks up a changed setting
		// each time the screen returns.
		signsLocked = true;
		applyPanelLocation();

		super.onResume();

	}

	@Override
	public void onUserLeaveHint() {
		AppLog.logIfDebug(TAG, TAG+".onUserLeaveHint() ");
	}

	@Override
	public void onSelectionChanged(int type, int value) {
		if (showOriginal) {
			// Any selection leaves the original view before the new settings are stored.
			showOriginal = !showOriginal;
		}

		editService.setColorCreatorColor(type);
		editService.setColorCreatorVivid(value);

		// With type 0 and value 4 the tool is disabled and the reset item hidden; any other pair
		// enables both.
		if (type == 0 && value == 4) {
			editService.setToolEnabled(R.string.ID_COLOR_CREATOR, false);
			updateResetItem(false);
		} else {
			editService.setToolEnabled(R.string.ID_COLOR_CREATOR, true);
			updateResetItem(true);
		}

		SelectFilterActivity.needsFilterRefresh = true;
		ToneControlActivity.isColorChanged = true;
		SignActivity.isCropPending = true;
		refreshPreviewImage();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_edit_color_creator_j;
	}

}
