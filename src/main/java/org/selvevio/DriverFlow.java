/*
 * Coordinates importing and selecting GPU drivers for a host activity. It opens the system
 * document picker for a ZIP, runs DriverStore work on a background thread and reports the outcome
 * in dialogs. Static flags shared across activities track a running operation (opBusy) and an open
 * picker (picking), and isBusy lets other screens wait while either is set. Result messages are
 * parked in notice and shown by attach, so a message produced while no activity is attached
 * appears on the next attach. The host must forward onResume, onPause and onActivityResult to
 * attach, detach and result.
 */
package org.selvevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

final class DriverFlow {
    /**
     * A unit of driver work run off the main thread. It returns the stored state after the change,
     * or throws to report failure through the exception message.
     */
    interface DriverOp {
        DriverStore.State run(Context context) throws Exception;
    }

    /**
     * Always invoked on the main thread. success is true exactly when no exception was thrown, and
     * then error is null, though state can still be null if the op returned null.
     */
    interface OpCallback {
        void onDone(boolean success, DriverStore.State state, String error);
    }

    /**
     * Request code that result uses to recognise the picker's reply; results with other codes are
     * ignored, so the host can forward every result here.
     */
    static final int REQUEST_DRIVER = 17490;

    private static final String RESTART_NOTICE =
            "Changes take effect on the next app launch. Close and reopen the app to apply "
                    + "(the app will not restart automatically).";
    private static final String TRUSTED_NOTICE =
            "Import GPU driver ZIPs (such as Turnip) from trusted sources only.";

    /**
     * Main-thread handler that runAsync uses to clear opBusy and deliver callbacks, so flag
     * changes and dialogs happen on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so this static field never keeps a finished activity alive; it is empty until
     * the first attach.
     */
    private static WeakReference<Activity> activity = new WeakReference<>(null);

    /**
     * Message waiting to be shown by attach; null means nothing is pending.
     */
    private static String notice;
    /**
     * Whether the pending dialog should offer the Manage Drivers button; it is set together with
     * notice by showNotice.
     */
    private static boolean imported;
    private static boolean opBusy;
    private static boolean picking;
    /**
     * Last non-empty driver name passed to openImport or openManage; showManage shows an empty
     * value as "Unknown".
     */
    private static String lastActiveDriver = "";

    private DriverFlow() {}

    static boolean isBusy() {
        return opBusy || picking;
    }

