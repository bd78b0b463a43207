/*
 * Stand-in for outside code that is not part of this app and can't be had here. The game
 * activity calls Start before the native game loads; this stand-in only lets that call return.
 */
package com.android.support;

import android.content.Context;
import android.util.Log;

public final class Main {
    private Main() {}

    public static void Start(Context context) {
        Log.i("stubs", "com.android.support.Main.Start (stand-in)");
    }
}
