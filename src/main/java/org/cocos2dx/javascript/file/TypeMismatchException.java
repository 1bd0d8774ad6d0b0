/*
 * Checked exception signalling a type mismatch, carrying only a message.
 */
package org.cocos2dx.javascript.file;

public class TypeMismatchException extends Exception {
    public TypeMismatchException(String message) {
        super(message);
    }
}
