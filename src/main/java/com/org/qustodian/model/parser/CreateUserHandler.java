package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Copies fields of a create-user response into the given User as each element closes.
 */
public class CreateUserHandler extends DefaultHandler {
	
	private User user;
	private StringBuffer value;
	
	public CreateUserHandler(User user) {
		this.user = user;
	}
	
	
	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		value = new StringBuffer();
	}

	/**
	 * value is reset to an empty buffer at each start tag and cleared at each end tag, so it
	 * holds only the text that arrived after this element's start tag. It is empty, not null,
	 * when no characters arrived.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// "api_token" and "profile" are ignored
		if (localName.equals("api_token")) {
		} else if (localName.equals("profile")) {
			
		} else if (localName.equals("country")) {
			// The <country> text goes into countryCode as a string. The int country field is not
			// set here.
			user.setCountryCode(value.toString());
		} else if (localName.equals("activate_code")) {
			user.setActivateCode(value.toString());
		} else if (localName.equals("id")) {
			user.setId(value.toString());
		} else if (localName.equals("msisdn")) {
			user.setMsisdn(value.toString());
		} else if (localName.equals("first_name")) {
			if (value != null) {
			user.setFirstname(value.toString());
			} 
		}  else if (localName.equals("activate_link")) {
			user.setActivateLink(value.toString());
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
