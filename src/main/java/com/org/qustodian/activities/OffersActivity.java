/*
 * Shows a paged list of offers, with a side drawer that switches between all offers, favorites and
 * single categories, plus a search mode. Each load follows the same two-stage path: a Download
 * thread checks connectivity and asks ActionExecute for data, then on the UI thread starts a Parse
 * thread, which fills a private list off the UI thread and appends it to the shared offers or
 * categories list back on the UI thread. The activity fields currentPage, numberOfPages,
 * currentCat and searchQuery, the progress dialog and the list footer are shared by these threads
 * and by the scroll handler. The flags bFromSonActivity and bFromSearch, and the application's
 * user-tab-touch flag, decide in onResume whether the list is reset and reloaded or kept. A search
 * intent is not run here but forwarded to MainTabActivity under the "extraSearch" extra, and
 * onCreate starts a search when that extra is present.
 */
package com.org.qustodian.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.Category;
import com.org.qustodian.model.beans.Product;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.transactions.TransactionManager;
import com.org.qustodian.model.utils.BadgeTabManager;
import com.org.qustodian.model.utils.CategoriesListAdapter;
import com.org.qustodian.model.utils.ExpandListItem;
import com.org.qustodian.model.utils.LocationTracker;
import com.org.qustodian.model.utils.OffersListAdapter;
import com.org.qustodian.model.utils.Utils;
import com.org.qustodian.model.utils.UtilsView;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Implements OnScrollListener so it can request the next page when scrolling stops at the bottom
 * of the list.
 */
