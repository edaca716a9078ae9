/*
 * Runs the sign editing tab on top of BaseEditActivity. The layout comes from getLayoutResId, and
 * sign views from the edit service are added over the preview, each followed by its family of
 * mirrors. A SignFragment found in onCreate owns the sign menu and its delete mode; touches on the
 * image and key-ups first ask it to leave delete mode. Public static pending flags, shared by
 * every instance, record text, crop or filter edits; onResume refreshes the preview image when any
 * of them is set and then clears them all. Touch input is swallowed while a progress dialog is
 * showing.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.viewutil.ViewTreeDumper;

@SuppressLint("DefaultLocale")
public class SignActivity extends BaseEditActivity implements View.OnClickListener{


	public final static String TAG = SignActivity.class.getSimpleName();

	private boolean isTouchDown = false;

	private Intent pendingIntent = null;

	private SignFragment signFragment;

	// 文字入力した際のステータス保持変数
	public static boolean isTextEditPending = false;
	public static boolean isCropPending = false;
	public static boolean isFilterPending = false;

	public boolean hasPendingChanges = false;


	public boolean isPreviewLocked = false;

	public boolean hasSignChanges = false;

	public boolean previewPending = false;
	public boolean signInProgress = false;
	public boolean previewImageSet = false;
	public boolean scaleOnChangePreview = false;
	public boolean overlayShowing = false;
	public boolean saveSignOnPause = false;

	public void closeOverlay() {
		overlayShowing = false;
	}


	//指定されたペンディング中の処理をクリアする。
	public static void clearPendingFlags() {

		// Each flag that is set is inverted, which makes it false; flags already false are left
		// alone, so after the call all three are false.
		if(isTextEditPending) {
			isTextEditPending = !isTextEditPending;
		}

		if(isFilterPending) {
			isFilterPending = !isFilterPending;
		}

		if(isCropPending) {
			isCropPending = !isCropPending;
		}

	}

	private boolean backPending;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_edit_sign_j;
	}

	@Override
	protected void updatePreviewLayout() {


		LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.body);
		// These casts assume the layout nests body in a RelativeLayout and preview and content in
		// a LinearLayout; any other parent type throws ClassCastException.
		RelativeLayout.LayoutParams bodyParams = (RelativeLayout.LayoutParams) bodyLayout.getLayoutParams();
		FrameLayout previewLayout = (FrameLayout) findViewById(R.id.preview);
		LinearLayout.LayoutParams previewParams = (LinearLayout.LayoutParams) previewLayout.getLayoutParams();
		FrameLayout contentLayout = (FrameLayout) findViewById(R.id.content);
		LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
		FrameLayout.LayoutParams thumbnailParams = (FrameLayout.LayoutParams) thumbnailLayout.getLayoutParams();

		// A value of zero means the height has not been measured in this instance, so the value
		// saved in prefs is used; it stays 0 if nothing was ever saved.
		if(titleBarHeight == 0) titleBarHeight = prefs.getInt("titleBarHeight", 0);
		if(tabWidgetHeight == 0) tabWidgetHeight = prefs.getInt("tabWidgetHeight", 0);

		// The preview gets the display height minus content, tab widget, title bar, status bar and
		// 3 more, e.g. 1920 - 400 - 100 - 150 - 75 - 3 = 1192, plus the full display width.
		final Point displaySize = ImageUtils.getDisplaySize(this);

		// コンテンツの高さを差し引く。
		previewParams.height = displaySize.y - contentParams.height - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3;
		previewParams.width = displaySize.x;

		previewParams.topMargin = 0;


		// The params are set back so the new size takes effect; contentParams, thumbnailParams and
		// bodyParams are reapplied unchanged.
		previewLayout.setLayoutParams(previewParams);
		contentLayout.setLayoutParams(contentParams);

		thumbnailLayout.setLayoutParams(thumbnailParams);

		bodyLayout.setLayoutParams(bodyParams);
	}

	@Override
	public boolean isCropMode() {
		// Returns false while signFragment is null, so a call made before onCreate has found the
		// fragment does not throw.
		return (!(this.signFragment == null)) &&  this.signFragment.settingPreview;
	}


	@Override
	protected void onPreviewReady() {

		// This cast assumes the activity is hosted inside MainTabActivity.
		final MainTabActivity parent = (MainTabActivity) getParent();

		// すべて削除
		if(editService.isToolEnabled(R.string.IDS_SIGN)) {

			// The reset item and the parent's edit flag are shown only while the sign tool is
			// enabled, and hidden otherwise.
			this.menu.findItem(R.id.common_actionbar_reset).setVisible(true);
			parent.setEditFlagVisible(true);

		} else {

			menu.findItem(R.id.common_actionbar_reset).setVisible(false);
			parent.setEditFlagVisible(false);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {


		// キーコードの取り出し
		int keyCode = event.getKeyCode();

		// MENU key events, both down and up, are consumed here to dump the view tree and never
		// reach the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			ViewTreeDumper.dumpViewTree(ViewTreeDumper.getRootView(this));
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Touches are consumed without being dispatched while pendingIntent is set or a progress
		// dialog is showing.
		if(this.pendingIntent != null) {
			return true;
		}

		if(this.progressDialog != null && this.progressDialog.isShowing()) {

			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onFilterToggled() {

		final FrameLayout previewSignLayout = (FrameLayout) findViewById(R.id.preview_sign);


		// While the original is shown, the frame root and the sign overlay are hidden and
		// refreshPreview runs; switching back shows them again and rebuilds the filtered bitmap
		// with refreshPreviewImage.
		if(showOriginal) {

			frameLayoutRoot.setVisibility(View.INVISIBLE);
			previewSignLayout.setVisibility(View.INVISIBLE);

			refreshPreview();

		} else {

			frameLayoutRoot.setVisibility(View.VISIBLE);
			previewSignLayout.setVisibility(View.VISIBLE);



			//ビットマップをフィルター処理に基づいて更新します。
			refreshPreviewImage();
		}
	}

	@Override
	protected void onSaveRequested() {


		// Saving turns the sign tool off and clears the fragment's signs.
		editService.setToolEnabled(R.string.IDS_SIGN, false);
		signFragment.resetSign();

	}

	// サインのカスタムビューで領域外をタッチした際の処理
	public boolean closeSignIfShown() {

		// Returns true only when delete mode was active and has now been exited, which lets
		// callers treat the event as consumed.
		if (signFragment.isDeleteMode()) {

			signFragment.exitDeleteMode();

			return true;
		}

		return false;
	}

	public EditImageView getEditImageView() {

		return editImageView;
	}

	public void showMessageDialog(int resId) {


		String message = getResources().getString(resId);

		// メッセージダイアログ表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		// The dialog cannot be cancelled, so only OK closes it; the font size is applied after
		// show().
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();


		Utilities.setDialogFontSize(dialog);



	}

	@Override
	public void onBackPressed() {


		// 戻るボタン動作の親のメソッド
		super.onBackPressed();

		// backPending is cleared only after the superclass has handled the back press.
		if (backPending) {

			backPending = false;
		}

	}

	@Override
	public void onClick(View v) {

		// Only logs the touch state, and only when debug logging is on.
		if (AppLog.isDebugLoggable()) {

			AppLog.debugLog(TAG, "SelectFilterActivity.onClick isTouchDown: " + isTouchDown);
		}


		if (isTouchDown) {


		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (AppLog.isDebugLoggable()) {

			AppLog.debugLog(TAG, "SelectFilterActivity.onCreate");
		}


		// サイン表示用のFragment
		signFragment = (SignFragment) getFragmentManager().findFragmentById(R.id.sign_frag);


		// The listener first leaves the original view, then consumes the touch only if delete mode
		// was exited; otherwise the touch passes on to the image view.
		editImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				
				if (showOriginal) {

					toggleOriginal();
				}

				// サインのメニューを閉じる
				return closeSignIfShown();
			}
		});

		// 文字入力したときのステータスを取り消しのフラグに設定
		prefs.edit().putBoolean("isEditTextSign", false).commit();

		// Both text-sign flags in prefs are reset to false on every creation; commit writes each
		// one synchronously.
		prefs.edit().putBoolean("isEditTextSignCancel", false).commit();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {


		// signFragment must be non-null here; all other key-ups return false without calling
		// super.
		if(signFragment.isDeleteMode()) {

			signFragment.exitDeleteMode();
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {


		// The bitmap is refreshed once for any mix of pending flags, then all flags are cleared so
		// the next resume does not refresh again.
		if(isFilterPending || isCropPending || isTextEditPending) {

			//ビットマップをフィルター処理に基づいて更新します。
			refreshPreviewImage();

			// ペンディング中のステータスを取り消し
			clearPendingFlags();

		}

		if(this.signFragment != null) {

			// The fragment receives the base class's window focus state, and signs are unlocked
			// before super.onResume runs.
			this.signFragment.setHasFocusFlag(this.hasWindowFocus);
		}

		this.signsLocked = false;

		super.onResume();
	}

	@Override
	public void onUserLeaveHint() {


		AppLog.logIfDebug(TAG, TAG + ".onUserLeaveHint() ");

	}

	@Override
	protected void addSignViews() {

		// サイン追加するレイアウト
		final FrameLayout previewSignLayout = (FrameLayout) findViewById(R.id.preview_sign);

		for (SignActionImageView signView : editService.getSignActionViews()) {

			try {

				// Each sign gets the current lock state and is added before its family mirrors, so
				// the mirrors draw above it.
				signView.setLock(signsLocked);
				previewSignLayout.addView(signView);

				for(SignActionImageView mirror : signView.getFamily()){

					previewSignLayout.addView(mirror);
				}

			} catch (Exception ex) {
				// A failure on one sign is logged and the loop moves on to the next; views added
				// before the failure stay in the layout.
				AppLog.errorLog(TAG, ex.getMessage());
			}
		}
	}
}
