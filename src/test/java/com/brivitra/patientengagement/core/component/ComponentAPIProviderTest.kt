package com.brivitra.patientengagement.core.component

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

/**
 * The registry the components find each other's APIs through: a key gives the object registered
 * under it, only as the type asked for, and a key is taken once.
 */
class ComponentAPIProviderTest {
    private interface IRegisteredAPI : IComponentAPI
    private interface IOtherAPI : IComponentAPI
    private object RegisteredAPI : IRegisteredAPI

    /** A registry of its own, so the shared one the app uses is left alone. */
    private fun newProvider() = ComponentAPIProvider::class.java.getDeclaredConstructor().run {
        isAccessible = true
        newInstance()
    }

    @Test
    fun registeredKeyGivesItsObjectOnlyAsItsOwnType() {
        val provider = newProvider()
        provider.registerComponentAPI(ComponentAPIKey.Checklist, RegisteredAPI)

        assertSame(RegisteredAPI, provider.getComponentAPI(ComponentAPIKey.Checklist, IRegisteredAPI::class.java))
        assertSame(RegisteredAPI, provider.getComponentAPI(ComponentAPIKey.Checklist, IComponentAPI::class.java))
        assertNull(provider.getComponentAPI(ComponentAPIKey.Checklist, IOtherAPI::class.java))
        assertNull(provider.getComponentAPI(ComponentAPIKey.Visits, IRegisteredAPI::class.java))
    }

    @Test
    fun aKeyIsRegisteredOnceAndKeepsItsFirstObject() {
        val provider = newProvider()
        provider.registerComponentAPI(ComponentAPIKey.ToDo, RegisteredAPI)
        try {
            provider.registerComponentAPI(ComponentAPIKey.ToDo, object : IOtherAPI {})
            fail("second registration accepted")
        } catch (expected: Exception) {
        }
        assertSame(RegisteredAPI, provider.getComponentAPI(ComponentAPIKey.ToDo, IRegisteredAPI::class.java))
    }

    @Test
    fun staticLookupReadsTheSharedRegistry() {
        val api = object : IRegisteredAPI {}
        ComponentAPIProvider.getSharedInstance().registerComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, api)
        assertSame(api, ComponentAPIProvider.getComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, IRegisteredAPI::class.java))
    }
}
