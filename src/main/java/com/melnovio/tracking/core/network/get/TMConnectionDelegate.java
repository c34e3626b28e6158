package com.melnovio.tracking.core.network.get;

/**
 * A TMConnectionDelegate is called by a connection, when the connection to the server is finished.
 */
public interface TMConnectionDelegate {
    /**
     * The Event was sent and validated successfully
     */
    public static final int EVENT_SEND_SUCCESSFULLY = 0;
    /**
     * The Event was sent, but the server response did not validate it
     */
    public static final int EVENT_SEND_FAILED = 100;
    /**
     * Host not reachable
     */
    public static final int HOST_NOT_REACHABLE = EVENT_SEND_FAILED+100; 
    /**
     * The SDK version is not supported anymore and stops permanently
     */
    public static final int SHUT_DOWN_PERMANENTLY = 1000;
    
    /**
     * Called after the TMConnection finished a Request to the tracking system.
     * @param aConnection which finished.
     * @param aLastEvent the event the connection tried to send.
     * @param aReturnValue the result code of the request.
     */
    public abstract void TMConnectionFinished(TMConnection aConnection, String aLastEvent,
    	int aReturnValue);
}
