/*
 * Stand-in for the DJI SDK packer's installer (com.cySdkyc.clx.Helper), which no registry serves:
 * the served SDK jar ships its packer helper under another name. On a phone the real one unpacks the
 * SDK's protected classes; here there is nothing to unpack, so install does nothing.
 */
package com.cySdkyc.clx;

import android.content.Context;

public final class Helper {
    private Helper() {
    }

    public static void install(Context context) {
    }
}
