package jp.garvefen.oipalette.jorudan.baseAct;

import androidx.core.view.MotionEventCompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

/**
 * The fragment is its own click listener for every thumbnail, its own long-click listener for
 * custom thumbnails and its own touch listener for every preview and button view. It is also the
 * SignTypeDialog target, so the dialog's choice returns through onSignTypeSelected.
 */
@SuppressWarnings({ "deprecation", "deprecation" })
public class SignFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener, SignTypeDialog.SignTypeListener, SignActionImageView.DragEndCallback, SignActionImageView.ActionUpCallback, View.OnLongClickListener {

	static final String TAG = SignFragment.class.getSimpleName();

	// Set lazily in onResume from ArtFilterController.getInstance(); it holds the placed sign
	// views, whose count drives the 20-sign limit, the restacking and the save menu.
	ArtFilterController signStore;

	// Each child is a RelativeLayout row whose child at index 1 is the focus frame, which is why
	// so many methods toggle getChildAt(1) on a thumbnail's parent.
	public LinearLayout signListLayout;
	// The selected thumbnail. Its plain tag is an Integer drawable id for the new-sign and logo
	// rows and a file name String for custom rows, and that tag is copied onto the preview it
	// creates.
	ClickChangeImageView currentFocus;

	// The preview being handled. Its family set holds its button views, so visibility, check
	// points and removal are always applied to the sign and then to each family member.
	public SignActionImageView currentSign;
	// Created in onCreateView on the UI thread; setPreviewImage posts the preview attach task
	// through it.
	Handler handler;
	private FrameLayout previewLayout;
	private Menu menu;
	private ArtFilterController.ToolFlags signCountListener;
	// True after a long click on a custom row. While it holds, a tap on a custom row deletes that
	// sign, and any other tap or touch only leaves the mode.
	private boolean deleteMode;
	// Re-entrance guard. While true, onClick ignores taps, onTouch swallows events, and
	// setPreviewImage and showSignPreview return at once. setPreviewImage sets it; in this class
	// deleteSign and resetSign clear it directly, and showSignPreview sets and clears it around
	// its own work.
	public boolean settingPreview;
	// Copy of currentSign's image matrix, taken by saveColorVariations. showSignPreview puts it
	// back on logo and hand-sign previews so a redraw keeps their place; deleteSign resets it to
	// identity.
	public Matrix savedMatrix;
	// Together with tapDown and lastTouchTime, tells a tap from a drag and a quick second tap in
	// handleSignTouch; a two-finger gesture in onTouch also clears it.
	private boolean singleTapArmed = true;
	private int clickCount;
	private boolean multiTouchMode = false;
	private boolean tapDown = false;
	// Shared timestamp for the 500 ms windows in onClick, onTouch and handleSignTouch. onClick
	// refuses a thumbnail tap made within 500 ms of the last touch or click.
	private long lastTouchTime = System.currentTimeMillis();
	private boolean paused = false;
	// Preference key under which onPause stores the isSignSetToCenter result.
	private String saveKey = "overwrap_sign_and_edit";

	SharedPreferences prefs;
	// Mutable ARGB_8888 copy of the bitmap behind the shown sign, handed to
	// currentSign.setSignImageBitmap by showSignPreview.
	public Bitmap previewBitmap;

	// Filled by readDisplaySize; its shorter side sets thumbnail, margin and hand-sign background
	// sizes.
	private Point screenSize;
	private Display display;
	// fillIdLists fills these. Each logo list holds four drawables (white, white thin, black,
	// black thin), and the matching preview list holds the larger versions in the same order.
	private List<Integer> newSignIds;
	private List<Integer> omd1Ids;
	private List<Integer> omd2Ids;
	private List<Integer> penIds;
	private List<Integer> stylusIds;
	private List<Integer> esystemIds;
	private List<Integer> toughIds;
	private List<Integer> omd1PreviewIds;
	private List<Integer> omd2PreviewIds;
	private List<Integer> penPreviewIds;
	private List<Integer> stylusPreviewIds;
	private List<Integer> esystemPreviewIds;
	private List<Integer> toughPreviewIds;

	// When true, setPreviewImage builds the views but posts no attach task, and clears the flag so
	// only one call is skipped.
	private boolean skipNextPreview = false;
	private LayoutInflater inflater;

	// Set when the edit button opens an editor. addCustomSignThumbnail then refreshes the existing
	// preview with showSignPreview instead of building a new one. onResume clears it only after
	// loadSignList, so the rebuild still sees it.
	private boolean returningFromEdit = false;
	// Makes the first onResume build the list even when no new sign is pending.
	private boolean firstResume = true;

	// /////////////////////////////////////

	final void placeButton(SignActionImageView button, float xOffset,
						   float yOffset) {
		// Sets the button's icon from buttonIconFor and moves it by the given offset from the
		// sign's centre. showSignPreview passes half the sign's width and height with signs chosen
		// per button, so each button sits on one corner.
		int rid = 0;
		switch (button.getId()) {
			case R.id.edit_button:
				rid = buttonIconFor(R.id.edit_button);
				button.setImageDrawable(getResources().getDrawable(rid));

				break;
			case R.id.delete_button:
				rid = buttonIconFor(R.id.delete_button);
				button.setImageDrawable(getResources().getDrawable(rid));
				break;
			case R.id.foreground_button:
				rid = buttonIconFor(R.id.foreground_button);
				button.setImageDrawable(getResources().getDrawable(rid));
				break;
			case R.id.rotate_button:
				rid = buttonIconFor(R.id.rotate_button);
				button.setImageDrawable(getResources().getDrawable(rid));
				break;
		}

		// The scale type is MATRIX while moveView runs and CENTER afterwards; showSignPreview
		// later sets MATRIX again on every family member.
		button.setScaleType(ImageView.ScaleType.MATRIX);

		button.moveView(xOffset,yOffset);

		button.setScaleType(ImageView.ScaleType.CENTER);
		button.invalidate();
	}

	private void markSignParamsExist()
	{
		// commit() writes synchronously, so the flag is on disk before the caller goes on.
		prefs.edit().putBoolean("is_sign_params_exist", true).commit();
	}

