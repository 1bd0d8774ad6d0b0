/*
 * Checked exception raised when an encoding cannot be handled.
 */
package org.cocos2dx.javascript.file;

public class EncodingException extends Exception {
    public EncodingException(String message) {
        super(message);
    }
}
