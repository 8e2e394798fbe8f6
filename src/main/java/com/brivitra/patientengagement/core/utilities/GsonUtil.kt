/*
 * Supplies the app's Gson instances and a map adapter for the server's key/value list form.
 * getGsonForType reduces a type to its raw class and hands it to getGson(Class). That returns the
 * shared, lazily built default unless the class implements IGsonTypeAdapter; then a fresh instance
 * of the class registers its adapters on a new builder. ListToMapAdapter is a factory that Gson
 * asks about each type; it takes only Map types and writes and reads them as arrays of Key/Value
 * objects.
 */
package com.brivitra.patientengagement.core.utilities

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The app's Gson instances.
 */
object GsonUtil {

    /** A model class that registers its own type adapters on the Gson that reads it. */
    interface IGsonTypeAdapter {
        fun modifyBuilder(builder: GsonBuilder)
    }

    private val defaultGson: Gson by lazy { GsonBuilder().create() }

    @JvmStatic
    fun getGson(): Gson = defaultGson

    /**
     * A Gson for [clazz]: when the class is an [IGsonTypeAdapter], a new instance of it adds its
     * adapters to the builder.
     */
    @JvmStatic
    fun getGson(clazz: Class<*>): Gson {
        if (!IGsonTypeAdapter::class.java.isAssignableFrom(clazz)) return defaultGson
        val builder = GsonBuilder()
        // The class needs a no-argument constructor, or this call throws; a new Gson is built on
        // every call and nothing is cached.
        val adapter = clazz.getDeclaredConstructor().newInstance() as IGsonTypeAdapter
        adapter.modifyBuilder(builder)
        return builder.create()
    }

    @JvmStatic
    fun getGsonForType(type: Type?): Gson {
        // Only the raw class counts: for List<Foo> it is List, so Foo's own adapters are not
        // registered, and any other kind of Type falls back to the default Gson.
        val raw = when (type) {
            is Class<*> -> type
            is ParameterizedType -> type.rawType as? Class<*>
            else -> null
        }
        return if (raw != null) getGson(raw) else defaultGson
    }

    /**
     * Reads and writes a map in the server's list form: `[{"Key": k, "Value": v}, ...]`.
     * Use on a field with `@JsonAdapter(GsonUtil.ListToMapAdapter.class)`.
     */
    class ListToMapAdapter : TypeAdapterFactory {
        override fun <T : Any?> create(gson: Gson, typeToken: TypeToken<T>): TypeAdapter<T>? {
            val type = typeToken.type
            // Returning null lets Gson fall through to the next factory for types that are not
            // maps.
            if (!Map::class.java.isAssignableFrom(typeToken.rawType)) return null
            val args = (type as? ParameterizedType)?.actualTypeArguments
            // A raw Map without type arguments reads its keys as String and its values as Any.
            val keyAdapter = gson.getAdapter(TypeToken.get(args?.getOrNull(0) ?: String::class.java))
            val valueAdapter = gson.getAdapter(TypeToken.get(args?.getOrNull(1) ?: Any::class.java))

            @Suppress("UNCHECKED_CAST")
            return object : TypeAdapter<Map<Any?, Any?>>() {
                override fun write(out: JsonWriter, value: Map<Any?, Any?>?) {
                    if (value == null) {
                        out.nullValue()
                        return
                    }
                    out.beginArray()
                    for ((k, v) in value) {
                        out.beginObject()
                        out.name(KEY)
                        (keyAdapter as TypeAdapter<Any?>).write(out, k)
                        out.name(VALUE)
                        (valueAdapter as TypeAdapter<Any?>).write(out, v)
                        out.endObject()
                    }
                    out.endArray()
                }

                override fun read(reader: JsonReader): Map<Any?, Any?>? {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                        return null
                    }
                    val map = LinkedHashMap<Any?, Any?>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        var key: Any? = null
                        var value: Any? = null
                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                // Names other than Key and Value are skipped, so extra fields in
                                // an entry do not break reading.
                                KEY -> key = keyAdapter.read(reader)
                                VALUE -> value = valueAdapter.read(reader)
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        // An entry without Key is stored under a null key, and a repeated key
                        // keeps the later value: [{"Key":"a","Value":1},{"Key":"a","Value":2}]
                        // gives {a=2}, and LinkedHashMap keeps the order in which keys were first
                        // seen.
                        map[key] = value
                    }
                    reader.endArray()
                    return map
                }
            } as TypeAdapter<T>
        }

        private companion object {
            const val KEY = "Key"
            const val VALUE = "Value"
        }
    }
}
