package com.org.qustodian.model.beans;

import android.graphics.Bitmap;
import android.util.Log;

import com.org.qustodian.classes.LogManager;

import java.io.Serializable;
import java.util.logging.Level;

/**
 *
 * This class contains the multimedia resources of the application. This class is like a wrapper of different kind of resources. 
 * It saves the description, url, image and the necessary properties to use them.
 *
 */
public class MultimediaResource implements Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * Static, so one logger is shared by all instances and is not written out on serialization.
     */
    private static LogManager logger = LogManager.getInstance();

    private String _name;
    private String _filename;
    private String _url;
    private int _type;
    /**
     * Not set in the constructor, so it starts at 0 while _type starts at -1.
     */
    private int _typeImage;
    private transient Bitmap _bmp;

    public MultimediaResource(){
        this._name = "";
        this._filename = "";
        this._url = "";
        this._type = -1;
        this._bmp = null;
    }
    public String getName() {
        return _name;
    }
    public void setName(String _name) {
        this._name = _name;
    }
    public String getFilename() {
        return _filename;
    }
    public void setFilename(String _name) {
        this._filename = _name;
        // Logs the caller's stack trace when the filename is cleared
        if (_name != null && _name.equals("")) {
        	try
            {
        		// Thrown and caught at once only to capture the current call stack for the log.
        		throw new Exception();
            }
            catch( Exception e )
            {
            	logger.log(Level.INFO, "MultimediaResource","setFileName", "setting content to empty, stack trace follows");
            	logger.log(Level.INFO, "MultimediaResource","setFileName",Log.getStackTraceString(e));
            }
        }
    }
    public String getUrl() {
        return _url;
    }
    public void setUrl(String _url) {
        this._url = _url;
    }
    public int getType() {
        return _type;
    }
    public void setType(int _type) {
        this._type = _type;
    }
    public int getTypeImage() {
        return _typeImage;
    }
    public void setTypeImage(int _type) {
        this._typeImage = _type;
    }
    public Bitmap getBitmap(){
        return _bmp;
    }
    public void setBitmap(Bitmap im){
        this._bmp = im;
    }
}
