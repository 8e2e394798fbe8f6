package com.brivitra.patientengagement.core.utilities

/**
 * Early-exit helper: null while [condition] holds, Unit when it does not, so
 * `guard(x != null)?.let { return }` leaves the function when x is null.
 */
fun guard(condition: Boolean): Unit? = if (condition) null else Unit
