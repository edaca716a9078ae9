/*
 * Wraps one image file for reading and writing. The constructors resolve the target from a name
 * inside the app folder, from an absolute path, or from a Uri's data column. Reads go through a
 * file stream or, for a Uri, the content resolver. Writes share one lazily opened buffered stream
 * across write, flush or finishWrite, and close. A save must end in close so the buffer reaches
 * disk and, from Android Q, the media scanner sees the file; delete drops an unfinished write
 * instead.
 */
package jp.garvefen.oipalette;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;

/**
 * An image file handled by the app: a file of the app folder (the saved OIPnnnnnn.jpg) or an
 * image given by Uri. Reads it, writes it in chunks, deletes it and gives a Uri for sharing.
 */
public class FilterResult {
    private static final String TAG = FilterResult.class.getSimpleName();

    /** 保存フォルダ名（Pictures直下） */
    private static final String APP_FOLDER_NAME = "OIPalette";

    private final Context context;
    private final File file;
    /** Uri the instance was made from; null for files of the app folder */
    private final Uri uri;
    /**
     * Null until the first write and again after close or delete; while it is set, each write
     * appends to the same stream.
     */
    private OutputStream outputStream = null;

    /**
     * The app folder itself, for getFileNames.
     */
    public FilterResult(Context context) {
        this.context = context;
        this.uri = null;
        this.file = new File(getAppFolderPath(context));
    }

    /**
     * A file name is taken in the app folder; an absolute path is used as it is.
     */
    public FilterResult(Context context, String fileName) {
        this.context = context;
        this.uri = null;
        File named = new File(fileName);
        // Example: "a.jpg" becomes the app folder path plus "/a.jpg", while an absolute path such
        // as "/sdcard/x.jpg" is kept as it is.
        this.file = named.isAbsolute() ? named : new File(getAppFolderPath(context), fileName);
    }

    /**
     * An image given by Uri. Its file is the path the Uri resolves to, null when there is none.
     */
    public FilterResult(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        String path = getFilePath(context, uri);
        // For a Uri with no data path, file stays null; exists() then gives false, and
        // getFileName, write and delete throw a NullPointerException.
        this.file = (null != path) ? new File(path) : null;
    }

    /**
     * 保存フォルダ（外部ストレージのPictures/OIPalette）のパス。無ければ作成する。
     */
    public static String getAppFolderPath(Context context) {
        File root = Environment.getExternalStorageDirectory();
        DocumentFile folder = FileTreeUtils.resolvePath(DocumentFile.fromFile(root), Environment.DIRECTORY_PICTURES + "/" + APP_FOLDER_NAME);
        if (null == folder) {
            AppLog.infoLog(TAG, "保存フォルダを作成できませんでした。 folder: " + APP_FOLDER_NAME);
            // The fallback builds the same path by hand, so callers always get a path even when
            // the folder is missing; write creates missing parents itself.
            return new File(root, Environment.DIRECTORY_PICTURES + "/" + APP_FOLDER_NAME).getAbsolutePath();
        }
        return folder.getUri().getPath();
    }

    /**
     * File path of a file or content Uri; null when a content Uri has no data column.
     */
    public static String getFilePath(Context context, Uri uri) {
        return ImageUtils.getColumnValue(context, uri, MediaStore.Images.Media.DATA);
    }

    /**
     * Gives the same File as getFile; the static overload with a Uri resolves a path instead.
     */
    public File getFilePath() {
        return file;
    }

    public File getFile() {
        return file;
    }

    public boolean exists() {
        return (null != file) && file.exists();
    }

    public String getFileName() {
        return file.getName();
    }

    /**
     * Names of the files and folders in the app folder, null when it cannot be listed.
     */
    public String[] getFileNames() {
        // Lists the app folder again rather than file, so the result is the same however this
        // instance was made.
        return new File(getAppFolderPath(context)).list();
    }

    /**
     * A media Uri is opened with its original data (location included) when the app may read
     * media locations.
     */
    public InputStream getInputStream() throws IOException {
        if (null == uri) {
            // A file instance reads straight from disk; a missing file throws
            // FileNotFoundException.
            return new FileInputStream(file);
        }
        Uri source = uri;
        // All three conditions must hold: API 29 or higher, where setRequireOriginal exists; a
        // MediaStore authority; and the location permission granted. Otherwise the Uri is opened
        // as it was given.
        if ((Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) && MediaStore.AUTHORITY.equals(uri.getAuthority())
                && (PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION))) {
            source = MediaStore.setRequireOriginal(uri);
        }
        return context.getContentResolver().openInputStream(source);
    }

    /**
     * Uri for sharing: the one given, else the media store entry of the file, else a file Uri.
     */
    public Uri getUri() {
        if (null != uri) {
            return uri;
        }
        // Reached only for instances made without a Uri, so file is non-null here.
        return ImageUtils.toMediaUri(file.getAbsolutePath(), context);
    }

    /**
     * Writes at the end of what this instance wrote before; the first write replaces the file.
     */
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (null == outputStream) {
            // Parents are made first because getAppFolderPath may return a folder that does not
            // exist yet. The result of mkdirs is not checked, so a failure shows up as
            // FileNotFoundException on the next line.
            file.getParentFile().mkdirs();
            // Opened without append, so an existing file is emptied; the stream is reused until
            // close or delete.
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
        }
        outputStream.write(buffer, offset, length);
    }

    /**
     * write that reports a failure by false.
     */
    public boolean writeBytes(byte[] buffer, int offset, int length) {
        try {
            // An IOException from opening or writing is logged and turned into false. The stream
            // may already be open then, so the caller still has to close or delete.
            write(buffer, offset, length);
            return true;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "ファイルの書き込みに失敗しました。 file: " + file, e);
            return false;
        }
    }

    public void flush() throws IOException {
        // Does nothing before the first write or after close.
        if (null != outputStream) {
            outputStream.flush();
        }
    }

    /**
     * Flushes what was written to the file.
     */
    public void finishWrite() throws IOException {
        flush();
    }

    /**
     * Closes the written file. From Android Q on, where callers do not add the file to the
     * gallery themselves, it is handed to the media scanner.
     */
    public void close() throws IOException {
        // A second close, or a close with nothing written, returns at once and starts no scan.
        if (null == outputStream) {
            return;
        }
        outputStream.close();
        // Cleared so that a later write opens a new stream and empties the file again.
        outputStream = null;
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            // The scan runs asynchronously with no callback, so the media entry may appear after
            // close returns.
            MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { "image/jpeg" }, null);
        }
    }

    /**
     * Drops an open write and deletes the file; with removeMedia also its media store entry.
     */
    public boolean delete(boolean removeMedia) {
        if (null != outputStream) {
            try {
                // A failed close is only logged so that deletion still goes ahead.
                outputStream.close();
            } catch (IOException e) {
                AppLog.errorLogWithThrowable(TAG, "ファイルのクローズに失敗しました。 file: " + file, e);
            }
            outputStream = null;
        }
        // The result reports only the file: it is false when the file was already missing as well
        // as on failure.
        boolean deleted = file.delete();
        if (removeMedia) {
            try {
                // Removes the media rows whose data column equals the absolute path. Any
                // exception, including a SecurityException, is logged and does not change the
                // result.
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?",
                        new String[] { file.getAbsolutePath() });
            } catch (Exception e) {
                AppLog.errorLogWithThrowable(TAG, "メディア情報の削除に失敗しました。 file: " + file, e);
            }
        }
        return deleted;
    }
}
