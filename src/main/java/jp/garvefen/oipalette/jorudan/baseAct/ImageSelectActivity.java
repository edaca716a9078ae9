/*
 * Takes one photo, either from the launching intent's data or from a picker, and checks that it is
 * a JPEG of at least 320 by 320 pixels. It then hands the photo, with its EXIF rotation, to
 * TrimmeActivity. onCreate sets a one-shot layout listener for the requested orientation, then
 * either loads the intent's Uri or opens the picker. Picker and document results return through
 * onActivityResult, which turns them into a Uri for loadSelectedImage. A failed check shows an
 * error dialog whose OK button reopens the picker, and a cancel finishes the activity.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.werb.pickphotoview.PickPhotoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;

public class ImageSelectActivity extends Activity {

    private static final String TAG = ImageSelectActivity.class.getSimpleName();
    /**
     * True after the layout listener applied an orientation other than portrait.
     * onConfigurationChanged, or a focus gain when the extra was reverse portrait, sets the
     * orientation back to unspecified and clears this flag.
     */
    private boolean orientationLocked = false;
    /**
     * Set in onCreate when the whichFromAct extra equals isFromSelectFilterAct. In that case the
     * trim intent is returned as this activity's result instead of being started.
     */
    private boolean fromSelectFilter;

    /**
     * Reads only the image header, because inJustDecodeBounds fills outWidth and outHeight without
     * allocating pixels. Both sides must reach 320: 640 by 480 passes, while 640 by 240 fails. A
     * Uri that cannot be opened returns false.
     */
    private boolean isImageLargeEnough(Uri selectedImage) {
        boolean largeEnough;
        try {
            InputStream inputStream = this.getContentResolver().openInputStream(selectedImage);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, opt);
            largeEnough = opt.outWidth >= 320 && opt.outHeight >= 320;
        } catch (FileNotFoundException e) {
            largeEnough = false;
            e.printStackTrace();
        }
        return largeEnough;
    }

    /**
     * Converts the EXIF orientation tag to degrees. The rotate 90, 180 and 270 values map to those
     * numbers. A missing tag, the normal value and the mirrored values all give 0. An IOException,
     * such as from an unreadable path, is logged and also gives 0.
     */
    private int getExifRotation(Uri selectedImage) {
        ExifInterface exif;
        int rotateState = 0;
        try {
            exif = new ExifInterface(ImageUtils.getFilePathFromUri(this.getApplicationContext(), selectedImage));
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotateState = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotateState = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotateState = 270;
            }
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "degree:" + rotateState);
            }
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(ImageSelectActivity.TAG, "Error:Save Exif", e);
        }
        return rotateState;
    }

    /**
     * Resolves a document Uri to a file Uri of its real path, or null if it cannot be resolved.
     */
    private Uri resolveImageUri(final Intent data) {
        final Uri uri = data.getData();
        String realPath = "";
        Cursor cursor;
        String id;
        Uri contentUrI;

        // A Uri that is not a document Uri skips every branch and yields null.
        if ( DocumentsContract.isDocumentUri( getApplicationContext(), uri) ) {
            if (uri.getAuthority().equals("com.android.externalstorage.documents")) {
                // ExternalStorageProvider
                Log.d("MainActivity", "com.android.externalstorage.documents");

                // An id such as primary:DCIM/a.jpg splits into primary and DCIM/a.jpg. The primary
                // volume maps to the external storage directory, giving that directory followed by
                // /DCIM/a.jpg.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                if ( 2 > split.length ) {
                    // invalid uri.
                    return null;
                }

                final String type = split[0];

                if ("primary".equalsIgnoreCase(type))
                {
                    realPath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                else
                {
                    // Any other volume is resolved against Utilities.getExternalStoragePath. A
                    // null or empty path leaves realPath empty, which ends in null.
                    String path = Utilities.getExternalStoragePath();
                    if ( null == path || path.isEmpty() ) {
                        realPath = "";
                    } else {
                        realPath = path + "/" + split[1];
                    }
                }
            } else if (uri.getAuthority().equals("com.android.providers.downloads.documents")) {
                Log.d("MainActivity", "com.android.providers.downloads.documents");

                String docId = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a number and appended to the public downloads Uri.
                // A non-numeric id throws NumberFormatException, which reaches the catch in
                // onActivityResult and shows the load failure dialog.
                contentUrI = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));

                if ( null == contentUrI ) {
                    realPath = "";
                } else {
                    // The _data column holds the file path. A null cursor or an empty result
                    // leaves realPath empty.
                    String[] filePathColumns = {"_data"};
                    cursor = getContentResolver().query(contentUrI, filePathColumns, null, null, null);
                    if ( null == cursor ) {
                        realPath = "";
                    } else {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumns[0]);
                            realPath = cursor.getString(columnIndex);
                        } else {
                            realPath = "";
                        }
                        cursor.close();
                    }
                }
            } else if (uri.getAuthority().equals("com.android.providers.media.documents")) {
                Log.d("MainActivity", "com.android.providers.media.documents");

                // Only the read grant bit from the result intent's flags is kept and passed to
                // takePersistableUriPermission, so read access to this Uri can outlast the current
                // result.
                int flags = data.getFlags();
                flags = flags & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                ContentResolver resolver = getContentResolver();
                resolver.takePersistableUriPermission(uri, flags);

                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                if ( 2 > split.length ) {
                    // invalid uri.
                    return null;
                }
                final String type = split[0];

                String[] PROJECTION = {MediaStore.Files.FileColumns.DATA};
                contentUrI = null;

                // Only the image type has a content table here, so an id such as video:7 leaves
                // contentUrI null and realPath empty. For image:123, the Images table is queried
                // for _id 123 and its data column becomes the path.
                if ("image".equals(type)) {
                    contentUrI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                if ( null != contentUrI ) {
                    id = split[1];
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{id};
                    cursor = getContentResolver().query(contentUrI, PROJECTION, selection, selectionArgs, null);
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(PROJECTION[0]);
                        realPath = cursor.getString(columnIndex);
                    } else {
                        realPath = "";
                    }
                    cursor.close();
                } else {
                    realPath = "";
                }
            } else {
            // invalid uri.
            return null;
            }

            // An empty string from any branch above means resolution failed. The caller finishes
            // the activity when it gets null.
            if( "".equals(realPath) ){
                return null;
            }

            return Uri.fromFile(new File(realPath));
        }
        return null;
    }

    /**
     * Accepts only JPEG files, judged by the path ImageUtils derives from the Uri. Other formats,
     * and images under 320 pixels on either side, show an error dialog that reopens the picker.
     */
    private void loadSelectedImage(Uri selectedImage) {
        String path = ImageUtils.getFilePathFromUri(this.getApplicationContext(), selectedImage);
        if (ImageUtils.isJpegFile(path)) {
            if (!isImageLargeEnough(selectedImage)) {
                showErrorDialog(R.string.ID_SELECT_PHOTO_ERROR_IMAGE_SIZE_NOT_SUPPORTED);
            } else {
                int orientation = getExifRotation(selectedImage);
                // The trim intent carries the Uri, the EXIF rotation in degrees under Orientation,
                // and fromWhichActivity set to 1.
                Intent trimIntent = new Intent(ImageSelectActivity.this, TrimmeActivity.class);
                trimIntent.setData(selectedImage);
                trimIntent.putExtra("Orientation", orientation);
                trimIntent.putExtra("fromWhichActivity", 1);
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(TAG, "photostoryLibrary load start");
                }
                ImageUtils.logExifTags(ImageUtils.getFilePathFromUri(ImageSelectActivity.this, selectedImage));
                // commit writes synchronously, so request_calcuration_to_center is stored as true
                // before this activity hands off to the trim screen.
                SharedPreferences settings = getSharedPreferences("edit_sign", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("request_calcuration_to_center", true);
                editor.commit();
                // A phone held in landscape is turned back to portrait before leaving, while large
                // screens keep their orientation.
                if (!ImageUtils.isLargeScreen(this)) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                // Both paths finish the activity, so it never stays on screen after a successful
                // load.
                if (fromSelectFilter) {
                    setResult(Activity.RESULT_OK, trimIntent);
                    finish();
                } else {
                    startActivity(trimIntent);
                    finish();
                }
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(TAG, "send uri and finish");
                }
            }
        } else {
            showErrorDialog(R.string.ID_SELECT_PHOTO_ERROR_FORMAT_NOT_SUPPORTED);
        }
    }

    /**
     * Opens the photo picker for a single photo with no camera entry. The grid has 6 columns on
     * large screens and 3 otherwise.
     */
    public static void startPhotoPicker(Activity activity) {
        int spanCount;
        if (ImageUtils.isLargeScreen(activity)) {
            spanCount = 6;
        } else {
            spanCount = 3;
        }
        new PickPhotoView.Builder(activity)
                .setPickPhotoSize(1)
                .setShowCamera(false)
                .setSpanCount(spanCount)
                .setLightStatusBar(false)
                .setStatusBarColor("#000000")
                .setToolbarColor("#000000")
                .setToolbarIconColor("#ffffff")
                .setSelectIconColor("#347af6")
                .setClickSelectable(true)
                .start();
    }

    /**
     * Used for every load failure. The dialog cannot be cancelled, so OK is the only way out, and
     * it restarts the picker rather than closing this activity.
     */
    public void showErrorDialog( final int message ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reopen the picker so another photo can be chosen
                startPhotoPicker(ImageSelectActivity.this);
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The font size is applied after show, once the dialog has been created and displayed.
        Utilities.setDialogFontSize(dialog);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Uri selectedImage;
        // True only when a result intent with a data Uri arrived. An OK result without it does
        // nothing for codes 100 and 101.
        boolean gotData = (data != null && (!(data.getData() == null)));

        try {
            switch (requestCode) {
                // Uses the returned Uri as it is.
                case 100:
                    if (resultCode == Activity.RESULT_OK) {
                        if (gotData) {
                            selectedImage = data.getData();
                            loadSelectedImage(selectedImage);
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "cancel selecting picture");
                        }
                        finish();
                    }
                    break;
                // Document results go through resolveImageUri first. An unresolvable Uri finishes
                // the activity without an error dialog.
                case 101:
                    if (resultCode == Activity.RESULT_OK) {
                        if (gotData) {
                            selectedImage = resolveImageUri(data);

                            if ( null == selectedImage ) {
                                finish();
                                return;
                            }
                            loadSelectedImage(selectedImage);
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "cancel selecting picture");
                        }
                        finish();
                    }
                    break;
                // Reads a list of file paths from the intent_img_list_select extra and loads only
                // the first one, as a file Uri. An empty list returns without loading anything.
                case 21793:
                    if (resultCode == Activity.RESULT_CANCELED) {
                        finish();
                    } else {
                        if (data == null) return;
                        ArrayList<String> list = (ArrayList<String>) data.getSerializableExtra("intent_img_list_select");
                        if (list.size() < 1) return;
                        Uri imageUri = Uri.fromFile(new File(list.get(0)));
                        loadSelectedImage(imageUri);
                    }
                    break;
            }
        } catch (Exception e) {
            AppLog.errorLogWithThrowable(TAG, "ImageSelectActivity:faild to send Uri", e);
            showErrorDialog(R.string.ID_SELECT_PHOTO_ERROR_FAILE_TO_LOAD_IMAGE );
        }
    }

    /**
     * The first configuration change after an orientation lock releases it by requesting
     * unspecified orientation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "ImageSelectActivity.onConfigurationChanged");
        }
        if (orientationLocked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (AppLog.isInfoLoggable()) {
                AppLog.infoLog(TAG, "回転抑制を解除しました。 oriUnspeciId: " + ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            orientationLocked = false;
        }
    }

    /**
     * Phones request portrait before the superclass setup and anything else in this method.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (!ImageUtils.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "ImageSelectActivity.onCreate");
        }
        fromSelectFilter = false;

        // Runs once, after the first layout pass, and removes itself at the end.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                Intent intent = getIntent();
                // The oriId extra defaults to unspecified. Portrait releases the orientation, and
                // any other value, including the default, is applied and sets orientationLocked.
                // So with no extra the flag still becomes true while the orientation stays
                // unspecified.
                int oriId = intent.getIntExtra("oriId", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                if (oriId == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    ImageSelectActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if (AppLog.isInfoLoggable()) {
                        AppLog.infoLog(TAG, "回転抑制を解除しました。 oriUnspeciId: " + ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                } else {
                    ImageSelectActivity.this.setRequestedOrientation(oriId);
                    if (AppLog.isInfoLoggable()) {
                        AppLog.infoLog(TAG, "回転抑制を開始しました。 oriId: " + oriId);
                    }
                    orientationLocked = true;
                }

                ViewTreeObserver obs = getWindow().getDecorView().getViewTreeObserver();
                // removeOnGlobalLayoutListener exists from API 16, and older versions use the
                // older method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

        // A data Uri in the launching intent is loaded directly, skipping the picker; otherwise
        // the picker opens.
        Intent intent = getIntent();
        if (intent != null) {
            String fromWhichAct = intent.getStringExtra("whichFromAct");
            if (fromWhichAct != null) {
                if (fromWhichAct.equals("isFromSelectFilterAct")) {
                    fromSelectFilter = true;
                }
            }
            Uri fileUri = intent.getData();
            if (fileUri != null) {
                loadSelectedImage(fileUri);
            } else {
                startPhotoPicker(this);
            }
        } else {
            startPhotoPicker(this);
        }

    }

    /**
     * On focus gain, a lock that came from a reverse portrait oriId is released. Locks from other
     * values wait for onConfigurationChanged.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "ImageSelectActivity.onWindowFocusChanged hasFocus: " + hasFocus);
        }
        if (!hasFocus) {
            return;
        }
        Intent intent = getIntent();
        int oriId = intent.getIntExtra("oriId", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (orientationLocked && oriId == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (AppLog.isInfoLoggable()) {
                AppLog.infoLog(TAG, "回転抑制を解除しました。 oriUnspeciId: " + ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            orientationLocked = false;
        }
    }
}
