/*
 * Holds the process-wide Volley request queue and an image loader with an in-memory bitmap cache,
 * both built once in onCreate. onCreate also stores the running Application in a static field, so
 * helpers with no Context, such as functions.post, can reach the queue through getInstance.
 */
package freewifi.app.support;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class cache_initializer extends Application {

    private static cache_initializer instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        requestQueue = Volley.newRequestQueue(this);
        // Bitmaps stay in memory, so an image fetched while an ad loads is shown at once later.
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // With LruCache's default sizeOf every entry counts as one, so at most 20 bitmaps are
            // kept and the least recently used is evicted on the 21st put.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static cache_initializer getInstance() {
        // Returns null until onCreate has run.
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

}
