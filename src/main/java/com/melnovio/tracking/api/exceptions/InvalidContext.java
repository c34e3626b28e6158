package com.melnovio.tracking.api.exceptions;

/**
 * Exception to throw when a context is invalid.
 */
public class InvalidContext extends RuntimeException{

	/**
	 * Fixed serialisation ID; changing it makes older serialised instances unreadable.
	 */
	private static final long serialVersionUID = -5991381824571813866L;
	
	/**
	 * Constructor for InvalidContext.
	 * @param msg the describing error message.
	 */
	public InvalidContext(String msg) {
		
		super(msg);
	}

}
