/*
 * Checks Google Play for a newer app version when constructed and runs a flexible in-app update.
 * An available update starts the download flow on the host activity. A finished download, found at
 * check time or reported later by the install-state listener, brings up a dialog whose button
 * completes the install. The listener is registered in the constructor and removes itself once the
 * state reaches INSTALLED, while the public register and unregister methods let the host pair it
 * with its own lifecycle.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;
import android.widget.Button;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import mic.app.gastosdiarios_clasico.R;

public class UpdateManager {

    /**
     * Request code passed to startUpdateFlowForResult, so the host activity can recognise the
     * flow's result in its activity-result callback.
     */
    public static final int REQUEST_CODE_UPDATE = 1501;
    private static final String TAG = "UPDATE_MANAGER";

    private final Context context;
    private final Activity activity;
    private final AppUpdateManager appUpdateManager;
    private final InstallStateUpdatedListener installStateUpdateListener;

    public UpdateManager(Context context) {
        this.context = context;
        // The cast means the context given must be an Activity; otherwise construction throws a
        // ClassCastException.
        activity = (Activity) context;
        appUpdateManager = AppUpdateManagerFactory.create(context);
        // The check is asynchronous and only its success is handled; the DOWNLOADED branch covers
        // an update downloaded earlier but not yet installed.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                Log.i(TAG, "Update available.");
                startFlow(appUpdateInfo);
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                showDialogCompleteUpdate(appUpdateManager);
            } else {
                Log.i(TAG, "No update available.");
            }
        });
        installStateUpdateListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                Log.i(TAG, "state: DOWNLOADED");
                showDialogCompleteUpdate(appUpdateManager);
            } else if (state.installStatus() == InstallStatus.INSTALLED) {
                Log.i(TAG, "state: INSTALLED");
                unregisterListener();
            } else {
                Log.i(TAG, "other state: " + state.installStatus());
            }
        };
        // Registered right away, before the asynchronous check returns, so progress from a flow
        // started by that check is not missed.
        registerListener();
    }

    private void startFlow(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    activity, REQUEST_CODE_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            // A failure to launch the flow is only printed, so no update starts from this check.
            e.printStackTrace();
        }
    }

    private void showDialogCompleteUpdate(AppUpdateManager appUpdateManager) {
        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialogInstall = customDialog.buildDialog(R.layout.dialog_install_update, true);
        customDialog.setTextDialog(R.id.textLine1);
        Button buttonInstall = dialogInstall.findViewById(R.id.buttonInstall);
        buttonInstall.setOnClickListener(v -> {
            // completeUpdate has Play install the downloaded update and restart the app.
            appUpdateManager.completeUpdate();
            dialogInstall.dismiss();
        });
    }

    public void registerListener() {
        appUpdateManager.registerListener(installStateUpdateListener);
    }

    public void unregisterListener() {
        appUpdateManager.unregisterListener(installStateUpdateListener);
    }

}
