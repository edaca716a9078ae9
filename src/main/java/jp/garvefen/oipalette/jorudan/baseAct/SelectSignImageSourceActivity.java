/*
 * Lets the user supply a signature image by picking an existing JPEG or taking a new photo, then
 * hands the chosen image to TrimmeActivity along with its EXIF rotation. onCreate reads the "mode"
 * extra and starts either the picker or the camera, and every outcome returns through
 * onActivityResult, keyed by request codes 199 (document picker), 200 (legacy pick), 201 (crop
 * result) and 202 (camera). A picked image must pass a minimum-size check before trimming; if it
 * fails, a dialog reopens the picker. The camera path shares tmpUri and lastImageId between
 * startCameraCapture and the 202 result, and both are kept across instance-state saves.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.base.BaseActivity;

/**
 * Most paths end in finish(), either after starting the next screen or when the user cancels, so
 * one instance serves a single selection.
 */
public class SelectSignImageSourceActivity extends BaseActivity {

    /**
     * Also used as the SharedPreferences file name, so the "quickpic" flag written in openTrimmer
     * and read in case 201 lives in a file named after this class.
     */
    private static final String TAG = SelectSignImageSourceActivity.class.getSimpleName();
    /**
     * Sentinel for "no image id"; because queryLastImageId filters only when its argument is above
     * zero, passing NO_ID queries across all images.
     */
    private static int NO_ID = -1;

    /**
     * Set from the launching intent's "mode" extra; only selectPhoto and takePhoto lead anywhere,
     * any other value finishes the activity.
     */
    private ImageConstants.PhotoSelectAction mode;
    /**
     * Highest MediaStore image id seen just before the camera was launched; case 202 uses it to
     * find photos the camera app added afterwards.
     */
    private int lastImageId = NO_ID;
    /**
     * File URI the camera was asked to write to; it is set to null once the file has been inserted
     * into MediaStore or deleted.
     */
    private Uri tmpUri = null;
    /**
     * When true, the next configuration change, or a focus gain with a matching "oriId" extra,
     * resets the requested orientation to unspecified and clears this flag.
     */
    private boolean orientationLocked = false;

