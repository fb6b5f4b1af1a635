/*
 * Turns JSON text into an instance of a given class and converts Gson's unchecked parse errors
 * into the checked GsonParseException.
 */
package cn.ixvaren.android.utils.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * Parses JSON text into a model class with a shared Gson.
 */
public class GsonParseUtil {

    /**
     * One Gson with default settings, shared by all calls; no custom adapters are registered on
     * it.
     */
    private static final Gson gson = new GsonBuilder().create();

    /**
     * @throws GsonParseException when the text is empty or is not JSON of that shape
     */
    public static <T> T parse(String json, Class<T> clazz) throws GsonParseException {
        if (json == null || json.trim().length() == 0) {
            throw new GsonParseException("empty json");
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            throw new GsonParseException(e);
        }
    }
}
