/*
 * Subclass for errors whose message is supplied by the caller.
 */
package cn.ixvaren.centerplatform.exceptions;

public class OPLogicException extends OPException {
    public OPLogicException(String errorMsg) {
        super(errorMsg);
    }
}
