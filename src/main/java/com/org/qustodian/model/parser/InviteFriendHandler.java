/*
 * Reads only the status attribute of an invite element into the ServerStatus. Element text and end
 * tags are ignored, and every start tag is logged at INFO.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.ServerStatus;

import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InviteFriendHandler extends DefaultHandler {

	private ServerStatus status;

	public InviteFriendHandler(ServerStatus status) {
		super();
		this.status = status;
	}

	// Start element
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "InviteFriendHandler", "startElement", localName);
		if (localName.equals("invite")) {
			// If the invite element has no status attribute, getValue returns null and that null
			// is stored.
			status.setStatus(atts.getValue("status"));
			logger.log(Level.INFO, "InviteFriendHandler", "startElement", "status: "+atts.getValue("status"));
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
	}

	/**
	 * Text is discarded, so no buffer is kept.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
	}

}
