package com.org.qustodian.downloadmanager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.utils.FileUtils;
import com.org.qustodian.model.utils.MultimediaResourceManager;
import com.org.qustodian.model.utils.UtilsView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;

/**
 * Fetches one MultimediaResource from its URL, with device and screen parameters added, and stores
 * it either as a file or, for images with no save path, in memory, then records it in the
 * database.
 */
public class DownloadResource {
	
	private Context _context;
	private MultimediaResource _multResource;
	private boolean _timeOut;
	
	//Resolucion de la pantalla
	private int _inboxWidth;
	private int _inboxHeight;
	private int _brandSize;
	
	//Valores para el resultado de la descarga
	public static int DOWNLOAD_NO_ERROR=0;
	public static int DOWNLOAD_FAILED=1;
	public static int DOWNLOAD_FAILED_MEMORY=2;

	//Tipos de descarga que se pueden llevar a cabo
	public static int DOWNLOAD_TYPE_CONTENT_PREVIEW=1;
	public static int DOWNLOAD_TYPE_CONTENT_SCREENS=2;

	public DownloadResource(Context context, MultimediaResource multResource, int downloadType){
		_context = context;
		_multResource = multResource;
		_timeOut=false;
		// Must run after _context is assigned, because setDimensions reads the window manager and
		// display metrics from it.
		setDimensions();
	}
	
	/**
	 * Obtiene el archivo multimedia del servidor
	 * @return Resultado de la descarga
	 */
	public int download(int downloadType) {
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "DownloadResource", "download", "begin");
		String fileName = _multResource.getName();
		String urlMediaServer="";
		
		int finalResult = DOWNLOAD_NO_ERROR;
		
		// Type 1 resources are never fetched and are reported as DOWNLOAD_NO_ERROR.
		if(_multResource.getType() == 1){ // video
			logger.log(Level.INFO, "DownloadResource", "download", "Not downloading video!");
			finalResult = DOWNLOAD_NO_ERROR;
		} else {
			HttpURLConnection urlConnection;
			try {
				// OPEN CONNECTION
				String urlToConn = addMediaServerParameters(_multResource);
				urlMediaServer=urlToConn;
				logger.log(Level.INFO, "DownloadResource", "download", "url "+urlToConn);
				//If receive a redirection, then follow and download there
				boolean redirect = false;
				// Follows 301, 302 and 307 replies by requesting the Location header again, so
				// urlToConn ends as the final URL.
				do {
					URL url = new URL(urlToConn);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);
					urlConnection.connect();
					int responseCode = urlConnection.getResponseCode();
					if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
					|| (responseCode == HttpURLConnection.HTTP_MOVED_PERM)
					|| (responseCode == 307)) {
						urlToConn = urlConnection.getHeaderField("location").trim();
						redirect = true;
						logger.log(Level.INFO, "DownloadResource", "download", "it's redirection to: "+urlToConn);
					} else {
						redirect = false;
					}
				} while(redirect);

				String fileNameWithoutExt = null;
				// The extension comes from the final URL after redirects, not from the resource
				// name; the name only supplies the base, e.g. "logo.jpg" served as ".../x.png" is
				// saved as "logo.png".
				String extension = MimeTypeMap.getFileExtensionFromUrl(urlToConn.toString());

				int extensionPos = fileName.lastIndexOf('.');
				// A name with no dot, or only a leading dot, leaves the base null, so no save path
				// is built.
				if (extensionPos > 0) {
					fileNameWithoutExt = fileName.substring(0, extensionPos);
				}

