package jp.garvefen.oipalette.photostory.fragment;

import androidx.core.view.MotionEventCompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.jorudan.baseAct.ClickChangeImageView;
import jp.garvefen.oipalette.jorudan.baseAct.EditHandSignSurfaceView;
import jp.garvefen.oipalette.jorudan.baseAct.EditImageSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.EditSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.EditTextSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;
import jp.garvefen.oipalette.jorudan.baseAct.SelectSignImageSourceActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SignActionImageView;
import jp.garvefen.oipalette.jorudan.baseAct.ImageConstants;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;
import jp.garvefen.oipalette.photostory.view.PhotoStoryLayout;

//-------------------------------------------------------
/** 署名画面の処理を担当する。<p>
 *
 */
public class SignFragment extends Fragment
	implements
		View.OnClickListener,
		View.OnTouchListener,
		View.OnFocusChangeListener,
		SignTypeDialogFragment.SignTypeListener,
		SignActionImageView.DragEndCallback,
		SignActionImageView.ActionUpCallback,
		View.OnLongClickListener
{
	/**	クラス名を保持する */
	static final String TAG = SignFragment.class.getSimpleName();

	/** View Group for show thumbnails of SIGN */
	public LinearLayout signList;

	/** ダブルタップ判定中か */
	private boolean dragPending				= true;
	/** currently multitouching */
	private boolean multiTouchActive		= false;
	/** currently touching */
	private boolean touchedDown				= false;
	/** last touch time of touching event */
	private long lastTouchTime				= System.currentTimeMillis();
	/** 一時停止中か */
	private boolean paused					= false;
	private String signOverlapMode			= "overwrap_sign_and_edit";

	/** 次回のプレビュー設定を省略するか */
	private boolean skipNextSetup = false;

	/** 編集系画面から戻ってきた時　初期化回避のため */
	private boolean editReturning = false;

	/** 最初のresume時はtrueにする　新規画像のサムネイルを出すため */
	private boolean firstResume = true;
	/** SIGN画像一覧を選択モードにするか */
	private boolean selectMode = false;
	/** 非表示になる前に署名枠が表示されていたか */
	private boolean wasFrameVisible = false;

	/** 画面サイズ */
	private Point screenSize;
	/**
	 * Set in onCreateView and used by both thumbnail builders to inflate one list element per
	 * call, so no thumbnail can be built before onCreateView has run.
	 */
	private LayoutInflater inflater;

	/** プリファレンスインタフェース・オブジェクト */
	SharedPreferences prefs;
	/** keeps counted how clicks were made to select SIGN image*/
	private int clickCount;
	/** keeps the latest selected view */
	ClickChangeImageView currentFocus;

	/** current selected SIGN image instance */
	public SignActionImageView signImage;
	/** 署名画像の座標情報 */
	public Matrix signMatrix;
	/** 署名画像のビットマップ */
	public Bitmap signBitmap;
	/** 当該署名処理のプレビュー継続中か */
	public boolean settingPreview;

	/** プレビュー設定の遅延実行用ハンドラ */
	Handler uiHandler;

	/**
	 * Default display of the window; it is fetched again in onActivityCreated, onResume and
	 * onConfigurationChanged, each time just before readDisplaySize fills screenSize from it.
	 */
	Display display;
	/** 新規サインのリスト */
	private List<Integer> newSignIds ;
	/** ロゴ画像のリスト */
	private List<Integer> omd1Ids ;
	/**
	 * Each logo list holds four drawable ids in the order white, white thin, black, black thin,
	 * filled only by populateIconLists after resetSignLists has made the lists new.
	 */
	private List<Integer> omd2Ids ;
	private List<Integer> penIds ;
	private List<Integer> stylusIds ;
	private List<Integer> esystemIds ;
	private List<Integer> toughIds ;
	/** ロゴ画像（別版）のリスト */
	private List<Integer> omd1AltIds ;
	/**
	 * Each Alt list holds the same four variants of the alternative artwork and is handed to the
	 * thumbnail together with the matching main list through setDrawableIds.
	 */
	private List<Integer> omd2AltIds ;
	private List<Integer> penAltIds ;
	private List<Integer> stylusAltIds ;
	private List<Integer> esystemAltIds ;
	private List<Integer> toughAltIds ;

	/** プレビューレイアウト */
	private FrameLayout previewLayout;

	/** シングルトンとして動作するコントローラ */
	ArtFilterController signRegistry;

	// ---------------------------------------------
	/**
	 * フォーカス変更時の処理（ログ出力のみ）
	 */

	@Override
	public void onFocusChange(
		View view,
		boolean hasFocus
	) {
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,"onFocusChange: "+TAG);
		}
	}

	// ---------------------------------------------
	/**
	 * Fragment pause method. <p>
	 *
	 */
	@Override
	public void onPause() {
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,"onPause signFragment");
		}
		// While this flag is set, onClick ignores taps and onTouch returns false without handling
		// the event; onResume clears it again.
		paused = true;
		super.onPause();
	} // public void onPause

	// ---------------------------------------------
	/**
	 * Fragment resume method. <p>
	 *
	 */
	@Override
	public void onResume() {
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,"onResume signfragment");
		}

		// The registry is fetched once and kept; createSignThumbnail, onClick and the gesture
		// handlers read it, so it has to be set before loadSignList runs further down.
		if(signRegistry == null) {
			signRegistry	= ArtFilterController.getInstance();
		}
		// Screen size is read again on every resume so thumbnail sizes and getPreviewWidth follow
		// a rotation or display change made while the fragment was paused.
		display = ((android.view.WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenSize = new Point();
		readDisplaySize(display, screenSize);

		// SIGN_IMAGE_NEW asks for the list to be rebuilt and the new sign to take focus, and
		// createCustomSignThumbnail clears it; SIGN_IMAGE_CLEAR asks for a placed hand sign
		// preview to be removed.
		boolean isNew = prefs.getBoolean("SIGN_IMAGE_NEW", false);
		boolean isClear = prefs.getBoolean("SIGN_IMAGE_CLEAR", false);
		// Clearing is skipped while a new sign is pending, and then the CLEAR flag stays set for a
		// later resume; only a preview whose tag starts with handSignPreview_ is removed.
		if(!isNew && isClear){
			if(signImage != null) {
				String stringTag = (String) signImage.getTag();
				if(stringTag != null && stringTag.startsWith("handSignPreview_")) {
					clearSignPreview();
				}
			}
			prefs.edit()
				.putBoolean("SIGN_IMAGE_CLEAR", false)
				.commit();
		}


		// The list is rebuilt only on the first resume or after a new sign. resetSignLists has to
		// come first because populateIconLists only appends, so without it every id would appear
		// twice in the lists.
		if(isNew || firstResume){ // サイン画像を編集後に戻ってきた時も、アップデートする

			resetSignLists();
			loadSignList();

			if(firstResume){
				// Flips to false so later resumes skip the rebuild unless a new sign is pending.
				firstResume = !firstResume;
			}
		}

		// フレーム表示
		if(signImage != null){
			// The visibility of whichever family member the iterator returns first decides whether
			// the frame is shown, so the frame matches the buttons after returning; with an empty
			// family nothing changes.
			Iterator<SignActionImageView> iter = signImage.getFamily().iterator();
			if(iter.hasNext()){
				SignActionImageView button = iter.next();

				setPreviewFrameVisibility(signImage, button.getVisibility());
			}
		}


		paused = false;

		if(editReturning) {
			// An edit return that createCustomSignThumbnail did not consume is dropped here, so a
			// later new-sign resume takes the create path rather than the applySignPreview redraw.
			editReturning = false;
		}

		super.onResume();
	} // public void onResume


	/**
	 * createViewメソッド. <p>
	 *
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,"onCreateView");
		}
		this.inflater = inflater;
		// The handler is created here and used by setPreviewImage to post the delayed placement.
		uiHandler = new Handler();

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_edit_sign, container, false);
	} // public View onCreateView

	// ---------------------------------------------
	/**
	 * SIGN画像のリソースIDを各リストに登録する
	 */
	public void populateIconLists() {
		// Only appends, so callers must call resetSignLists first or each call doubles every list.
		// The white, white thin, black, black thin order is the order handed to each logo
		// thumbnail through setDrawableIds.
		newSignIds.add(R.drawable.si_01_sign_new);
		omd1Ids.add(R.drawable.si_02_logo_omd1_white);
		omd1Ids.add(R.drawable.si_02_logo_omd1_white_thin);
		omd1Ids.add(R.drawable.si_02_logo_omd1_black);
		omd1Ids.add(R.drawable.si_02_logo_omd1_black_thin);
		omd1AltIds.add(R.drawable.si_82_logo_omd1_white);
		omd1AltIds.add(R.drawable.si_82_logo_omd1_white_thin);
		omd1AltIds.add(R.drawable.si_82_logo_omd1_black);
		omd1AltIds.add(R.drawable.si_82_logo_omd1_black_thin);
		omd2Ids.add(R.drawable.si_03_logo_omd2_white);
		omd2Ids.add(R.drawable.si_03_logo_omd2_white_thin);
		omd2Ids.add(R.drawable.si_03_logo_omd2_black);
		omd2Ids.add(R.drawable.si_03_logo_omd2_black_thin);
		omd2AltIds.add(R.drawable.si_83_logo_omd2_white);
		omd2AltIds.add(R.drawable.si_83_logo_omd2_white_thin);
		omd2AltIds.add(R.drawable.si_83_logo_omd2_black);
		omd2AltIds.add(R.drawable.si_83_logo_omd2_black_thin);
		penIds.add(R.drawable.si_04_logo_pen_white);
		penIds.add(R.drawable.si_04_logo_pen_white_thin);
		penIds.add(R.drawable.si_04_logo_pen_black);
		penIds.add(R.drawable.si_04_logo_pen_black_thin);
		penAltIds.add(R.drawable.si_84_logo_pen_white);
		penAltIds.add(R.drawable.si_84_logo_pen_white_thin);
		penAltIds.add(R.drawable.si_84_logo_pen_black);
		penAltIds.add(R.drawable.si_84_logo_pen_black_thin);
		stylusIds.add(R.drawable.si_05_logo_stylus_white);
		stylusIds.add(R.drawable.si_05_logo_stylus_white_thin);
		stylusIds.add(R.drawable.si_05_logo_stylus_black);
		stylusIds.add(R.drawable.si_05_logo_stylus_black_thin);
		stylusAltIds.add(R.drawable.si_85_logo_stylus_white);
		stylusAltIds.add(R.drawable.si_85_logo_stylus_white_thin);
		stylusAltIds.add(R.drawable.si_85_logo_stylus_black);
		stylusAltIds.add(R.drawable.si_85_logo_stylus_black_thin);
		esystemIds.add(R.drawable.si_06_logo_esystem_white);
		esystemIds.add(R.drawable.si_06_logo_esystem_white_thin);
		esystemIds.add(R.drawable.si_06_logo_esystem_black);
		esystemIds.add(R.drawable.si_06_logo_esystem_black_thin);
		esystemAltIds.add(R.drawable.si_86_logo_esystem_white);
		esystemAltIds.add(R.drawable.si_86_logo_esystem_white_thin);
		esystemAltIds.add(R.drawable.si_86_logo_esystem_black);
		esystemAltIds.add(R.drawable.si_86_logo_esystem_black_thin);
		toughIds.add(R.drawable.si_07_logo_tough_white);
		toughIds.add(R.drawable.si_07_logo_tough_white_thin);
		toughIds.add(R.drawable.si_07_logo_tough_black);
		toughIds.add(R.drawable.si_07_logo_tough_black_thin);
		toughAltIds.add(R.drawable.si_87_logo_tough_white);
		toughAltIds.add(R.drawable.si_87_logo_tough_white_thin);
		toughAltIds.add(R.drawable.si_87_logo_tough_black);
		toughAltIds.add(R.drawable.si_87_logo_tough_black_thin);
	} // public void populateIconLists

	// ---------------------------------------------
	/**
	 * SIGN画像のサムネイルリスト読み込み
	 */
	public void loadSignList() {
		// Called from onResume right after resetSignLists, so populating here fills the fresh
		// lists that the createSignThumbnail calls below read.
		populateIconLists();

		final FragmentActivity _activity = getActivity();
		if(_activity == null) {
			/* Activityが破棄されている場合は処理しない */
			AppLog.logIfDebug(TAG, "asyncSetUpList skip (activity is null)");
			return;
		}

		// getView() is non-null only after onCreateView, which is one reason the list is built
		// from onResume rather than from onCreate.
		signList = (LinearLayout)(this.getView().findViewById(R.id.sign_list));
		// The list is rebuilt as the new-sign button, then the custom signs, then the six logos.
		// setDeleteButtonsVisibility and saveCurrentImageMatrix count on this layout.
		signList.removeAllViews();


		if(AppLog.isDebugLoggable()) {
			if(currentFocus == null) {
				AppLog.debugLog(TAG, "currentFocos: is null");
			} else {
				AppLog.debugLog(TAG, "currentFocos: is not null");
			}
		}



		// 新規追加
		createSignThumbnail(newSignIds, null, R.drawable.si_01_sign_new);


		// SIGN_IMAGE_NAMES holds comma-separated preview file names; for example
		// "handSignPreview_1,textSignPreview_2" yields two custom thumbnails, and an empty string
		// yields none.
		String signImageNames = prefs.getString("SIGN_IMAGE_NAMES", "");
		if(!"".equals(signImageNames)){
			String[] signImageName;
			if(signImageNames.contains(",")){ // 複数
				signImageName = signImageNames.split(",");
			}else{ // 1つ
				signImageName = new String[] {signImageNames};
			}

			String suffix;
			Bitmap thumb;
			Bitmap taget;
			int type = 0;
			// The loop runs backwards, so the last stored name appears first after the new-sign
			// button; empty entries, as produced by doubled or leading commas, are skipped.
			for(int i = signImageName.length-1; i >= 0; i--){
				suffix = signImageName[i];
				if("".equals(suffix)) continue;

				// Hand and text signs keep a separate thumbnail file whose name swaps the prefix
				// before the first underscore, so handSignPreview_3 becomes handSignThumb_3. An
				// image sign loads its preview file again as its thumbnail.
				if(suffix.startsWith("handSignPreview_")){
					suffix = "handSignThumb_" + suffix.substring(suffix.indexOf("_")+1);

					type = R.string.IDS_HANDWRITING;
				}else if(suffix.startsWith("imageSignPreview_")){
					// 画像だけある

					type = R.string.IDS_IMAGE_SIGN;

				}else if(suffix.startsWith("textSignPreview_")){
					suffix = "textSignThumb_" + suffix.substring(suffix.indexOf("_")+1);

					type = R.string.IDS_TEXT_SIGNETURE;
				}else{
					// A name with an unknown prefix gets an empty thumbnail name and type 0, so
					// createCustomSignThumbnail sets neither a type tag nor a name tag on it.
					suffix = "";
					type = 0;
				}

				// thumb is the small picture for the list and taget the full preview image;
				// createCustomSignThumbnail shows thumb alone when taget is null.
				thumb	= EditHandSignSurfaceView.loadBitmap(suffix, _activity);
				taget	= EditHandSignSurfaceView.loadBitmap(signImageName[i], _activity);

				createCustomSignThumbnail(thumb, taget, type, signImageName[i]);

			}
		}

		// サムネイル群を順番にセットする
		createSignThumbnail(omd1Ids, omd1AltIds, R.drawable.si_02_logo_omd1_white);
		// Together with the omd1 call above, the six logo groups must stay last and in this order:
		// setDeleteButtonsVisibility skips the last six children, and saveCurrentImageMatrix maps
		// child count-6 through count-1 to request_color_valiation_1 through 6.
		createSignThumbnail(omd2Ids, omd2AltIds, R.drawable.si_03_logo_omd2_white);
		createSignThumbnail(penIds, penAltIds, R.drawable.si_04_logo_pen_white);
		createSignThumbnail(stylusIds, stylusAltIds, R.drawable.si_05_logo_stylus_white);
		createSignThumbnail(esystemIds, esystemAltIds, R.drawable.si_06_logo_esystem_white);
		createSignThumbnail(toughIds, toughAltIds, R.drawable.si_07_logo_tough_white);

		// No thumbnail kept its focus through the rebuild, so any sign left in the preview is
		// hidden.
		if(currentFocus == null){
			/* 選択されているサインなし */
			hideSignPreview();
		}

		if(AppLog.isDebugLoggable()) {
			if(currentFocus == null) {
				AppLog.debugLog(TAG, "currentFocos: is null");
			} else {
				AppLog.debugLog(TAG, "currentFocos: is not null");
			}
		}

		// request_mode 102 is written after every list build while the start methods write 100
		// before leaving for an editor; sign_frame_visibility VISIBLE is read and removed by the
		// next applySignPreview.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("request_mode", 102);
		editor.putInt("sign_frame_visibility", View.VISIBLE);
		editor.putBoolean("asyncSetUpHasExeced", true);
		editor.commit();
	} // public void loadSignList()

	// ---------------------------------------------
	/**
	 * サインプレビュー
	 */
	public void applySignPreview() {

		// Without both a focused thumbnail and a preview view there is nothing to redraw, so the
		// preview is hidden instead.
		if(currentFocus == null || signImage == null){
			/* 選択されているサインなし */
			hideSignPreview();
			return;
		}

		// if activity free (and fragment) return at once
		final Activity _activity = getActivity();
		if(_activity == null) {
			return;
		}

		// if in process, wait
		if(settingPreview == true){
			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG+" is setting sign preview : skip");
			}
			// A call while a preview is being built is dropped, not queued; setPreviewImage sets
			// the same flag.
			return;
		}

		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG +"Status of images/ curSignImage.scaleMode:"+signImage.scaleMode+"/ curSignImage.rotateMode:"
					+ signImage.rotateMode+"/ curSignImage.dragMode:"+signImage.dragMode);
		}


		// Set before any work so onClick, saveSign and onTouch stay idle while the drawable is
		// swapped; it is cleared again once the frame visibility has been applied.
		settingPreview	= true;
		signImage.setFileName("sign_image");
		Resources resource			= getResources();
		// The current placement is saved before the image is replaced, so signMatrix holds the
		// matrix that the logo and hand sign branch puts back further down.
		saveCurrentImageMatrix();

		SharedPreferences filterPrefs	= _activity.getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
		// dispWidth comes from SelectFilterActivityPref when a value was stored there; 0 means
		// unset, and the live preview width from getPreviewWidth is used instead.
		int dispWidth	= filterPrefs.getInt("dispWidth", 0);

		/* 未設定の場合は画面から得る */
		if(dispWidth == 0){
			dispWidth		= getPreviewWidth();
		}

		prefs.edit()
			.putInt("sign_image_preview_resource_size", dispWidth)
			.commit();

		// Placeholder 100 by 100 bitmap. Mode 0 and the non-text mode 1 path replace it, while the
		// text path keeps it and draws from base instead.
		Bitmap bitmap		= Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
		BitmapDrawable drawable;
		float scalePrevToResource;
		Bitmap base;

		// if mode is not clickImageView
		if(currentFocus.getMode() == 0){
			// Mode 0 is a resource-backed logo: the drawable current for the thumbnail's variant
			// is decoded and forced to a square of half the display width, so with dispWidth 1080
			// the content is 540 by 540.
			base			= ((BitmapDrawable)resource.getDrawable(currentFocus.getCurrentPreviewDrawableId())).getBitmap();
			// A mutable ARGB_8888 copy is handed to the sign view as its bitmap, leaving the
			// decoded resource bitmap apart from it.
			signBitmap		= base.copy(Bitmap.Config.ARGB_8888, true);

			Editor preferenceEdit = filterPrefs.edit();

			// Ratio of preview size to source height, e.g. a 270 px tall logo with dispWidth 1080
			// stores 540/270 = 2.0.
			scalePrevToResource	= dispWidth*0.5f/(float)base.getHeight();
			preferenceEdit.putFloat("scale_of_sign_preview_to_resource", scalePrevToResource)
				.commit();

			bitmap			= Bitmap.createScaledBitmap(base,
							(int)(dispWidth*0.5f), (int)(dispWidth*0.5f), false);
			drawable		= new BitmapDrawable(resource, bitmap);

		}else if(currentFocus.getMode() == 1){
			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG+"listmode");
			}

			// Mode 1 is a file-backed custom sign, the mode createCustomSignThumbnail sets; its
			// high-resolution image is read from the thumbnail.
			base			= ((BitmapDrawable)currentFocus.getImageDrawableForPreviewHighRes()).getBitmap();
			signBitmap		= base.copy(Bitmap.Config.ARGB_8888, true);

			Editor preferenceEdit = filterPrefs.edit();
			scalePrevToResource	= dispWidth*0.5f/(float)base.getHeight();
			preferenceEdit.putFloat("scale_of_sign_preview_to_resource", scalePrevToResource)
				.commit();

			// 文字から作られた場合はサイズそのまま表示
			if(currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE) != null
				&& (Boolean) currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)){
				drawable	= new BitmapDrawable(resource, base);
			}else{
				// Other custom signs are fitted so the longer side becomes half the display width
				// with the aspect kept: a 400 by 800 image with dispWidth 1080 gives scale 540/800
				// = 0.675 and a 270 by 540 bitmap.
				if(base.getWidth() <= base.getHeight()){
					float scale	= dispWidth*0.5f/(float)base.getHeight();
					bitmap		= Bitmap.createScaledBitmap(base,
									(int)(base.getWidth()*scale), (int)(dispWidth*0.5f), false);
				}else{
					float scale	= dispWidth*0.5f/(float)base.getWidth();
					bitmap		= Bitmap.createScaledBitmap(base,
									(int)(dispWidth*0.5f), (int)(base.getHeight()*scale), false);
				}
				drawable		= new BitmapDrawable(resource, bitmap);
			}

			// The preview view takes the thumbnail's file-name tag, which deleteCustomSign,
			// changeCurrentFocus and rotateThumbnail use to pair the preview with its thumbnail.
			signImage.setTag(currentFocus.getTag());

		}else {
			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "clickchangeImageView mode none :skip");
			}
			return;
		}


		boolean processForDiagonalDraw = false;

		// Text and image signs take the centred path below. The IDS_IMAGE_SIGN tag is unboxed here
		// too, and both thumbnail builders set it on every thumbnail so it holds a value.
		if(currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE) != null
			&& ((Boolean)currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)
				|| (Boolean)currentFocus.getTag(R.string.IDS_IMAGE_SIGN))){ // 文字入れ・画像入れ
			processForDiagonalDraw = true;
		}

		if(processForDiagonalDraw){

			// w and h give the content size used to put one button at each corner: for a 540 by
			// 270 bitmap, delete goes to (-270,-135), edit to (-270,135), foreground to (270,135)
			// and rotate to (270,-135).
			int w;
			int h;
			if((Boolean)currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)){	// text overlay
				w	= base.getWidth();
				h	= base.getHeight();
			}else{ // bmp overlpay
				w	= bitmap.getWidth();
				h	= bitmap.getHeight();
			}

			// The family is copied into a new set so the loop and the re-adding below work on a
			// fixed membership while each view is reinitialised.
			Set<SignActionImageView> familyCopy = signImage.getFamily(); // 一時リストに退避
			familyCopy = new HashSet<SignActionImageView>(familyCopy);

			// ボタンをアップデートする
			for (SignActionImageView iv : familyCopy) {
				iv.initView();
				iv.setImageMatrix(new Matrix());
				iv.setScaleType(ScaleType.CENTER);
				switch (iv.getId()) {
					case R.id.delete_button:
						positionButton(iv, -w/2, -h/2);
						break;
					case R.id.edit_button:
						positionButton(iv, -w/2, h/2);
						break;
					case R.id.foreground_button:
						positionButton(iv, w/2, h/2);
						break;
					case R.id.rotate_button:
						positionButton(iv, w/2, -h/2);
						break;
				}

			}

			signImage.initView();
			signImage.setImageMatrix(new Matrix());
			signImage.setScaleType(ScaleType.CENTER);


			// フレームとコンテンツを再現しつつ組み立ての必要あり
			LayerDrawable frame = (LayerDrawable)resource.getDrawable(R.drawable.parts_preview_frame);
			// Only the content layer of the frame drawable is replaced; setPreviewFrameVisibility
			// toggles the frame only when the view's drawable is a LayerDrawable like this one.
			frame.setDrawableByLayerId(R.id.preview_sign_contents, drawable);
			/* check if the SIGN is resized by handler */
			float scale = 1f;

			// This branch runs only for text and image signs, whose tag is their file name, so the
			// String cast holds; a scale stored under that name restores an earlier resize,
			// default 1.
			String fileName = (String)currentFocus.getTag();
			if(fileName != null && !"".equals(fileName)){
				scale = prefs.getFloat(fileName, 1f);
			}

			/* check orientation */
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				// In landscape the scale is multiplied by the landscape-to-portrait preview ratio,
				// e.g. 1.0 × 0.6/1.2 = 0.5; if either stored value is 0 the scale is left as it
				// is.
				SharedPreferences scalePrefs	= getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
				float port	= scalePrefs.getFloat("previewImagePortScale", 0);
				float land	= scalePrefs.getFloat("previewImageLandScale", 0);
				if(port != 0 && land != 0){
					scale*= land/port;
				}
			}

			// A per-file sign mode is stored under the file name plus "_mode", default 1, and
			// applied before the frame drawable is set.
			int mode = prefs.getInt(fileName+"_mode", 1);

			signImage.setSignImageMode(mode);

			frame.invalidateSelf();
			signImage.setImageDrawable(frame);
			signImage.scaleBy(scale, true);
			signImage.setDragMode(true);
			signImage.setSignImageBitmap(signBitmap);

			// The buttons detached from the snapshot are joined to the sign again so later
			// visibility and gesture calls reach them.
			for(SignActionImageView iv:familyCopy){
				signImage.addToFamily(iv);
			}

		}else{

			// フレームとコンテンツを再現しつつ組み立ての必要あり
			LayerDrawable frame = (LayerDrawable)resource.getDrawable(R.drawable.parts_preview_frame);
			frame.setDrawableByLayerId(R.id.preview_sign_contents, drawable);
			// Logos and hand signs keep their position: the frame drawable is set and the matrix
			// saved at the top is put back with MATRIX scaling.
			signImage.setImageDrawable(frame);

			signImage.setScaleType(ScaleType.MATRIX);
			signImage.setImageMatrix(signMatrix);
			signImage.setSignImageBitmap(signBitmap);

		}


		// 署名枠を表示する
		int visibility = prefs.getInt("sign_frame_visibility", View.VISIBLE);
		// sign_frame_visibility is a one-shot request that is read and then removed, so the next
		// preview falls back to VISIBLE unless rotateThumbnail or loadSignList writes it again.
		prefs.edit().remove("sign_frame_visibility").commit();

		setButtonVisibility(signImage, visibility);
		setPreviewFrameVisibility(signImage, visibility);
		signImage.invalidate();

		// Every family member ends on MATRIX scaling, matching the sign view itself a few steps
		// below.
		for(SignActionImageView curr:signImage.getFamily()){
			curr.setScaleType(ScaleType.MATRIX);
		}

		// The guard is released before the focus frame update, so only the drawing steps above are
		// covered by it.
		settingPreview = false;


		// 選択したものを特定する フォーカス枠の更新
		RelativeLayout focusFrame = (RelativeLayout)this.currentFocus.getParent();
		// IDS_GUIDE_SIGN2 false records that this thumbnail now has a preview, so the next tap on
		// a logo makes rotateThumbnail cycle the variant instead of building a new preview; child
		// 1 of the element is its focus frame.
		this.currentFocus.setTag(R.string.IDS_GUIDE_SIGN2, false);
		focusFrame.getChildAt(1).setVisibility(View.VISIBLE);

		signImage.setScaleType(ScaleType.MATRIX);

		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG +"Status of images/ curSignImage.scaleMode:"+signImage.scaleMode+"/ curSignImage.rotateMode:"
					+ signImage.rotateMode+"/ curSignImage.dragMode:"+signImage.dragMode);
		}

		// Gesture modes are cleared so the redrawn preview does not continue a drag, pinch or
		// rotation begun before it.
		signImage.scaleMode = false;
		signImage.rotateMode = false;
		signImage.dragMode = false;

		// After a text or image preview, the text-edit flags that startEditTextSign set are reset;
		// setPreviewImage reads isEditTextSign to choose a longer delay.
		SharedPreferences textFlagPrefs	= getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
		boolean isEditTextSign	= textFlagPrefs.getBoolean("isEditTextSign", false);
		if(processForDiagonalDraw && isEditTextSign){
			textFlagPrefs.edit().putBoolean("isEditTextSign", false).commit();
			textFlagPrefs.edit().putBoolean("isEditTextSignCancel", false).commit();
		}

	} // public void applySignPreview

	// ---------------------------------------------
	/**
	 * サイン呼び出し
	 */
	@Override
	public void onSignTypeSelected(ImageConstants.SignInputType inputType){
		// Each input type opens its editor with an empty name, meaning a new sign; any other type
		// does nothing.
		if(inputType == ImageConstants.SignInputType.handSign){
			startEditHandSign("");
		}else if(inputType == ImageConstants.SignInputType.photoSign){
			startSelectPhotoSign(ImageConstants.PhotoSelectAction.selectPhoto);
		}else if(inputType == ImageConstants.SignInputType.textSign){
			startEditTextSign("");
		}
	}

	//--------------------------------------
	/** SIGN画像の操作終了時に画像とボタンを隠す */
	@Override
	public void onActionUp(View view) {
		// Called back by the sign view when a gesture ends; it hides the whole sign view, not only
		// its frame and buttons.
		setSignImageVisibility(View.INVISIBLE);
		setButtonVisibility(signImage, View.INVISIBLE);
	}

	//--------------------------------------
	/** Activity生成後の初期化 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,"onActivityCreated");
		}


		// previewLayout only gates setSignImageVisibility and is looked up in the activity's
		// layout, not in this fragment's view.
		previewLayout		= (FrameLayout)getActivity().findViewById(R.id.preview);

		display				= ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenSize = new Point();
		readDisplaySize(display, screenSize);
	}

	//--------------------------------------
	/** Fragment生成時の初期化 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,TAG+".onCreate");
		}

		// The lists exist before any other callback can touch them; onResume makes them new again
		// before filling.
		resetSignLists();

		// Sign state lives in the private "edit_sign" preferences; SelectFilterActivityPref is
		// read here and elsewhere in this class for the display width, preview scales and edit
		// flags.
		this.prefs = getActivity().getSharedPreferences("edit_sign", Context.MODE_PRIVATE);
		SharedPreferences filterPrefs = getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// request_initialize_color_valiation defaults to true, so the logo colours, focus request
		// and frame visibility are reset unless the flag was false at creation; it is set back to
		// true at the end.
		if(filterPrefs.getBoolean("request_initialize_color_valiation", true)) {
			editor.putInt("request_focus", 0);
			editor.putInt("sign_frame_visibility", View.VISIBLE);
			editor.putInt("request_color_valiation_1", 0);
			editor.putInt("request_color_valiation_2", 0);
			editor.putInt("request_color_valiation_3", 0);
			editor.putInt("request_color_valiation_4", 0);
			editor.putInt("request_color_valiation_5", 0);
			editor.putInt("request_color_valiation_6", 0);
		}

		editor.putInt("sign_frame_memoly", View.VISIBLE);
		editor.putInt("last_sign_frame_alpha", View.VISIBLE);

		// Only the bounds of the delete icon are decoded, giving its pixel width without
		// allocating the bitmap.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.si_51_text_delete,options);
		float iconWidth = options.outWidth;

		// bitmap_min_size_x is twice the icon width less a margin that depends on density: a 60 px
		// icon at density 2 stores (60-8)*2 = 104, and densities other than 1.5, 2 and 3 use no
		// margin.
		float density= ImageUtils.getDisplayMetrics(getActivity()).density;
		if (density==1.5f) {
			editor.putFloat("bitmap_min_size_x", (iconWidth-5)*2);
		} else if (density==2f) {
			editor.putFloat("bitmap_min_size_x", (iconWidth-8)*2);
		} else if (density==3f) {
			editor.putFloat("bitmap_min_size_x", (iconWidth-20)*2);
		}else{
			editor.putFloat("bitmap_min_size_x", iconWidth*2);
		}

		editor.commit();
		filterPrefs.edit()
			.putBoolean("request_initialize_color_valiation", true)
			.commit();

	}


	// ---------------------------------------------
	/** SIGN一覧をリセットする */
	public void resetSignLists() {

		// New lists are created rather than cleared, so lists already handed to existing
		// thumbnails are not modified.
		this.newSignIds			= new ArrayList<Integer>();
		this.omd1Ids			= new ArrayList<Integer>();
		this.omd2Ids			= new ArrayList<Integer>();
		this.penIds				= new ArrayList<Integer>();
		this.stylusIds			= new ArrayList<Integer>();
		this.esystemIds			= new ArrayList<Integer>();
		this.toughIds			= new ArrayList<Integer>();
		this.omd1AltIds			= new ArrayList<Integer>();
		this.omd2AltIds			= new ArrayList<Integer>();
		this.penAltIds			= new ArrayList<Integer>();
		this.stylusAltIds		= new ArrayList<Integer>();
		this.esystemAltIds		= new ArrayList<Integer>();
		this.toughAltIds		= new ArrayList<Integer>();

	} // public void resetSignLists

	// ---------------------------------------------
	/**
	 * サムネイルからのSIGN(背景透過なし)
	 */
	@SuppressLint("CutPasteId")
	public void createSignThumbnail(List<Integer> resIds, List<Integer> altResIds, int temporaryResId) {
		// get screen size
		int width = screenSize.x;
		// Sizes are based on the shorter screen side, so thumbnails come out the same in portrait
		// and landscape.
		int height = screenSize.y;
		if(width < height) {
			height = width;
		}

		// The thumbnail edge is 0.8 × shorter side × 0.18181819 and the margin 0.1 × side ×
		// 0.18181819; for a 1080 px side that is 157 px and 19 px.
		int thumnailWidth = (int)(0.8f * height * 0.18181819f);
		int betweenButtonmarginAll = (int)(height * 0.1f * 0.18181819f);

		// CLONE the thumbnail element view
		RelativeLayout baseElement = (RelativeLayout)inflater.inflate(R.layout.fragment_edit_sign_one, null);
		ClickChangeImageView thumbnail = (ClickChangeImageView)baseElement.findViewById(R.id.sign_one_image);

		RelativeLayout.LayoutParams thumbnailParams = (RelativeLayout.LayoutParams)thumbnail.getLayoutParams();

		float density= ImageUtils.getDisplayMetrics(getActivity()).density;

		// At density 1 the image is 5 px smaller than the focus frame, which keeps the full edge
		// set further down.
		if (density==1f) {
			thumbnailParams.width = thumnailWidth-5;
			thumbnailParams.height = thumnailWidth-5;
		} else {
			thumbnailParams.width = thumnailWidth;
			thumbnailParams.height = thumnailWidth;
		}

		thumbnail.setLayoutParams(thumbnailParams);

		// The thumbnail can cycle through as many images as its list holds: four for a logo, one
		// for the new-sign button.
		thumbnail.setMaxClickCount(resIds.size());

		thumbnail.setScaleType(ScaleType.FIT_CENTER);
		// IDS_GUIDE_SIGN2 true means this entry has no preview yet; it turns false when a
		// registered preview view carries this group's Integer resource id as its tag.
		List<SignActionImageView> viewList = signRegistry.getSignActionViews();
		thumbnail.setTag(R.string.IDS_GUIDE_SIGN2, true);
		for (SignActionImageView signActionImageView : viewList) {

			Object tag = signActionImageView.getTag();
			if(tag instanceof Integer){
				Integer number = (Integer)tag;
				if(number == temporaryResId){
					thumbnail.setTag(R.string.IDS_GUIDE_SIGN2, false);// 既にプレビューにあるものはガイドを出さない
				}
			}
		}



		thumbnail.setOnClickListener(SignFragment.this);
		// Every type key is given a value up front, so later Boolean casts on these tags find
		// false instead of null.
		thumbnail.setTag(R.string.IDS_HANDWRITING, false);
		thumbnail.setTag(R.drawable.si_01_sign_new, false);
		thumbnail.setTag(R.drawable.si_02_logo_omd1_white, false);
		thumbnail.setTag(R.drawable.si_03_logo_omd2_white, false);
		thumbnail.setTag(R.drawable.si_04_logo_pen_white, false);
		thumbnail.setTag(R.drawable.si_05_logo_stylus_white, false);
		thumbnail.setTag(R.drawable.si_06_logo_esystem_white, false);
		thumbnail.setTag(R.drawable.si_07_logo_tough_white, false);
		thumbnail.setTag(R.string.IDS_IMAGE_SIGN, false);
		thumbnail.setTag(R.string.IDS_TEXT_SIGNETURE, false);

		// Logos and the new-sign button are marked as not deletable, on both the element and the
		// image, which setDeleteButtonsVisibility and setPreviewImage read.
		baseElement.setTag(R.drawable.si_51_text_delete, false);
		thumbnail.setTag(R.drawable.si_51_text_delete, false);

		// The group's white drawable id becomes the view tag used to match preview views and a
		// true-valued key of its own. Every logo also gets the si_02 black key set true, which
		// onClick and onTouch treat as the logo case.
		if(temporaryResId > 0){

			thumbnail.setTag(temporaryResId);
			thumbnail.setTag(temporaryResId, true);

			if(temporaryResId != R.drawable.si_01_sign_new){
				thumbnail.setTag(R.drawable.si_02_logo_omd1_black, true);
			}

			// A rebuild removes the old thumbnail views, so focus moves to the new thumbnail of
			// the same group and its focus frame is shown.
			if(currentFocus != null){ // 選択中のものと同じなら選択状態を引き継ぐ
				if(currentFocus.getTag(temporaryResId) != null && (Boolean)currentFocus.getTag(temporaryResId)){

					currentFocus = thumbnail;
					currentFocus.setTag(R.string.IDS_GUIDE_SIGN2, false);

					FrameLayout currentFrame	= (FrameLayout)baseElement.findViewById(R.id.focus_frame);
					currentFrame.setVisibility(View.VISIBLE);


				}
			}

		}



		// The remembered colour variant of each logo is restored. These keys match the ones
		// written in saveCurrentImageMatrix and reset in onCreate.
		if(temporaryResId==R.drawable.si_02_logo_omd1_white) {
			thumbnail.setClickCount(prefs.getInt("request_color_valiation_1", 0));
		} else if(temporaryResId==R.drawable.si_03_logo_omd2_white) {
			thumbnail.setClickCount(prefs.getInt("request_color_valiation_2", 0));
		} else if(temporaryResId==R.drawable.si_04_logo_pen_white) {
			thumbnail.setClickCount(prefs.getInt("request_color_valiation_3", 0));
		} else if(temporaryResId==R.drawable.si_05_logo_stylus_white) {
			thumbnail.setClickCount(prefs.getInt("request_color_valiation_4", 0));
		} else  if(temporaryResId==R.drawable.si_06_logo_esystem_white) {
			thumbnail.setClickCount(prefs.getInt("request_color_valiation_5", 0));
		} else  if(temporaryResId==R.drawable.si_07_logo_tough_white) {
			thumbnail.setClickCount(prefs.getInt("request_color_valiation_6", 0));
		}

		// Logos get their main and alternative id lists; the new-sign button has only its single
		// image.
		if (altResIds != null && altResIds.size()>0) {
			thumbnail.setDrawableIds(resIds, altResIds);
		} else {
			thumbnail.setClickDrawableIds(resIds);
		}

		// when signRegistry is empty, select the new comer.
		if(currentFocus == null && temporaryResId == R.drawable.si_01_sign_new) {
			// With nothing focused, the new-sign element hides its focus frame, takes its resource
			// id as view id, and any preview is hidden.
			FrameLayout focus = (FrameLayout)baseElement.findViewById(R.id.focus_frame);
			focus.setVisibility(View.INVISIBLE);
			baseElement.setId(temporaryResId);
			hideSignPreview();
		}

		// pad with space
		signList.addView(baseElement);

		// The element was inflated without a parent, so its LinearLayout parameters exist only
		// after addView has placed it in signList.
		LinearLayout.LayoutParams elementParams = (LinearLayout.LayoutParams)baseElement.getLayoutParams();
		elementParams.setMargins(betweenButtonmarginAll,betweenButtonmarginAll,betweenButtonmarginAll,betweenButtonmarginAll );
		elementParams.gravity = Gravity.CENTER;

		baseElement.setLayoutParams(elementParams);

		FrameLayout focus = (FrameLayout)baseElement.findViewById(R.id.focus_frame);

		RelativeLayout.LayoutParams focusParams = (RelativeLayout.LayoutParams)focus.findViewById(R.id.focus_frame).getLayoutParams();

		// The focus frame keeps the full thumbnail edge even where the image was made 5 px
		// smaller.
		focusParams.height = thumnailWidth;
		focusParams.width = thumnailWidth;

		focus.setLayoutParams(focusParams);
	} // void createSignThumbnail

	// ---------------------------------------------
	/**
	 * サムネイルからのSIGN
	 */
	public void createCustomSignThumbnail(Bitmap thumbBitmap, Bitmap original, int resourceTag, String name) {

		// get screen size
		int width = screenSize.x;
		int height = screenSize.y;

		if(width < height) {
			height = width;
		}


		final FragmentActivity _activity = getActivity();
		if(_activity == null) {
			/* Activityが破棄されている場合は処理しない */
			AppLog.logIfDebug(TAG, "initPrivateSignList skip (activity is null)");
			return;
		}

		// Same sizing as createSignThumbnail: the edge is 0.8 × shorter side × 0.18181819.
		int thumnailWidth = (int)(0.8f * height * 0.18181819f);
		int betweenButtonmarginAll = (int)(height * 0.1f * 0.18181819f);

		Matrix matrix = new Matrix();
		matrix.postScale(0.14545456f, 0.14545456f);

		// サムネイル用に縮小する　画像サインは縦横比を保つ
		Bitmap scaledBmp;
		// Image signs are fitted inside the square keeping their aspect ratio, so an 800 by 400
		// source at edge 157 becomes 157 by 78; hand and text signs are stretched to the square.
		if(resourceTag == R.string.IDS_IMAGE_SIGN){
			int bmpWidth = thumbBitmap.getWidth();
			int bmpHeight = thumbBitmap.getHeight();
			int scaledWidth;
			int scaledHeight;
			if(bmpWidth >= bmpHeight){
				scaledHeight = (int)((float)bmpHeight / ((float)bmpWidth / thumnailWidth));
				scaledWidth = thumnailWidth;
			}else{
				scaledWidth = (int)((float)bmpWidth / ((float)bmpHeight / thumnailWidth));
				scaledHeight = thumnailWidth;
			}
			scaledBmp = Bitmap.createScaledBitmap(thumbBitmap, scaledWidth, scaledHeight, true);
		}else{
			scaledBmp = Bitmap.createScaledBitmap(thumbBitmap, thumnailWidth, thumnailWidth, true);
		}

		/* CLONE the thumbnail element view */
		RelativeLayout baseElement = (RelativeLayout)inflater.inflate(R.layout.fragment_edit_sign_one, null);
		ClickChangeImageView thumbnail = (ClickChangeImageView)baseElement.findViewById(R.id.sign_one_image);

		RelativeLayout.LayoutParams thumbnailParams = (RelativeLayout.LayoutParams)thumbnail.getLayoutParams();

		float density= ImageUtils.getDisplayMetrics(getActivity()).density;
		if (density==1f) {
			thumbnailParams.width = thumnailWidth-5;
			thumbnailParams.height = thumnailWidth-5;
		} else {
			thumbnailParams.width = thumnailWidth;
			thumbnailParams.height = thumnailWidth;
		}

		thumbnail.setLayoutParams(thumbnailParams);

		// When the full image loaded, the thumbnail gets both the scaled and the full bitmap;
		// otherwise it shows the unscaled thumbnail bitmap alone.
		if(original != null){
			thumbnail.setPreviewBitmaps(scaledBmp, original, _activity);
		}else{
			thumbnail.setImageBitmap(thumbBitmap);
		}
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "bitmap size for thumbnail: " + scaledBmp.getHeight());
		}
		// Mode 1 marks a file-backed sign; applySignPreview branches on it.
		thumbnail.setMode(1);
		thumbnail.setScaleType(ScaleType.CENTER_INSIDE);
		thumbnail.setOnClickListener(SignFragment.this);
		// Only custom signs get the long-click listener, so only a long press on one of them
		// switches the list into delete-select mode.
		thumbnail.setOnLongClickListener(this);

		thumbnail.setTag(R.string.IDS_HANDWRITING, false);
		thumbnail.setTag(R.drawable.si_01_sign_new, false);
		thumbnail.setTag(R.drawable.si_02_logo_omd1_black, false);
		thumbnail.setTag(R.string.IDS_HANDWRITING, false);
		thumbnail.setTag(R.string.IDS_IMAGE_SIGN, false);
		thumbnail.setTag(R.string.IDS_TEXT_SIGNETURE, false);
		// Custom signs are deletable: setDeleteButtonsVisibility reads the element tag, and
		// setPreviewImage copies the image tag onto the preview view where deleteCustomSign checks
		// it.
		baseElement.setTag(R.drawable.si_51_text_delete, true);
		thumbnail.setTag(R.drawable.si_51_text_delete, true);

		// resourceTag is 0 for unknown names, which leaves the thumbnail without a type tag, a
		// name tag or the new-sign focus handling.
		if(resourceTag > 0){
			thumbnail.setTag(resourceTag, true);
			thumbnail.setTag(name);
			// Only the thumbnail whose name equals SIGN_IMAGE_NEW_NAME takes focus, and
			// SIGN_IMAGE_NEW is cleared right after, so at most one thumbnail per rebuild does
			// this.
			boolean isNew = prefs.getBoolean("SIGN_IMAGE_NEW", false);
			if(isNew){ // 新規作成時のみ動作
				String newName = prefs.getString("SIGN_IMAGE_NEW_NAME", "");
				if(name.equals(newName) && !newName.equals("")){ // 新規作成した同じ名前の画像のみ動作

					// 選択したものを特定する フォーカス枠の更新
					if(this.currentFocus!=null) {
						RelativeLayout element=(RelativeLayout)this.currentFocus.getParent();
						element.getChildAt(1).setVisibility(View.INVISIBLE);
					}
					this.currentFocus = thumbnail;

					// 編集後の更新
					if(editReturning){
						// After an edit the existing preview is redrawn in place; a freshly
						// created sign instead gets a new preview view, with the previous sign's
						// buttons and frame hidden first.
						applySignPreview();
						editReturning = false;
					}else{
						// 新規作成時の更新
						if(signImage!=null) {
							setButtonVisibility(signImage, View.INVISIBLE);
							setPreviewFrameVisibility(signImage, View.INVISIBLE);
						}

						try {
							setPreviewImage();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					FrameLayout focusFrame = (FrameLayout)baseElement.findViewById(R.id.focus_frame);
					focusFrame.setVisibility(View.VISIBLE);

					// Clearing the flag here keeps later onResume calls from rebuilding the list
					// for the same new sign.
					prefs.edit().putBoolean("SIGN_IMAGE_NEW", false)
						.commit();
				}
			}
		}
		// pad with space
		signList.addView(baseElement);

		LinearLayout.LayoutParams elementParams = (LinearLayout.LayoutParams)baseElement.getLayoutParams();
		elementParams.setMargins(betweenButtonmarginAll,betweenButtonmarginAll,betweenButtonmarginAll,betweenButtonmarginAll );
		elementParams.gravity = Gravity.CENTER;

		baseElement.setLayoutParams(elementParams);

		FrameLayout focus = (FrameLayout)baseElement.findViewById(R.id.focus_frame);

		RelativeLayout.LayoutParams focusParams = (RelativeLayout.LayoutParams)focus.findViewById(R.id.focus_frame).getLayoutParams();

		focusParams.height = thumnailWidth * 1;
		focusParams.width = thumnailWidth * 1;

		focus.setLayoutParams(focusParams);
	} // void createCustomSignThumbnail


	// ---------------------------------------------
	/**
	 * SIGNの選択を解除する
	 */
	public void exitSelectMode() {
		selectMode = false;
		setDeleteButtonsVisibility(View.INVISIBLE);
	} // public void exitSelectMode

	// ---------------------------------------------
	/**
	 * SIGNの選択状態チェック
	 */
	public boolean isSelectMode() {
		return selectMode;
	} // public boolean isSelectMode

	// ---------------------------------------------
	/**
	 * 削除可能なSIGNの削除マークの表示を切り替える
	 */
	private void setDeleteButtonsVisibility(int visibility) {
		int count = signList.getChildCount();
		for(int i = 0; i < count; i++) {
			/* 先頭の新規ボタンと末尾のロゴ6個は対象外 */
			if(i != 0 && i < count - 6) {
				// Each element in between is a custom sign; both builders set this tag on every
				// element, so the unboxing finds a value.
				RelativeLayout child = (RelativeLayout)signList.getChildAt(i);
				if((Boolean)child.getTag(R.drawable.si_51_text_delete)) {
					child.findViewById(R.id.del_flag).setVisibility(visibility);
				}
			}
		}
	} // private void setDeleteButtonsVisibility

	// ---------------------------------------------
	/**
	 * long click command to switch to the selected mode
	 */
	@Override
	public boolean onLongClick(View view) {
		// Before loadSignList has run there is no list, and returning false leaves the long press
		// unconsumed.
		if(signList == null) {
			return false;
		}

		// サインの削除ボタンを表示する
		setDeleteButtonsVisibility(View.VISIBLE);

		// Returning true below consumes the long press; the next onClick on a custom sign now
		// deletes it.
		selectMode = true;

		return true;
	} // public boolean onLongClick

	// ---------------------------------------------
	/** 対象のサインを削除する */
	public void deleteCustomSign(ClickChangeImageView view) {

		// The thumbnail's String tag is the preview file name, used below to find matching preview
		// views, the entry in SIGN_IMAGE_NAMES and the files to delete.
		String stringTag = (String)view.getTag();
		if(stringTag == null) {
			AppLog.errorLog(TAG, "deleteCustomSign stringTag is null");
			return;
		}

		// Every deletable preview with this name is collected with its buttons first and removed
		// after the loop, so child indexes stay valid while the layout is walked.
		FrameLayout layout = (FrameLayout)getActivity().findViewById(R.id.preview_sign);
		int length = layout.getChildCount();
		List<SignActionImageView> removedList = new ArrayList<SignActionImageView>();

		// 同じタグの画像をすべて削除する
		for(int i = 0; i < length; i++) {
			SignActionImageView child =  (SignActionImageView)layout.getChildAt(i);
			if(child == null) {
				continue;
			}
			if(child.getId() == R.id.sign_image) {

				if(child.getTag(R.drawable.si_51_text_delete) != null && (Boolean)child.getTag(R.drawable.si_51_text_delete)){ // 確認
					String tag = (String)child.getTag();
					if(tag == null || tag.equals(stringTag)){
						for(SignActionImageView curr:child.getFamily()){
							removedList.add(curr);
						}
						removedList.add(child);
						// Removing the registry entry lowers the count that onClick checks against
						// its limit of 20 placed signs.
						signRegistry.removeSignActionView(child);
						if(signImage == child){
							signImage = null;
						}
					}
				}
			}
		}

		Iterator<SignActionImageView> iter = removedList.iterator();
		while(iter.hasNext()){
			layout.removeView(iter.next());
		}

		RelativeLayout parent = (RelativeLayout)view.getParent();
		this.signList.removeView(parent);
		if(currentFocus == view){
			currentFocus = null;
		}

		// The comma list is rebuilt without this name, so "a,b,c" minus "b" gives "a,c", and
		// removing the only name gives an empty string.
		String names = prefs.getString("SIGN_IMAGE_NAMES", "");
		String[] storedNames = {};
		if(names.contains(",")){
			storedNames = names.split(",");
		}else{
			storedNames = new String[]{names};
		}

		String saveNames = "";
		for(String currentName:storedNames){
			if(!currentName.equals(stringTag)){
				if("".equals(saveNames)){
					saveNames += currentName;
				}else{
					saveNames += ","+ currentName;
				}
			}
		}
		prefs.edit()
			.putString("SIGN_IMAGE_NAMES", saveNames)
			.commit();


		// Hand signs own three extra files and text signs two, named by swapping the prefix before
		// the first underscore; the preview file itself is deleted for every type further down.
		Object handwritingTag = view.getTag(R.string.IDS_HANDWRITING);
		if(handwritingTag != null && (Boolean)handwritingTag){ // 手書き
			String previewFile = "handSignThumb_" + stringTag.substring(stringTag.indexOf("_")+1);
			String pathFile = "handSignPath_" + stringTag.substring(stringTag.indexOf("_")+1);
			String configFile = "handSignConfig_" + stringTag.substring(stringTag.indexOf("_")+1);

			// Each deletion is wrapped so a failure is only logged and the rest of the cleanup
			// continues.
			try{
				getActivity().deleteFile(previewFile);
				getActivity().deleteFile(pathFile);
				getActivity().deleteFile(configFile);
			}catch(Exception e){
				AppLog.errorLogWithThrowable(TAG, "save error", e);
			}

		}else if(view.getTag(R.string.IDS_TEXT_SIGNETURE) != null && (Boolean)view.getTag(R.string.IDS_TEXT_SIGNETURE)){ // 文字入力

			String previewFile = "textSignThumb_" + stringTag.substring(stringTag.indexOf("_")+1);
			String configFile = "handSignConfig_" + stringTag.substring(stringTag.indexOf("_")+1);

			try{

				getActivity().deleteFile(previewFile);
				getActivity().deleteFile(configFile);
			}catch(Exception e){
				AppLog.errorLogWithThrowable(TAG, "save error", e);
			}
		}

		try{
			getActivity().deleteFile(stringTag);
		}catch(Exception e){
			AppLog.errorLogWithThrowable(TAG, "save error", e);
		}

		// With no custom signs left there is nothing to select, so select mode ends and the delete
		// marks are hidden.
		if(saveNames.equals("")){
			exitSelectMode();
		}

		return;
	} // void deleteCustomSign


	// ---------------------------------------------
	/** 手書きを編集モードに切り替える。処理自体は別Activity行う
	 * @param fileTag　ファイル名 "" の場合は新規作成 */
	private void startEditHandSign(String fileTag){

		// The current scale, offset and angle are saved first; editing an existing sign reads them
		// back below.
		saveSign();

		Intent intent = new Intent(getActivity(), EditSignActivity.class);

		// A square of the photo story layout lying under the sign is saved as
		// handSignBackgroundBmp; without the layout or its drawing cache no file is written and
		// the editor still starts.
		PhotoStoryLayout layout = (PhotoStoryLayout)getActivity().findViewById(R.id.photo_story_layout);

		if(layout == null){
			// skip
		}else{

			FrameLayout parent = (FrameLayout)layout.getParent();
			// The cache is destroyed and rebuilt so the capture shows the current drawing rather
			// than an older cached bitmap.
			layout.destroyDrawingCache();
			layout.setDrawingCacheEnabled(true);
			layout.buildDrawingCache();

			Bitmap fullBmp = layout.getDrawingCache();

			if(fullBmp == null){
				// skip
			}else{
				int expectedWidth		= this.getPreviewWidth();

				Matrix moveMatrix = new Matrix();
				// moveMatrix starts by mapping layout coordinates into the parent, since the
				// layout is centred in it: a 1000 px layout in a 1200 px parent is shifted by 100.
				moveMatrix.postTranslate(
								((float)parent.getWidth() - layout.getWidth()) * 0.5f,
								((float)parent.getHeight() - layout.getHeight()) * 0.5f);


				SharedPreferences filterPrefs	= getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
				int dispWidth	= filterPrefs.getInt("dispWidth", expectedWidth);

				// The parent centre is the point the sign is placed and rotated about.
				int offsetX = parent.getWidth() / 2;
				int offsetY = parent.getHeight() / 2;

				float scale		= 1;
				float diffX,diffY;
				diffX = diffY = 0;

				float degree = 0;

				// A new sign starts at the centre with scale 1, or the landscape-to-portrait ratio
				// in landscape; an existing one uses what saveSign stored.
				if("".equals(fileTag)){
					// 新規作成時は縦横のプレビュー倍率の比を使う

					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						SharedPreferences scalePrefs	= getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
						float port	= scalePrefs.getFloat("previewImagePortScale", 0);
						float land	= scalePrefs.getFloat("previewImageLandScale", 0);
						scale = land/port;
					}
				}else{
					// 選択した画像のプロパティに合わせる
					scale		= prefs.getFloat("saved_sign_scale", 1f);
					degree		= prefs.getFloat("saved_sign_degree", 0);
					diffX		= prefs.getFloat("saved_sign_diff_x", 0);
					diffY		= prefs.getFloat("saved_sign_diff_y", 0);
				}
				// A scale above 5, or one that is not a number, falls back to 1. This includes
				// the infinite result when a landscape scale is divided by a stored portrait
				// scale of 0, and the result when both stored scales are 0.
				if(scale > 5 || Float.isNaN(scale)){
					scale = 1;
				}

				// The square side is a quarter of dispWidth times scale: with dispWidth 1080 and
				// scale 2 it is 540 px, and half is 270.
				int backgroundSize = (int)(dispWidth*scale*0.25f);
				int half		= backgroundSize/2;

				// placement repeats how the sign sits on screen: scaled by half the saved scale,
				// centred on the parent, rotated about the centre and shifted by the saved offset,
				// so its translation is the square's top-left corner.
				Matrix placement	= new Matrix();

				placement.postScale(scale*0.5f, scale*0.5f);
				placement.postTranslate(offsetX-half, offsetY-half);
				placement.postRotate(degree, offsetX, offsetY);

				placement.postTranslate(diffX, diffY);

				float[] value	= new float[9];
				placement.getValues(value);

				// moveMatrix is then rotated back by the angle about that corner and shifted so
				// the corner lands at (0,0), so drawing through it copies the rotated region under
				// the sign into the square bitmap.
				moveMatrix.postRotate(-degree, value[Matrix.MTRANS_X], value[Matrix.MTRANS_Y]);
				moveMatrix.postTranslate(-value[Matrix.MTRANS_X], -value[Matrix.MTRANS_Y]);

				Paint paint		= new Paint();
				paint.setColor(Color.BLACK);

				// Areas outside the captured layout stay transparent in the ARGB_8888 bitmap.
				Bitmap afterBackground = Bitmap.createBitmap(backgroundSize, backgroundSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(afterBackground);
				canvas.drawBitmap(fullBmp, moveMatrix, paint);

				if(afterBackground != null){
					try {
						// Written as PNG at quality 100 to app-private storage, replacing any
						// earlier file of this name.
						FileOutputStream out	= getActivity().openFileOutput("handSignBackgroundBmp", Context.MODE_PRIVATE);
						afterBackground.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// request_mode 100 is written before leaving for an editor; loadSignList writes 102 after
		// the next list build.
		Editor editor = prefs.edit();
		editor.putInt("request_mode", 100);
		editor.commit();

		intent.putExtra("handSignImageName", fileTag);
		startActivity(intent);
	}

	// ---------------------------------------------
	/** 文字を編集するモードに切り替える。処理自体は別Activity行う
	 * @param fileTag　ファイル名 "" の場合は新規作成 */
	private void startEditTextSign(String fileTag){

		Intent intent = new Intent(getActivity(), EditTextSignActivity.class);

		Editor editor = prefs.edit();
		editor.putInt("request_mode", 100);
		editor.commit();

		// oriId carries the current screen orientation as an ActivityInfo constant from
		// getOrientation.
		intent.putExtra("oriId", getOrientation());
		intent.putExtra("textSignImageName", fileTag); // "" 新規
		intent.putExtra("fromPhotoStory", true);

		{
			// Unlike the hand sign path, the whole story layout, not a cropped square, is saved as
			// EDIT_TEXTSIGN_BITMAP.
			PhotoStoryLayout layout = (PhotoStoryLayout)getActivity().findViewById(R.id.photo_story_layout);
			layout.destroyDrawingCache();
			layout.setDrawingCacheEnabled(true);
			layout.buildDrawingCache();

			Bitmap fullBmp = layout.getDrawingCache();

			FileOutputStream out=null;

			try {
				out	= getActivity().openFileOutput("EDIT_TEXTSIGN_BITMAP", Context.MODE_PRIVATE);
				fullBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (FileNotFoundException e) {
				AppLog.errorLogWithThrowable(TAG, "bmp", e);
			} finally	{
				try	{
					if(out != null)	{
						out.close();
						// The capture is recycled only after the stream was opened and closed.
						fullBmp.recycle();
						System.gc();
					}
				} catch (IOException e)	{
					AppLog.errorLogWithThrowable(TAG, "bmp", e);
				}
			}
		}

		// isEditTextSign stays true until applySignPreview finishes a text or image preview; until
		// then setPreviewImage may use a longer delay on older API levels.
		getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE).edit().putBoolean("isEditTextSign", true).commit();
		startActivity(intent);

		return;
	}

	// ---------------------------------------------
	/** 画像サインを編集する画面に切り替える */
	private void startEditImageSign() {
		if(currentFocus == null) {
			return;
		}

		File file = null;
		try {
			// The focused thumbnail's tag names a file in app-private storage, and
			// getFileStreamPath turns it into a full path.
			file = getActivity().getFileStreamPath((String)currentFocus.getTag());
			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG + " crop image isExisting: " + file.exists());
				AppLog.debugLog(TAG, TAG + " crop image dir isExisting: " + file.getParentFile().exists());
			}

			Intent intent = new Intent(getActivity(), EditImageSignActivity.class);
			intent.putExtra("bitmap", Uri.fromFile(file));
			intent.putExtra("fromSign", Uri.fromFile(file));
			intent.setData(Uri.fromFile(file));

			// 画像サイズのみ取得する
			try {
				// Only width and height are decoded and passed as targetOptions; if this fails the
				// editor still starts without them.
				InputStream in = getActivity().getContentResolver().openInputStream(Uri.fromFile(file));
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
				in.close();
				intent.putExtra("targetOptions", new int[]{options.outWidth, options.outHeight});
			} catch (Exception e) {
				AppLog.errorLogWithThrowable(TAG, e.getLocalizedMessage(), e);
			}
			startActivity(intent);
		} catch (Exception e) {
			// 失敗した場合は画像ファイルとそのディレクトリを削除する
			File dir = new File(file.getParent());
			try {
				if(file.exists()) {
					file.delete();
				}
			} catch (Exception e2) {
				// 削除失敗は無視する
			}
			try {
				if(dir.exists()) {
					dir.delete();
				}
			} catch (Exception e2) {
				// 削除失敗は無視する
			}
		}
	}

	// ---------------------------------------------
	/**
	 * 背景画像選択
	 */
	private void startSelectPhotoSign(ImageConstants.PhotoSelectAction type){

		Intent intent = new Intent(getActivity(), SelectSignImageSourceActivity.class);
		// SINGLE_TOP reuses an instance already at the top of the task instead of starting
		// another.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("mode", type);
		intent.putExtra("oriId", getOrientation());
		startActivity(intent);

		// Unlike the hand and text paths, request_mode is written here after startActivity has
		// been called.
		Editor editor = prefs.edit();
		editor.putInt("request_mode", 100);
		editor.commit();
	}



	// ---------------------------------------------
	/**
	 * サインプレビューを消す。画像はまだ読み込んだままなので選択時スピーディかもしれない
	 */
	private void hideSignPreview() {
		setButtonVisibility(signImage, View.INVISIBLE);
		setPreviewFrameVisibility(signImage, View.INVISIBLE);
		if(signImage != null){
			signImage.setVisibility(View.INVISIBLE);
		}
	} // void hideSignPreview

	// ---------------------------------------------
	/**
	 * プレビューがある場合に署名画像の表示を切り替える
	 */
	public void setSignImageVisibility(int visibility) {
		// Nothing changes before onActivityCreated has found the preview layout.
		if(previewLayout != null) {
			if(signImage != null) {
				signImage.setVisibility(visibility);
			}
		}
	} // public void setSignImageVisibility

	// ---------------------------------------------
	/**
	 * フォーカスを視覚的に移動する
	 */
	private void changeCurrentFocus(Object tagValue) {

		/* 飛んでこない時は対象イメージの変更しない */
		if(tagValue == null) {
			AppLog.errorLog(TAG, "changeCurrentFocus tag is null");
			return;
		}
		// 選択中を消す
		if(currentFocus!=null) {
			RelativeLayout element=(RelativeLayout)currentFocus.getParent();
			element.getChildAt(1).setVisibility(View.INVISIBLE);
		}

		// findViewWithTag compares tags with equals, so a custom sign is found by its file name
		// and a logo by its Integer resource id.
		currentFocus = (ClickChangeImageView)signList.findViewWithTag(tagValue);

		// for listmode
		if(currentFocus == null) {
			// When no view matched, the tag is read as a resource id and every element is checked,
			// showing the focus frame only on the matching one.
			int tagId = (Integer)tagValue;

			for(int i = 0;i<signList.getChildCount(); i++){
				RelativeLayout element = (RelativeLayout)signList.getChildAt(i);
				ClickChangeImageView thumbnail = (ClickChangeImageView)element.findViewById(R.id.sign_one_image);

				if((Integer)thumbnail.getTag() == tagId){
					currentFocus = thumbnail;
					element.getChildAt(1).setVisibility(View.VISIBLE);
				}else{
					element.getChildAt(1).setVisibility(View.INVISIBLE);
				}

			}

		}
		//選択中枠を出す
		else{
			RelativeLayout element = (RelativeLayout)currentFocus.getParent();
			element.getChildAt(1).setVisibility(View.VISIBLE);
		}
		return;
	} // private void changeCurrentFocus

	// ---------------------------------------------
	/**
	 * エラーダイアログを表示する
	 */
	private void showErrorDialog(int messageId) {
		String message = getResources().getString(messageId);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Not cancelable, so the dialog closes only through its OK button.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
		Utilities.setDialogFontSize(dialog);
	}

	// ---------------------------------------------
	/**
	 * 画像タップ
	 */
	@Override
	public void onClick(View view) {
		if(settingPreview) {
			return;
		}
		if(paused) {
			return;	/* 一時停止中は処理しない */
		}

		/* 他操作との関連でタッチ処理の抑止を行う */
		if(lastTouchTime + 500 >= System.currentTimeMillis()) {
			// Reached for a tap within 500 ms of the previous click or of a touch that updated
			// lastTouchTime: a tap at 1000 ms after one at 700 ms is dropped.
			return;
		}
		lastTouchTime = System.currentTimeMillis();

		/* check if the memories are full */
		if((selectMode == false) && (signRegistry.getSignActionViewCount() > 19)){
			// 個数制限オーバー
			showErrorDialog(R.string.ID_SIGN_ERROR_FULL);
			// Reached when 20 or more preview views are registered: outside select mode every tap,
			// including taps on placed logos, then only shows the full error.
			return;
		}

		if(view.getTag(R.drawable.si_01_sign_new) != null
			&& (Boolean) view.getTag(R.drawable.si_01_sign_new)) { //   新規追加

			/* if the memories are in select mode, the new button requests the one to stop the mode */

			if(selectMode) {
				// In select mode the new-sign button only ends selection and opens no dialog.
				exitSelectMode();
				return;
			}else{

				String signImageNames = prefs.getString("SIGN_IMAGE_NAMES", "");
				if("".equals(signImageNames)){
					// 1つもない場合は何もしない
				}else{
					String[] signImageName;
					if(signImageNames.contains(",")){ // 複数
						signImageName	= signImageNames.split(",");
					}else{ // 1つ
						signImageName	= new String[] {signImageNames};
					}


					// More than 19 stored custom signs also blocks creating another; with no
					// stored names the check is skipped.
					if(signImageName.length > 19){ // 個数制限オーバー
						showErrorDialog(R.string.ID_SIGN_ERROR_FULL);

						return;
					}
				}
			}

			// The type dialog reports back through onSignTypeSelected on its target fragment.
			SignTypeDialogFragment dlg = new SignTypeDialogFragment();
			dlg.setTargetFragment(this, 0);
			dlg.show(getFragmentManager(), "SelectType");
			Utilities.setDialogFontSize(dlg.getDialog());
		}else if(view.getTag(R.drawable.si_02_logo_omd1_black) != null
			&& (Boolean) view.getTag(R.drawable.si_02_logo_omd1_black)) { // オリジナルSIGN　タップ

			if(selectMode) {
				exitSelectMode();
				return;
			}

			// Tapping a different logo moves the focus frame and looks up its preview view by tag;
			// rotateThumbnail then creates a first preview or cycles the colour variant.
			if(currentFocus == null) { // 存在しない場合
				currentFocus = ((ClickChangeImageView)view);
				RelativeLayout element=(RelativeLayout)currentFocus.getParent();
				element.getChildAt(1).setVisibility(View.VISIBLE);
			}else{
				if(currentFocus != view) {
					RelativeLayout oldElement=(RelativeLayout)currentFocus.getParent();
					oldElement.getChildAt(1).setVisibility(View.INVISIBLE);

					RelativeLayout element=(RelativeLayout)view.getParent();
					element.getChildAt(1).setVisibility(View.VISIBLE);

					if(signImage!=null) {
						setButtonVisibility(signImage, View.INVISIBLE);
						setPreviewFrameVisibility(signImage, View.INVISIBLE);
					}

					currentFocus = ((ClickChangeImageView)view);
					FrameLayout preview	= (FrameLayout)getActivity().findViewById(R.id.preview_sign);
					signImage = ((SignActionImageView)preview.findViewWithTag(currentFocus.getTag()));

					if(signImage != null){
						currentFocus.setTag(R.string.IDS_GUIDE_SIGN2, false);
					}

					// Both visibility helpers return at once for null, so a logo with no preview
					// yet just skips them.
					setButtonVisibility(signImage, View.VISIBLE);
					setPreviewFrameVisibility(signImage, View.VISIBLE);
				}
			}
			rotateThumbnail(currentFocus);
		}else if(selectMode) { // 選択モード時は削除
			// In select mode a tap on a custom sign deletes it instead of selecting it.
			this.deleteCustomSign((ClickChangeImageView)view);
		}else { // 登録済みのサイン

			// A tap on a custom sign always builds a fresh preview view through setPreviewImage,
			// even when it is already focused.
			if(currentFocus == null) { // 存在しない場合
				currentFocus = ((ClickChangeImageView)view);
				RelativeLayout element=(RelativeLayout)currentFocus.getParent();
				element.getChildAt(1).setVisibility(View.VISIBLE);
			}else{
				if(currentFocus != view) {
					RelativeLayout oldElement=(RelativeLayout)currentFocus.getParent();
					oldElement.getChildAt(1).setVisibility(View.INVISIBLE);

					RelativeLayout element=(RelativeLayout)view.getParent();
					element.getChildAt(1).setVisibility(View.VISIBLE);
				}

				setButtonVisibility(signImage, View.INVISIBLE);
				setPreviewFrameVisibility(signImage, View.INVISIBLE);

				currentFocus = ((ClickChangeImageView)view);
			}

			setPreviewImage();
		}
	} // public void onClick

	// ---------------------------------------------
	/**
	 * 画面構成変更時に画面サイズを取り直す
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only with a placed sign: the screen size is read again and the sign and its buttons are
		// put back on MATRIX scaling so they are drawn with their own matrices.
		if(signMatrix != null && signImage != null) {
			display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			screenSize = new Point();
			readDisplaySize(display, screenSize);
			signImage.setScaleType(ScaleType.MATRIX);
			for(SignActionImageView curr:signImage.getFamily()){
				curr.setScaleType(ScaleType.MATRIX);
			}
		}
	} // public void onConfigurationChanged


	public void clearSignPreview(){

		FrameLayout parent	= (FrameLayout)getActivity().findViewById(R.id.preview_sign);

		if(signImage == null) {
			return;
		}
		for(SignActionImageView curr:signImage.getFamily()){
			parent.removeView(curr);
		}

		parent.removeView(signImage); // パレット上　画像そのものの消去
		signRegistry.removeSignActionView(signImage); // リスト上
		// Without a focused thumbnail, the one sharing the sign's tag is looked up so its focus
		// frame can be hidden and its guide flag set back to true, letting the next tap build a
		// preview again.
		if(currentFocus == null){
			currentFocus = (ClickChangeImageView) signList.findViewWithTag(signImage.getTag());
		}

		if(currentFocus != null){
			RelativeLayout element = (RelativeLayout)currentFocus.getParent();
			currentFocus.setTag(R.string.IDS_GUIDE_SIGN2, true);
			element.getChildAt(1).setVisibility(View.INVISIBLE);
		}

		currentFocus = null;

		// signMatrix becomes an identity matrix rather than null, and the guard is released in
		// case the sign was removed mid-build.
		signMatrix = new Matrix();
		signBitmap = null;
		signImage = null;

		settingPreview = false;

		System.gc();
	}





	// ---------------------------------------------
	/**
	 * サインタップ
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,TAG+".onTouch(): " + System.currentTimeMillis());
		}

		final Activity _activity = getActivity();
		if(_activity == null) {
			/* Activityが破棄されている場合は処理しない */
			AppLog.logIfDebug(TAG, "onTouch skip (activity is null)");
			return false;
		}

		if(paused) {
			return false;	/* 一時停止中は処理しない */
		}
		// Returning true while a preview is being built consumes the gesture without acting on it.
		if(settingPreview) {
			return true;
		}

		/* exit select mode at once */
		if(selectMode) {
			exitSelectMode();
			return true;
		}

		SignActionImageView curr = (SignActionImageView)view;
		float currX = event.getX();
		float currY = event.getY();

		// Two fingers on the selected sign outside a rotate or pinch gesture start multi-touch
		// only if the first finger lies on the sign within 500 ms of the last touch; both pinch
		// and rotate handlers then get each event.
		if((event.getPointerCount() == 2) && (signImage != null) && (signImage.rotateMode == false) && (signImage.scaleMode == false)){
			boolean flgTouch = curr.checkTouchPoint(event.getX(0), event.getY(0));

			if(System.currentTimeMillis() < lastTouchTime + 500 && flgTouch) {
				multiTouchActive = true;
			}
			if(multiTouchActive) {
				this.handleScaleMultiTouch(curr, event);
				this.handleRotateMultiTouch(curr, event);
				dragPending = false;	/* マルチタッチだった場合は２回目のタップではドラッグ扱いにしない */
			}

			return true;
		}else if(event.getPointerCount() > 1){
			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG+".ontouch get point > 1");
			}
			return true;
		}else if(signImage == null){
			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG+".ontouch curSignImage is null");
			}
			multiTouchActive = false;
		}


		// Every single-pointer event ends multi-touch mode.
		multiTouchActive = false;

		/* タッチの種類で機能分岐 */
		switch(view.getId()) {
			case R.id.sign_image:
				boolean flgTouch = curr.checkTouchPoint(currX, currY);
				if(flgTouch) { // サイン自体タップ
					if(signImage == null){ // nullの場合は登録　
						signImage = curr;
					}

					// Locked views, as set while the fragment is hidden, ignore the touch but
					// still consume it.
					if(signImage.isLocked())return true;

					// Touching another sign hides the old sign's controls and moves the list focus
					// to that sign's thumbnail.
					if(curr == signImage && currentFocus != null){
						// 同じ場合処理をしない
					}else {
						setButtonVisibility(signImage, View.INVISIBLE);
						setPreviewFrameVisibility(signImage, View.INVISIBLE);

						signImage = curr;

						//対象の一覧の色を変える(枠)
						changeCurrentFocus(curr.getTag());
					}

					if(this.handleSignMove(curr, event)) {
						return true;
					}else{
						return false;
					}

				}else { // サイン以外の位置

					// A release outside the sign hides its controls and saves the matrix; the
					// check after hides them too whenever no gesture mode is active.
					if(event.getAction() == MotionEvent.ACTION_UP) {
						curr.setDragMode(false);
						setButtonVisibility(curr, View.INVISIBLE);
						setPreviewFrameVisibility(curr, View.INVISIBLE);
						saveCurrentImageMatrix();	/* view is changed */
					}

					if((curr.rotateMode == false) && (curr.scaleMode == false) && (curr.dragMode == false)){
						// どのモードでもなければ、ボタンを消す
						setButtonVisibility(curr, View.INVISIBLE);
						setPreviewFrameVisibility(curr, View.INVISIBLE);
					}

				}
				break;
			case R.id.foreground_button:{
				handleForegroundTouch(curr, event);
				break;
			}
			case R.id.edit_button:{
				flgTouch = curr.checkTouchPoint(currX, currY);

				if(flgTouch) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){

						// The first press on another sign's edit button only makes that sign
						// current; a second press opens the editor for its type.
						if(curr.getSignImage() != signImage){
							signImage = curr.getSignImage(); // 差し替え
						}else{

							// For logos the edit button cycles the colour variant instead of
							// opening an editor.
							if(currentFocus.getTag(R.drawable.si_02_logo_omd1_black) != null
								&& (Boolean) currentFocus.getTag(R.drawable.si_02_logo_omd1_black)) { // スタンプ
								editReturning = false;
								rotateThumbnail(currentFocus);
								return true;
							}else if(currentFocus.getTag(R.string.IDS_HANDWRITING) != null
								&& (Boolean) currentFocus.getTag(R.string.IDS_HANDWRITING)) { // 手書き

								// editReturning makes createCustomSignThumbnail redraw the
								// existing preview rather than build a new one when the list is
								// rebuilt after the edit.
								editReturning = true;
								startEditHandSign((String)currentFocus.getTag());
							}else if(currentFocus.getTag(R.string.IDS_IMAGE_SIGN) != null
								&& (Boolean) currentFocus.getTag(R.string.IDS_IMAGE_SIGN)) { // 画像

								editReturning = true;
								startEditImageSign();
							}else if(currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE) != null
								&& (Boolean) currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)){ // 文字

								String tagSign = (String)currentFocus.getTag();
								editReturning = true;
								startEditTextSign(tagSign);
							}

							return true;
						}
					}
					return true;
				}
				break;
			}
			case R.id.delete_button:
				flgTouch = curr.checkTouchPoint(currX, currY);
				/* delete view instance and its entry from the signRegistry */
				if(flgTouch) {
					// The delete button removes signImage, the current selection, together with
					// its buttons and registry entry.
					clearSignPreview();
					return true;
				}
				break;

			case R.id.rotate_button:
				handleRotateTouch(curr, event);
				break;
			default:
				break;
		} // switch(view.getId())
		return false;
	} // public boolean onTouch()

	/**
	 * Maps each of the four button ids to its icon; any other id gives 0.
	 */
	private int getButtonDrawableId(int id) {
		int returnDrawableId = 0;
		switch (id) {
			case R.id.delete_button:
				returnDrawableId = R.drawable.si_51_text_delete;
				break;
			case R.id.edit_button:
				returnDrawableId = R.drawable.si_53_text_edit;
				break;
			case R.id.foreground_button:
				returnDrawableId = R.drawable.si_54_text_foreground;
				break;
			case R.id.rotate_button:
				returnDrawableId = R.drawable.si_52_text_rotate;
				break;
		}
		return returnDrawableId;
	}

	/**
	 * Buttons fill the preview with MATCH_PARENT and CENTER scaling until positionButton moves
	 * them; null is returned once the fragment is detached.
	 */
	private SignActionImageView createSignButton(int resourceId) {
		FragmentActivity context = getActivity();
		if(context == null) {
			AppLog.logIfDebug(TAG, "SignActionImageView skip (activity is null)");
			return null;
		}
		SignActionImageView button = new SignActionImageView(context);
		button.setFileName("_"+resourceId);

		button.setImageDrawable(getResources().getDrawable(getButtonDrawableId(resourceId)));

		button.setScaleType(ScaleType.CENTER);
		button.setId(resourceId);
		button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		return button;
	}

	final int getPreviewWidth(){
		int screenWidth = 0;
		// In portrait the width is the screen width; in landscape it is the screen height plus
		// navigation and status bar heights, e.g. 1000 + 100 + 60 = 1160.
		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = screenSize.x;
		}else{
			int naviBarHeight	= ImageUtils.getNavigationBarSize(getActivity(), getResources().getConfiguration().orientation);
			int statusBarHeight = getStatusBarHeight();
			screenWidth	= screenSize.y + naviBarHeight + statusBarHeight;
		}
		return screenWidth;
	}

	/**
	 * ステータスバーの高さを算出
	 * @return ステータスバーの高さ　不明な場合０
	 */
	private int getStatusBarHeight(){
		Rect rect = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// rect.top of the visible frame gives the status bar height when one is shown; 0 falls
		// back to the dimension resources.
		int statusBarHeight = rect.top;
		// Rectから取得できない時はリソースから取得
		if(statusBarHeight == 0){
			Resources res = getResources();
			int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");
			if(statusBarHeightId > 0) statusBarHeight = res.getDimensionPixelSize(statusBarHeightId);
			int systemBarHeightId = res.getIdentifier("system_bar_height", "dimen", "android");
			int systemBarHeight = 0;
			if(systemBarHeightId > 0) systemBarHeight = res.getDimensionPixelSize(systemBarHeightId);
			int navigationBarHeightId = res.getIdentifier("navigation_bar_height", "dimen", "android");
			int navigationBarHeight = 0;
			if(navigationBarHeightId > 0) navigationBarHeight = res.getDimensionPixelSize(navigationBarHeightId);

			// ステータス・システム・ナビゲーションが全て同じ高さの場合は０にする
			if(statusBarHeight == systemBarHeight && statusBarHeight == navigationBarHeight && systemBarHeight == navigationBarHeight){
				statusBarHeight = 0;
			}

			// システムバーがありナビゲーションバーが無い場合は０にする
			if(systemBarHeight > 0 && navigationBarHeight <= 0){
				statusBarHeight = 0;
			}
		}

		AppLog.logIfDebug(TAG, "statusBarHeight = "+statusBarHeight);
		return statusBarHeight;
	}

	final void positionButton(SignActionImageView button, float x, float y) {
		int id = button.getId();
		// Each button gets its icon again before moving; moveView runs under MATRIX scaling and
		// CENTER is restored after, and applySignPreview passes half-width and half-height offsets
		// to put one button at each corner.
		if(id == R.id.edit_button) {
			button.setImageDrawable(getResources().getDrawable(getButtonDrawableId(id)));
		}else if (id == R.id.delete_button) {
			button.setImageDrawable(getResources().getDrawable(getButtonDrawableId(id)));
		}else if (id == R.id.foreground_button) {
			button.setImageDrawable(getResources().getDrawable(getButtonDrawableId(id)));
		}else if (id == R.id.rotate_button) {
			button.setImageDrawable(getResources().getDrawable(getButtonDrawableId(id)));
		}

		button.setScaleType(ScaleType.MATRIX);
		button.moveView(x, y);
		button.setScaleType(ScaleType.CENTER);
		button.invalidate();
	}

	// 署名パラメータの保存済みフラグを立てる
	private void markSignParamsExist() {
		Editor editor = prefs.edit();
		editor.putBoolean("is_sign_params_exist", true);
		editor.commit();
	}

	private boolean handleSignMove(SignActionImageView curr, MotionEvent event) {
		boolean evaluated;
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,TAG+".moveSignImage");
		}
		switch(event.getAction()) {
			// On press the sign enters drag mode; a press within 500 ms of the previous touch
			// while dragPending is set counts as a double tap and is not forwarded to the view.
			case MotionEvent.ACTION_DOWN:

				curr.setDragMode(true);

				if( (lastTouchTime + 500) >= System.currentTimeMillis() && dragPending) {
					handleSignDoubleTap(event);
					lastTouchTime = System.currentTimeMillis();
					dragPending = false;
					touchedDown = true;
					return true;
				}

				// dragPending arms the next press for double-tap detection; a move held past 500
				// ms or a long press disarms it.
				dragPending = true;

				touchedDown = true;
				lastTouchTime = System.currentTimeMillis();

				curr.onTouchEvent(event);

				// These flags are set on press and cleared together on release below.
				curr.setThroughCheckTouch(true);
				setCheckPointForFamily(true);
				curr.setCheckPointNextView(false);

				evaluated = true;

				break;

			// During a move the buttons hide but the frame stays visible, and after 500 ms the
			// hold no longer counts toward a double tap.
			case MotionEvent.ACTION_MOVE:
				setButtonVisibility(curr, View.INVISIBLE);
				setPreviewFrameVisibility(curr, View.VISIBLE);

				curr.onTouchEvent(event);

				if(lastTouchTime + 500 < System.currentTimeMillis()) {
					dragPending = false;
				}
				evaluated = true;
				break;

			case MotionEvent.ACTION_UP:
				curr.setDragMode(false);
				curr.setThroughCheckTouch(false);
				setCheckPointForFamily(false);

				// A release within 500 ms of the press is a tap and shows frame and buttons: press
				// at 0 ms and release at 300 ms shows them, release at 800 ms hides them.
				if(lastTouchTime + 500 >= System.currentTimeMillis() && touchedDown) { /* 単純タップで選択され表示が出る */
					setPreviewFrameVisibility(curr, View.VISIBLE);
					setButtonVisibility(curr, View.VISIBLE);
				}else{
					setButtonVisibility(curr, View.INVISIBLE);
					setPreviewFrameVisibility(curr, View.INVISIBLE);
					dragPending = false;
				}
				touchedDown = false;
				saveCurrentImageMatrix(); /* 当該機能でイメージの座標が変わることがあるので保存 */
				evaluated = true;

				break;

			// Other actions, such as cancel, are reported as not handled.
			default:
				if(AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG,TAG+".moveSignImage no Action");
				}
				evaluated = false;
				break;
		}
		return evaluated;
	}

	private void handleSignDoubleTap(MotionEvent event) {

		if(currentFocus == null){
			return;
		}

		((Boolean)currentFocus.getTag(R.drawable.si_02_logo_omd1_black)).booleanValue();
	}

	private void setCheckPointForFamily(boolean flag) {
		// Does nothing without a selected sign; otherwise the flag goes to the sign and every
		// button in its family.
		if(signImage == null){
			return;
		}

		signImage.setCheckPointNextView(flag);

		for(SignActionImageView curr:signImage.getFamily()){
			curr.setCheckPointNextView(flag);
		}
	}

	private boolean handleRotateTouch(SignActionImageView curr, MotionEvent event) {
		boolean rotateTouched = false;

		float posX = event.getX();
		float posY = event.getY();

		// The rotate button forwards events to its owning sign, which enters rotate mode on press
		// only when the press lands on the button.
		rotateTouched = curr.checkTouchPoint(posX, posY);

		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				AppLog.logIfDebug(TAG, TAG+".rotateSignPreview+++ActionDown " + rotateTouched);
				if(rotateTouched) {
					curr.getSignImage().setRotateMode(true);
					curr.getSignImage().onTouchEvent(event);

					this.setCheckPointForView(curr.getSignImage(), true);
					curr.setThroughCheckTouch(true);
					curr.getSignImage().setThroughCheckTouch(true);

					setButtonVisibility(curr.getSignImage(), View.INVISIBLE);
					setPreviewFrameVisibility(curr.getSignImage(), View.VISIBLE);
				}
				break;

			// Moves are forwarded to the owning sign wherever the press landed.
			case MotionEvent.ACTION_MOVE:
				// 回転処理
				AppLog.logIfDebug(TAG, TAG+".rotateSignPreview+++ActionMove");
				setButtonVisibility(curr.getSignImage(), View.INVISIBLE);
				curr.getSignImage().onTouchEvent(event);
				break;

			// Release saves the matrix, clears the flags set on press, hides the controls and ends
			// every gesture mode of the sign.
			case MotionEvent.ACTION_UP:

				AppLog.logIfDebug(TAG, TAG + ".rotateSignPreview+++ACTION_UP");


				this.saveCurrentImageMatrix();
				setCheckPointForView(curr.getSignImage(), false);
				curr.setThroughCheckTouch(false);
				curr.getSignImage().setThroughCheckTouch(false);

				setButtonVisibility(curr.getSignImage(), View.INVISIBLE);
				setPreviewFrameVisibility(curr.getSignImage(), View.INVISIBLE);

				curr.getSignImage().clearModes();

				break;
			// end switch(event.getAction())
		}

		return rotateTouched;
	}

	private void setCheckPointForView(SignActionImageView view, boolean flag) {
		if(view == null){
			return;
		}

		view.setCheckPointNextView(flag);

		for(SignActionImageView curr:view.getFamily()){
			curr.setCheckPointNextView(flag);
		}
	}

	// 操作時の描画
	private boolean handleRotateMultiTouch(SignActionImageView curr, MotionEvent event) {
		boolean rotateTouched = false;

		float posX = event.getX();
		float posY = event.getY();

		rotateTouched = curr.checkTouchPoint(posX, posY);
		// The masked action lets ACTION_POINTER_DOWN and ACTION_POINTER_UP be recognised whichever
		// pointer index changed.
		switch(MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_POINTER_DOWN:
				AppLog.logIfDebug(TAG, TAG+".rotateSignPreviewMulti+++ACTION_POINTER_DOWN " + rotateTouched);
				if(rotateTouched) {

					curr.onTouchEvent(event);
					this.setCheckPointForView(curr, true);
					curr.setThroughCheckTouch(true);

					setButtonVisibility(curr, View.INVISIBLE);
					setPreviewFrameVisibility(curr, View.VISIBLE);

				}
				break;

			case MotionEvent.ACTION_MOVE:
				// 回転処理
				AppLog.logIfDebug(TAG, TAG+".rotateSignPreviewMulti+++ACTION_MOVE");

				setButtonVisibility(curr, View.INVISIBLE);
				curr.onTouchEvent(event);

				break;

			// Lifting a finger saves the matrix; the pinch handler, called for the same event,
			// saves it as well.
			case MotionEvent.ACTION_POINTER_UP:
				AppLog.logIfDebug(TAG, TAG + ".rotateSignPreviewMulti+++ACTION_POINTER_UP");
				this.saveCurrentImageMatrix();
				setCheckPointForView(curr, false);
				curr.setThroughCheckTouch(false);
				setButtonVisibility(curr, View.INVISIBLE);
				setPreviewFrameVisibility(curr, View.INVISIBLE);
				break;
			// end switch
		}
		return rotateTouched;
	}



	// サムネイル選択時の処理
	private void rotateThumbnail(ClickChangeImageView thumbnail) {

		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "rotateThumnail");
		}

		if(thumbnail.getTag(R.string.IDS_GUIDE_SIGN2) != null
			&& (Boolean)thumbnail.getTag(R.string.IDS_GUIDE_SIGN2)) { // まだプレビューに無い場合は新たに表示する
			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "rotate thumnbail view id "+thumbnail.getId());
			}
			RelativeLayout element=(RelativeLayout)thumbnail.getParent();

			// callers pass currentFocus, so flagging currentFocus marks this same thumbnail as
			// having a preview.
			currentFocus.setTag(R.string.IDS_GUIDE_SIGN2, false);
			element.getChildAt(1).setVisibility(View.VISIBLE);

			try {
				this.setPreviewImage();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// clickCount keeps the thumbnail's variant index after each call.
			clickCount		= thumbnail.getCurrentClickCount();
			return;
		}

		// The thumbnail already has a preview: its view is found by tag and shown, and the last
		// frame visibility is queued for applySignPreview through sign_frame_visibility.
		FrameLayout prevSign	= (FrameLayout)getActivity().findViewById(R.id.preview_sign);
		signImage		= (SignActionImageView)prevSign.findViewWithTag(thumbnail.getTag());

		setButtonVisibility(signImage, View.VISIBLE);
		setPreviewFrameVisibility(signImage, View.VISIBLE);

		// 枠設定
		prefs.edit().putInt("sign_frame_visibility", getLastFrameAlpha()).commit();

		// The current count is written back before advanceImage steps to the next colour variant,
		// and applySignPreview then redraws the preview from the new drawable.
		thumbnail.setClickCount(clickCount = thumbnail.getCurrentClickCount());
		thumbnail.advanceImage();
		this.applySignPreview();
		clickCount		= thumbnail.getCurrentClickCount();
	}

	// ---------------------------------------------
	/**
	 * 署名画像の倍率・位置・角度を保存する
	 */
	private void saveSign(){
		// Skipped while a preview is being built, because the view's matrix is being replaced
		// then.
		if(signImage == null || settingPreview) {
			return;
		}

		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,TAG+".saveSign()");
		}
		Editor editor = prefs.edit();


		float[]		values	= new float[9];

		new Matrix(signImage.getImageMatrix()).getValues(values);

		// Scale is the length of the matrix's first column, which ignores rotation: a 0.5 scale
		// turned 90° has MSCALE_X 0 and MSKEW_Y 0.5, giving 0.5.
		float scale			= (float)Math.sqrt(values[Matrix.MSCALE_X]*values[Matrix.MSCALE_X]+values[Matrix.MSKEW_Y]*values[Matrix.MSKEW_Y]);

		// The offset is the bitmap centre minus the view centre, in view pixels.
		float diffX			= signImage.bitmapCenterX - signImage.getWidth()/2;
		float diffY			= signImage.bitmapCenterY - signImage.getHeight()/2;

		float pastDegree	= signImage.sumDegree;

		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "curSignImage : bitmapCenterY :" + signImage.bitmapCenterY + "curSignImage.getHeight : " + signImage.getHeight() );
		}

		// Stored divided by 0.5 because startEditHandSign multiplies by 0.5 when rebuilding the
		// placement, so a view scale of 0.5 stores 1.0.
		editor.putFloat("saved_sign_scale", scale/0.5f);
		editor.putFloat("saved_sign_diff_x", diffX);
		editor.putFloat("saved_sign_diff_y", diffY);
		editor.putFloat("saved_sign_degree", pastDegree);
		editor.commit();

		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,TAG+".setPreviewImage save scale : "+scale
					+" pastDegree : "+pastDegree
					+" diffX : "+diffX
					+" diffY: "+diffY);
		}
		markSignParamsExist();
	}


	private boolean handleScaleMultiTouch(SignActionImageView curr, MotionEvent event) {

		boolean rotateTouched = false;

		float posX = event.getX();
		float posY = event.getY();

		// rotateTouched here holds whether the first pointer lies on the sign; pinch events are
		// forwarded to the sign itself.
		rotateTouched = curr.checkTouchPoint(posX, posY);
		switch(MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_POINTER_DOWN:
				if(rotateTouched) {
					curr.onTouchEvent(event);

					this.setCheckPointForView(curr, true);
					curr.setThroughCheckTouch(true);

					setButtonVisibility(curr, View.INVISIBLE);
					setPreviewFrameVisibility(curr, View.VISIBLE);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				setButtonVisibility(curr, View.INVISIBLE);
				curr.onTouchEvent(event);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				//解除処理
				this.setCheckPointForView(curr, false);
				curr.setThroughCheckTouch(false);
				saveCurrentImageMatrix();

				setButtonVisibility(curr, View.INVISIBLE);
				setPreviewFrameVisibility(curr, View.INVISIBLE);

				break;
		}
		return rotateTouched;

	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	} // public void onDestroyView

	// ---------------------------------------------
	/**
	 * 画面サイズを取得する
	 */
	void readDisplaySize(Display display, Point size) {
		// Display.getSize is looked up by reflection; if it is absent, getWidth and getHeight fill
		// the point, and other reflection failures leave it at (0,0).
		try {
			Class<?> pointClass = Class.forName("android.graphics.Point");
			Method getSize = Display.class.getMethod("getSize", pointClass);
			getSize.invoke(display, size);
		}catch(java.lang.NoSuchMethodException e) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}catch(ClassNotFoundException e) {
			AppLog.errorLogWithThrowable(TAG, "ClassNotFoundException", e);
		}catch(IllegalArgumentException e) {
			AppLog.errorLogWithThrowable(TAG, "IllegalArgumentException", e);
		}catch(IllegalAccessException e) {
			AppLog.errorLogWithThrowable(TAG, "IllegalAccessException", e);
		}catch(InvocationTargetException e) {
			AppLog.errorLogWithThrowable(TAG, "InvocationTargetException", e);
		}
	} // void readDisplaySize(Display display)

	// ---------------------------------------------
	/**
	 * SIGNリスト更新を制御
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		// When hidden, every placed sign is locked and stripped of frame and buttons; the selected
		// sign's frame state is kept in wasFrameVisible and restored with its buttons on show.
		if(hidden) {
			/* set the state of signs to be disabled to respond and draw to the foreground */

			/* exit select mode if it were selecting */
			if(selectMode) {
				exitSelectMode();
			}

			if(signImage != null) {
				wasFrameVisible = signImage.isFrameVisible(); /* backup the state of the frame */
			}

			List<SignActionImageView> list = signRegistry.getSignActionViews();
			for(SignActionImageView curr : list) {
				curr.setLock(true);
				curr.setFrameVisible(false);
				setButtonVisibility(curr, View.INVISIBLE);
				curr.postInvalidate();
			}
		}else{	/* restore when it becomes foreground */
			// Unlocking gives touch back to every sign, but the frame and buttons return only for
			// the selected sign.
			List<SignActionImageView> list = signRegistry.getSignActionViews();
			for(SignActionImageView curr : list) {
				curr.setLock(false);
			}

			if(signImage != null && wasFrameVisible == true) {
				signImage.setFrameVisible(true);
				setButtonVisibility(signImage, View.VISIBLE);
			}

		}
		super.onHiddenChanged(hidden);
	} // public void onHiddenChanged

	public void saveCurrentImageMatrix() {
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,TAG + ".saveCurrentImageMatrix()");
		}

		if(signImage != null) {
			// A copy is kept so later changes to the view's own matrix do not alter the saved one.
			signMatrix = new Matrix(signImage.getImageMatrix());
			saveSign();
		}

		if(currentFocus != null) {
			int memoryCount = signList.getChildCount();

			/* 新規ボタンとロゴ6個が揃っていない場合は保存しない */
			if(memoryCount < 7) {
				return;
			}
			// The logos are the last six children in the order set by loadSignList, so child
			// count-6 is the omd1 group and maps to request_color_valiation_1; with 10 children
			// that is child 4.
			ClickChangeImageView sign1 = (ClickChangeImageView)signList.getChildAt(memoryCount - 6).findViewById(R.id.sign_one_image);
			ClickChangeImageView sign2 = (ClickChangeImageView)signList.getChildAt(memoryCount - 5).findViewById(R.id.sign_one_image);
			ClickChangeImageView sign3 = (ClickChangeImageView)signList.getChildAt(memoryCount - 4).findViewById(R.id.sign_one_image);
			ClickChangeImageView sign4 = (ClickChangeImageView)signList.getChildAt(memoryCount - 3).findViewById(R.id.sign_one_image);
			ClickChangeImageView sign5 = (ClickChangeImageView)signList.getChildAt(memoryCount - 2).findViewById(R.id.sign_one_image);
			ClickChangeImageView sign6 = (ClickChangeImageView)signList.getChildAt(memoryCount - 1).findViewById(R.id.sign_one_image);

			int clickNumber1 = 0;
			int clickNumber2 = 0;
			int clickNumber3 = 0;
			int clickNumber4 = 0;
			int clickNumber5 = 0;
			int clickNumber6 = 0;
			if(sign1 != null) {
				clickNumber1 = sign1.getCurrentClickCount();
				if(AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber1 : "+clickNumber1);
				}
			}
			if(sign2 != null) {
				clickNumber2 = sign2.getCurrentClickCount();
				if(AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber2 : "+clickNumber2);
				}
			}
			if(sign3 != null) {
				clickNumber3 = sign3.getCurrentClickCount();
				if(AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber3 : "+clickNumber3);
				}
			}
			if(sign4 != null) {
				clickNumber4 = sign4.getCurrentClickCount();
				if(AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber4 : "+clickNumber4);
				}
			}
			if(sign5 != null) {
				clickNumber5 = sign5.getCurrentClickCount();
				if(AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber5 : "+clickNumber5);
				}
			}
			if(sign6 != null) {
				clickNumber6 = sign6.getCurrentClickCount();
				if(AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber6 : "+clickNumber6);
				}
			}

			{
				Editor editor = prefs.edit();
				editor.putInt("request_color_valiation_1", clickNumber1);
				editor.putInt("request_color_valiation_2", clickNumber2);
				editor.putInt("request_color_valiation_3", clickNumber3);
				editor.putInt("request_color_valiation_4", clickNumber4);
				editor.putInt("request_color_valiation_5", clickNumber5);
				editor.putInt("request_color_valiation_6", clickNumber6);
				editor.commit();
			}
		}
	}
	public void setButtonVisibility(SignActionImageView curr, int visibility) {
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,TAG+".setBtnvisibility()"+visibility);
		}
		// Visibility goes to the whole button family through setFamilyVisibility; null does
		// nothing.
		if(curr != null){
			curr.setFamilyVisibility(visibility);
		}
	}
	/* プレビュー枠の表示を切り替え、状態を保存する */
	public void setPreviewFrameVisibility(SignActionImageView curr, int visibility){
		if(curr == null) {
			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "setpreviewFrameVisibility skipped");
				AppLog.infoLog(TAG, "setpreviewFrameVisibility skipped");
			}
			return;
		}

		// The frame is toggled only when the view shows a LayerDrawable, but the value is stored
		// as last_sign_frame_alpha in every non-null case, including GONE, which changes no frame.
		if(visibility == View.INVISIBLE){
			if(curr.getDrawable() instanceof LayerDrawable){
				if(AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, TAG+".setPreviewFrameVisibility()  : INVISIBLE");
				}
				curr.setFrameVisible(false);
			}
		}else if(visibility == View.VISIBLE){
			if(curr.getDrawable() instanceof LayerDrawable){
				if(AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, TAG+".setPreviewFrameVisibility()  : VISIBLE");
				}
				curr.setFrameVisible(true);
			}
		}

		Editor editor = prefs.edit();
		editor.putInt("last_sign_frame_alpha", visibility);
		editor.commit();

		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG+".setPreviewFrameVisiblity : "+visibility);
		}
	}

	//-------------------------------------------------------
	/** SIGNEditをプレビュー表示させる。<p>
	 */
	public void setPreviewImage(){

		if(currentFocus == null){
			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG,TAG+".setPreviewImage() currentFocus is null");
			}
			return;
		}

		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,"setpreviewImage");
		}

		if(getActivity() == null) {
			AppLog.logIfDebug(TAG, "setPreviewImage skip (activity is null)");
			return;
		}

		// 新規ボタンのときは処理を止める
		if(currentFocus.getTag(R.drawable.si_01_sign_new) != null
			&& (Boolean)currentFocus.getTag(R.drawable.si_01_sign_new)){
			hideSignPreview();
			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG,"skip diagonal");
			}
			return;
		}

		//if set, the editTextSignProcess stop;
		if(settingPreview){
			return;
		}

		// While settingPreview is true, onClick, applySignPreview and saveSign return early, and
		// onTouch consumes events.
		settingPreview	= true;
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG,TAG+".setPreviewImage() initialize position");
		}

		// A new sign view replaces signImage on each call; the previous reference is dropped here.
		signImage = null;

		System.gc();
		signImage = new SignActionImageView(getActivity());
		signImage.setId(R.id.sign_image);

		signImage.initView();
		signImage.setOnTouchListener(this);

		signImage.setDragEndCallBack(this); // 編集後のサイン画像ドラッグ
		signImage.setActionUpCallBack(this);

		signImage.clearModes();

		setButtonVisibility(signImage, View.INVISIBLE); // このタイミングでは全部消す


		// getActivity was checked above, so createSignButton returns real views here.
		SignActionImageView deleteButton	= createSignButton(R.id.delete_button);
		SignActionImageView editButton		= createSignButton(R.id.edit_button);
		SignActionImageView foregroundButton= createSignButton(R.id.foreground_button);
		SignActionImageView rotateButton	= createSignButton(R.id.rotate_button);


		deleteButton.initView();
		editButton.initView();
		foregroundButton.initView();
		rotateButton.initView();


		signImage.setFocusable(true);
		deleteButton.setFocusable(true);
		editButton.setFocusable(true);
		foregroundButton.setFocusable(true);
		rotateButton.setFocusable(true);

		signImage.setScaleType(ScaleType.CENTER);
		foregroundButton.setScaleType(ScaleType.CENTER);
		editButton.setScaleType(ScaleType.CENTER);
		rotateButton.setScaleType(ScaleType.CENTER);
		deleteButton.setScaleType(ScaleType.CENTER);

		signImage.invalidate();
		foregroundButton.invalidate();
		editButton.invalidate();
		rotateButton.invalidate();
		deleteButton.invalidate();

		signImage.setOnTouchListener(this);
		deleteButton.setOnTouchListener(this);
		editButton.setOnTouchListener(this);
		foregroundButton.setOnTouchListener(this);
		rotateButton.setOnTouchListener(this);

		signImage.setFileName("sign_image");
		// The view shares the thumbnail's tag and deletable flag, which link it to its thumbnail
		// for focus changes and deletion.
		signImage.setTag(currentFocus.getTag());
		signImage.setTag(R.drawable.si_51_text_delete, (Boolean)currentFocus.getTag(R.drawable.si_51_text_delete));
		signImage.setVisibility(View.INVISIBLE);

		if(skipNextSetup) {
			skipNextSetup = false;
			return;
		}

		// The view and buttons are placed later by a PreviewAddRunnable on the UI handler after 10
		// ms; before API 16 during a text edit the delay grows with the placed signs, e.g. 5 signs
		// give 5*40+1400 = 1600 ms.
		long delay	= 10;
		SharedPreferences filterPrefs	= getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
		boolean isEditTextSign	= filterPrefs.getBoolean("isEditTextSign", false);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && isEditTextSign){
			delay = signRegistry.getSignActionViewCount()*40 + 1400;
		}
		uiHandler.postDelayed(new PreviewAddRunnable(this, deleteButton, editButton, foregroundButton, rotateButton, filterPrefs), delay);
	} // public void setPreviewImage



	// ------------------------------------------------
	/** フォアグラウンド化ボタンが押された処理 */
	private boolean handleForegroundTouch(SignActionImageView curr, MotionEvent event) {
		boolean evaluated = false;

		evaluated = curr.checkTouchPoint(event.getX(0), event.getY(0));
		if(event.getAction() == MotionEvent.ACTION_DOWN && evaluated) {

			/* front the family on the top level and keep the order as it is */
			/* if the view is alone, there is no need to change the order */
			if(signRegistry.getSignActionViewCount() <= 1) {
				return evaluated;
			}

			// The sign and its buttons are removed and added again, which puts them at the end of
			// the preview's children, drawn last and so on top; the registry entry is removed and
			// added too.
			FrameLayout prevSign	= (FrameLayout)getActivity().findViewById(R.id.preview_sign);

			if(signImage == null){
				return evaluated;
			}

			Set<SignActionImageView> family = signImage.getFamily();
			for(SignActionImageView iv:family){
				prevSign.removeView(iv);
			}
			prevSign.removeView(signImage);
			signRegistry.removeSignActionView(signImage);
			prevSign.addView(signImage);	/* 最前面に移動する */
			for(SignActionImageView iv:family){
				prevSign.addView(iv);
			}

			signRegistry.addSignActionView(signImage);


		}
		return evaluated;
	}
	// ------------------------------------------------
	/** 画面の向きを取得する
	 * 傾きを取得 */
	private int getOrientation() {
		if(AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "SignFragment.getOrientation");
		}
		// Portrait with rotation 90 or 180 counts as reverse portrait and landscape with 180 or
		// 270 as reverse landscape; landscape at ROTATION_270 gives
		// SCREEN_ORIENTATION_REVERSE_LANDSCAPE, and before API 9 portrait is returned.
		int oriId = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
		{ // 画面回転をチェックするため

			Configuration config = getResources().getConfiguration();
			boolean flgLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
			boolean flgPortrait  = !flgLandscape;

			Display defDisplay = getActivity().getWindowManager().getDefaultDisplay();

			int rotation = defDisplay.getRotation();

			if(flgPortrait && rotation==Surface.ROTATION_180
				|| flgPortrait && rotation==Surface.ROTATION_90) {
				oriId = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else if(flgLandscape && rotation==Surface.ROTATION_270
				|| flgLandscape && rotation==Surface.ROTATION_180) {
				oriId = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else if(flgLandscape) {
				oriId = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				oriId = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}

			if(AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "傾きの取得 "+"rotation: "+rotation+" oriId: "+oriId+" flgLandscape: "+flgLandscape);
			}
		}
		return oriId;
	}


	/**
	 * This returns the last visibility written by setPreviewFrameVisibility, or VISIBLE when
	 * nothing was written.
	 */
	private int getLastFrameAlpha() {
		return prefs.getInt("last_sign_frame_alpha", View.VISIBLE);
	}

} // public class SignFragment extends Fragment
