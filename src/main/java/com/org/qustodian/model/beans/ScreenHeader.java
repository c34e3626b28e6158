/*
 * Holds a message's header data: a main screen id, description, terms text, brand name, a
 * ScreenCommons colour pair, and brand and message icon resources. Unlike Screen, it is not
 * Serializable.
 */
package com.org.qustodian.model.beans;

/**
 *
 * This class contains the headers screens of the application.
 * This class contains the header's properties
 *
 */
public class ScreenHeader{

    private int _mainScreen;
    private String _messageDesc;
    private String _termsConditions;
    private ScreenCommons _screenCommons;
    private MultimediaResource _brandIcon;
    private String _brandName;
    private MultimediaResource _messageIcon;

	/**
	 * All strings start empty and every child object is created, so getters return non-null values
	 * until a setter stores null.
	 */
	public ScreenHeader(){
		this._mainScreen = 0;
		this._messageDesc = "";
		this._termsConditions = "";
		this._screenCommons = new ScreenCommons();
		this._brandIcon = new MultimediaResource();
		this._brandName = "";
		this._messageIcon = new MultimediaResource();
	}

	public int getMainScreen() {
		return _mainScreen;
	}

	public void setMainScreen(int mainScreen) {
		this._mainScreen = mainScreen;
	}

	public String getMessageDesc() {
		return _messageDesc;
	}

	public void setMessageDesc(String messageDesc) {
		this._messageDesc = messageDesc;
	}

	public String getTermsConditions() {
		return _termsConditions;
	}

	public void setTermsConditions(String termsConditions) {
		this._termsConditions = termsConditions;
	}

	public ScreenCommons getScreenCommons() {
		return _screenCommons;
	}

	public void setScreenCommons(ScreenCommons sc) {
		this._screenCommons = sc;
	}

	public MultimediaResource getBrandIcon() {
		return _brandIcon;
	}

	public void setBrandIcon(MultimediaResource brandIcon) {
		this._brandIcon = brandIcon;
	}

	public String getBrandName() {
		return _brandName;
	}

	public void setBrandName(String brandName) {
		this._brandName = brandName;
	}

	public MultimediaResource getMessageIcon() {
		return _messageIcon;
	}

	public void setMessageIcon(MultimediaResource messageIcon) {
		this._messageIcon = messageIcon;
	}

	/**
	 * ScreenCommons and MultimediaResource do not override toString, so those parts print as
	 * Object's class name and hash code. The brand icon text follows the ScreenCommons text
	 * directly, and the closing stars follow the message icon text directly, with no newline
	 * between them.
	 */
	public String toString(){
		return "*****************************************************\n" +
				"_mainScreen: " + _mainScreen +
				"\n_messageDesc: " + _messageDesc  +
				"\n_termsConditions: " + _termsConditions  +
				"\n" + _screenCommons.toString() +
				_brandIcon.toString() +
				"\n_brandName: " + _brandName +
				"\n" + _messageIcon.toString() +
				"*****************************************************";
	}
}
