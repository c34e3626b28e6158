/*
 * Background thread that downloads a list of multimedia resources one by one, in the order given
 * by ActionExecute.orderMultResourcesForDownload. Each resource with a non-empty URL gets a
 * DownloadResource and up to Constants.DOWNLOAD_NUM_REINTENTS attempts. Each attempt is guarded by
 * a Timer that sets a timeout flag on the DownloadResource after a delay chosen by resource type.
 * A memory failure stops the whole run. A resource that still fails is reported through
 * updateTxMessReceived with a message id derived from its name. getDownloadStatus exposes the last
 * error code and is meaningful once run has finished.
 */
package com.org.qustodian.downloadmanager;

import android.content.Context;

import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;

public class DownloadManagerThread extends Thread {

	private Context _context;
	private int _typeContent;
	private DownloadResource _dr;
	private Vector _resourcesV;
	/**
	 * Holds the last non-success code from any attempt. It is never set back to NO_ERROR, so a
	 * later success leaves an earlier error in place.
	 */
	private int _downloadStatus;
	private int _downloadType;

	public DownloadManagerThread(Context context, Vector<MultimediaResource> resourcesV, int typeContent, int type){
		
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "DownloadManagerThread", "DownloadManagerThread", "constructor");
		Vector resources = ActionExecute.orderMultResourcesForDownload(resourcesV);
		
		_context = context;
		_resourcesV = resources;
		_downloadStatus = DownloadResource.DOWNLOAD_NO_ERROR;
		_typeContent = typeContent;
		_downloadType = type;
	}
	
	@Override
	public void run(){
		
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "DownloadManagerThread", "run", "begin");
		
		MultimediaResource mr;
		int downloadError;
		int num_reintents;
		int timeOut;
		boolean errorMemory = false;
		
		// errorMemory ends the loop early, so resources after a memory failure are not attempted
		// or reported.
		for(int i=0;i<_resourcesV.size() && !errorMemory;i++){
			num_reintents = Constants.DOWNLOAD_NUM_REINTENTS;
			mr=(MultimediaResource)_resourcesV.elementAt(i);
			downloadError=DownloadResource.DOWNLOAD_FAILED;
			logger.log(Level.INFO, "DownloadManagerThread", "run", "resource name: "+mr.getName());
			logger.log(Level.INFO, "DownloadManagerThread", "run", "resource url: "+mr.getUrl());
			// Resources with an empty URL are skipped without a download or a report.
			if(mr.getUrl().equals("")){
			}else{
				_dr = new DownloadResource(_context,mr,_typeContent);				
								
				// download timeout depends on the resource type
				switch(mr.getType()){
				// Type 0 uses the image timeout, type 2 the audio timeout, and any other type the
				// video timeout.
				case 0:
					timeOut = Constants.DOWNLOAD_TIMEOUT_IMG;
					break;
				case 2:
					timeOut = Constants.DOWNLOAD_TIMEOUT_AUDIO;
					break;
				default:
					timeOut = Constants.DOWNLOAD_TIMEOUT_VIDEO;
					break;
				}
				// Trace: with 3 allowed attempts and results FAILED, FAILED, NO_ERROR, three
				// attempts run and the resource is not reported. _downloadStatus still ends up as
				// FAILED.
				while((downloadError!=DownloadResource.DOWNLOAD_NO_ERROR) && (num_reintents>0) && !errorMemory){
					logger.log(Level.INFO, "DownloadManagerThread", "run", "reintents "+num_reintents);
					Timer downloadTimer = new Timer();
					TimerTask timerTask = new TimerTask() {
						@Override
						public void run() {
							// Runs on the Timer's own thread after timeOut milliseconds, but only
							// if download has not returned and the timer has not been cancelled.
							_dr.setTimeout(true);
						}
					};
					downloadTimer.schedule(timerTask, timeOut);
						downloadError=_dr.download(_downloadType);
					// Cancelling right after download returns keeps a pending task from flagging
					// the same _dr during the next attempt.
					downloadTimer.cancel();
					if(downloadError!=DownloadResource.DOWNLOAD_NO_ERROR){
						_downloadStatus = downloadError;
					}
					if(downloadError==DownloadResource.DOWNLOAD_FAILED_MEMORY){
						errorMemory = true;
					}
					num_reintents--;
				}
				// The report sends _downloadStatus, the latest error code across the run, rather
				// than this resource's downloadError.
				if(downloadError==DownloadResource.DOWNLOAD_FAILED
						|| downloadError==DownloadResource.DOWNLOAD_FAILED_MEMORY){
					
					logger.log(Level.INFO, "DownloadManagerThread", "run", "download failed");
					String idMessage = Utils.getMessageIdFromMR(mr.getName());
					ActionExecute actionEx = new ActionExecute(_context);
					actionEx.updateTxMessReceived(idMessage, _downloadStatus);
				} 
				
				
			}
		}
		
	}

	public int getDownloadStatus() {
		return _downloadStatus;
	}
	
	
	
}
