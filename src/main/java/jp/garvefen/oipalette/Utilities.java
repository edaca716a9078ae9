/*
 * Static helpers for dialog text sizing, MediaStore registration with GPS and orientation taken
 * from Exif, file checks, Exif copying between two JPEGs through Sanselan, locating a removable SD
 * card root, numbering output files, and lookups for free space, URIs and the auto-rotate setting.
 * The two Exif copy methods read the source's metadata with getSanselanOutputSet and merge it
 * directory by directory through findOrCreateDirectory. They then rewrite the destination
 * losslessly via a temporary file and put the result in place of the destination. The SD card
 * search runs getExternalStoragePath, then resolveExternalStorage, then readVoldMountPoint or
 * guessExternalStorageDir, and screens candidates with isMountedPath and free-space comparisons.
 */
package jp.garvefen.oipalette;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.JpegImageData;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;

/**
 * 共通処理クラス
 * 
 */
public class Utilities {
    /**
     * Log tag passed to every AppLog call in this class; the copy methods also build their own
     * display prefix from it.
     */
    private static final String TAG = "g";

    /** 外部ストレージデバイスの標準的な検索パス配列 */
    private static final String[] externalSdPaths = { "/external_sd", "/ext_sd", "/ext_card", "/extStorages/SdCard" };

    /** 外部ストレージのフルパス */
    private static String cachedPath = null;

    /** ファイル名比較のコンパレータ */
    private static final Comparator<File> fileNameComparator = new Comparator<File>() {
        // A null first argument sorts before anything, a null second argument after; otherwise
        // files order by plain name string comparison, ignoring their directories.
        public int compare(File f1, File f2) {
            if (f1 == null) {

                return -1;
            } else if (f2 == null) {

                return 1;
            } else {

                return f1.getName().compareTo(f2.getName());
            }
        }
    };

