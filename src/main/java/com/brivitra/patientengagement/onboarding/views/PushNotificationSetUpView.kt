/*
 * Runs one onboarding step that offers push notifications and then hands control back to the login
 * workflow. The optional progress-dot list is read from the launching intent in onCreate.
 * NotificationsStep packs it with this step's texts and button actions into
 * OnboardingWorkflowStepView. Continue asks for the notification permission on new enough
 * platforms, and skip goes straight on. Both paths, and the permission callback whatever the user
 * answered, meet in finishSetup, which records the prompt, broadcasts completion and closes the
 * activity.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R

/**
 * Mid-login step that offers push notifications. Enabling them or skipping ends the step.
 */
internal class PushNotificationSetUpView : CoreActivity() {

    /**
     * Null when the intent carries no list; NotificationsStep then shows a single dot for this
     * step.
     */
    private var progressDots: List<IOnboardingComponentAPI.OnboardingStep>? = null

    /**
     * Registered while the activity is being constructed, because a launcher must be registered
     * before the activity starts. The grant map it returns is ignored, so a denial ends the step
     * just as a grant does.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { finishSetup() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is read as a plain Serializable and then cast to the step list; an absent
        // extra yields null.
        progressDots = intent.getSerializableExtraCompat(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            java.io.Serializable::class.java
        ) as List<IOnboardingComponentAPI.OnboardingStep>?
        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                NotificationsStep()
            }
        }
    }

    @Composable
    private fun NotificationsStep() {
        val context = LocalContext.current
        // The indicator marks this step as current within the given dots, or within a one-dot list
        // holding only this step.
        val details = IOnboardingComponentAPI.OnboardingDetails(
            currentStep = IOnboardingComponentAPI.OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP,
            onboardingSteps = progressDots ?: listOf(IOnboardingComponentAPI.OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP),
            headerTitle = context.getString(R.string.wp_onboarding_notifications),
            headerImage = R.drawable.phone_with_bell,
            bodyCaption = context.getString(R.string.wp_onboarding_notifications_title),
            bodyContent = context.getString(R.string.wp_onboarding_notifications_content),
            positiveButtonText = context.getString(R.string.wp_core_generic_continue),
            negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
            positiveButtonAction = { requestNotificationPermission() },
            negativeButtonAction = { finishSetup() },
            showProgressIndicator = true
        )
        OnboardingWorkflowStepView(details)
    }

    private fun requestNotificationPermission() {
        // The runtime notification permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionUtil.requestGroupPermissions(this, PermissionGroup.NOTIFICATION, notificationPermissionLauncher)
        } else {
            // On older platforms no prompt is shown, and Continue ends the step at once, the same
            // as skipping.
            finishSetup()
        }
    }

    /**
     * Whatever the user answered, the step is viewed and the login workflow goes on.
     */
    private fun finishSetup() {
        // When no application API is available, the prompt is not recorded, but the broadcast and
        // finish still happen.
        getApplicationAPI()?.setNotificationsPromptShown()
        // Receivers match on this exact action string, so it and the listening side must change
        // together.
        BroadcastManager.sendBroadcast(
            this,
            Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE")
        )
        // Runs last, so the flag and the broadcast are done before the activity closes.
        finish()
    }
}