    /**
     * setType accepts any file, while EXTRA_MIME_TYPES narrows the picker's suggested types to the
     * three listed.
     */
    static Intent buildPickerIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                        "application/zip", "application/x-zip-compressed", "application/octet-stream" });
    }

    /**
     * Returns false without running anything while another op is running, so at most one op runs
     * at a time. The worker gets the application context, so the thread holds no reference to the
     * activity. opBusy stays true until the main thread has handled the result.
     */
    static boolean runAsync(Context context, DriverOp op, OpCallback callback) {
        if (opBusy) {
            return false;
        }
        opBusy = true;
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            DriverStore.State state = null;
            String error = null;
            try {
                state = op.run(appContext);
            } catch (Exception e) {
                Log.e("nx2a", "[RED] GPU driver action failed", e);
                String msg = e.getMessage();
                // A null or empty message falls back to toString, which includes the exception
                // class name, so a failure always carries some error text.
                error = (msg == null || msg.isEmpty()) ? e.toString() : msg;
            }
            final DriverStore.State finalState = state;
            final String finalError = error;
            MAIN.post(() -> {
                // Cleared before the callback runs, so the callback can itself start another op,
                // as the manage dialog's actions do.
                opBusy = false;
                if (callback != null) {
                    callback.onDone(finalError == null, finalState, finalError);
                }
            });
        }, "gpu-driver-op").start();
        return true;
    }

    /**
     * Records the host, then shows a pending notice once and clears it. If the host is finishing
     * or destroyed, the notice stays pending for the next attach.
     */
    static void attach(Activity host) {
        activity = new WeakReference<>(host);
        if (notice == null || host.isFinishing() || host.isDestroyed()) {
            return;
        }
        final String message = notice;
        final boolean showManage = imported;
        // Cleared before the dialog is built, so a later attach cannot show the same message
        // twice.
        notice = null;
        imported = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle("GPU Driver Import")
                .setMessage(message)
                .setPositiveButton("OK", null);
        if (showManage) {
            // No driver name is available here, so the manage dialog reuses the name remembered
            // from the last open call.
            builder.setNeutralButton("Manage Drivers", (dialog, which) ->
                    openManage(host, lastActiveDriver));
        }
        builder.show();
    }

    /**
     * Clears the reference only when it still points to this host, so a late detach from an old
     * activity cannot drop a newer one.
     */
    static void detach(Activity host) {
        if (activity.get() == host) {
            activity.clear();
        }
    }

    /**
     * Runs on the UI thread. The driver name is remembered even when the host is finishing. The
     * picker opens only when the adrenotools hooks exist and no op or picker is active, and
     * picking stays set until result or a launch failure clears it.
     */
    static void openImport(Activity host, String activeDriver) {
        host.runOnUiThread(() -> {
            rememberActive(activeDriver);
            if (host.isFinishing() || host.isDestroyed()) {
                return;
            }
            if (!DriverStore.hasAdrenotools(host)) {
                new AlertDialog.Builder(host)
                        .setTitle("GPU Driver Import")
                        .setMessage("This APK does not include libadrenotools hooks.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }
            if (opBusy || picking) {
                new AlertDialog.Builder(host)
                        .setTitle("GPU Driver Import")
                        .setMessage("A GPU driver action is already in progress.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }
            picking = true;
            Toast.makeText(host, "Select a GPU driver ZIP from a trusted source.",
                    Toast.LENGTH_SHORT).show();
            try {
                host.startActivityForResult(buildPickerIntent(), REQUEST_DRIVER);
            } catch (RuntimeException e) {
                picking = false;
                String msg = e.getMessage();
                // Goes through showNotice, so the message appears on whichever activity is
                // attached, or waits for the next attach.
                showNotice("Cannot open the file picker: " + msg, false);
            }
        });
    }

    /**
     * picking is cleared for every reply with this code, including a cancelled pick, so a
     * cancelled pick no longer blocks other actions. Only a successful reply with a URI starts an
     * import.
     */
    static void result(Activity host, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_DRIVER) {
            return;
        }
        picking = false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        Toast.makeText(host, "Importing GPU driver ZIP from trusted source...",
                Toast.LENGTH_LONG).show();
        // The import runs on the worker thread. A failure, or a missing state, keeps the earlier
        // selection and shows an error. A success shows the new selection with the Manage Drivers
        // button offered.
        boolean queued = runAsync(host, ctx -> DriverStore.importZip(ctx, uri),
                (success, state, error) -> {
                    if (!success || state == null) {
                        showNotice("Import failed: " + error + "\n\n"
                                + "Previous driver selection was kept.", false);
                        return;
                    }
                    showNotice("Selected for next launch:\n" + state.summary() + "\n\n"
                            + RESTART_NOTICE + "\n\n" + TRUSTED_NOTICE, true);
                });
        // If another op is already running, the chosen ZIP is not imported and the user is told
        // so.
        if (!queued) {
            showNotice("A GPU driver action is already in progress.", false);
        }
    }

    /**
     * Applies the same alive, hooks and busy checks as openImport before building the manage
     * dialog.
     */
    static void openManage(Activity host, String activeDriver) {
        host.runOnUiThread(() -> {
            rememberActive(activeDriver);
            if (host.isFinishing() || host.isDestroyed()) {
                return;
            }
            if (!DriverStore.hasAdrenotools(host)) {
                new AlertDialog.Builder(host)
                        .setTitle("Manage Drivers")
                        .setMessage("This APK does not include libadrenotools hooks.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }
            if (opBusy || picking) {
                new AlertDialog.Builder(host)
                        .setTitle("Manage Drivers")
                        .setMessage("A GPU driver action is already in progress.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }
            showManage(host, null);
        });
    }

    /**
     * Builds the dialog from the state DriverStore.load returns. Build Default and System Driver
     * rows always appear, and a row for the imported driver appears only in CUSTOM mode. Each
     * radio sits in its own row with no RadioGroup, so the checked mark comes only from the stored
     * mode. Clicking the mode that is already selected does nothing; any other choice dismisses
     * the dialog and runs the change.
     */
    private static void showManage(Activity host, String extraMessage) {
        if (host.isFinishing() || host.isDestroyed()) {
            return;
        }
        DriverStore.State state = DriverStore.load(host);
        String active = (lastActiveDriver == null || lastActiveDriver.isEmpty())
                ? "Unknown" : lastActiveDriver;
        StringBuilder message = new StringBuilder();
        message.append("Active this launch: ").append(active).append("\n")
                .append("Selected for next launch: ").append(state.summary()).append("\n\n")
                .append(RESTART_NOTICE).append("\n\n")
                .append(TRUSTED_NOTICE);
        if (extraMessage != null && !extraMessage.isEmpty()) {
            message.append("\n\n").append(extraMessage);
        }

        // A 20 dp margin in pixels: at density 2.75 the sides get 55 px and the top and bottom 27
        // px.
        int pad = (int) (20 * host.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, pad / 2);

        TextView text = new TextView(host);
        text.setText(message.toString());
        content.addView(text);

        // Created before the rows so the Remove and radio listeners can dismiss this dialog.
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("Manage Drivers")
                .setPositiveButton("Done", null)
                .create();

        RadioButton defaultRadio = addRadioRow(host, content, "Build Default",
                state.mode == DriverStore.Mode.DEFAULT, null);
        RadioButton systemRadio = addRadioRow(host, content, "System Driver",
                state.mode == DriverStore.Mode.SYSTEM, null);

        if (state.mode == DriverStore.Mode.CUSTOM) {
            Button removeButton = new Button(host);
            removeButton.setText("Remove");
            removeButton.setOnClickListener(v -> new AlertDialog.Builder(host)
                    .setTitle("Remove imported driver")
                    .setMessage("Remove " + state.displayName + "?\n\n"
                            + "Next launch will use Build Default. The currently loaded driver "
                            + "stays active until you close and reopen the app.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove", (d, w) -> {
                        // The manage dialog closes first; runManageAction reopens a fresh one that
                        // shows the new state once the reset finishes.
                        dialog.dismiss();
                        runManageAction(host, "Removing imported driver...",
                                DriverStore::resetDefault,
                                "Imported driver removed. Build Default will be used on the next "
                                        + "app launch.");
                    })
                    .show());
            // Always checked because this row exists only in CUSTOM mode; its label is the stored
            // summary.
            addRadioRow(host, content, state.summary(), true, removeButton);
        }

        ScrollView scroll = new ScrollView(host);
        scroll.addView(content);
        dialog.setView(scroll);
        dialog.show();

        // The listeners compare against the state loaded when the dialog was built, not against a
        // fresh load.
        defaultRadio.setOnClickListener(v -> {
            if (state.mode == DriverStore.Mode.DEFAULT) {
                return;
            }
            dialog.dismiss();
            runManageAction(host, "Selecting Build Default...", DriverStore::resetDefault,
                    "Build Default selected for next launch.");
        });
        systemRadio.setOnClickListener(v -> {
            if (state.mode == DriverStore.Mode.SYSTEM) {
                return;
            }
            dialog.dismiss();
            runManageAction(host, "Selecting System Driver...", DriverStore::setSystem,
                    "System Driver selected for next launch.");
        });
    }

    /**
     * With a width of 0 and a weight of 1, the radio takes the rest of the row, so the optional
     * action button keeps its own width at the end.
     */
    private static RadioButton addRadioRow(Activity host, LinearLayout parent, String label,
                                           boolean checked, Button action) {
        LinearLayout row = new LinearLayout(host);
        RadioButton radio = new RadioButton(host);
        radio.setId(View.generateViewId());
        radio.setText(label);
        radio.setChecked(checked);
        row.addView(radio, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (action != null) {
            row.addView(action);
        }
        parent.addView(row);
        return radio;
    }

    /**
     * Shows a non-cancelable waiting dialog while the op runs. When the op finishes, the dialog is
     * dismissed and the manage dialog reopens with the success text or the error. Nothing happens
     * if the host is already finishing.
     */
    private static void runManageAction(Activity host, String waitingMessage, DriverOp op,
                                        String successMessage) {
        if (host.isFinishing() || host.isDestroyed()) {
            return;
        }
        AlertDialog wait = new AlertDialog.Builder(host)
                .setMessage(waitingMessage)
                .setCancelable(false)
                .show();
        boolean queued = runAsync(host, op, (success, state, error) -> {
            try {
                if (wait.isShowing()) {
                    wait.dismiss();
                }
            } catch (IllegalArgumentException ignored) {
                // The host activity may have already been destroyed.
            }
            // If the host is gone, no new dialog is shown; the change has already been made or
            // refused by then.
            if (host.isFinishing() || host.isDestroyed()) {
                return;
            }
            showManage(host, success
                    ? successMessage
                    : "Action failed: " + error + " Previous driver selection was kept.");
        });
        // Another op is running, so the waiting dialog closes at once and the manage dialog
        // reopens with a busy note.
        if (!queued) {
            try {
                if (wait.isShowing()) {
                    wait.dismiss();
                }
            } catch (IllegalArgumentException ignored) {
                // The host activity may have already been destroyed.
            }
            showManage(host, "A GPU driver action is already in progress.");
        }
    }

    /**
     * A null or empty name is ignored, so a later call without a name keeps the earlier one.
     */
    private static void rememberActive(String driverName) {
        if (driverName != null && !driverName.isEmpty()) {
            lastActiveDriver = driverName;
        }
    }

    /**
     * Stores the message and shows it right away if an activity is attached; otherwise attach
     * shows it later. managePage decides whether the Manage Drivers button is offered.
     */
    private static void showNotice(String message, boolean managePage) {
        notice = message;
        imported = managePage;
        Activity host = activity.get();
        if (host != null) {
            attach(host);
        }
    }
}
