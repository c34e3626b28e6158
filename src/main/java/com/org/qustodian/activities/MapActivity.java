/*
 * Shows offers as map markers in one of two modes chosen from the launching intent. In the
 * single-offer mode it centres on coordinates passed in the extras and drops one orange marker. In
 * the regular mode it builds a category drawer, reads the device location, and on each resume or
 * category pick runs a two-stage background pipeline. A Download thread fetches data, then on the
 * UI thread either reports the error or starts a Parse thread, which hands parsed items back to
 * the UI thread to draw markers. The shared state is the offers list, the current category, the
 * query latitude/longitude and the progress dialog. getOffers/getFavorites open that dialog, and
 * the UI callback that ends the request, or onStop, closes it.
 */
package com.org.qustodian.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.Category;
import com.org.qustodian.model.beans.Product;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.transactions.TransactionManager;
import com.org.qustodian.model.utils.CategoriesListAdapter;
import com.org.qustodian.model.utils.ExpandListItem;
import com.org.qustodian.model.utils.LocationTracker;

import java.util.ArrayList;
import java.util.logging.Level;

public class MapActivity extends FragmentActivity implements LocationListener, LocationSource{
	
	/**
	 * Static, so it outlives any one instance of this activity; getLocation sets it and onCreate
	 * uses it to centre the map, and it stays null until a location has been read.
	 */
	private static LatLng currentPosition;
	private static LogManager logger = LogManager.getInstance();
	
	private ConnectivityManager conManag;
	
	/**
	 * In single-offer mode these hold the offer's coordinates; in the regular flow getLocation
	 * sets them and then the camera target overwrites them before each request, and
	 * DownloadOffersThread reads them from its background thread.
	 */
	private double latitude, longitude;
	private ImageButton btSideMenu;

	private ArrayList<ExpandListItem> catListItems;
	private ExpandListItem allListItem;
	private ExpandListItem favListItem;
	private CategoriesListAdapter catListAdapter;
	private DrawerLayout catDrawerLayout;
	private ListView catList;	
	private ArrayList<Category> categories;
	private ArrayList<Product> offers;
	private int currentCat = Constants.OFFERS_CATEGORY_ALL_ID;
	/**
	 * Non-null only while a request started by getOffers/getFavorites is in flight; every code
	 * path that closes it also nulls it, so later callbacks skip the dismiss.
	 */
	private ProgressDialog myProgressDialog;
	private boolean bSingleOffer =false;
	/**
	 * Set when an info-window click leaves for another activity, so the next onResume keeps the
	 * current markers and offers list instead of refetching.
	 */
	private boolean bFromSonActivity = false;
	/**
	 * Sent with each offer request; getOffers recomputes it from the camera zoom before every
	 * download.
	 */
	private int radius = 3;
	private String sSingleOfferProductTitle;
	
	// http calls
	private DownloadCategoriesThread downCategoriesThread;
	private ParseCategoriesThread parseCategoriesThread;
	private DownloadOffersThread downOffersThread;
	private ParseOffersThread parseOffersThread;
	private DownloadFavoritesThread downFavoritesThread;
	private ParseFavoritesThread parseFavoritesThread;

