package com.org.qustodian.model.beans;

import java.io.Serializable;
import java.util.Vector;

/**
 *
 * This class contains the question that will be launched in an input screen. This class contains the different answers and the associated actions.
 *
 */
public class InputScreen implements Serializable{
    private static final long serialVersionUID = 1L;

    private int _inputId;
    private int _inputType;
    private Vector<Option> _options;
    private String _text;

    public InputScreen(){
        this._inputId = -1;
        this._inputType = -1;
        // Options start empty, not null, so callers can iterate without a check.
        this._options = new Vector<Option>();
        this._text = "";
    }
    public int getInputId() {
        return _inputId;
    }
    public void setInputId(int inputId) {
        this._inputId = inputId;
    }
    public int getInputType() {
        return _inputType;
    }
    public void setInputType(int inputType) {
        this._inputType = inputType;
    }
    /**
     * Returns the live vector, so changes made through it alter this screen.
     */
    public Vector<Option> getOptions() {
        return _options;
    }
    /**
     * Keeps the given reference, so a null here replaces the empty default.
     */
    public void setOptions(Vector<Option> options) {
        this._options = options;
    }
    public void setInputText(String txt) {
        this._text = txt;
    }
    public String getInputText() {
        return _text;
    }
}