				String pathFile = null;
				String fileNameToSave=null;
				if(fileNameWithoutExt != null){
					if(extension != null){
						fileNameToSave = fileNameWithoutExt + "." + extension;
								
						FileUtils fileUtils = FileUtils.getInstance(_context);					
						pathFile = fileUtils.getMediaPathForSaving(_multResource.getType(), _multResource.getTypeImage(), fileNameToSave);						
					}
				}
				InputStream inputStream = urlConnection.getInputStream();
				// With no save path and a nonzero downloadType, only type 0 is kept in memory; any
				// other type writes nothing and finalResult stays DOWNLOAD_NO_ERROR.
				if ( (pathFile != null) || (downloadType != 0) ) {
					//writing to file (memory j.i.c.)
					if(pathFile != null){
						// this will be used to write the downloaded data into the file we created
						FileOutputStream fileOutput = new FileOutputStream(pathFile);
						int downloadedSize = 0;
						int bufferLength = 0;
						byte[] buffer = new byte[1024];
						// The timeout flag is read once before reading starts; a later
						// setTimeout(true) does not stop a read already running.
						if(_timeOut==true){
							fileOutput.close();
							return DOWNLOAD_FAILED;
						}else{
							while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
								fileOutput.write(buffer, 0, bufferLength);
								downloadedSize += bufferLength;							
							}
							fileOutput.close();
							logger.log(Level.INFO, "DownloadResource", "download", "downloaded filename "+fileName);
							logger.log(Level.INFO, "DownloadResource", "download", "downloaded size "+downloadedSize);

							//Now we've already done the download of the resource,
							//so we update its info in the database
							_multResource.setFilename(fileNameToSave);
							
							//Transformacion de los archivos de imagenes de los mensajes a los tamaños indicados en la vista
							UtilsView.transformImagePreview(_context, _multResource);
							
							ActionExecute actionEx = new ActionExecute(_context);
							int resultPut = actionEx.setMultResourceInDB(_context, _multResource);

							// The database write result becomes the download result.
							finalResult = resultPut;						
						}
					} else if (_multResource.getType() == 0) {
						// The whole body is held in RAM for the MultimediaResourceManager tables,
						// keyed by resource name.
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						int data;
						while ( (data = inputStream.read()) != -1 ) {
							outputStream.write(data);
						}
						byte[] byteInfo = outputStream.toByteArray();
						outputStream.close();
						
						//Brand image, we save it in the ram
						_multResource.setFilename(fileNameToSave);
						// Guardo la imagen en la estructura del MultimediaResourceManager
						MultimediaResourceManager.getInstance().putInDataTable(_multResource.getName(), byteInfo);
						MultimediaResourceManager.getInstance().putInTypeTable(_multResource.getName(), _multResource.getType());
								
						//Transformacion de los archivos de imagenes de los mensajes a los tamaños indicados en la vista
						UtilsView.transformImagePreview(_context, _multResource);
						
						ActionExecute actionEx = new ActionExecute(_context);
						int resultPut = actionEx.setMultResourceInDB(_context, _multResource);

						finalResult = resultPut;
					}
				}

				logger.log(Level.INFO, "DownloadResource", "download", "finalResult "+finalResult);

				urlConnection.disconnect();
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "DownloadResource", "download", "Exception: "+e.getMessage());
				logger.log(Level.SEVERE, "DownloadResource", "download", "name: "+_multResource.getName());
				logger.log(Level.SEVERE, "DownloadResource", "download", "url: "+urlMediaServer);
				logger.log(Level.SEVERE, "DownloadResource", "download", "Free storage = "+ActionExecute.getFreeInternalStorage());
				logger.log(Level.SEVERE, "DownloadResource", "download", Log.getStackTraceString(e));
				finalResult = DOWNLOAD_FAILED;
			}
			finally{
				//If the download failed and there is not enough free memory
				if( (finalResult == DOWNLOAD_FAILED) 
					&& (ActionExecute.getFreeInternalStorage() < Constants.MIN_FREE_INTERNAL_STORAGE) ){
					logger.log(Level.SEVERE, "DownloadResource", "download", "memory full! free <"+ActionExecute.getFreeInternalStorage()+"> minFree <"+Constants.MIN_FREE_INTERNAL_STORAGE+">");
					finalResult = DOWNLOAD_FAILED_MEMORY;
				}
			}
		}
		
		return finalResult;
	}
	
	//Añade a la URL los parametros del dispositivo y, si es una imagen,
	//los parametros referenciados al tamaño de la pantalla
	private String addMediaServerParameters(MultimediaResource mr){
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "DownloadResource", "addMediaServerParameters", "begin");
		
		//Obtencion del WindowManager y del Display
		WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		//Obtencion del tamaño de la pantalla
		int _screenWidth = display.getWidth(); //do not use this deprecated method, use display.getSize() instead.
		
		String url = mr.getUrl();
		int type = mr.getType();
		int imageType=mr.getTypeImage();
		
		StringBuffer sb = new StringBuffer(url);
		//Mirar si esta conectado a traves de wifi
		WifiManager wifi = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);	
		String bssid = wifi.getConnectionInfo().getBSSID();
		
		try {
			String accMode; 
			// A non-null BSSID is taken as a Wi-Fi connection and sent as acc_mode=1.
			if (bssid != null) {
				accMode= "1";
			}else {
				accMode= "0";
			}
			// Appends with "&" when the URL already has a query string, so existing parameters are
			// kept.
			if(url.indexOf('?') == -1) {
				sb.append("?");
			}else {
				sb.append("&");
			}
			sb.append("dev_platform=");
			sb.append("300");
			sb.append("&brand=");
			sb.append(URLEncoder.encode(android.os.Build.BRAND,"utf-8"));
			sb.append("&model=");
			sb.append(URLEncoder.encode(android.os.Build.MODEL,"utf-8"));
			
			sb.append("&os_version=");
			sb.append(android.os.Build.VERSION.SDK_INT);
			
			sb.append("&acc_mode=");
			sb.append(accMode);
						
			// Size parameters depend on the image kind: type 1 sends a square of _brandSize, type
			// 2 sends the inbox size, names containing "LK" send the screen width plus msisdn, and
			// all others send only the screen width.
			if (type == 0){ // image
				if(imageType==1){//if it is brand
					sb.append("&image_width=");
					sb.append(_brandSize);
					sb.append("&image_height=");
					sb.append(_brandSize);
				}
				else if(imageType==2){//if it is message
					sb.append("&image_width=");
					sb.append(_inboxWidth);
					sb.append("&image_height=");
					sb.append(_inboxHeight);
				} else if (mr.getName().contains("LK")) {
					// If it is link (Link kapture)
					sb.append("&screen_width=" + _screenWidth);
					//Obtencion del MDN del Usuario
					ActionExecute actionEx = new ActionExecute(_context);
					User user = actionEx.GetUserFromDB();
					String MDNUser;
					// Only country 1 gets the "0034" prefix; every other country gets "0044".
					if(user.getCountry() == 1)
						MDNUser = "0034"+user.getPhoneNumber();
					else
						MDNUser = "0044"+user.getPhoneNumber();
					
					sb.append("&msisdn="+MDNUser);
				}
				else{	//If not, then I want to send my screen_width
					sb.append("&screen_width=" + _screenWidth);					
				}
			}
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, "DownloadResource", "addMediaServerParameters", "UnsupportedEncodingException: "+e.getMessage());
		}
		return sb.toString();
	}
	
	//Nos indica si la descarga del contenido ha superado el tiempo de espera
	public void setTimeout(boolean timeout){
		 _timeOut=timeout;
	 }
	
	/**
	 * Fills the sizes that addMediaServerParameters sends for image types 1 and 2.
	 */
	public void setDimensions(){
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "DownloadResource", "setDimensions", "begin");
		
		//Obtencion del WindowManager y del Display
		WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// Obtencion del tamaño de la pantalla
		int _screenWidth = display.getWidth(); // do not use this deprecated method, use display.getSize() instead.
		_inboxWidth = _screenWidth;
		// The inbox height is 83% of the screen width, truncated, e.g. 1080 gives (int)896.4 =
		// 896.
		_inboxHeight=(int)(_screenWidth*0.83);
		
		float density = _context.getResources().getDisplayMetrics().density;
        _brandSize = UtilsView.getBrandSize(density);
	}
}
