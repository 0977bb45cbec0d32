/*
 * Gson serializer and deserializer for ResponseContent that adds a type name to each JSON object
 * and uses it to pick the concrete class when reading. Two fixed maps hold the class-to-name table
 * and its reverse. Serializing writes the content's own fields and then adds type; deserializing
 * reads type and hands the same element back to Gson for the class it names.
 */
package com.cytavex.cdmwizard.model.api.output;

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

public class ResponseContentAdapter implements JsonSerializer<ResponseContent>, JsonDeserializer<ResponseContent> {
    private static final Map<Class<? extends ResponseContent>, String> typeByContentClass;

    static {
        Map<Class<? extends ResponseContent>, String> map = new HashMap<>();
        map.put(DateResponseContent.class, "Date");
        map.put(FreeTextResponseContent.class, "FreeText");
        map.put(MultiPersonResponseContent.class, "MultiplePerson");
        map.put(MultiLabelDateResponseContent.class, "MultipleLabelDate");
        map.put(AbstractChoiceResponseContent.class, "Normal");
        map.put(TableResponseContent.class, "Table");
        typeByContentClass = Collections.unmodifiableMap(map);
    }

    /**
     * Must stay after the static block that fills typeByContentClass, because static initializers
     * run in source order; declared earlier, it would be built from a null map.
     */
    private static final Map<String, Class<? extends ResponseContent>> contentClassByType =
            Collections.unmodifiableMap(MapUtils.reverse(typeByContentClass));

    @Override
    public ResponseContent deserialize(
            final JsonElement jsonElement, final Type type,
            final JsonDeserializationContext context) throws JsonParseException {

        // The element must be a JSON object with a string type property, e.g. "Date" selects
        // DateResponseContent; the property is left in the element that is passed on.
        String strType = ((JsonObject) jsonElement).get("type").getAsString();
        return context.deserialize(jsonElement, contentClassByType.get(strType));
    }

    @Override
    public JsonElement serialize(
            final ResponseContent content, final Type type,
            final JsonSerializationContext context) {

        JsonObject result = (JsonObject) context.serialize(content);
        // Looked up by exact runtime class, so MultiPersonResponseContent gets MultiplePerson
        // rather than its parent's Table.
        result.addProperty("type", typeByContentClass.get(content.getClass()));
        return result;
    }
}
