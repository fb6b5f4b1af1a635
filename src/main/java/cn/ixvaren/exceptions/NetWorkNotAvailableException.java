/*
 * Checked exception signalling that no network is available; it adds no state and passes any
 * message or cause on to ZYException.
 */
package cn.ixvaren.exceptions;

public class NetWorkNotAvailableException extends ZYException {
    public NetWorkNotAvailableException() {
    }

    public NetWorkNotAvailableException(Throwable cause) {
        super(cause);
    }

    public NetWorkNotAvailableException(String message) {
        super(message);
    }
}
