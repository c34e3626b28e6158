package com.org.qustodian.model.beans;

/**
 *
 * This class contains the colors of the application screens.
 * This class contains the screen's color properties
 *
 */
public class ScreenCommons{

    private int _backgroundColor;
    private int _backgroundTextColor;

    /**
     * Defaults are 255 for the background and 0 for its text; the setters store any int without a
     * range check.
     */
    public ScreenCommons(){
        this._backgroundColor = 255;
        this._backgroundTextColor = 0;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public int getBackgroundTextColor() {
        return _backgroundTextColor;
    }
    
    public void setBackgroundColor(int color) {
        this._backgroundColor = color;
    }

    public void setBackgroundTextColor(int color) {
        this._backgroundTextColor = color;
    }
}
