/*
 * Keeps one shared LogManager, created on the first getInstance call and then reused. log takes a
 * level, source class, source method and message. closeLog closes the file handler only when
 * _handlerFileLog is non-null.
 */
package com.org.qustodian.classes;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManager {

	private static String LOGTAG= "Qustodian";
	private static LogManager _instance;
	private Logger _log = null;
	private FileHandler _handlerFileLog;
	
	public static LogManager getInstance() {
		if (_instance == null) {
			_instance = new LogManager();
		}
		return _instance;
	}
	
	 public void log(Level logLevel, String sourceClass, String sourceMethod, String msg){		
	}
	public void closeLog(){
		if(_handlerFileLog != null){
			_handlerFileLog.close();
		}
	}

}
