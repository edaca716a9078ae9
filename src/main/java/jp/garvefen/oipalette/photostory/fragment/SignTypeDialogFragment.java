/*
 * Offers a dialog listing sign input methods and reports the user's choice as a SignInputType to a
 * listener. onCreate, which runs before onCreateDialog, resolves that listener from the target
 * fragment or else from the host activity. The items come from the sign_type_select array
 * resource. Picking one maps that item's string resource id to handSign, photoSign or textSign,
 * while the cancel button and the back key report cancel. Without a listener every callback
 * reports nothing.
 */
package jp.garvefen.oipalette.photostory.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.ImageConstants;

/**
 * 署名追加時の入力方法を選択するFragment
 */
public class SignTypeDialogFragment extends DialogFragment {
    private static final String TAG = SignTypeDialogFragment.class.getSimpleName();

    /**
     * コールバック用Listener
     */
    public interface SignTypeListener {

        /**
         * ユーザーが署名入力方法の選択を終了した時に呼ばれます。
         *
         * @param inputType 選択された入力タイプ
         */
        public void onSignTypeSelected(ImageConstants.SignInputType inputType);
    }

    /** コールバック用Listener */
    private SignTypeListener listener = null;


    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder defaultThemeBuilder = null;
        AlertDialog.Builder holoDarkBuilder = null;

        // The themed Builder constructor needs Honeycomb or later; exactly one of the two builders
        // ends up non-null, so builder below is never null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            defaultThemeBuilder = new AlertDialog.Builder(getActivity());
        } else {
            holoDarkBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        }

        AlertDialog.Builder builder = (null != defaultThemeBuilder) ? defaultThemeBuilder : holoDarkBuilder;

        builder.setItems(R.array.sign_type_select, new DialogInterface.OnClickListener() {
            @SuppressLint("Recycle")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int resId;

                // The array's entries are string resources, so getResourceId gives the id of the
                // clicked item's string, or 0 if it has none.
                TypedArray typedArray = getResources().obtainTypedArray(R.array.sign_type_select);
                resId = typedArray.getResourceId(which, 0);

                // Stays null when the id matches none of the three below, and that null is what
                // the listener receives.
                ImageConstants.SignInputType inputType = null;

                if (R.string.ID_SIGN_HANDWRITING == resId) {
                    inputType = ImageConstants.SignInputType.handSign;
                } else if (R.string.ID_SIGN_IMAGE == resId) {
                    inputType = ImageConstants.SignInputType.photoSign;
                } else if (R.string.ID_SIGN_TEXT == resId) {
                    inputType = ImageConstants.SignInputType.textSign;
                }

                if (null != listener) {
                    listener.onSignTypeSelected(inputType);
                }
            }
        });

        // set cancel button
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != listener) {
                    // The cancel button and the back key both report cancel, so the listener
                    // handles one value for either way out.
                    listener.onSignTypeSelected(ImageConstants.SignInputType.cancel);
                }
            }
        });

        // set back key listener
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Cancel is reported once, on key-up.
                if (android.view.KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == android.view.KeyEvent.ACTION_UP) {
                    if (null != listener) {
                        listener.onSignTypeSelected(ImageConstants.SignInputType.cancel);
                    }
                }

                // return false to close the dialog.
                return false;
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getTargetFragment() is checked before getActivity(), and the first one implementing SignTypeListener is used.
        Fragment fragment = getTargetFragment();
        AppLog.debugLog(TAG, "fragment: " + (fragment != null ? fragment.getClass() : null));
        if (fragment instanceof SignTypeListener) {
            // the listener is Fragment.
            listener = (SignTypeListener)fragment;
        } else {
            FragmentActivity activity = getActivity();
            AppLog.debugLog(TAG, "activity: " + activity.getClass());
            if (activity instanceof SignTypeListener) {
                // the listener is Activity
                listener = (SignTypeListener)activity;
            } else {
                // With no listener, the dialog still works but none of its choices reach any
                // caller.
                listener = null;

                AppLog.errorLog(TAG, "Fragment / Activity must implement dialog's callbacks.");
            }
        }
    }
}
