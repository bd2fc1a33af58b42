package com.selvobex.performance.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Disk cache in the app cache directory, with file names hashed from the URL. Files older than a
 * day are downloaded again.
 */
public class ISUImageCache {
	private static final long CACHE_TIMEOUT = 24 * 60 * 60 * 1000; // 1 jour
	private HashMap<String, WeakReference<Drawable>> _cache;
	private final Object _lock = new Object();
	private HashMap<String, List<ISUImageCallback>> _callbacks = new HashMap<String, List<ISUImageCallback>>();
	private static ISUImageCache _instance = null;

	public static synchronized ISUImageCache getInstance() {
		if (_instance == null) {
			_instance = new ISUImageCache();
		}
		return _instance;
	}

	public interface ISUImageCallback {
		public void onImageLoaded(Drawable drawable, String url);
	}

	// private constructor for singleton pattern
	private ISUImageCache() {
	}

	private String getHash(String url) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(url.getBytes());
			// BigInteger treats the digest as signed. Leading zero bytes vanish, and a set top bit
			// gives a leading "-", so names vary in length.
			return new BigInteger(digest.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			// should never happen but use non-hash key instead
		}

		// Uses the raw URL as the file name.
		return url;
	}

	/**
	 * Load an external (as opposed to resource embedded) image from the disk cache.
	 * 
	 * @param url
	 *          The url of the image.
	 * @return the cached drawable, or null if not on disk
	 */
	public Drawable drawableFromCache(String url, final Context context) {
		// Age is not checked here. Returns null only when no file exists.
		String hash = getHash(url);
		synchronized (_lock) {

			Drawable d = null;

			// read from disk
			File f = new File(context.getCacheDir(), hash);

			if (f.exists()) {
				d = Drawable.createFromPath(f.getAbsolutePath());
			}

			return d;
		}
	}

	private Drawable loadSync(String url, final Context context) {
		String hash = getHash(url);
		boolean timeout = false;

		Drawable d = null;
		try {
			// First try disk cache
			d = drawableFromCache(url, context);

			// check if expired
			File f = new File(context.getCacheDir(), hash);
			// A missing file reports lastModified 0, so it counts as expired and the delete does
			// nothing.
			if (f.lastModified() + CACHE_TIMEOUT < new Date().getTime()) {
				timeout = true;
			}
			// not cached or expired
			if (d == null || timeout) {
				if (timeout) {
					f.delete();
				}
				if (!f.exists()) {
					// not in disk cache, download it
					InputStream is = new URL(url + "?rand=" + new Random().nextInt()).openConnection().getInputStream();
					try {
						// Returns false if another thread created the file first. Nothing is
						// written then, and that thread's file is decoded below.
						if (f.createNewFile()) {
							FileOutputStream fo = new FileOutputStream(f);
							try {
								byte[] buffer = new byte[256];
								int size = 0;
								while ((size = is.read(buffer)) > 0) {
									fo.write(buffer, 0, size);
								}
								fo.flush();
							} finally {
								fo.close();
							}
						}
					} catch (IOException e) {
						// a partial file would be taken for the cached image for a day
						f.delete();
						throw e;
					} finally {
						is.close();
					}
				}

				d = Drawable.createFromPath(f.getAbsolutePath());
			}

		} catch (Exception ex) {
			// If a download fails after expiry, d still holds the drawable read before the file
			// was deleted, and it is returned.
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}
		return d;
	}

	/**
	 * Load an external (as opposed to resource embedded) image from the network. Or from local cache if available.
	 * 
	 * @param url
	 *          The url of the file.
	 */
	public void loadAsync(String url, ISUImageCallback callback, final Context context) {
		String hash = getHash(url);
		synchronized (_lock) {
			List<ISUImageCallback> callbacks = _callbacks.get(hash);
			if (callbacks != null) {
				if (callback != null) {
					callbacks.add(callback);
				}
				return;
			} else {
				callbacks = new ArrayList<ISUImageCallback>();
				if (callback != null) {
					callbacks.add(callback);
				}
				// An entry here marks a download in progress. Only the loader thread removes it.
				_callbacks.put(hash, callbacks);
			}

		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Drawable d = loadSync(url, context);
				List<ISUImageCallback> callbacks = null;
				synchronized (_lock) {
					// Removing the entry before the callbacks run means a request arriving now
					// starts a new download instead of joining a finished one.
					callbacks = _callbacks.remove(hash);
				}

				for (ISUImageCallback iter : callbacks) {
					iter.onImageLoaded(d, url);
				}
			}
		}, "ImageCache loader: " + url).start();
	}
}
