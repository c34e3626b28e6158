package com.org.qustodian.model.beans;

import java.io.Serializable;

/**
 *
 * This class contains the actions that will be executed by the application.
 * This class contains the action's properties
 *
 */
public class Action implements Serializable{
    private static final long serialVersionUID = 1L;

    private int _actionId;
    private int _actionType;

    /**
     * Both ids start at -1 until set, and the setters accept any value.
     */
    public Action(){
        this._actionId = -1;
        this._actionType = -1;
    }

    public int getActionId() {
        return _actionId;
    }
    public void setActionId(int actionId) {
        this._actionId = actionId;
    }
    public int getActionType() {
        return _actionType;
    }
    public void setActionType(int actionType) {
        this._actionType = actionType;
    }

    /**
     * Builds a multi-line block framed by asterisk rules, used for logging.
     */
    public String toString(){
    	return "*****************************************************\nActionId: " + _actionId + "\nActionType: " + _actionType + "\n*****************************************************";
    }
}
