/*
 * Converts workflow step records between a JSON array of objects with "Key" and "Value" fields and
 * a map indexed by Key. Each value is handed to Gson's context for WorkflowStepRecord. Reading
 * keeps the array order and writing follows the map's iteration order.
 */
package com.brivitra.patientengagement.core.rtt

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Custom Gson type adapter for serializing and deserializing the `workflowStepRecords` property.
 *
 * This adapter handles the conversion between the workflow step records
 * data format and the Kotlin `Map<String, WorkflowStepRecord>` representation.
 */
internal class WorkflowStepRecordsAdapter : JsonDeserializer<Map<String, WorkflowStepRecord>>, JsonSerializer<Map<String, WorkflowStepRecord>> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Map<String, WorkflowStepRecord> {
        // A JSON null gives an empty map, not null, so the settings field is never null after
        // parsing.
        if (json.isJsonNull) return emptyMap()
        val jsonArray = json.asJsonArray
        // LinkedHashMap keeps the array order; a repeated Key replaces the earlier value but keeps
        // its first position.
        val result = LinkedHashMap<String, WorkflowStepRecord>(jsonArray.size())

        for (element in jsonArray) {
            // An element that is not an object, or has no Key, throws and stops parsing.
            val obj = element.asJsonObject
            val key = obj.get("Key").asString
            val value = context.deserialize<WorkflowStepRecord>(obj.get("Value"), WorkflowStepRecord::class.java)
            result[key] = value
        }

        return result
    }

    override fun serialize(
        src: Map<String, WorkflowStepRecord>,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val array = JsonArray()
        for ((key, value) in src) {
            val obj = JsonObject()
            obj.addProperty("Key", key)
            obj.add("Value", context.serialize(value))
            array.add(obj)
        }
        return array
    }
}
