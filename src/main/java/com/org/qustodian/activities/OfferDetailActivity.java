/*
 * Shows one offer in detail: onCreate takes the product at the given position from the list or map
 * offers held by the application, records that it was opened, and fills the texts, buttons,
 * optional map and terms from it. The product image is loaded by an AsyncTask that shows a white
 * placeholder at once and only swaps in the image if the view still points to that same task.
 * Share, buy, favorite and benefits clicks all read the shared product and user fields; buy, share
 * and favorite also log a transaction. Favoriting runs a network call on a separate thread and
 * posts the result back to the UI thread.
 */
package com.org.qustodian.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.org.qustodian.classes.Constants;
import com.org.qustodian.classes.ActionExecute;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.downloadmanager.DownloadImage;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Product;
import com.org.qustodian.model.beans.User;
import com.org.qustodian.model.transactions.Transaction;
import com.org.qustodian.model.transactions.TransactionManager;
import com.org.qustodian.model.utils.Utils;
import com.org.qustodian.model.utils.UtilsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.logging.Level;

public class OfferDetailActivity extends FragmentActivity {

	private static LogManager logger = LogManager.getInstance();
	/**
	 * Index into the chosen offers list; stays 0 when the intent carries no extras.
	 */
	int position = 0;
	private Button btBuy;
	private ToggleButton btFavorite;
	private ImageButton btShare;
	private ImageButton btBenefits;
	private TextView tvTitle, tvDescription, tvPrice, tvDiscount, tvTermsDescription;
	private ImageView ivProduct;
	private User user;
	private ConnectivityManager conManag;
	/**
	 * Holds the most recently started favorite thread; each click replaces it with a new one.
	 */
	private FavoriteThread favoriteThread;
	private GoogleMap mMap;

	String sFrom = null;

