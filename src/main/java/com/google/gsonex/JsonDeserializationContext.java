package com.google.gsonex;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Lets a custom deserializer hand nested elements back for conversion to another type.
 */
public interface JsonDeserializationContext {

    public <T> T deserialize(JsonElement json, Type typeOfT)
            throws JsonParseException;
}
