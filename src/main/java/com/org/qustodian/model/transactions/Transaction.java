/*
 * Holds one recorded user event and renders it as a transaction XML fragment. The event carries a
 * numeric type code, a timestamp, string parameters and ordered selection pairs, plus message,
 * campaign, user, product and share fields. Factory methods in TransactionManager create and fill
 * instances. The manager reads the message, campaign and expiration fields to group fragments into
 * message elements, while toXml itself writes only the type, date, parameters and selections.
 */
package com.org.qustodian.model.transactions;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Transaction {
	/**
	 * Type codes written into the type element; TransactionManager compares against
	 * TRANSTYPE_FRIEND_INVITED to decide whether a transaction goes into a user_transactions block
	 * or a message block.
	 */
	public static int TRANSTYPE_FRIEND_INVITED = 1;
	public static int TRANSTYPE_MSG_RECEIVED = 2;
	public static int TRANSTYPE_MSG_OPENED = 3;
	public static int TRANSTYPE_MSG_FORWARDED = 4;
	public static int TRANSTYPE_SCR_SHOWN = 5;
	public static int TRANSTYPE_SCR_NOTINTERESTED = 6;
	public static int TRANSTYPE_SCR_RADIOBUTTON = 7;
	public static int TRANSTYPE_SCR_CHECKBOX = 8;	
	public static int TRANSTYPE_SCR_INPUT = 9;
	public static int TRANSTYPE_QAPP_ACTION = 10;
	public static int TRANSTYPE_MSG_VISIBLE = 11;
	public static int TRANSTYPE_MSG_DELETED = 12;
	public static int TRANSTYPE_MSG_URL_CLICKED = 13;

	public static int TRANSTYPE_VIDEO_SHOWN = 17;
	public static int TRANSTYPE_SHARE_MESSAGE = 20;
	public static int TRANSTYPE_VIDEO_SKIPPED = 21;
	public static int TRANSTYPE_PRODUCT_CAT_SELECTED = 22;
	public static int TRANSTYPE_PRODUCT_OPENED = 23;
	public static int TRANSTYPE_PRODUCT_CLICKOUT = 24;
	public static int TRANSTYPE_PRODUCT_COUPON_REDEEMED = 25;
	public static int TRANSTYPE_PRODUCT_SEARCH = 26;
	public static int TRANSTYPE_PRODUCT_SHARED = 27;
	public static int TRANSTYPE_PRODUCT_FAVORITED = 28;
	private int _transType;
	/**
	 * Parameter names map to text values, and each name becomes an element tag in toXml. Hashtable
	 * rejects null keys and values with a NullPointerException, so setParam needs both non-null.
	 */
	private Hashtable _parameters;
	/**
	 * Keeps only the last value for each selection id; toXml never reads it and uses the ordered
	 * list below instead.
	 */
	private Hashtable _selections;
	/**
	 * Every id/value pair as a two-element String array, in insertion order and with duplicates
	 * kept.
	 */
	private ArrayList _selectionsA;
	/**
	 * Not written by toXml; TransactionManager puts it into the expiration_date attribute of the
	 * enclosing message element.
	 */
	private long _expirationDate;
	private long _transactionDate;
	private int _msgID;
	private int _campaignID;	
	private int userID;
	private int productID;
	private int shareService;
	private int shareStatus;
	
	public Transaction(int transType) {
		_transType = transType;
		_parameters = new Hashtable(5);
		_selections = new Hashtable(5);
		_selectionsA = new ArrayList();
		_expirationDate = 0;
		_transactionDate = 0;
		_msgID = 0;
		_campaignID = 0;
		shareService = 0;
		shareStatus = 0;
		userID = 0;
		productID = 0;
	}

	public Transaction() {
		_transType = 0;
		_parameters = new Hashtable(5);
		_selections = new Hashtable(5);
		_selectionsA = new ArrayList();
		_expirationDate = 0;
		_transactionDate = 0;
		_msgID = 0;
		_campaignID = 0;		
		userID = 0;
		productID = 0;
	}
	
	public void setTransType(int _transType) {
		this._transType = _transType;
	}

	public int getTransType() {
		return _transType;
	}

	public void setParam(String key, String value) {
		_parameters.put(key, value);
	}

	/**
	 * Writes the pair to both selection stores. A repeated id overwrites the map entry but adds a
	 * second list entry, so it appears twice in the XML.
	 */
	public void addSelectionParam(String id, String value) {
		_selections.put(id, value);
		String[] option = {id, value };
		_selectionsA.add(option);
	}

	public String getParam(String param) {
		return (String) _parameters.get(param);
	}	
	
	public void removeParam (String param) {
		_parameters.remove(param);
	}

	// Escapes text content so user-supplied values cannot alter the XML structure
	private static String escapeXml(String text) {
		// A null value comes back as null, and StringBuffer.append then writes the four characters
		// "null".
		if (text == null)
			return null;
		// "&" must be replaced first. Otherwise the "&" in the entities added by later
		// replacements would be escaped again, so "<" would end up as "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Builds type, date and an optional parameters block. Example: type 9 with screen_id=4 and one
	 * selection (7, "a<b") gives
	 * <transaction><type>9</type><date>…</date><parameters><screen_id>4</screen_id><selection><id>7</id><value>a&lt;b</value></selection></parameters></transaction>.
	 */
	public String toXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<transaction><type>");
		sb.append(_transType);
		sb.append("</type><date>");
		// A date left at 0 prints as 1970-01-01T00:00:00Z.
		sb.append(TransactionManager.formatDate(_transactionDate));
		sb.append("</date>");

		try {
			// The block is assembled separately and appended only at the end, so if anything
			// inside the try throws, none of it reaches sb and the result still closes with
			// </transaction>.
			StringBuffer sbTemp = new StringBuffer();
			// Keys and values are paired by walking keys() and elements() side by side, so the
			// table must not change during this loop.
			Enumeration keys = _parameters.keys();
			Enumeration values = _parameters.elements();
			String key;
			String value;
			boolean firstParameter = true;
			while (keys.hasMoreElements()) {
				if (firstParameter) {
					sbTemp.append("<parameters>");
					firstParameter = false;
				}
				key = (String) keys.nextElement();
				value = (String) values.nextElement();
				sbTemp.append("<" + key + ">");
				sbTemp.append(escapeXml(value));
				sbTemp.append("</" + key + ">");
			}
			boolean firstSelection = true;
			for (int i = 0; i < _selectionsA.size(); i++) {
				String opt[] = (String[]) _selectionsA.get(i);

				// Sharing firstParameter with the loop above means selections join an already
				// opened parameters element instead of opening a second one.
				if (firstSelection && firstParameter) {
					sbTemp.append("<parameters>");
					firstParameter = false;
				}
				sbTemp.append("<selection>");
				firstSelection = false;				
				key = opt[0];
				value = opt[1];				
				sbTemp.append("<id>");
				sbTemp.append(escapeXml(key));
				sbTemp.append("</id><value>");
				sbTemp.append(escapeXml(value));
				sbTemp.append("</value>");
				sbTemp.append("</selection>");
			}
			// firstParameter is still true only when there were no parameters and no selections,
			// and then no parameters element is written at all.
			if (!firstParameter) {
				sbTemp.append("</parameters>");
			}			
			sb.append(sbTemp.toString());
		} catch (Exception e) {

		}
		sb.append("</transaction>");
		return sb.toString();
	}

	public void setExpirationDate(long _expirationDate) {
		this._expirationDate = _expirationDate;
	}

	public long getExpirationDate() {
		return _expirationDate;
	}

	public void setMsgID(int _msgID) {
		this._msgID = _msgID;
	}

	public int getMsgID() {
		return _msgID;
	}

	public void setCampaignID(int _campaignID) {
		this._campaignID = _campaignID;
	}

	public int getCampaignID() {
		return _campaignID;
	}
	
	public void setUserID(int userID) {
		this.userID = userID;
	}
	
	public int getUserID() {
		return userID;
	}

	public void setTransactionDate(long _transactionDate) {
		this._transactionDate = _transactionDate;
	}

	public long getTransactionDate() {
		return _transactionDate;
	}

	public Hashtable getSelections() {
		return _selections;
	}

	public ArrayList getSelectionsA(){
		return _selectionsA;
	}

	public void setShareStatus(int status)
	{
		this.shareStatus=status;
	}
	
	public int getShareStatus()
	{
		return shareStatus;
	}
	
	public void setShareService(int service)
	{
		this.shareService=service;
	}
	
	public int getShareService()
	{
		return shareService;
	}
	
	public void setProductID(int pid)
	{
		this.productID=pid;
	}
	
	public int getProductID()
	{
		return productID;
	}
}
