/*
 * The callback gets either the result or the exception; SharedObjectSession passes null for it, so
 * no result is seen there.
 */
package com.quanoria.uv.invoker;

/**
 * Calls a method of a client object by name, for commands that the server sends.
 */
public interface IMethodInvoker {

    void invoke(Object target, String methodName, ICallback callback, Object... args);

    interface ICallback {
        void onResult(Object result);

        void onException(Exception exception);
    }
}
