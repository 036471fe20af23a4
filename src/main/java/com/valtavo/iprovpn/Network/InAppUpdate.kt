/*
 * Decides whether and how to offer an app update through Play's in-app update API, based on the
 * update priority and how many days the installed version has been stale. The constructor fetches
 * update info once. It then starts an immediate or flexible flow through startUpdate, or falls
 * back to a custom store dialog, and registers itself as an install-state listener. The host
 * activity must forward onResume, onActivityResult and onDestroy. currentType, set by startUpdate,
 * tells onResume which kind of flow to resume or finish, and a finished flexible download appears
 * as a snackbar whose action installs it.
 */
package com.valtavo.iprovpn.Network

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.utils.SessionManager

import java.util.Objects

class InAppUpdate(activity: Activity) : InstallStateUpdatedListener {
    /**
     * Request code passed to every update flow; onActivityResult ignores results that carry any
     * other code.
     */
    private val MY_REQUEST_CODE = 500
    private val parentActivity: Activity = activity
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    private lateinit var sessionManager: SessionManager
    /**
     * Type of the last started flow. It starts at 0, which equals AppUpdateType.FLEXIBLE, so
     * onResume checks for a downloaded flexible update even before any flow has been started.
     */
    private var currentType = 0
    init {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Priority 5 goes straight to an immediate update when Play allows one; if it is
                // not allowed, nothing is shown at all.
                if (appUpdateInfo.updatePriority() == 5) {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                    }
                } else if (appUpdateInfo.updatePriority() == 4) {
                    // Staleness is null when Play has no record of the update yet, which skips
                    // both branches. Example: 4 stale days fails the 5-day immediate check but
                    // passes the 3-day check, so a flexible flow starts if allowed.
                    val staleDays = appUpdateInfo.clientVersionStalenessDays()
                    if (staleDays != null && staleDays >= 5 && appUpdateInfo
                            .isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    ) {
                        startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                    } else if (staleDays != null && staleDays >= 3 && appUpdateInfo
                            .isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ) {
                        startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                    }
                } else if (appUpdateInfo.updatePriority() == 3) {
                    // Same tiered scheme with wider thresholds: immediate from 30 stale days,
                    // flexible from 15.
                    val staleDays = appUpdateInfo.clientVersionStalenessDays()
                    if (staleDays != null && staleDays >= 30 && appUpdateInfo
                            .isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    ) {
                        startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                    } else if (staleDays != null && staleDays >= 15 && appUpdateInfo
                            .isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ) {
                        startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                    }
                } else if (appUpdateInfo.updatePriority() == 2) {
                    // Lowest staleness-based tier: flexible from 30 days, immediate only from 90.
                    val staleDays = appUpdateInfo.clientVersionStalenessDays()
                    if (staleDays != null && staleDays >= 90 && appUpdateInfo
                            .isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    ) {
                        startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                    } else if (staleDays != null && staleDays >= 30 && appUpdateInfo
                            .isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ) {
                        startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                    }
                } else if (appUpdateInfo.updatePriority() == 1) {
                    // Priority 1 starts a flexible flow regardless of staleness and without
                    // checking isUpdateTypeAllowed.
                    startUpdate(appUpdateInfo, AppUpdateType.FLEXIBLE)
                } else {
                    // Any other priority, including Play's default of 0, shows a non-cancellable
                    // custom dialog that sends the user to the store listing instead of running an
                    // in-app flow.
                    val dialog = AlertDialog.Builder(activity).create()
                    val inflater = LayoutInflater.from(activity)
                    val dialogView: View = inflater.inflate(R.layout.update_layout, null)
                    // A transparent window background lets the inflated layout's own background
                    // show instead of the default dialog frame.
                    Objects.requireNonNull(dialog.window)
                        ?.setBackgroundDrawableResource(android.R.color.transparent)
                    dialog.setCancelable(false)
                    val update_btn = dialogView.findViewById<Button>(com.valtavo.tunnelghost.R.id.update)
                    val not_now_btn = dialogView.findViewById<TextView>(R.id.not_now)
                    val update_code = dialogView.findViewById<TextView>(com.valtavo.tunnelghost.R.id.version)
                    sessionManager= SessionManager(activity)
                    update_code.text = "New Version : " + sessionManager.versionCode
                    update_btn.setOnClickListener {
                        try {
                            // The market: scheme opens the Play Store app; if no activity handles
                            // it, the catch opens the same listing as a web page.
                            parentActivity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                        "market://details?id="
                                                + activity.packageName
                                    )
                                )
                            )
                        } catch (exception: ActivityNotFoundException) {
                            parentActivity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                        "https://play.google.com/store/apps/details?id="
                                                + activity.packageName
                                    )
                                )
                            )
                        }
                        dialog.dismiss()
                    }
                    not_now_btn.setOnClickListener {
                        dialog.dismiss()
                    }
                    dialog.setView(dialogView)
                    dialog.show()
                }
            }
        }
        // Registered once per instance. onDestroy must unregister it so Play Core stops calling
        // back into this object after the activity is gone.
        appUpdateManager.registerListener(this)
    }

    private fun startUpdate(appUpdateInfo: AppUpdateInfo, type: Int) {
        // Play Core shows its UI over parentActivity and reports the outcome through
        // onActivityResult with MY_REQUEST_CODE.
        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, type, parentActivity, MY_REQUEST_CODE)
        // Recorded so that onResume knows which kind of flow the user may have left.
        currentType = type
    }

    fun onResume() {
        // Re-queries on every resume, because the user may have left the app during a flow.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (currentType == AppUpdateType.FLEXIBLE) {
                // A flexible download can finish while the activity is in the background, when no
                // snackbar could be shown, so it is checked again here.
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    flexibleUpdateDownloadCompleted()
                }
            } else if (currentType == AppUpdateType.IMMEDIATE) {
                // An interrupted immediate update is restarted, so the user cannot keep using the
                // outdated version by leaving and returning.
                if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                ) {
                    startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE)
                }
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MY_REQUEST_CODE) {
            // Only logs a non-OK result, such as the user cancelling; no retry is attempted.
            if (resultCode != RESULT_OK) {
                Log.e("ERROR", "Update flow failed! Result code: $resultCode")
            }
        }
    }

    /* Displays the snackbar notification and call to action. */
    private fun flexibleUpdateDownloadCompleted() {
        // Attached to the activity's content root and, because LENGTH_INDEFINITE has no timeout,
        // kept until dismissed or acted on.
        val snackBar =
            Snackbar.make(
                parentActivity.findViewById(android.R.id.content),
                "An update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE
            )
        // completeUpdate installs the downloaded update and restarts the app.
        snackBar.setAction("INSTALL APP") { appUpdateManager.completeUpdate() }
        snackBar.setActionTextColor(Color.WHITE)
        snackBar.show()
    }

    fun onDestroy() {
        // Pairs with the registerListener call in the constructor.
        appUpdateManager.unregisterListener(this)
    }

    override fun onStateUpdate(state: InstallState) {
        // Play Core calls this as the install progresses, and only DOWNLOADED triggers a reaction.
        // onResume may show the same snackbar again for the same download.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            flexibleUpdateDownloadCompleted()
        }
    }
}
