/*
 * Fills one Message from the SAX events between its <message> start and end tags, then gives the
 * reader back to the MessagesHandler that created it. Text children are gathered in a buffer and
 * written to the message when their end tag arrives. <screen_header> and <screens> are delegated
 * by installing a ScreenHeaderHandler or ScreenHandler as the reader's content handler, and each
 * hands control back here when its block closes. The facebook, twitter and email flags record
 * which share block is open, so the repeated <message> and <url> tag names land in the right
 * fields.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.Screen;
import com.org.qustodian.model.beans.ScreenHeader;
import com.org.qustodian.model.utils.Utils;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MessageHandler extends DefaultHandler{

    /**
     * Text of the element being read. It is reset at each start tag and set to null at each end
     * tag, so characters() rebuilds it when needed.
     */
    private StringBuffer value;
    private Vector<Message> messages;
    private ScreenHeaderHandler handlerScreenHeader;
    private ScreenHandler handlerScreen;
    private MessagesHandler handlerMsgs;
    /**
     * Screens collected for this handler's message, one per <screens> element; the whole vector is
     * passed to setScreens after each addition.
     */
    private Vector<Screen> screens;
    /**
     * Share block that is currently open, cleared by the matching end tag. If more than one flag
     * is set, facebook is checked first, then twitter, then email.
     */
    boolean bInFacebook=false;
    boolean bInTwitter=false;
    boolean bInEmail=false;
    private XMLReader parser;
    private Message currentMessage;
    /**
     * Sets no message and no return handler. The element callbacks dereference currentMessage, so
     * they depend on the three-argument constructor.
     */
    public MessageHandler(XMLReader parser){
        super();
        messages = new Vector<Message>();
        screens = new Vector<Screen>();
        this.parser = parser;
    }

    /**
     * Called by MessagesHandler. The cast requires handler to be a MessagesHandler, which is
     * restored on </message>; message is the object every setter here writes to.
     */
    public MessageHandler(XMLReader parser, DefaultHandler handler, Message message)
    {
        handlerMsgs=(MessagesHandler)handler;
        this.parser = parser;
        currentMessage = message;
        messages = new Vector<Message>();
        screens = new Vector<Screen>();
    }

    public void startElement (String namespaceURI,String localName, String qName, Attributes attr) throws SAXException {
        // An empty buffer at each start tag drops whitespace collected between tags.
        value= new StringBuffer("");
        if (localName.equals("screen_header"))
        {
            ScreenHeader screenHeader=new ScreenHeader();
            currentMessage.setScreenHeader(screenHeader);
            handlerScreenHeader = new ScreenHeaderHandler(parser, this, screenHeader, currentMessage);
            // The reader now sends events to the header handler until </screen_header>, so this
            // handler sees none of the header's children.
            parser.setContentHandler(handlerScreenHeader);
        }
        else
         if (localName.equals("screens"))
         {
             Screen screen=new Screen();
             // Each <screens> element adds exactly one Screen.
             screens.addElement(screen);
             currentMessage.setScreens(screens);
             handlerScreen = new ScreenHandler(parser, this, screen, currentMessage);
             parser.setContentHandler(handlerScreen);
        }
         else if (localName.equals("facebook"))
         {
             bInFacebook=true;
         }
         else if (localName.equals("email"))
         {
         	 bInEmail=true;
         }
         else if (localName.equals("twitter"))
         {
         	bInTwitter=true;
         }

    }
    public void endElement (String namespaceURI,String localName, String rawName) throws SAXException {
        // Ids go through Integer.parseInt with no fallback, so empty or non-numeric text throws
        // NumberFormatException out of the parse.
        if (localName.equals("campaign_id"))
             currentMessage.setCampaignId(Integer.parseInt(value.toString()));
        else
          if (localName.equals("message_id"))
           currentMessage.setMessageId(Integer.parseInt(value.toString()));
         else
           if (localName.equals("product_category"))
                      currentMessage.setProductCategory(value.toString());
           else
             if (localName.equals("advertiser_id"))
             currentMessage.setAdvertiserId(Integer.parseInt(value.toString()));
             else
              if (localName.equals("expiration_date"))
              {
                  // Empty dates are skipped, which keeps any earlier value; for update_date that
                  // may be the one MessagesHandler read from the attribute.
                  if (value.length()!=0)
                   currentMessage.setExpirationDate(Utils.parserDate(value.toString()).getTime());
              }
              else
               if (localName.equals("display_time"))
               {
                   if (value.length()!=0)
                    currentMessage.setDisplayTime(Utils.parserDate(value.toString()).getTime());
               }
                else
                 if (localName.equals("update_date"))
                 {
                     if (value.length()!=0)
                    currentMessage.setUpdateTime(Utils.parserDate(value.toString()).getTime());
                 }
                 else
					   if (localName.equals("message"))
	                      {
	                          // Here <message> is either the share text inside facebook, twitter
	                          // or email, or the closing tag of the whole message. This handler's
	                          // work ends only when the tag closes outside a share block.
	                          if (bInFacebook)
	                          {
	                              currentMessage.setShareFbMessage(value.toString());
	                              }
	                          else if (bInTwitter)
	                          {
	                          	   currentMessage.setShareTwMessage(value.toString());
	                          }
	                          else if (bInEmail)
	                          {
	                          	   currentMessage.setShareEmailMessage(value.toString());
	                          }
	                          else if (localName.equals("message"))
	                          {
	                          	// MessagesHandler gets the events again and can start the next
	                          	// <message>.
	                          	parser.setContentHandler(handlerMsgs);
	                          }
	                      }
	                  else if (localName.equals("url"))
	                  {
	                      if (bInFacebook)
	                      {
	                    	  currentMessage.setShareFbUrl(value.toString());
	                      }
	                      else if (bInTwitter)
	                      {
	                          currentMessage.setShareTwUrl(value.toString());
	                      }
	                      else if (bInEmail)
	                      {
	                          currentMessage.setShareEmailUrl(value.toString());
	                      }
	                  }
        else
			if (localName.equals("facebook"))
			{
				bInFacebook=false;
			}
			else if (localName.equals("email"))
			{
				bInEmail = false;
			}
			else if (localName.equals("twitter"))
			{
				bInTwitter=false;
			}
			else if (localName.equals("is_open"))
            {
                currentMessage.setIsOpen(value.toString());
            }
        // Stays null until startElement or characters() creates a new buffer.
        value=null;
    }
    /**
     * The third argument is a character count, because SAX calls characters(ch, start, length),
     * and the String constructor uses it as one.
     */
    public void characters  (char[] ch, int start, int end) throws SAXException {
        String s = new String(ch, start, end);
        if (value==null)
            value=new StringBuffer(s);
        else
         value.append(s);
    }

    public Vector<Message> getMessages(){
        return messages;
    }

}
