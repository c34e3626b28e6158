/*
 * Reads a server error reply into a ServerStatus, logging each start tag and text chunk at INFO
 * level.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.ServerStatus;

import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorHandler extends DefaultHandler {
	private StringBuffer value;
	private ServerStatus status;

	public ErrorHandler (ServerStatus status ) {
		super();
		this.status = status;
	}

	// Start element
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ErrorHandler", "startElement", localName);

		value = new StringBuffer("");
		if (localName.equals("error")) {
			// Marks the reply as failed as soon as an error element opens, so the status is 0 even
			// if no code child follows. A later code element overwrites it.
			status.setServerStatus(0);
		}

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (localName.equals("code")) {
			// value holds only the text since the code start tag, so <code>12</code> sets status
			// 12. Non-numeric text throws NumberFormatException out of the parse.
			status.setServerStatus(Integer.parseInt(value.toString()));
		} else if (localName.equals("description")) {
			status.setServerError(value.toString());
		}
		value = null;
	}

	@Override
	public void characters(char[] ch, int start, int end) throws SAXException {
		String s = new String(ch, start, end);
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "ErrorHandler", "characters", s);
		
		if (value == null) {
			value = new StringBuffer(s);
		} else {
			value.append(s);
		}
	}
}
