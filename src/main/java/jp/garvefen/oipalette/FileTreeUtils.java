/*
 * Helpers for finding, building and replacing DocumentFile directories and files by name.
 * resolvePath splits a slash-separated path and calls findOrCreateChild for each segment, so
 * missing directories are created on the way down. getChildSafe and createChildWithMime handle a
 * single child, print any exception and return null instead of throwing.
 */
package jp.garvefen.oipalette;

import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.net.URLEncoder;
import java.util.Locale;

public class FileTreeUtils {

    /**
     * Returns null when parent or name is null, when no child matches, or when findFile throws.
     */
    public static DocumentFile getChildSafe(DocumentFile parent, String name){
        DocumentFile child = null;
        if( parent != null && name != null){
            try{
                child = parent.findFile( name );
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        return child;
    };

    static public DocumentFile findOrCreateChild(DocumentFile parent, String name) {
        boolean existed = false;
        DocumentFile child = null;
        // Only a directory with the same name counts; a plain file of that name does not stop a
        // new directory from being created, and createDirectory may return null.
        for(DocumentFile file : parent.listFiles()) {
            if(file.isDirectory() && name.equals(file.getName())) {
                child = file; existed = true;
                break;
            }
        }
        return (!existed) ? parent.createDirectory(name) : child;
    }

    static public DocumentFile resolvePath(DocumentFile parent, String path) {
        DocumentFile child = null;
        // Empty segments from leading, trailing or doubled slashes are skipped, so "/a//b/" visits
        // just a then b; a path with no segments returns null.
        for(String name : path.split("/")) {
            if(name == null || name.isEmpty()) {
                continue;
            }
            child = findOrCreateChild(parent, name);
            if(child != null) {
                parent = child;
            }
        }
        return child;
    }

    static public DocumentFile createChildWithMime(DocumentFile parent, String name) {
        DocumentFile child = null;
        if( parent != null && name != null){
            try{

                DocumentFile existing = parent.findFile(name);
                if(existing != null) {
                    // Any child with the same name is deleted first, so the new file replaces it.
                    existing.delete();
                }
                // Lowercasing and encoding let MimeTypeMap match the extension; for example
                // "Photo.JPG" becomes "photo.jpg", giving extension "jpg" and MIME type
                // "image/jpeg".
                String encodedName = URLEncoder.encode(name.toLowerCase(Locale.US), "UTF-8");
                String extension = MimeTypeMap.getFileExtensionFromUrl(encodedName);
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                child = parent.createFile(mimetype, name);

            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        return child;
    }
}
