/*
 * Reads option fields on behalf of an InputScreenHandler and hands control back on </options>. The
 * text of each child is buffered and applied on its end tag. An <option_icon> child is delegated
 * to a MultimediaResourceHandler that returns here. Numeric fields that fail to parse are stored
 * as -1.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Option;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OptionHandler extends DefaultHandler{
    private StringBuffer value;
    private XMLReader parser;
    /**
     * Object this handler writes to. Every child up to </options> writes into this one Option, so
     * a repeated field keeps only its last value.
     */
    private Option option;
    private InputScreenHandler handlerScreen;
    public OptionHandler(XMLReader parser, InputScreenHandler handler, Option opt, Message currentMsg, String currentScreenId){
        super();
        this.parser = parser;
        this.handlerScreen = handler;
        this.option = opt;
    }

    public void startElement (String namespaceURI,String localName, String qName, Attributes attr) throws SAXException {
        // A fresh buffer per element keeps text from neighbouring fields out of this one.
        value = new StringBuffer("");
        if (localName.equals("option_icon"))
        {
            MultimediaResource image = new MultimediaResource();
            // 0 = image
            image.setType(0);
            option.setImage(image);
            // On </option_icon> the resource handler passes control back to this handler, which
            // reads the option's other fields.
            MultimediaResourceHandler mrHandler = new  MultimediaResourceHandler(parser,this, image);
            parser.setContentHandler(mrHandler);
        }
    }
    public void endElement (String namespaceURI,String localName, String rawName) throws SAXException {
        // Empty or non-numeric ids become -1; for example, "7" gives 7 and "" gives -1.
        if (localName.equals("id")){
          try
          {
           option.setOptionId(Integer.parseInt(value.toString()));
          }catch (Exception exc)
          {
              option.setOptionId(-1);
          }
        }
        else  if (localName.equals("text"))
           option.setText(value.toString());
        else  if (localName.equals("next_screen_id"))
          {
           try
           {
             option.setNextScreenId(Integer.parseInt(value.toString()));
           }catch (Exception exc)
           {
               option.setNextScreenId(-1);
           }
          }
        else  if (localName.equals("randomize"))
              option.setRandom(value.toString());
        else if (localName.equals("options"))
        {
            // Closing </options> ends option data, and the InputScreenHandler receives the events
            // that follow.
            parser.setContentHandler(handlerScreen);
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
