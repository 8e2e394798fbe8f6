package com.brivitra.patientengagement.homepage.header.webservice

/**
 * Source of the facts the header's fun facts carousel shows. The app ships no facts, so the list
 * is empty and the carousel is not offered.
 */
class FunFactsWebService {
    fun load(): ArrayList<EpicFunFact> = ArrayList()
}
