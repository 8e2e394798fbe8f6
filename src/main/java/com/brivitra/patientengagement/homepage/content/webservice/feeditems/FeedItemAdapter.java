/*
 * Picks the concrete feed item class for each JSON object read as a FeedItem. It parses the object
 * into a tree, reads its "__type" and "DefaultType" strings, and looks each up as a class name in
 * this package. The adapter Gson has for the first class that resolves does the reading, and plain
 * FeedItem is the last fallback. The whole adapter is wrapped with nullSafe.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class FeedItemAdapter implements TypeAdapterFactory {
    private final static String TYPE_FIELD_NAME = "__type";
    
    private final static String DEFAULT_TYPE_FIELD_NAME = "DefaultType";

    @SuppressWarnings("unchecked")
    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Only a request for exactly FeedItem is handled. Subclass types and all other types get
        // null, so Gson looks to its other factories for them.
        if (type.getRawType() != FeedItem.class) {
            return null;
        }

        return new TypeAdapter<R>() {
            @Override
            public void write(JsonWriter out, R value) { }

            @Override
            public R read(JsonReader in) {
                JsonElement jsonElement = Streams.parse(in);
                // A missing key and a JSON null both leave the type name null, so that source is
                // skipped.
                JsonElement value = jsonElement.getAsJsonObject().get(TYPE_FIELD_NAME);
                JsonElement defaultType = jsonElement.getAsJsonObject().get(DEFAULT_TYPE_FIELD_NAME);
                String specificTypeName = null;
                String defaultTypeName = null;
                if (value != null && !value.isJsonNull()) {
                    specificTypeName = value.getAsString();
                }
                if (defaultType != null && !defaultType.isJsonNull()) {
                    defaultTypeName = defaultType.getAsString();
                }

                TypeAdapter<R> finalAdapter = null;
                if (!StringUtils.isNullOrEmpty(specificTypeName)) {
                    // The part after the first colon is dropped, so "MessageFeedItem:Extra" gives
                    // "MessageFeedItem". A value made only of colons splits into zero parts, which
                    // the length check guards.
                    String[] parts = specificTypeName.split(":");
                    String typeName = null;
                    if (parts.length > 0) {
                        typeName = parts[0]; //Ignore assembly
                    }
                    if (typeName != null) {
                        try {
                            Class<?> modelClass = Class.forName(FeedItem.class.getPackage().getName() + "." + typeName);
                            // getDelegateAdapter skips this factory, so Gson returns the next
                            // adapter for the class rather than calling back into this one.
                            finalAdapter = (TypeAdapter<R>)gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(modelClass));
                        } catch (ClassNotFoundException ignored) {
                        }
                    }
                }

                if (finalAdapter == null) {
                    if (!StringUtils.isNullOrEmpty(defaultTypeName)) {
                        try {
                            Class<?> modelClass = Class.forName(FeedItem.class.getPackage().getName() + "." + defaultTypeName);
                            finalAdapter = (TypeAdapter<R>)gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(modelClass));
                        } catch (ClassNotFoundException ignored) {
                        }
                    }
                }

                if (finalAdapter == null) {
                    finalAdapter = (TypeAdapter<R>)gson.getDelegateAdapter(FeedItemAdapter.this, TypeToken.get(FeedItem.class));
                }

                // Streams.parse has already read the reader, so the parsed tree is read a second
                // time by the chosen adapter.
                return finalAdapter.fromJsonTree(jsonElement);
            }
        }.nullSafe();
    }
}
