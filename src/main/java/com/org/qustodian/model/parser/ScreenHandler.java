/*
 * Reads one <screens> element into a Screen that MessageHandler created, and returns the reader on
 * </screens>. Plain children are buffered and written on their end tags. Video, image and sound
 * children each get a new MultimediaResource with type 1, 0 or 2 and their own
 * MultimediaResourceHandler; <input> and <action> go to an InputScreenHandler or ActionHandler.
 * Each sub-handler receives this object as its return target, so the screen resumes here when a
 * nested block closes.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.Action;
import com.org.qustodian.model.beans.InputScreen;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Screen;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ScreenHandler extends DefaultHandler{
    private StringBuffer value;
    private XMLReader parser;
    private Screen screen;
    /**
     * Holds the last object of its kind; a repeated child tag replaces the one set on the screen.
     */
    private InputScreen inputScreen;
    private Action action;
    private MessageHandler handlerMessage;
    private MultimediaResource video;
    private MultimediaResource image;
    private MultimediaResource sound;
    private MultimediaResourceHandler mrHandler;
    private InputScreenHandler inputScreenHandler;
    private ActionHandler actionHandler;
    private Message currentMsg;


    public ScreenHandler(XMLReader parser, MessageHandler handler, Screen sc, Message currentMsg)
    {
    	super();
        this.parser = parser;
        this.handlerMessage = handler;
        this.screen = sc;
        this.currentMsg = currentMsg;
    }
    public void startElement (String namespaceURI,String localName, String qName, Attributes attr) throws SAXException {
        // Each start tag clears the buffer, so an end tag sees only its element's text.
        value = new StringBuffer("");
        if (localName.equals("video"))
        {
            video = new MultimediaResource();
            video.setType(1);
            screen.setVideo(video);
            mrHandler = new MultimediaResourceHandler(parser,this, video);
            parser.setContentHandler(mrHandler);
        } else if (localName.equals("image"))
        {
        	image = new MultimediaResource();
            image.setType(0);
            screen.setImage(image);
            mrHandler = new MultimediaResourceHandler(parser, this, image);
            parser.setContentHandler(mrHandler);
        }
        else if (localName.equals("sound"))
        {
            sound = new MultimediaResource();
            sound.setType(2);
            screen.setSound(sound);
            mrHandler = new MultimediaResourceHandler(parser, this, sound);
            parser.setContentHandler(mrHandler);
        }
         else if (localName.equals("input"))
        {
            inputScreen = new InputScreen();
            screen.setInputScreen(inputScreen);
            // The screen id is read when <input> starts, so it is the parsed <screen_id> only if
            // that element came earlier in the screen.
            inputScreenHandler = new InputScreenHandler(parser, this, inputScreen, currentMsg, screen.getScreenId()+"");
            parser.setContentHandler(inputScreenHandler);

        }else if (localName.equals("action"))
        {
            action = new Action();
            screen.setAction(action);
            actionHandler = new ActionHandler(parser, this, action);
            parser.setContentHandler(actionHandler);
        }

    }
    public void endElement (String namespaceURI,String localName, String rawName) throws SAXException {
         if (localName.equals("screen_id"))
         {
         	try
         	{
                screen.setScreenId(Integer.parseInt(value.toString()));
         	}catch (Exception exc)
         	{
         	    // An unparsable screen_id returns control to MessageHandler at once, so this
         	    // screen's remaining children are then seen by MessageHandler instead of here.
         	    parser.setContentHandler(handlerMessage);
             }
         }
         else if (localName.equals("type"))
         {
             try
             {
                 screen.setType(Integer.parseInt(value.toString()));
             }catch (Exception exc)
            {
                  // -1 marks a missing or non-numeric type; last_screen and next_screen_id below
                  // follow the same rule.
                  screen.setType(-1);
            }

         }
        else if (localName.equals("last_screen"))
        {
           try
           {
               screen.setLastScreen(Integer.parseInt(value.toString()));
           }catch (Exception exc)
           {
                 screen.setLastScreen(-1);
           }
        }
        else if (localName.equals("next_screen_id"))
        {
           try
           {
               screen.setNextScreen(Integer.parseInt(value.toString()));
           }catch (Exception exc)
           {
                 screen.setNextScreen(-1);
           }
        }
         else if (localName.equals("text"))
                screen.setText(value.toString());
         else if (localName.equals("url"))
         {
             screen.setUrl(value.toString());
         }
         else if (localName.equals("screens"))
            parser.setContentHandler(this.handlerMessage);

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
