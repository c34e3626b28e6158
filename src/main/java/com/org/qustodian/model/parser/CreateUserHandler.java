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
	}

	/**
	 * value is cleared only at an end tag, never at a start tag. It therefore also holds text
	 * between the previous end tag and this element, such as indentation. It is null when no
	 * characters arrived at all, and only the first_name branch allows for that.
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
