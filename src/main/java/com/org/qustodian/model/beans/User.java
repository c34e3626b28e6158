package com.org.qustodian.model.beans;

import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.utils.MultimediaResourceRenamer;

import java.util.Vector;

/**
 * Holds one user's profile, message list and server-supplied flags. Every String field starts as
 * "". The int markers newMessages, versionUpdatingStatus, country and anonymous start at -1, so -1
 * means no setter has been called yet.
 */
public class User {
	static LogManager logger = LogManager.getInstance();
	/**
	 * No initializer, so this is 0 until setLastUpdate is called.
	 */
	private long lastUpdate;
	private Vector<Message> messages;
	private String authHash = "";
	private int newMessages = -1;
	private int versionUpdatingStatus = -1;
	private String versionUpdatingUrl = "";
	private String phoneNumber = "";
	private String password = "";
	private int country = -1;
	private String activateLink = "";
	private String yoadAmount = "";
	private String birthdate = "";
	private String city = "";
	private String address = "";
	private String postcode = "";
	private String countryCode = "";
	private String networkAmount = "";
	private String msisdn = "";
	private String id = "";
	private String gender = "";
	private String lastname = "";
	private String firstname = "";
	private String inviteFbMessage = "";
	private String inviteFbUrl = "";
	private String inviteTwMessage = "";
	private String inviteTwUrl = "";
	private String inviteEmailMessage = "";
	private String inviteEmailUrl = "";
	/**
	 * Twelve slots, indexed 0..11 in the order InterestsHandler fills them. All start at 0.
	 */
	private int[] interests = new int[12];
	private int anonymous = -1;
	private String activateCode = "";
	private int resendSMSCount = 0;

	/**
	 * The list is created here so getMessages, SortMessages and getMessageById do not meet a null
	 * list unless setMessages(null) is called later.
	 */
	public User() {
		setMessages(new Vector<Message>());
	}

	/**
	 * Returns Authentication hash value
	 * @return Authentication hash value
	 */
	public String getAuthHash() {
		return authHash;
	}

	/**
	 * Sets Authentication hash value
	 * @param authHash - authHash value
	 */
	public void setAuthHash(String authHash) {
		this.authHash = authHash;
	}

	/**
	 * Returns newMessages
	 * @return newMessages
	 */
	public int getNewMessages() {
		return newMessages;
	}

	/**
	 * Sets newMessages amount
	 * @param newMessages New Messages amount
	 */
	public void setNewMessages(int newMessages) {
		this.newMessages = newMessages;
	}

	/**
	 * Returns messages
	 * @return messages
	 */
	public Vector<Message> getMessages() {
		// Returns the live Vector, not a copy, so changes made through it are seen by this User.
		return messages;
	}

	/**
	 * Moves unread messages to the front of the list
	 */
	public void SortMessages() {
		// Removing at i and reinserting at 0 moves only the already visited elements up by one, so
		// i++ still lands on the next unvisited message. Unread messages end up in reverse of
		// their original order, while read ones keep theirs. For example, [R1, U1, R2, U2] becomes
		// [U2, U1, R1, R2].
		for (int i = 0; i < messages.size(); i++) {
			Message m = messages.elementAt(i);
			if (m.getRead() == 0) {
				messages.removeElementAt(i);
				messages.insertElementAt(m, 0);
			}
		}
	}

	/**
	 * Gets message by Id
	 * @param id The id of message
	 * @return The Message object with given id, or null if there is none
	 */
	public Message getMessageById(String id) {
		Message m, read = null;
		// This is a linear scan, and the first message whose id matches wins. id must not be null,
		// since String.compareTo(null) throws NullPointerException.
		for (int i = 0; i < messages.size(); i++) {
			m = messages.elementAt(i);

			String thisId = MultimediaResourceRenamer.getMessageId(m);

			if (thisId.compareTo(id) == 0) {
				read = m;
				break;
			}
		}

		return read;
	}

	/**
	 * Sets Vector of messages
	 * @param mess - sets messages vector
	 */
	public void setMessages(Vector<Message> mess) {
		// Stores the caller's Vector itself. Passing null here makes SortMessages and
		// getMessageById throw NullPointerException.
		this.messages = mess;
	}

