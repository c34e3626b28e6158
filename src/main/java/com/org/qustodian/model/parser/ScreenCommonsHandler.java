/*
 * Reads the colour settings inside <screen_commons> into a ScreenCommons and returns the reader to
 * the ScreenHeaderHandler on </screen_commons>. Colours are parsed with Android's
 * Color.parseColor, with white background and black text as fallbacks.
 */
package com.org.qustodian.model.parser;

import android.graphics.Color;

import com.org.qustodian.model.beans.ScreenCommons;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ScreenCommonsHandler extends DefaultHandler{
    private StringBuffer value;
    private XMLReader parser;
    private ScreenCommons screenCommons;
    private ScreenHeaderHandler handlerScreenHeader;
    public ScreenCommonsHandler(XMLReader parser, ScreenHeaderHandler handler, ScreenCommons sc){
        super();
        this.parser = parser;
        this.handlerScreenHeader = handler;
        screenCommons = sc;
    }
    public void startElement (String namespaceURI,String localName, String qName, Attributes attr) throws SAXException {
        // Buffer starts empty at each element, so only that element's own text is parsed.
        value = new StringBuffer("");
    }
    public void endElement (String namespaceURI,String localName, String rawName) throws SAXException {
        if (localName.equals("color"))
        {
           try
          {
          	  // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws on anything
          	  // else, empty text included. The catch then stores opaque white.
          	  screenCommons.setBackgroundColor(Color.parseColor(value.toString()));
          }catch (Exception exc)
          {
              screenCommons.setBackgroundColor(Color.parseColor("#FFFFFF"));
          }
        }
        else if (localName.equals("text_color"))
        {
           try
           {
              // Same fallback rule as the background, here black.
              screenCommons.setBackgroundTextColor(Color.parseColor(value.toString()));
           }catch (Exception exc)
           {
          	  screenCommons.setBackgroundTextColor(Color.parseColor("#000000"));
           }
        }
        else if (localName.equals("screen_commons"))
        {
            // The header handler resumes with the next sibling of <screen_commons>.
            parser.setContentHandler(handlerScreenHeader);
        }
       value = null;
    }
    public void characters  (char[] ch, int start, int end) throws SAXException {
        String s = new String(ch, start, end);
        if (value==null)
            value = new StringBuffer(s);
        else
        	value.append(s);
    }
}
