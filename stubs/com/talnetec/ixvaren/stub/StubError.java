// Stand-in for the app's backend server: a refused call, answered as an error envelope.
package com.talnetec.ixvaren.stub;

/**
 * Thrown by a handler to refuse a call; the server turns it into StubReply.error(status, code,
 * message). Codes are the ones AppConfig.CodeMsg names (00001 no such account, 00103 wrong
 * password, 10005 token expired, 10011 token invalid, 09999 failure).
 */
public class StubError extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String CODE_FAILURE = "09999";
    public static final String CODE_USER_NOT_EXIST = "00001";
    public static final String CODE_ERROR_PASSWORD = "00103";
    public static final String CODE_AUTH_ERROR = "10011";
    public static final String CODE_AUTH_EXPIRE = "10005";

    final int status;
    final String code;

    public StubError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** A business refusal: HTTP 200 with the code and message. */
    public static StubError biz(String code, String message) {
        return new StubError(200, code, message);
    }

    /** A missing, unknown or expired session token: HTTP 401, which the app turns into a logout. */
    public static StubError unauthorized(String code, String message) {
        return new StubError(401, code, message);
    }

    public StubReply toReply() {
        return StubReply.error(status, code, getMessage());
    }
}
