/*
 * Finishes adding a new sign after its preview image has been sized. It makes the sign, its
 * buttons and its frame visible, links the sign and its four action buttons in both directions,
 * and switches all five views to matrix scaling. In landscape it also applies the saved
 * landscape-to-portrait scale ratio. It then clears the fragment's and the activity's
 * pending-preview flags, re-enables the parent tabs, and resets two text-sign edit flags in the
 * preferences captured by PreviewAttachTask.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

import jp.garvefen.oipalette.AppLog;

class PreviewSetupTask implements Runnable
{
    final PreviewLayoutListener layoutListener;

    PreviewSetupTask(PreviewLayoutListener listener) {
        this.layoutListener = listener;
    }
    
    public void run() {
        // The fragment may have been detached during the 10 ms delay; the cast expects the hosting
        // activity to be a SignActivity.
        SignActivity activity = (SignActivity) layoutListener.attachTask.fragment.getActivity();
        if (activity == null) {
            AppLog.logIfDebug(SignFragment.TAG, "setPreviewImage inner-post2 skip (activity is null)");
            return;
        }

        layoutListener.attachTask.fragment.currentSign.setVisibility(View.VISIBLE);
        layoutListener.attachTask.fragment.setButtonVisibility(layoutListener.attachTask.fragment.currentSign, View.VISIBLE);
        layoutListener.attachTask.fragment.setPreviewFrameVisibility(layoutListener.attachTask.fragment.currentSign, View.VISIBLE);

        layoutListener.attachTask.fragment.currentSign.refreshDrawableState();
        layoutListener.attachTask.fragment.currentSign.initTouchArea();
        // addToFamily links the sign to each button, and setSignImage below links each button back
        // to the sign.
        layoutListener.attachTask.fragment.currentSign.addToFamily(layoutListener.attachTask.deleteSign);
        layoutListener.attachTask.fragment.currentSign.addToFamily(layoutListener.attachTask.editSign);
        layoutListener.attachTask.fragment.currentSign.addToFamily(layoutListener.attachTask.foregroundSign);
        layoutListener.attachTask.fragment.currentSign.addToFamily(layoutListener.attachTask.rotateSign);
        layoutListener.attachTask.deleteSign.setSignImage(layoutListener.attachTask.fragment.currentSign);
        layoutListener.attachTask.editSign.setSignImage(layoutListener.attachTask.fragment.currentSign);
        layoutListener.attachTask.foregroundSign.setSignImage(layoutListener.attachTask.fragment.currentSign);
        layoutListener.attachTask.rotateSign.setSignImage(layoutListener.attachTask.fragment.currentSign);

        // With MATRIX, each view draws its drawable through its image matrix instead of fitting it
        // to its bounds.
        layoutListener.attachTask.fragment.currentSign.setScaleType(ImageView.ScaleType.MATRIX);
        layoutListener.attachTask.foregroundSign.setScaleType(ImageView.ScaleType.MATRIX);
        layoutListener.attachTask.editSign.setScaleType(ImageView.ScaleType.MATRIX);
        layoutListener.attachTask.rotateSign.setScaleType(ImageView.ScaleType.MATRIX);
        layoutListener.attachTask.deleteSign.setScaleType(ImageView.ScaleType.MATRIX);

        int currentOrientation = layoutListener.attachTask.fragment.getResources().getConfiguration().orientation;
        layoutListener.attachTask.fragment.currentSign.setNewSign(true);
        // For example, a saved portrait scale of 2.0 and a landscape scale of 1.5 give an extra
        // scale of 0.75. If either value is missing (0), the adjustment is skipped, which also
        // avoids a division by zero.
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            layoutListener.attachTask.fragment.currentSign.setPortToLandNewAdd(true);
                SharedPreferences prefs = layoutListener.attachTask.fragment.getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);  
                float portImageScale = prefs.getFloat("previewImagePortScale", 0);
                float landscapImageScale = prefs.getFloat("previewImageLandScale", 0);
                if(portImageScale != 0  &&  landscapImageScale != 0  )
                {
                    float modyfiedScale = landscapImageScale/portImageScale;
                    layoutListener.attachTask.fragment.currentSign.scaleBy(modyfiedScale, true);
                }
        }
        else
        {
            layoutListener.attachTask.fragment.currentSign.setPortToLandNewAdd(false);
        }
        // settingPreview is cleared before the color variations are saved and the save menu is
        // updated.
        layoutListener.attachTask.fragment.settingPreview = false;
        layoutListener.attachTask.fragment.saveColorVariations();
        layoutListener.attachTask.fragment.updateSaveMenu();
        
        // preview done.
        activity.previewPending = false;
        ((MainTabActivity) activity.getParent()).setTabsClickable(true);

        // Each flag is written and committed on its own.
        layoutListener.attachTask.prefs.edit().putBoolean("isEditTextSign", false).commit();
        layoutListener.attachTask.prefs.edit().putBoolean("isEditTextSignCancel", false).commit();
    }
};
