/*
 * Stand-in for the desugar runtime's ThrowableExtension (part of Android's build tools, served by
 * no registry): only the member that the app calls.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
