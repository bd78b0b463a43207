/*
 * Runs the game as a NativeActivity and connects it to the driver and game-file import flows. Its
 * lifecycle callbacks attach and detach both flows and forward picker results to them, and its
 * public methods only delegate to the flows or to DriverStore.
 */
package org.selvevio;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

import com.android.support.Main;

import io.avm.r7.s;

public class ImportActivity extends NativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These calls come before super.onCreate, which for NativeActivity loads and starts the
        // native code, so the launch slot is pinned before that code runs.
        Main.Start(this);
        s.g(this);
        DriverStore.pinLaunchSlot(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DriverFlow.attach(this);
        GameFileImport.attach(this);
    }

    @Override
    protected void onPause() {
        // Detach runs on both pause and destroy. DriverFlow.detach ignores a host it no longer
        // holds, so the second call does nothing there.
        GameFileImport.detach(this);
        DriverFlow.detach(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        GameFileImport.detach(this);
        DriverFlow.detach(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both flows; DriverFlow.result ignores any request code other than
        // its own.
        DriverFlow.result(this, requestCode, resultCode, data);
        GameFileImport.onActivityResult(this, requestCode, resultCode, data);
    }

    public boolean hasDriverImport() {
        return DriverStore.hasAdrenotools(this);
    }

    /**
     * activeDriver is remembered by DriverFlow and shown as the driver active this launch.
     */
    public void importDriverZip(String activeDriver) {
        DriverFlow.openImport(this, activeDriver);
    }

    public void manageDrivers(String activeDriver) {
        DriverFlow.openManage(this, activeDriver);
    }

    public boolean hasGameFileImport() {
        return GameFileImport.isSupported(this);
    }

    public void importGameFile() {
        GameFileImport.openImport(this);
    }

    public void manageGameFile() {
        GameFileImport.openManage(this);
    }

    public String resolveGameFileAocDir() {
        return GameFileImport.resolveStartupAocDir(this);
    }
}
