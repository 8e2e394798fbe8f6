package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Bitmap

/**
 * The image drawn for [key], with the problems met while drawing it (empty when there were none).
 */
data class SvgImageResult(val key: String?, val bitmap: Bitmap?, val errors: List<String>)
