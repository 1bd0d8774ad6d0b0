/*
 * Checked exception raised when a file already exists.
 */
package org.cocos2dx.javascript.file;

public class FileExistsException extends Exception{

    public FileExistsException(String msg) {
        super(msg);
    }

}