	// A DOWN within 500 ms of lastTouchTime while singleTapArmed counts as a quick second tap: it
	// is consumed without being passed to the view and disarms the next one. Any other DOWN
	// re-arms, passes the event to the view to start the move and sets check points on the sign
	// and its family. On UP the buttons and frame stay shown only if the press was short. For
	// example, DOWN at 1000 ms and UP at 1300 ms shows them because 1300 ≤ 1500, while UP at 2000
	// ms hides them and disarms.
	private boolean handleSignTouch(SignActionImageView signiv, MotionEvent event)
	{
		boolean returnValue = false;
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".moveSignImage");
		}
		// getAction() is not masked here, so a pointer down or up event carries index bits, falls
		// into default and returns false.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				signiv.setDragMode(true);
				// doubleTap
				if ((lastTouchTime + 500L >= System
						.currentTimeMillis()) && singleTapArmed) {
					checkFocusTag(event);
					lastTouchTime = System.currentTimeMillis();
					singleTapArmed = false;
					tapDown = true;

					return true;
				} else {
					singleTapArmed = true;
					tapDown = true;
					// singleTap
					{
						lastTouchTime = System.currentTimeMillis();
						signiv.onTouchEvent(event); // start move
						// set checkpoint for sign and setting
						signiv.setThroughCheckTouch(true);
						setCurrentCheckPoint(true);
						signiv.setCheckPointNextView(false);
					}
				}

				returnValue = true;

				break;
			case MotionEvent.ACTION_MOVE:

				setButtonVisibility(signiv, View.INVISIBLE);
				setPreviewFrameVisibility(signiv, View.VISIBLE);
				signiv.onTouchEvent(event);

				// A move that goes on past the 500 ms window disarms the double tap, so the next
				// DOWN starts a new drag.
				if ((lastTouchTime + 500L) < System
						.currentTimeMillis())
					singleTapArmed = false;

				returnValue = true;
				break;

			case MotionEvent.ACTION_UP:
				signiv.setDragMode(false);

				// reset checkpoint for sign and setting
				signiv.setThroughCheckTouch(false);
				setCurrentCheckPoint(false);

				if ((lastTouchTime + 500L) >= System
						.currentTimeMillis()
						&& tapDown) {
					setPreviewFrameVisibility(signiv, View.VISIBLE);
					setButtonVisibility(signiv, View.VISIBLE);
				} else {
					setButtonVisibility(signiv, View.INVISIBLE);
					setPreviewFrameVisibility(signiv, View.INVISIBLE);
					singleTapArmed = false;
				}
				tapDown = false;
				// Saving after every UP records both the matrix and the logo colour counts, so a
				// redraw or a rebuilt list keeps the sign where it was dropped.
				saveColorVariations();
				returnValue = true;

				break;
			default:
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, TAG + ".moveSignImage no Action");
				}
				break;
		}
		return returnValue;
	}

	private void checkFocusTag(MotionEvent event) {
		if (currentFocus == null)
			return;

		// the tag is only unboxed, nothing is done with it
		((Boolean) currentFocus.getTag(R.drawable.si_02_logo_omd1_black)).booleanValue();
	}

	// signview is the rotate button; getSignImage() returns the sign it belongs to. Only a DOWN
	// inside the button puts that sign in rotate mode, but MOVE events are passed to the sign
	// wherever the finger is. UP saves, clears the check points and modes and hides the buttons
	// and frame. onTouch ignores the returned hit result.
	private boolean handleRotateTouch(SignActionImageView signview, MotionEvent event)
	{
		boolean isOnSign = signview.checkTouchPoint(event.getX(), event.getY());
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				AppLog.logIfDebug(TAG, TAG + ".rotateSignPreview+++ActionDown " + isOnSign);
				if (isOnSign) {
					signview.getSignImage().setRotateMode(true);
					signview.getSignImage().onTouchEvent(event);
					// setCheckPoint
					setCheckPoint(signview.getSignImage(), true);
					signview.setThroughCheckTouch(true);
					signview.getSignImage().setThroughCheckTouch(true);

					setButtonVisibility(signview.getSignImage(), View.INVISIBLE);
					setPreviewFrameVisibility(signview.getSignImage(), View.VISIBLE);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				AppLog.logIfDebug(TAG, TAG + ".rotateSignPreview+++ActionMove");

				setButtonVisibility(signview.getSignImage(), View.INVISIBLE);

				signview.getSignImage().onTouchEvent(event);
				break;

			case MotionEvent.ACTION_UP:
				AppLog.logIfDebug(TAG, TAG + ".rotateSignPreview+++ACTION_UP");
				saveColorVariations();

				// reset setCheckPoint
				setCheckPoint(signview.getSignImage(), false);
				signview.setThroughCheckTouch(false);
				signview.getSignImage().setThroughCheckTouch(false);

				setButtonVisibility(signview.getSignImage(), View.INVISIBLE);
				setPreviewFrameVisibility(signview.getSignImage(), View.INVISIBLE);

				signview.getSignImage().clearModes();

				break;
		}
		return isOnSign;
	}

	// onTouch calls this together with handleMultiTouch for the same two-finger event. The masked
	// action lets it see ACTION_POINTER_DOWN and ACTION_POINTER_UP, which handleSignTouch cannot.
	private boolean handleRotateMultiTouch(SignActionImageView signview, MotionEvent event) {
		boolean isOnSign = signview.checkTouchPoint(event.getX(), event.getY());

		switch (MotionEventCompat.getActionMasked(event)) {

			case MotionEvent.ACTION_POINTER_DOWN:
				AppLog.logIfDebug(TAG, TAG + ".rotateSignPreviewMulti+++ACTION_POINTER_DOWN " + isOnSign);

				if (isOnSign) {
					signview.onTouchEvent(event);
					// setCheckPoint
					setCheckPoint(signview, true);
					signview.setThroughCheckTouch(true);
					setButtonVisibility(signview, View.INVISIBLE);
					setPreviewFrameVisibility(signview, View.VISIBLE);

				}
				break;
			case MotionEvent.ACTION_MOVE:
				AppLog.logIfDebug(TAG, TAG + ".rotateSignPreviewMulti+++ACTION_MOVE");
				setButtonVisibility(signview, View.INVISIBLE);
				signview.onTouchEvent(event);

				break;
			case MotionEvent.ACTION_POINTER_UP:
				AppLog.logIfDebug(TAG, TAG + ".rotateSignPreviewMulti+++ACTION_POINTER_UP");
				saveColorVariations();
				// reset setCheckPoint
				setCheckPoint(signview, false);
				signview.setThroughCheckTouch(false);

				setButtonVisibility(signview, View.INVISIBLE);
				setPreviewFrameVisibility(signview, View.INVISIBLE);
				break;
		}

		return isOnSign;

	}

	// The guide tag is true while no placed sign carries this thumbnail's tag. In that case a new
	// preview is built through setPreviewImage. Otherwise the placed sign is found by tag in
	// preview_sign, the thumbnail moves to its next variant and showSignPreview redraws the sign
	// with it. Both callers pass currentFocus, so currentFocus must not be null here.
	private void selectThumbnail(ClickChangeImageView thumbnail) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "rotateThumnail");
		}
		if (thumbnail.getTag(R.string.IDS_GUIDE_SIGN2) != null
				&& (Boolean) thumbnail.getTag(R.string.IDS_GUIDE_SIGN2)) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "rotate thumnbail view id " + thumbnail.getId());
			}

			RelativeLayout parent = (RelativeLayout) thumbnail.getParent();

			// Both callers pass currentFocus as thumbnail, so this clears the guide flag of the same
			// row.
			currentFocus.setTag(R.string.IDS_GUIDE_SIGN2, false);

			// Index 1 of the row is the focus frame.
			parent.getChildAt(1).setVisibility(View.VISIBLE);

			try {
				setPreviewImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			clickCount = thumbnail.getCurrentClickCount();
		} else {
			FrameLayout layout = (FrameLayout) getActivity().findViewById(R.id.preview_sign);
			currentSign = (SignActionImageView) layout.findViewWithTag(thumbnail
					.getTag());
			setButtonVisibility(currentSign, View.VISIBLE);
			setPreviewFrameVisibility(currentSign, View.VISIBLE);

			// save preview show status
			prefs.edit().putInt("sign_frame_visibility", getLastFrameAlpha()).commit();

			// advance the thumbnail image
			clickCount = thumbnail.getCurrentClickCount();
			thumbnail.setClickCount(clickCount);
			thumbnail.advanceImage();

			// showSignPreview reads the sign_frame_visibility value saved just above and then
			// removes it, so the stored visibility applies to this one redraw.
			showSignPreview();

			clickCount = thumbnail.getCurrentClickCount();

		}
	}

	// Skipped while a preview is being built, because currentSign's matrix is not final then.
	// openHandSignEditor reads the saved values back to place the hand-sign background.
	private void saveSignParams() {
		if (currentSign != null && !settingPreview) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG + ".saveSign()");
			}
			SharedPreferences.Editor editor = prefs.edit();
			float[] values = new float[9];
			new Matrix(currentSign.getImageMatrix()).getValues(values);
			// The scale factor is the length of the matrix's first column, which stays correct
			// under rotation. Example: scale 0.8 turned 30 degrees gives MSCALE_X=0.693 and
			// MSKEW_Y=0.4, so sqrt(0.48+0.16)=0.8.
			float scalef = (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);

			// Offset of the sign's bitmap centre from the view centre, e.g. bitmapCenterX 300 in a
			// 480 px wide view gives 60. getWidth()/2 is integer division, so a 481 px view also
			// halves to 240.
			float diffX = currentSign.bitmapCenterX - currentSign.getWidth() / 2;
			float diffY = currentSign.bitmapCenterY - currentSign.getHeight() / 2;
			float pastDegree = currentSign.sumDegree;

			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "curSignImage : bitmapCenterY :"
						+ currentSign.bitmapCenterY + "curSignImage.getHeight : " + currentSign.getHeight());
			}

			// Dividing by 0.5 stores twice the matrix scale, and openHandSignEditor multiplies by
			// 0.5 again. A sign shown at 0.4 is stored as 0.8 and rebuilt at 0.4.
			editor.putFloat("saved_sign_scale", scalef / 0.5f);
			editor.putFloat("saved_sign_diff_x", diffX);
			editor.putFloat("saved_sign_diff_y", diffY);
			editor.putFloat("saved_sign_degree", pastDegree);
			editor.commit();
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG + ".setPreviewImage save scale : "
						+ scalef + " pastDegree : " + pastDegree
						+ " diffX : " + diffX + " diffY: " + diffY);
			}
			markSignParamsExist();
		}
	}

	/*
	 * pinch zoom 2 fingers
	 */
	private boolean handleMultiTouch(SignActionImageView signiv, MotionEvent event) {

		// The hit test uses the first pointer's position. Only a second finger going down with the
		// first on the sign starts the pinch; moves are passed on unconditionally, and the second
		// finger lifting saves the new matrix and hides the buttons and frame.
		boolean isOnSign = signiv.checkTouchPoint(event.getX(), event.getY());

		boolean returnValue = isOnSign;

		switch (MotionEventCompat.getActionMasked(event)) {

			case MotionEvent.ACTION_POINTER_DOWN:
				if (isOnSign) {
					signiv.onTouchEvent(event); // start move
					// setCheckPoint
					setCheckPoint(signiv, true);
					signiv.setThroughCheckTouch(true);
					returnValue = true;
					setButtonVisibility(signiv, View.INVISIBLE);
					setPreviewFrameVisibility(signiv, View.VISIBLE);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				setButtonVisibility(signiv, View.INVISIBLE);
				signiv.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// reset checkpoint for CurrentSign and his family
				setCheckPoint(signiv, false);
				signiv.setThroughCheckTouch(false);
				saveColorVariations();

				setButtonVisibility(signiv, View.INVISIBLE);
				setPreviewFrameVisibility(signiv, View.INVISIBLE);
				break;
		}

		return returnValue;
	}
	// Sets the same check-point flag on the view and on each member of its family, so the sign and
	// its buttons take part in a gesture together. A null view is ignored.
	private void setCheckPoint(SignActionImageView signView, boolean value) {
		if (signView == null)
			return;

		signView.setCheckPointNextView(value);
		Set<SignActionImageView> family = signView.getFamily();
		Iterator<SignActionImageView> familyIterator = family.iterator();
		while (familyIterator.hasNext()) {
			SignActionImageView member = familyIterator.next();
			member.setCheckPointNextView(value);
		}
	}

	// Set checkPoint for curSign and his family
	private void setCurrentCheckPoint(boolean value)
	{
		// Same as setCheckPoint applied to currentSign; does nothing before a sign exists.
		if (currentSign == null)
			return;
		currentSign.setCheckPointNextView(value);
		Set<SignActionImageView> family = currentSign.getFamily();
		Iterator<SignActionImageView> familyIterator = family.iterator();
		while (familyIterator.hasNext()) {
			SignActionImageView member = familyIterator.next();
			member.setCheckPointNextView(value);
		}

	}

	private void setDeleteFlagsVisibility(final int visibilty) {

		// Row 0 is the new-sign row and the last six are the logo rows, so only custom rows in
		// between are visited. For example, with 10 rows only rows 1 to 3 are checked. Each
		// visited row must carry a Boolean delete tag, which addCustomSignThumbnail sets to true.
		int count = signListLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			if (i == 0)
				continue;
			if (i < count - 6) {
				RelativeLayout row = (RelativeLayout) signListLayout.getChildAt(i);
				if ((Boolean) row.getTag(R.drawable.si_51_text_delete))
					row.findViewById(R.id.del_flag).setVisibility(visibilty);
			}
		}
	}

	private void setSaveIconVisibility(int visibility) {

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + "setvisibilitysaveicon() " + visibility);
		}
		// Nothing happens until both menu and signCountListener are set. When hiding, the item
		// stays visible while the listener still reports any enabled tool.
		if (menu == null)
			return;
		MenuItem item = menu.findItem(R.string.ID_SAVE);
		if (item != null && signCountListener != null) {
			if (visibility == View.VISIBLE) {
				item.setVisible(true);
				signCountListener.setEnabled(getId(), true);
			} else {
				signCountListener.setEnabled(getId(), false);
				item.setVisible(signCountListener.hasAnyEnabled());

			}
		}
	}

	// Passes the requested photo action and the current orientation id to the source picker.
	// request_mode 100 is written as the editors do, and loadSignList later writes 102.
	private void startSignSourceActivity(final ImageConstants.PhotoSelectAction action) {

		Intent intent = new Intent(getActivity(),
				SelectSignImageSourceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("mode", action);
		intent.putExtra("oriId", getOrientationId());
		startActivity(intent);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("request_mode", 100);
		editor.commit();
	}

	// move the focus frame to the thumbnail with the given tag
	private void changeCurrentFocus(Object tag) {

		// Hides the old focus frame first, then looks the tag up with findViewWithTag, which
		// compares tags with equals.
		if (tag == null) {
			AppLog.errorLog(TAG, "changeCurrentFocus tag is null");
			return;
		}

		if (currentFocus != null) {

			RelativeLayout parent = (RelativeLayout) currentFocus.getParent();
			parent.getChildAt(1).setVisibility(View.INVISIBLE);
		}

		currentFocus = (ClickChangeImageView) signListLayout
				.findViewWithTag(tag);

		// Fallback scan: each row's thumbnail tag is compared as an int with the given tag, and
		// the focus frame is shown only on the matching row and hidden on every other.
		if (currentFocus == null) {

			int tagValue = (Integer) tag;
			int childCount = signListLayout.getChildCount();
			for (int i = 0; i < childCount; i++) {

				RelativeLayout parent = (RelativeLayout) signListLayout
						.getChildAt(i);

				ClickChangeImageView thumbnail = (ClickChangeImageView) parent
						.findViewById(R.id.sign_one_image);

				if (((Integer) thumbnail.getTag()) == tagValue) {
					currentFocus = thumbnail;
					parent.getChildAt(1).setVisibility(View.VISIBLE);

				} else
					parent.getChildAt(1).setVisibility(View.INVISIBLE);
			}
		} else {
			RelativeLayout parent = (RelativeLayout) currentFocus.getParent();
			parent.getChildAt(1).setVisibility(View.VISIBLE);
		}
	}

	// The sign tool and the activity's reset item are enabled only while at least one sign is
	// placed; deleteSign, deleteCustomSign and resetSign call this after changing the store.
	final void updateSaveMenu() {
		SignActivity activity = (SignActivity) getActivity();
		int signCount = signStore.getSignActionViewCount();
		if (signCount > 0) {
			signStore.setToolEnabled(R.string.IDS_SIGN,true);
			activity.updateResetItem(true);

		} else {
			signStore.setToolEnabled(R.string.IDS_SIGN,false);
			activity.updateResetItem(false);
		}
	}

	// Hide Sign preview image
	private void hideSignPreview() {

		// Null-safe for currentSign: both visibility helpers return on null, and in that case
		// nothing is written to prefs.
		setButtonVisibility(currentSign, View.INVISIBLE);
		setPreviewFrameVisibility(currentSign, View.INVISIBLE);
		setSaveIconVisibility(View.INVISIBLE);
		if (currentSign != null)
			currentSign.setVisibility(View.INVISIBLE);
	}

	// The focused thumbnail's String tag names the crop file in the app's private file directory.
	// Only the image bounds are decoded (inJustDecodeBounds), so no pixels are loaded, and width
	// and height go to the editor as targetOptions.
	private void openImageSignEditor()
	{
		if (currentFocus == null)
			return;
		File cropFile=null;
		try {
			cropFile = getActivity().getFileStreamPath((String) currentFocus.getTag());
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG + " crop image isExisting: " + cropFile.exists());
				AppLog.debugLog(TAG, TAG + " crop image dir isExisting: " + cropFile.getParentFile().exists());
			}
			Intent intent = new Intent(getActivity(), EditImageSignActivity.class);
			intent.putExtra("bitmap", Uri.fromFile(cropFile));
			intent.putExtra("fromSign", Uri.fromFile(cropFile));
			intent.setData(Uri.fromFile(cropFile));
			try {
				InputStream is = getActivity().getContentResolver().openInputStream(
						Uri.fromFile(cropFile));
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				is.close();
				intent.putExtra("targetOptions", new int[] {options.outWidth, options.outHeight});
			} catch (Exception e) {
				AppLog.errorLogWithThrowable(TAG, e.getLocalizedMessage(), e);
			}
			startActivity(intent);
		}
		catch (Exception ex) {
			File dirFile=new  File(cropFile.getParent());

			try {
				if (cropFile.exists())
					cropFile.delete();
			} catch (Exception e) {
			}
			try {
				if (dirFile.exists())
					dirFile.delete();
			} catch (Exception e) {
			}
		}
	}

	// Saves the current placement first, so a re-edited hand sign is rebuilt from the sign's
	// current position, angle and scale. If the photo view has a cached bitmap, the part of the
	// photo under the sign is rendered into a square bitmap and stored as handSignBackgroundBmp
	// for the editor.
	private void openHandSignEditor(String stringTag) {

		saveSignParams();
		Intent intent = new Intent(getActivity(), EditSignActivity.class);

		EditImageView selectedImageView = (EditImageView) getActivity().findViewById(R.id.selected_image);
		if (null != selectedImageView) {
			RelativeLayout layout = (RelativeLayout) selectedImageView.getParent();
			Bitmap editBitmap = selectedImageView.getCache();
			if (null != editBitmap) {

				int minDisp = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
				Matrix matrix = new Matrix(selectedImageView.getImageMatrix());
				float[] pvalues = new float[9];
				matrix.getValues(pvalues);
				// preview display for hand sign
				int dispWidth;
				SharedPreferences pref = getActivity().getSharedPreferences(
						"SelectFilterActivityPref", Context.MODE_PRIVATE);

				// Falls back to the shorter screen side when the filter screen never stored its
				// display width.
				dispWidth = pref.getInt("dispWidth", minDisp);

				int transX = layout.getWidth() / 2;
				int transY = layout.getHeight() / 2;

				float scale = 1.0f;
				float degree = 0.0f;
				float centeringXOffset = 0.0f;
				float centeringYOffset = 0.0f;

				// An empty tag means a new hand sign. It starts centred at scale 1, or in
				// landscape at the landscape/portrait preview ratio, e.g. port 0.5 and land 0.3
				// give 0.6. An existing sign uses the values saved by saveSignParams.
				if ("".equals(stringTag)) {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

						SharedPreferences filterPrefs = getActivity().getSharedPreferences(
								"SelectFilterActivityPref", Context.MODE_PRIVATE);

						float imagePortScale = filterPrefs.getFloat(
								"previewImagePortScale", 0.0f);
						float imageLandScale = filterPrefs.getFloat(
								"previewImageLandScale", 0.0f);

						float resizeFactor = 1.0f;
						if (imagePortScale != 0 && imageLandScale != 0)
							resizeFactor = (imageLandScale / imagePortScale);
						scale = scale * resizeFactor * 1.0f;

					}
				} else {

					centeringXOffset = prefs.getFloat("saved_sign_diff_x", 0.0f);
					centeringYOffset = prefs.getFloat("saved_sign_diff_y", 0.0f);
					degree = prefs.getFloat("saved_sign_degree", 0.0f);
					scale = prefs.getFloat("saved_sign_scale", 1.0f);

				}

				// if scale is over 5 times the original size, fall back to the
				// original size
				if (scale > 5f) {
					scale = 1.0f;
				}

				// set scale, rotate degree,amount of translation based on the
				// params

				Matrix handSignMatrix = new Matrix();

				// Side of the square background bitmap; e.g. dispWidth 1080 at scale 1 gives 1080
				// * 1 / 4 = 270 px.
				int bitmapSize = (int) (dispWidth * scale / 4.0f);

				// Undoes the doubling in saveSignParams, so the hand sign is drawn at the matrix
				// scale it had on screen.
				float handSignScale = scale * 0.5f;

				// The sign's matrix scales, centres the square on the layout centre, rotates it
				// around that centre by the saved angle, then adds the saved offset. Its
				// translation is then the sign's top-left corner on screen.
				handSignMatrix.postScale(handSignScale, handSignScale);
				handSignMatrix.postTranslate(
						transX - (bitmapSize / 2),
						transY - (bitmapSize / 2));
				handSignMatrix.postRotate(degree, transX, transY);
				handSignMatrix.postTranslate(centeringXOffset,
						centeringYOffset);

				float[] signvalues = new float[9];
				handSignMatrix.getValues(signvalues);

				// Turning the photo matrix by the opposite angle around that corner and moving the
				// corner to the origin makes the canvas below capture exactly the unrotated photo
				// region under the sign.
				matrix.postRotate(-degree, signvalues[Matrix.MTRANS_X], signvalues[Matrix.MTRANS_Y]);
				matrix.postTranslate(-signvalues[Matrix.MTRANS_X], -signvalues[Matrix.MTRANS_Y]);

				Paint pen = new Paint();
				pen.setColor(Color.BLACK);

				// create empty bitmap based on (magn*(viewWidth/4.0f)) size
				Bitmap bitmap = Bitmap.createBitmap(bitmapSize,
						bitmapSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);

				// draw the edited image under the sign area based on matrix
				canvas.drawBitmap(editBitmap, matrix, pen);

				if (bitmap != null) {
					try {
						// store bitmap in storage
						FileOutputStream fos = getActivity().openFileOutput(
								"handSignBackgroundBmp",
								Context.MODE_PRIVATE);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("request_mode", 100);
		editor.commit();

		intent.putExtra("handSignImageName", stringTag);
        startActivity(intent);
	}

	// Writes request_mode 100 and the orientation, and saves the photo view's cached bitmap as the
	// EDIT_TEXTSIGN_BITMAP PNG so the text editor can draw on top of it. An empty stringTag means
	// a new text sign.
	private void openTextSignEditor(String stringTag) {

		Intent intent = new Intent(getActivity(), EditTextSignActivity.class);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("request_mode", 100);
		editor.commit();

		intent.putExtra("oriId", getOrientationId());

		String EDIT_TEXTSIGN_BITMAP = "EDIT_TEXTSIGN_BITMAP";

		intent.putExtra("textSignImageName", stringTag);

		EditImageView selectedImageView = (EditImageView) getActivity().findViewById(R.id.selected_image);
		Bitmap editBitmap = selectedImageView == null ? null : selectedImageView.getCache();

		FileOutputStream fos = null;
		try {
			if (editBitmap != null) {
				fos = getActivity().openFileOutput(EDIT_TEXTSIGN_BITMAP,
						Context.MODE_PRIVATE);
				editBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}

		} catch (FileNotFoundException e) {
			AppLog.errorLogWithThrowable(TAG, "bmp", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
					editBitmap.recycle();
					System.gc();
				} catch (IOException e) {
					AppLog.errorLogWithThrowable(TAG, "bmp", e);
				}
			}
		}


		SharedPreferences pref = getActivity().getSharedPreferences(
				"SelectFilterActivityPref", Context.MODE_PRIVATE);
		// isEditTextSign makes setPreviewImage use the long attach delay on old platforms, and
		// showSignPreview clears it again.
		pref.edit().putBoolean("isEditTextSign",true).commit();


		startActivity(intent);

	}

	// Hit-tests the first pointer against the foreground button; only a DOWN inside it brings the
	// sign to the front. Other actions do nothing.
	private boolean handleForegroundTouch(final SignActionImageView signiv,
			final MotionEvent event) {
		boolean isOnSign = signiv.checkTouchPoint(event.getX(0), event.getY(0));
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isOnSign)
					reorderSignsToFront();
				break;
			default:
				break;
		}
		return isOnSign;
	}

	// Removing the sign and its family and adding them again puts them at the end of the frame's
	// child list, which draws them on top. The sign also moves to the end of the store list. With
	// one or no sign there is nothing to reorder.
	private void reorderSignsToFront() {
		if (signStore.getSignActionViewCount() <= 1)
			return;
		FrameLayout layout = (FrameLayout) getActivity().findViewById(
				R.id.preview_sign);
		if (currentSign == null)
			return;
		Set<SignActionImageView> family = currentSign.getFamily();
		Iterator<SignActionImageView> familyIterator = family.iterator();
		while (familyIterator.hasNext()) {
			SignActionImageView member = familyIterator.next();
			layout.removeView(member);
		}
		layout.removeView(currentSign);
		signStore.removeSignActionView(currentSign);
		layout.addView(currentSign);
		familyIterator = family.iterator();
		while (familyIterator.hasNext()) {
			SignActionImageView member = familyIterator.next();
			layout.addView(member);
		}
		signStore.addSignActionView(currentSign);

	}

	// return current rotation or orientation
	private int getOrientationId() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "SignFragment.getOrientation");
		}
		// Before Gingerbread the method returns here without reading the display rotation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return Configuration.ORIENTATION_PORTRAIT;

		}
		// Portrait turned 90 or 180 degrees and landscape turned 180 or 270 degrees map to separate
		// ids.
		Configuration config = getResources().getConfiguration();
		boolean flgLandscape = (Configuration.ORIENTATION_LANDSCAPE == config.orientation);
		int oriId = (!flgLandscape) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

		if ((flgLandscape == false && rotation == Surface.ROTATION_180)
				|| (flgLandscape == false && rotation == Surface.ROTATION_90)) {
			oriId = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		} else if ((flgLandscape == true && rotation == Surface.ROTATION_270)
				|| (flgLandscape == true && rotation == Surface.ROTATION_180)) {
			oriId = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "傾きの取得 rotation: " + rotation + " oriId: " + oriId
					+ " flgLandscape: " + flgLandscape);
		}

		return oriId;
	}

	// get current frame's visibility
	private int getLastFrameAlpha() {
		// Returns the last visibility value written by setPreviewFrameVisibility, View.VISIBLE if
		// none.
		return prefs.getInt("last_sign_frame_alpha", View.VISIBLE);
	}

	// Create one Sign/Edit ImageButton
	// get one SignActionImageView of defined type
	// set id, image and layout params of the button
	private SignActionImageView createButton(int resId) {
		// Returns null when the fragment is detached. Each button fills the whole preview frame;
		// where its icon sits and whether a touch hits it are left to the view.
		SignActivity activity = (SignActivity) getActivity();
		if (null == activity) {
			AppLog.logIfDebug(TAG, "SignActionImageView skip (activity is null)");
			return null;
		}

		SignActionImageView button = new SignActionImageView(activity);
		button.setFileName("_" + resId);
		button.setImageDrawable(getResources().getDrawable(buttonIconFor(resId)));
		button.setScaleType(ImageView.ScaleType.CENTER);

		button.setId(resId);

		button.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		return button;

	}

	// Create empty List for ImageButtons
	public void initLists() {
		// fillIdLists appends to these lists, so calling it twice without initLists in between
		// gives each list two copies of its ids.
		newSignIds = new ArrayList<Integer>();
		omd1Ids = new ArrayList<Integer>();
		omd2Ids = new ArrayList<Integer>();
		penIds = new ArrayList<Integer>();
		stylusIds = new ArrayList<Integer>();
		esystemIds = new ArrayList<Integer>();
		toughIds = new ArrayList<Integer>();
		omd1PreviewIds = new ArrayList<Integer>();
		omd2PreviewIds = new ArrayList<Integer>();
		penPreviewIds = new ArrayList<Integer>();
		stylusPreviewIds = new ArrayList<Integer>();
		esystemPreviewIds = new ArrayList<Integer>();
		toughPreviewIds = new ArrayList<Integer>();
	}

	// Add a row for thumbnail (image button)
	// set Max click to replace image
	// set OnClickListener (this)
	@SuppressLint("CutPasteId")
	public void addSignThumbnail(List<Integer> signList,
			List<Integer> previewImageList, int stringId) {

		// 0.18181819 is 2/11. Each thumbnail is 80% and each margin 10% of 1/5.5 of the shorter
		// side, so about 5.5 rows fit across it. For example, a 1080 px side gives signSize 157
		// and margin 19, a row of 157 + 2 * 19 = 195.
		int minDisp = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
		int signSize = (int) (minDisp * .80f * .18181819f);
		int margin = (int) (minDisp * .10f * .18181819f);

		RelativeLayout row = (RelativeLayout) inflater.inflate(
				R.layout.fragment_edit_sign_one, null);
		ClickChangeImageView clickChangeImageView = (ClickChangeImageView) row
				.findViewById(R.id.sign_one_image);
		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) clickChangeImageView
				.getLayoutParams();

		// At density 1.0 the image is made 5 px smaller than the focus frame around it.
		if (ImageUtils.getDisplayMetrics(getActivity()).density == 1.0f)
			imageParams.height = imageParams.width = signSize - 5;
		else {
			imageParams.width = signSize;
			imageParams.height = signSize;
		}

		clickChangeImageView.setLayoutParams(imageParams);
		clickChangeImageView.setMaxClickCount(signList.size());
		clickChangeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// the guide tag stays set unless a sign with this id is already placed
		List<SignActionImageView> viewList = signStore.getSignActionViews();
		// The guide tag tells selectThumbnail whether to build a new preview (true) or restyle a
		// placed one (false). It is cleared when a placed sign already carries this row's Integer
		// id.
		clickChangeImageView.setTag(R.string.IDS_GUIDE_SIGN2, true);

		Iterator<SignActionImageView> signIterator = viewList.iterator();
		while (signIterator.hasNext()) {
			SignActionImageView signView = signIterator.next();
			Object tag = signView.getTag();
			if (tag instanceof Integer) {
				if (((Integer) tag).intValue() == stringId) {
					clickChangeImageView.setTag(R.string.IDS_GUIDE_SIGN2,
							false);
					break;
				}
			}
		}

		clickChangeImageView.setOnClickListener(this);

		// Resource ids serve as tag keys for Boolean flags. si_01_sign_new marks the new-sign row,
		// si_02_logo_omd1_black marks logo rows, and si_51_text_delete marks deletable rows. All
		// flags start false.
		clickChangeImageView.setTag(R.string.IDS_HANDWRITING, false);
		clickChangeImageView.setTag(R.drawable.si_01_sign_new, false);
		clickChangeImageView.setTag(R.drawable.si_02_logo_omd1_white, false);
		clickChangeImageView.setTag(R.drawable.si_03_logo_omd2_white, false);
		clickChangeImageView.setTag(R.drawable.si_04_logo_pen_white, false);
		clickChangeImageView.setTag(R.drawable.si_05_logo_stylus_white, false);
		clickChangeImageView.setTag(R.drawable.si_06_logo_esystem_white, false);
		clickChangeImageView.setTag(R.drawable.si_07_logo_tough_white, false);
		clickChangeImageView.setTag(R.string.IDS_IMAGE_SIGN, false);
		clickChangeImageView.setTag(R.string.IDS_TEXT_SIGNETURE, false);
		row.setTag(R.drawable.si_51_text_delete, false);
		clickChangeImageView.setTag(R.drawable.si_51_text_delete, false);

		if (stringId > 0) {

			clickChangeImageView.setTag(stringId);
			clickChangeImageView.setTag(stringId, true);
			// Every row added here except the new-sign row is marked as a logo row, which sends
			// its taps to the logo branch of onClick.
			if (stringId != R.drawable.si_01_sign_new)
				clickChangeImageView.setTag(R.drawable.si_02_logo_omd1_black, true);
			// loadSignList removes the old rows but keeps currentFocus. If the old focus carried
			// this row's id flag, focus moves to the rebuilt row and its frame is shown.
			if (currentFocus != null && currentFocus.getTag(stringId) != null && (Boolean) currentFocus.getTag(stringId)) {
				currentFocus = clickChangeImageView;
				clickChangeImageView.setTag(R.string.IDS_GUIDE_SIGN2, false);
				row.findViewById(R.id.focus_frame).setVisibility(
						View.VISIBLE);
			}
		}

		// Restores each logo's chosen colour variant from the counts saved by saveColorVariations,
		// numbered 1 to 6 in the same order loadSignList adds the logos.
		if (stringId == R.drawable.si_02_logo_omd1_white) {
			clickChangeImageView.setClickCount(prefs.getInt("request_color_valiation_1", 0));
		} else if (stringId == R.drawable.si_03_logo_omd2_white) {
			clickChangeImageView.setClickCount(prefs.getInt("request_color_valiation_2", 0));
		} else if (stringId == R.drawable.si_04_logo_pen_white) {
			clickChangeImageView.setClickCount(prefs.getInt("request_color_valiation_3", 0));
		} else if (stringId == R.drawable.si_05_logo_stylus_white) {
			clickChangeImageView.setClickCount(prefs.getInt("request_color_valiation_4", 0));
		} else if (stringId == R.drawable.si_06_logo_esystem_white) {
			clickChangeImageView.setClickCount(prefs.getInt("request_color_valiation_5", 0));
		} else if (stringId == R.drawable.si_07_logo_tough_white) {
			clickChangeImageView.setClickCount(prefs.getInt("request_color_valiation_6", 0));
		}

		if (previewImageList !=null && previewImageList.size() >0)
			clickChangeImageView.setDrawableIds(signList, previewImageList);
		else {
			clickChangeImageView.setClickDrawableIds(signList);
		}

		// set selected frame of thumbnail to InVisible
		if (currentFocus == null && stringId == R.drawable.si_01_sign_new) {
			row.findViewById(R.id.focus_frame).setVisibility(
					View.INVISIBLE);
			row.setId(stringId);
			hideSignPreview();
		}

		signListLayout.addView(row);

		LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) row
				.getLayoutParams();
		rowParams.setMargins(margin, margin, margin, margin);
		rowParams.gravity= Gravity.CENTER;
		row.setLayoutParams(rowParams);

		FrameLayout focusFrame = (FrameLayout) row.findViewById(R.id.focus_frame);
		RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) focusFrame
				.findViewById(R.id.focus_frame).getLayoutParams();
		frameParams.height = signSize;
		frameParams.width = signSize;
		focusFrame.setLayoutParams(frameParams);
	}

	public void addCustomSignThumbnail(Bitmap bitmap, Bitmap previewBM,
			int stringId, String strTag) {

		// Uses the same 2/11 sizing as addSignThumbnail, so custom rows line up with the logo
		// rows.
		int minDisp = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;

		Activity act = getActivity();
		if (null == act) {
			AppLog.logIfDebug(TAG, "initPrivateSignList skip (activity is null)");
			return;
		}

		int signSize = (int) (minDisp * .80f * .18181819f);
		int margin = (int) (minDisp * .1f * .18181819f);

		// ///////// get bitmap scaled to thumbnail size /////
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.postScale(.14545456f, .14545456f);

		Bitmap thumbBitmap;
		// Image signs keep their aspect ratio with the longer side at signSize; e.g. 800x400 at
		// signSize 157 gives ratio 5.096 and 157x78. Other signs are scaled to a square.
		if (stringId == R.string.IDS_IMAGE_SIGN) {
			int pwidth = bitmap.getWidth();
			int pheight = bitmap.getHeight();
			int setW = signSize;
			int setH = signSize;

			if (pwidth >= pheight) {
				float ratio = (float) pwidth / setW;
				setH = (int) (pheight / ratio);
			} else {
				float ratio = (float) pheight / setH;
				setW = (int) (pwidth / ratio);
			}

			thumbBitmap = Bitmap.createScaledBitmap(bitmap, setW, setH, true);
		} else
			thumbBitmap = Bitmap.createScaledBitmap(bitmap, signSize, signSize,
					true);

		// ////////////// add(inflate) one more Row of Thumbnail////////

		RelativeLayout row = (RelativeLayout) inflater.inflate(
				R.layout.fragment_edit_sign_one, null);
		ClickChangeImageView clickChangeImageView = (ClickChangeImageView) row
				.findViewById(R.id.sign_one_image);

		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) clickChangeImageView
				.getLayoutParams();

		if (ImageUtils.getDisplayMetrics(getActivity()).density == 1.0f)
			imageParams.height = imageParams.width = signSize - 5;
		else {
			imageParams.width = signSize;
			imageParams.height = signSize;
		}

		clickChangeImageView.setLayoutParams(imageParams);

		// ////////////// set Image, Event-handler (onClick)///////////////////
		if (previewBM != null)
			clickChangeImageView.setPreviewBitmaps(thumbBitmap, previewBM, act);
		else
			clickChangeImageView.setImageBitmap(bitmap);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "bitmap size for thumbnail: "
					+ thumbBitmap.getHeight());
		}
		// Mode 1 sends showSignPreview to the custom-sign branch, which scales the high-resolution
		// drawable instead of a logo resource.
		clickChangeImageView
				.setMode(1);
		clickChangeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		clickChangeImageView.setOnClickListener(this);
		clickChangeImageView.setOnLongClickListener(this);

		clickChangeImageView.setTag(R.string.IDS_HANDWRITING, false);
		clickChangeImageView.setTag(R.drawable.si_01_sign_new, false);
		clickChangeImageView.setTag(R.drawable.si_02_logo_omd1_black, false);
		clickChangeImageView.setTag(R.string.IDS_HANDWRITING, false);
		clickChangeImageView.setTag(R.string.IDS_IMAGE_SIGN, false);
		clickChangeImageView.setTag(R.string.IDS_TEXT_SIGNETURE, false);
		// Custom rows are the only ones marked deletable, which setDeleteFlagsVisibility and
		// deleteCustomSign rely on.
		row.setTag(R.drawable.si_51_text_delete, true);
		clickChangeImageView.setTag(R.drawable.si_51_text_delete, true);

		if (stringId > 0) {
			clickChangeImageView.setTag(stringId, true);
			clickChangeImageView.setTag(strTag);
			// Only the row whose file name matches SIGN_IMAGE_NEW_NAME is focused. Its preview is
			// refreshed (after an edit) or built new, and clearing SIGN_IMAGE_NEW makes this
			// happen once per saved sign.
			boolean newSign = prefs.getBoolean("SIGN_IMAGE_NEW", false);
			if (newSign) {
				String newSignName = prefs.getString("SIGN_IMAGE_NEW_NAME", "");

				if (strTag.equals(newSignName) && !newSignName.equals("")) {

					if (currentFocus != null) {
						RelativeLayout oldParent = (RelativeLayout) currentFocus
								.getParent();
						oldParent.getChildAt(1).setVisibility(View.INVISIBLE);
					}

					currentFocus = clickChangeImageView;

					if (returningFromEdit) {
						showSignPreview() ;
						returningFromEdit = false;
					}
					else
					{
						if (currentSign != null) {
							setButtonVisibility(currentSign, View.INVISIBLE);
							setPreviewFrameVisibility(currentSign, View.INVISIBLE);
						}
						try {
							setPreviewImage();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					row.findViewById(R.id.focus_frame).setVisibility(View.VISIBLE);
					prefs.edit().putBoolean("SIGN_IMAGE_NEW", false)
							.commit();

				}

			}
		}

		signListLayout.addView(row);

		LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) row
				.getLayoutParams();

		rowParams.setMargins(margin, margin, margin, margin);

		rowParams.gravity = Gravity.CENTER;

		row.setLayoutParams(rowParams);


		FrameLayout focusFrame = (FrameLayout) row.findViewById(R.id.focus_frame);
		RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) focusFrame
				.findViewById(R.id.focus_frame).getLayoutParams();
		frameParams.width = frameParams.height = signSize * 1;
		focusFrame.setLayoutParams(frameParams);
	}

	public boolean isDeleteMode() {

		return deleteMode;
	}

	public boolean isSignSetToCenter() {

		// When any needed object is missing, the result falls back to the inverse of the stored
		// is_sign_set_to_center flag, which defaults to true.
		boolean returnValue = !prefs.getBoolean("is_sign_set_to_center", false);
		SignActivity activity = (SignActivity) getActivity();
		SharedPreferences.Editor editor = prefs.edit();

		do {
			if (currentSign == null || activity == null) {

				break;
			}

			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG
						+ ".isSignAndEditImageOver() check now");
			}

			float signBitmapCenterX = currentSign.bitmapCenterX;
			float signBitmapCenterY = currentSign.bitmapCenterY;

			EditImageView backImageView = activity.getEditImageView();
			if (backImageView == null) {

				break;
			}

			float values[] = new float[9];

			Matrix backMatrix = backImageView.getImageMatrix();
			backMatrix.getValues(values);

			float scalef = (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
			float scalefY = (float) Math.sqrt(values[Matrix.MSCALE_Y] * values[Matrix.MSCALE_Y] + values[Matrix.MSKEW_X] * values[Matrix.MSKEW_X]);

			if (backImageView.getCache() == null) {

				break;
			}

			float backW = backImageView.getCache().getWidth();
			float backH = backImageView.getCache().getHeight();

			// When the photo view is turned by an odd multiple of 90 degrees, e.g. sumDegree 90,
			// width and height and their scale factors are swapped to match what is shown.
			if (backImageView.sumDegree % 180.0f != 0) {

				float tmp = backW;
				backW = backH;
				backH = tmp;

				tmp = scalef;
				scalef = scalefY;
				scalefY = tmp;
			}

			// The sign center must lie inside the shown image rectangle, with the matrix translation
			// as its left/top edge. Example: MTRANS_X=40, scalef=0.5, backW=2000 gives an accepted x
			// range of 40..1040.
			boolean isOnBackImageView = !(((values[Matrix.MTRANS_X] > signBitmapCenterX) || (signBitmapCenterX > (values[Matrix.MTRANS_X] + (scalef * backW)))) || ((values[Matrix.MTRANS_Y] > signBitmapCenterY) || (signBitmapCenterY > (values[Matrix.MTRANS_Y] + (scalefY * backH)))));

			returnValue = isOnBackImageView;

			// The shown photo size is saved only when the check actually ran.
			editor.putFloat("saved_back_preview_width", backW);
			editor.putFloat("saved_back_preview_height", backH);

		} while (false);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".ischeckover() isOver : "
					+ returnValue);
		}
		// Written on every call, including the fallback, so each caller leaves this flag true.
		editor.putBoolean(
				"is_sign_set_according_to_prev_artfilter_image",
				true);
		editor.commit();
		return returnValue;
	}

	void readDisplaySize(Display display, Point point) {
		// Display.getSize(Point) is found by reflection, so older platforms without it fall back
		// to the deprecated getWidth and getHeight. Other failures are only logged and leave the
		// point as it was; callers pass a fresh Point, so it stays 0,0.
		String GET_SIZE_METHOD_NAME = "getSize";

		try {
			Class<Display> displayClass = Display.class;
			Class<?> pointClass = Class
					.forName("android.graphics.Point");
			Method getSize = displayClass.getMethod(GET_SIZE_METHOD_NAME,
					pointClass);

			getSize.invoke(display, point);
		} catch (NoSuchMethodException e) {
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

	// refresh the Sign fragment
	// remove all views (frames) containing thumbnails
	// remove contents of SignActionImageView list
	// set currentFocus and SignActionImageView finally updateSaveMenu()
	// load Thumbnail together with list of items (asyncSetUpList)
	public void resetSign() {

		// Clears the preview guard, the focus frame and delete mode first, so the rebuilt list
		// starts with nothing selected.
		if (settingPreview)
			settingPreview = false;

		if (currentFocus != null)
			((RelativeLayout) currentFocus.getParent()).getChildAt(1)
					.setVisibility(View.INVISIBLE);

		if (deleteMode)
			exitDeleteMode();

		((FrameLayout) getActivity().findViewById(R.id.preview_sign))
				.removeAllViews();
		signStore.clearSignActionViews();
		currentSign = null;
		currentFocus = null;
		updateSaveMenu();

		// currentFocus is null at this point, so the rebuilt new-sign row hides the preview.
		loadSignList();

	}

	// save the current sign matrix and the color variation
	// of the six logo thumbnails at the end of the list
	public void saveColorVariations() {

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".saveCurrentImageMatrix()");
		}

		// The matrix is copied before saving, so showSignPreview can put the sign back where it is
		// now.
		if (currentSign != null) {
			savedMatrix = new Matrix(currentSign.getImageMatrix());
			saveSignParams();
		}

		if (currentFocus != null) {

			int rowCount = signListLayout.getChildCount();
			// Needs the new-sign row plus six logo rows. The six logos are always the last rows,
			// so counting from the end finds them whatever number of custom rows comes first; e.g.
			// with 9 rows they are rows 3 to 8.
			if (rowCount < 7)
				return;

			ClickChangeImageView ivc1 = (ClickChangeImageView) signListLayout
					.getChildAt(rowCount - 6)
					.findViewById(R.id.sign_one_image);

			ClickChangeImageView ivc2 = (ClickChangeImageView) signListLayout
					.getChildAt(rowCount - 5)
					.findViewById(R.id.sign_one_image);

			ClickChangeImageView ivc3 = (ClickChangeImageView) signListLayout
					.getChildAt(rowCount - 4)
					.findViewById(R.id.sign_one_image);

			ClickChangeImageView ivc4 = (ClickChangeImageView) signListLayout
					.getChildAt(rowCount - 3)
					.findViewById(R.id.sign_one_image);

			ClickChangeImageView ivc5 = (ClickChangeImageView) signListLayout
					.getChildAt(rowCount - 2)
					.findViewById(R.id.sign_one_image);

			ClickChangeImageView ivc6 = (ClickChangeImageView) signListLayout
					.getChildAt(rowCount - 1)
					.findViewById(R.id.sign_one_image);

			int clickNumber1 = 0;
			int clickNumber2 = 0;
			int clickNumber3 = 0;
			int clickNumber4 = 0;
			int clickNumber5 = 0;
			int clickNumber6 = 0;

			if (ivc1 != null) {
				clickNumber1 = ivc1.getCurrentClickCount();
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber1 : " + clickNumber1);
				}

			}

			if (ivc2 != null) {
				clickNumber2 = ivc2.getCurrentClickCount();
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber2 : " + clickNumber2);
				}

			}

			if (ivc3 != null) {
				clickNumber3 = ivc3.getCurrentClickCount();
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber3 : " + clickNumber3);
				}

			}

			if (ivc4 != null) {
				clickNumber4 = ivc4.getCurrentClickCount();
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber4 : " + clickNumber4);
				}

			}
			if (ivc5 != null) {
				clickNumber5 = ivc5.getCurrentClickCount();
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber5 : " + clickNumber5);
				}
			}

			if (ivc6 != null) {
				clickNumber6 = ivc6.getCurrentClickCount();
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "clickNumber6 : " + clickNumber6);
				}
			}

			SharedPreferences.Editor editor;
			editor = prefs.edit();
			editor.putInt("request_color_valiation_1", clickNumber1);
			editor.putInt("request_color_valiation_2", clickNumber2);
			editor.putInt("request_color_valiation_3", clickNumber3);
			editor.putInt("request_color_valiation_4", clickNumber4);
			editor.putInt("request_color_valiation_5", clickNumber5);
			editor.putInt("request_color_valiation_6", clickNumber6);
			editor.commit();
		}
	}

	// set button for remove frame visibility
	public void setButtonVisibility(SignActionImageView signView, int visibility) {

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".setBtnvisibility()" + visibility);
		}

		if (signView != null) {
			signView.setFamilyVisibility(visibility);
		}
	}

	// create the list of id
	public void fillIdLists() {

		// The new-sign row has a single image. Each logo row gets four variants, so
		// setMaxClickCount gives 4 for each logo row.
		newSignIds.add(R.drawable.si_01_sign_new);

		omd1Ids.add(R.drawable.si_02_logo_omd1_white);
		omd1Ids.add(R.drawable.si_02_logo_omd1_white_thin);
		omd1Ids.add(R.drawable.si_02_logo_omd1_black);
		omd1Ids.add(R.drawable.si_02_logo_omd1_black_thin);
		omd1PreviewIds.add(R.drawable.si_82_logo_omd1_white);
		omd1PreviewIds.add(R.drawable.si_82_logo_omd1_white_thin);
		omd1PreviewIds.add(R.drawable.si_82_logo_omd1_black);
		omd1PreviewIds.add(R.drawable.si_82_logo_omd1_black_thin);

		omd2Ids.add(R.drawable.si_03_logo_omd2_white);
		omd2Ids.add(R.drawable.si_03_logo_omd2_white_thin);
		omd2Ids.add(R.drawable.si_03_logo_omd2_black);
		omd2Ids.add(R.drawable.si_03_logo_omd2_black_thin);
		omd2PreviewIds.add(R.drawable.si_83_logo_omd2_white);
		omd2PreviewIds.add(R.drawable.si_83_logo_omd2_white_thin);
		omd2PreviewIds.add(R.drawable.si_83_logo_omd2_black);
		omd2PreviewIds.add(R.drawable.si_83_logo_omd2_black_thin);

		penIds.add(R.drawable.si_04_logo_pen_white);
		penIds.add(R.drawable.si_04_logo_pen_white_thin);
		penIds.add(R.drawable.si_04_logo_pen_black);
		penIds.add(R.drawable.si_04_logo_pen_black_thin);
		penPreviewIds.add(R.drawable.si_84_logo_pen_white);
		penPreviewIds.add(R.drawable.si_84_logo_pen_white_thin);
		penPreviewIds.add(R.drawable.si_84_logo_pen_black);
		penPreviewIds.add(R.drawable.si_84_logo_pen_black_thin);

		stylusIds.add(R.drawable.si_05_logo_stylus_white);
		stylusIds.add(R.drawable.si_05_logo_stylus_white_thin);
		stylusIds.add(R.drawable.si_05_logo_stylus_black);
		stylusIds.add(R.drawable.si_05_logo_stylus_black_thin);
		stylusPreviewIds.add(R.drawable.si_85_logo_stylus_white);
		stylusPreviewIds.add(R.drawable.si_85_logo_stylus_white_thin);
		stylusPreviewIds.add(R.drawable.si_85_logo_stylus_black);
		stylusPreviewIds.add(R.drawable.si_85_logo_stylus_black_thin);

		esystemIds.add(R.drawable.si_06_logo_esystem_white);
		esystemIds.add(R.drawable.si_06_logo_esystem_white_thin);
		esystemIds.add(R.drawable.si_06_logo_esystem_black);
		esystemIds.add(R.drawable.si_06_logo_esystem_black_thin);
		esystemPreviewIds.add(R.drawable.si_86_logo_esystem_white);
		esystemPreviewIds.add(R.drawable.si_86_logo_esystem_white_thin);
		esystemPreviewIds.add(R.drawable.si_86_logo_esystem_black);
		esystemPreviewIds.add(R.drawable.si_86_logo_esystem_black_thin);

		toughIds.add(R.drawable.si_07_logo_tough_white);
		toughIds.add(R.drawable.si_07_logo_tough_white_thin);
		toughIds.add(R.drawable.si_07_logo_tough_black);
		toughIds.add(R.drawable.si_07_logo_tough_black_thin);
		toughPreviewIds.add(R.drawable.si_87_logo_tough_white);
		toughPreviewIds.add(R.drawable.si_87_logo_tough_white_thin);
		toughPreviewIds.add(R.drawable.si_87_logo_tough_black);
		toughPreviewIds.add(R.drawable.si_87_logo_tough_black_thin);
	}

	// Only logs; the value is not stored.
	public void setHasFocusFlag(boolean hasFocus) {

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".setHasFocus hasFocus: " + hasFocus);
		}

	}

	// Set preview frame to the fixed value, 0(full show) or
	// 4(transparent)
	public void setPreviewFrameVisibility(SignActionImageView signView,
			int visibility) {

		if (signView == null) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "setpreviewFrameVisibility skipped");
				AppLog.infoLog(TAG, "setpreviewFrameVisibility skipped");
			}
			return;
		}


		// The frame is drawn only by the LayerDrawable that showSignPreview installs, so a view
		// without one keeps its look. The visibility is still recorded as last_sign_frame_alpha
		// for any non-null view.
		if (visibility == View.INVISIBLE) {
			if (signView.getDrawable() instanceof LayerDrawable) {
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, TAG
							+ ".setPreviewFrameVisibility()  : INVISIBLE");
				}
				signView.setFrameVisible(false);
			}

		} else if (visibility == View.VISIBLE) {
			if (signView.getDrawable() instanceof LayerDrawable) {
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, TAG
							+ ".setPreviewFrameVisibility()  : VISIBLE");
				}
				signView.setFrameVisible(true);
			}
		}

		SharedPreferences.Editor editor;
		editor = prefs.edit();
		editor.putInt("last_sign_frame_alpha", visibility);
		editor.commit();

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".setPreviewFrameVisiblity : "
					+ visibility);
		}
	}

	// create the preview sign view for the focused thumbnail
	// together with its four buttons (delete, edit, rotate, foreground),
	// set the listeners and call backs,
	// then attach them with a delayed task
	public void setPreviewImage() {

		// Needs a focused thumbnail and an attached activity. Tapping the new-sign row hides the
		// preview instead of building one.
		if (currentFocus == null) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG
						+ ".setPreviewImage() currentFocus is null");
			}
			return;
		}

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "setpreviewImage");
		}

		SignActivity activity = (SignActivity) getActivity();
		if (null == activity) {
			AppLog.logIfDebug(TAG, "setPreviewImage skip (activity is null)");
			return;
		}
		activity.previewImageSet = true;


		if (currentFocus.getTag(R.drawable.si_01_sign_new) != null &&
				(Boolean) currentFocus.getTag(R.drawable.si_01_sign_new)) {

			hideSignPreview();

			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "skip diagonal");
			}

			return;
		}


		if (settingPreview)
			return;

		// Set before any view is built, so taps and touches are shut out until the preview is
		// attached; showSignPreview also returns early while this is set.
		settingPreview = true;

		// set preview iamge of sign
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".setPreviewImage() initialize position");
		}

		// A new preview view always replaces currentSign. A sign already placed stays in the frame
		// and the store under its own tag.
		currentSign = null;
		System.gc();

		// create SignActionImageView to set preview image
		currentSign = new SignActionImageView(getActivity());

		currentSign.setId(R.id.sign_image);
		currentSign.initView();
		currentSign.setOnTouchListener(this);
		currentSign.setDragEndCallBack(this);
		currentSign.setActionUpCallBack(this);
		currentSign.clearModes();

		setButtonVisibility(currentSign, View.INVISIBLE);


		// ////////////// create 4 Sign ImageButton
		SignActionImageView deleteSign = createButton(R.id.delete_button);
		SignActionImageView editSign = createButton(R.id.edit_button);
		SignActionImageView foregroundSign = createButton(R.id.foreground_button);
		SignActionImageView rotateSign = createButton(R.id.rotate_button);

		deleteSign.initView();
		editSign.initView();
		foregroundSign.initView();
		rotateSign.initView();

		// ///////// make the entire image tappable
		currentSign.setFocusable(true);
		deleteSign.setFocusable(true);
		editSign.setFocusable(true);
		foregroundSign.setFocusable(true);
		rotateSign.setFocusable(true);

		currentSign.setScaleType(ImageView.ScaleType.CENTER);
		foregroundSign.setScaleType(ImageView.ScaleType.CENTER);
		editSign.setScaleType(ImageView.ScaleType.CENTER);
		rotateSign.setScaleType(ImageView.ScaleType.CENTER);
		deleteSign.setScaleType(ImageView.ScaleType.CENTER);


		currentSign.invalidate();
		foregroundSign.invalidate();
		editSign.invalidate();
		rotateSign.invalidate();
		deleteSign.invalidate();

		// ///////////////// set event listeners /////////
		currentSign.setOnTouchListener(this);
		deleteSign.setOnTouchListener(this);
		editSign.setOnTouchListener(this);
		foregroundSign.setOnTouchListener(this);
		rotateSign.setOnTouchListener(this);

		currentSign.setFileName("sign_image");

		// The preview takes the thumbnail's tag, an Integer id for logos or a file name for custom
		// signs, which is how a row and its placed sign find each other later.
		currentSign.setTag(currentFocus.getTag());
		currentSign.setTag(R.drawable.si_51_text_delete,
				(Boolean) currentFocus.getTag(R.drawable.si_51_text_delete));
		currentSign.setVisibility(View.INVISIBLE);

		if (!skipNextPreview) {

			SharedPreferences mpref = getActivity().getSharedPreferences(
					"SelectFilterActivityPref", Context.MODE_PRIVATE);
			boolean isEditTextSign = mpref.getBoolean("isEditTextSign", false);

			// Normally 10 ms. Before Jelly Bean, right after the text editor, the delay grows with
			// the number of placed signs, e.g. 5 signs give 1400 + 5 * 40 = 1600 ms.
			long delay =10;

			// attach the preview with a delayed task
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && isEditTextSign) {
				int childCount = signStore.getSignActionViewCount();
				delay = 1400 + childCount * 40;

			} else {
				delay = 10;
			}

			handler.postDelayed(new PreviewAttachTask(this, deleteSign, editSign, foregroundSign, rotateSign, mpref), delay);


		} else
			skipNextPreview = false;

	}

	public void setPreviewVisibility(final int value) {
		// Does nothing before onActivityCreated has found the preview layout or while no sign
		// exists.
		if (previewLayout == null || currentSign == null)
			return;
		currentSign.setVisibility(value);

	}

	// Adapt method to Select Source type of Sign
	@Override
	public void onSignTypeSelected(final ImageConstants.SignInputType sourceType) {
		// An empty tag tells the hand and text editors to create a new sign instead of loading
		// one.
		if (sourceType == ImageConstants.SignInputType.handSign)
			openHandSignEditor("");
		else if (sourceType == ImageConstants.SignInputType.photoSign)
			startSignSourceActivity(ImageConstants.PhotoSelectAction.selectPhoto);
		else if (sourceType == ImageConstants.SignInputType.textSign)
			openTextSignEditor("");
	}

	@Override
	public void onActionUp(View v) {
		setPreviewVisibility(View.INVISIBLE);
		setButtonVisibility(currentSign, View.INVISIBLE);
	}

	// Load List of Ids and the sign image names entered by user
	// and add all thumbnails to the sign list
	public void loadSignList() {

		// Requires the fragment's view, because the list is looked up through getView().
		fillIdLists();

		final Activity act = getActivity();
		if (null == act) {
			AppLog.logIfDebug(TAG, "asyncSetUpList skip (activity is null)");
			return;
		}

		signListLayout = (LinearLayout) getView().findViewById(
				R.id.sign_list);
		signListLayout.removeAllViews();

		if (AppLog.isDebugLoggable()) {

			if (currentFocus == null) {
				AppLog.debugLog(TAG, "currentFocos: is null");
			} else {
				AppLog.debugLog(TAG, "currentFocos: is not null");
			}
		}

		// Row order matters: the new-sign row first, then custom signs, then the six logos last,
		// as setDeleteFlagsVisibility and saveColorVariations expect.
		addSignThumbnail(newSignIds, null, R.drawable.si_01_sign_new);

		String imageNames = prefs.getString("SIGN_IMAGE_NAMES", "");

		if (!"".equals(imageNames)) {

			String[] names;

			if (imageNames.contains(","))
				names = imageNames.split(",");
			else
				names = new String[] { imageNames };

			// Names are read backwards, so "a,b,c" gives rows c, b, a.
			for (int j = names.length - 1; j >= 0; j--) {

				String name = names[j];

				if (!"".equals(name)) {
					String thumbName = "";

					int stringId = 0;

					// The thumbnail file shares the suffix after the first underscore:
					// "handSignPreview_12" uses "handSignThumb_12". Image signs use the same file
					// for both. Any other prefix leaves thumbName empty and stringId 0.
					if (name.startsWith("handSignPreview_")) {
						thumbName = "handSignThumb_" + name.substring(name.indexOf("_") + 1);
						stringId = R.string.IDS_HANDWRITING;
					} else if (name.startsWith("imageSignPreview_")) {
						stringId = R.string.IDS_IMAGE_SIGN;
						thumbName = name;
					} else if (name.startsWith("textSignPreview_")) {
						thumbName = "textSignThumb_" + name.substring(name.indexOf("_") + 1);
						stringId = R.string.IDS_TEXT_SIGNETURE;
					}

					// A name with none of the three prefixes keeps an empty thumbName and stringId
					// 0, so its row gets none of the custom-sign flags.
					Bitmap thumbImage = EditHandSignSurfaceView.loadBitmap(thumbName, act);
					Bitmap originalImage = EditHandSignSurfaceView.loadBitmap(name, act);

					addCustomSignThumbnail(thumbImage, originalImage,
							stringId, name);
				}
			}


		}


		addSignThumbnail(omd1Ids,omd1PreviewIds, R.drawable.si_02_logo_omd1_white);
		addSignThumbnail(omd2Ids,omd2PreviewIds, R.drawable.si_03_logo_omd2_white);
		addSignThumbnail(penIds, penPreviewIds,R.drawable.si_04_logo_pen_white);
		addSignThumbnail(stylusIds,stylusPreviewIds, R.drawable.si_05_logo_stylus_white);
		addSignThumbnail(esystemIds ,esystemPreviewIds, R.drawable.si_06_logo_esystem_white);
		addSignThumbnail(toughIds, toughPreviewIds,R.drawable.si_07_logo_tough_white);

		if (currentFocus == null)
			hideSignPreview();

		if (AppLog.isDebugLoggable()) {
			if (currentFocus == null) {

				AppLog.debugLog(TAG, "currentFocos: is null");
			} else

			{
				AppLog.debugLog(TAG, "currentFocos: is not null");
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("request_mode", 102);
		editor.putInt("sign_frame_visibility", View.VISIBLE);
		editor.putBoolean("asyncSetUpHasExeced", true);
		editor.commit();

	}
	// ///////////////////
	// End of loadList

	// exit delete mode
	public void exitDeleteMode() {

		deleteMode = false;
		setDeleteFlagsVisibility(View.INVISIBLE);
	}

	// show preview (re-create preview image(redraw image)
	// redraw the logo
	// redraw the preview image
	public void showSignPreview() {
		// Redraws currentSign with the focused thumbnail's current image. Without a focus or a
		// sign the preview is simply hidden.
		if (currentFocus == null || currentSign == null) {
			hideSignPreview();
			return;
		}

		SignActivity activity = (SignActivity) getActivity();
		if (null == activity) {
			return;
		}

		if (settingPreview) {

			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG + " is setting sign preview : skip");
			}
			return;
		}

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + "Status of images/ curSignImage.scaleMode:" + currentSign.scaleMode + "/ curSignImage.rotateMode:" + currentSign.rotateMode + "/ curSignImage.dragMode:" + currentSign.dragMode);
		}

		settingPreview = true;
		currentSign.setFileName("sign_image");

		Bitmap logoBitmap;
		BitmapDrawable signLogo;

		Resources res = getResources();

		// Saving first gives savedMatrix the sign's current matrix, which the logo branch below
		// reapplies.
		saveColorVariations();

		SharedPreferences pref = activity.getSharedPreferences(
				"SelectFilterActivityPref", Context.MODE_PRIVATE);
		int dispWidth = pref
				.getInt("dispWidth", 0);

		prefs.edit().putInt("sign_image_preview_resource_size", dispWidth).commit();
		Bitmap croppedNewBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
		boolean isText =false;
		// Mode 0 is a logo row. Its current preview resource is scaled to a square half the
		// display width; e.g. dispWidth 1080 gives 540x540, and the stored scale is 540 divided by
		// the resource height.
		if (currentFocus.getMode() == 0) {
			logoBitmap = ((BitmapDrawable) res.getDrawable(currentFocus.getCurrentPreviewDrawableId())).getBitmap();
			previewBitmap =logoBitmap.copy(Bitmap.Config.ARGB_8888, true);
			SharedPreferences.Editor editor = pref.edit();

			float baseSize = .5f * dispWidth;

			editor.putFloat("scale_of_sign_preview_to_resource", baseSize
					/ logoBitmap.getHeight());
			editor.commit();
			int width = (int) baseSize;
			int height = (int) baseSize;
			croppedNewBitmap = Bitmap.createScaledBitmap(logoBitmap, width, height, false);
			signLogo = new BitmapDrawable(res, croppedNewBitmap);
		} else if (currentFocus.getMode() == 1) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG + "listmode");
			}

			logoBitmap = ((BitmapDrawable) currentFocus
					.getImageDrawableForPreviewHighRes()).getBitmap();
			previewBitmap =logoBitmap.copy(Bitmap.Config.ARGB_8888, true);

			SharedPreferences.Editor editor = pref.edit();
			float baseSize = .5f * dispWidth;
			editor.putFloat("scale_of_sign_preview_to_resource", baseSize
					/ logoBitmap.getHeight());
			editor.commit();

			//for text signiv draw bitmap as it is and not overwrite old bitmap.

			if(currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)==null||
					((Boolean)currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)==false))
			{
				// the longer side is scaled to the base size
				int	width = (int) baseSize;
				int	height = (int) baseSize;

				// The longer side becomes baseSize; e.g. a 1000x500 bitmap with baseSize 540
				// becomes 540x270.
				if(logoBitmap.getWidth()<=logoBitmap.getHeight()){
					float ratio = baseSize / logoBitmap.getHeight();
					width = (int) (ratio * logoBitmap.getWidth());
				}
				else{
					float ratio = baseSize / logoBitmap.getWidth();
					height = (int) (ratio * logoBitmap.getHeight());
				}
				croppedNewBitmap = Bitmap.createScaledBitmap(logoBitmap, width, height, false);
				signLogo = new BitmapDrawable(res, croppedNewBitmap);

			}else{

				// Text signs are shown at the bitmap's own size, which is why the corner offsets
				// below use logoBitmap instead of the scaled copy.
				signLogo = new BitmapDrawable(res, logoBitmap);
			}


			currentSign.setTag(currentFocus.getTag());

		} else {
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, "clickchangeImageView mode none :skip");
			}
			return;
		}

		// Text and image signs rebuild their buttons and scale from stored values. Logo and hand
		// signs take the else branch and keep the saved matrix.
		if(currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)!=null &&
				((Boolean)currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)==true ||
				(Boolean)currentFocus.getTag(R.string.IDS_IMAGE_SIGN)==true)) {


			int signWidth = croppedNewBitmap.getWidth();
			int signHeight = croppedNewBitmap.getHeight();
			// Text signs place buttons at the unscaled bitmap's corners, since that is the size
			// they are shown at.
			if((Boolean)currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)) {

				signWidth=logoBitmap.getWidth();
				signHeight=logoBitmap.getHeight();
			}

			Set<SignActionImageView> family = new HashSet<SignActionImageView>(
					currentSign.getFamily());
			Iterator<SignActionImageView> it = family.iterator();
			while (it.hasNext()) {

				SignActionImageView member = it.next();

				member.initView();
				member.setImageMatrix(new Matrix());
				member.setScaleType(ImageView.ScaleType.CENTER);

				// Delete goes top-left, edit bottom-left, foreground bottom-right and rotate
				// top-right; e.g. a 540x270 sign puts delete at (-270, -135).
				switch (member.getId()) {
					case R.id.delete_button:
						placeButton(member, -signWidth / 2, -signHeight / 2);
						break;
					case R.id.edit_button:
						placeButton(member, -signWidth / 2, signHeight / 2);
						break;
					case R.id.foreground_button:
						placeButton(member, signWidth / 2, signHeight / 2);
						break;
					case R.id.rotate_button:
						placeButton(member, signWidth / 2, -signHeight / 2);
						break;
				}
			}

			// After setting image matrix to Current SignImage itself, set
			// current SignImage
			currentSign.initView();
			currentSign.setImageMatrix(new Matrix());
			currentSign.setScaleType(ImageView.ScaleType.CENTER);

			LayerDrawable layerDrawable = (LayerDrawable) res.getDrawable(R.drawable.parts_preview_frame);
			// add preview sign drawable early
			layerDrawable.setDrawableByLayerId(R.id.preview_sign_contents, signLogo);
			String stringtag = (String) currentFocus.getTag();

			float scale = 1.0f;

			// The scale is stored under the sign's file name, and the display mode under the file
			// name plus "_mode", default 1.
			if (stringtag != null && !"".equals(stringtag))
				scale = prefs.getFloat(stringtag,
						1.0f);

			int orientation = getResources().getConfiguration().orientation;
			float resizeFactor = 1.0f;
			if (activity.scaleOnChangePreview) {
				currentSign.setScaleOnChangePreview(true);
			}

			// In landscape the stored scale is multiplied by the landscape/portrait preview ratio,
			// but only when both ratios are non-zero.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

				SharedPreferences filterPrefs = getActivity().getSharedPreferences(
						"SelectFilterActivityPref", Context.MODE_PRIVATE);

				float imagePortScale = filterPrefs.getFloat(
						"previewImagePortScale", 0.0f);
				float imageLandScale = filterPrefs.getFloat(
						"previewImageLandScale", 0.0f);

				if (imagePortScale != 0 && imageLandScale != 0)
					resizeFactor = (imageLandScale / imagePortScale);
				scale = scale * resizeFactor;

			}


			int signMode  = prefs.getInt(stringtag+"_mode",1);
			currentSign.setSignImageMode(signMode);

			layerDrawable.invalidateSelf();
			currentSign.setImageDrawable(layerDrawable);
			currentSign.scaleBy(scale, true);

			currentSign.setDragMode(true);
			currentSign.setSignImageBitmap(previewBitmap);
			Iterator<SignActionImageView> itr = family.iterator();

			while (itr.hasNext()) {

				currentSign.addToFamily(itr.next());
			}

			isText = true;

		}
		else
		{

			LayerDrawable layerDrawable = (LayerDrawable) res.getDrawable(R.drawable.parts_preview_frame);
			layerDrawable.setDrawableByLayerId(R.id.preview_sign_contents,
					signLogo);

			currentSign.setImageDrawable(layerDrawable);
			currentSign.setScaleType(ImageView.ScaleType.MATRIX);
			// Putting the saved matrix back keeps the logo or hand sign at the place, angle and
			// scale it had before the redraw.
			currentSign.setImageMatrix(savedMatrix);
			currentSign.setSignImageBitmap(previewBitmap);

		}

		// The stored visibility, default VISIBLE, is used once and then removed, so later redraws
		// fall back to VISIBLE.
		int visiblity = prefs.getInt("sign_frame_visibility",
				View.VISIBLE);
		prefs.edit().remove("sign_frame_visibility").commit();


		setButtonVisibility(currentSign, visiblity);
		setPreviewFrameVisibility(currentSign, visiblity);
		currentSign.invalidate();

		Iterator<SignActionImageView> itr = currentSign.getFamily().iterator();
		while (itr.hasNext()) {
			itr.next().setScaleType(
					ImageView.ScaleType.MATRIX);
		}


		// Clearing the guard and re-enabling the tabs ends the lock that onClick started. The
		// focused row's guide flag is cleared because its sign now exists.
		settingPreview = false;
		((MainTabActivity) activity.getParent()).setTabsClickable(true);

		RelativeLayout parent = (RelativeLayout) currentFocus.getParent();
		currentFocus.setTag(R.string.IDS_GUIDE_SIGN2, false);
		parent.getChildAt(1).setVisibility(View.VISIBLE);

		currentSign.setScaleType(ImageView.ScaleType.MATRIX);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + "Status of images/ curSignImage.scaleMode:" + currentSign.scaleMode + "/ curSignImage.rotateMode:" + currentSign.rotateMode + "/ curSignImage.dragMode:" + currentSign.dragMode);
		}

		currentSign.scaleMode = false;
		currentSign.rotateMode = false;
		currentSign.dragMode = false;

		SharedPreferences mpref = getActivity().getSharedPreferences(
				"SelectFilterActivityPref", Context.MODE_PRIVATE);
		boolean isEditTextSign = mpref.getBoolean("isEditTextSign", false);

		// The text-editor flags are cleared only once a text sign has been shown, which also ends
		// the long attach delay in setPreviewImage.
		if(isText && isEditTextSign){
			mpref.edit().putBoolean("isEditTextSign", false).commit();
			mpref.edit().putBoolean("isEditTextSignCancel", false).commit();
		}

	}

	// Removes only the views and the store entry; the custom sign's files and its row stay, unlike
	// deleteCustomSign. The thumbnail's guide flag goes back to true, so the next tap builds a new
	// preview.
	public void deleteSign() {
		FrameLayout layout = (FrameLayout) getActivity().findViewById(
				R.id.preview_sign);

		if (currentSign == null)
			return;

		Set<SignActionImageView> family = currentSign.getFamily();
		Iterator<SignActionImageView> familyIterator = family.iterator();
		while (familyIterator.hasNext()) {
			SignActionImageView member = familyIterator.next();
			layout.removeView(member);
		}
		layout.removeView(currentSign);
		signStore.removeSignActionView(currentSign);
		if (currentFocus == null) {
			currentFocus = (ClickChangeImageView) signListLayout
					.findViewWithTag(currentSign.getTag());
		}

		if (currentFocus != null) {
			RelativeLayout parent = (RelativeLayout) currentFocus.getParent();
			currentFocus.setTag(R.string.IDS_GUIDE_SIGN2, true);
			parent.getChildAt(1).setVisibility(View.INVISIBLE);
		}

		currentFocus = null;
		// A fresh identity matrix keeps the next logo preview from using the deleted sign's place.
		savedMatrix = new Matrix();

		previewBitmap = null;

		currentSign = null;

		settingPreview = false;
		System.gc();

		updateSaveMenu();

	}

	// get the preview layout and the display size
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The display size is read here because the list-building methods size rows from
		// screenSize.
		super.onActivityCreated(savedInstanceState);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "onActivityCreated");
		}

		previewLayout = (FrameLayout) getActivity().findViewById(R.id.preview);


		display = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		screenSize = new Point();

		readDisplaySize(display, screenSize);

	}

	@Override
	public void onClick(View view) {

		// Taps are ignored while a preview is being built, while paused, or within 500 ms of the
		// last touch or click.
		if (settingPreview)
			return;

		if (paused)
			return;

		if (lastTouchTime + 500L >= System
				.currentTimeMillis())
			return;

		SignActivity act = (SignActivity) getActivity();
		if (null == act) {
			AppLog.logIfDebug(TAG, "onClick skip (activity is null)");
			return;
		}

		if (act.overlayShowing) {

			act.closeOverlay();
			return;
		}

		if (AppLog.isDebugLoggable()) {

			if (currentSign != null)
				AppLog.debugLog(TAG, TAG + "Status of images/ curSignImage.scaleMode:" + currentSign.scaleMode + "/ curSignImage.rotateMode:" + currentSign.rotateMode + "/ curSignImage.dragMode:" + currentSign.dragMode);
		}

		lastTouchTime = System.currentTimeMillis();

		// At most 20 signs may be placed (count greater than 19 is refused), except in delete
		// mode, where taps only remove or leave.
		if (!deleteMode && signStore.getSignActionViewCount() > 19) {
			((SignActivity) getActivity())
					.showMessageDialog(R.string.ID_SIGN_ERROR_FULL);
			return;
		}

		if (view.getTag(R.drawable.si_01_sign_new) != null &&
				(Boolean) view.getTag(R.drawable.si_01_sign_new)) {

			if (deleteMode) {
				exitDeleteMode();

				return;
			}

			// ///////// / sign number check!!! //////////
			String imageNames = prefs
					.getString("SIGN_IMAGE_NAMES", "");

			if (!"".equals(imageNames)) {

				String[] names;
				if (imageNames.contains(","))
					names = imageNames.split(",");
				else
					names = new String[] { imageNames };

				// New signs are also capped by the number of stored names; e.g. 20 names in
				// SIGN_IMAGE_NAMES give length 20 > 19 and the error dialog.
				if (names.length > 19) {
					((SignActivity) getActivity())
							.showMessageDialog(R.string.ID_SIGN_ERROR_FULL);
					return;
				}

			}

			// The dialog answers through onSignTypeSelected, since this fragment is its target.
			DialogFragment infoDialog = new SignTypeDialog();
			infoDialog.setTargetFragment(SignFragment.this, 0);
			infoDialog.show(getFragmentManager(), "SelectType");
			Utilities.setDialogFontSize(infoDialog.getDialog());


		} else
		if (view.getTag(R.drawable.si_02_logo_omd1_black) != null &&
				(Boolean) view.getTag(R.drawable.si_02_logo_omd1_black)) {

			if (deleteMode) {
				exitDeleteMode();
				return;
			}

			// select thumb-nail image
			if (currentFocus == null) {

				currentFocus = (ClickChangeImageView) view;
				RelativeLayout parent = (RelativeLayout) currentFocus.getParent();
				parent.getChildAt(1).setVisibility(View.VISIBLE);

			} else if (currentFocus != view) {

				RelativeLayout oldParent = (RelativeLayout) currentFocus
						.getParent();
				oldParent.getChildAt(1).setVisibility(View.INVISIBLE);

				RelativeLayout newParent = (RelativeLayout) view.getParent();
				newParent.getChildAt(1).setVisibility(View.VISIBLE);

				if (currentSign != null) {
					setButtonVisibility(currentSign, View.INVISIBLE);
					setPreviewFrameVisibility(currentSign, View.INVISIBLE);
				}
				currentFocus = (ClickChangeImageView) view;
				FrameLayout layout = (FrameLayout) getActivity().findViewById(
						R.id.preview_sign);
				currentSign = (SignActionImageView) layout.findViewWithTag(currentFocus
								.getTag());

				if (currentSign != null)
					currentFocus.setTag(R.string.IDS_GUIDE_SIGN2, false);

				setButtonVisibility(currentSign, View.VISIBLE);
				setPreviewFrameVisibility(currentSign, View.VISIBLE);
			}

			((MainTabActivity) act.getParent()).setTabsClickable(false);
			// Tabs stay disabled until showSignPreview enables them again.
			selectThumbnail(currentFocus);
		} else //select preview image in thumb nail
		{
			// Custom rows: in delete mode the tap deletes the sign. Otherwise every tap, even on
			// the row already selected, goes to setPreviewImage, which builds a new sign view.
			if (deleteMode) {
				deleteCustomSign((ClickChangeImageView) view);
				return;
			}

			if (currentFocus == null) {
				currentFocus = (ClickChangeImageView) view;
				RelativeLayout parent = (RelativeLayout) currentFocus.getParent();
				parent.getChildAt(1).setVisibility(View.VISIBLE);
			} else {

				if (currentFocus != view) {
					RelativeLayout oldParent = (RelativeLayout) currentFocus
							.getParent();
					oldParent.getChildAt(1).setVisibility(View.INVISIBLE);

					RelativeLayout newParent = (RelativeLayout) view.getParent();
					newParent.getChildAt(1).setVisibility(View.VISIBLE);
				}
				setButtonVisibility(currentSign, View.INVISIBLE);
				setPreviewFrameVisibility(currentSign, View.INVISIBLE);

				currentFocus = (ClickChangeImageView) view;
			}

			((MainTabActivity) act.getParent()).setTabsClickable(false);

			setPreviewImage();


		}
	}

	// Reset the Layout
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only with a sign placed: the display size is read again and the sign and its buttons get
		// MATRIX scale type again.
		if (null !=savedMatrix && null != currentSign) {
			display = ((WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();

			screenSize = new Point();

			readDisplaySize(display, screenSize);

			// scale type is re-set.
			currentSign.setScaleType(ImageView.ScaleType.MATRIX);

			Iterator<SignActionImageView> itr = currentSign.getFamily()
					.iterator();
			while (itr.hasNext()) {
				itr.next().setScaleType(
						ImageView.ScaleType.MATRIX);
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {

		// prefs is first assigned here; every other method that touches it runs after onCreate.
		super.onCreate(bundle);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".onCreate");
		}

		// We will implement own Options Menu
		setHasOptionsMenu(true);

		// using the initLists method
		initLists();

		SharedPreferences mpref = this.getActivity().getSharedPreferences(
				"SelectFilterActivityPref", Context.MODE_PRIVATE);

		prefs = getActivity().getSharedPreferences("edit_sign",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		// Colour choices reset whenever the flag is true, its default. The flag is set back to
		// true at the end, so keeping the choices needs someone to set it false before the next
		// creation.
		boolean initColorVal = mpref.getBoolean("request_initialize_color_valiation", true);
		if (initColorVal) {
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


		// Calculate the minimum bitmap size for delete button (member variable:
		// bitmap_min_size_x)
		BitmapFactory.Options deleteButtonBmpOption = new BitmapFactory.Options();
		deleteButtonBmpOption.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.si_51_text_delete, deleteButtonBmpOption);

		// Starts from the delete icon's width and doubles it after a per-density cut, e.g. 60 px
		// at density 2.0 gives (60 - 8) * 2 = 104.
		float min_bmp_sx = deleteButtonBmpOption.outWidth;
		float density = ImageUtils.getDisplayMetrics(getActivity()).density;
		if (density == 1.5f) {
			min_bmp_sx -= 5;
			min_bmp_sx *= 2f;
		} else if (density == 2.0f) {
			min_bmp_sx -= 8;
			min_bmp_sx *= 2f;
		} else if (density == 3.0f) {
			min_bmp_sx -= 20;
			min_bmp_sx *= 2f;
		} else
			min_bmp_sx *= 2f;

		editor.putFloat("bitmap_min_size_x", min_bmp_sx);

		editor.commit();

		mpref.edit().putBoolean("request_initialize_color_valiation", true).commit();

	}



	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle bundle) {

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "onCreateView");
		}
		// The inflater is kept for building thumbnail rows later. Handler() binds to the UI
		// thread's looper here.
		this.inflater = inflater;
		handler = new Handler();
		return inflater.inflate(R.layout.fragment_edit_sign, container, false);
	}

	@Override
	public void onDestroy() {

		SharedPreferences.Editor editor = prefs.edit();
		// In the fallback case isSignSetToCenter returns the stored flag inverted, so writing its
		// inverse keeps the flag the same; e.g. stored false returns true and false is written
		// back.
		editor.putBoolean("is_sign_set_to_center",!isSignSetToCenter());
		editor.commit();

		super.onDestroy();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "onFocusChange: " + TAG);
		}
	}

	// enter delete mode
	@Override
	public boolean onLongClick(View view) {
		// Only custom rows register this listener. Before the list exists the long click is not
		// consumed.
		if (null == signListLayout)
			return false;

		setDeleteFlagsVisibility(View.VISIBLE);
		deleteMode = true;

		return true;
	}

	@Override
	public void onPause() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "onPause signFragment");

		}
		// isSignSetToCenter runs twice here, and each run also writes the prev_artfilter flag.
		SignActivity act = (SignActivity) getActivity();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(saveKey, isSignSetToCenter());
		editor.commit();

		if (act.saveSignOnPause)
			saveSignParams();

		paused = true;
		prefs.edit().putBoolean("is_sign_set_to_center",
				!isSignSetToCenter()).commit();

		super.onPause();
	}

	@Override
	public void onResume() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "onResume signfragment");
		}

		// The store singleton is fetched here rather than in onCreate, so it exists before
		// loadSignList adds rows.
		if (signStore == null)
			signStore = ArtFilterController.getInstance();

		display = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		screenSize = new Point();

		readDisplaySize(display, screenSize);

		boolean rebuildPreviewImage = prefs.getBoolean("SIGN_IMAGE_NEW",
				false);

		boolean clearPreviewImage = prefs.getBoolean("SIGN_IMAGE_CLEAR",
				false);

		// A clear request with no new sign removes the current preview only when it is a hand
		// sign.
		if (!rebuildPreviewImage && clearPreviewImage) {

			if (currentSign != null) {

				String fname = (String) currentSign.getTag();
				if (fname != null && fname.startsWith("handSignPreview_")) {

					deleteSign();
				}
			}

			prefs.edit().putBoolean("SIGN_IMAGE_CLEAR", false).commit();
		}

		// The list is rebuilt on the first resume and whenever an editor flagged a new sign.
		// initLists runs first, so fillIdLists does not add the ids twice.
		if (rebuildPreviewImage || firstResume) {
			initLists();
			loadSignList();
			if (firstResume)
				firstResume = !firstResume;
		}

		// Only the first family member is read; its visibility decides whether the frame is shown
		// after resuming.
		if (currentSign != null) {
			Iterator<SignActionImageView> itr = currentSign.getFamily()
					.iterator();
			while (itr.hasNext()) {
				SignActionImageView member = itr.next();

				setPreviewFrameVisibility(currentSign, member.getVisibility());
				break;
			}

		}

		paused = false;

		if (returningFromEdit) {

			returningFromEdit = false;
		}


		super.onResume();
	}

	// handle touch events of the sign preview and its buttons
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, TAG + ".onTouch(): " + System.currentTimeMillis());
		}

		// Skip when activity is null
		SignActivity activity = (SignActivity) getActivity();
		if (null == activity) {
			AppLog.logIfDebug(TAG, "onTouch skip (activity is null)");
			return false;
		}

		// Skip when paused
		if (paused)
			return false;

		// Set synchroh mode for setting preview
		if (settingPreview)
			return true;

		if (deleteMode) {
			exitDeleteMode();
			return true;
		}

		boolean returnValue = false;

		SignActionImageView signImage = (SignActionImageView) view;

		float x = event.getX();
		float y = event.getY();

		// If two fingers are dropped to set scaling/rotation ==>
		boolean goMultiMode = false;

		// A second finger starts a pinch/rotate only within 500 ms of the last touch, with the
		// first finger on the view. For example, DOWN at 1000 ms and the second finger at 1300 ms
		// qualify, while 1600 ms does not. Once set, the mode lasts until a single-finger event
		// resets it.
		if (event.getPointerCount() == 2 && currentSign != null && !currentSign.rotateMode && !currentSign.scaleMode) {

			float firstX = event.getX(0);
			float firstY = event.getY(0);
			event.getX(1);
			event.getX(1);

			goMultiMode = signImage.checkTouchPoint(firstX, firstY);

			if ((System.currentTimeMillis() < lastTouchTime + 500L)
					&& goMultiMode)
				multiTouchMode = true;
			if (multiTouchMode) {
				handleMultiTouch(signImage, event);
				handleRotateMultiTouch(signImage, event);
				singleTapArmed = false;
			}

			return true;
		}

		// If there are more than two pointers(fingers), then multi-mode
		if (event.getPointerCount() > 1) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG + ".ontouch get point > 1");
			}
			return true;
		}

		if (currentSign == null) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debugLog(TAG, TAG + ".ontouch curSignImage is null");
			}
			multiTouchMode = false;
		}

		multiTouchMode = false;

		switch (view.getId()) {
			case R.id.sign_image:
				// A touch on another placed sign, or while no thumbnail is focused, hides the old
				// sign's buttons and moves the focus to the thumbnail with the touched sign's tag
				// before the drag is handled.
				if (signImage.checkTouchPoint(x, y)) {
					if (currentSign==null)
						currentSign = signImage;
					if (signImage != currentSign || currentFocus == null) {
						setButtonVisibility(currentSign, View.INVISIBLE);
						setPreviewFrameVisibility(currentSign, View.INVISIBLE);
						currentSign = signImage;
						changeCurrentFocus(currentSign.getTag());
					}

					return handleSignTouch(signImage, event);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					signImage.setDragMode(false);

					setButtonVisibility(signImage, View.INVISIBLE);
					setPreviewFrameVisibility(signImage, View.INVISIBLE);

					saveColorVariations();

				}

				if (!signImage.rotateMode && !signImage.scaleMode && !signImage.dragMode) {
					setButtonVisibility(signImage, View.INVISIBLE);
					setPreviewFrameVisibility(signImage, View.INVISIBLE);

				}
				break;

			case R.id.edit_button:
				// Only a DOWN inside the edit button counts. For the current sign, a logo cycles
				// its colour and a hand, image or text sign opens its editor. A button of another
				// sign only makes that sign current.
				if (signImage.checkTouchPoint(x, y)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (signImage.getSignImage() == currentSign) {

							if (currentFocus
									.getTag(R.drawable.si_02_logo_omd1_black) != null &&
									(Boolean) currentFocus
											.getTag(R.drawable.si_02_logo_omd1_black)) {

								returningFromEdit = false;
								selectThumbnail(currentFocus);
								return true;

							}

							if (currentFocus.getTag(R.string.IDS_HANDWRITING) != null &&
									(Boolean) currentFocus.getTag(R.string.IDS_HANDWRITING)) {

								returningFromEdit = true;

								openHandSignEditor((String) currentFocus
										.getTag());

							} else if (currentFocus
									.getTag(R.string.IDS_IMAGE_SIGN) != null &&
									(Boolean) currentFocus.getTag(R.string.IDS_IMAGE_SIGN)) {
								returningFromEdit = true;

								openImageSignEditor();
							} else if (currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE) != null &&
									(Boolean) currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)) {

								String stringTag = (String) currentFocus.getTag();
								returningFromEdit = true;

								openTextSignEditor(stringTag);
							}

						} else {
							currentSign = signImage.getSignImage();
							return true;
						}

					}


					return true;

				}
				break;

			case R.id.delete_button:
				// Any action inside the delete button removes the current sign, not necessarily
				// the one this button belongs to.
				if (signImage.checkTouchPoint(x, y)) {
					deleteSign();
					returnValue = true;
					return returnValue;
				}

				break;
			case R.id.rotate_button:
				handleRotateTouch(signImage, event);

				break;

			case R.id.foreground_button:
				handleForegroundTouch(signImage, event);
				break;
		}
		return returnValue;
	}

	public void deleteCustomSign(ClickChangeImageView view) {

		// Removes every placed deletable sign whose String tag matches this row, or that has no
		// tag, together with its buttons. It then removes the row, the name in SIGN_IMAGE_NAMES
		// and the sign's files.
		String stringTag = (String) view.getTag();
		if (stringTag == null) {
			AppLog.errorLog(TAG, "deleteCustomSign stringTag is null");
			return;
		}

		FrameLayout layout = (FrameLayout) getActivity().findViewById(
				R.id.preview_sign);
		int childCount = layout.getChildCount();

		List<SignActionImageView> deletionList = new ArrayList<SignActionImageView>();

		// add each matching sign view and its family into the deletion list
		for (int i = 0; i < childCount; i++) {
			SignActionImageView signView = (SignActionImageView) layout.getChildAt(i);
			if (signView != null && signView.getId() == R.id.sign_image) {
				Object deleteTag = signView
						.getTag(R.drawable.si_51_text_delete);
				if (deleteTag != null && (Boolean) deleteTag) {
					String signTag = (String) signView.getTag();
					if (signTag == null || signTag.equals(stringTag)) {
						Set<SignActionImageView> family = signView.getFamily();
						Iterator<SignActionImageView> familyIterator = family.iterator();
						while (familyIterator.hasNext()) {
							SignActionImageView member = familyIterator.next();

							deletionList.add(member);
						}
						deletionList.add(signView);
						signStore.removeSignActionView(signView);

						if (currentSign == signView) {
							currentSign = null;
						}
					}

				}
			}
		}

		// Views are removed after the scan, so the child indexes used in the loop stay valid while
		// it runs.
		Iterator<SignActionImageView> deletionIterator = deletionList.iterator();

		while (deletionIterator.hasNext()) {
			layout.removeView(deletionIterator.next());
		}

		RelativeLayout parent = (RelativeLayout) view.getParent();
		signListLayout.removeView(parent);
		if (currentFocus == view)
			currentFocus = null;

		String imageNames = prefs.getString("SIGN_IMAGE_NAMES", "");

		String[] names;
		if (imageNames.contains(","))
			names = imageNames.split(",");
		else
			names = new String[] { imageNames };

		String newImageNames = "";

		// Rebuilds the comma list without this name; e.g. deleting b from "a,b,c" gives "a,c".
		for (String name : names) {
			if (!name.equals(stringTag)) {
				if ("".equals(newImageNames))
					newImageNames += name;
				else
					newImageNames += "," + name;
			}

		}

		prefs.edit().putString("SIGN_IMAGE_NAMES", newImageNames).commit();

		String thumbName;
		// The suffix after the first underscore names the sign's other files; e.g.
		// "handSignPreview_12" also removes handSignThumb_12, handSignPath_12 and
		// handSignConfig_12. Text signs remove their thumb and a handSignConfig_ file, and image
		// signs only their main file.
		if (view.getTag(R.string.IDS_HANDWRITING) != null &&
				(Boolean) view.getTag(R.string.IDS_HANDWRITING)) {
			thumbName = "handSignThumb_"
					+ stringTag.substring(stringTag.indexOf("_") + 1);

			String pathName = "handSignPath_"
					+ stringTag.substring(stringTag.indexOf("_") + 1);

			String configName = "handSignConfig_"
					+ stringTag.substring(stringTag.indexOf("_") + 1);

			try {
				getActivity().deleteFile(thumbName);
				getActivity().deleteFile(pathName);
				getActivity().deleteFile(configName);
			} catch (Exception e) {
				AppLog.errorLogWithThrowable(TAG, "save error", e);
			}

		} else if (view.getTag(R.string.IDS_TEXT_SIGNETURE) != null &&
				(Boolean) view.getTag(R.string.IDS_TEXT_SIGNETURE)) {
			thumbName = "textSignThumb_"
					+ stringTag.substring(stringTag.indexOf("_") + 1);

			String configName = "handSignConfig_"
					+ stringTag.substring(stringTag.indexOf("_") + 1);

			try {
				getActivity().deleteFile(thumbName);
				getActivity().deleteFile(configName);
			} catch (Exception e) {
				AppLog.errorLogWithThrowable(TAG, "save error", e);
			}
		}

		//delete bigSign image
		try {
			getActivity().deleteFile(stringTag);
		} catch (Exception e) {
			AppLog.errorLogWithThrowable(TAG, "save error", e);
		}

		// With no custom signs left there is nothing more to delete, so delete mode ends.
		if (newImageNames.equals(""))
			exitDeleteMode();

		updateSaveMenu();

	}

	// Maps each of the four button ids to its icon and returns 0 for any other id. placeButton and
	// createButton call it only with these four ids.
	private int buttonIconFor(int buttonId) {
		switch (buttonId) {
			case R.id.delete_button: return R.drawable.si_51_text_delete;
			case R.id.rotate_button: return R.drawable.si_52_text_rotate;
			case R.id.edit_button: return R.drawable.si_53_text_edit;
			case R.id.foreground_button: return R.drawable.si_54_text_foreground;
			default: return 0;
		}
	}
}
