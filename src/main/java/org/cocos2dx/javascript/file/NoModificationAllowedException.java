/*
 * Checked exception signalling that modification is not allowed.
 */
package org.cocos2dx.javascript.file;

public class NoModificationAllowedException extends Exception {
    public NoModificationAllowedException(String message) {
        super(message);
    }
}