    /**
     * Maps the EXIF orientation tag to a clockwise angle: ROTATE_90 gives 90, ROTATE_180 gives
     * 180, ROTATE_270 gives 270, and any other or missing tag gives 0.
     */
    private int getExifRotation(Uri uri) {
        try {
            int degree = 0;
            // The path comes from ImageUtils; if reading the EXIF data throws IOException, the
            // method logs it and returns 0.
            ExifInterface exifInterface = new ExifInterface(ImageUtils.getFilePathFromUri(getApplicationContext(), uri));
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "degree:" + degree);
            }
            return degree;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "Error:Save Exif", e);
        }
        return 0;
    }

    /**
     * Same mapping as getExifRotation but reads a plain file path, and it returns 0 without
     * logging when the file can't be read.
     */
    private int getExifRotationFromFile(File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
        }
        return 0;
    }

    private final int getLastImageId() {
        // NO_ID is not above zero, so no id filter is applied and the result is the largest image
        // id currently in external MediaStore, or NO_ID if there are none.
        return queryLastImageId(NO_ID);
    }

    /**
     * Returns the largest external image id greater than id, or NO_ID if there is none or the
     * query fails. For example, with id 57 and a newly indexed photo 58, it returns 58; with no
     * newer photo, it returns NO_ID.
     */
    private int queryLastImageId(int id) {
        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};
        String selection = null;
        String[] args = null;

        Cursor cursor = null;
        try {
            // An id of 0 or below means "no lower bound", which is how getLastImageId reads the
            // overall maximum.
            if (id > 0) {
                selection = MediaStore.Images.ImageColumns._ID + ">?";
                args = new String[]{Integer.toString(id)};
            }
            // Sorting by _ID descending makes the first row the largest id, so only that row is
            // read.
            cursor = getContentResolver().query(uri, projection, selection, args, MediaStore.Images.ImageColumns._ID + " DESC");
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return NO_ID;
    }

    private Uri resolvePickedUri(Intent resultData) {
        String path = "";
        Uri uri = resultData.getData();
        if (DocumentsContract.isDocumentUri(getApplicationContext(), uri)) {
            // Document ids here have the form "volume:relative/path", e.g. "primary:DCIM/a.jpg"
            // becomes the primary external storage directory plus "/DCIM/a.jpg".
            if (uri.getAuthority().equals("com.android.externalstorage.documents")) {
                Log.d("MainActivity", "com.android.externalstorage.documents");
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                if ((2 <= split.length)) {
                    final String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        // Non-primary volumes are rooted at Utilities.getExternalStoragePath(); if
                        // that is null or empty, path stays empty and the method returns null
                        // below.
                        String externalStoragePath = Utilities.getExternalStoragePath();
                        if (externalStoragePath != null && !externalStoragePath.isEmpty()) {
                            path = externalStoragePath + "/" + split[1];
                        }
                    }
                } else {
                    return null;
                }
            } else if (uri.getAuthority().equals("com.android.providers.downloads.documents")) {
                Log.d("MainActivity", "com.android.providers.downloads.documents");
                String id = DocumentsContract.getDocumentId(uri);
                // The downloads document id is parsed as a number and appended to the public
                // downloads URI, whose _data column holds the file path.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                String projection[] = {"_data"};
                Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            } else if (uri.getAuthority().equals("com.android.providers.media.documents")) {
                Log.d("MainActivity", "com.android.providers.media.documents");
                // Keeps only the read-grant bit from the result flags and persists that permission
                // for this URI.
                int takeFlags = resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                getContentResolver().takePersistableUriPermission(uri, takeFlags);

                final String wholeID = DocumentsContract.getDocumentId(uri);
                final String[] splits = wholeID.split(":");
                if ((2 <= splits.length)) {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    String selection = MediaStore.Images.Media._ID + "=?";
                    String[] selectionArgs = new String[]{splits[1]};

                    final Cursor cursor;
                    // Media document ids look like "image:42"; only the image case looks up a path
                    // (DATA where _ID is 42), while video and audio leave path empty, so the
                    // method returns null.
                    switch (splits[0]) {
                        case "image":
                            path = "";
                            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                            if (cursor.moveToFirst())
                                path = cursor.getString(0);
                            cursor.close();
                            break;
                        case "video":
                            break;
                        case "audio":
                            break;
                    }
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }

        // An empty path covers every branch that found nothing, including an unrecognised
        // authority.
        if ("".equals(path)) {
            return null; // not support
        }
        return Uri.fromFile(new File(path));
    }

    /**
     * Picks the first existing folder among DCIM/Camera, DCIM/100MEDIA and DCIM/100ANDRO and
     * returns a file URI named IMG_ followed by a timestamp to the second, so two captures in the
     * same second get the same name.
     */
    @SuppressLint("SimpleDateFormat")
    private Uri createCaptureUri() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File[] candidates = {
                new File(dir, "Camera/"),
                new File(dir, "100MEDIA/"),
                new File(dir, "100ANDRO/")
        };
        File capturesDir = null;
        if (dir.exists()) {
            for (File candidate : candidates) {
                if (candidate.exists()) {
                    capturesDir = candidate;
                    break;
                }
            }
        }
        // If DCIM or all three candidates are missing, it falls back to DCIM/Camera and creates it
        // along with any missing parents.
        if (capturesDir == null) {
            capturesDir = candidates[0];
            capturesDir.mkdirs();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateStr = format.format(new Date());
        return Uri.fromFile(new File(capturesDir, "IMG_" + dateStr + ".jpg"));
    }

    private String getFilePath(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return uri.getPath();
            }
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gate before trimming: images under the minimum size show an error dialog, and its OK button
     * reopens the picker instead of finishing.
     */
    private void validateAndOpenImage(Uri uri) {
        if (!isImageSizeSupported(uri)) {
            showErrorDialog(R.string.ID_SELECT_PHOTO_ERROR_IMAGE_SIZE_NOT_SUPPORTED);
            return;
        }
        openTrimmer(uri);
    }

    /**
     * Resets the "quickpic" preference, then starts TrimmeActivity with the image URI, its EXIF
     * rotation as "Orientation" and 2 as "fromWhichActivity", and finishes this activity.
     */
    private void openTrimmer(final Uri uri) {
        if (uri == null) {
            finish();
        }

        SharedPreferences.Editor editor = getSharedPreferences(TAG, Activity.MODE_PRIVATE).edit();
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "select photo for crop app : Uri: " + uri.toString());
        }
        // commit() writes synchronously, so the flag is stored before TrimmeActivity starts; case
        // 201 reads it back from the same preferences file.
        editor.putBoolean("quickpic", false);
        editor.commit();

        int degree = getExifRotation(uri);
        Intent intent = new Intent(SelectSignImageSourceActivity.this, TrimmeActivity.class);
        intent.setData(uri);
        intent.putExtra("Orientation", degree);
        intent.putExtra("fromWhichActivity", 2);
        startActivity(intent);
        finish();
    }

    /**
     * Launches the camera with EXTRA_OUTPUT set to a fresh DCIM file; the result arrives as
     * request 202.
     */
    private void startCameraCapture() {
        // Must be recorded before the camera runs, so any photo the camera app indexes itself gets
        // a larger id and can be told apart from older images.
        lastImageId = getLastImageId();
        tmpUri = createCaptureUri();

        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);

        startActivityForResult(intent, 202);
    }

    /**
     * Reads only the image header, without decoding pixels, and accepts it only if width and
     * height are each at least 320; e.g. 640x300 is rejected. A missing file also yields false.
     */
    private boolean isImageSizeSupported(Uri uri) {
        InputStream input = null;
        boolean ret = false;
        try {
            input = getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            // both sides must be at least 320 pixels
            if (options.outWidth >= 320 && options.outHeight >= 320) {
                ret = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Deletes the file behind tmpUri if it exists, then clears tmpUri so later calls do nothing.
     */
    private void deleteTmpFile() {
        if (tmpUri != null) {
            File tmpFile = new File(getFilePath(tmpUri));
            if (tmpFile.exists()) {
                tmpFile.delete();
                AppLog.logIfDebug(TAG, TAG + " delete tmp");
            }
            tmpUri = null;
        }
    }

    private void finishWithError(String msg) {
        AppLog.errorLog(TAG, msg);
        finish();
    }

    /**
     * Before KitKat it uses ACTION_PICK with type image/jpeg (request 200); from KitKat on it uses
     * ACTION_OPEN_DOCUMENT restricted to image/jpeg through EXTRA_MIME_TYPES (request 199), whose
     * results need resolvePickedUri.
     */
    public void startPickImage() {
        Intent intent = null;
        int requestCode = -1;
        if (Build.VERSION_CODES.KITKAT > Build.VERSION.SDK_INT) {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/jpeg");
            requestCode = 200;
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            String[] mimetypes = {"image/jpeg"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            requestCode = 199;
        }
        // EXTRA_LOCAL_ONLY asks the picker to offer only items already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            // If no app handles the intent, nothing is started and the activity stays open without
            // a result.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, requestCode);
            }
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "startActivity.REQUEST_CODE:" + requestCode);
            }
        } catch (ActivityNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "ActivityNotFoundException", e);
        }
    }

    /**
     * Shows a message with a single OK button; pressing it dismisses the dialog and restarts image
     * picking.
     */
    public void showErrorDialog(int msgId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SelectSignImageSourceActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setMessage(msgId);
        alertDialogBuilder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                startPickImage();
            }
        });
        // Not cancelable, so back or an outside tap can't dismiss it; OK is the only way out.
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        Utilities.setDialogFontSize(alertDialog);
    }

    /**
     * Dispatches on the request code set by startPickImage or startCameraCapture; unknown codes
     * simply finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        boolean isExistingData = false;
        if (resultData != null) {
            isExistingData = true;
        }
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, TAG + ".onActivityResult" + " resultCode: " + resultCode + " requestCode: " + requestCode + " isExistingData: " + isExistingData);
        }

        SharedPreferences sharedPrefs = getSharedPreferences(TAG, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        File tmpFile = null;
        switch (requestCode) {
            // document picker
            case 199: {
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK without data does nothing, and the activity stays open.
                    if (isExistingData) {
                        Uri uri = resolvePickedUri(resultData);
                        if (uri == null) {
                            finish();
                            return;
                        }
                        validateAndOpenImage(uri);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debugLog(TAG, "cancel selecting picture");
                    }
                    finish();
                }
                break;
            }
            // gallery pick
            case 200: {
                if (resultCode == Activity.RESULT_OK) {
                    if (isExistingData) {
                        // Legacy pick results are already content URIs that openInputStream can
                        // read, so they go straight to the size check.
                        validateAndOpenImage(resultData.getData());
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            }
            // crop image app
            case 201: {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(TAG, TAG + " from crop image app");
                }
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The cropped image is expected at temp/temp.png under the app folder; it
                        // is passed to EditImageSignActivity both as the "bitmap" extra and as the
                        // intent data.
                        tmpFile = new File(Utilities.getAppFolderPath(getApplicationContext()) + "/temp/temp.png");
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, TAG + " crop image isExisting: " + tmpFile.exists());
                            AppLog.debugLog(TAG, TAG + " crop image dir isExisting: " + tmpFile.getParentFile().exists());
                        }

                        Intent previewIntent = new Intent(SelectSignImageSourceActivity.this, EditImageSignActivity.class);
                        previewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Both branches put the same extra and data, and the flag is then reset to
                        // false for the next run.
                        boolean isQuickPic = sharedPrefs.getBoolean("quickpic", false);
                        if (isQuickPic) {
                            previewIntent.putExtra("bitmap", Uri.fromFile(tmpFile));
                            previewIntent.setData(Uri.fromFile(tmpFile));
                        } else {
                            previewIntent.putExtra("bitmap", Uri.fromFile(tmpFile));
                            previewIntent.setData(Uri.fromFile(tmpFile));
                        }
                        editor.putBoolean("quickpic", false);
                        editor.commit();
                        startActivity(previewIntent);
                    } catch (Exception e) {
                        finish();
                        File parentFolder = new File(tmpFile.getParent());
                        try {
                            if (tmpFile != null && tmpFile.exists()) {
                                tmpFile.delete();
                            }
                        } catch (Exception e1) {
                        }
                        try {
                            if (parentFolder.exists()) {
                                parentFolder.delete();
                            }
                        } catch (Exception e2) {
                        }

                    }
                }
                // Reached for every result code, so the activity ends whether or not the crop
                // succeeded.
                finish();
                break;
            }
            // camera capture
            case 202: {

                if (resultCode == Activity.RESULT_OK) {
                    // With no output file recorded and no URI returned, there is nothing to open.
                    if (tmpUri == null && (resultData == null || resultData.getData() == null)) {
                        AppLog.logIfDebug(TAG, TAG + " tmpUri is null");
                        finish();
                        return;
                    }

                    Uri uri = null;
                    // A URI returned by the camera app takes priority over the EXTRA_OUTPUT file.
                    if (resultData != null && resultData.getData() != null) {
                        uri = resultData.getData();
                        AppLog.logIfDebug(TAG, TAG + " uri-data: " + uri);
                    } else {
                        // Otherwise it looks for an image indexed after the camera was launched,
                        // i.e. with an id above lastImageId.
                        long id = queryLastImageId(lastImageId);
                        AppLog.logIfDebug(TAG, String.format(TAG + " last-id: %d, %d", lastImageId, id));
                        if (id != NO_ID) {
                            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                            // The new MediaStore entry is accepted only if its file has the same
                            // byte length as the tmpUri file. For example, lastImageId 57, new id
                            // 58, both files 2,048,000 bytes gives diff 0 and uri .../media/58;
                            // any size difference falls back to tmpUri.
                            long diff = new File(getFilePath(uri)).length() - new File(getFilePath(tmpUri)).length();
                            if (diff != 0) {
                                uri = null;
                            }
                        }
                        if (uri == null) {
                            uri = tmpUri;
                        }
                    }

                    // When the photo is only in tmpUri's file, it is added to MediaStore with its
                    // name, modification time, EXIF rotation, path and size, and uri becomes the
                    // returned content URI.
                    if (uri.equals(tmpUri)) {
                        File tmp = new File(getFilePath(tmpUri));
                        int degree = getExifRotationFromFile(tmp);
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.TITLE, tmp.getName());
                        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, tmp.getName());
                        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, tmp.lastModified());
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.ImageColumns.ORIENTATION, degree);
                        values.put(MediaStore.Images.ImageColumns.DATA, tmp.getPath());
                        values.put(MediaStore.Images.ImageColumns.SIZE, tmp.length());
                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        AppLog.logIfDebug(TAG, TAG + " insert-uri: " + uri.toString());
                        // The file is now owned by MediaStore, so clearing tmpUri keeps
                        // deleteTmpFile from removing it later.
                        tmpUri = null;
                    } else {
                        // The image came from the camera app's own entry, so the file behind
                        // tmpUri is deleted.
                        deleteTmpFile();
                    }

                    AppLog.logIfDebug(TAG, TAG + " imgUri-path: " + getFilePath(uri));
                    openTrimmer(uri);
                } else {
                    // On cancel or failure, the output file the camera may have created is removed
                    // before finishing.
                    deleteTmpFile();
                    finish();
                }
                break;
            }
            default: {
                finish();
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "SelectSignImageSourceActivity.onConfigurationChanged");
        }
        // Any configuration change while the lock flag is set releases the orientation request and
        // clears the flag.
        if (orientationLocked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (AppLog.isInfoLoggable()) {
                AppLog.infoLog(TAG, "回転抑制を解除しました。 oriUnspeciId: " + ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            orientationLocked = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "SelectSignImageSourceActivity.onCreate");
        }

        // With no extras, or a null "mode", it logs an error and finishes without starting
        // anything.
        mode = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mode = (ImageConstants.PhotoSelectAction) bundle.getSerializable("mode");
            if (mode == null) {
                finishWithError(TAG + ", mode is null");
                return;
            }

            switch (mode) {
                case selectPhoto: {
                    startPickImage();
                    break;
                }
                case takePhoto:
                    startCameraCapture();
                    break;
                default:
                    finishWithError(TAG + ", mode error: " + mode);
                    break;
            }
        } else {
            finishWithError(TAG + ", no arguments");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Restores the pending camera state, so if the process was recreated while the camera was
        // open, case 202 can still find the output file and the id baseline.
        if (bundle.containsKey("state_tmpUri")) {
            String uri = bundle.getString("state_tmpUri");
            if (uri != null)
                tmpUri = Uri.parse(uri);
        }
        lastImageId = bundle.getInt("state_lastId", NO_ID);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // tmpUri is stored only when set, so a restore leaves it null when no capture was pending.
        if (tmpUri != null)
            bundle.putString("state_tmpUri", tmpUri.toString());
        bundle.putInt("state_lastId", lastImageId);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "SelectSignImageSourceActivity.onWindowFocusChanged hasFocus: " + hasFocus);
        }
        if (hasFocus == false) {
            return;
        }

        if (orientationLocked) {
            int oriId = getIntent().getIntExtra(
                    "oriId", -1);

            // On focus gain, the lock is released only when the launching intent's "oriId" extra
            // equals reverse portrait; any other value, or a missing one (-1), leaves it in place.
            if (oriId == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (AppLog.isInfoLoggable()) {
                    AppLog.infoLog(TAG, "回転抑制を解除しました。 oriUnspeciId: " + ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                orientationLocked = false;
            }
        }
    }
}
