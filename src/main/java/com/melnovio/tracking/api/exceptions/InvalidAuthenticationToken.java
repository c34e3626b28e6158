package com.melnovio.tracking.api.exceptions;

/**
 * Exception to throw when the authentication token is invalid.
 */
public class InvalidAuthenticationToken extends RuntimeException{

	/**
	 * Fixed serialisation ID; changing it makes instances serialised with the old value
	 * unreadable.
	 */
	private static final long serialVersionUID = 8234705362197757234L;
	
	/**
	 * Constructor for InvalidAuthenticationToken.
	 * 
	 * @param msg the describing error message.
	 */
	public InvalidAuthenticationToken(String msg) {
		
		// Unchecked, so callers of initialise are not forced to catch it.
		super(msg);
	}

}
