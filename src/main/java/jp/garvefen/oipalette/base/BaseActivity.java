/*
 * Abstract activity base that adds debug lifecycle logging and a switchable touch filter that
 * drops multi-pointer events and absorbs index errors. It also builds a multi-image share chooser
 * from FilterResult files and resolves the home activity on destroy, and on stop for subclasses in
 * three packages. The filter state in activePointerId is updated only while setTouchEnabled(false)
 * is in effect.
 */
package jp.garvefen.oipalette.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.core.app.ShareCompat;

import java.util.List;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.FilterResult;
import jp.garvefen.oipalette.OIShareApplication;
import jp.garvefen.oipalette.Utilities;

public abstract class BaseActivity extends Activity {


    private static final String TAG = BaseActivity.class.getSimpleName();
    protected boolean dirty = false;
    /**
     * Id of the pointer that began the current gesture while filtering is on; INVALID_POINTER_ID
     * when none is tracked or it has been lifted.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	/**
	 * When true, dispatchTouchEvent hands every event straight to the superclass; when false, the
	 * pointer filtering below applies.
	 */
	private boolean touchEnabled = true;
    private boolean resumed = false;

    private int maxSharedCount = 10;

    /**
     * 複数ポインタを同時に操作した場合に発生する例外への対処
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (touchEnabled)
            return super.dispatchTouchEvent(ev);
        
        final int action = ev.getAction();
        final int pointerCount = ev.getPointerCount();

        // Records the first finger's id at the start of each new gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            activePointerId = ev.getPointerId(0);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {

            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            // Forgets the tracked pointer only if the pointer at the decoded index is the one
            // recorded on ACTION_DOWN.
            if (activePointerId == ev.getPointerId(pointerIndex)) {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
            }
        } else if (pointerCount > 1) {
            return true;
        }

        // An ArrayIndexOutOfBoundsException during dispatch is logged through logIfDebug and the
        // event is reported as consumed rather than propagating.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (final ArrayIndexOutOfBoundsException e) {
            System.gc();
            AppLog.logIfDebug(TAG, "dispatchTouchEvent ArrayIndexOutOfBoundsException : " + e.getLocalizedMessage());
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "BaseFragmentActivity.onCreate");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "BaseFragmentActivity.onDestroy");
        }

        // Runs on every destroy, after the superclass teardown.
        returnToHome();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "BaseFragmentActivity.onPause");
        }
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "BaseFragmentActivity.onResume");
        }
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "BaseFragmentActivity.onStop");
        }

        // Uses the package of the runtime subclass, not of BaseActivity, so only activities in
        // these three packages resolve home on stop.
        String packageName = this.getClass().getPackage().getName();

        if (packageName.equals("jp.garvefen.oishare.edit") ||
                packageName.equals("jp.garvefen.oishare.guide") ||
                packageName.equals("jp.garvefen.oishare.settings")) {
            returnToHome();
        }

    }

    public void shareImages(int chooserTitleId, String mime, final List<FilterResult> aList) {
        // A negative title id returns with no chooser; otherwise the id is not used, as the
        // chooser title is set to an empty string.
        if (chooserTitleId < 0)
            return;

        String mimes = (null == mime) ? "image/*" : mime;
        boolean isFirstDataSet = false;
        final ShareCompat.IntentBuilder sendIntentBuilder = ShareCompat.IntentBuilder.from(this);

        sendIntentBuilder.setChooserTitle("");
        sendIntentBuilder.setType(mimes);

        Uri imageUri;

        for (int i = 0; i < aList.size(); i++) {

            // Tries a URI for the result's file path first, then the media-file URI; entries with
            // neither are skipped.
            imageUri = Utilities.getUriForFile(getApplicationContext(), aList.get(i).getFilePath());
            if (null == imageUri)
                imageUri = Utilities.getMediaFileUri(aList.get(i));

            if (null == imageUri)
                continue;

            // The first resolved URI goes to setStream, every later one to addStream; with no resolvable entries
            // neither is called.
            if (!isFirstDataSet) {
                sendIntentBuilder.setStream(imageUri);
                isFirstDataSet = true;
            } else {
                sendIntentBuilder.addStream(imageUri);
            }
        }

        // The chooser is started even when no entry yielded a URI.
        sendIntentBuilder.startChooser();
    }

    protected OIShareApplication getOIShareApplication() {
        return (OIShareApplication) getApplication();
    }

    @SuppressLint("DefaultLocale")
    protected void returnToHome() {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "BaseFragmentActivity.release");
        }

        // The preference value is fetched but not kept.
        getOIShareApplication().getPreference();

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // Resolves which activity handles the home intent and, with debug logging on, logs its
        // package and class name; nothing is launched here.
        ActivityInfo activityInfo = getPackageManager().resolveActivity(startMain, 0).activityInfo;
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "activityInfo.packageName: " + activityInfo.packageName);
            AppLog.debugLog(TAG, "activityInfo.name: " + activityInfo.name);
        }
    }

    protected void setTouchEnabled(boolean enabled) {
        // Passing false turns on the pointer filtering in dispatchTouchEvent; true restores plain
        // dispatch.
        touchEnabled = enabled;
    }
}
