/*
 * Launcher screen that starts the game activity as soon as game data is ready and no driver or
 * data import is running; otherwise it shows status, import progress and a retry button.
 * maybeAutoLaunch guards launchGame, and syncUi redraws the controls from DriverFlow and
 * GameDataImport state. dataSync is registered with GameDataImport only while the screen is
 * resumed, so import changes either redraw it or trigger the launch. A failed launch sets
 * launchFailed, which stops automatic retries until Retry Launch is pressed or a new intent
 * arrives.
 */
package org.selvevio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class LaunchActivity extends Activity {
    /**
     * Meta-data key on this activity's manifest entry naming the class to launch;
     * DEFAULT_GAME_ACTIVITY is used when it is absent or empty.
     */
    private static final String META_GAME_ACTIVITY = "org.selvevio.game_activity";
    private static final String EXTRA_LAUNCH_GAME = "org.selvevio.extra.LAUNCH_GAME";
    private static final String DEFAULT_GAME_ACTIVITY = "org.selvevio.ImportActivity";
    private static WeakReference<LaunchActivity> current =
            new WeakReference<>(null);
    /**
     * Static, so a launch error message outlives a recreated activity; Retry Launch clears it.
     */
    private static String opStatus;
    private TextView dataStatus;
    private TextView feedback;
    private ProgressBar progress;
    private Button importDataButton;
    private Button retryButton;
    private boolean resumed;
    private boolean launching;
    private boolean launchFailed;
    /**
     * Does nothing unless the screen is resumed. After a failed launch it only refreshes the
     * screen; otherwise it tries to launch and refreshes only if no launch started.
     */
    private final Runnable dataSync = () -> {
        if (!resumed || isFinishing() || isDestroyed()) {
            return;
        }
        if (launchFailed || !maybeAutoLaunch()) {
            syncUi();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        // Called for its side effect of creating the app-specific external files directory; the
        // returned path is not used.
        getExternalFilesDir(null);
        if (!DriverStore.isLaunchPinned()) {
            DriverStore.cleanupStaleAsync(getApplicationContext());
        }
        GameDataImport.resumePendingIfNeeded(this);
        // A successful auto-launch finishes this activity before any views exist, so retryButton
        // stays null and syncUi returns early.
        if (maybeAutoLaunch()) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 16 dp is
        // 44.5, giving 44 px, and 10 dp is 28.0, giving 28 px.
        int padding = (int) (16 * density + 0.5f);
        int gap = (int) (10 * density + 0.5f);
        ScrollView scroll = new ScrollView(this);
        // Each side uses the larger of the system window inset and the cutout safe inset, plus the
        // base padding; the insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            DisplayCutout cutout = insets.getDisplayCutout();
            int left = insets.getSystemWindowInsetLeft();
            int top = insets.getSystemWindowInsetTop();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            if (cutout != null) {
                left = Math.max(left, cutout.getSafeInsetLeft());
                top = Math.max(top, cutout.getSafeInsetTop());
                right = Math.max(right, cutout.getSafeInsetRight());
                bottom = Math.max(bottom, cutout.getSafeInsetBottom());
            }
            view.setPadding(left + padding, top + padding,
                    right + padding, bottom + padding);
            return insets;
        });

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);

        TextView appName = new TextView(this);
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        appName.setText(label == null || label.length() <= 0 ? "NX2A" : label);
        appName.setTextSize(20f);
        content.addView(appName);

        // The status text and import button exist only for paired builds; syncUi skips them while
        // they are null.
        if (GameDataImport.isPaired(this)) {
            dataStatus = new TextView(this);
            dataStatus.setPadding(0, gap, 0, gap);
            content.addView(dataStatus);
        }

        feedback = new TextView(this);
        feedback.setPadding(0, 0, 0, gap);
        feedback.setVisibility(View.GONE);
        content.addView(feedback);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        content.addView(progress);

        if (GameDataImport.isPaired(this)) {
            importDataButton = addButton(content, "Import Game Data ZIP", ignored -> {
                // Clicks are ignored while any op or a launch is in progress, in addition to the
                // button being disabled.
                if (!DriverFlow.isBusy() && !GameDataImport.isBusy() && !launching) {
                    GameDataImport.openPicker(this);
                }
            });
        }
        retryButton = addButton(content, "Retry Launch", ignored -> {
            // Clears the failure state and message before trying again; launchGame redraws the
            // screen on both success and failure.
            launchFailed = false;
            opStatus = null;
            launchGame();
        });
        retryButton.setVisibility(View.GONE);

        setContentView(scroll);
        scroll.requestApplyInsets();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, and clearing launchFailed lets the new
        // intent try the launch again.
        setIntent(intent);
        launchFailed = false;
        if (resumed) {
            maybeAutoLaunch();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameDataImport.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        current = new WeakReference<>(this);
        // The same runnable is passed to clearListener in onPause, so only this screen's listener
        // is removed.
        GameDataImport.setListener(dataSync);
        // After a failed launch no automatic retry happens here, so the error message and Retry
        // button stay visible.
        if (!launchFailed && maybeAutoLaunch()) {
            return;
        }
        syncUi();
    }

    @Override
    protected void onPause() {
        resumed = false;
        GameDataImport.clearListener(dataSync);
        if (current.get() == this) {
            current.clear();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a driver op, a data import or a launch is in progress.
        if (DriverFlow.isBusy() || GameDataImport.isBusy() || launching) {
            return;
        }
        super.onBackPressed();
    }

    private Button addButton(LinearLayout parent, String text, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(action);
        parent.addView(button);
        return button;
    }

    /**
     * The conditions short-circuit, so launchGame runs only after every cheaper check passes. The
     * result is true only when the game activity was started.
     */
    private boolean maybeAutoLaunch() {
        return !isFinishing() && !isDestroyed()
                && !DriverFlow.isBusy() && !GameDataImport.isBusy()
                && !launching && GameDataImport.isReadyForLaunch(this)
                && launchGame();
    }

    private void syncUi() {
        if (retryButton == null) {
            return;
        }
        boolean driverBusy = DriverFlow.isBusy();
        GameDataImport.Snapshot data = GameDataImport.snapshot(this);
        // Import activity counts only for paired builds, and an unpaired build is always ready to
        // launch.
        boolean importing = data.paired && data.busy;
        boolean busy = driverBusy || importing;
        boolean locked = busy || launching;
        boolean readyForLaunch = !data.paired || data.ready;

        if (dataStatus != null) {
            dataStatus.setText(data.statusText);
        }
        if (importDataButton != null) {
            // The import button is hidden once data is ready or the inventory is invalid, and it
            // is disabled while anything is locked.
            importDataButton.setVisibility(data.ready || data.invalidInventory
                    ? View.GONE : View.VISIBLE);
            importDataButton.setEnabled(!locked);
        }
        retryButton.setVisibility(launchFailed && readyForLaunch ? View.VISIBLE : View.GONE);
        retryButton.setEnabled(!locked && readyForLaunch);

        // A determinate bar is used when the import reports progress in permille against a max of
        // 1000: for example, 425 fills 42.5 percent. Other busy states show an indeterminate bar.
        if (importing && !data.indeterminate) {
            progress.setIndeterminate(false);
            progress.setMax(1000);
            progress.setProgress(data.progressPermille);
            progress.setVisibility(View.VISIBLE);
        } else if (busy) {
            progress.setIndeterminate(true);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
        // The screen is kept on only while an op or import runs, and the flag is cleared again
        // when it ends.
        if (busy) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        String message;
        // A game data import error takes priority over opStatus.
        if (data.paired && data.errorText != null && !data.errorText.isEmpty()) {
            message = "Game data import error: " + data.errorText;
        } else if (opStatus != null && !opStatus.isEmpty()) {
            message = opStatus;
        } else {
            message = null;
        }
        if (message != null) {
            feedback.setText(message);
            feedback.setVisibility(View.VISIBLE);
        } else {
            feedback.setVisibility(View.GONE);
        }
    }

    /**
     * Rechecks every guard, because Retry Launch calls this directly. launching is set and the
     * screen redrawn before the launch, so all controls are locked while it is in progress.
     */
    private boolean launchGame() {
        if (DriverFlow.isBusy() || GameDataImport.isBusy()
                || launching || !GameDataImport.isReadyForLaunch(this)) {
            return false;
        }
        launching = true;
        syncUi();
        DriverStore.pinLaunchSlot(this);
        String target = DEFAULT_GAME_ACTIVITY;
        try {
            ActivityInfo self = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
            if (self.metaData != null) {
                String configured = self.metaData.getString(META_GAME_ACTIVITY);
                if (configured != null && !configured.isEmpty()) {
                    target = configured;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            // An explicit intent by class name within this package. On success this activity
            // finishes, so Back from the game does not return here.
            startActivity(new Intent()
                    .setClassName(this, target));
            launchFailed = false;
            finish();
            return true;
        } catch (RuntimeException e) {
            launching = false;
            launchFailed = true;
            Log.e("nx2a", "[RED] Failed to launch game activity " + target, e);
            opStatus = "Cannot launch game: " + e.getMessage();
            syncUi();
            return false;
        }
    }
}
