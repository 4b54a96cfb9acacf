package com.example.webviewapp;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Asks Google Play whether an update of the app is available and, when an immediate update is
 * allowed, offers it in a dialog.
 */
final class AppUpdatePrompt {

    private final Activity activity;
    private final AppUpdateManager updateManager;
    private AlertDialog dialog;

    AppUpdatePrompt(Activity activity) {
        this(activity, AppUpdateManagerFactory.create(activity));
    }

    AppUpdatePrompt(Activity activity, AppUpdateManager updateManager) {
        this.activity = activity;
        this.updateManager = updateManager;
    }

    /**
     * Play answers off the main thread; the listener runs on it while the activity is started. A
     * failed check shows nothing.
     */
    void checkInBackground() {
        updateManager.getAppUpdateInfo().addOnSuccessListener(activity, info -> {
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                    || !info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    || (dialog != null && dialog.isShowing())) {
                return;
            }
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(R.string.update_message)
                    .setPositiveButton(R.string.update_now, (shown, which) ->
                            updateManager.startUpdateFlow(
                                    info,
                                    activity,
                                    AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)))
                    .setNegativeButton(R.string.update_later, null)
                    .show();
        });
    }

    void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
