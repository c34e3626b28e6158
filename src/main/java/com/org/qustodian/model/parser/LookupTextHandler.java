/*
 * Captures the text of a text element into the public field text, which stays null when no such
 * element is seen.
 */
package com.org.qustodian.model.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LookupTextHandler extends DefaultHandler {

	private StringBuffer value;

	public String text = null;

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		value = new StringBuffer("");
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (localName.equals("text")) {
			try {

				 // value is reset at each start tag, so this is the text since the text start tag.
				 // With several text elements, the last one wins.
				 text =  value.toString();

			} catch (Exception e) {
			}
		}
	}


	@Override
	public void characters(char[] ch, int start, int end) {

		String s = new String(ch, start, end);

		if (value == null) {

			value = new StringBuffer(s);

		} else {

			value.append(s);
		}
	}
}