	/**
	 * Replaced in onCreate, then read by every listener, the image task and the favorite thread.
	 */
	Product product = new Product();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.log(Level.INFO, "OfferDetailActivity", "onCreate", "onCreate");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offer_detail);

		// Read the values from extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			logger.log(Level.INFO, "OfferDetailActivity", "onCreate", "productId from extras");
			// getInt returns 0 when the key is absent.
			position = extras.getInt("position");
			sFrom = extras.getString("from");
		}

		ActionExecute actionExecute = new ActionExecute(this);
		user = actionExecute.GetUserFromDB();

		ArrayList<Product> offers;

		AppGlobals myApp = (AppGlobals) getApplicationContext();
		// The value "list" selects the list offers; any other value selects the map offers.
		if (sFrom.equalsIgnoreCase("list"))
			offers = myApp.getOffersList();
		else
			offers = myApp.getOffersMap();

		// An index past the end yields an empty Product rather than an IndexOutOfBoundsException.
		if (offers != null && offers.size() > position)
			product = offers.get(position);
		else
			product = new Product();

		// Stops before any view work when there is no stored user or the list entry is null; the
		// return keeps the rest of onCreate from running.
		if (product == null || user == null) {
			finish();
			return;
		}

		TransactionManager tManager = TransactionManager.getInstance(this);
		// The user id must parse as an int; Integer.parseInt throws NumberFormatException
		// otherwise.
		Transaction t = tManager.newProductOpenedTransaction(product.getProductId(),
				Integer.parseInt(user.getId()));
		tManager.addTransaction(t);

		tvTitle = (TextView) findViewById(R.id.title_text_view);
		tvDescription = (TextView) findViewById(R.id.description_text_view);
		ivProduct = (ImageView) findViewById(R.id.image_view);
		tvTermsDescription = (TextView) findViewById(R.id.terms_description_tv);
		tvPrice = (TextView) findViewById(R.id.price_tv);
		tvDiscount = (TextView) findViewById(R.id.discount_tv);
		btBenefits = (ImageButton) findViewById(R.id.money_tv);
		btBenefits.setOnClickListener(BenefitsClickListener);
		btShare = (ImageButton) findViewById(R.id.share_button);
		btShare.setOnClickListener(ShareClickListener);
		btFavorite = (ToggleButton) findViewById(R.id.favorite_button);
		btFavorite.setOnClickListener(FavoriteClickListener);
		// The toggle starts from the product's flag; a successful favorite call writes the toggle
		// state back to the product.
		btFavorite.setChecked(product.isFavorited());
		btBuy = (Button) findViewById(R.id.btn_buy);
		btBuy.setOnClickListener(BuyClickListener);

		btBuy.setText(getStringTitleForBuyProduct());

		ProgressBar pb = (ProgressBar) findViewById(R.id.loadingBar);
		// The constructor runs here on the UI thread, so the placeholder and progress bar appear
		// before the download starts.
		new DownloadImageTask(product, ivProduct, pb).execute(this);

		tvDescription.setText(product.getDescription());
		tvTitle.setText(product.getProductTitle());

		boolean bPrice = false, bDiscount = false, bBenefits = false;

		String currency = Utils.getCurrency(user, getApplicationContext());

		if (product.getPrice() >= 0.0 && product.getPrice() != Double.NaN) {

			// country 1 shows the currency after the amount
			if (user.getCountry() == 1) {
				// "%.0f" rounds to whole units, e.g. a price of 19.99 with currency "X" shows
				// "20X" for country 1 and "X20" otherwise.
				tvPrice.setText(String.format("%.0f", product.getPrice()) + currency);
			} else {
				tvPrice.setText(currency + String.format("%.0f", product.getPrice()));

			}
			bPrice = true;
		}

		if (product.getDiscount() > 0.0 && product.getDiscount() != Double.NaN) {
			// For example, a discount of 15.4 is shown as "- 15%".
			tvDiscount.setText("- " + String.format("%.0f", product.getDiscount()) + "%");
			bDiscount = true;
		}

		// The literal string "null" counts as missing, the same as null or empty; without benefits
		// the button is blanked and disabled.
		if (product.getBenefitsInfo() != null && !"".equals(product.getBenefitsInfo())
				&& !"null".equals(product.getBenefitsInfo()))
			bBenefits = true;
		else {
			btBenefits.setImageBitmap(null);
			btBenefits.setEnabled(false);
		}

		// The whole discount area is hidden only when price, discount and benefits are all absent.
		if (!bPrice && !bDiscount && !bBenefits) {
			LinearLayout discountArea = (LinearLayout) findViewById(R.id.discount_space);
			discountArea.setVisibility(View.GONE);
		}

		// A zero latitude or longitude is treated as no location, so a point exactly on the
		// equator or prime meridian also hides the map.
		if ((product.getLatitude() != 0.0) && (product.getLongitude() != 0.0)) {

			LatLng offerPos = new LatLng(product.getLatitude(), product.getLongitude());

			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
					.getMap();
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setCompassEnabled(false);

			// Camera is set to zoom 15 with bearing 90 before the single orange marker is added.
			centerMapOnLocation(offerPos);
			mMap.addMarker(new MarkerOptions().position(offerPos)
					.title(product.getProductTitle())
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));

			// A tap opens MapActivity with this one offer's title and coordinates.
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					Intent intent = new Intent(OfferDetailActivity.this, MapActivity.class);
					intent.putExtra("singleOffer", true);
					intent.putExtra("productTitle", product.getProductTitle());
					intent.putExtra("latitude", product.getLatitude());
					intent.putExtra("longitude", product.getLongitude());
					startActivity(intent);
				}
			});
		} else {
			TextView tvMap = (TextView) findViewById(R.id.map_title_tv);
			tvMap.setVisibility(View.GONE);
			// Without a location, the map title, the fragment's view and the margin above it are
			// all hidden.
			Fragment mFragment = getSupportFragmentManager().findFragmentById(R.id.map);
			mFragment.getView().setVisibility(View.GONE);
			ImageView margin = (ImageView) findViewById(R.id.margin1);
			margin.setVisibility(View.GONE);
		}

		String sTC = product.getExtraInfo();

		// Same empty rule as the benefits: null, empty or the literal "null" hides the terms block
		// and its margin.
		if (sTC == null || sTC.length() == 0 || sTC.equals("null")) {
			tvTermsDescription.setVisibility(View.GONE);

			TextView tvTermsTitle = (TextView) findViewById(R.id.terms_title_tv);
			TextView margin = (TextView) findViewById(R.id.margin2);

			tvTermsTitle.setVisibility(View.GONE);
			margin.setVisibility(View.GONE);

		} else {
			tvTermsDescription.setText(sTC);
		}

		// FavoriteThread reads this; favorite clicks can only arrive after onCreate has finished,
		// so it is set by then.
		conManag = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with onEndSession in onStop, so each visible period is one analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	protected void onResume() {

		super.onResume();

		FlurryAgent.logEvent("OfferDetailActivityResume");

	}

	@Override
	protected void onStop() {
		super.onStop();
		logger.log(Level.INFO, "OfferDetailActivity", "onStop", "onStop");

		FlurryAgent.onEndSession(this);

	}

	void centerMapOnLocation(LatLng position) {
		// mMap is only assigned when the product has a location; otherwise this call does nothing.
		if (mMap != null) {
			CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(15.0F)
					.bearing(90.0F).build();
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
	
	// Async Task
	class DownloadImageTask extends AsyncTask<OfferDetailActivity, Integer, Drawable> {

		private DownloadImage downImage;
		private MultimediaResource image;
		private OfferDetailActivity offDetailAct;
		/**
		 * Weak references keep a pending download from holding the views after the activity is
		 * gone.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private final WeakReference<ProgressBar> pbViewReference;

		private Product product;

		public DownloadImageTask(Product product, ImageView imageView, ProgressBar progressBar) {

			// The placeholder stores a link back to this task, which onPostExecute uses to confirm
			// the view still belongs to it.
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(this);
			imageView.setImageDrawable(downloadedDrawable);

			this.imageViewReference = new WeakReference<ImageView>(imageView);
			this.pbViewReference = new WeakReference<ProgressBar>(progressBar);

			progressBar.setVisibility(View.VISIBLE);

			this.product = product;

		}

		/**
		 * Runs off the UI thread; the activity is passed in as the first argument to serve as the
		 * download context.
		 */
		protected Drawable doInBackground(OfferDetailActivity... arg) {

			offDetailAct = arg[0];

			image = new MultimediaResource();
			// For example, a product id of 42 gives the name "42_list".
			image.setName(product.getProductId() + "_" + "list");
			image.setUrl(product.getListImageUrl());
			image.setType(0);

			Drawable drawable = downloadImage(offDetailAct, downImage, image);

			return drawable;

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the UI thread; a null drawable leaves the white placeholder and the progress bar
		 * showing.
		 */
		protected void onPostExecute(Drawable drawable) {

			if (drawable != null) {

				ImageView imageView = imageViewReference.get();
				DownloadImageTask bitmapDownloaderTask = OfferDetailActivity.getBitmapDownloaderTask(imageView);

				// Only the task whose placeholder is still in the view may set the image.
				if (this == bitmapDownloaderTask) {

					// Caches the drawable on the shared product before the scaled bitmap is shown.
					product.setImageDrawable(drawable);

					Display display = getWindowManager().getDefaultDisplay();
					// Scaled to the display's width and height before display.
					Bitmap bm = UtilsView.resizeImage(Utils.drawableToBitmap(drawable), display.getWidth(),
							display.getHeight());

					imageView.setImageBitmap(bm);

					pbViewReference.get().setVisibility(View.GONE);
				}
			}

		}

	}

	/**
	 * Returns the task only while the view still shows a DownloadedDrawable; after the real image
	 * is set, or for a null view, it returns null.
	 */
	private static DownloadImageTask getBitmapDownloaderTask(ImageView imageView) {

		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof OfferDetailActivity.DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	class DownloadedDrawable extends ColorDrawable {

		private final WeakReference<DownloadImageTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(DownloadImageTask bitmapDownloaderTask) {

			// A plain white fill serves as the placeholder while loading.
			super(Color.WHITE);
			this.bitmapDownloaderTaskReference = new WeakReference<DownloadImageTask>(
					bitmapDownloaderTask);
		}

		public DownloadImageTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	// Download
	Drawable downloadImage(Context context, DownloadImage downImage, MultimediaResource image) {

		// Makes up to three download attempts and returns the first non-null drawable, or null.
		Drawable drawable = null;
		
		// A null resource or null URL returns null without any attempt.
		if ((image != null) && (image.getUrl() != null)) {

			LogManager logger = LogManager.getInstance();

			logger.log(Level.INFO, "DownloadImageTask", "doInBackground", "name: " + image.getName());
			logger.log(Level.INFO, "DownloadImageTask", "doInBackground", "url: " + image.getUrl());

			if (!image.getUrl().equals("")) {

				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// The display width is passed to the DownloadImage instance, which is created once
				// and reused for every attempt.
				downImage = new DownloadImage(context, image, display.getWidth());

				// For example, if the first two calls return null and the third succeeds, the loop
				// exits with that drawable; if all three fail, null is returned.
				int num_reintents = 3;

				while ((drawable == null) && (num_reintents > 0)) {

					logger.log(Level.INFO, "downloadImage", "run", "reintents " + num_reintents);

					drawable = downImage.download();
					num_reintents--;

				}

			}
		}

		return drawable;
	}

	// Share button clicked
	View.OnClickListener ShareClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			shareProduct();

		}
	};

	// Share the product title and link
	private void shareProduct() {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		// The shared text is the title, a space, then the link.
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, product.getProductTitle() + " "
				+ product.getLink());
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_title)));

		// Recorded right after the chooser opens, whether or not the user completes the share.
		TransactionManager tManager = TransactionManager.getInstance(this);
		Transaction t = tManager.newShareProductTransaction(product.getProductId(),
				Integer.parseInt(user.getId()));
		tManager.addTransaction(t);

		FlurryAgent.logEvent("ShareProduct");
	}

	// Buy button clicked
	View.OnClickListener BuyClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// The click-out is recorded before the link is opened, so it is logged even when
			// opening fails.
			TransactionManager tManager = TransactionManager.getInstance(OfferDetailActivity.this);
			Transaction t = tManager.newProductClickOutTransaction(product.getProductId(), Integer.parseInt(user
					.getId()), product.getLink());
			tManager.addTransaction(t);

			// Any exception from parsing or launching, such as no app to handle the URI, is only
			// logged.
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getLink()));
				startActivity(browserIntent);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "OfferDetailActivity", "onClick", "Link: exception: " + e.getMessage());
			}

		}
	};

	// Buy button title
	String getStringTitleForBuyProduct() {
		// An empty title is returned when the product or its type is missing.
		if (product == null)
			return "";

		String sType = product.getProductType();

		if (sType == null)
			return "";

		String sbtnTitle = null;

		// Matching ignores case; any unknown type gets the same "buy now" title as a deal.
		if (sType.equalsIgnoreCase("Products::Deal"))
			sbtnTitle = getResources().getString(R.string.buy_now);
		else if (sType.equalsIgnoreCase("Products::Coupon"))
			sbtnTitle = getResources().getString(R.string.redeem_now);
		else if (sType.equalsIgnoreCase("Products::Reservation"))
			sbtnTitle = getResources().getString(R.string.book_now);
		else if (sType.equalsIgnoreCase("Products::Product"))
			sbtnTitle = getResources().getString(R.string.more_info);
		else
			sbtnTitle = getResources().getString(R.string.buy_now);

		return sbtnTitle;

	}

	// Favourite button clicked
	View.OnClickListener FavoriteClickListener = new View.OnClickListener() {
		public void onClick(View view) {

			TransactionManager tManager = TransactionManager.getInstance(OfferDetailActivity.this);
			// This factory takes the user id first and the product id second, the reverse of the
			// other transaction calls here.
			Transaction t = tManager.newProductFavoritedTransaction(Integer.parseInt(user.getId()),
					product.getProductId());
			tManager.addTransaction(t);

			FlurryAgent.logEvent("FavouriteProduct");

			// The network call runs on a new thread so the click handler returns at once.
			favoriteThread = new FavoriteThread(OfferDetailActivity.this);
			favoriteThread.start();
		}
	};

	// Benefits button clicked
	View.OnClickListener BenefitsClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Repeats the onCreate check; with no benefits the button is already disabled.
			if (product.getBenefitsInfo() != null && !"".equals(product.getBenefitsInfo())
					&& !"null".equals(product.getBenefitsInfo())) {
				AlertDialog alert = new AlertDialog.Builder(v.getRootView().getContext()).create();

				alert.setTitle(getResources().getString(R.string.benefits_title));
				alert.setMessage(product.getBenefitsInfo());
				alert.setButton(AlertDialog.BUTTON_NEUTRAL,
						getResources().getString(R.string.alert_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				alert.show();

			}
		}
	};

	// Favoriting Thread
	public class FavoriteThread extends Thread {
		ActionExecute actionEx;
		/**
		 * Starts at 500 so that a thrown exception leaves a value that falls into the generic
		 * error branch.
		 */
		int httpCode = 500;
		Context context;

		FavoriteThread(Context c) {

			this.context = c;
		}

		public void run() {
			logger.log(Level.INFO, "OfferDetailActivity.FavoriteThread", "run", "run");

			// No active network means the request is skipped and a local error code is set
			// instead.
			if (conManag.getActiveNetworkInfo() != null) {
				try {
					actionEx = new ActionExecute(this.context);
					// Any exception is caught and logged, leaving httpCode at 500.
					httpCode = actionEx.favoriteProduct(product.getProductId());
				} catch (Exception e1) {
					Log.i("Qustodian",
							"OfferDetailActivity.FavoriteThread.run(): SessionExpiredException ");
				}
			} else {
				// 7: roaming, 8: no connection
				if (conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
						&& conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming()
						&& !conManag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {
					// Reported as roaming only when mobile data is roaming and also unavailable;
					// every other offline case is reported as no internet.
					this.httpCode = Constants.ERROR_ROAMING;
				} else
					this.httpCode = Constants.ERROR_NO_INTERNET;
			}

			logger.log(Level.INFO, "OfferDetailActivity.FavoriteThread", "run", "httpCode=" + httpCode);

			// Toasts, dialogs and view reads must run on the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// On 200 or 201, the toggle's current state is stored on the shared product,
					// so reopening the detail from the same list shows it.
					if (httpCode == 200 || httpCode == 201) {
						// the list's product keeps the state, so a reopened detail shows it
						product.setFavorited(btFavorite.isChecked());
						Toast.makeText(OfferDetailActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
					} else if (httpCode == Constants.ERROR_NO_INTERNET
							|| httpCode == Constants.ERROR_ROAMING) {
						// Connectivity errors are shown to the user but not reported to analytics.
						showErrorMessageDialog(context, getErrorMessage(httpCode));
					} else {
						showErrorMessageDialog(context, getErrorMessage(httpCode));
						// Any other code is both shown and reported, with the code as the error
						// id.
						FlurryAgent.onError(Integer.toString(httpCode), getErrorMessage(httpCode),
								"OfferDetailActivity::FavoriteThread");
					}
				}
			});
		}
	}

	private String getErrorMessage(int status) {

		String sMessage = null;

		// Only the two connectivity constants have their own text; every other status, including
		// server codes, gets the default message.
		switch (status) {

		case Constants.ERROR_NO_INTERNET:
			sMessage = getResources().getString(R.string.error_no_internet);
			break;

		case Constants.ERROR_ROAMING:
			sMessage = getResources().getString(R.string.error_roaming);
			break;

		default:
			sMessage = getResources().getString(R.string.error_default);
			break;

		}

		return sMessage;

	}

	public void showErrorMessageDialog(Context context, String sMessage) {
		// Failures while showing the dialog, such as when the activity's window is already gone,
		// are swallowed.
		try {
			new AlertDialog.Builder(context)
					.setTitle(getResources().getString(R.string.error_title))
					.setMessage(sMessage)
					.setNeutralButton(getResources().getString(R.string.error_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
		} catch (Exception e) {
			// ignore
		}
	}

}
