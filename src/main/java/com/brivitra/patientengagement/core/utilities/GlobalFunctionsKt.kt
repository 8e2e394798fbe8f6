@file:JvmName("GlobalFunctionsKt")

package com.brivitra.patientengagement.core.utilities

/**
 * Returns false if any of the given values is false, null otherwise.
 *
 * @return `false` if a false value is encountered, null otherwise.
 */
fun andOf(vararg booleans: Boolean): Boolean? = booleans.firstOrNull { !it }?.let { false }

/**
 * Returns null if [condition] is true, Unit otherwise, so a block can be chained with ?.let.
 */
fun nullIfTrue(condition: Boolean): Unit? = if (condition) null else Unit
