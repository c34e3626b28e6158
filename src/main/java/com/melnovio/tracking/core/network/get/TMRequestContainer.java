/*
 * Keeps the queue of pending tracking request strings and writes it to storage under
 * "TMPersistedURLS" after every add, remove or clear, so it survives restarts. On construction it
 * restores the stored queue and empties it if any entry lacks the current SDKVersion marker. App
 * start events include referrer data stored earlier by saveReferrerData, if there is any. The
 * queue holds at most 50 entries, and further events are logged and dropped.
 */
package com.melnovio.tracking.core.network.get;

import android.content.Context;

import com.melnovio.tracking.core.util.TMLogger;
import com.melnovio.tracking.core.util.TMUtility;

import java.util.Vector;

public class TMRequestContainer {

	private Vector<String> myEvents;	
	private TMUtility myUtility;
	private Context myContext;
	private TMRequestStringBuilder myStringBuilder;	
	
	public TMRequestContainer(TMUtility aUtility, Context aContext) {		
		myUtility = aUtility; 
		myContext = aContext;		
		myStringBuilder = new TMRequestStringBuilder(myUtility, myContext);
		// restore the persisted events
		myEvents = this.myUtility.restoreStringVector("TMPersistedURLS");	
		// events from another SDK version are discarded
		for (String curString : myEvents) {
			// One entry from another version clears the whole queue, current entries included; the
			// break stops iteration over the now emptied vector.
			if(!curString.contains("SDKVersion="+myUtility.getSDKVersion()))
			{
				this.clear();
				TMLogger.Debug("Found old events, discarding them.");
				break;
			}
		}		
	}
	
	public void saveReferrerData(String aReferrer) {
		myUtility.store("TMStoredReferrrerData", aReferrer);
		TMLogger.PublicInfo("Saving broadcast data. Will be added to the next app start event");
	}
	
	public void createApploadEvent() {
		synchronized(this) {
			String refData = myUtility.restore("TMStoredReferrrerData");
			String result;
			// A missing or empty stored referrer gives a plain app start; any other value picks
			// the referrer variant.
			if( refData == null || refData.equals("") ) {
				TMLogger.PublicInfo("Creating app start event.");
				result = myStringBuilder.generateRequestStringForAppload();
			} else {
				TMLogger.PublicInfo("Creating app start event with referral data.");
				result = myStringBuilder.generateRequestStringForReferrer(refData);
			}
			this.add(result);
		}
	}
	
	public void createCustomEvent(String aEvent, long aValue, String aSubId) {
		synchronized(this) {				
			String result = myStringBuilder.generateRequestStringForAction(aEvent, aValue, aSubId);
			this.add(result);
			TMLogger.PublicInfo("Creating custom event " + aEvent + " with value " + aValue + " and sub id "+ aSubId);
		}
	}

	public String getRequestAt(int aIndex) {
		// Any index at or beyond the end yields null rather than throwing.
		if(aIndex<this.size()) {
			return this.myEvents.elementAt(aIndex);
		}
		return null;
	}
	
	public void removeEvent(String aEvent) {
		// Matching is by string equality, and only the first equal entry is removed.
		if(myEvents.contains(aEvent)) {
			synchronized(this) {
				TMLogger.Debug("Deleting event: "+aEvent);
				this.myEvents.remove(aEvent);
				this.saveRequests();
			}
		}
		else
		{
			TMLogger.Debug("Event to delete not found.");
		}
	}
	
	public int size(){
		return this.myEvents.size();
	}
	
	public boolean isFull(){
		return this.myEvents.size()>=50; 
	}
		
	public void clear() {
		this.myEvents.clear();	
		this.saveRequests();
	}
	
	private void add(String aEvent) {
		synchronized(this) {
			// Once 50 entries are queued, new events are discarded, not older ones.
			if(!this.isFull()){
				this.myEvents.add(aEvent);
				this.saveRequests();
			}
			else {
				TMLogger.PublicWarn("Discarding Event, queue has max 50 events and is full.");			
			}
		}
	}
	
	private void saveRequests() {
		TMLogger.PublicInfo("Currently "+this.size()+" Events in the Queue");
		myUtility.storeStringVector("TMPersistedURLS", myEvents);
	}
}
