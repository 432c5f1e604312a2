/*
 * Stand-in for an unknown dual-SIM device helper that no registry serves (a device, not rebuilt):
 * it reports no dual-SIM signal, so Settings2.hasSimSignal is false and the app falls back to
 * the active subscriptions.
 */
package com.b.a;

import android.content.Context;

public class a {
    public a(Context context) {
    }

    /** The signal state of a SIM slot; 0 means no signal. */
    public static int a() {
        return 0;
    }
}
