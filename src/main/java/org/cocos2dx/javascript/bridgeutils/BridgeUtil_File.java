/*
 * File operations for the lobby bridge: a recursive delete that judges success by checking the
 * path afterwards, and an existence check.
 */
package org.cocos2dx.javascript.bridgeutils;

import java.io.File;

/**
 * File helpers behind the lobby's unlink and if-exists actions.
 */
public class BridgeUtil_File {

    /**
     * Deletes a file, or a folder with all it holds; answers whether the path is gone.
     */
    public static boolean DeleteFolder(String path) {
        File file = new File(path);
        deleteAll(file);
        return !file.exists();
    }

    private static void deleteAll(File file) {
        // listFiles is null for a plain file or an unreadable folder. Children go first because a
        // folder must be empty before File.delete removes it.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    public static boolean FileOrFolderExists(String path) {
        return new File(path).exists();
    }
}
