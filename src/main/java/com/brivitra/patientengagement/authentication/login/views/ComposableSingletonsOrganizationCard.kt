/*
 * Holds five composable lambdas that each draw OrganizationCard from a hand-built
 * OrganizationCardViewModel.State, with OrganizationCardViewModel.Actions.empty() as the actions.
 * The states share most flags, the same header logo and the same accessibility identifier. They
 * differ in loginMode, banner text and urgency, the feature list, the header-message and
 * create-passkey flags, and newRememberedLoginUsername. Images are loaded from the current
 * LocalContext through AppCompatResources, so every lambda must run inside a composition that has
 * an Android context. Click handlers are no-op lambdas held by remember, so the same instance is
 * passed on each recomposition.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.graphics.drawable.BitmapDrawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.images.LocalImageDataSource

// Sample organization cards, one for each login mode.
internal object `ComposableSingletons$OrganizationCardKt` {
    /**
     * Variant with loginMode OneField, an urgent banner with text and a single login feature that
     * uses the beaker drawable. It is the only one of the five states with
     * shouldShowCreateLocalPasskey set to true. Both drawables are cast with as BitmapDrawable, so
     * each resource must resolve to a bitmap drawable, because a null result or any other drawable
     * type throws during composition. The five unnamed trailing arguments fill, in declaration
     * order, the State parameters that follow newRememberedLoginUsername. Kotlin accepts this
     * because every earlier argument is named and sits in its own position.
     */
    internal val `lambda$1237344134`: @Composable () -> Unit = {
        OrganizationCard(
            state = OrganizationCardViewModel.State(
                bannerInfo = OrganizationCardViewModel.BannerInfoModel(
                    text = "The potion shop will be closed on Wednesday in honor of Odin",
                    isUrgent = true,
                ),
                shouldShowLoginBanner = true,
                shouldShowLoginLogo = true,
                shouldShowLoginHeader = true,
                shouldShowLoginSubheader = true,
                shouldShowLoginHeaderMessage = false,
                shouldShowLoginDivider = true,
                shouldShowHelpButton = true,
                shouldShowForgotCredentialsButton = true,
                shouldShowCreateAccountButton = true,
                shouldShowPrivacyPolicyButton = false,
                shouldShowLoginFeatures = true,
                loginFeatures = listOf(
                    OrganizationCardViewModel.LoginFeatureModel(
                        icon = LocalImageDataSource(
                            AppCompatResources.getDrawable(LocalContext.current, R.drawable.read_indicator_beaker) as BitmapDrawable,
                        ),
                        description = "Buy magic potions",
                        onClick = remember {
                            {}
                        },
                    ),
                ),
                loginMessages = emptyList(),
                loginMode = LoginMode.OneField,
                alternateAuthenticationButtonText = "MyChart",
                loginHeader = "",
                loginLogo = LocalImageDataSource(
                    AppCompatResources.getDrawable(LocalContext.current, R.drawable.mychart_header) as BitmapDrawable,
                ),
                loginAccessibilityTestIdentifier = "Conservancy Park Clinics",
                forgotCredentialsAccessibilityLabel = "",
                createAccountAccessibilityLabel = "",
                uiTestingPrefilledFullUsername = null,
                scrollState = ScrollState(0),
                isLocalPasskeySupported = false,
                expandRememberedLogins = true,
                isSecondaryProxyAccess = true,
                localPasskeyState = OrganizationCardViewModel.LocalPasskeyModel(
                    accessibilityTestIdentifierPrefix = "",
                    shouldShowCreateLocalPasskey = true,
                    onCreateLocalPasskeyClick = remember {
                        {}
                    },
                ),
                newRememberedLoginUsername = "",
                "",
                null,
                false,
                false,
                false,
            ),
            actions = OrganizationCardViewModel.Actions.empty(),
        )
    }

    /**
     * Variant with loginMode EpicID, a default-constructed BannerInfoModel, an empty feature list
     * and newRememberedLoginUsername set to User123. It pairs shouldShowLoginFeatures true with an
     * empty loginFeatures list. Apart from those fields and the create-passkey flag being false,
     * its state matches the OneField variant above. A change to any shared field therefore has to
     * be repeated in every lambda of this object, since none of them reuse a common State.
     */
    internal val `lambda$1383579925`: @Composable () -> Unit = {
        OrganizationCard(
            state = OrganizationCardViewModel.State(
                bannerInfo = OrganizationCardViewModel.BannerInfoModel(),
                shouldShowLoginBanner = true,
                shouldShowLoginLogo = true,
                shouldShowLoginHeader = true,
                shouldShowLoginSubheader = true,
                shouldShowLoginHeaderMessage = false,
                shouldShowLoginDivider = true,
                shouldShowHelpButton = true,
                shouldShowForgotCredentialsButton = true,
                shouldShowCreateAccountButton = true,
                shouldShowPrivacyPolicyButton = false,
                shouldShowLoginFeatures = true,
                loginFeatures = emptyList(),
                loginMessages = emptyList(),
                loginMode = LoginMode.EpicID,
                alternateAuthenticationButtonText = "MyChart",
                loginHeader = "",
                loginLogo = LocalImageDataSource(
                    AppCompatResources.getDrawable(LocalContext.current, R.drawable.mychart_header) as BitmapDrawable,
                ),
                loginAccessibilityTestIdentifier = "Conservancy Park Clinics",
                forgotCredentialsAccessibilityLabel = "",
                createAccountAccessibilityLabel = "",
                uiTestingPrefilledFullUsername = null,
                scrollState = ScrollState(0),
                isLocalPasskeySupported = false,
                expandRememberedLogins = true,
                isSecondaryProxyAccess = true,
                localPasskeyState = OrganizationCardViewModel.LocalPasskeyModel(
                    accessibilityTestIdentifierPrefix = "",
                    shouldShowCreateLocalPasskey = false,
                    onCreateLocalPasskeyClick = remember {
                        {}
                    },
                ),
                newRememberedLoginUsername = "User123",
                "",
                null,
                false,
                false,
                false,
            ),
            actions = OrganizationCardViewModel.Actions.empty(),
        )
    }

    /**
     * Variant with loginMode UsernamePassword, and the only state here where
     * shouldShowLoginHeaderMessage is true. loginHeader is still an empty string, so this sample
     * combines the header-message flag with no header text. The banner uses the default
     * BannerInfoModel. The feature list and newRememberedLoginUsername are both empty, while
     * shouldShowLoginFeatures and expandRememberedLogins stay true as in the other states.
     */
    internal val `lambda$162733086`: @Composable () -> Unit = {
        OrganizationCard(
            state = OrganizationCardViewModel.State(
                bannerInfo = OrganizationCardViewModel.BannerInfoModel(),
                shouldShowLoginBanner = true,
                shouldShowLoginLogo = true,
                shouldShowLoginHeader = true,
                shouldShowLoginSubheader = true,
                shouldShowLoginHeaderMessage = true,
                shouldShowLoginDivider = true,
                shouldShowHelpButton = true,
                shouldShowForgotCredentialsButton = true,
                shouldShowCreateAccountButton = true,
                shouldShowPrivacyPolicyButton = false,
                shouldShowLoginFeatures = true,
                loginFeatures = emptyList(),
                loginMessages = emptyList(),
                loginMode = LoginMode.UsernamePassword,
                alternateAuthenticationButtonText = "MyChart",
                loginHeader = "",
                loginLogo = LocalImageDataSource(
                    AppCompatResources.getDrawable(LocalContext.current, R.drawable.mychart_header) as BitmapDrawable,
                ),
                loginAccessibilityTestIdentifier = "Conservancy Park Clinics",
                forgotCredentialsAccessibilityLabel = "",
                createAccountAccessibilityLabel = "",
                uiTestingPrefilledFullUsername = null,
                scrollState = ScrollState(0),
                isLocalPasskeySupported = false,
                expandRememberedLogins = true,
                isSecondaryProxyAccess = true,
                localPasskeyState = OrganizationCardViewModel.LocalPasskeyModel(
                    accessibilityTestIdentifierPrefix = "",
                    shouldShowCreateLocalPasskey = false,
                    onCreateLocalPasskeyClick = remember {
                        {}
                    },
                ),
                newRememberedLoginUsername = "",
                "",
                null,
                false,
                false,
                false,
            ),
            actions = OrganizationCardViewModel.Actions.empty(),
        )
    }

    /**
     * Variant with loginMode Secondary and a non-urgent banner with text. It differs from the
     * OneField variant only in the banner text and urgency, the loginMode and the create-passkey
     * flag, which is false here. It keeps the same single beaker feature. The feature's onClick
     * and the passkey callback are each wrapped in remember, so both lambda instances survive
     * recomposition, and the beaker drawable is subject to the same BitmapDrawable cast rule.
     */
    internal val `lambda$-1215346507`: @Composable () -> Unit = {
        OrganizationCard(
            state = OrganizationCardViewModel.State(
                bannerInfo = OrganizationCardViewModel.BannerInfoModel(
                    text = "Potions are on sale this week!",
                    isUrgent = false,
                ),
                shouldShowLoginBanner = true,
                shouldShowLoginLogo = true,
                shouldShowLoginHeader = true,
                shouldShowLoginSubheader = true,
                shouldShowLoginHeaderMessage = false,
                shouldShowLoginDivider = true,
                shouldShowHelpButton = true,
                shouldShowForgotCredentialsButton = true,
                shouldShowCreateAccountButton = true,
                shouldShowPrivacyPolicyButton = false,
                shouldShowLoginFeatures = true,
                loginFeatures = listOf(
                    OrganizationCardViewModel.LoginFeatureModel(
                        icon = LocalImageDataSource(
                            AppCompatResources.getDrawable(LocalContext.current, R.drawable.read_indicator_beaker) as BitmapDrawable,
                        ),
                        description = "Buy magic potions",
                        onClick = remember {
                            {}
                        },
                    ),
                ),
                loginMessages = emptyList(),
                loginMode = LoginMode.Secondary,
                alternateAuthenticationButtonText = "MyChart",
                loginHeader = "",
                loginLogo = LocalImageDataSource(
                    AppCompatResources.getDrawable(LocalContext.current, R.drawable.mychart_header) as BitmapDrawable,
                ),
                loginAccessibilityTestIdentifier = "Conservancy Park Clinics",
                forgotCredentialsAccessibilityLabel = "",
                createAccountAccessibilityLabel = "",
                uiTestingPrefilledFullUsername = null,
                scrollState = ScrollState(0),
                isLocalPasskeySupported = false,
                expandRememberedLogins = true,
                isSecondaryProxyAccess = true,
                localPasskeyState = OrganizationCardViewModel.LocalPasskeyModel(
                    accessibilityTestIdentifierPrefix = "",
                    shouldShowCreateLocalPasskey = false,
                    onCreateLocalPasskeyClick = remember {
                        {}
                    },
                ),
                newRememberedLoginUsername = "",
                "",
                null,
                false,
                false,
                false,
            ),
            actions = OrganizationCardViewModel.Actions.empty(),
        )
    }

    /**
     * Variant with loginMode Local, whose state equals the EpicID variant field for field except
     * for loginMode. Both use the default banner, an empty feature list, User123 as the remembered
     * username and false for the create-passkey flag. Only the mode passed to OrganizationCard
     * tells them apart.
     */
    internal val `lambda$-1506519188`: @Composable () -> Unit = {
        OrganizationCard(
            state = OrganizationCardViewModel.State(
                bannerInfo = OrganizationCardViewModel.BannerInfoModel(),
                shouldShowLoginBanner = true,
                shouldShowLoginLogo = true,
                shouldShowLoginHeader = true,
                shouldShowLoginSubheader = true,
                shouldShowLoginHeaderMessage = false,
                shouldShowLoginDivider = true,
                shouldShowHelpButton = true,
                shouldShowForgotCredentialsButton = true,
                shouldShowCreateAccountButton = true,
                shouldShowPrivacyPolicyButton = false,
                shouldShowLoginFeatures = true,
                loginFeatures = emptyList(),
                loginMessages = emptyList(),
                loginMode = LoginMode.Local,
                alternateAuthenticationButtonText = "MyChart",
                loginHeader = "",
                loginLogo = LocalImageDataSource(
                    AppCompatResources.getDrawable(LocalContext.current, R.drawable.mychart_header) as BitmapDrawable,
                ),
                loginAccessibilityTestIdentifier = "Conservancy Park Clinics",
                forgotCredentialsAccessibilityLabel = "",
                createAccountAccessibilityLabel = "",
                uiTestingPrefilledFullUsername = null,
                scrollState = ScrollState(0),
                isLocalPasskeySupported = false,
                expandRememberedLogins = true,
                isSecondaryProxyAccess = true,
                localPasskeyState = OrganizationCardViewModel.LocalPasskeyModel(
                    accessibilityTestIdentifierPrefix = "",
                    shouldShowCreateLocalPasskey = false,
                    onCreateLocalPasskeyClick = remember {
                        {}
                    },
                ),
                newRememberedLoginUsername = "User123",
                "",
                null,
                false,
                false,
                false,
            ),
            actions = OrganizationCardViewModel.Actions.empty(),
        )
    }
}
