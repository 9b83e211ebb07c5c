package net.midario.khtoolbox.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The KHLimitedBitmapCache is a subclass of the {@link net.midario.khtoolbox.utility.KHBitmapCache}
 * cache that does away with the need to evict bitmaps at the same time as the change in data.
 * <p>
 * The bane of LRU and LMU caches is that when the data changes, you have to keep up with
 * the change and evict out of date items.  Keeping up with the timing of changes is cumbersome
 * but not impossible.  The {@code KHLimitedCache} is a cache almost like the LRU or LMU cache that
 * allows a more relaxed approach to keeping up with changes in the data.
 * <p>
 * The {@code KHLimitedBitmapCache} is a LRU oriented bitmap cache holding a defined number of bitmaps
 * in memory that is specially designed for picture sets that continually grow in size.  The user
 * of the cache need not evict outdated items as long as the number of items never grows too large.
 * The cache will only hold a particular number of bitmaps in memory.  The cache maps the bitmaps
 * by their image ID.
 * <p>
 * This cache is very similar to the {@link KHBitmapCache} subclass.  The only difference between
 * this cache and the {@code KHBitmapCache} is the internal eviction policy of the cache.
 * <pre><code>
 * 	public class MyGrowingAdapter extends ArrayAdapter&lt;Integer&gt; {
 *      private KHLimitedBitmapCache _cache;
 *			
 *	    public MyGrowingAdapter(Context context, int resourceId,
 *	            ArrayList&lt;Integer&gt; aList) {
 *	        super(context, resourceId, aList);
 *	        BaseAdapter adapter = this;
 *	        _cache = new KHLimitedBitmapCache((KHImageActivity)context, adapter, 60);
 *	    }
 *		
 * 		private class ViewHolder {
 * 			ImageView	_imageView;
 * 			TextView	_textView;
 * 		}
 * 		
 * 		&#64;Override
 * 		public View getView(int position, View convertView, ViewGroup parent) {
 * 			View rowView = convertView;
 * 			ViewHolder holder = null;
 * 
 * 			if (convertView == null) {
 * 				LayoutInflater inflater = _activity.getLayoutInflater();
 *			    rowView = inflater.inflate(R.layout.custom_row, parent, false);
 * 			    holder = new ViewHolder();
 *			    holder._imageView = (ImageView)rowView.findViewById(R.id.picture);
 * 			    holder._textView  = (TextView)rowView.findViewById(R.id.description);
 * 			    rowView.setTag(holder);
 * 			} else {
 * 			    holder = (ViewHolder)rowView.getTag();
 * 			}
 * 
 * 			int imageId = this.getItem(position).intValue();
 * 			int resourceId = getResourceIdForImageId(imageId);
 * 			String textToDisplay = getStringForImageId(imageId);
 * 			holder._imageView.setImageBitmap(_cache.getImage(Integer.toString(resourceId), resourceId));
 *		    holder._textView.setText((CharSequence) textToDisplay);
 *
 *		    return rowView;
 * 		}
 * 	}
 * </code></pre>
 * The above example shows the use of the KHBitmapCache within an Adapter.  Note that the only
 * time the adapter needs to interface with the bitmap cache is just before the assignment of the
 * bitmap to the ImageView within the Adapter view's holder.  The ImageView's imageBitmap is replaced
 * by the KHBitmapCache when and only when the getImage: method is called.
 * 
 * @see	net.midario.khtoolbox.utility.KHBitmapCache
 */

public class KHLimitedBitmapCache extends KHBitmapCache {
	private final int IMAGE_LIMIT;         /**< The number of bitmaps held in memory at once */
	private List<String> _urls;                 /**< A small collection of the in-use URLs  */
	public final static int DEFAULT_LIMIT = 20; /**< The number of bitmaps held in memory at once */
	/**
	 * A constructor for a cache that holds the {@code DEFAULT_LIMIT} number of bitmaps in memory
	 * 
	 * @param activity 	The UI Activity that is controlling the adapter where this cache will be used
	 * @param adapter 	The adapter that contains a view with the image connected to it
	 */
	public KHLimitedBitmapCache(Activity activity, BaseAdapter adapter) {
		this(activity, adapter, DEFAULT_LIMIT);
	}
	/**
	 * A constructor for the limited cache
	 * 
	 * @param activity 	The UI Activity that is controlling the adapter where this cache will be used
	 * @param adapter 	The adapter that contains a view with the image connected to it
	 * @param limit		The number of bitmaps held in memory at once
	 */
	public KHLimitedBitmapCache(Activity activity, BaseAdapter adapter, int limit) {
		this(activity, adapter, limit, 2);
	}
	/**
	 * A constructor for the limited cache
	 * 
	 * @param activity 	The UI Activity that is controlling the adapter where this cache will be used
	 * @param adapter 	The adapter that contains a view with the image connected to it
	 * @param limit		The number of bitmaps held in memory at once
	 */
	public KHLimitedBitmapCache(Activity activity, BaseAdapter adapter, int limit, int numThreads) {
		super(activity, adapter);
		IMAGE_LIMIT = limit;
		_urls = new ArrayList<String>(IMAGE_LIMIT + 1);
	}
	@Override
	public Bitmap getImage(String url) {
		// The list is kept in least-recently-used order: index 0 is the oldest request and the end
		// of the list is the newest.
		if (_urls.contains(url)) {
			// A repeated URL is moved to the end, so it becomes the most recently used and is the
			// last to be evicted. The list never holds duplicates.
			_urls.remove(url);
			_urls.add(url);
		} else if (_urls.size() < IMAGE_LIMIT) {
			_urls.add(url);
		} else {
			// This runs only when the list is full. It trims from the oldest end until there is
			// room for one more, then the new URL is appended.
			while (_urls.size() >= IMAGE_LIMIT) {
				String removeUrl = _urls.remove(0);
				// The bitmap is dropped from the parent cache as well, so memory follows the list
				// rather than just the bookkeeping.
				this.evictImage(removeUrl);
			}
			_urls.add(url);
		}
		// Bookkeeping happens before the parent lookup, so the URL being requested is never the
		// one evicted on this call.
		return super.getImage(url);
	}
	/**
	 * Clears the current cache.
	 * <p>
	 * This function should be called before reusing an adapter.  The adapter's cache should be
	 * cleared to ensure that no strange bitmaps appear on the UI.
	 */
	public void clear() {
		// Only the parent's bitmaps are evicted here. The URL list is left as it is.
		super.evictAll();
	}
}
