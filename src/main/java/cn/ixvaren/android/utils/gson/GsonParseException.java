/*
 * A checked exception for JSON that fails to parse, carrying either a cause or a message such as
 * the empty-input case.
 */
package cn.ixvaren.android.utils.gson;

/**
 * Checked exception for JSON that cannot be parsed into the wanted type.
 */
public class GsonParseException extends Exception {

    public GsonParseException(Throwable cause) {
        super(cause);
    }

    public GsonParseException(String message) {
        super(message);
    }
}
