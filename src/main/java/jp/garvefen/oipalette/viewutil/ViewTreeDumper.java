/*
 * Debug helpers for Android view hierarchies. dumpViewTree walks a view and every descendant
 * depth-first, logging class name, hex id, width and height with one more tab of indent per level.
 * getRootView returns an activity's window decor view, or null with a debug log when the activity,
 * its window or the decor view is missing.
 */
package jp.garvefen.oipalette.viewutil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import jp.garvefen.oipalette.AppLog;

public class ViewTreeDumper {
    private static final String TAG = "a";

    public static void dumpViewTree(View view) {
        dumpViewNode(view, "");
    }

    private static void dumpViewNode(View view, String indent) {
        // デバッグログ出力
        if (AppLog.isDebugLoggable()) {
            // %#x prints the id in hex with a 0x prefix, for example id 16 as 0x10; a view with no
            // id shows -1 as 0xffffffff.
            AppLog.debugLog(TAG, indent + view.getClass().getName() + "\tID=" + String.format("%#x", view.getId()));
            AppLog.debugLog(TAG, indent + "[WIDTH :" + String.valueOf(view.getWidth()) + "]");
            AppLog.debugLog(TAG, indent + "[HEIGHT:" + String.valueOf(view.getHeight()) + "]");
        }

        // Recursion depth matches tree depth; widths and heights are whatever the last layout
        // produced, so they read zero before the first layout.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                dumpViewNode(vg.getChildAt(i), indent + "\t");
            }
        }
    }

    public static View getRootView(Activity aActivity) {
        if (!isValidActivity(aActivity))
            return null;

        if (aActivity.getWindow() == null) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "getViewOfRoot activity.getWindow() == null");
            }
            return null;
        }

        if (aActivity.getWindow().getDecorView() == null) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "getViewOfRoot activity.getWindow().getDecorView() == null");
            }
            return null;
        }

        return aActivity.getWindow().getDecorView();
    }

    protected static boolean isValidActivity(Activity aActivity) {
        boolean ret = true;
        if (aActivity == null) {
            ret = false;
        }

        if (ret == false) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "isValidActivity activity == null");
            }
        }

        return ret;
    }

}
