/*
 * Turns a JSON object with a "type" string and a "value" element into a TCourseMessageTypeData for
 * Gson. For type "common_card" the value is parsed into a TCourseMessageCommonCard with a fresh
 * default Gson instance. For any other type the value is kept as raw JSON text, so readers of
 * getValue must check the type before casting.
 */
package com.talnetec.ixvaren.ui.teaching.model.gson;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessageCommonCard;
import com.talnetec.ixvaren.ui.teaching.model.typedata.TCourseMessageTypeData;

import java.lang.reflect.Type;

/**
 * 用于将包含不同数据类型的type_data对象加以解析
 */
public class TCourseMessageTypeDataDeserializer implements JsonDeserializer<TCourseMessageTypeData> {
    @Override
    public TCourseMessageTypeData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The element must be a JSON object; getAsJsonObject throws for arrays and primitives.
        JsonObject jo = json.getAsJsonObject();
        TCourseMessageTypeData typeData = new TCourseMessageTypeData();

        // The type field must be present and be a primitive. The match against "common_card" below
        // is case-sensitive.
        String type = jo.get("type").getAsString();
        typeData.setType(type);

        JsonElement jsonValue = jo.get("value");

        if (type.equals("common_card")) {
            // type为common_card的消息为TCourseMessageCommonCard对像，其余保留原始JSON字符串
            typeData.setValue(new GsonBuilder().create().fromJson(jsonValue, TCourseMessageCommonCard.class));
        } else {
            // toString keeps the JSON form, so a string value abc is stored with its quotes as
            // "abc", and an object stays as its {...} text.
            typeData.setValue(jsonValue.toString());
        }


        return typeData;
    }
}
