/*
 * Wraps one MediaPlayer that plays either a local file built from path plus source, or a URI
 * opened through a Context. setSoundFile or setSoundUrl records what to play, and play picks the
 * URL whenever _url is non-null, otherwise the file. stop, pause and closePlayer act on the same
 * player, and closePlayer swaps in a fresh one. Playback errors are logged through LogManager, not
 * thrown.
 */
package com.org.qustodian.classes;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;

public class SoundPlayerManager {
	private MediaPlayer _mpSound;
	/**
	 * Filled on the first getInstance call; the constructor is public, so separately built
	 * instances can also exist.
	 */
	private static SoundPlayerManager _instance=null;
	private String _source;
	private String _path;
	private String _url = null;
	private Context _context = null;


	public SoundPlayerManager(){
		super();
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "SoundPlayerManager", "SoundPlayerManager", "constructor");
		_mpSound = new MediaPlayer();		
	}
	
	public static SoundPlayerManager getInstance(){
		if(_instance==null){
			_instance = new SoundPlayerManager();
		}
		return _instance;
	}
	public void setSoundFile(String source, String path){
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "SoundPlayerManager", "setSoundFile", path+source);
		_source = source;
		_path = path;
		// Clearing the URL and context makes play take the file branch, because play checks _url
		// first.
		_url = null;
		_context = null;
	}
	
	public void setSoundUrl(Context context, String url) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "SoundPlayerManager", "setSoundUrl", url);
		// _path and _source are left as they are; the URL still wins while _url is non-null.
		_url = url;
		_context = context;
	}
	/**
	 * Null-safe, so the finally blocks in play can call it even when no file stream was opened; an
	 * IOException on close is only printed.
	 */
	public static void close(FileInputStream fis) {
		if (fis != null){
			try {
				fis.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing while a sound is already playing. With reproduceAgain true it skips
	 * setDataSource and prepare and calls start directly, so the player must still hold a prepared
	 * source.
	 */
	public void play(boolean reproduceAgain){
				
		LogManager logger = LogManager.getInstance();
		
		if(_mpSound!=null){
			if(!_mpSound.isPlaying()){

				FileInputStream fis = null;
				try {
					// when replaying, the data source is already prepared
					if (reproduceAgain) {
					} else if(_url!=null) {
						_mpSound.setDataSource(_context, Uri.parse(_url));
						_mpSound.prepare();
					} else {
						// The two strings are joined with no separator, so _path must end with
						// one, e.g. "/sounds/" + "a.mp3" gives "/sounds/a.mp3".
						fis = new FileInputStream(_path+_source);
						_mpSound.setDataSource(fis.getFD());
						_mpSound.prepare();
					}					
					_mpSound.start();


				} catch (Exception e) {
					logger.log(Level.SEVERE, "SoundPlayerManager", "play", "exception: "+e.getMessage()); 
				} finally {
					// Runs on both success and failure; fis stays null on the URL and replay
					// paths.
					close(fis);
				}

				

			}
			
		}else {

			FileInputStream fis = null;
			try {

				if(_url!=null) {
					_mpSound.setDataSource(_context, Uri.parse(_url));
					
				} else {
					fis = new FileInputStream(_path+_source);
					_mpSound.setDataSource(fis.getFD());
				}
				_mpSound.prepare();
				_mpSound.start();	
			} catch (Exception e) {
				logger.log(Level.SEVERE, "SoundPlayerManager", "play", "exception: "+e.getMessage()); 
			} finally {
				close(fis);
			}
		}
	}
	
	
	public void stop(){
		
		LogManager logger = LogManager.getInstance();
		try {
			if(_mpSound!=null){
				_mpSound.stop();				
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "SoundPlayerManager", "stop", "exception: "+e.getMessage());
		}
	}
	
	public void pause(){
		
		LogManager logger = LogManager.getInstance();
		try {
			// The isPlaying check means pause is skipped when the player is idle or stopped.
			if(_mpSound!=null && _mpSound.isPlaying()){
				_mpSound.pause();				
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "SoundPlayerManager", "pause", "exception: "+e.getMessage());
		}
	}
	
	public String getSource(){
		return _source;
	}
	
	public synchronized void closePlayer(){
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "SoundPlayerManager", "closePlayer", "closePlayer");
		if(_mpSound!=null){
			// stop is tried only while playing; release and replacement happen either way. The new
			// player has no data source, so the next play needs reproduceAgain false.
			if(_mpSound.isPlaying()){
				try{
					_mpSound.stop();
					_source = "";
				}catch(Exception e){
					logger.log(Level.SEVERE, "SoundPlayerManager", "closePlayer", "exception when closing: "+e.getMessage());
				}
			}
			_mpSound.release();
			_mpSound = new MediaPlayer();
			_source = "";
			_path = "";
			
		}
	}
	
}
