/*
 * Checked exception signalling a modification that is not valid.
 */
package org.cocos2dx.javascript.file;

public class InvalidModificationException extends Exception {
    public InvalidModificationException(String message) {
        super(message);
    }
}
