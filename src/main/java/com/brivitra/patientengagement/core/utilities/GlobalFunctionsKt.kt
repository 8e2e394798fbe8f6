@file:JvmName("GlobalFunctionsKt")

package com.brivitra.patientengagement.core.utilities

/**
 * Returns false if any of the given values is false, null otherwise.
 *
 * @return `false` if a false value is encountered, null otherwise.
 */
fun andOf(vararg booleans: Boolean): Boolean? = booleans.firstOrNull { !it }?.let { false }
