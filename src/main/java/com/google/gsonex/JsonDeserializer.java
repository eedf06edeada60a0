package com.google.gsonex;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Converts one parsed element into a T; parse failures surface as JsonParseException.
 */
public interface JsonDeserializer<T> {

    public T deserialize(JsonElement json, Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException;

}
