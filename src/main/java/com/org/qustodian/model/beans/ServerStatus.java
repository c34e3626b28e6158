/*
 * Holds a server reply's status text, numeric status and error text, with getters and setters and
 * no logic.
 */
package com.org.qustodian.model.beans;

/**
 *
 * This class contains the server status and error information.
 *
 */
public class ServerStatus {
	
	private String _status;
	private int serverStatus;
	private String serverError;
	
	/**
	 * The strings default to empty and the numeric status to -1 until a setter runs.
	 */
	public ServerStatus() {
		this._status = "";
		this.serverStatus = -1;
		this.serverError = "";
	}
	
	public String getStatus() {
		return _status;
	}
	
	public void setStatus(String status){
		this._status = status;
	}
	
	public String getServerError() {
		return serverError;
	}
	
	public void setServerError(String sError){
		this.serverError = sError;
	}
	
	public int getServerStatus() {
		return serverStatus;
	}
	
	public void setServerStatus(int sStatus){
		this.serverStatus = sStatus;
	}
}
