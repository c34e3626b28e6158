package com.melnovio.tracking.api.exceptions;

/**
 * Exception to throw when the tracker was not initialised.
 */
public class TrackerNotInitialisedException extends RuntimeException{

	private static final long serialVersionUID = -5977073243900960704L;
	
	/**
	 * Constructor for TrackerNotInitialisedException.
	 * @param msg the describing error message.
	 */
	public TrackerNotInitialisedException(String msg) {
		// Unchecked; the track methods throw it on the calling thread before posting any work.
		super(msg);
	}

}
