/*
 * Prints the exception's stack trace, then shows a toast: a string resource code for the int
 * overload, or literal text for the String overload.
 */
package com.eldebex.smsparser3.domain;

import com.eldebex.smsparser3.util.ToastNotifier;

public final class ErrorReporter {

    public static void reportError(Exception exception, int errorCode) {
        exception.printStackTrace();
        ToastNotifier.getInstance().showResourceError(errorCode);
    }

    public static void reportError(Exception exception, String errorMessage) {
        exception.printStackTrace();
        ToastNotifier.getInstance().showError(errorMessage);
    }
}
