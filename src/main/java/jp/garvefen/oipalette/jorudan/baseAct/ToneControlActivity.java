/*
 * Lets the user set the highlight, shadow and middle tone levels through a HighLightShadowView and
 * writes them to the shared edit service. Each level callback stores its value and calls
 * applyToneSettings. That method enables the highlight/shadow tool only while some level is
 * non-zero, sets refresh flags on SelectFilterActivity, ColorCreatorActivity and SignActivity, and
 * redraws the preview. The static change flags make onResume refresh the preview. Touches are
 * swallowed while an intent is pending or the progress dialog is showing.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseView.HighLightShadowView;
import jp.garvefen.oipalette.viewutil.ViewTreeDumper;

/**
 * This activity edits the highlight, shadow and middle tone levels of the image.
 *
 */

@SuppressLint("DefaultLocale") 
public class ToneControlActivity extends BaseEditActivity implements HighLightShadowView.LevelCallback
{
    public static final String TAG = ToneControlActivity.class.getSimpleName();

    /**
     * These are static, so they are shared by every instance and persist while the activity is
     * away; onResume refreshes the preview when either one is set.
     */
    public static boolean isFilterChanged = false;
    public static boolean isColorChanged = false;
	private boolean isTouchDown = false ;
	private HighLightShadowView highLightShadowView;
    private Intent pendingIntent = null;
    private LinearLayout rootLayout;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_tone_control_j;
    }

    /**
     * Each guarded assignment has the same effect as setting the flag to false.
     */
    public static void resetChangeFlags() {
        if (isFilterChanged) {
            isFilterChanged = false;
        }
        if (isColorChanged) {
            isColorChanged = false;
        }
    }
    /**
     * When the original is shown, the overlay and sign layouts are hidden and refreshPreview runs;
     * otherwise they are shown and refreshPreviewImage runs. The tone view gets the compare state
     * before the change and restores itself after it.
     */
    @Override
    protected void onFilterToggled() {
        FrameLayout previewSignLayout = (FrameLayout) findViewById(R.id.preview_sign);
        this.highLightShadowView.setCompare(this.showOriginal);
        if (this.showOriginal) {
            this.frameLayoutRoot.setVisibility(View.INVISIBLE);
            previewSignLayout.setVisibility(View.INVISIBLE);
            refreshPreview();
        } 
        else {
            this.frameLayoutRoot.setVisibility(View.VISIBLE);
            previewSignLayout.setVisibility(View.VISIBLE);
            refreshPreviewImage();
        }
        this.highLightShadowView.restore(this.showOriginal);
    }

    ///< Update preview image area.
    @Override
    protected void updatePreviewLayout() {
        // The preview height is the display height minus the content panel, tab widget, title bar,
        // status bar and 3 pixels: 1920-400-150-168-75-3 gives 1124. The other layout params are
        // set back unchanged.
        LinearLayout bodyLayout    = (LinearLayout) findViewById(R.id.body);
        FrameLayout.LayoutParams bodyParams = (FrameLayout.LayoutParams) bodyLayout.getLayoutParams();

        FrameLayout preview         = (FrameLayout)findViewById(R.id.preview);
        LinearLayout.LayoutParams   previewParams  = (LinearLayout.LayoutParams) preview.getLayoutParams();

        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.content);
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();

        FrameLayout.LayoutParams thumbnailParams  = (FrameLayout.LayoutParams) this.thumbnailLayout.getLayoutParams();


        // A cached height of 0 means it has not been read yet. If the preference is also missing
        // it stays 0 and is read again on the next call.
        if (this.titleBarHeight == 0) {
            this.titleBarHeight = this.prefs.getInt("titleBarHeight", 0);
        }
        if (this.tabWidgetHeight == 0) {
            this.tabWidgetHeight = this.prefs.getInt("tabWidgetHeight", 0);
        }

        final Point dispSize = ImageUtils.getDisplaySize(this);

        previewParams.height = dispSize.y-contentParams.height - tabWidgetHeight - titleBarHeight - getStatusBarHeight() - 3;

        previewParams.width = dispSize.x;

            previewParams.topMargin = 0 ;
        preview.setLayoutParams(previewParams);
        contentLayout.setLayoutParams(contentParams);
        this.thumbnailLayout.setLayoutParams(thumbnailParams);


        bodyLayout.setLayoutParams(bodyParams);	

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.editImageView != null) {
            // Any pending image task is cancelled once the activity is paused.
            this.editImageView.cancelPendingTask();
         }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // The preview is refreshed before super.onResume, and the flags are cleared only after
        // that refresh.
        if (isFilterChanged || isColorChanged) {
            refreshPreviewImage();
            resetChangeFlags();
        }

        this.signsLocked = true;

        // The panel preference is read on every resume, so a change made in settings applies on
        // return.
        updatePanelLocation();

        super.onResume();
    }

    @Override
    protected void onSaveRequested() {

        // All three levels are set to 0 and the view is reset. applyToneSettings then sees all
        // zeros, keeps the tool disabled and hides the reset item, but still sets the refresh
        // flags.
        this.editService.setToolEnabled(R.string.ID_HIGHLIGHT_SHADOW, false);
        this.editService.setToneControlHigh((short)0);
        this.editService.setToneControlDark((short)0);
        this.editService.setToneControlMiddle((short)0);
        this.highLightShadowView.reset();
        this.applyToneSettings();
    }
    @Override
    protected void onPreviewReady() {
        MainTabActivity parent = (MainTabActivity) getParent();
        // The reset menu item and the parent's edit flag both follow whether the tone tool is
        // enabled.
        if (this.editService.isToolEnabled(R.string.ID_HIGHLIGHT_SHADOW)) 
        {
            menu.findItem(R.id.common_actionbar_reset).setVisible(true);
            parent.setEditFlagVisible(true);
        }
        else
        {
            menu.findItem(R.id.common_actionbar_reset).setVisible(false);
            parent.setEditFlagVisible(false);
        }

    }
    
    @SuppressLint("NewApi") 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "SelectFilterActivity.onCreate");
        }
        this.highLightShadowView = (HighLightShadowView)findViewById(R.id.highLightShadowView);
        this.rootLayout = (LinearLayout)findViewById(R.id.tone_control_root);
        // Registering this activity as the callback routes level changes from the view to the
        // three on*LevelChanged methods.
        this.highLightShadowView.setCallback(this);
        this.highLightShadowView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Lifting a finger while the original is shown switches back to the edited image;
                // returning false lets the view still handle the touch.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    if(showOriginal)
                    {
                        toggleOriginal();
                    }
                }
                return false;
            }
        });

        this.handler =  new Handler();

        if (AppLog.isDebugLoggable()) 
        {
            AppLog.debugLog(TAG, "create thumbnails");
        }
        
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "SelectFilterActivity.onKeyUp keyCode: " + keyCode
                    + " isTouchDown: " + this.isTouchDown);
        }
        // Every key-up is logged and reported as not handled.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up events of the menu key are consumed, so each one dumps the view tree.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            ViewTreeDumper.dumpViewTree(ViewTreeDumper.getRootView(this));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
        // disable all screen touch events if pending post has been set.
        if(this.pendingIntent != null){
            return true;
        }
        // A visible progress dialog also swallows every touch.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }


    /** 
     * Enables the tone setting when any level is non-zero, marks the other
     * edit screens for refresh and redraws the preview.
     */
    private void applyToneSettings() {
        // The tool is enabled exactly when any level is non-zero: high 0, dark 0 and middle 5
        // enable it.
        if (this.editService.getToneControlHigh() == 0 &&  this.editService.getToneControlDark() == 0 && this.editService.getToneControlMiddle() == 0 ) {
            this.editService.setToolEnabled(R.string.ID_HIGHLIGHT_SHADOW, false);
            updateResetItem(false);
        }
        else {
            this.editService.setToolEnabled(R.string.ID_HIGHLIGHT_SHADOW, true);
            updateResetItem(true);
        }
        // These static flags tell the other edit screens to refresh when they are shown next.
        SelectFilterActivity.needsSettingsRefresh = true;
        ColorCreatorActivity.settingsRefreshPending = true;
        SignActivity.isFilterPending = true; 
        
               refreshPreviewImage();
               // restore from no original status.
               if (this.showOriginal) {
                   // showOriginal is cleared after the refresh; the guarded toggle always leaves
                   // it false.
                   this.showOriginal = !this.showOriginal;
               }
    }

    private void updatePanelLocation() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
        // Change edit panel position
        if (!"0".equals(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("setting_panel_location", ""))) {
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        } else {
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        }
        rootLayout.setLayoutParams(lp);
    }

    @Override
    public void onHighlightLevelChanged(int highlightLevel) {
        // The level is narrowed to short, so a value outside -32768..32767 would wrap.
        this.editService.setToneControlHigh((short)highlightLevel);
        this.applyToneSettings();
    }
    @Override
    public void onShadowLevelChanged(int shadowLevel) {
        this.editService.setToneControlDark((short)shadowLevel);
        this.applyToneSettings();
    }
    @Override
    public void onMiddleLevelChanged(int middleLevel) {
        this.editService.setToneControlMiddle((short)middleLevel);
        this.applyToneSettings();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
}
