/*
 * Shows a list of signature input types from a string-array resource and reports the user's choice
 * to a listener. onCreate picks the listener, the target fragment if it implements the callback
 * and otherwise the hosting activity, and it runs before onCreateDialog in the DialogFragment
 * lifecycle. A tapped item is mapped to a SignInputType through the resource id of its array
 * entry. The Cancel button and a released back key both report cancel. If neither the fragment nor
 * the activity implements the callback, the listener stays null and every choice is dropped.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;

public class SignTypeDialog extends DialogFragment {

    private static final String tag = SignTypeDialog.class.getSimpleName();

    public interface SignTypeListener {
        /*署名種類の選択*/
        void onSignTypeSelected(final ImageConstants.SignInputType signType);
    }

    private SignTypeListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target fragment is checked first, so a fragment that opened the dialog gets the
        // result ahead of its activity.
        Fragment targetFragment = getTargetFragment();
        AppLog.debugLog(tag, "fragment: " + String.valueOf(targetFragment != null ? targetFragment.getClass() : null));
        if (targetFragment instanceof SignTypeListener) {
            this.listener = (SignTypeListener)targetFragment;
        } else {
            Activity activity = getActivity();
            AppLog.debugLog(tag, "activity: " + String.valueOf(activity.getClass()));
            if (activity instanceof SignTypeListener) {
                this.listener = (SignTypeListener) activity;
            } else {
                AppLog.errorLog(tag, "Fragment / Activity must implement dialog's callbacks.");
                // With a null listener the three click and key handlers below skip the callback.
                this.listener = null;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder;
        // Versions before Honeycomb use the builder's default theme; later ones use the dark Holo
        // theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity());
        } else {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        }
        builder.setItems(R.array.sign_type_select,
                new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("Recycle")
                    public void onClick(DialogInterface dialog, int which) {
                        ImageConstants.SignInputType signType;
                        // Reads the same array that fills the list, so the tapped position `which`
                        // maps to that entry's string resource id; an entry without one yields 0.
                        TypedArray typedArray = getResources().obtainTypedArray(R.array.sign_type_select);
                        switch (typedArray.getResourceId(which, 0)) {
                            case R.string.ID_SIGN_HANDWRITING:
                                signType = ImageConstants.SignInputType.handSign;
                                break;
                            case R.string.ID_SIGN_IMAGE:
                                signType = ImageConstants.SignInputType.photoSign;
                                break;
                            case R.string.ID_SIGN_TEXT:
                                signType = ImageConstants.SignInputType.textSign;
                                break;
                            // Any entry whose id matches none of the three cases sends null to the
                            // listener, so the listener has to accept null.
                            default:
                                signType = null;
                                break;
                        }
                        if (listener != null) {
                            listener.onSignTypeSelected(signType);
                        }
                    }
                }
        );
        // The Cancel button reports the cancel type rather than closing silently, so the listener
        // always hears how the dialog ended.
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ImageConstants.SignInputType signType = ImageConstants.SignInputType.cancel;
                        if (listener != null) {
                            listener.onSignTypeSelected(signType);
                        }
                    }
                }
        );

        // ソフトバックキーの場合
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            /*
             * バックキーを押したときに終了する
             */
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean retFlag = false;
                // Reacting only on ACTION_UP calls the listener once per back press instead of on
                // both the down and up events.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // ダイアログ終了
                    if (listener != null) {
                        listener.onSignTypeSelected(ImageConstants.SignInputType.cancel);
                    }
                }
                // Returning false leaves the key unconsumed, so the dialog's own back handling
                // still runs after the listener is told.
                return retFlag;
            }
        });
        return builder.create();
    }
}
