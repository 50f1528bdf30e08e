package com.pelnotec.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads bitmaps by URL. It serves from the LRU cache when it can, otherwise starts at most one
 * download per cache key, tracked in mRequestMap.
 */
public class PelnoTecImageLoader {

    /**
     * Custom class to handle async image retrieval and passing data back to
     * PelnotecImageLoader
     */

    public class PelnoTecImageDownloader extends
            AsyncTask<PelnoTecImageContainer, Integer, PelnoTecImageContainer> {

        public static final String TAG = "PelnoTecImageDownloader";

        private String cacheKey;

        // Containers of later get calls for the same key, served by this download too
        private List<PelnoTecImageContainer> mWaiting = new ArrayList<PelnoTecImageContainer>();

        /**
         * When the request or decoding fails, the container comes back with a null bitmap.
         * HttpURLConnection throws on error status codes, and decodeStream returns null for
         * undecodable data.
         */
        @Override
        protected PelnoTecImageContainer doInBackground(
                PelnoTecImageContainer... params) {

            // Should always be one
            PelnoTecImageContainer mContainer = params[0];
            // Need this to cancel request if necessary
            cacheKey = mContainer.getCacheKey();

            InputStream is = null;
            Log.d(TAG,
                    "Listener in background is : "
                            + (mContainer.getListener() != null));
            try {
                URL url = new URL(mContainer.getRequestUrl());
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // 10 s to read and 15 s to connect before the attempt fails.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int response = conn.getResponseCode();
                Log.d(TAG, "The response is: " + response);
                is = conn.getInputStream();

                // Convert the InputStream into a bitmap
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                // Set the bitmap to pass it onto the post method
                mContainer.mBitmap = bitmap;
                return mContainer;

            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // On failure the container is returned without a bitmap
            return mContainer;
        }

        /**
         * Runs on the main thread. It reports success even when no bitmap was fetched, so
         * listeners must check getBitmap for null.
         */
        @Override
        protected void onPostExecute(PelnoTecImageContainer result) {
            // Debug log the output
            // Make sure that the listener is being passed through
            Log.d(TAG, "Listener in post is : " + (result.getListener() != null));
            // Update the UI
            onGetImageSuccess(result);
            for (PelnoTecImageContainer waiting : mWaiting) {
                waiting.mBitmap = result.getBitmap();
                onGetImageSuccess(waiting);
            }

        }

        /**
         * Removing the entry lets a later get for the same key start a new download. onPostExecute
         * is not called after cancel, so listeners hear nothing more.
         */
        protected void onCancelled() {
            // Remove self from the map
            mRequestMap.remove(cacheKey);
        }
    }

    /**
     * Simple LRU (Least Recently Used) bitmap cache.
     * 
     * Uses LruCache as its base with a default size of 1/8 of the available
     * memory; a custom size in kilobytes may be given instead.
     */
    public static class PelnoTecImageCache extends LruCache<String, Bitmap> {

        /**
         * Result is in KB. For example, a 64 MB heap gives 65536 KB / 8 = 8192 KB.
         */
        public static int getDefaultLruCacheSize() {
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;

            return cacheSize;
        }

        public PelnoTecImageCache() {
            // defaults to 1/8th of the max memory available
            this(getDefaultLruCacheSize());
        }

        public PelnoTecImageCache(int sizeInKiloBytes) {
            super(sizeInKiloBytes);
        }

        /**
         * Measure item size in kilobytes rather than units which is more
         * practical for a bitmap cache
         */
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Counted in KB to match the constructor size. For example, a 100x100 ARGB_8888 bitmap
            // is 400 * 100 = 40000 bytes, which is 39 KB. Bitmaps under 1 KB count as 0.
            return (value.getRowBytes() * value.getHeight()) / 1024;
        }

        /**
         * Quick access to the url(key)/Bitmap(value) pair
         * 
         * @param url
         * @return
         */
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

    public class PelnoTecImageContainer {
        // Stores the WHOLE cache Key here so we never have
        // to recalculate it
        private String mCacheKey;
        // Stores the return from the network call
        private Bitmap mBitmap;
        // Own the request Url here to do save things
        private String mRequestUrl;
        // Store a reference to the listener that we want to update
        private PelnoTecImageListener mListener;

        /**
         * cacheKey and listener are null for containers made on a cache hit, so cancelRequest
         * finds nothing for them.
         */
        public PelnoTecImageContainer(Bitmap bitmap, String requestUrl,
                String cacheKey, PelnoTecImageListener listener) {
            mBitmap = bitmap;
            mRequestUrl = requestUrl;
            mCacheKey = cacheKey;
            mListener = listener;
        }

        /**
         * Cancels the one download shared by every container with this key.
         */
        public void cancelRequest() {
            PelnoTecImageDownloader mLoader = null;
            if ((mLoader = mRequestMap.get(mCacheKey)) != null) {
                mLoader.cancel(true);
            }
        }

        public String getRequestUrl() {
            return mRequestUrl;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public PelnoTecImageListener getListener() {
            return mListener;
        }

        public String getCacheKey() {
            return mCacheKey;
        }
    }

    /**
     * An interface for our image loader callbacks, these will usually serve
     * to notify the application on the status of an image fetch.
     * 
     */
    public interface PelnoTecImageListener {

        /**
         * Called when an image request returned
         * 
         * @param response
         *            The container holding the returned Bitmap
         * @param isCached
         *            If the image was cached or not
         */
        public void onResponse(PelnoTecImageContainer response, boolean isCached);

        /**
         * Called when an image request has resulted in an error
         * 
         * @param error
         */
        public void onErrorResponse(PelnoTecStatus error);

    }

    // One map from URL to one of our requests
    private Map<String, PelnoTecImageDownloader> mRequestMap = new HashMap<String, PelnoTecImageDownloader>();
    // Bitmap cache keyed by request url
    private PelnoTecImageCache mCache = null;

    public PelnoTecImageLoader(PelnoTecImageCache imageCache) {
        mCache = imageCache;
    }

    /**
     * Returns a container which may or may not hold a reference to the
     * requested bitmap; a download is started if it is not cached.
     * 
     * @param requestUrl
     * @param imageListener
     * @return
     */
    public PelnoTecImageContainer get(String requestUrl,
            final PelnoTecImageListener imageListener) {
        // The listener is always called before this returns. On a cache hit it gets the bitmap;
        // otherwise it first gets an empty container, then is called again when the download ends.
        throwIfNotOnMainThread();

        // Build the cache key
        final String cacheKey = getCacheKey(requestUrl);

        // Check if the value of the mCache is actually available
        final Bitmap cachedBitmap = mCache.getBitmap(cacheKey);
        // If we have a bitmap return than now
        if (cachedBitmap != null) {
            PelnoTecImageContainer container = new PelnoTecImageContainer(
                    cachedBitmap, requestUrl, null, null);
            imageListener.onResponse(container, true);
            return container;
        }

        // No value here, so fetch it
        PelnoTecImageContainer imageContainer = new PelnoTecImageContainer(null,
                requestUrl, cacheKey, imageListener);

        // Update the caller to say we have no bitmap yet
        imageListener.onResponse(imageContainer, false);

        // check to see if we've issued a request for this URL before; that download serves this
        // container too
        if (mRequestMap.containsKey(cacheKey)) {
            mRequestMap.get(cacheKey).mWaiting.add(imageContainer);
            return imageContainer;
        }

        // Pass the request off to the image downloader
        mRequestMap.put(
                cacheKey,
                (PelnoTecImageDownloader) new PelnoTecImageDownloader()
                        .execute(imageContainer));

        return imageContainer;
    }

    /**
     * Removal happens even without a bitmap, so the next get retries the download.
     */
    public void onGetImageSuccess(PelnoTecImageContainer imageContainer) {
        // Cache the bitmap if one was retrieved
        if (imageContainer.getCacheKey() != null
                && imageContainer.getBitmap() != null) {
            mCache.putBitmap(imageContainer.getCacheKey(),
                    imageContainer.getBitmap());
        }

        // Remove it from the map
        mRequestMap.remove(imageContainer.getCacheKey());

        // fire the listener with data
        imageContainer.getListener().onResponse(imageContainer, true);
    }

    public void onGetImageFail(PelnoTecImageContainer imageContainer) {
        // Cache the bitmap if one was retrieved
        if (imageContainer.getCacheKey() != null
                && imageContainer.getBitmap() != null) {
            mCache.putBitmap(imageContainer.getCacheKey(),
                    imageContainer.getBitmap());
        }

        // Remove it from the map
        mRequestMap.remove(imageContainer.getCacheKey());

        // fire the listener with data
        imageContainer.getListener().onResponse(imageContainer, true);
    }

    /**
     * Is this image cached?
     * 
     * @param requestUrl
     * @return
     */
    public boolean isCached(String requestUrl) {
        throwIfNotOnMainThread();
        String cacheKey = getCacheKey(requestUrl);
        if (mCache.getBitmap(cacheKey) != null) {
            return true;
        }

        return false;
    }

    // The loader may only be used from the main thread

    private void throwIfNotOnMainThread() {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * Creates a key associated with the request url, for the most part this
     * never leaves the outer loader
     * 
     * @param url
     * @return
     */
    private static String getCacheKey(String url) {
        // The key is the URL text itself. A null url throws NullPointerException here.
        return new StringBuilder(url).toString();
    }
}
