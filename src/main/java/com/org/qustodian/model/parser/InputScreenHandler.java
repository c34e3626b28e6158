/*
 * Fills an InputScreen from an input element: the id, type and text children set its fields. Each
 * options element creates an Option and hands the XMLReader to an OptionHandler, which is given
 * this handler, the message and the screen id. Closing the input element gives the reader back to
 * the ScreenHandler.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.InputScreen;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.Option;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class InputScreenHandler extends DefaultHandler {

	private OptionHandler optHandler;

	private StringBuffer value;
	private XMLReader parser;
	private ScreenHandler handlerScreen;
	private InputScreen inputScreen;
	/**
	 * One Vector per handler, collecting every Option this handler creates, in document order.
	 */
	private Vector options;
	private Message currentMsg;
	private String currentScreenId;

	public InputScreenHandler(XMLReader parser, ScreenHandler handler,InputScreen inputScreen, Message currentMsg, String currentScreenId) {
		this.parser = parser;
		handlerScreen = handler;
		this.inputScreen = inputScreen;
		options = new Vector();
		this.currentMsg = currentMsg;
		this.currentScreenId = currentScreenId;
	}

	// Start element
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		value = new StringBuffer("");
		
		if (localName.equals("options")) {
			Option option = new Option();
			options.addElement(option);
			// The same Vector is passed on every options tag, so the latest call hands over all
			// options gathered so far; after the second options tag it holds both.
			inputScreen.setOptions(options);
			// delegate parsing of the option to a nested handler
			optHandler = new OptionHandler(parser, this, option,currentMsg, currentScreenId);
			parser.setContentHandler(optHandler);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String rawName)
			throws SAXException {
		if (localName.equals("id")) {
			try {
				// Empty or non-numeric id or type text falls back to -1 instead of stopping the
				// parse.
				inputScreen.setInputId(Integer.parseInt(value.toString()));
			} catch (Exception e) {
				inputScreen.setInputId(-1);
			}
		} else if (localName.equals("type")) {
			try {
				inputScreen.setInputType(Integer.parseInt(value.toString()));
			} catch (Exception e) {
				inputScreen.setInputType(-1);
			}
		} else if (localName.equals("text")) {
			try {
				inputScreen.setInputText(value.toString());
			} catch (Exception e) {
				inputScreen.setInputText("");
			}
		} else if (localName.equals("input")) {
			parser.setContentHandler(handlerScreen);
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
