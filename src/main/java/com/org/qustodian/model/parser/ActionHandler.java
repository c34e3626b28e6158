/*
 * Fills an Action from the id and type children of an action element during a SAX parse. When the
 * action element closes, it gives the XMLReader back to the ScreenHandler it was given, so later
 * events reach that handler again.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.Action;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ActionHandler  extends DefaultHandler {

	private StringBuffer value;
	private XMLReader parser;
	private ScreenHandler handlerScreen; 
	private Action action;

	/**
	 * Keeps the reader and the handler to restore. It does not install itself, so a caller must
	 * set it as the content handler.
	 */
	public ActionHandler(XMLReader parser, ScreenHandler handler, Action act) {
		this.parser = parser;
		handlerScreen = handler;
		action = act;
	    }
	    
	    @Override
	    public void startElement(String namespaceURI, 
	        String localName, String qName, 
	        Attributes attr) throws SAXException {
			value = new StringBuffer("");
	    }
	    
	    @Override
	    public void endElement(String namespaceURI, 
	        String localName, String rawName) throws SAXException {
			if (localName.equals("id")) {
				try {
					// An empty or non-numeric id is stored as -1 rather than stopping the parse;
					// for example <id>abc</id> gives -1.
					action.setActionId(Integer.parseInt(value.toString()));
				} catch (Exception e) {
					action.setActionId(-1);
				}
			} else if (localName.equals("type")) {
				action.setActionType(Integer.parseInt(value.toString()));
			} else if (localName.equals("action")) {
				// hand control back to the enclosing screen handler
				parser.setContentHandler(handlerScreen);
			}
			
			
	      value = null;
	    }

	    @Override
	    public void characters(char[] ch, int start, int end)
	        throws SAXException 
	    {

	      // The third argument is used as a character count, so each call adds exactly that many
	      // characters to value.
	      String s = new String(ch, start, end);
	      
	      if(value == null) {
	        value = new StringBuffer(s);
	      } else {
	        value.append(s);
	      }
	    }
	
}
