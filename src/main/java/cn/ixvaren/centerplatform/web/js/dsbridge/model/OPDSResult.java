/*
 * Builds the JSON text that a DSBridge call returns to the page; only the failure form is built
 * here, with an empty data field.
 */
package cn.ixvaren.centerplatform.web.js.dsbridge.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer handed to a page's DSBridge call: {"code": 0 fail / 1 success, "message", "data"}.
 */
public class OPDSResult {

    public static final int CODE_FAIL = 0;

    /**
     * A null message becomes "", so the page always finds a string: genFailResultJsonString("no
     * login") gives {"code":0,"message":"no login","data":""}.
     */
    public static String genFailResultJsonString(String message) {
        try {
            return new JSONObject()
                    .put("code", CODE_FAIL)
                    .put("message", message == null ? "" : message)
                    .put("data", "")
                    .toString();
        } catch (JSONException e) {
            // Any JSONException is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
