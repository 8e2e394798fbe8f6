package com.brivitra.patientengagement.authentication.login.models

/**
 * What the organization card shows for logging in.
 */
sealed interface LoginMode {
    /** Username and password fields. */
    data object UsernamePassword : LoginMode

    /** The secondary options: passcode, biometrics, passkey and login methods. */
    data object Secondary : LoginMode

    /** Nothing, e.g. while the organization is loading. */
    data object HideAll : LoginMode

    /** The modes drawn by the Epic ID container. */
    sealed interface EpicIDContainer : LoginMode

    /** One identifier field that decides between the organization's login and Epic ID. */
    data object OneField : EpicIDContainer

    /** The password step for an Epic ID. */
    data object EpicID : EpicIDContainer

    /** The password step for the organization's own username. */
    data object Local : EpicIDContainer
}
