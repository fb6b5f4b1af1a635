/*
 * Declares a checked exception, with or without a message, for requests the server turned down.
 */
package cn.ixvaren.exceptions;

/**
 * Checked exception for a request that the server refused: it carries the message to show the user.
 * Not a ZYException, so callers can tell a refused request apart from a technical failure.
 */
public class BizFailure extends Exception {
	/**
	 * A fixed serialization version, since Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public BizFailure() {
		super();
	}

	public BizFailure(String message) {
		super(message);
	}
}
