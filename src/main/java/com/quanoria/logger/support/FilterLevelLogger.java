/*
 * Forwards a log call to the wrapped logger only when its level reaches the threshold given at
 * construction; lower levels never reach the delegate.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

/**
 * <p>
 * <code>ILogger</code> implementation which filters logged messages based on log
 * level.
 * </p>
 */
public final class FilterLevelLogger implements ILogger {

    private final int level;

    private final ILogger delegate;

    public FilterLevelLogger(final int level, final ILogger delegate) {
        this.level = level;
        this.delegate = delegate;
    }

    @Override
    public void log(final int level, final String message,
            final Throwable throwable, final Object... arguments) {

        // Equal levels pass: with threshold 2, level 1 returns here and level 2 is forwarded.
        if (level < this.level) {
            return;
        }

        this.delegate.log(level, message, throwable, arguments);
    }
}
