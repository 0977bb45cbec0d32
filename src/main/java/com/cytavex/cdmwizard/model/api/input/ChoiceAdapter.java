/*
 * Gson adapter that maps a choice's type string, Normal or FreeText, to NormalChoice or
 * FreeTextChoice, and adds that string back when serializing. It keeps a class-to-name table and
 * its reverse, both fixed at class load, so reading and writing use the same names.
 */
package com.cytavex.cdmwizard.model.api.input;

import com.cytavex.cdmwizard.util.MapUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles polymorphic {@link AbstractChoice}s for GSON.
 * <p>
 * All serialized {@link AbstractChoice}s carry a 'type' property, which is mapped to the concrete
 * {@link AbstractChoice} class when deserializing (and vice versa when serializing).
 */
public class ChoiceAdapter implements JsonSerializer<AbstractChoice>, JsonDeserializer<AbstractChoice> {
    private static final Map<Class<? extends AbstractChoice>, String> typeByChoiceClass;
    private static final Map<String, Class<? extends AbstractChoice>> choiceClassByType;

    static {
        Map<Class<? extends AbstractChoice>, String> map = new HashMap<>();
        map.put(NormalChoice.class, "Normal");
        map.put(FreeTextChoice.class, "FreeText");

        typeByChoiceClass = Collections.unmodifiableMap(map);
        choiceClassByType = Collections.unmodifiableMap(MapUtils.reverse(typeByChoiceClass));
    }

    @Override
    public AbstractChoice deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = (JsonObject) json;

        String typeString = jsonObject
                .get("type")
                .getAsString();

        // Example: a type of "FreeText" selects FreeTextChoice, and Gson then fills that class
        // from the same JSON object.
        Class<? extends AbstractChoice> choiceClass = choiceClassByType.get(typeString);

        return context.deserialize(json, choiceClass);
    }

    @Override
    public JsonElement serialize(AbstractChoice src, Type typeOfSrc, JsonSerializationContext context) {
        // Serializes the runtime class's own fields first, and the type property is then added to
        // that object.
        JsonObject result = (JsonObject) context.serialize(src);

        // The lookup uses the exact runtime class, so only NormalChoice and FreeTextChoice
        // instances find a name here.
        result.addProperty("type", typeByChoiceClass.get(src.getClass()));

        return result;
    }
}
