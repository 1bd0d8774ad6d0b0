package org.cocos2dx.javascript.file;

import android.net.Uri;

/**
 * An abstraction of cdvfile:// URLs.
 *
 * cdvfile://localhost/fsName/path/p/a/t/h
 *  where fsName is a filesystem name
 *   and path is the full path of a directory or file within the file system
 */
public class LocalFilesystemURL {
    /**
     * The protocol portion of a local filesystem URL.
     * All URLs that refer to files begin with this protocol.
     */
    public static final String FILESYSTEM_PROTOCOL = "cdvfile";
    
    /**
     * The URI representing the URL.
     */
    public final Uri uri;
    
    /**
     * Name of the filesystem.
     */
    public final String fsName;
    
    /**
     * Full path of the entry within the filesystem.
     */
    public final String path;
    
    /**
     * If URL represents a directory.
     */
    public final boolean isDirectory;
    
    /**
     * Private, so instances come only from parse.
     */
    private LocalFilesystemURL(Uri uri, String fsName, String fsPath, boolean isDirectory) {
        this.uri = uri;
        this.fsName = fsName;
        this.path = fsPath;
        this.isDirectory = isDirectory;
    }

    /**
     * Parses a URL, returns null if it's invalid.
     * @param uri the pseudo-URI pointing to a local filesystem file.
     * @return A LocalFilesystemURL for the given URI.
     */
    public static LocalFilesystemURL parse(Uri uri) {
        // Any scheme other than exactly "cdvfile" yields null.
        if (!FILESYSTEM_PROTOCOL.equals(uri.getScheme())) {
            return null;
        }
        String path = uri.getPath();
        if (path.length() < 1) {
            return null;
        }
        // The search starts at index 1 to skip the leading slash. "/persistent" has no second
        // slash, so it yields null.
        int firstSlashIdx = path.indexOf('/', 1);
        if (firstSlashIdx < 0) {
            return null;
        }
        String fsName = path.substring(1, firstSlashIdx);
        // The path keeps its leading slash. "/persistent/a/b.txt" gives fsName "persistent" and
        // path "/a/b.txt".
        path = path.substring(firstSlashIdx);
        // A trailing slash marks a directory. "/persistent/dir/" gives path "/dir/" and
        // isDirectory true, and "/persistent/" gives "/".
        boolean isDirectory = (path.charAt(path.length() - 1) == '/');

        return new LocalFilesystemURL(uri, fsName, path, isDirectory);
    }
    
    /**
     * Parses a URL, returns null if it's invalid.
     * @param url the pseudo-URI pointing to a local filesystem file.
     * @return A LocalFilesystemURL for the given URL.
     */
    public static LocalFilesystemURL parse(String url) {
        return parse(Uri.parse(url));
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
