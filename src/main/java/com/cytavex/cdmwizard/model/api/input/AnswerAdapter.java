/*
 * Gson adapter that picks the concrete Answer subclass from a JSON object's type string, and
 * writes that string back out when serializing. The class-to-name table is built once at class
 * load, and the name-to-class table is made by reversing it. A new Answer kind therefore needs one
 * entry here to work in both directions.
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
 * Handles polymorphic {@link Answer}s for GSON.
 * <p>
 * All serialized {@link Answer}s carry a 'type' property, which is mapped to the concrete
 * {@link Answer} class when deserializing (and vice versa when serializing).
 */
public class AnswerAdapter implements JsonSerializer<Answer>, JsonDeserializer<Answer> {
    private static final Map<Class<? extends Answer>, String> typeByAnswerClass;
    private static final Map<String, Class<? extends Answer>> answerClassByType;

    static {
        Map<Class<? extends Answer>, String> map = new HashMap<>();
        map.put(FreeTextAnswer.class, "FreeText");
        map.put(MultiChoiceAnswer.class, "MultiChoice");
        map.put(DateAnswer.class, "Date");
        map.put(MultiLabelDateAnswer.class, "MultipleLabelDate");
        map.put(MultiPersonAnswer.class, "MultiplePerson");
        map.put(TableAnswer.class, "Table");

        typeByAnswerClass = Collections.unmodifiableMap(map);
        answerClassByType = Collections.unmodifiableMap(MapUtils.reverse(typeByAnswerClass));
    }

    @Override
    public Answer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = (JsonObject) json;

        String typeString = jsonObject
                .get("type")
                .getAsString();

        // Example: a type of "Date" resolves to DateAnswer, and the whole object is then read into
        // that class's fields.
        Class<? extends Answer> answerClass = answerClassByType.get(typeString);

        return context.deserialize(json, answerClass);
    }

    @Override
    public JsonElement serialize(Answer src, Type typeOfSrc, JsonSerializationContext context) {
        // Serializes the fields of the runtime class first, then adds type so that deserialize can
        // choose the same class when reading it back.
        JsonObject result = (JsonObject) context.serialize(src);

        result.addProperty("type", typeByAnswerClass.get(src.getClass()));

        return result;
    }
}
