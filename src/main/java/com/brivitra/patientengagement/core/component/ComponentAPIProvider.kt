package com.brivitra.patientengagement.core.component

import java.util.HashMap

/**
 * Provides the ability to register and access IComponentAPI objects.
 */
class ComponentAPIProvider private constructor() {
    /**
     * Holds one API object per key. An entry is never replaced or removed by the code shown.
     */
    private val registry: MutableMap<ComponentAPIKey, IComponentAPI> = HashMap()

    /**
     * Gets the component API object for the given key.
     *
     * @param componentAPIKey The key associated with the component API object.
     * @param clazz The expected type of the component API object.
     * @return If [clazz] is the expected type of the component API object, returns the component
     * API object registered with the given key. If no IComponentAPI is registered for the key or
     * the registered IComponentAPI is not of type [clazz], returns null.
     */
    fun <T : IComponentAPI> getComponentAPI(componentAPIKey: ComponentAPIKey, clazz: Class<T>): T? {
        val registeredAPI = registry[componentAPIKey]

        // An unknown key and a registered object of the wrong type both give null, never an
        // exception.
        return registeredAPI?.takeIf { clazz.isInstance(it) }?.let { clazz.cast(it) }
    }

    /**
     * Registers a component API object with a given key.
     *
     * @param componentAPIKey The key associated with the component API object.
     * @param componentAPI The component API object to be registered.
     * @throws Exception If a component API object is already registered with the given key.
     */
    @Throws(Exception::class)
    fun registerComponentAPI(componentAPIKey: ComponentAPIKey, componentAPI: IComponentAPI) {
        // Keys are write-once. A second registration throws and the first object stays registered.
        if (registry.containsKey(componentAPIKey)) {
            throw Exception("An object is already registered for key: $componentAPIKey")
        }
        registry[componentAPIKey] = componentAPI
    }

    companion object {
        /**
         * Created eagerly when the companion loads. getSharedInstance and the static shortcut share this
         * one registry.
         */
        private val instance = ComponentAPIProvider()

        /**
         * Gets the shared instance of [ComponentAPIProvider]
         *
         * @return The singleton instance of [ComponentAPIProvider]
         */
        @JvmStatic
        fun getSharedInstance() = instance

        /**
         * Convenience for callers, so they can skip getSharedInstance() before a lookup.
         */
        fun <T : IComponentAPI> getComponentAPI(componentAPIKey: ComponentAPIKey, clazz: Class<T>): T? {
            return instance.getComponentAPI(componentAPIKey, clazz)
        }
    }
}
