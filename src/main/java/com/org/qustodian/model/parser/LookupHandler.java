package com.org.qustodian.model.parser;

import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.Screen;

import java.util.logging.Level;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LookupHandler extends DefaultHandler {

	private StringBuffer value;

	private Screen _screen;

	public LookupHandler(Screen screen) {
		_screen = screen;
	}

	// Start element
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "LookupHandler", "startElement", localName);
		value = new StringBuffer();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("text")) {

			// value is reset at each start tag, so it holds only the text since that start
			// tag. Each <text> overwrites the screen text, so the last one wins.
			_screen.setText(value.toString());


		}

		value = null;
	}

	// Characters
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
