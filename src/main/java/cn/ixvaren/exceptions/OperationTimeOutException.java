/*
 * Checked exception for an operation that ran out of time; its constructors only pass a message or
 * cause on to ZYException.
 */
package cn.ixvaren.exceptions;

public class OperationTimeOutException extends ZYException {
    public OperationTimeOutException() {
    }

    public OperationTimeOutException(Throwable cause) {
        super(cause);
    }

    public OperationTimeOutException(String message) {
        super(message);
    }
}
