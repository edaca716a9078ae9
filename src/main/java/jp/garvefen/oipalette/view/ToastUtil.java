/*
 * Static helpers that create a Toast from a string resource id or from a string without showing
 * it; the caller must call show().
 */
package jp.garvefen.oipalette.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts of the app.
 */
public class ToastUtil {

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }

    public static Toast makeToast(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
