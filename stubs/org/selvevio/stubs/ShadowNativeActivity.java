/*
 * Stand-in for the native game. NativeActivity.onCreate loads the library named by the
 * activity's android.app.lib_name meta-data and starts its code, which Robolectric can't do. This
 * shadow (named in robolectric.properties) reads the same meta-data, shows one line saying which
 * library would run, and completes the activity's creation; the native callbacks stay no-ops.
 */
package org.selvevio.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        String library = "main";
        try {
            ActivityInfo info = nativeActivity.getPackageManager().getActivityInfo(
                    nativeActivity.getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString(NativeActivity.META_DATA_LIB_NAME) != null) {
                library = info.metaData.getString(NativeActivity.META_DATA_LIB_NAME);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Error getting activity info", e);
        }
        Log.i("stubs", "native game lib" + library + ".so started (stand-in)");
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
        TextView screen = new TextView(nativeActivity);
        screen.setText("Native game running: lib" + library + ".so (stand-in)");
        nativeActivity.setContentView(screen);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
