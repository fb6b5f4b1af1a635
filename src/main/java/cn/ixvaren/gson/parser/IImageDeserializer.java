/*
 * Gson deserializer that reads any JSON value declared as the IImage interface into a concrete
 * LocalImage, since Gson cannot instantiate an interface on its own.
 */
package cn.ixvaren.gson.parser;

import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.android.utils.image.select.impl.LocalImage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class IImageDeserializer implements JsonDeserializer<IImage> {
    @Override
    public IImage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Builds a fresh default Gson on each call, so adapters registered on the calling Gson are
        // not applied inside LocalImage; typeOfT and context are ignored.
        return new GsonBuilder().create().fromJson(json, LocalImage.class);
    }
}
