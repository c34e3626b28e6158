/*
 * Parses a user properties reply. Twelve named interest elements are read as integers into fixed
 * slots of a local array, and code and description go into the ServerStatus. The array is stored
 * in the User when user_properties closes.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InterestsHandler extends DefaultHandler {

	private StringBuffer value;
	/**
	 * Slots whose element never appears keep Java's default of 0.
	 */
	private int[] _interests = new int[12];
	private User user;
	private ServerStatus status;

	public InterestsHandler(User user, ServerStatus status) {
		this.user = user;
		this.status = status;
	}

	// Start element
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		value = new StringBuffer("");
	}

	/**
	 * Maps each interest element to its slot (0..11) in the interests array.
	 */
	@Override
	public void endElement(String namespaceURI, String localName,
			String qName) throws SAXException {
		if (localName.equals("health_and_beauty")) {
			// For example, <sport>1</sport> stores 1 in slot 3. Text that is not an integer throws
			// NumberFormatException out of the parse.
			_interests[0] = Integer.parseInt(value.toString());
		} else if (localName.equals("lifestyle")) {
			_interests[1] = Integer.parseInt(value.toString());
		} else if (localName.equals("music_and_enterntainment")) {
			_interests[2] = Integer.parseInt(value.toString());
		} else if (localName.equals("sport")) {
			_interests[3] = Integer.parseInt(value.toString());
		} else if (localName.equals("food_and_drink")) {
			_interests[4] = Integer.parseInt(value.toString());
		} else if (localName.equals("fun_and_recreation")) {
			_interests[5] = Integer.parseInt(value.toString());
		} else if (localName.equals("fashion")) {
			_interests[6] = Integer.parseInt(value.toString());
		} else if (localName.equals("automotive")) {
			_interests[7] = Integer.parseInt(value.toString());
		} else if (localName.equals("finance_and_banking")) {
			_interests[8] = Integer.parseInt(value.toString());
		} else if (localName.equals("travel")) {
			_interests[9] = Integer.parseInt(value.toString());
		} else if (localName.equals("information_and_education")) {
			_interests[10] = Integer.parseInt(value.toString());
		} else if (localName.equals("technology")) {
			_interests[11] = Integer.parseInt(value.toString());
		} else if (localName.equals("code")) {
			// Status code and description are read from the same stream, so one reply can carry
			// both interests and a server status.
			status.setServerStatus(Integer.parseInt(value.toString()));
		} else if (localName.equals("description")) {
			status.setServerError(value.toString());
		}

		if (localName.equals("user_properties")) {
			// setInterests stores the reference, so the User shares this array, and interest
			// elements after user_properties would still change it. This check is a separate if
			// because user_properties matches none of the branches above.
			user.setInterests(_interests);

		}
		value = null;
	}

	@Override
	public void characters(char[] ch, int start, int end) throws SAXException {

		String s = new String(ch, start, end);

		if (value == null) {
			value = new StringBuffer(s);
		} else {
			value.append(s);
		}
	}
}
