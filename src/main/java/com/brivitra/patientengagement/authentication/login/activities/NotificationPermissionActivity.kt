/*
 * Shows the notification permission screen, requests the notification permission group if it has
 * any permissions, and on either path broadcasts a local completion action and closes. The result
 * callback ignores the grant results, so receivers learn only that the step ended, not what the
 * user chose.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil

class NotificationPermissionActivity : AppCompatActivity() {

    companion object {
        const val ACTION_NOTIFICATION_PERMISSION = "action_notification_permission"
    }

    /**
     * Created in a property initializer so the launcher is registered before the activity starts,
     * as registerForActivityResult requires.
     */
    private val activityResultLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            sendCompleteTask()
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notification_permission)

        // An empty group skips the dialog and completes at once.
        if (PermissionGroup.NOTIFICATION.permissions.isNotEmpty()) {
            PermissionUtil.requestGroupPermissions(
                this, PermissionGroup.NOTIFICATION, activityResultLauncher
            )
        } else {
            sendCompleteTask()
        }
    }

    private fun sendCompleteTask() {
        // The broadcast stays inside the app; receivers match on ACTION_NOTIFICATION_PERMISSION.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(Intent().apply {
            action = ACTION_NOTIFICATION_PERMISSION
        })

        finish()
    }
}
