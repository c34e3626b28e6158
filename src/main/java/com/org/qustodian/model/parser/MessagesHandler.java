/*
 * Turns each <message> start tag into a Message, taking ids and flags from the tag's attributes,
 * then installs a MessageHandler to read the element's children. Messages are appended, in
 * document order, to the vector the caller supplies. Control comes back here on each </message>,
 * so sibling messages are read one after another by new MessageHandlers.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.utils.Utils;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MessagesHandler extends DefaultHandler{

    private Vector<Message> messages;

    private MessageHandler messHandler;
    private XMLReader parser;

    /**
     * msgs is the caller's vector; this handler only appends to it.
     */
    public MessagesHandler(XMLReader parser, Vector<Message> msgs)
    {
        messages=msgs;
        this.parser = parser;
    }
    public void startElement (String namespaceURI,String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("message"))
        {
            Message message=new Message();

            try
            {
                // A missing attribute reaches parseInt as null and throws NumberFormatException,
                // just like a non-numeric value; the catch stores -1. For example, new="1" gives 1
                // and an absent attribute gives -1.
                message.setCampaignId(Integer.parseInt(atts.getValue("campaign_id")));
            }
            catch (Exception exc)
            {
                message.setCampaignId(-1);
            }
            try{
                message.setMessageId(Integer.parseInt(atts.getValue("message_id")));
            } catch (Exception exc)
            {
                message.setMessageId(-1);
            }
            try
            {
                message.setNew(Integer.parseInt(atts.getValue("new")));

            } catch (Exception exc)
            {
                message.setNew(-1);
            }
            try
            {
                message.setHidden(Integer.parseInt(atts.getValue("hidden")));
            } catch (Exception exc)
            {
                message.setHidden(-1);
            }
            try
            {
                message.setRead(Integer.parseInt(atts.getValue("read")));
            } catch (Exception exc)
            {
                message.setRead(-1);
            }
            try
            {
                message.setDeleted(Integer.parseInt(atts.getValue("deleted")));
            } catch (Exception exc)
            {
                message.setDeleted(-1);
            }
            try
            {
                // A missing or unparsable update_date leaves the update time unset; MessageHandler
                // may set it later from an <update_date> child.
                message.setUpdateTime(Utils.parserDate(atts.getValue("update_date")).getTime());
            }catch (Exception exc){}
            // The message is added before its children are read, so a parse that fails midway
            // leaves a partly filled message in the list.
            messages.addElement(message);
            messHandler = new MessageHandler(parser, this, message);
            // The new handler gets this object as its return target for </message>.
            parser.setContentHandler(messHandler);
        }


    }

    public void endElement (String namespaceURI,String localName, String qName) throws SAXException {
    }
    /**
     * Text between messages is ignored; MessageHandler collects element text.
     */
    public void characters  (char[] ch, int start, int length){}

}
