/*
 * Turns a JSON object into a concrete TypeData by reading its "type" string and choosing a parsing
 * route for it. Image, tiny_link, audio and voice go straight through Gson, file goes through
 * org.json, and transaction wraps a parsed card in a RegularTypeData. Unrecognized types, and any
 * exception thrown inside the try, yield an UnknownTypeData that keeps the raw JSON text.
 */
package com.talnetec.ixvaren.model.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.AttachAudio;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachTinyLink;
import com.talnetec.ixvaren.model.RegularTypeData;
import com.talnetec.ixvaren.model.ServingMessageTransactionCard;
import com.talnetec.ixvaren.model.TypeData;
import com.talnetec.ixvaren.model.UnknownTypeData;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class TypeDataDeserializer implements JsonDeserializer<TypeData> {


    @Override
    public TypeData deserialize(JsonElement json, Type arg1,
                                JsonDeserializationContext arg2) throws JsonParseException {

        TypeData data = null;

        try {
            JsonObject obj = json.getAsJsonObject();

            JsonElement typeElem = obj.get("type");

            // A missing "type" member is thrown as an exception so the catch below turns it into
            // UnknownTypeData.
            if (typeElem == null)
                throw new Exception("老版本数据库中的 attachFile或AttachTinyLink 中没有 type字段！");


            String typeStr = typeElem.getAsString();

            // This fresh Gson has no registered adapters, so parsing the subclasses does not
            // re-enter this deserializer.
            Gson gson = new GsonBuilder().create();


            if (typeStr.equals("image")) {
                data = gson.fromJson(json, AttachPic.class);

            } else if (typeStr.equals("file")) {
                // AttachFile is built from an org.json JSONObject, so the element is first written
                // back to text.
                data = new AttachFile(new JSONObject(json.toString()));

            } else if (typeStr.equals("tiny_link")) {
                data = gson.fromJson(json, AttachTinyLink.class);

            } else if (typeStr.equals("audio")) {
                data = gson.fromJson(json, AttachAudio.class);

            } else if (typeStr.equals("voice")) {
                data = gson.fromJson(json, ZYAudio.class);

            } else if (typeStr.equals("transaction")) {
                data = new RegularTypeData();
                ((RegularTypeData) data).setType(typeStr);
                // If "value" is absent, valElem is null and Gson returns null, leaving the card
                // unset.
                JsonElement valElem = obj.get("value");
                ((RegularTypeData) data).setValue(gson.fromJson(valElem, ServingMessageTransactionCard.class));

            } else {
                data = new UnknownTypeData();
                ((UnknownTypeData) data).setJsonString(json.toString());
            }
        } catch (Exception e) {
            // This also catches json not being an object, for example an array or primitive.
            App.Logger.e("TypeDataDeserializer", "解析typeData出现异常", e);
            data = new UnknownTypeData();
            ((UnknownTypeData) data).setJsonString(json.toString());
        }

        return data;
    }

}
