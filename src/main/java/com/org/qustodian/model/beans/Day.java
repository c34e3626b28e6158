/*
 * Stores a start and an end time both as milliseconds and as text, keeping each pair in step
 * through the setters: the long setters write the number as decimal text, while the string setters
 * parse "HH:mm" into milliseconds since midnight.
 */
package com.org.qustodian.model.beans;

import java.io.Serializable;

/**
 *
 * This class contains a start and end time, in milliseconds and as text.
 *
 */
public class Day implements Serializable{
    private static final long serialVersionUID = 1L;

    private long _fechaInicio;
    private long _fechaFin;
    private String _fechaInicioStr;
    private String _fechaFinStr;

    public Day(){
        this._fechaInicio = 0;
        this._fechaFin = 0;
        this._fechaInicioStr = "";
        this._fechaFinStr = "";
    }

    /**
     * After setFechaInicio(3600000) the text form is "3600000", not "01:00", so the text getters
     * return "HH:mm" only when the string setter ran last.
     */
    public void setFechaInicio(long fi){
        this._fechaInicio = fi;
        this._fechaInicioStr = new String("") + this._fechaInicio;
    }
    public void setFechaFin(long ff) {
        this._fechaFin = ff;
        this._fechaFinStr = new String("") + this._fechaFin;
    }
    public long getFechaInicio() {
        return _fechaInicio;
    }
    public long getFechaFin() {
        return _fechaFin;
    }
    // Parses "HH:mm" into milliseconds
    public void setFechaInicioStr(String fi){
        // The text is stored before parsing, so input with no colon
        // (StringIndexOutOfBoundsException) or a non-numeric part (NumberFormatException) changes
        // the text but leaves the old millisecond value.
        this._fechaInicioStr = fi;
        int h = Integer.parseInt(fi.substring(0,fi.indexOf(":")));
        int m = Integer.parseInt(fi.substring(fi.indexOf(":")+1,fi.length()));
        // For "08:30": h = 8 and m = 30, giving 8*3600000 + 30*60000 = 30600000. The hour part has
        // no fixed width, so "8:5" parses too.
        this._fechaInicio = h*60*60*1000 + m*60*1000;
    }
    public String getFechaInicioStr() {
        return _fechaInicioStr;
    }
    // Parses "HH:mm" into milliseconds
    public void setFechaFinStr(String ff){
        this._fechaFinStr = ff;
        int h = Integer.parseInt(ff.substring(0,ff.indexOf(":")));
        int m = Integer.parseInt(ff.substring(ff.indexOf(":")+1,ff.length()));
        this._fechaFin = h*60*60*1000 + m*60*1000;
    }
    public String getFechaFinStr() {
        return _fechaFinStr;
    }
}
