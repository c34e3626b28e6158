/*
 * Holds one campaign message: its ids, category and advertiser, expiration, display and update
 * times, integer state flags, share message and URL pairs for Fb, Tw and email, and the ordered
 * Screen list plus a ScreenHeader that make up its content. The constructor sets every field
 * except _deleted to 0, an empty string or a new empty child object, and _deleted defaults to 0 in
 * Java. As a result, getters return non-null values until a setter passes null. The getters return
 * the stored Vector and header objects themselves, so changes made through them alter this
 * message.
 */
package com.org.qustodian.model.beans;

import java.util.Vector;

/**
 *
 * This class contains the different campaigns (mobile messages) of the application.
 * This class contains the mobile message's properties
 *
 */
public class Message{

	private int _campaignId;
	private int _messageId;
	private String _productCategory;
	private int _advertiserId;
	private long _expirationDate;
    private long _displayTime;
	/**
	 * Ordered list of the message's screens. It starts as an empty Vector, and toString prints it
	 * through each element's Screen.toString.
	 */
	private Vector<Screen> _screens;
	private ScreenHeader _screenHeader;
	/**
	 * _new, _hidden, _read and _deleted are plain int flags with no range checks, so any value a
	 * caller sets is kept.
	 */
	private int _new;
	private int _hidden;
	private int _read;
	private int _deleted;
	/**
	 * Two accessor pairs share this field: getUpdateDate/setUpdateDate and
	 * getUpdateTime/setUpdateTime read and write the same value, so each pair sees the other's
	 * writes.
	 */
	private long _updateDate;
	private String shareFbMessage;
	private String shareFbUrl;
	private String shareTwMessage;
	private String shareTwUrl;
	private String shareEmailMessage;
	private String shareEmailUrl;
	/**
	 * A String rather than a boolean; it starts empty.
	 */
	private String isOpen;

	public Message(){
		this._campaignId = 0;
		this._messageId = 0;
		this._productCategory = "";
		this._advertiserId = 0;
		this._expirationDate = 0;
		this._displayTime = 0;
		this._screens = new Vector<Screen>();
		this._screenHeader = new ScreenHeader();
		this._new = 0;
		this._hidden = 0;
		this._read=0;
		this._updateDate = 0;
		shareFbMessage = "";
		shareFbUrl = "";
		shareTwMessage = "";
		shareTwUrl = "";
		shareEmailMessage = "";
		shareEmailUrl = "";
		isOpen = "";
	}

	public int getCampaignId() {
		return _campaignId;
	}

	public void setCampaignId(int campaignId) {
		this._campaignId = campaignId;
	}

	public int getMessageId() {
		return _messageId;
	}

	public void setMessageId(int messageId) {
		this._messageId = messageId;
	}

	public String getProductCategory() {
		return _productCategory;
	}

	public void setProductCategory(String productCategory) {
		this._productCategory = productCategory;
	}

	public int getAdvertiserId() {
		return _advertiserId;
	}

	public void setAdvertiserId(int advertiserId) {
		this._advertiserId = advertiserId;
	}

	public long getExpirationDate() {
		return _expirationDate;
	}

	public void setExpirationDate(long expirationDate) {
		this._expirationDate = expirationDate;
	}

	public long getDisplayTime() {
		return _displayTime;
	}

	public void setDisplayTime(long displayTime) {
		this._displayTime = displayTime;
	}

	public Vector<Screen> getScreens() {
		return _screens;
	}

	public void setScreens(Vector<Screen> screens) {
		this._screens = screens;
	}

	public ScreenHeader getScreenHeader() {
		return _screenHeader;
	}

	public void setScreenHeader(ScreenHeader screenHeader) {
		this._screenHeader = screenHeader;
	}

	public int getNew() {
		return _new;
	}

	public void setNew(int _new) {
		this._new = _new;
	}

	public int getHidden() {
		return _hidden;
	}

	public void setHidden(int hidden) {
		this._hidden = hidden;
	}

	public int getRead() {
		return _read;
	}

	public void setRead(int read) {
		this._read = read;
	}

	public long getUpdateDate() {
		return _updateDate;
	}

	public void setUpdateDate(long updateDate) {
		this._updateDate = updateDate;
	}

	/**
	 * Prints the ids, category, times, screens, header, _new, _hidden and _read, but leaves out
	 * _deleted, the share fields and isOpen. It throws NullPointerException if the screens or
	 * header were set to null.
	 */
	public String toString(){
		return  "*****************************************************\n" +
				"_campaignId: " + _campaignId +
				"\n_messageId:" + _messageId +
				"\n_productCategory: " + _productCategory  +
				"\n_advertiserId: " + _advertiserId +
				"\n_expirationDate: " + String.valueOf(_expirationDate) +
				"\n_displayTime: " + String.valueOf(_displayTime)  +
				"\n_screens: " + _screens.toString()  +
				"\n_screenHeader: " + _screenHeader.toString()  +
				"\n_new: " + _new +
				"\n_hidden: " + _hidden +
				"\n_read: " + _read  +
				"\n_updateTime: " + String.valueOf(_updateDate)  +
				"\n*****************************************************";
	}

	public void setDeleted(int _deleted) {
		this._deleted = _deleted;
	}

	public int getDeleted() {
		return _deleted;
	}

	public long getUpdateTime() {
		return _updateDate;
	}

	public void setUpdateTime(long updateTime) {
		this._updateDate = updateTime;
	}

	public void setShareFbMessage(String fbMsg){
		this.shareFbMessage = fbMsg;
	}

	public String getShareFbMessage(){
		return this.shareFbMessage;
	}

	public void setShareFbUrl(String fbUrl){
		this.shareFbUrl = fbUrl;
	}

	public String getShareFbUrl(){
		return this.shareFbUrl;
	}

	public void setShareTwMessage(String twMsg){
		this.shareTwMessage = twMsg;
	}

	public String getShareTwMessage(){
		return this.shareTwMessage;
	}

	public void setShareTwUrl(String twUrl){
		this.shareTwUrl = twUrl;
	}

	public String getShareTwUrl(){
		return this.shareTwUrl;
	}

	public void setShareEmailMessage(String emailMsg){
		this.shareEmailMessage = emailMsg;
	}
	
	public String getShareEmailMessage(){
		return this.shareEmailMessage;
	}

	public void setShareEmailUrl(String emailUrl){
		this.shareEmailUrl = emailUrl;
	}

	public String getShareEmailUrl(){
		return this.shareEmailUrl;
	}

	public String getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(String isOpen) {
		this.isOpen = isOpen;
	}
}
