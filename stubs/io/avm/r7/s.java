/*
 * Stand-in for outside code that is not part of this app and can't be had here. The game
 * activity calls g before the native game loads; this stand-in only lets that call return.
 */
package io.avm.r7;

import android.content.Context;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Context context) {
        Log.i("stubs", "io.avm.r7.s.g (stand-in)");
    }
}
