/*
 * Holds one shared debug switch, fixed at false.
 */
package com.eldebex.smsparser3;

public final class DebugFlags {

    public final static Boolean flag = false;
}