	/**
	 * Sets Phone number
	 * @param phoneNumber - sets phone number
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Returns Phone Number
	 * @return Phone number
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Sets User password
	 * @param password The user password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns User password
	 * @return The user password
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * Sets The Country id
	 * @param country The Country id
	 */
	public void setCountry(int country) {
		this.country = country;
	}

	/**
	 * Returns The Country id
	 * @return The Country id
	 */
	public int getCountry() {
		return country;
	}

	/**
	 * Sets The activation code for user
	 * @param activateCode The activation code for user
	 */
	public void setActivateCode(String activateCode) {
		this.activateCode = activateCode;
	}

	/**
	 * Returns The activation code for user
	 * @return The activation code for user
	 */
	public String getActivateCode() {
		return this.activateCode;
	}

	/**
	 * Sets The app activation link for user
	 * @param activateLink The app activation link for user
	 */
	public void setActivateLink(String activateLink) {
		this.activateLink = activateLink;
	}

	/**
	 * Gets The app activation link for user
	 * @return link The app activation link for user
	 */
	public String getActivateLink() {
		return this.activateLink;
	}

	/**
	 * Sets The last update time
	 * @param lastUpdate The last update time
	 */
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Returns The last update time
	 * @return The last update time
	 */
	public long getLastUpdate() {
		return this.lastUpdate;
	}

	/**
	 * Sets Yoad amount
	 * @param yoadAmount Yoad amount
	 */
	public void setYoadAmount(String yoadAmount) {
		this.yoadAmount = yoadAmount;
	}

	/**
	 * Returns Yoad amount
	 * @return Yoad amount
	 */
	public String getYoadAmount() {
		return this.yoadAmount;
	}

	/**
	 * Returns Version updating state
	 * @return Version updating state
	 */
	public int getVersionUpdatingStatus() {
		return this.versionUpdatingStatus;
	}

	/**
	 * Sets Version updating state
	 * @param status Version updating state
	 */
	public void setVersionUpdatingStatus(int status) {
		this.versionUpdatingStatus = status;
	}

	/**
	 * Returns Version updating URL
	 * @return Version updating URL
	 */
	public String getVersionUpdatingUrl() {
		return this.versionUpdatingUrl;
	}

	/**
	 * Sets Version updating URL
	 * @param url Version updating URL
	 */
	public void setVersionUpdatingUrl(String url) {
		this.versionUpdatingUrl = url;
	}

	/**
	 * Sets Birthdate value
	 * @param birthdate Birthdate value
	 */
	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	/**
	 * Returns Birthdate date
	 * @return Birthdate date
	 */
	public String getBirthdate() {
		return this.birthdate;
	}

	/**
	 * Sets City value
	 * @param city City value
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Returns City
	 * @return City
	 */
	public String getCity() {
		return this.city;
	}

	/**
	 * Sets Address value
	 * @param ad Address value
	 */
	public void setAddress(String ad) {
		this.address = ad;
	}

	/**
	 * Returns Address value
	 * @return Address value
	 */
	public String getAddress() {
		return this.address;
	}

	/**
	 * Sets Postcode value
	 * @param postcode Postcode value
	 */
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	/**
	 * Returns Postcode value
	 * @return Postcode value
	 */
	public String getPostcode() {
		return this.postcode;
	}

	/**
	 * Sets Country code value
	 * @param code Country code value
	 */
	public void setCountryCode(String code) {
		this.countryCode = code;
	}

	/**
	 * Returns Country code value
	 * @return Country code value
	 */
	public String getCountryCode() {
		return this.countryCode;
	}

	/**
	 * Sets Network amount value
	 * @param na Network amount value
	 */
	public void setNetworkAmount(String na) {
		this.networkAmount = na;
	}

	/**
	 * Returns Network amount value
	 * @return Network amount value
	 */
	public String getNetworkAmount() {
		return this.networkAmount;
	}

