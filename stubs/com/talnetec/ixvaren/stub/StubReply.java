// Stand-in for the app's backend server: one reply (the {code,message,result} envelope, a raw JSON body or a file).
package com.talnetec.ixvaren.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * What a handler answers. The app's Biz bases (BaseBiz, BaseCloudDiskBiz, BaseFreshmanBiz,
 * EducationBiz, TeachingBiz, NewsfeedBiz1) all read the same envelope: code "00000" with result,
 * any other code with message; a body without code is taken whole.
 */
public class StubReply {

    public static final String CODE_SUCCESS = "00000";
    public static final String JSON_TYPE = "application/json; charset=utf-8";

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final int status;
    final String contentType;
    final byte[] body;

    public StubReply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** HTTP 200, code "00000" and the result (null gives "result":null). */
    public static StubReply ok(JsonElement result) {
        JsonObject root = new JsonObject();
        root.addProperty("code", CODE_SUCCESS);
        root.addProperty("message", "success");
        root.add("result", result == null ? JsonNull.INSTANCE : result);
        return json(200, root);
    }

    /**
     * An error envelope. It carries "error" too, so the auth codes (10005/10008/10009/10011) get
     * the app's own localized message.
     */
    public static StubReply error(int status, String code, String message) {
        JsonObject root = new JsonObject();
        root.addProperty("code", code);
        root.addProperty("message", message);
        root.addProperty("error", message);
        root.add("result", JsonNull.INSTANCE);
        return json(status, root);
    }

    /** A JSON body as it is, without the envelope (the version description is one). */
    public static StubReply json(int status, JsonElement whole) {
        return new StubReply(status, JSON_TYPE, GSON.toJson(whole).getBytes(StandardCharsets.UTF_8));
    }

    public static StubReply text(int status, String text) {
        return new StubReply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
