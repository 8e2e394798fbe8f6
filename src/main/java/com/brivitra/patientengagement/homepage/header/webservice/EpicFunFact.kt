/*
 * Immutable value describing one fun fact entry with optional button text, deep link and
 * conditions on when it is shown.
 */
package com.brivitra.patientengagement.homepage.header.webservice

import com.brivitra.patientengagement.core.session.SupportedFeature

/**
 * Only fact, img, altText and isMyChartHint must be passed; the other five fields default to null
 * or false.
 */
data class EpicFunFact(val fact:Int,
                       val img:Int,
                       val altText:Int?,
                       val isMyChartHint:Boolean,
                       val buttonText: Int? = null,
                       val deepLink: String? = null,
                       val featureCheck : SupportedFeature? = null,
                       val checkMenu : Boolean = false,
                       val proxyContext : Boolean = false
                       )