public class OffersActivity 
	extends ListActivity 
	implements OnScrollListener {

	/**
	 * One logger instance shared by the activity and all its worker threads.
	 */
	private static LogManager logger = LogManager.getInstance();
	
	/**
	 * Shown while the first page, favorites or a search loads. Each path that ends a load
	 * dismisses it and sets it to null, so later null checks stop a second dismissal; onStop
	 * clears it as well.
	 */
	private ProgressDialog 		myProgressDialog;
	/**
	 * Read on the download threads to choose between making a request and reporting a roaming or
	 * no-internet code.
	 */
	private ConnectivityManager conManag; 
	
	/**
	 * Null until loaded or taken from the application globals. getCategories swaps in an empty
	 * list that ParseCategoriesThread appends to on the UI thread.
	 */
	private ArrayList<Category> categories;
    private CategoriesListAdapter catListAdapter;
    /**
     * Rows of the drawer. A drawer position indexes straight into this list, and each row's tag
     * holds the category id as a string.
     */
    private ArrayList<ExpandListItem> catListItems;
    private ExpandListItem allListItem;
    private ExpandListItem favListItem;
    
	/**
	 * Rows behind the offers adapter. resetOffers replaces the list object, parse threads append
	 * to it, and the same object is handed to the adapter and to the globals.
	 */
	private ArrayList<Product> offers;
	private ListView offersList;
	private OffersListAdapter offersListAdapter;
	/**
	 * Non-null only while the no-offers message view has been created and added to llNoOffers.
	 */
	private TextView tvNoOffers = null;
	/**
	 * Inflated once and attached only while a later page downloads, so the footer count doubles as
	 * a busy flag for paging.
	 */
	private View offersListFooterView;
	
	private ImageButton btSideMenu;
	private ImageButton btSearch;
	private ImageButton btMap;
	private LinearLayout llNoOffers;
	private DrawerLayout catDrawerLayout;
	private ListView catList;
	
	/**
	 * Set when leaving for the detail screen, the browser or the map, so the next onResume keeps
	 * the current list.
	 */
	private boolean bFromSonActivity = false;
	/**
	 * Set in onCreate when a search has already started, so the onResume that follows does not
	 * reset and reload over it.
	 */
	private boolean bFromSearch = false;
	/**
	 * When non-empty, getOffers ignores currentCat and requests the all-offers category with this
	 * query, so paging continues the search.
	 */
	private String searchQuery = "";
	
	/**
	 * Pages are 1-based. Paging stops once currentPage reaches numberOfPages, which parseOffers
	 * reports after each page.
	 */
	private int currentPage = 1;
	private int numberOfPages = 1;
	/**
	 * Favorites id routes loads to the unpaged favorites request; any other id goes through
	 * getOffers.
	 */
	private int currentCat = Constants.OFFERS_CATEGORY_ALL_ID;
	
	/**
	 * Counts onResume calls. A value of 1 marks the first resume after creation, when the list is
	 * still empty.
	 */
	private int flagFirstExecution = 0;
	
	/**
	 * Filled once by getLocation in onCreate and read by DownloadOffersThread. They stay 0.0 if no
	 * location was available.
	 */
	double latitude;
	double longitude;
	
	/**
	 * Each field keeps only the most recently started thread of its kind; starting another
	 * replaces the reference.
	 */
	private DownloadCategoriesThread 	downCategoriesThread;
	private ParseCategoriesThread 		parseCategoriesThread;
	private DownloadOffersThread 		downOffersThread;
	private ParseOffersThread 			parseOffersThread;
	private DownloadFavoritesThread		downFavoritesThread;
	private ParseFavoritesThread 		parseFavoritesThread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO,"OffersActivity", "onCreate", "start");
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	    setContentView(R.layout.offers);

	    // Bundle.getInt returns 0 when the key is absent, so extras without "currentCat" still
	    // overwrite the default category with 0.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) 
	    	currentCat = extras.getInt("currentCat");
	    
		
		// boton del menu lateral
	    btSideMenu = (ImageButton) findViewById(R.id.screen_drawer_button);
	    btSideMenu.setOnClickListener(SideMenuClickListener);     
        
     	// boton de search
     	btSearch = (ImageButton) findViewById(R.id.screen_search_button);
     	btSearch.setOnClickListener(SearchClickListener);     
     	
     	// boton del mapa
     	btMap = (ImageButton) findViewById(R.id.screen_map_button);
     	btMap.setOnClickListener(MapClickListener); 
     	
     	// layout de no ofertas
     	llNoOffers = (LinearLayout) findViewById(R.id.no_offers_ll);
     	
     	// connection manager
		conManag = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);    
				
		
     	// menu lateral    
     	catDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
     	catDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
     	catList = (ListView) findViewById(R.id.left_drawer);
     	catList.setOnItemClickListener(CategoriesClickListener);     
     	catListItems = new ArrayList<ExpandListItem>();
     	
     	// The application object caches categories across activity instances, so only the first
     	// screen after a process start has to download them.
     	AppGlobals globals = (AppGlobals) getApplicationContext();
     	categories = globals.getCategories();
     	// While categories download, the drawer starts with an empty row list.
     	// ParseCategoriesThread later builds the rows, including All and Favorites, and pushes
     	// them to the adapter.
     	if (categories == null){
     		// si no se encuentra en la class global, se lo pido al server
     		getCategories();
     	}
     	else
     	{
     		// si se encuentra, inicializo el grupo estandar
     		catListItems = setStandardGroups();
     	}
     	     	
     	catListAdapter = new CategoriesListAdapter(this, catListItems);
     	catList.setAdapter(catListAdapter);
     	
		// lista de ofertas
     	ActionExecute actionExecute = new ActionExecute(this);
		// The local user supplies the currency for the adapter and the id for the transactions
		// recorded below.
		User user = actionExecute.GetUserFromDB();
		
     	offers = new ArrayList<Product>();
     	offersList = getListView();
		offersList.setOnScrollListener(this); 
		offersListAdapter = new OffersListAdapter(this, offers, 
				  Utils.getCurrency(user, getApplicationContext()));
		offersList.setAdapter(offersListAdapter);   
		
		// Inflated with no parent because it is attached only through addFooterView when a later
		// page loads.
		offersListFooterView = getLayoutInflater().
           		inflate(R.layout.listview_footer, null);
		     	
		
        // location, read before a search below starts its download
		getLocation();

    	// busqueda recibida por extras
		if (extras != null) {
			// Present when MainTabActivity relaunches this screen with a query that handleIntent
			// forwarded.
			String sSearchQuery = extras.getString("extraSearch");
			if (sSearchQuery != null){
				// registra la transaccion de busqueda
		        TransactionManager tManager = TransactionManager.getInstance(this);
		        Transaction t = tManager.newProductSearchTransaction(
		        								Integer.parseInt(user.getId()), 
		        								sSearchQuery);
		        tManager.addTransaction(t);
		        
		        FlurryAgent.logEvent("SearchProduct");
		        // Must be set before doMySearch so the first onResume skips its reset, which would
		        // otherwise clear the search query and reload by category.
		        bFromSearch = true;
				doMySearch(sSearchQuery);
			}			
		}

		// The launching intent is checked too, so a search that opens this activity directly is
		// forwarded at once.
		handleIntent(getIntent());
		
    }
	 
	@Override
    public void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period counts as one analytics
        // session.
        FlurryAgent.onStartSession(this,	"YOUR_FLURRY_API_KEY");		
    }

	@Override
    protected void onResume() {
        super.onResume();
        // Counted before the reload decision below, which tests for the value 1.
        flagFirstExecution++;
        
        FlurryAgent.logEvent("OffersActivityResume");
        
        // recuerda cuando fue la ultima actualizacion de ofertas
		SharedPreferences mPrefs = getSharedPreferences("Qustodian", 0);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong("lastOffersTime", System.currentTimeMillis());
		editor.commit();
		
		BadgeTabManager.getInstance().setBadgeAtIndex(0, 1);
		
		AppGlobals globals = (AppGlobals) getApplicationContext();
		boolean bFromUserTabTouch = globals.getFromUserTabTouch();
		
		// Worked cases: plain entry resets to page 1 and loads favorites or offers; returning from
		// a child screen or a tab touch keeps the list, unless it is the first resume, when page 1
		// is fetched; after a search in onCreate nothing loads, because doMySearch already did.
		if ((!bFromSonActivity) && (!bFromUserTabTouch) && (!bFromSearch)){
			resetOffers();
			currentPage = 1;
			if (currentCat == Constants.OFFERS_CATEGORY_FAV_ID)	// favoritos
	    		getFavorites();
	    	else
	    		getOffers();
		}
		else{
			if ((flagFirstExecution == 1) && (!bFromSearch)){
				getOffers();
			}
		}
		
		// All three flags are one-shot: they are cleared here so the next ordinary resume reloads.
		if (bFromSonActivity)
			bFromSonActivity = false;	
		
		if (bFromUserTabTouch){
			globals.setFromUserTabTouch(false);
		}
		
		if (bFromSearch)
           	bFromSearch = false;	
            
    }
	 
	@Override
	protected void onStop() {
	   super.onStop();
	   logger.log(Level.INFO,"OffersActivity", "onStop", "onStop");
	   // Dismissing here keeps a dialog from outliving the stopped activity. A load that finishes
	   // later finds null and skips its own dismiss.
	   if (myProgressDialog != null){
			myProgressDialog.dismiss();
			myProgressDialog = null;
	   }
	   FlurryAgent.onEndSession(this);
    }    
     
    @Override
    protected void onPause() {
    	logger.log(Level.INFO,"OffersActivity", "onPause", "onPause");
    	
    	SharedPreferences mPreferences = getSharedPreferences("Qustodian", 0);
		SharedPreferences.Editor editor = mPreferences.edit();
		
		// Marks the app as backgrounded in the same preferences file. A failed commit is only
		// logged, and the pause still completes.
		editor.putBoolean("isAppInBackground", true);
	
		try{
			editor.commit();
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"OffersActivity", "onResume", "Error save preferences." + ex.getMessage());
		}
		
        super.onPause();      
    } 
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	 }
	
	 @Override	
	 protected void onListItemClick(ListView l, View v, 
			 						int position, long id) {
		 super.onListItemClick(l, v, position, id);
		 
		 // Positions at or past the offers list, such as the loading footer at index 20 when 20
		 // offers are shown, are ignored.
		 if (position >= offers.size())
			 return;
		 Product product = offers.get(position);
		 
		 ActionExecute actionExecute = new ActionExecute(this);
		 User user = actionExecute.GetUserFromDB();
		 
		 TransactionManager tManager = TransactionManager.getInstance(this);
	     // The click-out is recorded before either branch, so direct links and detail views are
	     // both logged.
	     Transaction t = tManager.newProductClickOutTransaction(
	    		 			product.getProductId(),
	    		 			Integer.parseInt(user.getId()),
	    		 			product.getLink());
	     tManager.addTransaction(t);		 
		 
	     // A direct-click product opens its link in whatever app handles the URI. If no app
	     // accepts it, startActivity throws, and the error is only logged.
	     if (product.isDirectClick()){
	    	// abre el link directamente
	        try{
	        	startActivity(new Intent(Intent.ACTION_VIEW, 
	        					Uri.parse(product.getLink())));
			} 
	         catch(Exception e){
	        	 logger.log(Level.SEVERE,"OffersActivity", "DirectClick", "Link: exception: " + e.getMessage());
	   		}			
	     }
	     else{
			 // The detail screen gets only the list position and the "list" origin, not the
			 // product itself.
			 Intent intent = new Intent(this, OfferDetailActivity.class);
			 intent.putExtra("from", "list");
			 intent.putExtra("position", position);
			 startActivity(intent);
	     }
		 
		 // Set after either branch so the return to this screen keeps the list and its scroll
		 // position.
		 bFromSonActivity = true;
	 }	 
	 
	 /**
	  * Paging is driven only by scroll-state changes, so this callback does nothing.
	  */
	 @Override
	 public void onScroll(AbsListView view, int firstVisibleItem, 
			 				int visibleItemCount, int totalItemCount) {
	 }
	 
	 @Override
	 public void onScrollStateChanged(AbsListView view, int scrollState) {
		 // al llegar al final de la lista pide la siguiente pagina
		 if (scrollState == SCROLL_STATE_IDLE) {
	         // Example: on page 3 of 3 nothing more is requested. Favorites come in one unpaged
	         // response, so they never page.
	         if (currentPage >= numberOfPages || currentCat == Constants.OFFERS_CATEGORY_FAV_ID)
	        	 return;
	         
	         // While the loading footer is shown a page is still downloading and nothing more is
	         // requested; otherwise this fires once the last row is on screen. Example: 20 rows and
	         // no footer, last visible position 19, so 19 >= 19 and page 2 is requested.
	         if (offersList.getFooterViewsCount() == 0
	        		 && offersList.getLastVisiblePosition() >= offersList.getCount() - 1){
	             currentPage++;
	             getOffers();
	         }
	      }
	 }
	 
	 @Override
	 protected void onNewIntent(Intent intent) {
	 	// setIntent makes later getIntent calls return this intent rather than the one that
	 	// created the activity.
	 	setIntent(intent);
	    handleIntent(intent);
	 }
	 
	 /**
	  * Only ACTION_SEARCH intents are acted on. The same intent is retargeted to MainTabActivity,
	  * given the query as "extraSearch" and launched with CLEAR_TOP, then this activity finishes;
	  * other intents are ignored.
	  */
	 private void handleIntent(Intent intent) {
		 String sSearchQuery = null;
		 if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	 sSearchQuery = intent.getStringExtra(SearchManager.QUERY);
	    	 
	    	 intent.setClass(this, MainTabActivity.class);
	    	 // Any app data bundle attached to the search is copied across as plain extras.
	    	 Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
			 if (appData != null) {
			    intent.putExtras(appData);
			 }
			 
			 intent.putExtra("extraSearch", sSearchQuery);
			 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivity(intent);
			 finish();
	     }
	 }	    
	    
	 
	// Function to get user location
	void getLocation(){
		// Takes a one-time reading and then stops the tracker at once. If location is off, it
		// shows the settings prompt and the coordinates keep their earlier values.
		LocationTracker gps = new LocationTracker(this);
		// check if GPS enabled		
        if(gps.canGetLocation()){        	
        	latitude = gps.getLatitude();
        	longitude = gps.getLongitude();        	
        }else
        {
        	// can't get location
        	// GPS or Network is not enabled
        	// Ask user to enable GPS/network in settings
        	gps.showSettingsAlert();
        }
        
        gps.stopUsingGPS();			
	}
	
    /**
     * The empty list is set before the thread starts so the parse step can append to it. Until
     * then, getCategory finds no match.
     */
    void getCategories(){
    	// baja los datos del servidor    	
    	categories = new ArrayList<Category>();
    	downCategoriesThread = new DownloadCategoriesThread(OffersActivity.this);
    	downCategoriesThread.start();    	
    }
    
    /**
     * Clears the query and the copy stored in the globals. The adapter still shows its old list
     * until the next parse result passes the new one through setOffers.
     */
    void resetOffers(){    		
        AppGlobals globals = (AppGlobals) getApplicationContext();
        globals.setOffersList(new ArrayList<Product>());
        searchQuery = "";
        offers = new ArrayList<Product>();        
    }
    
    /**
     * Example: with searchQuery "shoes" and currentCat 7, page 1 shows the blocking dialog and
     * requests the all-offers category with "shoes". Page 2 instead attaches the footer, which
     * also stops further page requests until the parse or the failure handler removes it.
     */
    void getOffers(){
    	// en la primera pagina muestro la barra de progreso,
    	// en las siguientes el footer de la lista
    	if (currentPage == 1){
        	myProgressDialog = new ProgressDialog(this);
        	myProgressDialog.setTitle("");
        	myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
        	myProgressDialog.setCancelable(false);		        	
        	myProgressDialog.show();
    	}
    	else
    		offersList.addFooterView(offersListFooterView);
    	
    	downOffersThread = new DownloadOffersThread(OffersActivity.this, 
    										currentPage, searchQuery.length() > 0 ? Constants.OFFERS_CATEGORY_ALL_ID : currentCat, searchQuery);
    	downOffersThread.start();
    }
    
    /**
     * Favorites always load in one request with the blocking dialog, and they never use the footer
     * or page counters.
     */
    void getFavorites(){
    	// muestro la barra de progreso
    	myProgressDialog = new ProgressDialog(this);
    	myProgressDialog.setTitle("");
    	myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
    	myProgressDialog.setCancelable(false);		        	
    	myProgressDialog.show();
    	
    	downFavoritesThread = new DownloadFavoritesThread(OffersActivity.this);
    	downFavoritesThread.start();        	
    } 
    
    /**
     * Resets first, then stores the query, so pages fetched later by scrolling keep searching. The
     * first request is always page 1 of the all-offers category.
     */
    void doMySearch(String sQuery){
    	resetOffers();
    	searchQuery = sQuery;
    	// muestro la barra de progreso
    	myProgressDialog = new ProgressDialog(this);
    	myProgressDialog.setTitle("");
    	myProgressDialog.setMessage(getResources().getString(R.string.app_loading));
    	myProgressDialog.setCancelable(false);		        	
    	myProgressDialog.show();
    	
    	downOffersThread = new DownloadOffersThread(OffersActivity.this, 
													1, 
													Constants.OFFERS_CATEGORY_ALL_ID, 
													sQuery);
    	downOffersThread.start();
    } 
    
    OnClickListener SideMenuClickListener = new OnClickListener() {                
        	@Override
            public void onClick(View v) {
        		// Opens the category drawer. Rows chosen there are handled by
        		// CategoriesClickListener.
        		catDrawerLayout.openDrawer(catList);                               
            }
    };
    
    OnClickListener MapClickListener = new OnClickListener() {                
        	@Override
            public void onClick(View v) {
        		// The map gets the current category and a false single-offer flag. Setting
        		// bFromSonActivity keeps the list when the user comes back.
        		Intent intent = new Intent(OffersActivity.this, MapActivity.class);
        		intent.putExtra("currentCat", currentCat);
        		intent.putExtra("singleOffer", false);
        		startActivity(intent);                                  
                bFromSonActivity = true;
            }
    };		    
	
    OnClickListener SearchClickListener = new OnClickListener() {                
    	@Override
        public void onClick(View v) {
    		// Opens the system search UI. Its result comes back as an ACTION_SEARCH intent through
    		// handleIntent.
    		OffersActivity.this.onSearchRequested();
        }
    };
   
	
	
    OnItemClickListener CategoriesClickListener = new OnItemClickListener(){
    	@Override
        public void onItemClick(AdapterView<?> parent, final View view, 
                 			int position , long id) 
        {        	    	    		
    		// Every drawer choice starts over: the list is emptied, the view scrolls back to the
    		// top and paging restarts at page 1.
    		resetOffers();
    		offersList.setSelectionAfterHeaderView();
    		currentPage = 1;
    		
    		ExpandListItem listItem = catListItems.get(position);
    		// Tags are always written with String.valueOf(int) in setStandardGroups, so this parse
    		// gets back the id of the tapped row.
    		currentCat = Integer.parseInt(listItem.getTag());
    		
        	if (currentCat == Constants.OFFERS_CATEGORY_FAV_ID)	// favoritos
        		getFavorites();
        	else{
        		// Only specific categories are recorded as transactions. The all-offers choice and
        		// favorites are not.
        		if (currentCat != Constants.OFFERS_CATEGORY_ALL_ID){
        			// registra la transaccion
        			// de las categorias de los productos
        			// vistos
        			ActionExecute actionExecute = new ActionExecute(OffersActivity.this);
        			User user = actionExecute.GetUserFromDB();
        			TransactionManager tManager = TransactionManager.getInstance(OffersActivity.this);
	    	        Transaction t = tManager.newProductCategoryTransaction(listItem.getTag(),
	    	        													   user.getId());
	    	        tManager.addTransaction(t);
        		}
        		getOffers();
        	}        	
        	// The drawer closes while the load continues in the background.
        	catDrawerLayout.closeDrawers();        	
        }
    };
    
	/**
	 * Builds a new row list with All first, Favorites second, then one row per category in order.
	 * Example: 3 categories give 5 rows, and the first category sits at drawer position 2. It
	 * needs categories to be non-null.
	 */
	public ArrayList<ExpandListItem> setStandardGroups() {
    	
        ArrayList<ExpandListItem> listAll = new ArrayList<ExpandListItem>();
	        
	    allListItem = new ExpandListItem();
	    allListItem.setName(getResources().getString(R.string.category_all));
	    Bitmap qIcon = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_qustodian);
	    allListItem.setImageBitmap(qIcon);
	    allListItem.setTag(String.valueOf(Constants.OFFERS_CATEGORY_ALL_ID));
	    listAll.add(allListItem);
	        
        favListItem = new ExpandListItem();
        favListItem.setName(getResources().getString(R.string.category_fav));
        Bitmap favIcon = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_favorites);
        favListItem.setImageBitmap(favIcon);
        favListItem.setTag(String.valueOf(Constants.OFFERS_CATEGORY_FAV_ID));
        listAll.add(favListItem);
        
        for (int i = 0; i <categories.size(); i++) {
        	Category cat = categories.get(i);
        	
	        ExpandListItem catListItem = new ExpandListItem();
	        catListItem.setName(cat.getCategoryName());
	        // Category rows carry a thumbnail URL instead of a decoded bitmap.
	        catListItem.setThumbnailUrl(cat.getThumbnailUrl());
	        catListItem.setTag(String.valueOf(cat.getCategoryId()));
	        listAll.add(catListItem);
        }
        return listAll;
    }
	
    /**
     * Only the roaming and no-internet codes get their own text. Any other value, including HTTP
     * codes such as 500, gets the default message.
     */
    private String getErrorMessage(int status){
 		String sMessage = null;

 		switch (status){
    	case Constants.ERROR_ROAMING:
    		sMessage = this.getResources().
    			getString(R.string.error_roaming);
    		break;   			
    	case Constants.ERROR_NO_INTERNET:
    		sMessage = this.getResources().
    			getString(R.string.error_no_internet);
    		break;   			
 		default:
 			sMessage = this.getResources().
 				getString(R.string.error_default);
 			break;    		
 		}

 		return sMessage;        		
    }
    
    public void showErrorMessageDialog(Context context, String sMessage){
        // Any exception while building or showing the dialog is caught and dropped, so callers on
        // the UI thread continue.
        try{                    		                
        	new AlertDialog.Builder(context)
	    	.setTitle(getResources().getString(R.string.error_title))
	    	.setMessage(sMessage)	    	
	    	.setNeutralButton(getResources().getString(R.string.error_button), new DialogInterface.OnClickListener() {  
	    	            public void onClick(DialogInterface dialog, int which) {  
	    	            	dialog.dismiss();
	    	            }  
	    	        })
	    	.show();     
        } catch(Exception e){                    		
        }
    }
    
    /**
     * Linear search by id, called from DownloadOffersThread. It returns null when categories are
     * not loaded or no id matches, and the request is then made with no category.
     */
    Category getCategory(int categoryId){
        Category category;

        if (categories == null)
        	return null;
        
        for (int i=0; i < categories.size(); i++) {
        	category = categories.get(i);
            if (category.getCategoryId() == categoryId)
            	return category;
        }

        return null;
    }    
    
    /**
     * Empty offers show sText centred inside llNoOffers. The text view is created and added only
     * if none is showing, so repeated empty results just update its text. Non-empty results hide
     * both views and drop the reference.
     */
    void checkNoOffers(String sText){
    	boolean bAddTxt = false;
    	
    	if(offers.size() > 0){		// no hay que mostrar el mensaje
    		if(tvNoOffers != null){
    			tvNoOffers.setVisibility(View.GONE);
    			llNoOffers.setVisibility(View.GONE);
    			tvNoOffers = null;
    		}
    	}
    	else{		// muestra el mensaje de no ofertas
    		if (tvNoOffers == null){
    			tvNoOffers = new TextView(OffersActivity.this);
    			bAddTxt = true;
    		}
    		
    		tvNoOffers.setGravity(Gravity.CENTER);
    		tvNoOffers.setTextSize(UtilsView.getTextSizeMsg(OffersActivity.this));
    		tvNoOffers.setTextColor(Color.BLACK);
    		tvNoOffers.setText(sText);
    		tvNoOffers.setVisibility(View.VISIBLE);
    		LinearLayout.LayoutParams params 
					= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
													LinearLayout.LayoutParams.WRAP_CONTENT);
    		// Margins are in pixels: 10 left and right and 30 on top.
    		params.setMargins(10, 30, 10, 0);
    		tvNoOffers.setLayoutParams(params);
    		if (bAddTxt){
    			llNoOffers.setVisibility(View.VISIBLE);
    			llNoOffers.addView(tvNoOffers);
    		}
    	}
    }    
    
	
	// Categories
    public class DownloadCategoriesThread extends Thread {
    	/**
    	 * The same ActionExecute that made the request is handed to the parse thread, which parses
    	 * the response that object holds.
    	 */
    	ActionExecute actionEx;
    	/**
    	 * Starts at 500, so an exception during the request leaves 500 and leads to the default
    	 * error dialog.
    	 */
    	int httpCode = 500;
    	Context context;
    	
    	DownloadCategoriesThread(Context c){
    		context = c;
    	}
    	
        public void run() {
        	logger.log(Level.INFO,"OffersActivity.DownloadCategoriesThread", "run", "run");

            // With no active network, the code becomes roaming only when mobile data exists, is
            // roaming and is unavailable; every other offline case becomes no-internet.
            if (conManag.getActiveNetworkInfo() != null){
                try{ 
                	actionEx = new ActionExecute(context);
            		httpCode = actionEx.getCategories();
                }catch(Exception e){
                    // no se pudo bajar
                	Log.i("Qustodian", "OffersActivity.DownloadCategoriesThread.run(): SessionExpiredException ");
				}                	
            }              
            else{
                // sin conexion: roaming o sin internet
            	if(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()))
                		httpCode = Constants.ERROR_ROAMING;
                	else
                		httpCode = Constants.ERROR_NO_INTERNET;
            }
            
            logger.log(Level.INFO,"OffersActivity.DownloadCategoriesThread", "run", "httpCode="+httpCode);
            
            // actualizar interfaz
            runOnUiThread(new Runnable() {
                // Runs on the UI thread so the parse thread and any dialog start there. A 200 or
                // 201 counts as success.
                public void run() {
                	// si todo salio OK, comienza el parsing en backgound
            		if ((httpCode == 200) || (httpCode == 201)) {
            			try{
                    		parseCategoriesThread = 	
                    				new ParseCategoriesThread(actionEx);
                    		parseCategoriesThread.start();
            			}catch(Exception e){	
            			}
            		}
            		else if ((httpCode != Constants.ERROR_NO_INTERNET) && (httpCode != Constants.ERROR_ROAMING)){
            			// A failed category download has no dialog to dismiss. Connectivity codes
            			// show nothing here, and other codes show a dialog and are reported to the
            			// analytics agent.
            			showErrorMessageDialog(context, getErrorMessage(httpCode));
            			FlurryAgent.onError(Integer.toString(httpCode),
								getErrorMessage(httpCode),
								"OffersActivity::DownloadCategoriesThread");
            		}                	
                }
            });
        }
    }	
	
    
	// Offers
    public class DownloadOffersThread extends Thread {
    	ActionExecute actionEx;
    	int httpCode = 500;
    	Context context;
    	int page;
    	int categoryId;
    	/**
    	 * Starts empty and stays empty when the constructor gets null, so the request always
    	 * receives a non-null query.
    	 */
    	String sQuery = new String();
    	    	    	
    	DownloadOffersThread(Context c, 
    						 int page, 
    						 int categoryId,
    						 String sQuery){
    		context = c;
    		this.page = page;
    		this.categoryId = categoryId;
    		if (sQuery != null)
    			this.sQuery = sQuery;
    	}
    	
        public void run() {
        	logger.log(Level.INFO,"OffersActivity.DownloadOffersThread", "run", "run");

            if (conManag.getActiveNetworkInfo() != null){
                try{ 
                	Category cat = null;
                	
                	// The all-offers id sends no category. An id that getCategory cannot find also
                	// sends null.
                	if (categoryId != Constants.OFFERS_CATEGORY_ALL_ID)
                		cat = getCategory(categoryId);
                	
                	actionEx = new ActionExecute(context);
            		// The arguments are the page, the category or null, the constant 3, the
            		// location from onCreate and the query.
            		httpCode = 
            			actionEx.getOffers(	page,
            								cat,
            								3,
            								latitude, 
            								longitude, 
            								sQuery);
                }catch(Exception e){
                    // no se pudo bajar
                	Log.i("Qustodian", "OffersActivity.DownloadOffersThread.run(): SessionExpiredException ");
   				}                	
            }              
            else{
                // sin conexion: roaming o sin internet
            	if(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()))
                		httpCode = Constants.ERROR_ROAMING;
                	else
                		httpCode = Constants.ERROR_NO_INTERNET;
            }
            
            logger.log(Level.INFO,"OffersActivity.DownloadOffersThread", "run", "httpCode="+httpCode);
            
            // actualizar interfaz
            runOnUiThread(new Runnable() {
                public void run() {
                	// A later page that failed takes its loading footer away, so scrolling asks
                	// for that page again.
                	if ((httpCode != 200) && (httpCode != 201) && offersList.removeFooterView(offersListFooterView))
                		currentPage--;
                	// si todo salio OK, comienza el parsing en backgound
            		if ((httpCode == 200) || (httpCode == 201)) {
            			try{
                    		parseOffersThread = 	
                    				new ParseOffersThread(actionEx);
                    		parseOffersThread.start();
            			}catch(Exception e){	
            			}
            		}
            		else if ((httpCode != Constants.ERROR_NO_INTERNET) && (httpCode != Constants.ERROR_ROAMING)){
            			// On other failures, the dialog is dismissed (for page 1) before the error
            			// dialog and the analytics report. On success, ParseOffersThread dismisses
            			// it instead.
            			if (myProgressDialog != null){
                   	     	myProgressDialog.dismiss();
                   	     	myProgressDialog = null;
                        }
            			showErrorMessageDialog(context, getErrorMessage(httpCode));
            			FlurryAgent.onError(Integer.toString(httpCode),
								getErrorMessage(httpCode),
								"OffersActivity::DownloadOffersThread");
            		}
            		else{
            			// Roaming and no-internet failures also close the progress dialog and show
            			// their own message, but are not reported to analytics.
            			if (myProgressDialog != null){
                   	     	myProgressDialog.dismiss();
                   	     	myProgressDialog = null;
                        }
            			showErrorMessageDialog(context, getErrorMessage(httpCode));
            		}
                }
            });
        }
    }	
    
    
    // Favorites
    public class DownloadFavoritesThread extends Thread {
    	/**
    	 * Carries the response from the favorites request to ParseFavoritesThread, as in the other
    	 * download threads.
    	 */
    	ActionExecute actionEx;
    	int httpCode = 500;
    	Context context;
    	    	    	
    	DownloadFavoritesThread(Context c){
    		context = c;    		
    	}
    	
        public void run() {
        	logger.log(Level.INFO,"OffersActivity.DownloadFavoritesThread", "run", "run");

            // Uses the same connectivity check and the same 500 default as the offers download.
            if (conManag.getActiveNetworkInfo() != null){
                try{ 
                	actionEx = new ActionExecute(context);
            		httpCode = 
            			actionEx.getFavorites();
                }catch(Exception e){
                    // no se pudo bajar
                	Log.i("Qustodian", "OffersActivity.DownloadFavoritesThread.run(): SessionExpiredException ");
   				}                	
            }              
            else{
                // sin conexion: roaming o sin internet
            	if(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming() && !(conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()))
                		httpCode = Constants.ERROR_ROAMING;
                	else
                		httpCode = Constants.ERROR_NO_INTERNET;
            }
            
            logger.log(Level.INFO,"OffersActivity.DownloadFavoritesThread", "run", "httpCode="+httpCode);
            
            // actualizar interfaz
            runOnUiThread(new Runnable() {
                // Success hands over to ParseFavoritesThread, which dismisses the dialog. Every
                // failure dismisses it here.
                public void run() {
                	// si todo salio OK, comienza el parsing en backgound
            		if ((httpCode == 200) || (httpCode == 201)) {
            			try{
                    		parseFavoritesThread = 	
                    				new ParseFavoritesThread(actionEx);
                    		parseFavoritesThread.start();
            			}catch(Exception e){	
            			}
            		}
            		else if ((httpCode != Constants.ERROR_NO_INTERNET) && (httpCode != Constants.ERROR_ROAMING)) {
            			// Only failures other than roaming and no-internet are reported to the
            			// analytics agent.
            			if (myProgressDialog != null){
                   	     	myProgressDialog.dismiss();
                   	     	myProgressDialog = null;
                        }
            			showErrorMessageDialog(context, getErrorMessage(httpCode));
            			FlurryAgent.onError(Integer.toString(httpCode),
								getErrorMessage(httpCode),
								"OffersActivity::DownloadFavoritesThread");
            		}
            		else{
            			if (myProgressDialog != null){
                   	     	myProgressDialog.dismiss();
                   	     	myProgressDialog = null;
                        }
            			showErrorMessageDialog(context, getErrorMessage(httpCode));
            		}
                }
            });
        }
    }
	
    
    // Parsing Categories
    private class ParseCategoriesThread extends Thread {
    	/**
    	 * Filled off the UI thread. The shared categories list is changed only inside the
    	 * UI-thread block below.
    	 */
    	private ArrayList<Category> categoriesReq = new ArrayList<Category>();
    	ActionExecute actionEx;
    	
    	ParseCategoriesThread(ActionExecute actEx){
    		actionEx = actEx;
    	}
    	
        public void run() {
        	logger.log(Level.INFO,"OffersActivity.ParseCategoriesThread", "run", "run");
        	// Parses the response that actionEx kept from the download into the temporary list.
        	actionEx.parseCategories(categoriesReq);

            runOnUiThread(new Runnable() {
                // Appends the results, rebuilds all drawer rows through setStandardGroups and
                // hands them to the adapter. The list is then cached in the globals so later
                // instances skip the download.
                public void run() {
                	// termino con el parsing
                	// copio el arreglo temporal en el que se usa en la activity
                	for(int i = 0; i < categoriesReq.size(); i++)
                		categories.add(categoriesReq.get(i));
                	
                	catListItems = setStandardGroups();
                	catListAdapter.setCatListItems(catListItems);
               	 	catListAdapter.notifyDataSetChanged();
               	 	
               	 	AppGlobals globals = (AppGlobals) getApplicationContext();
            		globals.setCategories(categories);
                }
            });
        }
    }
    
    
    
    // Parsing Offers
    private class ParseOffersThread extends Thread {
    	/**
    	 * Holds one page of parsed offers until the UI thread appends them.
    	 */
    	private ArrayList<Product> offersReq = new ArrayList<Product>();
    	ActionExecute actionEx;
    	
    	ParseOffersThread(ActionExecute actEx){
    		actionEx = actEx;    		
    	}
    	
        public void run() {
        	logger.log(Level.INFO,"OffersActivity.ParseOffersThread", "run", "run");
        	// numberOfPages is updated here before the UI block runs, and onScrollStateChanged
        	// compares currentPage against it.
        	numberOfPages = actionEx.parseOffers(offersReq);

            runOnUiThread(new Runnable() {
                // The dialog shown for page 1 is closed here on success.
                public void run() {
                	// termino con el parsing
                	// dismiss
                	if (myProgressDialog != null){
                		myProgressDialog.dismiss();
                		myProgressDialog = null;                		
                	}
                	// later pages showed the loading footer instead
                	offersList.removeFooterView(offersListFooterView);
                	
                	// copio el arreglo temporal en el que se usa en la activity
                	for(int i = 0; i < offersReq.size(); i++)
                		offers.add(offersReq.get(i));                	
               	 	
                	// Appending keeps earlier pages: page 1 with 20 rows plus page 2 with 20 gives
                	// 40. setOffers rebinds the adapter to the current offers object, which
                	// resetOffers may have replaced.
                	offersListAdapter.setOffers(offers);
                	offersListAdapter.notifyDataSetChanged();
                	offersList.requestLayout();
                	
                	// The globals hold the very list the adapter shows, so its order matches the
                	// positions sent to the detail screen.
                	AppGlobals globals = (AppGlobals) getApplicationContext();
                	globals.setOffersList(offers);
                	
                	checkNoOffers(getResources().getString(R.string.no_offers));                	
                }
            });
        }
    }
    
    // Parsing Favorites
    private class ParseFavoritesThread extends Thread {
    	/**
    	 * Holds the parsed favorites until the UI thread appends them.
    	 */
    	private ArrayList<Product> offersReq = new ArrayList<Product>();
    	ActionExecute actionEx;
    	
    	ParseFavoritesThread(ActionExecute actEx){
    		actionEx = actEx;    		
    	}
    	
        public void run() {
        	logger.log(Level.INFO,"OffersActivity.ParseFavoritesThread", "run", "run");
        	// Unlike offers, the page count is left unchanged, because favorites are not paged.
        	actionEx.parseFavorites(offersReq);

            runOnUiThread(new Runnable() {
                // Same hand-off as offers but with no footer to remove. An empty result shows the
                // no-favorites text.
                public void run() {
                	// termino con el parsing
                	// dismiss
                	if (myProgressDialog != null){
                		myProgressDialog.dismiss();
                		myProgressDialog = null;                		
                	}
                	
                	// copio el arreglo temporal en el que se usa en la activity
                	for(int i = 0; i < offersReq.size(); i++)
                		offers.add(offersReq.get(i));                	
               	 	
                	// Favorites are appended to offers, which the category click has just reset,
                	// so the list holds only favorites.
                	offersListAdapter.setOffers(offers);
                	offersListAdapter.notifyDataSetChanged();
                	offersList.requestLayout();
                	
                	AppGlobals globals = (AppGlobals) getApplicationContext();
                	globals.setOffersList(offers);
                	
                	checkNoOffers(getResources().getString(R.string.no_favorites));                	
                }
            });
        }
    }
}
