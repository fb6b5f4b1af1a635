/*
 * Gson calls serialize and deserialize for each Boolean once the adapter is registered.
 * deserialize tries the boolean form first, then the number form, and falls back to the text.
 */
package cn.ixvaren.android.utils.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for booleans sent as numbers: 1 is true, 0 (any other number) is false;
 * true/false and "true"/"false" are read as well. Booleans are written as 1 and 0.
 */
public class BooleanSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src ? 1 : 0);
    }

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A JSON object or array is not a primitive, and this call throws for it instead of
        // returning.
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Only exactly 1 is true; both 2 and -1 give false.
            return primitive.getAsInt() == 1;
        }
        String s = primitive.getAsString();
        // Strings are matched loosely: "1", "TRUE" and "True" give true, while "yes" or "0" give
        // false.
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