    /**
     * ダイアログを共通的なフォントサイズに設定
     * 
     * @param dialog 変更するダイアログ
     */
    public static void setDialogFontSize(Dialog dialog) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.setDialogFontSize");
        }

        // The do/while(false) block works as a breakable section: only a null or hidden dialog
        // breaks out to the info log below, while the old-API case and the success path both
        // return early without logging.
        do {
            if ((dialog == null) || !dialog.isShowing()) {
                break;
            }
            // On devices below Jelly Bean the method returns quietly and leaves every text size as
            // it is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return;
            }

            // One fixed size in density-independent pixels is applied to the message, the three
            // standard buttons and the title, so they scale with screen density but not with the
            // user's font scale.
            final float FONT_SIZE = 18.0F;
            TextView text = (TextView) dialog.findViewById(android.R.id.message);
            if (text != null) {

                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE);
            }

            // ボタンなどの関する設定
            Button button1 = (Button) dialog.findViewById(android.R.id.button1);
            if (button1 != null) {

                button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE);
            }
            Button button2 = (Button) dialog.findViewById(android.R.id.button2);
            if (button2 != null) {

                button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE);
            }
            Button button3 = (Button) dialog.findViewById(android.R.id.button3);
            if (button3 != null) {

                button3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE);
            }

            // タイトル
            int alertTitle = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
            // The alert title has no public id constant, so it is found by its resource name in
            // the android package; any view that is missing is left alone.
            TextView title = (TextView) dialog.findViewById(alertTitle);
            if (title != null) {

                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE);
            }

            return;
        } while (false);

        // Reached only through the break above, that is, when the dialog is null or not yet shown,
        // so callers must invoke this after show().
        if (AppLog.isInfoLoggable()) {
            AppLog.infoLog(TAG, "dialog is not shown");
        }
    }

    /**
     * パス文字列分割 <br>
     * 
     * @param path
     * @return 分割したパス情報
     */
    private static String[] splitPath(String path) {

        // Returns null for a null path instead of throwing; parseGeoCoordinate uses it to split
        // each "numerator/denominator" piece of a rational.
        String[] result = null;
        if (null != path) {

            result = path.split("/");
        }
        return result;
    }

    /**
     * MediaStoreに直接登録
     * 
     * @param context Context
     * @param file ファイル
     * @param mimeType MIMEタイプ
     */
    public static void addToGallery(Context context, File file, String mimeType) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.addGallery mimeType: " + mimeType);
        }
        try {
            // The row is built by hand from the file itself, so the MIME type must be supplied by
            // the caller and the stored path is exactly file.getPath().
            ContentValues contentValues = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            contentValues.put(Images.Media.MIME_TYPE, mimeType);
            // MediaStore keeps modification times in seconds, hence the division of the
            // millisecond clock by 1000.
            contentValues.put(Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            contentValues.put(Images.Media.SIZE, file.length());
            contentValues.put(Images.Media.TITLE, file.getName());
            contentValues.put(Images.Media.DISPLAY_NAME, file.getName());
            contentValues.put(Images.Media.DATA, file.getPath());

            // 回転、GPS情報の付与
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            // ExifInterface gives coordinates as rational strings such as "35/1,40/1,30/1" and the
            // hemisphere as a letter reference, which are converted below.
            String geoLat = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String geoLong = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String nameLat = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String nameLong = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

            // All four GPS values must be present; latitude and longitude are written only when
            // both convert, so a row never gets just one coordinate.
            if ((null != geoLat) && (null != nameLat) && (null != geoLong) && (null != nameLong)) {

                String geoLocationLat = parseGeoCoordinate(geoLat);
                if (null != geoLocationLat) {

                    String geoLocationLong = parseGeoCoordinate(geoLong);
                    if (null != geoLocationLong) {

                        // Exif stores unsigned magnitudes, so a south latitude or west longitude
                        // is made negative by prefixing a minus sign, e.g. "35.675" with ref "S"
                        // becomes "-35.675".
                        if (nameLat.startsWith("S")) {

                            geoLocationLat = "-" + geoLocationLat;
                        }
                        if (nameLong.startsWith("W")) {

                            geoLocationLong = "-" + geoLocationLong;
                        }
                        contentValues.put(Video.Media.LONGITUDE, geoLocationLong);
                        contentValues.put(Video.Media.LATITUDE, geoLocationLat);
                    }
                }
            }
            // Only the three pure rotation tags map to degrees; a missing tag (default 0), normal
            // orientation and the mirrored variants all store 0.
            int orientationtag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            int orientation = 0;
            if (ExifInterface.ORIENTATION_ROTATE_90 == orientationtag) {

                orientation = 90;
            } else if (ExifInterface.ORIENTATION_ROTATE_180 == orientationtag) {

                orientation = 180;
            } else if (ExifInterface.ORIENTATION_ROTATE_270 == orientationtag) {

                orientation = 270;
            }
            contentValues.put(Images.ImageColumns.ORIENTATION, orientation);

            // The returned Uri is not kept and no scan is started; the row alone makes the file
            // visible to gallery queries.
            resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } catch (Exception exception) {
            // Any failure, including an unreadable Exif block, is logged and swallowed, so the
            // caller cannot tell whether the row was inserted.
            AppLog.errorLogWithThrowable(TAG, "addGallery throw errors", exception);
        }
    }

    /**
     * ファイルが有効かをチェックします。<br>
     * 以下をチェックします。<br>
     * ・nullチェック<br>
     * ・存在有無<br>
     * ・ディレクトリか否か<br>
     * ・読み込み権限<br>
     * ・ファイルサイズが0か否か<br>
     * 
     * @param file チェックファイルオブジェクト。
     * @return true-有効。false-無効。
     */
    public static boolean isValidFile(File file) {

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.checkFile");
        }

        // The checks run in a fixed order and the first one that fails breaks out, leaving ret
        // false; only a file passing all of them sets ret to true.
        boolean ret = false;

        do {
            if (null == file) {
                AppLog.infoLog(TAG, "file is null");
                break;
            }

            try {
                // Existence, being a regular file, readability and a positive length are checked
                // in that order; a directory fails at the isFile step.
                if (file.exists() == false) {
                    AppLog.debugLog(TAG, "ファイルが存在しません。 file: " + file);
                    break;
                }

                if (file.isFile() == false) {
                    AppLog.debugLog(TAG, "ファイルではありません。 file: " + file);
                    break;
                }

                if (file.canRead() == false) {
                    AppLog.debugLog(TAG, "ファイルに読み込み権限がありません。 file: " + file);
                    break;
                }

                long fileSize = file.length();
                // A zero-length file counts as invalid, so a file still being written that has no
                // bytes yet is rejected.
                if (fileSize <= 0) {
                    AppLog.debugLog(TAG, "ファイルサイズが0です。 size: " + fileSize);
                    break;
                }
            } catch (Exception e) {

                // Exceptions from the File queries, such as a SecurityException, are logged and
                // treated as an invalid file rather than passed on.
                AppLog.errorLogWithThrowable(TAG, "エラーが起こりました。 file :" + file, e);
                break;
            }

            ret = true;
        } while (false);

        return ret;
    }

    /**
     * ファイルが有効かをチェックします。<br>
     * 以下をチェックします。<br>
     * ・nullチェック<br>
     * ・存在有無<br>
     * ・ディレクトリか否か<br>
     * ・読み込み権限<br>
     * ・ファイルサイズが0か否か<br>
     * 
     * @param filePath ファイルパス
     * @return true-有効。false-無効。
     */
    public static boolean isValidFilePath(String filePath) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.checkFile filePath: " + filePath);
        }
        // A null path is rejected here because new File(null) would throw; every other string,
        // including an empty one, is left to isValidFile.
        if (null == filePath) {
            AppLog.infoLog(TAG, "filePath is null");

            return false;
        }
        File file = new File(filePath);

        return isValidFile(file);
    }

    /**
     * ある程度の条件を参照したExifの置き換え
     * 
     * @param isDeleteGps GPS情報削除有無
     * @param fsrSrc ソース側
     * @param fsrDest 付与先
     * @return 成否
     */
    public static boolean copyExifBetween(Context context, FilterResult fsrSrc, FilterResult fsrDest, List<String> excludeTagNames, Map<TagInfo, Number> changeValues,
            boolean isDeleteGps, boolean isChangeThumbnail) {

        // FilterResult variant of copyExif: the same merge rules, but files are read and written
        // through FilterResult streams and the temporary file lives in the app cache directory.
        // Returns true also when there is nothing to copy, false on any parse, read or write
        // failure.
        String dispTag = TAG + ".copyExif";
        AppLog.logIfDebug(TAG, dispTag + " isDeleteGps=" + isDeleteGps);
        AppLog.logIfDebug(TAG, dispTag + " srcFile=" + fsrSrc.getFile().getAbsolutePath());
        AppLog.logIfDebug(TAG, dispTag + " destFile=" + fsrDest.getFile().getAbsolutePath());
        boolean srcExist = fsrSrc.exists();
        AppLog.logIfDebug(TAG, dispTag + " srcFile.exists=" + srcExist);
        boolean destExist = fsrDest.exists();
        AppLog.logIfDebug(TAG, dispTag + " destFile.exists=" + destExist);

        // Only existence is checked here, unlike copyExif, which also requires readable non-empty
        // files.
        if ((!srcExist) || (!destExist)) {
            AppLog.infoLog(TAG, "srcFile or destFile is null");
            return false;
        }
        TiffOutputSet destSet = null;
        TiffOutputSet srcSet = null;

        try {
            // A source without Exif yields an empty output set, which then has no directories and
            // ends the method early with true.
            srcSet = getSanselanOutputSet(context, fsrSrc);
            if (null == srcSet) {

                srcSet = new TiffOutputSet();
            }

            destSet = getSanselanOutputSet(context, fsrSrc);
            if (null == destSet) {

                destSet = new TiffOutputSet();
            }
            // Ensures the destination set has an Exif sub-directory even when it started empty.
            destSet.getOrCreateExifDirectory();

            // ここからタグなどの構築処理
            List<TiffOutputDirectory> srcOuts = srcSet.getDirectories();
            // With no source directories the method reports success without touching the
            // destination file.
            if ((null == srcOuts) || srcOuts.isEmpty()) {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(TAG, "コピーするディレクトリがありませんでした。");
                }
                return true;
            }
            // 保存すべきタグ名をコピー、/他は除外
            for (TiffOutputDirectory srcOut : srcOuts) {
                // Each source directory is merged into the destination directory of the same type,
                // created on demand, so root, Exif, GPS and interoperability fields stay in their
                // own directories.
                final TiffOutputDirectory destOut = findOrCreateDirectory(destSet, srcOut);
                if (destOut == null) {
                    continue;
                }

                final List<TiffOutputField> fields = srcOut.getFields();
                if ((null == fields) || fields.isEmpty()) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debugLog(TAG, "コピーするフィールドがありませんでした。");
                    }
                    continue;
                }

                // ソースを全て処理して行く、あるタグは変換、あるタグはスキップといった形で出来るようリストを取得する
                for (TiffOutputField srcField : fields) {
                    // Fields are handled one by one in source order; a later field with the same
                    // tag replaces an earlier one because each add is preceded by a remove.
                    final TagInfo srcTag = srcField.tagInfo;
                    // Excluded tag names are dropped from the destination, and only such excluded
                    // tags can receive a replacement value from changeValues; a changeValues entry
                    // whose tag is not in the exclude list has no effect.
                    if (null != excludeTagNames && excludeTagNames.contains(srcTag.name)) {
                        destOut.removeField(srcTag);// 不要データを先に全て除外しておく
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "対象外タグ名なのでスキップします。 srcTag: " + srcTag);
                        }

                        if (null != changeValues) {// タグの値を変更する
                            for (Map.Entry<TagInfo, Number> entry : changeValues.entrySet()) {
                                final TagInfo changeTag = entry.getKey();
                                final Number changeValue = entry.getValue();
                                // Tags are matched by numeric id, not by TagInfo identity, and the
                                // first matching map entry wins; the new field is encoded in the
                                // source's byte order.
                                if (srcTag.tag == changeTag.tag) {// タグ値が同じかをチェック

                                    TiffOutputField outputField = TiffOutputField.create(changeTag, srcSet.byteOrder, changeValue);
                                    destOut.add(outputField);
                                    if (AppLog.isDebugLoggable()) {
                                        AppLog.debugLog(TAG, "outputField.tagInfo: " + outputField.tagInfo);
                                    }
                                    break;
                                }
                            }
                        }

                    } else {
                        // Sanselan uses a negative id for tags it cannot identify; those fields
                        // are skipped rather than copied.
                        if (srcTag.tag < 0) {
                            AppLog.infoLog(TAG, "Exifタグ情報が不明なのでスキップします。 srcTag: " + srcTag);
                            continue;
                        }

                        // Removing before adding keeps one field per tag, because the destination
                        // directory may already hold the same tag.
                        destOut.removeField(srcTag);
                        destOut.add(srcField);
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "srcTag: " + srcTag);
                        }
                    }
                }
            }

            // GPS removal runs after the merge, so it also clears GPS fields just copied from the
            // source.
            if (isDeleteGps) {// GPS消す
                TiffOutputDirectory gpsDir = destSet.getGPSDirectory();
                if (null != gpsDir) {
                    for (TagInfo tagInfo : GPSTagConstants.ALL_GPS_TAGS) {
                        // Every known GPS tag is removed except the version id, leaving a GPS
                        // directory that still carries its version.
                        if (!tagInfo.equals(GPSTagConstants.GPS_TAG_GPS_VERSION_ID)) {
                            gpsDir.removeField(tagInfo);
                            if (AppLog.isDebugLoggable()) {
                                AppLog.debugLog(TAG, "remove gpsTag: " + tagInfo);
                            }
                        }
                    }
                }
            }
            boolean isReplaceThumbnail = false;
            // For each source directory that holds an embedded JPEG thumbnail, the thumbnail is
            // regenerated from the destination image, so it matches the edited picture instead of
            // the original.
            if (isChangeThumbnail) {
                // サムネイル取得
                List<TiffOutputDirectory> destOuts = destSet.getDirectories();
                if ((null == destOuts) || destOuts.isEmpty()) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debugLog(TAG, "コピーするディレクトリがありませんでした。");
                    }
                    return true;
                }
                for (TiffOutputDirectory srcDirectory : srcOuts) {
                    // A destination with no directories returns true above without writing
                    // anything, even though GPS removal or tag changes may already have been
                    // prepared.
                    if ((null != srcDirectory) && (null != srcDirectory.getRawJpegImageData())) {
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "set thumbnail");
                        }
                        for (TiffOutputDirectory destOut : destOuts) {
                            if (srcDirectory.type == destOut.type) {
                                JpegImageData srcImageData = srcDirectory.getRawJpegImageData();
                                final byte[] thumbnailBytes = srcImageData.data;
                                // The old thumbnail is decoded only to learn its width and height;
                                // e.g. a 160x120 source thumbnail asks for a 160x120 one made from
                                // the destination file.
                                final Bitmap bmp = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                                if (null != bmp) {
                                    int width = bmp.getWidth();
                                    int height = bmp.getHeight();

                                    byte[] jpegDatas = ImageUtils.createThumbnailData(fsrDest.getFile(), width, height);
                                    if (null != jpegDatas) {
                                        // The new thumbnail keeps the source's offset value but
                                        // its own length, and the first same-type directory that
                                        // receives it ends the inner loop.
                                        destOut.setJpegImageData(new JpegImageData(srcImageData.offset, jpegDatas.length, jpegDatas));
                                        isReplaceThumbnail = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 終端処理
            if (((null != changeValues) && (!changeValues.isEmpty())) || isDeleteGps || (isReplaceThumbnail && isChangeThumbnail)) {
                // The DateTime tag in the root directory is stamped with the current local time
                // only when values were changed, GPS was removed or the thumbnail was replaced; a
                // plain copy keeps the source's date.
                TiffOutputDirectory rootDir = destSet.getRootDirectory();
                if (null != rootDir) {
                    // Exif dates use colons in the date part, e.g. 2:05:09 pm on 3 April gives
                    // "yyyy:04:03 14:05:09" with the current year.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    String dateVal = format.format(new Date());
                    TiffOutputField modDateField = TiffOutputField.create(TiffTagConstants.TIFF_TAG_DATE_TIME, srcSet.byteOrder, dateVal);
                    // Removing by the tag first guarantees a single DateTime field even if the
                    // source already carried one.
                    rootDir.removeField(modDateField.tagInfo);// 念のため重複しないように最新のものだけにする
                    rootDir.add(modDateField);
                    if (AppLog.isDebugLoggable()) {

                        AppLog.debugLog(TAG, "modDateField.tagInfo: " + modDateField.tagInfo + " dateVal: " + dateVal);
                    }
                }
            }
        } catch (Exception e) {

            AppLog.errorLogWithThrowable(TAG, "Exif情報のコピーでエラーが発生しました。", e);
            return false;
        }

        // 付与処理
        File tempFile = new File(context.getCacheDir(), fsrDest.getFileName() + ".tmp");

        // The whole destination JPEG is read into memory, sized by available() on the stream; an
        // empty result or a read error ends the method with false.
        BufferedInputStream bis = null;
        byte[] jpegBytes = null;
        OutputStream os = null;
        try {
            bis = new BufferedInputStream(fsrDest.getInputStream());
            jpegBytes = new byte[bis.available()];
            bis.read(jpegBytes);
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No temporary file exists yet at this point, so nothing has to be deleted on this path.
        if ((null == jpegBytes) || (0 == jpegBytes.length)) {
            return false;
        }

        // データ取得OK？
        try {
            // ExifRewriter writes the image bytes with only the Exif segment replaced by destSet,
            // so pixel data is not re-encoded.
            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            ExifRewriter exifRewriter = new ExifRewriter();
            exifRewriter.updateExifMetadataLossless(jpegBytes, os, destSet);
            os.close();
        } catch (Exception e) {

            AppLog.errorLogWithThrowable(TAG, "Exif情報のコピーでエラーが発生しました。", e);

            // A failed rewrite removes the partial temporary file and leaves the destination
            // untouched.
            tempFile.delete();
            return false;
        } finally {
            if (null != os) {

                try {
                    os.close();
                } catch (Exception e) {

                    AppLog.errorLogWithThrowable(TAG, "Exif情報のコピーでエラーが発生しました。", e);
                }
            }
        }

        // 上書き保存
        final String filePath = fsrDest.getFileName();
        // The destination is deleted first and then recreated under the same file name through a
        // new FilterResult, into which the temporary file is streamed.
        if (fsrDest.delete(false)) {
            FileInputStream fis = null;
            try {
                FilterResult fsrDestnew = new FilterResult(context, filePath);
                fis = new FileInputStream(tempFile);
                // Copying in 1 MiB chunks keeps memory bounded regardless of the image size.
                byte[] buffer = new byte[1024 * 1024]; // 1MB
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    fsrDestnew.write(buffer, 0, len);
                }
                fsrDestnew.flush();
                fsrDestnew.close();
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {

                // The temporary file is removed whether the copy succeeded or threw.
                tempFile.delete();
            }
            return true;
        }
        // Reached when the destination could not be deleted; the temporary file is discarded and
        // the original stays as it was.
        tempFile.delete();

        return false;
    }

    /**
     * ある程度の条件を参照したExifの置き換え
     * 
     * @param isDeleteGps GPS情報削除有無
     * @param srcFile ソース側
     * @param destFile 付与先
     * @return 成否
     */
    @SuppressLint("SimpleDateFormat")
    public static boolean copyExif(File srcFile, File destFile, List<String> excludeTagNames, Map<TagInfo, Number> changeValues, boolean isDeleteGps,
            boolean isChangeThumbnail) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.copyExif:exclude isDeleteGps: " + isDeleteGps);
        }
        // Both files must pass isValidFile, so a missing, unreadable or empty file on either side
        // returns false before any parsing.
        final boolean validSrc = isValidFile(srcFile);
        final boolean validDest = isValidFile(destFile);

        if ((!validSrc) || (!validDest)) {
            AppLog.infoLog(TAG, "srcFile or destFile is null");
            return false;
        }
        TiffOutputSet destSet = null;
        TiffOutputSet srcSet = null;

        try {
            // Parse errors, including the ClassCastException thrown when metadata is not JPEG
            // metadata, fall to the catch below and turn into false.
            srcSet = getSanselanOutputSet(srcFile);
            if (null == srcSet) {

                srcSet = new TiffOutputSet();
            }

            destSet = getSanselanOutputSet(srcFile);
            if (null == destSet) {

                destSet = new TiffOutputSet();
            }
            destSet.getOrCreateExifDirectory();

            // ここからタグなどの構築処理
            List<TiffOutputDirectory> srcOuts = srcSet.getDirectories();
            // As in copyExifBetween, an empty source yields true with the destination unchanged.
            if ((null == srcOuts) || srcOuts.isEmpty()) {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(TAG, "コピーするディレクトリがありませんでした。");
                }
                return true;
            }
            // 保存すべきタグ名をコピー、/他は除外
            for (TiffOutputDirectory srcOut : srcOuts) {
                // Directories are matched by type, creating the destination directory when it is
                // missing.
                final TiffOutputDirectory destOut = findOrCreateDirectory(destSet, srcOut);
                if (destOut == null) {
                    continue;
                }

                final List<TiffOutputField> fields = srcOut.getFields();
                if ((null == fields) || fields.isEmpty()) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debugLog(TAG, "コピーするフィールドがありませんでした。");
                    }
                    continue;
                }

                // ソースを全て処理して行く、あるタグは変換、あるタグはスキップといった形で出来るようリストを取得する
                for (TiffOutputField srcField : fields) {
                    final TagInfo srcTag = srcField.tagInfo;
                    // Only excluded tags can be replaced from changeValues; other tags are copied
                    // as they are.
                    if (null != excludeTagNames && excludeTagNames.contains(srcTag.name)) {
                        destOut.removeField(srcTag);// 不要データを先に全て除外しておく
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "対象外タグ名なのでスキップします。 srcTag: " + srcTag);
                        }

                        if (null != changeValues) {// タグの値を変更する
                            for (Map.Entry<TagInfo, Number> entry : changeValues.entrySet()) {
                                final TagInfo changeTag = entry.getKey();
                                final Number changeValue = entry.getValue();
                                if (srcTag.tag == changeTag.tag) {// タグ値が同じかをチェック

                                    TiffOutputField outputField = TiffOutputField.create(changeTag, srcSet.byteOrder, changeValue);
                                    destOut.add(outputField);
                                    if (AppLog.isDebugLoggable()) {
                                        AppLog.debugLog(TAG, "outputField.tagInfo: " + outputField.tagInfo);
                                    }
                                    break;
                                }
                            }
                        }

                    } else {
                        if (srcTag.tag < 0) {
                            AppLog.infoLog(TAG, "Exifタグ情報が不明なのでスキップします。 srcTag: " + srcTag);
                            continue;
                        }

                        destOut.removeField(srcTag);
                        destOut.add(srcField);
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "srcTag: " + srcTag);
                        }
                    }
                }
            }

            // Runs after the merge, clearing all GPS tags except the version id.
            if (isDeleteGps) {// GPS消す
                TiffOutputDirectory gpsDir = destSet.getGPSDirectory();
                if (null != gpsDir) {
                    for (TagInfo tagInfo : GPSTagConstants.ALL_GPS_TAGS) {
                        if (!tagInfo.equals(GPSTagConstants.GPS_TAG_GPS_VERSION_ID)) {
                            gpsDir.removeField(tagInfo);
                            if (AppLog.isDebugLoggable()) {
                                AppLog.debugLog(TAG, "remove gpsTag: " + tagInfo);
                            }
                        }
                    }
                }
            }
            // Thumbnail regeneration mirrors copyExifBetween but reads the destination image
            // directly from destFile.
            boolean isReplaceThumbnail = false;
            if (isChangeThumbnail) {
                // サムネイル取得
                List<TiffOutputDirectory> destOuts = destSet.getDirectories();
                if ((null == destOuts) || destOuts.isEmpty()) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debugLog(TAG, "コピーするディレクトリがありませんでした。");
                    }
                    return true;
                }
                for (TiffOutputDirectory srcDirectory : srcOuts) {
                    if ((null != srcDirectory) && (null != srcDirectory.getRawJpegImageData())) {
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "set thumbnail");
                        }
                        for (TiffOutputDirectory destOut : destOuts) {
                            if (srcDirectory.type == destOut.type) {
                                JpegImageData srcImageData = srcDirectory.getRawJpegImageData();
                                final byte[] thumbnailBytes = srcImageData.data;
                                final Bitmap bmp = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                                if (null != bmp) {
                                    int width = bmp.getWidth();
                                    int height = bmp.getHeight();

                                    // The new thumbnail is built from the destination picture at
                                    // the size of the source thumbnail.
                                    byte[] jpegDatas = ImageUtils.createThumbnailData(destFile, width, height);
                                    if (null != jpegDatas) {
                                        destOut.setJpegImageData(new JpegImageData(srcImageData.offset, jpegDatas.length, jpegDatas));
                                        isReplaceThumbnail = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 終端処理
            if (((null != changeValues) && (!changeValues.isEmpty())) || isDeleteGps || (isReplaceThumbnail && isChangeThumbnail)) {
                // The timestamp is refreshed only when something beyond a plain copy happened.
                TiffOutputDirectory rootDir = destSet.getRootDirectory();
                if (null != rootDir) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    String dateVal = format.format(new Date());
                    TiffOutputField modDateField = TiffOutputField.create(TiffTagConstants.TIFF_TAG_DATE_TIME, srcSet.byteOrder, dateVal);
                    rootDir.removeField(modDateField.tagInfo);// 念のため重複しないように最新のものだけにする
                    rootDir.add(modDateField);
                    if (AppLog.isDebugLoggable()) {

                        AppLog.debugLog(TAG, "modDateField.tagInfo: " + modDateField.tagInfo + " dateVal: " + dateVal);
                    }
                }
            }
        } catch (Exception e) {

            AppLog.errorLogWithThrowable(TAG, "Exif情報のコピーでエラーが発生しました。", e);
            return false;
        }

        // 付与処理
        File tempFile = new File(destFile.getAbsolutePath() + ".tmp");

        // Here the temporary file is a sibling of the destination with ".tmp" appended, so the
        // later rename stays within one directory.
        BufferedInputStream bis = null;
        byte[] jpegBytes = null;
        OutputStream os = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(destFile.getAbsolutePath()));
            jpegBytes = new byte[bis.available()];
            bis.read(jpegBytes);
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((null == jpegBytes) || (0 == jpegBytes.length)) {
            return false;
        }
        try {
            // Lossless rewrite: image data is copied and only the Exif segment changes.
            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            ExifRewriter exifRewriter = new ExifRewriter();
            exifRewriter.updateExifMetadataLossless(jpegBytes, os, destSet);
            os.close();
        } catch (Exception e) {

            AppLog.errorLogWithThrowable(TAG, "Exif情報のコピーでエラーが発生しました。", e);

            tempFile.delete();
            return false;
        } finally {
            if (null != os) {

                try {
                    os.close();
                } catch (Exception e) {

                    AppLog.errorLogWithThrowable(TAG, "Exif情報のコピーでエラーが発生しました。", e);
                }
            }
        }

        // 上書き保存
        if (destFile.delete()) {
            // The result is whatever renameTo reports; the destination has already been deleted at
            // this point.
            return tempFile.renameTo(destFile);
        }
        // Delete failed, so the original destination is kept and the temporary file discarded.
        tempFile.delete();
        return false;
    }

    /**
     * 緯度経度文字列をDMSからDDに変換します。 <br>
     * <br>
     * DMS：度分秒表記 <br>
     * DD ：小数点表記 <br>
     * フォーマット <br>
     * "xxx/1、yy/1、zz/1"(xxx：度、yy：分、zz：秒) <br>
     * 
     * @param geoLocation DMS形式の緯度経度情報文字列
     * @return 小数点形式緯度経度情報
     */
    private static String parseGeoCoordinate(String geoLocation) {

        // Splits on commas into degrees, minutes and seconds, then each on "/" into numerator and
        // denominator; any piece with the wrong shape leaves output null.
        String output = null;
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "geo:" + geoLocation);
        }
        // カンマ区切り
        String[] geoSplit = geoLocation.split(",");
        // Exactly three comma-separated parts are required; anything else returns null and
        // addToGallery then stores no coordinates.
        if ((null != geoSplit) && (3 == geoSplit.length)) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "geo divide:" + geoSplit[0] + " " + geoSplit[1] + " " + geoSplit[2]);
            }
            // "/"分割
            String[] firstSplit = splitPath(geoSplit[0]);
            if ((null != firstSplit) && (2 == firstSplit.length)) {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(TAG, "first divide:" + firstSplit[0] + " " + firstSplit[1]);
                }
                String[] secondSplit = splitPath(geoSplit[1]);
                if ((null != secondSplit) && (2 == secondSplit.length)) {
                    if (AppLog.isDebugLoggable()) {
                        AppLog.debugLog(TAG, "second divide:" + secondSplit[0] + " " + secondSplit[1]);
                    }
                    String[] thirdSplit = splitPath(geoSplit[2]);
                    if ((null != thirdSplit) && (2 == thirdSplit.length)) {
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "third divide:" + thirdSplit[0] + " " + thirdSplit[1]);
                        }

                        // Worked example "35/1,40/1,3000/100": 35 + 40/(1*60) = 35.666667, plus
                        // 3000/(100*3600) = 0.008333, total 35.675. A non-numeric piece throws
                        // NumberFormatException out of this method.
                        double degreeFirst = Double.valueOf(firstSplit[0]);
                        degreeFirst += (Double.valueOf(secondSplit[0]) / (Double.valueOf(secondSplit[1]) * 60d));
                        degreeFirst += (Double.valueOf(thirdSplit[0]) / (Double.valueOf(thirdSplit[1]) * 3600d));
                        if (AppLog.isDebugLoggable()) {
                            AppLog.debugLog(TAG, "output:" + degreeFirst);
                        }
                        // The value is cut, not rounded, to six decimals by integer truncation,
                        // e.g. 35.6751239 gives 35.675123; the int cast limits this to magnitudes
                        // below about 2147.
                        output = String.valueOf((int) (degreeFirst * 1000000d) / 1000000d);
                    }
                }
            }
        }
        return output;
    }

    /**
     * 外部SDカードルートパスの取得
     * 
     * @return 外部SDカードルートパス
     */
    public static String getExternalStoragePath() {
        // First asks resolveExternalStorage; if that gives an existing path it is returned as is,
        // otherwise the entries under /storage are scanned.
        String externalStorage = resolveExternalStorage();

        // Only a non-empty path that exists on disk is accepted here.
        if (externalStorage != null && !externalStorage.isEmpty() && new File(externalStorage).exists()) {
            return externalStorage;
        }

        // 内蔵のストレージを外部カードと誤認識させないように比較しておく
        long primaryAvailableSpace = getAvailableSize(Environment.getExternalStorageDirectory());

        // ストレージ配下のファイルを見て、外部SDカードのパスがあるかどうか
        File storageDir = new File("/storage");
        // 端末索引のディレクトリからリストを取得
        String[] validPaths = storageDir.list();
        // Entries are tried in the order the directory listing returns them, and the first one
        // that passes every test below wins.
        for (String path : validPaths) {
            if (path != null && !path.isEmpty()) {
                String lowerPath = path.toLowerCase();
                // Names containing "emulated", "usb" or "remote" (case-insensitive) are skipped,
                // excluding the built-in emulated storage and USB drives.
                if (!lowerPath.contains("emulated") && !lowerPath.contains("usb") && !lowerPath.contains("remote")) {
                    // 空き容量取得
                    File target = new File(storageDir.getAbsolutePath() + "/" + path);
                    if (target.isDirectory()) {
                        // 取れるものだけカウントする
                        long availableSpace = getAvailableSize(target);

                        // A candidate must have positive free space differing from the primary
                        // storage's, appear in /proc/mounts and be readable; equal free space is
                        // taken to mean the same volume seen under another name.
                        if (0 < availableSpace && primaryAvailableSpace != availableSpace && isMountedPath(target.getAbsolutePath()) && target.canRead()) {
                            // デフォルト値とストレージ値が一致しない且つ、その空き容量も0ではない時、外部SDカードと判断します。
                            // さらにマウント処理しているもの、読み込み権限があるものに限ります。
                            return target.getAbsolutePath();
                        }
                    }

                }
            }
        }

        // Reached when the scan found nothing; it returns the value from resolveExternalStorage
        // that the first check rejected, in practice usually null.
        return externalStorage;
    }

    /**
     * 外部SDカードのパス取得
     * 
     * @return SDカードのパス。取得出来ない場合はnull
     */
    private static String resolveExternalStorage() {
        // システムファイルから取得
        String diskRootPath = readVoldMountPoint();
        // vold.fstab is preferred; only when it gives no readable mounted path is the directory
        // guessed.
        if (diskRootPath == null) {
            // 無理やり生成
            diskRootPath = guessExternalStorageDir();
        }
        if (diskRootPath != null) {

            // マウントされているかどうかを確認
            boolean isMount = isSdCardMounted();

            // Even with a path, it is used only when primary external storage reports
            // MEDIA_MOUNTED; otherwise the method returns null.
            if (isMount) {

                // マウントされていたとして、取得したパスのストレージ量を取得
                long avalableSize = getAvailableSize(new File(diskRootPath));

                // 内部ストレージと空き容量が同じ場合は対象外とする
                if (avalableSize != getInternalMemoryAvailableSize() && 0 < avalableSize) {
                    // The path must have positive free space different from the primary storage's;
                    // a guessed path ends in "/OLYMPUS", and getAvailableSize gives -1 unless that
                    // directory already exists, so a missing folder rejects the guess.
                    try {
                        return new File(diskRootPath).getCanonicalPath();
                    } catch (IOException e) {

                        AppLog.errorLogWithThrowable(TAG, "正規パスの取得でエラーが発生しました。", e);
                    }
                }
            }
            // Every path that is not returned above is discarded, so the result is either a
            // canonical path or null.
            diskRootPath = null;
        }

        return diskRootPath;
    }

    /**
     * 外部ストレージデバイスの推定ティレクトリ名の返却
     * 
     * @return 推定ディレクトリ名
     */
    private static String guessExternalStorageDir() {
        // Candidates are tried in a fixed order: three known /mnt directories, then the
        // EXTERNAL_REMOVABLE_SDCARD, EXTERNAL_ALT_STORAGE, EXTERNAL_STORAGE_ALL and
        // EXTERNAL_STORAGE variables; each result gets "/OLYMPUS" appended.
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.getExternalStorage");
        }

        String name = null;

        // The first existing directory among these three fixed paths is used without checking any
        // environment variable.
        if (new File("/mnt/external_sd").isDirectory()) {

            return "/mnt/external_sd" + "/OLYMPUS";
        } else if (new File("/mnt/extSdCard").isDirectory()) {

            return "/mnt/extSdCard" + "/OLYMPUS";
        } else if (new File("/mnt/sdcard/extStorages").isDirectory()) {

            return "/mnt/sdcard/extStorages" + "/OLYMPUS";
        }

        // 環境変数による取得
        name = System.getenv("EXTERNAL_REMOVABLE_SDCARD");
        // A set environment variable is trusted without checking that the directory exists.
        if (null != name) {

            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "EXTERNAL_REMOVABLE_SDCARD:dir = " + name);
            }
            return name + "/OLYMPUS";
        }

        name = System.getenv("EXTERNAL_ALT_STORAGE");
        if (null != name) {

            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "EXTERNAL_ALT_STORAGE:dir = " + name);
            }
            return name + "/OLYMPUS";
        }

        name = System.getenv("EXTERNAL_STORAGE_ALL");
        if (null != name) {

            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "EXTERNAL_STORAGE_ALL:dir = " + name);
            }
            // EXTERNAL_STORAGE_ALL is a colon-separated list; the first entry containing one of
            // the four known SD card names is returned.
            String[] names = name.split(":");

            for (int i = 0; i < names.length; i++) {

                if (-1 != names[i].indexOf("/external_sd")) {

                    return names[i] + "/OLYMPUS";
                }
                if (-1 != names[i].indexOf("/ext_sd")) {

                    return names[i] + "/OLYMPUS";
                }
                if (-1 != names[i].indexOf("/ext_card")) {

                    return names[i] + "/OLYMPUS";
                }
                if (-1 != names[i].indexOf("/extStorages/SdCard")) {

                    return names[i] + "/OLYMPUS";
                }
            }
        }

        // Falls back to EXTERNAL_STORAGE, then to the primary external directory, and appends the
        // first known suffix that exists below it.
        name = System.getenv("EXTERNAL_STORAGE");

        // 直接的にEXTERNAL_STORAGEを指定
        if (null == name) {

            name = Environment.getExternalStorageDirectory().getPath();
            if (null == name) {
                return null;
            }
        }
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "EXTERNAL_STORAGE:dir = " + name);
        }
        // Example: with name "/mnt/sdcard" and only "/mnt/sdcard/ext_sd" present, the loop skips
        // "/external_sd", appends "/ext_sd" and stops.
        int count = 0;
        while (externalSdPaths.length > count) {

            if (!new File(name + externalSdPaths[count]).isDirectory()) {

                count++;
                continue;
            }
            name += externalSdPaths[count];
            break;
        }

        // If no suffix matched, the primary storage itself plus "/OLYMPUS" is returned, which
        // resolveExternalStorage later rejects when its free space equals internal storage.
        return name + "/OLYMPUS";
    }

    /**
     * マウントポイント取得:SYSファイル参照
     * 
     * @return マウントポイント(パス形式が異なる場合null)
     */
    private static String readVoldMountPoint() {

        // Reads mount points from the vold configuration, keeps those that are mounted and
        // readable, and returns the first; a missing file leaves the list empty and the result
        // null.
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.getExternalStorageSysFile");
        }
        String path = null;

        List<String> paths = new ArrayList<String>();
        Scanner scanner = null;
        try {
            File mountFile = new File("/system/etc/vold.fstab");

            scanner = new Scanner(new FileInputStream(mountFile));
            while (scanner.hasNextLine()) {

                final String line = scanner.nextLine();
                // Only dev_mount and fuse_mount lines are used; after tabs become spaces the third
                // space-separated token is taken as the mount point, e.g. "dev_mount sdcard
                // /mnt/sdcard auto ..." gives "/mnt/sdcard".
                if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {

                    // Duplicates are kept out so each mount point is checked once.
                    path = line.replaceAll("\t", " ").split(" ")[2];

                    // マウント地点の追加
                    if (!paths.contains(path)) {

                        paths.add(path);
                    }
                }
            }
        } catch (FileNotFoundException e) {

            AppLog.errorLogWithThrowable(TAG, "vold.fstabの検索処理でエラーが発生しました。", e);
        }
        if (scanner != null) {

            scanner.close();
        }

        // 内部ストレージの削除
        if (!Environment.isExternalStorageRemovable()) {
            // When primary storage is built in, its path is removed so that internal storage is
            // not reported as the SD card.
            paths.remove(Environment.getExternalStorageDirectory().getPath());
        }

        // マウントの確認、及びマウントされてないものを削除
        for (int index = 0; index < paths.size(); ++index) {

            // Unmounted entries are removed in place; decrementing index after a removal keeps the
            // element that shifted into this slot from being skipped.
            if (!isMountedPath(paths.get(index))) {

                paths.remove(index);
                --index;
            }
        }

        // The first readable mount point wins; if none is readable, path is reset so a value left
        // over from parsing is not returned.
        boolean isValid = false;
        for (String pathItem : paths) {

            File sdFile = new File(pathItem);
            if (sdFile.canRead()) {

                isValid = true;
                path = pathItem;
                break;
            }
            if (AppLog.isInfoLoggable()) {
                AppLog.infoLog(TAG, "ディレクトリに読み込み権限がありません。 mountFile: " + sdFile);
            }
        }

        if (!isValid) {

            path = null;
        }
        return path;
    }

    /**
     * 外部ストレージデバイス内のインデックス取得
     * 
     * @return インデックス
     */
    public static int countOipFiles(Context context) {
        // Fixed to the "OIP" prefix, which countFilesWithPrefix treats specially.
        return countFilesWithPrefix(context, "OIP");
    }

    /**
     * 指定プレフィックスファイルのインデックス取得
     * 
     * @param prefix プレフィックス
     * @return インデックス
     */
    public static int countFilesWithPrefix(Context context, final String prefix) {
        // A one-element array holds the result; it stays 0 when there are no files or no rule
        // below sets it.
        final int seqno[] = { 0 };
        FilterResult result = new FilterResult(context);
        // File names come from FilterResult, that is, from the app's output location as
        // FilterResult defines it.
        final String[] aryFilePath = result.getFileNames();
        if ((null != aryFilePath) && (0 != aryFilePath.length)) {
            // ファイル名で昇順ソート
            Arrays.sort(aryFilePath, new Comparator<String>() {

                public int compare(String o1, String o2) {

                    return o1.compareTo(o2);
                }
            });

            // Numbers parsed from names like "OIP_0003.jpg" go into seqnos, while a name equal to
            // the prefix plus an extension such as "OIP.jpg" only sets bAddDefault.
            List<Integer> seqnos = new ArrayList<Integer>();
            boolean bAddDefault = false;
            for (int i = 0; i < aryFilePath.length; i++) {

                String findFilePath = aryFilePath[i];
                AppLog.logIfDebug(TAG, TAG + ".getFileCount FileName=" + findFilePath);

                // Only names starting with the prefix count; the substring up to the last dot
                // decides between the plain and the numbered form.
                if (findFilePath.startsWith(prefix)) {

                    if (findFilePath.substring(0, findFilePath.lastIndexOf(".")).equals(prefix)) {

                        bAddDefault = true;
                    } else {

                        int index = findFilePath.lastIndexOf(".");
                        String val = findFilePath.substring(prefix.length(), index);
                        try {

                            // Underscores are removed before parsing, so "_0003" becomes 3; names
                            // whose remainder is not a number are logged and skipped.
                            val = val.replace("_", "");
                            seqnos.add(Integer.parseInt(val));
                        } catch (Exception e) {

                            AppLog.infoLog(TAG, "ファイル数の取得で数値変換に失敗しました。 val: " + val);
                            continue;
                        }
                    }
                }
            }

            // For "OIP" the result is the length of the unbroken run starting at 1: numbers
            // {1,2,4} give 2, {2,3} give 0, and an empty list leaves 0.
            if (prefix.equals("OIP")) {

                if (!seqnos.isEmpty()) {

                    // The search is capped at 99999 values; a complete run of that length leaves
                    // the result at 0.
                    for (int i = 0; i < 99999; i++) {

                        if (!seqnos.contains(i + 1)) {

                            seqno[0] = i;
                            break;
                        }
                    }
                }
            } else {

                // For other prefixes a count is produced only when the plain, unnumbered file
                // exists: 1 with no numbered files, otherwise the number of numbered files plus
                // one, e.g. "X.jpg", "X_1.jpg", "X_2.jpg" give 3.
                if ((bAddDefault) && seqnos.isEmpty()) {

                    seqno[0] = 1;
                } else if (bAddDefault) {

                    seqno[0] = seqnos.size() + 1;
                }
            }
        }

        return seqno[0];
    }

    /**
     * 内部ストレージ容量の空き取得
     * 
     * @return ストレージ空き容量[Byte]、不明の場合は「-1」
     */
    private static long getInternalMemoryAvailableSize() {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.getInternalMemoryAvailableSize");
        }

        // Despite the name, this measures the primary external storage directory; -1 signals that
        // no directory is available.
        long available = -1;
        File sdcardDir = Environment.getExternalStorageDirectory();
        if (null != sdcardDir) {

            StatFs st = new StatFs(sdcardDir.getPath());
            long blockSize = st.getBlockSize();
            long availableBlocks = st.getAvailableBlocks();
            // Both getters return int, but the product is computed in long, e.g. 4096 bytes times
            // 1,000,000 blocks gives 4,096,000,000 without overflow.
            available = blockSize * availableBlocks;// 保存先の空き容量
        }
        return available;
    }

    /**
     * ログ出力先ディレクトリを取得します。<br>
     * 
     * @return 取り外し不可のストレージ上のアプリ用ディレクトリ、無い場合はnull
     */
    public static File getLogDir(Context context) {
        File ret = null;

        // Entries can be null when a storage volume is unavailable, so they are skipped.
        final File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (File dir : dirs) {
            if (null == dir) {
                continue;
            }

            AppLog.logIfDebug(TAG, TAG + ".getLogDir" + " file=" + dir.getAbsolutePath());

            // The first non-removable app directory is chosen, which keeps logs off SD cards; null
            // is returned when every directory is removable or missing.
            if (!Environment.isExternalStorageRemovable(dir)) {
                // 取り外し不可のストレージを採用する
                ret = dir;
                break;
            }
        }

        return ret;
    }

    /**
     * 指定されたディレクトリ内にあるファイルが持つ領域のうち、アプリケーションで使用できる空き領域のバイト数を返します。
     * 
     * @param file 対象留フォルダ
     * @return 空き容量
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static long getAvailableSize(File file) {
        final long availableSize;
        if ((null != file) && file.isDirectory()) {

            final StatFs stat = new StatFs(file.getAbsolutePath());
            long availableBlocks;
            long blockSize;
            // API 17 and below only have the int-returning StatFs getters; newer devices use the
            // long variants, which avoid overflow on large volumes.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                availableBlocks = stat.getAvailableBlocks();
                blockSize = stat.getBlockSize();
            } else {

                availableBlocks = stat.getAvailableBlocksLong();
                blockSize = stat.getBlockSizeLong();
            }
            // Free bytes are blocks available to the app times the block size, e.g. 250,000 blocks
            // of 4096 bytes gives 1,024,000,000.
            availableSize = availableBlocks * blockSize;

        } else {

            // A null or non-directory argument gives -1, which callers treat as unusable because
            // they require a positive size.
            availableSize = -1;
        }
        return availableSize;
    }

    /**
     * Returns the destination directory of the same type as the source, creating and registering
     * an empty one when the set has none, so fields are merged into matching directories.
     */
    private static TiffOutputDirectory findOrCreateDirectory(TiffOutputSet destSet, TiffOutputDirectory srcOut) throws ImageWriteException {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.getOrCreateExifDirectory outputDir.type: " + srcOut.type);
        }

        // Lookup is by directory type only, so at most one directory per type is taken from or
        // added to destSet.
        TiffOutputDirectory outputDir = destSet.findDirectory(srcOut.type);
        if (null != outputDir) {
            return outputDir;
        }

        outputDir = new TiffOutputDirectory(srcOut.type);
        destSet.addDirectory(outputDir);
        return outputDir;
    }

    /**
     * ファイルを指定してOutputSetオブジェクトを取得します。
     * 存在しなければnullを返却します。
     * 
     * @param fsr 対象ファイル
     * @return OutputSetオブジェクト
     * @throws IOException
     * @throws ImageWriteException
     * @throws ImageReadException
     */
    public static TiffOutputSet getSanselanOutputSet(Context context, FilterResult fsr) throws IOException, ImageReadException, ImageWriteException {

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.getSanselanOutputSet");
        }

        TiffOutputSet sanselanOutputSet = null;

        // The cast assumes JPEG metadata; other formats throw ClassCastException, and a file
        // without metadata yields null.
        JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(fsr.getInputStream(), fsr.getFileName());
        if (jpegMetadata != null) {

            TiffImageMetadata exif = jpegMetadata.getExif();
            if (exif != null) {

                sanselanOutputSet = exif.getOutputSet();
            }
        }
        // Null means the image has no Exif block; both copy methods then fall back to an empty
        // TiffOutputSet.
        if (sanselanOutputSet == null) {

            return null;
        }

        return sanselanOutputSet;
    }

    /**
     * ファイルを指定してOutputSetオブジェクトを取得します。
     * 存在しなければnullを返却します。
     * 
     * @param srcFile 対象ファイル
     * @return OutputSetオブジェクト
     * @throws IOException
     * @throws ImageWriteException
     * @throws ImageReadException
     */
    public static TiffOutputSet getSanselanOutputSet(File srcFile) throws IOException, ImageReadException, ImageWriteException {

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.getSanselanOutputSet");
        }

        TiffOutputSet sanselanOutputSet = null;

        // Same as the stream variant but Sanselan reads the File directly; used by copyExif.
        JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(srcFile);
        if (jpegMetadata != null) {

            TiffImageMetadata exif = jpegMetadata.getExif();
            if (exif != null) {

                sanselanOutputSet = exif.getOutputSet();
            }
        }
        if (sanselanOutputSet == null) {

            return null;
        }

        return sanselanOutputSet;
    }

    /**
     * バイトデータを指定してOutputSetオブジェクトを取得します。
     * 存在しなければnullを返却します。
     * 
     * @param jpegBytes 画像バイトデータ
     * @return OutputSetオブジェクト
     * @throws IOException
     * @throws ImageWriteException
     * @throws ImageReadException
     */
    public static TiffOutputSet getSanselanOutputSet(byte[] jpegBytes) throws IOException, ImageReadException, ImageWriteException {

        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.getSanselanOutputSet");
        }

        TiffOutputSet sanselanOutputSet = null;

        // Same extraction from bytes held in memory; missing metadata or a missing Exif block
        // gives null.
        JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(jpegBytes);
        if (jpegMetadata != null) {

            TiffImageMetadata exif = jpegMetadata.getExif();
            if (exif != null) {

                sanselanOutputSet = exif.getOutputSet();
            }
        }
        if (sanselanOutputSet == null) {

            return null;
        }

        return sanselanOutputSet;
    }

    /**
     * Delegates to FilterResult so the output folder is defined in one place.
     */
    public static String getAppFolderPath(Context context) {
        return FilterResult.getAppFolderPath(context);
    }

    public static Uri getUriForFile(Context context, File file) {
        // From Android N onward a content Uri is made through the FileProvider with this fixed
        // authority, which must match the provider the app declares; older versions get a plain
        // file Uri.
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            return FileProvider.getUriForFile(context, "jp.garvefen.oipalette.fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * The Uri comes from FilterResult itself, so it is whatever kind of Uri that object holds.
     */
    public static Uri getMediaFileUri(FilterResult fsr) {

        return fsr.getUri();
    }

    /**
     * 画面回転が「オン」/「オフ」かどうかを返す。
     * 
     * @param app Application
     * @return 画面回転が「オン」ならtrue
     */
    public static boolean isAutoRotateEnabled(Application app) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.isAccelerometerRotation");
        }

        boolean result = false;
        // A null application is answered as "off" instead of throwing.
        if (null == app) {
            AppLog.infoLog(TAG, "app is null");

            return result;
        }

        int rotationSetting = 0;
        ContentResolver content = app.getContentResolver();
        try {
            // A missing setting or any lookup error is logged and treated as 0, meaning
            // auto-rotate off.
            rotationSetting = Settings.System.getInt(content, Settings.System.ACCELEROMETER_ROTATION);
        } catch (Exception e) {
            AppLog.errorLogWithThrowable(TAG, "画面回転モードの判別でエラーは起こりました。", e);
            rotationSetting = 0;
        }
        // Only the value 1 counts as enabled; any other value gives false.
        if (1 == rotationSetting) {

            result = true;
        } else {

            result = false;
        }

        return result;
    }

    /**
     * 指定されたパスがデバイスにマウントされているかを確認する。
     * 
     * @param path 外部ストレージパス
     * @return マウントされていればtrue
     */
    private static boolean isMountedPath(String path) {

        // Scans /proc/mounts line by line and returns true on the first line containing the path;
        // an unreadable file leaves the result false.
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.isMounted");
        }
        boolean result = false;

        Scanner scanner = null;
        try {
            File procFile = new File("/proc/mounts");

            scanner = new Scanner(new FileInputStream(procFile));
            while (scanner.hasNextLine()) {

                // This is a plain substring test, so the path also matches a line where it is part
                // of a longer path, or appears as the device rather than the mount point.
                final String line = scanner.nextLine();

                // 指定したパスが含まれるかの文字列判定
                if (line.contains(path)) {

                    result = true;
                    break;
                }
            }
        } catch (FileNotFoundException e) {

            AppLog.errorLogWithThrowable(TAG, "ディスクマウント確認でエラーが発生しました。", e);
        }
        if (scanner != null) {

            scanner.close();
        }

        return result;
    }

    /**
     * 文字列が空か否かを判断します。
     * 
     * @param target
     * @return true：空 false：空じゃない
     */
    public static boolean isEmptyString(String target) {

        // True for null and for "", false for any other string, including one made only of spaces.
        return ((null == target) || target.isEmpty());
    }

    /**
     * SDカードがマウントされているかを判別します。
     *
     * @return SDカードがマウントされている場合はtrue
     */
    private static boolean isSdCardMounted() {

        // Reports the state of primary external storage, not of a particular SD card path.
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Utilities.isSdCardMounted");
        }
        // SDカードの状態を取得
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only mounted, unmounted or removed states all give
        // false.
        if ((null != state) && state.equals(Environment.MEDIA_MOUNTED)) {

            // マウントされている
            return true;
        } else {

            // マウントされていない
            return false;
        }
    }
}
