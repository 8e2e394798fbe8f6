/*
 * Carries a parsed Path plus an optional error that callers check before using the path.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

internal data class PathParserResult(val path: Path, val error: String?)
