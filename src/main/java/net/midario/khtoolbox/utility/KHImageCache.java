package net.midario.khtoolbox.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The same design as KHBitmapCache, but it stores Drawables and never downsamples.
 */
public class KHImageCache {
    
    private Activity _activity;
    private BaseAdapter _adapter;

    private Map<String, Drawable> _imageMap;
    private boolean _isRunning;
    private Queue<String> _waitList;
    private Lock _waitListLock;

    /**
     * Constructor
     * @param activity
     * @param adapter
     */
    public KHImageCache(Activity activity, BaseAdapter adapter) {
        _activity = activity;
        _adapter = adapter;

        _imageMap = Collections.synchronizedMap(new HashMap<String, Drawable>());
        _isRunning = false;
        _waitListLock = new ReentrantLock();
        _waitList = new LinkedList<String>();
    }

    /**
     * Get the image at the supplied url, or null if there's not one.
     * 
     * @param url The url to get the image from.  If url is null or image is
     * not currently cached, null will be returned.
     * @return The image
     */
    public Drawable getImage(String url) {
        if(url != null) {
            if (_imageMap.containsKey(url))
                return _imageMap.get(url);

            else {
                addUrlToQueue(url);
            }
        }

        return null;
    }

    /**
     * Evict the image for the given url, will do nothing if no image
     * or no url.
     * 
     * @param url The url of the image to evict.
     */
    protected void evictImage(String url) {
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
        _imageMap.clear();;
    }
    
    private void addUrlToQueue(String url) {
        _waitListLock.lock();
        try {
            
            _waitList.add(url);
            if (!_isRunning) {
                _isRunning = true;
                startWorkerThread();
            }
            
        }
        finally {
            _waitListLock.unlock();
        }
    }
    
    private void startWorkerThread() {
        new Thread() {
            
            @Override public void run()
            {
                String url = null;
                do {
                    _waitListLock.lock();
                    try {
                        url = _waitList.poll();
                        if (url == null) {
                            _isRunning = false;
                        }
                    }
                    finally {
                        _waitListLock.unlock();
                    }
                    
                    // Urls whose drawable is already cached are skipped. Failed loads give null
                    // and are not cached, so a later request tries again.
                    if (_isRunning && _imageMap.get(url) == null) {
                        Drawable image = retrieveDrawableForUrl(url);
                        
                        if (image != null) {
                            _imageMap.put(url, image);
                            _activity.runOnUiThread(new Runnable() {
                                
                                @Override
                                public void run()
                                {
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
     * Deprecated, use retrieveDrawableForUrl instead.
     * @param url
     * @return
     */
    @Deprecated
    public static final Drawable DownloadImage(String url) {
        
        // The response stream is returned without being closed; the Drawable reads from it.
        System.gc();
         
        InputStream inputStream = null;
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
         
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
             
            inputStream = entity.getContent();
        }
            catch(ClientProtocolException e) {
            }
        catch(Exception e) {
        }
        if (inputStream != null) {
            Drawable img = Drawable.createFromStream(inputStream, "src");
            return img;
        }
        return null;
    }
    
    /**
     * Static method for synchronously retrieving drawable at given url
     * @param url we want the drawable from
     * @return the drawable at the given url
     */
    public static final Drawable retrieveDrawableForUrl(String url) {
        InputStream stream = null;
        FlushedInputStream flushedInputStream = null;
        Bitmap image = null;
        try {
            stream = new URL(url).openStream();
        
            flushedInputStream = new FlushedInputStream(stream);
            // Decoding reads from a second wrapper around the same stream, so the first wrapper is
            // only used for the close call.
            image = BitmapFactory.decodeStream(new FlushedInputStream(stream));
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
        
        // null when the download or the decoding fails, so nothing is cached for the url
        return image == null ? null : new BitmapDrawable(image);
    }
    
    // Input stream whose skip() keeps reading until the requested bytes are
    // skipped or EOF is reached.
    static class FlushedInputStream extends FilterInputStream
    {
        public FlushedInputStream(InputStream inputStream)
        {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException
        {
            long totalBytesSkipped = 0L;
            // The loop keeps going until n bytes are skipped or EOF is reached. When the wrapped
            // skip makes no progress, it reads a single byte instead.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int _byte = read();
                    if (_byte < 0) {
                        break; // we reached EOF
                    }
                    else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            
            return totalBytesSkipped;
        }
    }
}
