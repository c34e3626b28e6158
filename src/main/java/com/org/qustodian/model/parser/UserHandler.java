/*
 * Fills a User and a ServerStatus from one response document in a single pass, with no handler
 * switching. The root tag sets the status, 1 for <user> and 3 for <error>, and a <code> child can
 * replace it. Other child text is buffered and written to the matching user field on its end tag.
 * Share-block flags send the repeated <message> and <url> tags to the facebook, twitter or email
 * invite fields.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.model.beans.ServerStatus;
import com.org.qustodian.model.beans.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserHandler extends DefaultHandler{
    /**
     * Text of the current element, reset at each start tag and cleared at each end tag.
     */
    private StringBuffer value;
    /**
     * Open share block. When more than one is set, facebook is checked before twitter, and twitter
     * before email.
     */
    boolean bInFacebook=false;
    boolean bInTwitter=false;
    boolean bInEmail=false;
    private User user;
    String sErrorCode="";
    String sErrorDescription="";
    /**
     * Status object supplied by the caller and written to directly.
     */
    ServerStatus status;
    public  UserHandler(User user, ServerStatus s){
        super();
        this.user=user;
        status = s;
    }

    public void startDocument()throws SAXException {
    }
    public void endDocument() throws SAXException {
    }
    public void startElement (String namespaceURI,String localName, String qName, Attributes atts) throws SAXException {
      value = new StringBuffer("");
       if (localName.equals("user"))
       {
           // The status is set as soon as the root tag opens, before any child is read.
           status.setServerStatus(1);
       } else if (localName.equals("error"))
       {
    	   status.setServerStatus(3);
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
    public void endElement (String namespaceURI,String localName, String qName) throws SAXException {

        if (localName.equals("birthdate"))
		{
            String sDate = value.toString();
            String sYear="";
            // Only the year is kept, and only when the text is longer than four characters:
            // "1985-04-12" gives "1985", while "1985" or "" gives an empty string.
            if (sDate.length()>4)
            {
                sYear = sDate.substring(0,4);
            }
            user.setBirthdate(sYear);
		}
        else if (localName.equals("city"))
		   user.setCity(value.toString());
           else if (localName.equals("address"))
		   user.setAddress(value.toString());
        else   if (localName.equals("postcode"))
		   user.setPostcode(value.toString());
            else  if (localName.equals("country_code"))
		   user.setCountryCode(value.toString());
           else  if (localName.equals("network_amount"))
		   user.setNetworkAmount(value.toString());
            else if (localName.equals("msisdn"))
		   user.setMsisdn(value.toString());
           else if (localName.equals("id"))
		   user.setId(value.toString());
           else if (localName.equals("gender"))
		   user.setGender(value.toString());
           else if (localName.equals("campaign"))
           {
           }
           else if (localName.equals("last_name"))
		   user.setLastname(value.toString());
           else if (localName.equals("direct_amount"))
		   user.setYoadAmount(value.toString());
           else if (localName.equals("login"))
		   user.setPhoneNumber(value.toString());
           else if (localName.equals("first_name"))         
		   user.setFirstname(value.toString());
           else if (localName.equals("authorization"))
		   user.setAuthHash(value.toString());

           else if (localName.equals("message"))
               {
                   // A <message> outside every share block is read and dropped.
                   if (bInFacebook)
                   {
                     user.setInviteFbMessage(value.toString());
                       }
                   else if (bInTwitter)
                   {
                   	       user.setInviteTwMessage(value.toString());
                   }
                   else if (bInEmail)
                   {
                   	       user.setInviteEmailMessage(value.toString());
                   }

               }
           else if (localName.equals("url"))
           {
               if (bInFacebook)
               {
                 user.setInviteFbUrl(value.toString());
                   }
               else if (bInTwitter)
               {
               	       user.setInviteTwUrl(value.toString());
               }
               else if (bInEmail)
               {
               	       user.setInviteEmailUrl(value.toString());
               }
           }
			else if (localName.equals("facebook"))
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
                   else if (localName.equals("code"))
                   {
                	   // Replaces the 3 set by <error> with the code the server sent; non-numeric
                	   // text throws NumberFormatException out of the parse.
                	   status.setServerStatus(Integer.parseInt(value.toString()));
			   }
                   else if (localName.equals("description"))
                   {
                	   status.setServerError(value.toString());
			    }
        // Null until the next start tag or characters() creates a buffer.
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
