package com.sonyericsson.app.error;

/**
 * Exception for when settings cannot be written to storage.
 */
public final class StorageException extends Exception {

}
