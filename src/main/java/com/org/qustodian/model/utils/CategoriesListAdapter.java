/*
 * Feeds a list view with category rows, each showing an item's name and a thumbnail that is
 * fetched in the background while the item has no cached bitmap. getView fills a row and, when no
 * bitmap is cached, starts a DownloadImageTask. That task first puts a transparent drawable into
 * the image view that points back to the task. When the download ends, the task checks that the
 * view still holds its own drawable before showing the image and caching it on the item, so rows
 * recycled for another item meanwhile are left alone. Each download is tried up to three times.
 */
package com.org.qustodian.model.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.org.qustodian.activities.R;
import com.org.qustodian.classes.LogManager;
import com.org.qustodian.downloadmanager.DownloadImage;
import com.org.qustodian.model.beans.MultimediaResource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

public class CategoriesListAdapter extends BaseAdapter {

	Context context;
	/**
	 * May be null or replaced through setCatListItems. getCount falls back to 0 and getItem to
	 * null when it is null.
	 */
	private ArrayList<ExpandListItem> catListItems;

	public CategoriesListAdapter(Context context,ArrayList<ExpandListItem> listItems) {
		this.context = context;
		this.catListItems = listItems;
	}

	@Override
	public int getCount() {
		return catListItems != null ? catListItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return catListItems != null ? catListItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		long iId = 0;
		if(catListItems !=null){
    		// Each item's tag must hold a decimal long, or Long.parseLong throws
    		// NumberFormatException.
    		iId = Long.parseLong(catListItems.get(position).getTag());
			}
		return iId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ExpandListItem catListItem = (ExpandListItem) getItem(position);

		// A recycled row is reused as it is. Only a new row is inflated.
		if ( convertView == null ) {
		LayoutInflater mInflater = (LayoutInflater)
			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = mInflater.inflate(R.layout.category_list_item, null);
		}

		// get name and set value
		TextView txtName = (TextView) convertView.findViewById(R.id.cat_title);
		txtName.setText(catListItem.getName());

		// get the image view
		ImageView imgPreview = (ImageView) convertView.findViewById(R.id.cat_img);
		// Without a cached bitmap, a new task is started each time this row is bound. The adapter
		// is passed in so the task can reach its Context.
		if(catListItem.getImageBitmap() == null){
			ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.loadingBar);
			DownloadImageTask downImgTask = new DownloadImageTask(catListItem,imgPreview,pb);
			downImgTask.execute(this);
		}else{
			imgPreview.setImageBitmap(catListItem.getImageBitmap());
			((ProgressBar) convertView.findViewById(R.id.loadingBar)).setVisibility(View.GONE);
		}
		return convertView;
	}

   public Context getContext() {
       return context;
   }
   public void setCatListItems(ArrayList<ExpandListItem> catList) {
       this.catListItems = catList;
   }

   class DownloadImageTask extends AsyncTask<CategoriesListAdapter, Integer, Drawable> {

	   private CategoriesListAdapter catListAdapter;
	   private final WeakReference<ImageView> imageViewReference;
	   private final WeakReference<ProgressBar> pbViewReference;
	   private MultimediaResource image;
	   private DownloadImage downImage;
	   private ExpandListItem  catListItem;

	   public DownloadImageTask(ExpandListItem catListItem, ImageView imageView, ProgressBar pb) {
		  // Installing this drawable first marks the view as owned by this task. A later task
		  // bound to the same recycled view replaces it and wins the check in onPostExecute.
		  final DownloadedDrawable downloadedDrawable = new DownloadedDrawable(this);
		  imageView.setImageDrawable(downloadedDrawable);
		  // Weak references let the view and progress bar be collected if the row goes away before
		  // the download ends.
		  imageViewReference = new WeakReference<ImageView>(imageView);
	      pbViewReference = new WeakReference<ProgressBar>(pb);
	      pb.setVisibility(View.VISIBLE);
	      this.catListItem = catListItem;
	   }

	   @Override
       protected Drawable doInBackground(CategoriesListAdapter... arg) {
		   Drawable downloadedDrawable = null;

		   catListAdapter = arg[0];

		   Vector<MultimediaResource> multResourcesV = new Vector<MultimediaResource>();
			image = new MultimediaResource();
			// The resource name is the item's tag plus "_list", so tag 42 gives "42_list".
			image.setName(new StringBuilder().append(catListItem.getTag()).append("_").append("list").toString());
			image.setUrl(catListItem.getThumbnailUrl());
			image.setType(0);
			multResourcesV.add(image);

		   downloadedDrawable = downloadImage(catListAdapter.getContext(), downImage, image);

	       return downloadedDrawable;

       }

       @Override
       protected void onProgressUpdate(Integer... progress) {
       }

       @Override
       protected void onPostExecute(Drawable result) {
    	   // A null result leaves the view's current drawable and the progress bar as they were.
    	   if (result != null) {
   		  ImageView imageView = imageViewReference.get();
   		  DownloadImageTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
             // Change bitmap only if this process is still associated with it
             if (this == bitmapDownloaderTask) {
   	   	           imageView.setImageDrawable(result);
   	   	           // Caching the bitmap on the item lets getView show it directly next time
   	   	           // without starting a task.
   	   	           catListItem.setImageBitmap(Utils.drawableToBitmap(result));
   	               pbViewReference.get().setVisibility(ImageView.GONE);
   	            }
           }



    	   }

   }

   Drawable downloadImage(Context context, DownloadImage downImage, MultimediaResource image) {

		Drawable downloadedDrawable = null;
		LogManager logger = LogManager.getInstance();
		logger.log(Level.INFO, "DownloadImageTask", "doInBackground",new StringBuilder().append("name: ").append(image.getName()).toString());
		logger.log(Level.INFO, "DownloadImageTask", "doInBackground",new StringBuilder().append("url: ").append(image.getUrl()).toString());
		// An empty URL skips the download and yields null. The URL must not be null, because
		// equals is called on it.
		if(image.getUrl().equals("")==false){
			downImage= new DownloadImage(context, image, 50);
			int num_reintents = 3;
			// The loop stops at the first non-null drawable. Two failures followed by a success
			// use all three tries, and three failures return null.
			while(downloadedDrawable==null && num_reintents > 0){
				logger.log(Level.INFO, "downloadImage", "run", new StringBuilder().append("reintents ").append(num_reintents).toString());
				downloadedDrawable = downImage.download();
				num_reintents--;
			}
		}
		return downloadedDrawable;
	}


   /**
    * Returns null for a null view, for a view whose drawable is not a DownloadedDrawable, or for
    * one whose task has already been collected.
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

   /**
    * Transparent drawable whose only job is to carry a weak link to the task that currently owns
    * the image view.
    */
   class DownloadedDrawable extends ColorDrawable {
	    private final WeakReference<DownloadImageTask> bitmapDownloaderTaskReference;

	    public DownloadedDrawable(DownloadImageTask bitmapDownloaderTask) {
	      super(Color.TRANSPARENT);
	      bitmapDownloaderTaskReference =
	        new WeakReference<DownloadImageTask>(bitmapDownloaderTask);
	    }

	    public DownloadImageTask getBitmapDownloaderTask() {
	      return bitmapDownloaderTaskReference.get();
	    }
	}
}
