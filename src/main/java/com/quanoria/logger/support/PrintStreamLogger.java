/*
 * Prints each log call to a print stream, standard output by default: the LEVEL label, the message
 * and the arguments on one line, then any throwable with at most three stack frames, then a flush.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.io.PrintStream;

/**
 * <p>
 * {@link ILogger} implementation which prints to
 * {@link java.io.PrintStream}s.
 * </p>
 */
public final class PrintStreamLogger implements ILogger {

    private final PrintStream out;

    public PrintStreamLogger() {
        this(System.out);
    }

    public PrintStreamLogger(final PrintStream out) {
        this.out = out;
    }

    @Override
    public synchronized void log(final int level, final String message,
            final Throwable throwable, final Object... arguments) {

        // The level indexes LEVEL, so a level outside that array's bounds throws
        // ArrayIndexOutOfBoundsException before anything is printed.
        this.out.print(LEVEL[level]);
        this.out.print(message);

        // Arguments follow one space and are joined by ", ": message "done" with arguments 1 and
        // "a" prints "done 1, a".
        if (arguments.length > 0) {
            this.out.print(" ");
            final int argumentsLength = arguments.length;
            for (int i = 0; i < argumentsLength; ++i) {
                this.out.print(arguments[i]);
                if (i < argumentsLength - 1) {
                    this.out.print(", ");
                }
            }
        }

        this.out.println();

        if (throwable != null) {
            // Locking the stream too keeps the throwable lines together against other code that
            // locks the same stream.
            synchronized (this.out) {
                this.out.println(throwable);
                final StackTraceElement[] stackTraceElements = throwable
                        .getStackTrace();
                final int stackTraceElementsLength = stackTraceElements.length;
                // At most three frames are printed; a shorter trace prints all of its frames.
                for (int i = 0, length = Math.min(3, stackTraceElementsLength); i < length; ++i) {
                    this.out.print("\tat ");
                    this.out.print(stackTraceElements[i]);
                    this.out.println();
                }
            }
        }

        this.out.flush();
    }
}