	/**
	 * Sets Msisdn value
	 * @param msisdn Msisdn value
	 */
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	/**
	 * Returns Msisdn value
	 * @return Msisdn value
	 */
	public String getMsisdn() {
		return this.msisdn;
	}

	/**
	 * Sets ID value
	 * @param id ID value
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns ID value
	 * @return ID value
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Sets Gender value
	 * @param gender Gender value
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Returns Gender value
	 * @return Gender value
	 */
	public String getGender() {
		return this.gender;
	}

	/**
	 * Sets Lastname value
	 * @param ln Lastname value
	 */
	public void setLastname(String ln) {
		this.lastname = ln;
	}

	/**
	 * Returns Lastname value
	 * @return Lastname value
	 */
	public String getLastname() {
		return this.lastname;
	}

	/**
	 * Sets First name value
	 * @param fn First name value
	 */
	public void setFirstname(String fn) {
		this.firstname = fn;
	}

	/**
	 * Returns First name value
	 * @return First name value
	 */
	public String getFirstname() {
		return this.firstname;
	}

	/**
	 * Sets Invite Facebook message
	 * @param fbMsg Invite Facebook message
	 */
	public void setInviteFbMessage(String fbMsg) {
		this.inviteFbMessage = fbMsg;
	}

	/**
	 * Returns Invite Facebook message
	 * @return Invite Facebook message
	 */
	public String getInviteFbMessage() {
		return this.inviteFbMessage;
	}

	/**
	 * Sets Invite Facebook url
	 * @param fbUrl Invite Facebook url
	 */
	public void setInviteFbUrl(String fbUrl) {
		this.inviteFbUrl = fbUrl;
	}

	/**
	 * Returns Invite Facebook url
	 * @return Invite Facebook url
	 */
	public String getInviteFbUrl() {
		return this.inviteFbUrl;
	}

	/**
	 * Sets Twitter message
	 * @param twMsg Twitter message
	 */
	public void setInviteTwMessage(String twMsg) {
		this.inviteTwMessage = twMsg;
	}

	/**
	 * Returns  Twitter message
	 * @return  Twitter message
	 */
	public String getInviteTwMessage() {
		return this.inviteTwMessage;
	}

	/**
	 * Sets  Twitter Url
	 * @param twUrl  Twitter Url
	 */
	public void setInviteTwUrl(String twUrl) {
		this.inviteTwUrl = twUrl;
	}

	/**
	 * Returns  Twitter Url
	 * @return  Twitter Url
	 */
	public String getInviteTwUrl() {
		return this.inviteTwUrl;
	}

	/**
	 * Sets  Email message
	 * @param emailMsg  Email message
	 */
	public void setInviteEmailMessage(String emailMsg) {
		this.inviteEmailMessage = emailMsg;
	}

	/**
	 * Returns  Email message
	 * @return  Email message
	 */
	public String getInviteEmailMessage() {
		return this.inviteEmailMessage;
	}

	/**
	 * Sets  Email url
	 * @param  emailUrl Email url
	 */
	public void setInviteEmailUrl(String emailUrl) {
		this.inviteEmailUrl = emailUrl;
	}

	/**
	 * Returns  Email url
	 * @return    Email url
	 */
	public String getInviteEmailUrl() {
		return this.inviteEmailUrl;
	}

	//	 Interests
	public int[] getInterests() {
		// Returns the internal array itself, so writes to it change this User.
		return interests;
	}

	public void setInterests (int[] interests) {
		// Keeps the array reference as given, so the caller and this User share it. Its length is
		// not checked against the 12 slots.
		this.interests = interests;
	}

	//	Anonymous
	public void setAnonymous(int anonymous) {
		this.anonymous = anonymous;
	}

	public int getAnonymous() {
		return anonymous;
	}

	/**
	 * Returns  Resend SMS count
	 * @return  Resend SMS count
	 */
	public int getResendSMSCount() {
		return this.resendSMSCount;

	}
	/**
	 * Sets  Resend SMS count
	 * @param  count Resend SMS count
	 */
	public void setResendSMSCount(int count) {
		this.resendSMSCount = count;
	}
}
