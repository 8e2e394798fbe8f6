package com.brivitra.patientengagement.core.component

/**
 * The common type of every component API object that can be registered with
 * [ComponentAPIProvider].
 */
interface IComponentAPI
