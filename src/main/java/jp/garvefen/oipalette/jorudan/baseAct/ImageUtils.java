/*
 * Static helpers that decode image files into small bitmaps, pixel arrays or JPEG bytes, read and
 * write EXIF orientation and size tags, measure the display and navigation bar, and map between
 * file paths and media content URIs. The thumbnail builders each read the image bounds first, pick
 * a sample size from the screen or from caller limits, then decode again and scale with a Matrix.
 * getRotatedPixels builds on createThumbnail and rotates by the "Orientation" preference. The EXIF
 * writers share one flow: JPEG sources with a readable output set have their tags copied with
 * width, length and optionally orientation replaced, and other cases fall back to saveExif. Most
 * failures are logged and turned into null, false or 0 instead of being thrown.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.FilterResult;
import jp.garvefen.oipalette.Utilities;

import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;

public class ImageUtils {
    private static final String TAG = "f";

    /**
     * Encodes into an in-memory stream at the given JPEG quality and returns a copy of the
     * collected bytes. The boolean result of compress is not checked. Closing a
     * ByteArrayOutputStream does not affect bytes already taken, so the finally block only deals
     * with the declared IOException.
     */
    private static byte[] compressToJpeg(Bitmap bitmap, int quality) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Serializing start");
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data;
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            data = byteArrayOutputStream.toByteArray();
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                AppLog.errorLogWithThrowable(TAG, "IOException", e);
            }
        }
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Serializing done");
        }
        return data;
    }

    /**
     * Integer division truncates, so 50 gives 12750 / 100 = 127 and 99 gives 252. Anything from
     * 100 up is clamped to 255. Values below 0 are not clamped: -10 gives -25.
     */
    public static final int percentToByte(int percent) {
        if (percent < 100) {
            return (percent * 255) / 100;
        }
        return 255;
    }

    /**
     * 50 gives 0.5f and 150 gives 1.5f, since the value is not clamped.
     */
    public static final float percentToFraction(int percent) {
        return percent / 100.0f;
    }

    /**
     * The three tags are set by their ExifInterface names and overwrite any existing values, and
     * saveAttributes rewrites the file in place. A file that cannot be opened or written is logged
     * and gives false.
     */
    public static boolean saveExif(String filePath, int orientation, int width, int height) {
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            exifInterface.setAttribute("ImageWidth", String.valueOf(width));
            exifInterface.setAttribute("ImageLength", String.valueOf(height));
            exifInterface.setAttribute("Orientation", String.valueOf(orientation));
            exifInterface.saveAttributes();
            return true;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "Error:Save Exif filePath: " + filePath, e);
            return false;
        }
    }

    /**
     * Builds a square thumbnail in two decode passes. The first pass reads only the bounds, the
     * second decodes at a sample size derived from a 160-pixel box fitted to the screen, and the
     * result is center-cropped and scaled. Returns null if the file is missing, unreadable or not
     * a decodable image.
     */
    public static Bitmap createThumbnail(String filePath, Activity activity, SharedPreferences sharedPreferences) {
        try {
            FileInputStream boundsStream = new FileInputStream(new File(filePath));
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated. This pass consumes the stream, so a new one is opened for the real
            // decode.
            BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            boundsStream.close();
            Point displaySize = getDisplaySize(activity);
            int displayWidth = displaySize.x;
            // The two steps fit the screen size into a 160-pixel box and keep its aspect ratio.
            // For 1080x1920, the width step gives 160x284 and the height step then gives 90x160.
            if (displayWidth > 160) {
                displaySize.y = (int) (displaySize.y * (160.0f / displayWidth));
                displaySize.x = 160;
            }
            int displayHeight = displaySize.y;
            if (displayHeight > 160) {
                displaySize.x = (int) (displaySize.x * (160.0f / displayHeight));
                displaySize.y = 160;
            }
            // Adding 1 after integer division rounds the ratio up and keeps each value at least 1.
            // For a 4000x3000 image against 90x160 the ratios are 44+1 = 45 and 18+1 = 19. The
            // larger one, 45, is used so both sides fit, and the decoder may round it down to a
            // power of two.
            int scaleWidth = (boundsOptions.outWidth / displaySize.x) + 1;
            int scaleHeight = (boundsOptions.outHeight / displaySize.y) + 1;
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "scale width:" + scaleWidth + " height:" + scaleHeight);
            }
            int sampleSize = Math.max(scaleWidth, scaleHeight);
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inPurgeable = true;
            // RGB_565 uses two bytes per pixel instead of four for ARGB_8888 and drops any alpha
            // channel.
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inJustDecodeBounds = false;
            FileInputStream imageStream = new FileInputStream(new File(filePath));
            Bitmap decoded = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
            imageStream.close();
            System.gc();
            if (decoded == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            // If the thumbnailWidth preference is missing, it reads as 0, the scale becomes 0 and
            // is then replaced by 1, so the sampled bitmap keeps its size. Taking the larger ratio
            // makes the shorter side reach thumbnailWidth: for 120x90 and 180 it is max(1.5, 2.0)
            // = 2.0.
            float thumbnailWidth = sharedPreferences.getFloat("thumbnailWidth", 0.0f);
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            float scale = Math.max(thumbnailWidth / width, thumbnailWidth / height);
            if (scale <= 0.0f) {
                scale = 1.0f;
            }
            // The square's side is the shorter edge, offset by half the difference. For 120x90 the
            // crop starts at x = 15 and is 90x90, and the scale of 2.0 turns it into 180x180 with
            // filtering on.
            matrix.postScale(scale, scale);
            // Crop a centered square from the decoded image
            Bitmap thumbnail = height > width ? Bitmap.createBitmap(decoded, 0, (height - width) / 2, width, width, matrix, true) : Bitmap.createBitmap(decoded, (width - height) / 2, 0, height, height, matrix, true);
            System.gc();
            return thumbnail;
        } catch (FileNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "FileNotFoundException", e);
            return null;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "IOException", e);
            return null;
        }
    }

    /**
     * Returns JPEG bytes at quality 80 for an image fitted inside maxWidth x maxHeight, or null on
     * any failure. A zero limit throws ArithmeticException at the sample-size step, which the
     * generic Exception clause catches, so the result is null.
     */
    public static byte[] createThumbnailData(File file, int maxWidth, int maxHeight) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "createThumbnailData");
        }
        FileInputStream fileInputStream = null;
        Bitmap bitmap = null;
        try {
            fileInputStream = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            // Unlike the screen-based builders, there is no +1 here, so an image smaller than the
            // limits gives 0, which the decoder treats as 1. A 4000x3000 file against 640x480
            // gives max(6, 6) = 6.
            int sampleSize = Math.max(outWidth / maxWidth, outHeight / maxHeight);
            if (sampleSize != 0 || sampleSize != 1) {
                options.inSampleSize = sampleSize;
            }
            options.inJustDecodeBounds = false;
            // The same options object is reused with inJustDecodeBounds cleared. This second
            // stream stays open until the finally block closes it.
            fileInputStream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
            if (bitmap == null) {
                return null;
            }
            // Taking the smaller ratio fits both sides inside the box. The 6-sampled 666x500
            // bitmap against 640x480 gives min(0.961, 0.96) = 0.96, so about 639x480.
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            // Only shrink, never enlarge
            if (scale <= 1.0f) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // Filtering is off for this resize, unlike the thumbnail builders.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
        } catch (FileNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "FileNotFoundException", e);
        } catch (Exception e) {
            AppLog.errorLogWithThrowable(TAG, "Exception", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    AppLog.errorLogWithThrowable(TAG, "IOException", e);
                }
            }
        }
        // Encoding runs after the streams are closed. If an exception was caught after a
        // successful decode, bitmap still holds the last good result and is encoded anyway.
        if (bitmap != null) {
            byte[] jpegData = compressToJpeg(bitmap, 80);
            if (jpegData != null) {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(TAG, "thumbnail return");
                }
                return jpegData;
            }
        }
        return null;
    }

    /**
     * Same two-pass decode and sampling as createThumbnail, but the whole image is scaled without
     * a square crop. A 120x90 decode with thumbnailWidth 180 keeps its shape and becomes 240x180.
     * Returns null in the same failure cases.
     */
    public static Bitmap createScaledThumbnail(String filePath, Activity activity, SharedPreferences sharedPreferences) {
        try {
            FileInputStream boundsStream = new FileInputStream(new File(filePath));
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            boundsStream.close();
            Point displaySize = getDisplaySize(activity);
            int displayWidth = displaySize.x;
            if (displayWidth > 160) {
                displaySize.y = (int) (displaySize.y * (160.0f / displayWidth));
                displaySize.x = 160;
            }
            int displayHeight = displaySize.y;
            if (displayHeight > 160) {
                displaySize.x = (int) (displaySize.x * (160.0f / displayHeight));
                displaySize.y = 160;
            }
            int scaleWidth = (boundsOptions.outWidth / displaySize.x) + 1;
            int scaleHeight = (boundsOptions.outHeight / displaySize.y) + 1;
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "scale width:" + scaleWidth + " height:" + scaleHeight);
            }
            int sampleSize = Math.max(scaleWidth, scaleHeight);
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inPurgeable = true;
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inJustDecodeBounds = false;
            FileInputStream imageStream = new FileInputStream(new File(filePath));
            Bitmap decoded = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
            imageStream.close();
            System.gc();
            if (decoded == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            float thumbnailWidth = sharedPreferences.getFloat("thumbnailWidth", 0.0f);
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            float scale = Math.max(thumbnailWidth / width, thumbnailWidth / height);
            if (scale <= 0.0f) {
                scale = 1.0f;
            }
            matrix.postScale(scale, scale);
            Bitmap thumbnail = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
            System.gc();
            return thumbnail;
        } catch (FileNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "FileNotFoundException", e);
            return null;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "IOException", e);
            return null;
        }
    }

    /**
     * Maps the EXIF orientation to clockwise degrees. Only the ROTATE_90, ROTATE_180 and
     * ROTATE_270 constants give a non-zero value. A missing tag and the flipped or transposed
     * orientations all give 0. A file that cannot be read is logged and also gives 0.
     */
    public static int getExifRotation(String filePath) {
        try {
            int orientation = new ExifInterface(filePath).getAttributeInt("Orientation", 0);
            int degree = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "degree:" + degree);
            }
            return degree;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "Error:Save Exif", e);
            return 0;
        }
    }

    /**
     * Fills a new DisplayMetrics from the default display of this activity's window manager.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Portrait uses the bar height. In landscape, large screens still read a height, while smaller
     * ones read navigation_bar_width. Returns 0 when there is no bar or the resource is not found.
     */
    public static int getNavigationBarSize(Activity activity, int orientation) {
        int identifier;
        if (hasNavigationBar(activity)) {
            Resources resources = activity.getResources();
            if (isLargeScreen(activity)) {
                identifier = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            } else {
                identifier = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }
            // getIdentifier returns 0 when the named dimen is absent on the device, so the size
            // lookup is skipped and 0 is returned.
            if (identifier > 0) {
                return activity.getResources().getDimensionPixelSize(identifier);
            }
        }
        return 0;
    }

    /**
     * Only delegates to FilterResult.getFilePath. saveExifForUri uses it to turn its URI into the
     * source path.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        return FilterResult.getFilePath(context, uri);
    }

    /**
     * Only URIs starting with "content" are queried for the single given column. Any other URI
     * returns its path. Returns null when the query gives no cursor or no row.
     */
    public static String getColumnValue(Context context, Uri uri, String column) {
        String path = null;
        if (uri.toString().startsWith("content")) {
            // The projection holds only the requested column, so index 0 reads it, and only the
            // first row is used. The cursor is closed only when one was returned.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        } else {
            // Non-content URIs, such as file URIs, return their decoded path part without any
            // lookup.
            path = uri.getPath();
        }
        System.gc();
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "get path : " + path);
        }
        return path;
    }

    /**
     * outSize is an output parameter that receives the size after rotation. The returned array
     * holds width*height ARGB ints, row by row. The file must decode, since a null thumbnail is
     * dereferenced.
     */
    public static int[] getRotatedPixels(String filePath, Activity activity, SharedPreferences sharedPreferences, Point outSize) {
        // The rotation is the "Orientation" int preference in degrees, default 0. A 160x120
        // thumbnail rotated by 90 becomes 120x160, so outSize is (120, 160) and the array has
        // 19200 entries. The pixel at (x, y) is found at pixels[y * width + x].
        Bitmap thumbnail = createThumbnail(filePath, activity, sharedPreferences);
        Matrix matrix = new Matrix();
        matrix.postRotate(sharedPreferences.getInt("Orientation", 0));
        // Filtering is off, so right-angle rotations copy pixels without blending.
        Bitmap rotated = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, false);
        int width = rotated.getWidth();
        int height = rotated.getHeight();
        outSize.x = width;
        outSize.y = height;
        int[] pixels = new int[width * height];
        rotated.getPixels(pixels, 0, width, 0, 0, width, height);
        rotated.isRecycled();
        return pixels;
    }

    /**
     * The size comes from Display.getSize, which gives the area available to the app, so it can be
     * smaller than the physical screen. If the method is absent, the older getWidth and getHeight
     * are used. Any other reflection failure is logged and leaves the point at (0, 0). Both the
     * finally block and the later line log the final values.
     */
    public static Point getDisplaySize(Activity activity) {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        try {
            // Display.getSize is looked up by reflection; without it the older getWidth/getHeight are used
            Display.class.getMethod("getSize", Class.forName("android.graphics.Point")).invoke(defaultDisplay, point);
        } catch (NoSuchMethodException e) {
            point.x = defaultDisplay.getWidth();
            point.y = defaultDisplay.getHeight();
        } catch (ClassNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "ClassNotFoundException", e);
        } catch (IllegalArgumentException e) {
            AppLog.errorLogWithThrowable(TAG, "IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
            AppLog.errorLogWithThrowable(TAG, "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            AppLog.errorLogWithThrowable(TAG, "InvocationTargetException", e);
        } finally {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "overrideGetSize:(width,height) = (" + point.x + "," + point.y + ")");
            }
        }
        AppLog.logIfDebug(TAG, "getSize:" + point.x + "/" + point.y);
        return point;
    }

    /**
     * Returns the text after the last dot, and returns the whole name when there is no dot. For
     * example, "a.JPG" gives "JPG", "photo." gives "", "jpg" gives "jpg", and "dir.d/file" gives
     * "d/file".
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dotIndex = fileName.lastIndexOf(".");
        return dotIndex != -1 ? fileName.substring(dotIndex + 1).toString() : fileName;
    }

    /**
     * The match ignores case, so "IMG.JPG" and "x.jpeg" match but "x.jpe" does not. Null gives
     * false. A bare name "jpg" matches, because getFileExtension returns a name without a dot
     * unchanged.
     */
    public static boolean isJpegFile(String fileName) {
        String fileExtension = getFileExtension(fileName);
        if (fileExtension == null) {
            return false;
        }
        for (String jpegExtension : new String[]{"jpeg", "jpg"}) {
            if (jpegExtension.equalsIgnoreCase(fileExtension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On API 17 and up, this compares the usable height with the real height, so it detects a bar
     * only when the bar takes height. A bar that takes width instead leaves the heights equal and
     * gives false. On older versions, a bar is assumed when the device reports neither a permanent
     * menu key nor a back key.
     */
    public static boolean hasNavigationBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            defaultDisplay.getSize(size);
            defaultDisplay.getRealSize(realSize);
            return realSize.y != size.y;
        }
        boolean hasPermanentMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return (hasPermanentMenuKey || hasBackKey) ? false : true;
    }

    /**
     * The size bits are masked out of screenLayout, and the LARGE and XLARGE constants are above
     * SMALL and NORMAL. An UNDEFINED size (0) gives false.
     */
    public static boolean isLargeScreen(Context context) {
        // Large or xlarge.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Uri toMediaUri(String path, Context context) {
        if (path.startsWith("content://")) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, path);
            }
            return Uri.parse(path);
        }
        String localPath = getLocalPath(path);
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{localPath}, null);
        if (cursor == null) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, path + ":not add gallery");
            }
            return Uri.fromFile(new File(path));
        }
        if (cursor.moveToFirst()) {
            String mediaUri = "content://media/external/images/media/" + cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            return Uri.parse(mediaUri);
        }
        cursor.close();
        return Uri.fromFile(new File(path));
    }

    private static String getLocalPath(String path) {
        String[] parts = path.split("://", 1);
        if (parts != null) {
            return path.split(path, 1)[parts.length - 1].toString();
        }
        return path;
    }

    /**
     * Resolves the URI to a source path with getFilePathFromUri. It then hands over to
     * saveExifToFile, which writes to targetPath, not to the URI's own file.
     */
    public static boolean saveExifForUri(Context context, Uri uri, String targetPath, int orientation, int width, int height) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "EditUtilities.saveExif degree: " + orientation);
        }
        return saveExifToFile(context, getFilePathFromUri(context, uri), targetPath, orientation, width, height);
    }

    /**
     * For a JPEG whose EXIF can be read, the EXIF of sourcePath is copied to targetPath, overriding
     * width and length. Orientation is overridden only when it is 0 or more. Targets under the
     * app's files directory are copied file to file, and others go through FilterResult. Non-JPEG
     * sources, or unreadable EXIF, fall back to writing the three tags into targetPath directly. An
     * exception returns false without that fallback.
     */
    public static boolean saveExifToFile(Context context, String sourcePath, String targetPath, int orientation, int width, int height) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "EditUtilities.saveExif degree: " + orientation);
        }
        if (isJpegFile(sourcePath)) {
            try {
                // The whole source file is read into memory here. The output set is used only as a
                // test, and when it is null the code drops to the direct-write fallback below.
                if (Utilities.getSanselanOutputSet(Files.readAllBytes(new File(sourcePath).toPath())) != null) {
                    // Each changed tag name is placed in the exclude list, and the same tag is
                    // given a new value in the change map. The two collections therefore always
                    // name the same tags.
                    List<String> excludeTagNames = new ArrayList<>();
                    TagInfo widthTag = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH;
                    excludeTagNames.add(widthTag.name);
                    TagInfo lengthTag = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH;
                    excludeTagNames.add(lengthTag.name);
                    Map<TagInfo, Number> changeValues = new HashMap<>();
                    changeValues.put(widthTag, width);
                    changeValues.put(lengthTag, height);
                    // A negative orientation, such as -1, leaves the orientation tag out of both
                    // collections. Only width and length are then replaced.
                    if (orientation >= 0) {
                        TagInfo orientationTag = ExifTagConstants.EXIF_TAG_ORIENTATION;
                        excludeTagNames.add(orientationTag.name);
                        changeValues.put(orientationTag, orientation);
                    }
                    // The choice is a plain string-prefix test against the absolute path of the
                    // app's files directory. Only the second route receives FilterResult objects
                    // built from the two paths. Both routes pass false and true as the last two
                    // flags.
                    return targetPath.startsWith(context.getFilesDir().getAbsolutePath()) ? Utilities.copyExif(new File(sourcePath), new File(targetPath), excludeTagNames, changeValues, false, true) : Utilities.copyExifBetween(context, new FilterResult(context, sourcePath), new FilterResult(context, targetPath), excludeTagNames, changeValues, false, true);
                }
            } catch (Exception e) {
                AppLog.errorLogWithThrowable(TAG, "Exception", e);
                return false;
            }
        }
        // Reached for non-JPEG names, and for JPEGs whose output set is null. The three tags are
        // written straight into targetPath.
        return saveExif(targetPath, orientation, width, height);
    }

    /**
     * Follows the same flow as saveExifToFile, but works on FilterResult objects and always copies
     * through copyExifBetween. It passes deleteGps through as the first flag. The JPEG check uses
     * the source file's absolute path, and the fallback writes to the target file's path.
     */
    public static boolean saveExifBetween(Context context, FilterResult source, FilterResult target, int orientation, boolean deleteGps, int width, int height) {
        StringBuilder sb = new StringBuilder();
        sb.append(TAG);
        sb.append(".saveExif isDeleteGps=");
        sb.append(deleteGps);
        sb.append(" width=");
        sb.append(width);
        sb.append(" height=");
        sb.append(height);
        AppLog.logIfDebug(TAG, sb.toString());
        if (isJpegFile(source.getFile().getAbsolutePath())) {
            AppLog.logIfDebug(TAG, TAG + ".saveExif isJpeg=true");
            try {
                if (Utilities.getSanselanOutputSet(context, source) != null) {
                    AppLog.logIfDebug(TAG, TAG + ".saveExif getSanselanOutputSet != null");
                    List<String> excludeTagNames = new ArrayList<>();
                    TagInfo widthTag = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH;
                    excludeTagNames.add(widthTag.name);
                    TagInfo lengthTag = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH;
                    excludeTagNames.add(lengthTag.name);
                    Map<TagInfo, Number> changeValues = new HashMap<>();
                    changeValues.put(widthTag, width);
                    changeValues.put(lengthTag, height);
                    if (orientation >= 0) {
                        TagInfo orientationTag = ExifTagConstants.EXIF_TAG_ORIENTATION;
                        excludeTagNames.add(orientationTag.name);
                        changeValues.put(orientationTag, orientation);
                    }
                    boolean copied = Utilities.copyExifBetween(context, source, target, excludeTagNames, changeValues, deleteGps, true);
                    AppLog.logIfDebug(TAG, TAG + ".saveExif copyExif=" + copied);
                    return copied;
                }
            } catch (Exception e) {
                // An exception during reading or copying prints the stack trace and returns false.
                // The direct-write fallback is not attempted.
                e.printStackTrace();
                AppLog.logIfDebug(TAG, TAG + ".saveExif Exception");
                return false;
            }
        }
        boolean saved = saveExif(target.getFile().getAbsolutePath(), orientation, width, height);
        AppLog.logIfDebug(TAG, TAG + ".saveExif copyExif Exif情報生成 =" + saved);
        return saved;
    }

    /**
     * Logs the DateTime tag and six GPS tags of a JPEG under the tag "ExifReading...", with
     * missing values shown as "null". Non-JPEG names return at once. A read failure is swallowed
     * without logging.
     */
    public static void logExifTags(String filePath) {
        if (!isJpegFile(filePath)) {
            return;
        }
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            String dateTime = exifInterface.getAttribute("DateTime");
            String latitude = exifInterface.getAttribute("GPSLatitude");
            String longitude = exifInterface.getAttribute("GPSLongitude");
            String latitudeRef = exifInterface.getAttribute("GPSLatitudeRef");
            String longitudeRef = exifInterface.getAttribute("GPSLongitudeRef");
            String gpsDateStamp = exifInterface.getAttribute("GPSDateStamp");
            String gpsTimeStamp = exifInterface.getAttribute("GPSTimeStamp");
            if (latitude == null) {
                latitude = "null";
            }
            if (longitude == null) {
                longitude = "null";
            }
            if (latitudeRef == null) {
                latitudeRef = "null";
            }
            if (longitudeRef == null) {
                longitudeRef = "null";
            }
            if (gpsDateStamp == null) {
                gpsDateStamp = "null";
            }
            if (gpsTimeStamp == null) {
                gpsTimeStamp = "null";
            }
            AppLog.logIfDebug("ExifReading...", "TAG_DATETIME = " + (dateTime == null ? "null" : dateTime));
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_LATITUDE = " + latitude);
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_LONGITUDE = " + longitude);
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_LATITUDE_REF = " + latitudeRef);
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_LONGITUDE_REF = " + longitudeRef);
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_DATESTAMP = " + gpsDateStamp);
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_TIMESTAMP = " + gpsTimeStamp);
        } catch (IOException e) {
        }
    }
}
