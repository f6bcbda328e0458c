/*
 * Loads a drawable for a URL once and keeps it in a map of soft references, so the garbage
 * collector may reclaim cached images under memory pressure. A cache hit is returned at once. A
 * miss starts a thread that fetches through HttpUtil.getInputStream, caches a decoded image and
 * posts the callback on the main looper, where the ImageView may be touched.
 */
package com.velreren.houdask.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 在后台线程加载网络图片，缓存后回到主线程回调。
 */
public class AsyncImageLoader {

	private static AsyncImageLoader instance;

	private final Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Creates the single loader lazily; the lock keeps two threads from each creating one.
	 */
	public static synchronized AsyncImageLoader getInstance() {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}

	/**
	 * Returns null on a miss, and the caller then gets the image only through the callback, where
	 * the drawable is null if the fetch or decode failed.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageView imageView, final ImageCallback callback) {
		synchronized (imageCache) {
			SoftReference<Drawable> ref = imageCache.get(imageUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable != null) {
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				}
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable, imageView, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String url) {
		InputStream is = HttpUtil.getInputStream(url);
		if (is == null) {
			return null;
		}
		try {
			// The stream is closed in finally whether decoding returns or throws.
			return Drawable.createFromStream(is, "src");
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl);
	}
}
