/*
 * Checked exception thrown by the data and file code, with an optional message.
 */
package com.sonyericsson.app.greenapp.exception;

public final class AppException extends Exception {

    public AppException(){
        super();
    }

    public AppException(String message){
        super(message);
    }
}