	private GoogleMap mMap;
	/**
	 * Held between activate and deactivate; onLocationChanged forwards fixes only while it is
	 * non-null.
	 */
	private OnLocationChangedListener mListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		logger.log(Level.INFO, "MapActivity", "onCreate", "start");
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);		
		
		// intent
		Bundle extras = getIntent().getExtras();
		// Without extras the activity runs the regular flow with the default "all" category.
		if (extras != null) {
			currentCat = extras.getInt("currentCat");
			bSingleOffer = extras.getBoolean("singleOffer");
		}
		
		// Reads the offer's coordinates and title here; they are used below to place the single
		// marker.
		if (bSingleOffer) // called from offer detail page
		{
			latitude = extras.getDouble("latitude");
			longitude = extras.getDouble("longitude");
			sSingleOfferProductTitle = extras.getString("productTitle");
			
			// hide categories bar and menu
			RelativeLayout categoriesBar = (RelativeLayout) findViewById(R.id.screen_layout_bar);
			categoriesBar.setVisibility(android.view.View.GONE);	
		}
		else // regular flow
		{
			// get the connectivity manager
			conManag = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// sideMenu
			btSideMenu = (ImageButton) findViewById(R.id.screen_drawer_button);
			btSideMenu.setOnClickListener(SideMenuClickListener);
			
			// categoriesList
			catDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);			
			catDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);		
			catList = (ListView) findViewById(R.id.left_drawer);
			catList.setOnItemClickListener(CategoriesClickListener);
			
			// init
			catListItems = new ArrayList<ExpandListItem>();
			
			// check if categories were already downloaded in AppGlobals
			AppGlobals globals = ((AppGlobals) getApplicationContext());
			categories = globals.getCategories();

			// Categories are cached in AppGlobals after the first download; when absent, the
			// download starts here and the drawer starts empty until ParseCategoriesThread swaps
			// in the rows.
			if ( categories == null )
			{
				getCategories();
			}
			else // aleady have categories in global params
			{
				catListItems = setStandardGroups();
			}
			
			// initiate the listadapter
			catListAdapter = new CategoriesListAdapter(this, catListItems);
			// The adapter is created in both cases, so a later download only has to replace its
			// items and notify it.
			catList.setAdapter(catListAdapter);	
			
			// offers
			offers = new ArrayList<Product>();
			
			// get location
			getLocation();	
		}
			
		// map
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.map)).getMap();
		
		// The map is fetched after both branches because both modes need it; only the regular flow
		// installs the info-window handler, so the single marker opens no detail page.
		if ( bSingleOffer ) // called from offer detail page
		{
			// set location
			LatLng offerLocation = new LatLng(latitude, longitude);			
			centerMapOnLocation(offerLocation);
			
			// put marker
			mMap.addMarker(new MarkerOptions().position(offerLocation).title(sSingleOfferProductTitle).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
		}
		else // regular flow
		{
			// When no location was ever read, the map keeps its default camera.
			if (currentPosition != null)
				centerMapOnLocation(currentPosition);

			// handle balloon info click listener
			mMap.setOnInfoWindowClickListener(MarkInfoWindowClickListener);
		}
	}

	@Override
	public void onStart() {
	     super.onStart();
	     // Opens the analytics session that onStop closes with onEndSession.
	     FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		FlurryAgent.logEvent("MapActivityResume");
		
		// Single-offer mode shows fixed content, so it does no location layer or refetch here.
		if ( !bSingleOffer )
		{
			if(mMap != null)
				mMap.setMyLocationEnabled(true);
			
			// Returning from a detail page or link keeps the markers so the offers indexes passed
			// out stay valid.
			if(bFromSonActivity)
			{
				bFromSonActivity = false;
			}
			else
			{
				// reset offers
				resetOffers();
				
				// get coordinates
				LatLng pos = mMap.getCameraPosition().target;
				latitude = pos.latitude;
				longitude = pos.longitude;
				
				if (currentCat == Constants.OFFERS_CATEGORY_FAV_ID) // favorites
				{
					getFavorites();
				}
				else
				{
					getOffers();
				}
			}
		}
	}
	
	@Override
    public void onPause() {
        super.onPause();
        
        // Turns off the my-location layer while in the background; onResume turns it back on.
        if(mMap != null)
			mMap.setMyLocationEnabled(false);
    }	
	
	@Override
	public void onStop() {
	     super.onStop();
	     
	    // Dismisses a dialog still showing so it is not left attached to a stopped activity;
	    // callbacks that arrive later find null and skip it.
	    if(myProgressDialog != null)
	    {
	        myProgressDialog.dismiss();
	        myProgressDialog = null;	    	
	    }	     
	     
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Takes a one-shot reading: it stores the fix in the fields and in currentPosition, or shows
	 * the tracker's settings prompt when no provider is enabled.
	 */
	void getLocation()
	{
        // create class object
        LocationTracker gps = new LocationTracker(this);
        
        // check if GPS enabled     
        if(gps.canGetLocation()){
             
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            
            // Creating a LatLng object for the current location
            currentPosition = new LatLng(latitude, longitude);
            
        }else{
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
        	gps.showSettingsAlert();
        }
        
        // Releases the tracker in both branches once the reading is taken.
        gps.stopUsingGPS();
	}
	
	/**
	 * Jumps the camera straight to the position at the default zoom without animation, and does
	 * nothing when the map is null.
	 */
	void centerMapOnLocation(LatLng position)
	{
		if ( mMap != null )
		{
            CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(position) // Sets the center of the map to location user
            .zoom(Constants.MAP_DEFAULT_ZOOM) // Sets the zoom
            .build(); // Creates a CameraPosition from the builder
            
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * LocationSource contract: the map supplies the listener that draws its my-location dot.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) 
	{
		mListener = listener;
	}

	@Override
	public void deactivate() 
	{
		mListener = null;
	
	}

	/**
	 * Forwards each fix to the map and moves the camera only if the fix lies outside the visible
	 * region, so panning within the current view is not undone.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		if( mListener != null )
		{
			mListener.onLocationChanged(location);
			
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			if(!bounds.contains(new LatLng(location.getLatitude(), location.getLongitude())))
			{
			    //Move the camera to the user's location once it's available!
			    mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			}
		}
	}

	/**
	 * The empty provider callbacks exist only to satisfy LocationListener.
	 */
	@Override
	public void onProviderDisabled(String provider) 
	{
	}
	@Override
	public void onProviderEnabled(String provider) 
	{
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		
	}
	
		// //////////////////////////////
		// METHOD: setStandardGroups
		// //////////////////////////////
	
		public ArrayList<ExpandListItem> setStandardGroups() {
	
			// Builds the drawer rows in a fixed order: "all", then "favorites", then one row per
			// category in list order. Each row's tag holds its ID as a string, which
			// CategoriesClickListener parses back, so with 3 categories there are 5 rows and
			// position 2 is the first category.
			ArrayList<ExpandListItem> listAll = new ArrayList<ExpandListItem>();	
		
			allListItem = new ExpandListItem();
	
			// resources
			allListItem.setName(this.getResources().getString(R.string.category_all));
			// The two fixed rows get bundled bitmaps, while category rows carry only a thumbnail
			// URL.
			Bitmap qIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_qustodian);				
			allListItem.setImageBitmap(qIcon);
			allListItem.setTag(String.valueOf(Constants.OFFERS_CATEGORY_ALL_ID));
			
			listAll.add(allListItem);
			
			// add favorites
			favListItem = new ExpandListItem();
	
			// resources
			favListItem.setName(this.getResources().getString(R.string.category_fav));
			Bitmap favIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_favorites);				
			favListItem.setImageBitmap(favIcon);
			favListItem.setTag(String.valueOf(Constants.OFFERS_CATEGORY_FAV_ID));
			
			listAll.add(favListItem);
			
			// Requires categories to be non-null; callers invoke this only after the list is set
			// or filled.
			for (int i = 0; i < categories.size(); i++) 
			{
				Category cat = new Category();
				cat = categories.get(i);
				
				ExpandListItem catListItem = new ExpandListItem();		
				catListItem.setName(cat.getCategoryName());
				catListItem.setThumbnailUrl(cat.getThumbnailUrl());
				catListItem.setTag(String.valueOf(cat.getCategoryId()));
				listAll.add(catListItem);
			}
			
			return listAll;
		}
		
	    // CLICK LISTENERS

		// MARK INFO WINDOW CLICK LISTENER //
		
		GoogleMap.OnInfoWindowClickListener MarkInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() 
		{
			@Override
            public void onInfoWindowClick(Marker marker) 
			{
				// Finds the offer by a case-insensitive title match against the marker, taking the
				// first match, so offers that share a title all resolve to the first one. Index i
				// is the position in offers, the list the parse callbacks also store in
				// AppGlobals.
				for(int i = 0; i<offers.size(); i++)
				{
					Product product = offers.get(i);
					
					if(product.getProductTitle().equalsIgnoreCase(marker.getTitle()))
					{
						// Direct-click offers open their link in an external viewer; an exception,
						// such as a bad link or no app to handle it, is only logged.
						if(product.isDirectClick())
						{
							try{
								// link in a new window
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(product.getLink())));
							}
							catch(Exception e)
							{
								logger.log(Level.SEVERE, "MapActivity", "DirectClick", "Link: exception: " + e.getMessage());
							}	
						}						
						else
						{
							Intent intent = new Intent(MapActivity.this, OfferDetailActivity.class);
							intent.putExtra("from", "map");
							intent.putExtra("position", i);
							startActivity(intent);				
						}
						
						// Set in both branches so that returning to this activity does not clear
						// the markers.
						bFromSonActivity = true;
						
						break;
					}
				}
			}
		};
      
	// CATEGORIES CLICKLISTENER // 

    AdapterView.OnItemClickListener CategoriesClickListener = new AdapterView.OnItemClickListener() {
    	
    	// A pick clears the offers, takes the camera centre as the new query point, stores the
    	// picked category, and fetches favorites or offers before closing the drawer.
    	@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		
    		// reset offers
        	resetOffers();
            
            // get coordinates         
        	LatLng pos = mMap.getCameraPosition().target; 
            latitude = pos.latitude;
            longitude = pos.longitude;  		
    		
    		// The position indexes catListItems, the same list the adapter displays, and the tag
    		// always comes from String.valueOf of an int ID, so it parses back cleanly.
    		ExpandListItem listItem = catListItems.get(position);
    		
    		// set current cat
    		currentCat = Integer.parseInt(listItem.getTag());
    		
        	if(currentCat == Constants.OFFERS_CATEGORY_FAV_ID) // favorites
        	{
        		// get favorites from server
				getFavorites();
        	}
        	else
        	{
        		// save category in transaction DB
        		if(currentCat != Constants.OFFERS_CATEGORY_ALL_ID)
        		{
        			// user
        	    	ActionExecute actEx = new ActionExecute(MapActivity.this);
        			User user = actEx.GetUserFromDB();
        			
        	    	TransactionManager tManager = TransactionManager.getInstance(MapActivity.this);
        	    	Transaction t = tManager.newProductCategoryTransaction(listItem.getTag(), user.getId());
        	    	tManager.addTransaction(t);				
        		}
        		
            	// get offers from server
        		getOffers();
        	}

    		// close drawer
    		catDrawerLayout.closeDrawers();
        }
    };
	
    // SIDE MENU //
    
    View.OnClickListener SideMenuClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    	    // Opens the drawer that holds the category list.
    	    catDrawerLayout.openDrawer(catList);
    	}
    };
    
    // HTTP CALLS

	void getCategories()
	{
		// Replaces categories with an empty list before the thread starts, so getCategory finds
		// nothing until ParseCategoriesThread appends the results.
		categories = new ArrayList<Category>();
		downCategoriesThread = new DownloadCategoriesThread(this);
		downCategoriesThread.start();
	}

	// get category from the list 
	Category getCategory(int categoryId)
	{
		// Linear search by ID; returns null when categories are not loaded or the ID is absent,
		// and DownloadOffersThread then sends a null category.
		if ( categories != null )
		{
			for ( int i = 0; i < categories.size(); i++ )
			{
				Category category = categories.get(i);
				if( category.getCategoryId() == categoryId)
					return category;
			}
		}
		
		return null;
	}
	
	// categories
	
	public class DownloadCategoriesThread extends Thread {
		/**
		 * Starts at 500 and stays there if ActionExecute throws, so an exception falls into the
		 * generic error branch with the default message.
		 */
		int httpCode = 500;
		ActionExecute actionEx;
		Context context;
		
		// constructor
		DownloadCategoriesThread(Context c) {
			context = c;
		}
		
		public void run()
		{
			logger.log(Level.INFO, "MapActivity.DownloadCategoriesThread", "run", "run");
			
			// A null active network counts as offline, and the code is then chosen without making
			// any request.
			if(conManag.getActiveNetworkInfo()!=null)
			{
				try 
				{
					actionEx = new ActionExecute(context);			
					httpCode = actionEx.getCategories(); 
				} 
				catch (Exception e) 
				{
					Log.i("Qustodian", "MapActivity.DownloadCategoriesThread.run(): SessionExpiredException ");
				}
			}
			else
			{
				// Code 7 is set only when the mobile network reports roaming and is not available;
				// every other offline case gets 8.
				if(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null || !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() || conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())	// case of roaming
					httpCode = Constants.ERROR_NO_INTERNET;	// no internet connection
				else
					httpCode = Constants.ERROR_ROAMING; 	// There is a problem with the local access provider
					
			}
			
			logger.log(Level.INFO, "MapActivity.DownloadCategoriesThread", "run", "httpCode=" + httpCode);
			
			// Dialogs and adapter changes must happen on the main thread, so the outcome is
			// examined there.
			runOnUiThread(new Runnable() {
			   @Override
			   public void run() {			      
				   // 200 and 201 mean success and start parsing; the offline codes are ignored
				   // silently for categories, while any other code shows a dialog and is reported
				   // as an analytics error.
				   if ((httpCode == 200)||(httpCode == 201))
				   {  
					   try {
						   // parse categories
						   parseCategoriesThread = new ParseCategoriesThread(actionEx);
						   parseCategoriesThread.start();
					   } catch (Exception e) {
		    		    }  			   
				   }	
				   else if ((httpCode == Constants.ERROR_NO_INTERNET) || (httpCode == Constants.ERROR_ROAMING))
				   {	
					   
				   }
				   else
				   {
					   showErrorMessageDialog(context, getErrorMessage(httpCode));
					   
					   //FLURRY
				       FlurryAgent.onError(Integer.toString(httpCode), getErrorMessage(httpCode), "MapActivity::DownloadCategoriesThread");
				   }
				}
			});
		}
	}
	
	private class ParseCategoriesThread extends Thread 
	{
		/**
		 * Filled on the background thread, then copied into categories on the UI thread so the
		 * drawer's data only changes on the main thread.
		 */
		private ArrayList<Category> categoriesReq = new ArrayList<Category>();
		ActionExecute actionEx;
		
		// constructor
		ParseCategoriesThread(ActionExecute actEx) 
		{
			actionEx = actEx;
		}
		
		public void run()
		{
			logger.log(Level.INFO, "MapActivity.ParseCategoriesThread", "run", "run");
			
			// parse categories
			actionEx.parseCategories(categoriesReq);
			
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Appends to the list that getCategories emptied, rebuilds the rows, swaps
					// them into the adapter, and caches the result so the next creation of this
					// activity skips the download.
					for(int i=0;i<categoriesReq.size();i++)
					{
						categories.add(categoriesReq.get(i));
					}
					
					catListItems = setStandardGroups();
					catListAdapter.setCatListItems(catListItems);
					catListAdapter.notifyDataSetChanged();
					
					// globals
					AppGlobals globals = ((AppGlobals) getApplicationContext());
					globals.setCategories(categories);		
				}
			});	
		}
	}	
	
	public class DownloadFavoritesThread extends Thread {
		int httpCode = 500;
		ActionExecute actionEx;
		Context context;
		
		// constructor
		DownloadFavoritesThread(Context c) {
			context = c;
		}
		
		public void run()
		{
			logger.log(Level.INFO, "MapActivity.DownloadFavoritesThread", "run", "run");
			
			// Same request and offline classification as DownloadCategoriesThread, but for the
			// favorites call.
			if(conManag.getActiveNetworkInfo()!=null)
			{
				try 
				{
					actionEx = new ActionExecute(context);			
					httpCode = actionEx.getFavorites(); 
				} 
				catch (Exception e) 
				{
					Log.i("Qustodian", "MapActivity.DownloadFavoritesThread.run(): SessionExpiredException ");
				}
			}
			else
			{
				if(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null || !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() || conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())	// case of roaming
					httpCode = Constants.ERROR_NO_INTERNET;	// no internet connection
				else
					httpCode = Constants.ERROR_ROAMING; 	// There is a problem with the local access provider
			}
			
			logger.log(Level.INFO, "MapActivity.DownloadFavoritesThread", "run", "httpCode=" + httpCode);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {			      
					// On failure no parse callback will run, so the progress dialog is closed
					// here; both failure branches show a dialog, and only non-network codes are
					// reported to analytics.
					if ((httpCode == 200)||(httpCode == 201))
					{  
						try {
							// parse favorites
							parseFavoritesThread = new ParseFavoritesThread(actionEx, context);
							parseFavoritesThread.start();
						} catch (Exception e) {
						}  			   
					}	
					else
					{
						if(myProgressDialog != null)
						{
							myProgressDialog.dismiss();
							myProgressDialog = null;
						}
						
						if ((httpCode == Constants.ERROR_NO_INTERNET) || (httpCode == Constants.ERROR_ROAMING))
						{
							showErrorMessageDialog(context, getErrorMessage(httpCode));
						}
						else
						{							
							showErrorMessageDialog(context, getErrorMessage(httpCode));
							
							//FLURRY
							FlurryAgent.onError(Integer.toString(httpCode), getErrorMessage(httpCode), "MapActivity::DownloadFavoritesThread");
						}						
					}
				}
			});
		}
	}	
	
	private class ParseFavoritesThread extends Thread 
	{
		private ArrayList<Product> offersReq = new ArrayList<Product>();
		ActionExecute actionEx;
		Context context;
		
		// constructor
		ParseFavoritesThread(ActionExecute actEx, Context c) 
		{
			actionEx = actEx;
			context = c;
		}
		
		public void run()
		{
			logger.log(Level.INFO, "MapActivity.ParseFavoritesThread", "run", "run");
			
			// parse favorites
			actionEx.parseFavorites(offersReq);
			
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Parsing ended the request, so the waiting dialog closes before the markers
					// are drawn.
					if(myProgressDialog != null)
					{
						myProgressDialog.dismiss();
						myProgressDialog = null;
					}		
					
					boolean bMarkers = false;
					
					// reset map
					mMap.clear();
					
					for(int i=0;i<offersReq.size();i++)
					{
						Product offer = offersReq.get(i);
						
						// A coordinate of exactly 0 counts as having no location, so an offer at
						// (41.3, 0.0) is skipped; only placed offers join offers, which keeps that
						// list aligned with the markers.
						if(offer.getLatitude() != 0 && offer.getLongitude() != 0 )
						{
							// set location
							LatLng offerPos = new LatLng(offer.getLatitude(), offer.getLongitude());
							mMap.addMarker(new MarkerOptions().position(offerPos).title(offer.getProductTitle()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
							offers.add(offer);
							bMarkers = true;
						}
					}
					
					// The no-results alert appears when no offer could be placed, including when
					// the server returned none.
					if(!bMarkers)
					{
						showNoResultsAlert(context);
					}
					
					// globals
					AppGlobals globals = ((AppGlobals) getApplicationContext());
					// Publishes the same list object that this activity keeps appending to.
					globals.setOffersMap(offers);		
				}
			});	
		}
	}	
	
	public class DownloadOffersThread extends Thread {
		int httpCode = 500;
		ActionExecute actionEx;
		Context context;
		int page, categoryId;
		/**
		 * Defaults to empty, and a null argument leaves it empty.
		 */
		String sQuery = new String();
		
		// constructor
		DownloadOffersThread(Context c, int page, int categoryId, String sQuery) {
			context = c;
			this.page = page;
			this.categoryId = categoryId;
			if(sQuery != null)
				this.sQuery = sQuery;
		}
		
		public void run()
		{
			logger.log(Level.INFO, "MapActivity.DownloadOffersThread", "run", "run");
			
			if(conManag.getActiveNetworkInfo()!=null)
			{
				// Stays null for the "all" category or an unknown ID.
				Category cat = null;
				try 
				{
					if(categoryId != Constants.OFFERS_CATEGORY_ALL_ID)
						cat = getCategory(categoryId);
					
					actionEx = new ActionExecute(context);			
					// Reads radius, latitude and longitude from the activity at run time; the UI
					// thread sets them just before the thread starts.
					httpCode = actionEx.getOffers(page, cat, radius, latitude, longitude, sQuery); 
				} 
				catch (Exception e) 
				{
					Log.i("Qustodian", "MapActivity.DownloadOffersThread.run(): SessionExpiredException ");
				}
			}
			else
			{
				if(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null || !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() || conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())	// case of roaming
					httpCode = Constants.ERROR_NO_INTERNET;	// no internet connection
				else
					httpCode = Constants.ERROR_ROAMING; 	// There is a problem with the local access provider
			}
			
			logger.log(Level.INFO, "MapActivity.DownloadOffersThread", "run", "httpCode=" + httpCode);
			
			runOnUiThread(new Runnable() {
			   @Override
			   public void run() {			      
				   // Same success and failure handling as DownloadFavoritesThread, with offer
				   // parsing on success.
				   if ((httpCode == 200)||(httpCode == 201))
				   {  
					   try {
						   // parse offers
						   parseOffersThread = new ParseOffersThread(actionEx, context);
						   parseOffersThread.start();
					   } catch (Exception e) {
		    		    }  			   
				   }	
				   else
				   {
					   if(myProgressDialog != null)
						{
							myProgressDialog.dismiss();
							myProgressDialog = null;
						}
					   
					   if ((httpCode == Constants.ERROR_NO_INTERNET) || (httpCode == Constants.ERROR_ROAMING))
					   {	
						   showErrorMessageDialog(context, getErrorMessage(httpCode));
					   }
					   else
					   {
						   showErrorMessageDialog(context, getErrorMessage(httpCode));
						   
						   //FLURRY
	        		       FlurryAgent.onError(Integer.toString(httpCode), getErrorMessage(httpCode), "MapActivity::DownloadOffersThread");
					   }
				   }
				}
			});
		}
	}
	
	private class ParseOffersThread extends Thread 
	{
		private ArrayList<Product> offersReq = new ArrayList<Product>();
		ActionExecute actionEx;
		Context context;
		
		// constructor
		ParseOffersThread(ActionExecute actEx, Context c) 
		{
			actionEx = actEx;
			context = c;
		}
		
		public void run()
		{
			logger.log(Level.INFO, "MapActivity.ParseOffersThread", "run", "run");
			
			// parse offers
			actionEx.parseOffers(offersReq);
			
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Mirrors ParseFavoritesThread: it closes the dialog, redraws the markers,
					// appends the located offers and publishes the list.
					if(myProgressDialog != null)
					{
						myProgressDialog.dismiss();
						myProgressDialog = null;
					}	
					
					boolean bMarkers = false;
					
					// reset map
					mMap.clear();
					
					for(int i=0;i<offersReq.size();i++)
					{
						Product offer = offersReq.get(i);
						
						// Applies the same zero-coordinate filter as favorites, so offers and the
						// markers stay index-aligned.
						if(offer.getLatitude() != 0 && offer.getLongitude() != 0 )
						{
							// set location
							LatLng offerPos = new LatLng(offer.getLatitude(), offer.getLongitude());
							mMap.addMarker(new MarkerOptions().position(offerPos).title(offer.getProductTitle()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
							offers.add(offer);
							bMarkers = true;
						}
					}
					
					if(!bMarkers)
					{
						showNoResultsAlert(context);
					}
					
					// globals
					AppGlobals globals = ((AppGlobals) getApplicationContext());
					globals.setOffersMap(offers);		
				}
			});	
		}
	}	
	
    // FUNCTIONS
    
    /**
     * Activity error handle
     * @return The right error message
     */
	private String getErrorMessage(int code)
	{
		// handle error code
		String sUserMsg = "";
		// Code 0 and every unlisted code, for example 500 left by an exception, map to the default
		// message.
		switch (code) 
		{
		case 0:
			sUserMsg = this.getResources().getString(R.string.error_default);
			break;
		case Constants.ERROR_ROAMING:
			sUserMsg = this.getResources().getString(R.string.error_roaming);
			break;
		case Constants.ERROR_NO_INTERNET:
			sUserMsg = this.getResources().getString(R.string.error_no_internet);
			break;
		default:
			sUserMsg = this.getResources().getString(R.string.error_default);
		}
		return sUserMsg;
	}
	
	/**
	 * Show generic error dialog
	 */
	public void showErrorMessageDialog(Context context, String sMessage)
	{
		// Any exception while building or showing the dialog is swallowed, so a failed dialog
		// never ends the callback that called it.
		try{
			new AlertDialog.Builder(context)
		    .setTitle(this.getResources().getString(R.string.error_title))
		    .setMessage(sMessage)
		    .setNeutralButton(this.getResources().getString(R.string.error_button), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		             
		             dialog.dismiss();             
		        }
		    }).show();
		} catch(Exception e){}
	}	
	
	/**
	 * Replaces both the global and the local list with new empty lists; this must run before a
	 * fetch, because the parse callbacks only append.
	 */
	void resetOffers()
	{
		// globals
		AppGlobals globals = ((AppGlobals) getApplicationContext());
		globals.setOffersMap(new ArrayList<Product>());	
		
		offers = new ArrayList<Product>();
	}
	
	/**
	 * The waiting dialog cannot be cancelled by the user; only the request's final UI callback or
	 * onStop dismisses it.
	 */
	void getOffers()
	{
		// waiting dialog
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setTitle("");
		myProgressDialog.setMessage(this.getResources().getString(R.string.app_loading));
	    myProgressDialog.setCancelable(false);	
		myProgressDialog.show();		
		
		// calculate current radius
		radius = calculateCurrentRadius((int)mMap.getCameraPosition().zoom);
		
		// get offers from server
		downOffersThread = new DownloadOffersThread(this, 1, currentCat, "");	// page 1
		downOffersThread.start();  
	}
	
	/**
	 * Maps a zoom level to a search radius that halves with each level in, from 25600 at level 1
	 * down to 6 at level 14; levels 12 and 13 share 12, and any level outside 1–14, such as 0 or
	 * 15, keeps the starting value of 3.
	 */
	int calculateCurrentRadius(int zoomLevel)
	{
		int zoomRadius = 3;
		
        switch (zoomLevel) {
        case 1:
        	zoomRadius = 25600;
        	break;
        case 2:
        	zoomRadius = 12800;
        	break;
        case 3:
        	zoomRadius = 6400;
        	break;
        case 4:
        	zoomRadius = 3200;
        	break;        	
        case 5:
        	zoomRadius = 1600;
        	break;
        case 6:
        	zoomRadius = 800;
        	break;
        case 7:
        	zoomRadius = 400;
        	break;
        case 8:
        	zoomRadius = 200;
        	break;    
        case 9:
        	zoomRadius = 100;
        	break;
        case 10:
        	zoomRadius = 50;
        	break;
        case 11:
        	zoomRadius = 25;
        	break;
        case 12:
        case 13:
        	zoomRadius = 12;
        	break;  
        case 14:
        	zoomRadius = 6;
        	break;
        	
        default:
        	break;
        }	
        
        return zoomRadius;
	}
	
	/**
	 * Same waiting dialog as getOffers, but no radius is computed, because the favorites request
	 * takes no location arguments.
	 */
	void getFavorites()
	{
		// waiting dialog
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setTitle("");
		myProgressDialog.setMessage(this.getResources().getString(R.string.app_loading));
	    myProgressDialog.setCancelable(false);	
		myProgressDialog.show();			
		
		// get favorites from server
		downFavoritesThread = new DownloadFavoritesThread(this);
		downFavoritesThread.start();  
	}
	
	/**
     * Alert dialog
    */
   void showNoResultsAlert(Context context)
   {
	   // Any exception while building or showing the dialog is swallowed, like in
	   // showErrorMessageDialog.
	   try{
	   new AlertDialog.Builder(context)
	    .setTitle(this.getResources().getString(R.string.app_map))
	    .setMessage(context.getResources().getString(R.string.no_offers_map))
	    .setNeutralButton(this.getResources().getString(R.string.app_back), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	             
	             dialog.dismiss();
	        }
	    }).show();
	} catch(Exception e){}
   }
}
