package com.brivitra.patientengagement.homepage.header.webservice

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.homepage.R

/**
 * Source of the facts the header's fun facts carousel shows: the facts and hints the app ships as
 * resources. A hint that opens a feature is shown only when the person's menu offers that feature
 * (checkMenu), so the carousel never points at a feature the person cannot open.
 */
class FunFactsWebService {
    fun load(): ArrayList<EpicFunFact> = arrayListOf(
        EpicFunFact(R.string.wp_funfact_personalize, R.drawable.wp_funfact_hint, R.string.wp_funfact_hint_image, true,
            R.string.wp_funfact_personalize_button, "epichttp://" + DeepLinkFeatureIdentifier.PERSONALIZE.featureString, checkMenu = true),
        EpicFunFact(R.string.wp_funfact_switch_person, R.drawable.wp_funfact_hint, R.string.wp_funfact_hint_image, true),
        EpicFunFact(R.string.wp_funfact_menu_search, R.drawable.wp_funfact_hint, R.string.wp_funfact_hint_image, true),
        EpicFunFact(R.string.wp_funfact_messages, R.drawable.wp_funfact_hint, R.string.wp_funfact_hint_image, true,
            R.string.wp_funfact_messages_button, "epichttp://" + DeepLinkFeatureIdentifier.MESSAGES.featureString, checkMenu = true),
        EpicFunFact(R.string.wp_funfact_questions, R.drawable.wp_funfact_fact, null, false),
        EpicFunFact(R.string.wp_funfact_records, R.drawable.wp_funfact_fact, null, false),
    )
}
