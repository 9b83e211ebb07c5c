package net.midario.khtoolbox.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.BaseAdapter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Caches downloaded bitmaps by url. A miss queues the url for a single background worker, and each
 * successful load makes the adapter refresh on the UI thread so the view can call getImage again.
 */
public class KHBitmapCache {
    
    /**
     * The flag to send to downsampling to indicate there is no downsampling.
     */
    public static final int NO_DOWN_SAMPLE = -1;
    /**
     * The default value for downsampling to be used.  Reduced images by factor
     * of 2.
     */
    public static final int DEFAULT_DOWN_SAMPLE = 2;

    private Activity _activity;
    private BaseAdapter _adapter;

    private Map<String, Bitmap> _imageMap;
    private boolean _isRunning;
    private Queue<String> _waitList;
    private Lock _waitListLock;
    private int _downSampleSize;
    
    /**
     * Constructor with all component dependencies.
     * @param activity The activity
     * @param adapter The adapter backing the view in which the images will appear
     */
    public KHBitmapCache(Activity activity, BaseAdapter adapter) {
        this(activity, adapter, DEFAULT_DOWN_SAMPLE);
    }
    
    /**
     * Constructor with all component dependencies and down sample size.
     * @param activity The activity
     * @param adapter The adapter backing the view in which the images will appear
     * @param downSampleSize The image down sample size.  NO_DOWN_SAMPLE to
     *  disable it.
     */
    public KHBitmapCache(Activity activity, BaseAdapter adapter, int downSampleSize) {
        _activity = activity;
        _adapter = adapter;
        _imageMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
        _isRunning = false;
        _waitListLock = new ReentrantLock();
        _waitList = new LinkedList<String>();
        _downSampleSize = downSampleSize;
    }
    
    /**
     * Get the image for the supplied url, or null 
     * if there is no url.
     * 
     * @param url The url to load the image from.  If url is null or image is
     * not currently cached, null will be returned.
     * @return The image at the url or null if no url or not cached yet.
     */
    public Bitmap getImage(String url) {
        if(url != null) {
            // The map is synchronized on its own while the worker thread writes to it; the wait
            // queue is guarded by the lock.
            if (_imageMap.containsKey(url)) {
                return _imageMap.get(url);
            }
            else {
                // A url can be queued more than once if it is requested again before it loads. The
                // worker skips urls whose bitmap is already in the map.
                addUrlToQueue(url);
            }
        }

        return null;
    }

    /**
     * Evict the image in the cache for the given url, or do nothing if no 
     * image or null url.
     * 
     * @param url The url of the image to evict.
     */
    protected void evictImage(String url) {
        // The empty string is ignored here, unlike in getImage, which would queue it.
        if (url != null && !url.equals("")) {
            _waitListLock.lock();
            try {
                if (_waitList.contains(url)) {
                    _waitList.remove(url);
                }
            }
            finally {
                _waitListLock.unlock();
            }
            
            // If the worker is already downloading this url, it will put the bitmap back into the
            // map after this removal.
            _imageMap.remove(url);
        }
    }
    
    /**
     * Evict the entire cache.
     */
    protected void evictAll() {
        _waitListLock.lock();
        try {
            _waitList.clear();
        }
        finally {
            _waitListLock.unlock();
        }
        _imageMap.clear();
    }
   
    // Adds the supplied url to the wait queue
    private void addUrlToQueue(String url) {
        _waitListLock.lock();
        try {
            _waitList.add(url);
            // The running flag is read and set under the lock, so at most one worker is started
            // per idle period.
            if (!_isRunning) {
                /* The worker thread isn't running so let's kick it off */
                _isRunning = true;
                startWorkerThread();
            }            
        }
        finally {
            _waitListLock.unlock();
        }
    }
    
    // Start the worker thread for retrieving the remote images
    private void startWorkerThread() {
        new Thread() {
            @Override 
            public void run() {
                String url = null;
                do {
                    _waitListLock.lock();
                    try {
                        // An empty queue clears the running flag while the lock is still held. A
                        // url added after this point starts a new worker instead of being
                        // stranded.
                        url = _waitList.poll();
                        if (url == null) {
                            _isRunning = false;
                        }
                    }
                    finally {
                        _waitListLock.unlock();
                    }                   
                    
                    // A failed download returns null and is not cached, so a later getImage call
                    // for that url queues it again.
                    if (_isRunning && _imageMap.get(url) == null) {
                        Bitmap image = retrieveBitmapForUrlWithDownsample(url, _downSampleSize);
                        
                        if (image != null) {
                            _imageMap.put(url, image);
                            // Adapters have to be notified on the UI thread, which is why the
                            // refresh is posted through the activity.
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }                                        
                } while (_isRunning);
            }
        }.start();
    }    
    
    /**
     * Static method to retrieve image for url.
     * @param url The url to load image from
     * @param sampleFactor The image down sample to apply to image
     * @return Bitmap at supplied url or null if there's an error loading the
     * image.
     */
    public static final Bitmap retrieveBitmapForUrlWithDownsample(String url, int sampleFactor) {
        InputStream stream = null;
        FlushedInputStream flushedInputStream = null;
        Bitmap image = null;
        try {
            stream = new URL(url).openStream(); 
            /* Wrap the stream so that skip() keeps reading until the requested
             * bytes are skipped or EOF is reached */
            flushedInputStream = new FlushedInputStream(stream);                    
            // Any other value, including 0 or 1, is passed straight to inSampleSize. A factor of 2
            // decodes a 1000x800 image as 500x400.
            if (sampleFactor == NO_DOWN_SAMPLE) {
                /* No down sampling we can read it in one shot */
                image = BitmapFactory.decodeStream(flushedInputStream);
            }
            else {
                /* Decode with the requested down sampling */
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleFactor;
                image = BitmapFactory.decodeStream(flushedInputStream, null, options);
            }
        }
        catch (Exception e) {
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {}
            }
    
            if (flushedInputStream != null) {
                try {
                    flushedInputStream.close();
                }
                catch (IOException e) {}
            }
        }
        
        return image;
    }    
    
    /**
     * Static method to retrieve image for url without performing any down
     * sampling.
     * @param url The url to load image from
     * @return Bitmap at supplied url or null if error loading.
     */
    public static final Bitmap retrieveBitmapForUrl(String url) {
        return retrieveBitmapForUrlWithDownsample(url, NO_DOWN_SAMPLE);
    }
    
    /**
     * Implementation of InputStream that allows the stream skip to request 
     * until EOF.
     */
    private static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            
            // The loop keeps going until n bytes are skipped or EOF is reached. When the wrapped
            // skip makes no progress, it reads a single byte to move forward or to detect the end
            // of the stream.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                
                if (bytesSkipped == 0L) {
                    int _byte = read();
                        if (_byte < 0) {
                            break;  // we reached EOF
                        }
                        else {
                            bytesSkipped = 1; // read one byte
                        }
                }
                totalBytesSkipped += bytesSkipped;
            }
            
            return totalBytesSkipped;
        }
    }
}
