/*
 * Callback for a remote call: onResult gets the returned value and onStatus the status object as a
 * key-value map.
 */
package com.quanoria.uv;

import java.util.Map;

/**
 * Receives the answer to a remote call: its result, or its status (an error) object.
 */
public interface Responder {

    void onResult(Object result);

    void onStatus(Map<String, Object> information);
}
