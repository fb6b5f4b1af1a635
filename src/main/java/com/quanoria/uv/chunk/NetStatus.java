/*
 * Builds the maps that serve as the command object of a connect command and as the info object of
 * status and error events. Every map is a LinkedHashMap, so its keys iterate in the order they
 * were put.
 */
package com.quanoria.uv.chunk;

import com.quanoria.uv.ObjectEncoding;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * Builds the info objects of status events and the command object of the connect command.
 * </p>
 */
public final class NetStatus {

    private NetStatus() {
    }

    /**
     * The eleven connect fields go into a new map in a fixed order: app, flashVer, swfUrl, tcUrl,
     * fpad, capabilities, audioCodecs, videoCodecs, videoFunction, pageUrl, objectEncoding. Null
     * strings or codec numbers are stored as null values, but a null objectEncoding throws a
     * NullPointerException, because its value field is read.
     */
    public static Map<String, Object> connectCommand(final String app, final boolean fpad, final String pageUrl, final String swfUrl,
            final String tcUrl, final String flashVer, final Integer videoCodecs, final Integer audioCodecs, final Integer videoFunction,
            final Integer capabilities, final ObjectEncoding objectEncoding) {
        final Map<String, Object> command = new LinkedHashMap<String, Object>();
        command.put("app", app);
        command.put("flashVer", flashVer);
        command.put("swfUrl", swfUrl);
        command.put("tcUrl", tcUrl);
        command.put("fpad", fpad);
        command.put("capabilities", capabilities);
        command.put("audioCodecs", audioCodecs);
        command.put("videoCodecs", videoCodecs);
        command.put("videoFunction", videoFunction);
        command.put("pageUrl", pageUrl);
        command.put("objectEncoding", objectEncoding.value);
        return command;
    }

    public static Map<String, Object> status(final String code, final String description) {
        return info("status", code, description);
    }

    public static Map<String, Object> error(final String code, final String description) {
        return info("error", code, description);
    }

    /**
     * Shared by status and error, which differ only in the level string. The result is a new map
     * holding level, code and description in that order.
     */
    private static Map<String, Object> info(final String level, final String code, final String description) {
        final Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("level", level);
        info.put("code", code);
        info.put("description", description);
        return info;
    }
}
