/*
 * Single-method logging sink that lets callers plug in any backend.
 */
package com.quanoria.logger;

/**
 * Logs a message at a level (0 debug, 1 info, 2 warning, 3 error) with an optional throwable and
 * arguments.
 */
public interface ILogger {

    /**
     * Indexed by the level number, each label padded to six characters so log columns line up.
     */
    String[] LEVEL = {"DEBUG ", "INFO  ", "WARN  ", "ERROR "};

    void log(int level, String message, Throwable throwable, Object... arguments);
}
