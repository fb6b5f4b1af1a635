/*
 * Base checked exception for the library's errors. It offers the four standard Exception
 * constructor forms, and each passes its arguments unchanged to the superclass.
 */
package cn.ixvaren.exceptions;

public class ZYException extends Exception {
	private static final long serialVersionUID = 153504232797165313L;

	public ZYException() {
		super();
	}
	
	public ZYException(Throwable cause) {
		super(cause);
	}

	public ZYException(String message) {
		super(message);
	}

	public ZYException(String message, Throwable cause) {
		super(message, cause);
	}

}
