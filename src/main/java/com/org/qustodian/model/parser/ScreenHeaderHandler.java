/*
 * Reads <screen_header> into a ScreenHeader and returns the reader to MessageHandler on
 * </screen_header>. Text children are buffered and applied on their end tags. <screen_commons> is
 * delegated to a ScreenCommonsHandler, and <brand_icon> and <message_icon_v2> each to a
 * MultimediaResourceHandler; all of these return here when their block closes.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.ScreenCommons;
import com.org.qustodian.model.beans.ScreenHeader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ScreenHeaderHandler extends DefaultHandler{
    /**
     * Starts non-null, but every start tag replaces it and every end tag clears it.
     */
    private StringBuffer value= new StringBuffer();
    private XMLReader parser;
    private MessageHandler handlerMessage;
    private MultimediaResourceHandler mrHandler;
    private ScreenCommonsHandler handlerSCommons;
    private ScreenCommons screenCommons;
    private ScreenHeader screenHeader;
    private MultimediaResource brandIcon;
    private MultimediaResource messageIcon;
    
public ScreenHeaderHandler(XMLReader parser, MessageHandler handler, ScreenHeader sh, Message currentMsg){
        super();
        this.parser=parser;
        this.handlerMessage = handler;
        this.screenHeader=sh;
    }
    public void startElement (String namespaceURI,String localName, String qName, Attributes attr) throws SAXException {
         value = new StringBuffer("");
         // Only these three child tags switch handlers; all other children are read here.
         if (localName.equals("screen_commons"))
         {
            screenCommons = new ScreenCommons();
            screenHeader.setScreenCommons(screenCommons);
            handlerSCommons = new ScreenCommonsHandler(parser, this, screenCommons);
            parser.setContentHandler(handlerSCommons);
         }
          else if (localName.equals("brand_icon"))
          {
          	brandIcon = new MultimediaResource();
              brandIcon.setType(0);
              // Type 0 marks an image. The image subtype is 1 for the brand icon and 2 for the
              // message icon.
              brandIcon.setTypeImage(1);
          	screenHeader.setBrandIcon(brandIcon);
          	mrHandler = new MultimediaResourceHandler(parser, this, brandIcon);
          	parser.setContentHandler(mrHandler);
          }
          else if (localName.equals("message_icon_v2"))
          {
          	messageIcon = new MultimediaResource();
              messageIcon.setType(0);
              messageIcon.setTypeImage(2);
              screenHeader.setMessageIcon(messageIcon);
          	mrHandler = new MultimediaResourceHandler(parser, this, messageIcon);
          	parser.setContentHandler(mrHandler);
          }
    }
    public void endElement (String namespaceURI,String localName, String rawName) throws SAXException {
        if (localName.equals("main_screen"))
        {
        	try
        	{
        	 // main_screen falls back to -1 when empty or non-numeric.
        	 screenHeader.setMainScreen(Integer.parseInt(value.toString()));
        	}catch (Exception exc)
        	{
        		screenHeader.setMainScreen(-1);
        	}
        }
        else if (localName.equals("message_desc"))
        {
        	screenHeader.setMessageDesc(value.toString());
        }
        else  if (localName.equals("terms_conditions"))
        {
          screenHeader.setTermsConditions(value.toString());
        }
        else  if (localName.equals("brand_name"))
        {
            screenHeader.setBrandName(value.toString());
        }
        else if (localName.equals("screen_header"))
            parser.setContentHandler(handlerMessage);

        // Null until the next start tag or characters() creates a buffer.
        value = null;
    }
    public void characters  (char[] ch, int start, int end) throws SAXException {
        String s = new String(ch, start, end);
        if (value == null)
            value = new StringBuffer(s);
        else
        	value.append(s);
    }
}
