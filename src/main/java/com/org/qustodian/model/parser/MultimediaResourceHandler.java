/*
 * Fills one MultimediaResource from the children of an image, video, sound or icon element, then
 * returns the reader to the handler that started it. The caller installs this handler while
 * processing the wrapper's start tag, so the wrapper's own end tag is what switches control back.
 * Text is gathered per element and applied on its end tag.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.MultimediaResource;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MultimediaResourceHandler extends DefaultHandler{
    private StringBuffer value;
    private XMLReader parser;
    private MultimediaResource multResource;
    /**
     * Handler to restore when the wrapper closes; every caller passes itself.
     */
    private DefaultHandler handler;
    public MultimediaResourceHandler(XMLReader parser, DefaultHandler handler, MultimediaResource mr)
    {
        super();
        this.parser = parser;
        this.handler = handler;
        this.multResource = mr;
    }

    public void startElement (String namespaceURI,String localName, String qName, Attributes attr) throws SAXException {
        value= new StringBuffer("");
    }
    public void endElement (String namespaceURI,String localName, String rawName) throws SAXException {
        if (localName.equals("content_base64")) {
            // The base64 content is stored through setFilename as received, with no decoding here.
            multResource.setFilename(value.toString());
        }
        else if (localName.equals("name")) {
        	multResource.setName(value.toString());
        }
        else if (localName.equals("href")) {
        	multResource.setUrl(value.toString());
        }
        else if (localName.equals("brand_icon")) {
            // Only these six wrapper names end the resource; inside a wrapper with any other name,
            // this handler stays in control.
            parser.setContentHandler(handler);
        }
        else if (localName.equals("option_icon")) {
            parser.setContentHandler(handler);
        }
        else if (localName.equals("message_icon_v2")) {
            parser.setContentHandler(handler);
        }
        else if (localName.equals("video")) {
            parser.setContentHandler(handler);
        }
        else if (localName.equals("sound")) {
            parser.setContentHandler(handler);
        }
        else if (localName.equals("image")) {
            parser.setContentHandler(handler);
        }
        // Stays null until the next start tag or characters() creates a new buffer.
        value=null;
    }

    public void characters  (char[] ch, int start, int end) throws SAXException {
        String s = new String(ch, start, end);
        if (value==null)
            value=new StringBuffer(s);
        else
            value.append(s);
    }
}
