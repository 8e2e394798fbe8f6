package com.brivitra.patientengagement.authentication.login.models

/**
 * An entry of a server feature bit field: [value] is its mask in the Long the server sends.
 */
sealed interface IFeatureBit {
    val value: Long
}
