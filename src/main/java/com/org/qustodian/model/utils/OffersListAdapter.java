/*
 * Supplies list rows for a set of products, each showing a title, a whole-number price with
 * currency, a discount percentage and an image. When a product has no cached drawable, getView
 * starts a DownloadImageTask. The task marks the ImageView with a transparent DownloadedDrawable
 * that points back to it, then fetches the image in the background through downloadImage. On
 * completion it installs the image only if the view still carries that same task's marker, and
 * caches it on the product so later binds skip the download.
 */
package com.org.qustodian.model.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.org.qustodian.activities.R;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.downloadmanager.DownloadImage;
import com.org.qustodian.model.beans.MultimediaResource;
import com.org.qustodian.model.beans.Product;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.logging.Level;

/*Class to implement a customized listview for offers*/
public class OffersListAdapter extends BaseAdapter{

	private Context context;
	private ArrayList<Product> products;
	private String currency;

	public OffersListAdapter(Context context, ArrayList<Product> products, String currency) {
		this.context = context;
		this.products = products;
		this.currency = currency;
	}

	public int getCount() {
		// A null product list counts as empty, so no rows appear until setOffers supplies one.
		return products != null ? products.size() : 0;
	}

	public Object getItem(int position) {
		return products != null ? products.get(position) : null;
	}

	public long getItemId(int position) {
		return products != null ? products.get(position).getProductId() : 0;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {

		Product product = (Product) this.getItem(position);
		
		// Recycled rows are reused as they are, and every field below is rewritten so no value
		// from a previous product remains.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.offer_list_item, null);
		}

		TextView tvTitle = (TextView) convertView.findViewById(R.id.prod_title);
		tvTitle.setText(product.getProductTitle());
		
		ImageView iv=(ImageView)convertView.findViewById(R.id.p_img);
		if(product.getImageDrawable()==null){
			ProgressBar pb=(ProgressBar)convertView.findViewById(R.id.loadingBar);
			// Each bind of an uncached product starts a new task. Rebinding a recycled row
			// replaces the view's marker, so the older task for that view fails the identity check
			// in onPostExecute and drops its result.
			DownloadImageTask task=new DownloadImageTask(product,iv,pb);
			task.execute(this);
		}
		else {
			iv.setImageDrawable(product.getImageDrawable());
			((ProgressBar) convertView.findViewById(R.id.loadingBar)).setVisibility(View.GONE);
		}

		TextView tvPrice = (TextView) convertView.findViewById(R.id.price_tv);
		// Prices are rounded to no decimals: with the euro string, 19.99 shows as "20" followed by
		// the currency; any other currency is placed in front.
		if (product.getPrice()>=0 && product.getPrice()!=Double.NaN){
			if (currency.equalsIgnoreCase(context.getResources().getString(R.string.currency_euro))){
				tvPrice.setText(String.format("%.0f", product.getPrice())+currency);
			}
			else
				tvPrice.setText(currency+String.format("%.0f", product.getPrice()));
		}
		else
			tvPrice.setText("");
		
		
		TextView tvDisc = (TextView) convertView.findViewById(R.id.discount_tv);
		// Only a positive discount is shown, e.g. 15.4 becomes "- 15%"; zero or a negative value
		// leaves the field blank.
		if (product.getDiscount()>0 && product.getDiscount()!=Double.NaN)
			tvDisc.setText("- "+String.format("%.0f", product.getDiscount())+"%");
		else
			tvDisc.setText("");
		
		return convertView;
	}

	/**
	 * Only the list reference is replaced; no notifyDataSetChanged is issued here, so the caller
	 * has to trigger the redraw.
	 */
	public void setOffers(ArrayList<Product> offers){
		this.products=offers;
	}
	
	public Context getContext(){
		return context;
	}
	
	/*Task to download an image from the Internet*/
	class DownloadImageTask extends AsyncTask<OffersListAdapter, Integer, Drawable> {
		/**
		 * Weak references let the row views be collected if the list goes away while a download is
		 * still running.
		 */
		private final WeakReference<ProgressBar> pbViewReference;
		private final WeakReference<ImageView> imageViewReference;
		private Product product;
		private DownloadImage downImage;
		private MultimediaResource image;
		private OffersListAdapter offListAdapter;
		
		public DownloadImageTask(Product product, ImageView imageView, ProgressBar progressBar) {
			// The marker is set in the constructor, on the UI thread, so the view is claimed
			// before the background work starts.
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(this);
			imageView.setImageDrawable(downloadedDrawable);
			imageViewReference = new WeakReference<ImageView>(imageView);
			pbViewReference = new WeakReference<ProgressBar>(progressBar);
			progressBar.setVisibility(View.VISIBLE);
			this.product=product;
		}

		@Override
		protected Drawable doInBackground(OffersListAdapter... arg) {
			// The adapter is passed in through execute(this) and supplies the Context for the
			// download.
			offListAdapter=arg[0];
			image=new MultimediaResource();
			// The name joins the product id with "list", e.g. product 42 gives "42_list"; type 0
			// is used for images.
			image.setName(product.getProductId()+"_"+"list");
			image.setUrl(product.getListImageUrl());
			image.setType(0);
			return downloadImage(offListAdapter.getContext(), downImage, image);
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Drawable drawable) {

			// A null result, after every retry failed, leaves the marker and the visible progress
			// bar as they are.
			if (drawable != null){
				ImageView imageView = imageViewReference.get();
				// If the view was collected or now holds another task's marker, this lookup
				// returns something other than this task, and the result is discarded.
				DownloadImageTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				// Change bitmap only if this process is still associated with it
				if (this == bitmapDownloaderTask) {
					imageView.setImageDrawable(drawable);
					product.setImageDrawable(drawable);
					pbViewReference.get().setVisibility(View.GONE);
				}
			}

		}
	}

	class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<DownloadImageTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(DownloadImageTask bitmapDownloaderTask) {
			super(Color.TRANSPARENT);
			bitmapDownloaderTaskReference =new WeakReference<DownloadImageTask>(bitmapDownloaderTask);
		}

		public DownloadImageTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	/**
	 * Returns the task that last claimed this view. Returns null for a null view, for a view
	 * holding a real image, or when the task has been collected.
	 */
	private static DownloadImageTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	Drawable downloadImage(Context context, DownloadImage downImage, MultimediaResource image){
		Drawable drawable=null;
		int num_reintents=3;
		LogManager logger=LogManager.getInstance();
		logger.log(Level.INFO, "DownloadImageTask", "doInBackground", "name: "+image.getName());
		logger.log(Level.INFO, "DownloadImageTask", "doInBackground", "url: "+image.getUrl());
		// An empty URL skips the download, and the method returns null.
		if (!image.getUrl().equals("")){
			//				Get the size of the device screen in order to download one third of the screen size
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// The requested size is a third of the display width, e.g. a 1080 px wide display
			// gives 360.
			downImage=new DownloadImage(context, image, display.getWidth()/3);
			// Makes up to three attempts and stops early once download returns a non-null
			// drawable.
			while(drawable==null && num_reintents>0){
				logger.log(Level.INFO, "downloadImage", "run", "reintents "+num_reintents);
				drawable=downImage.download();			
				num_reintents--;
			}			
		}
		return drawable;
	}

}
