package com.org.qustodian.model.utils;

import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Option;
import com.org.qustodian.model.beans.Screen;

import java.util.Vector;
import java.util.logging.Level;

public class MultimediaResourceRenamer {
	static LogManager logger=LogManager.getInstance();

	/* Main function to rename all resources in a message, 
	 * WARNING: it will only work fine if resources are unique in a message. */
	public static void renameAllResources(Vector<Message> messages){
		logger.log(Level.INFO, "MultimediaResourceRenamer", "renameAllResources", "start");
		Vector<Screen> scrs;
		Message currMsg;
		Screen currScr;
		Option currOption;
		Vector<Option> options;
		for(int i=0; i<messages.size(); i++){
			currMsg=messages.elementAt(i);
			// Header icons belong to no screen or option, so both ids are -1.
			renameResource(currMsg, currMsg.getScreenHeader().getBrandIcon(), -1, -1);
			renameResource(currMsg, currMsg.getScreenHeader().getMessageIcon(), -1, -1);

			scrs=currMsg.getScreens();
			for(int j=0; j<scrs.size(); j++){
				currScr=scrs.elementAt(j);
				renameResource(currMsg, currScr.getImage(), currScr.getScreenId(), -1);
				renameResource(currMsg, currScr.getSound(), currScr.getScreenId(), -1);
				renameResource(currMsg, currScr.getVideo(), currScr.getScreenId(), -1);

				if(currScr.getInputScreen()!=null){
					options=currScr.getInputScreen().getOptions();
					for(int k=0; k<options.size(); k++){
						currOption=options.elementAt(k);
						renameResource(currMsg, currOption.getImage(), currScr.getScreenId(), currOption.getOptionId());

					}
				}
			}
		}
	}

	/*Rename particular resource in a message*/
	private static void renameResource(Message msg, MultimediaResource mr, int screenId, int optionId ){

		// The resource must be non-null; one with a null or empty name is left unchanged.
		String prevName=mr.getName();
		if(prevName==null || prevName.equals(""))
			return;

		//			add prefix only if it wasn't added before
		String prefix=getPrefixForResource(msg, mr, screenId, optionId); 
		// This check keeps renaming from stacking prefixes when it runs more than once. For
		// example, campaign 7, message 3, screen 2 turns "logo.png" into "7_3_2_logo.png".
		if(!prevName.startsWith(prefix)){
			logger.log(Level.INFO, "MultimediaResourceRenamer", "renameResource", "name="+prefix+"_"+prevName);
			mr.setName(prefix+"_"+prevName);
		}
	}

	/* Build a specific prefix for particular resource. Two cases are distinguised: one when 
	 *	resource is an image; and the other when the resource is an audio, video or text */
	private static String getPrefixForResource(Message msg, MultimediaResource mr, int screenId, int optionId){
		// Every prefix starts with campaignId_messageId, the same string getMessageId returns.
		String res="";
		switch (mr.getType()) {
		case 0:
			//IMAGE 	
			if(mr.getTypeImage()==1){
				res=msg.getCampaignId()+"_"+msg.getMessageId()+"_1";
			}else if(mr.getTypeImage()==2){
				res=msg.getCampaignId()+"_"+msg.getMessageId()+"_2";
			}else if(mr.getTypeImage()==4){
				// Option images also carry the option id. Screen 2, option 5 gives "7_3_2.5".
				res=msg.getCampaignId()+"_"+msg.getMessageId()+"_"+screenId+"."+optionId;
			}else{
				res=msg.getCampaignId()+"_"+msg.getMessageId()+"_"+screenId;
			}
			break;
		case 1:
			res=msg.getCampaignId()+"_"+msg.getMessageId()+"_"+screenId;
			break;
		case 2:
			res=msg.getCampaignId()+"_"+msg.getMessageId()+"_"+screenId;			
			break;
		default:
			//screenId is only set when stored resource is only inside screen
			if(screenId!=-1)
				res=msg.getCampaignId()+"_"+msg.getMessageId()+"_"+screenId;
			else
				res=msg.getCampaignId()+"_"+msg.getMessageId();			
		}
		return res;
	}
	/**
	 * For campaign 7 and message 3 this returns "7_3".
	 */
	public static String getMessageId(Message msg){
		return msg.getCampaignId()+"_"+msg.getMessageId();
	}

}
