/*
 * Keeps the print onboarding screen's composable lambdas as single shared instances: one draws the
 * header image, the other a title and a description that embeds the print menu option's label.
 */
package com.brivitra.patientengagement.core.mychartweb

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView

internal object ComposableSingletonsPrintOnboardingFragmentKt {
	// #region lambda functions
	val headerImageLambda: @Composable (Boolean) -> Unit = { _ ->
		BasicHeaderImageView(R.drawable.wp_print_onboarding_image_android)
	}

	/**
	 * All three strings are read from the current LocalContext each time this composes.
	 */
	val titleLambda: @Composable () -> Unit = {
		BasicBodyView(
			LocalContext.current.getString(R.string.wp_print_onboarding_title),
			body = LocalContext.current.getString(
				R.string.wp_print_onboarding_description,
				LocalContext.current.getString(R.string.wp_menu_print_option)
			)
		)
	}
	// endregion
}
