package fr.tallanor.framework.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Telecharge une image puis la stock dans le cache si l'image n'est pas déjà
 * chargée ou si elle a été modifiée (If-Modified-Since).
 * Contient un listener: ISUAsyncImageListener
 */
public class ISUAsyncImage extends AsyncTask<Void, Void, Void>
{
	// Variables du cache
	private static long LAST_COMPILATION_DATE;
	/**
	 * Shared by every instance and null until activateLruCache is called; every use checks for
	 * null.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;
	Bitmap mBmp,
			defaultBmp;
	boolean imageIsCached,
			preferCache,
			validUrl,
			connectedOnWifi,
			simultaneousExecution,
			automaticDPC,
			canAnimate;
	int responseCode,
			id;
	long lastModified;
	Animation fadeIn;
	Context context;
	int dividePixelCount,
			maxDividePixelCount,
			placeHolderResource;

	// Variable dédiées au réseau
	String mUrl;
	HttpURLConnection connect;
	ImageView uiImageView;

	// for listener
	ISUAsyncImageListener listener;

	String filename;
	String filenameWithoutHost;

	/**
	 * Instantie une tache qui download l'image
	 * 
	 * @param context
	 * @param pImageView
	 *            une ImageView qui va contenir l'image sachant qu'on peut aussi
	 *            utiliser un listener avec la methode
	 *            setISUAsyncImageListener(ISUAsyncImageListener listener)
	 * @param pUrl
	 *            url de l'image
	 */
	public ISUAsyncImage(Context context, ImageView pImageView, String pUrl)
	{
		this.imageIsCached = false;
		this.preferCache = false;
		this.validUrl = false;
		this.connectedOnWifi = false;
		this.simultaneousExecution = true;
		this.automaticDPC = false;
		this.canAnimate = true;
		this.responseCode = 0;
		this.lastModified = 0;
		this.dividePixelCount = 1;
		this.maxDividePixelCount = 4;
		this.placeHolderResource = 0;

		this.context = context;
		this.uiImageView = pImageView;
		this.mUrl = pUrl;
		this.filename = transformUrl(this.mUrl);
	}

	/**
	 * Instantie une tache qui download l'image sans view speciale, on peut
	 * seulement utiliser le listener pour savoir quand l'image est disponible
	 * 
	 * @param context
	 * @param pUrl
	 *            url de l'image
	 */
	public ISUAsyncImage(Context context, String pUrl)
	{
		this.imageIsCached = false;
		this.preferCache = false;
		this.validUrl = false;
		this.connectedOnWifi = false;
		this.simultaneousExecution = true;
		this.automaticDPC = false;
		this.canAnimate = true;
		this.responseCode = 0;
		this.lastModified = 0;
		this.dividePixelCount = 1;
		this.maxDividePixelCount = 4;
		this.placeHolderResource = 0;

		this.context = context;
		this.uiImageView = null;
		this.mUrl = pUrl;
		this.filename = transformUrl(this.mUrl);
	}

	/**
	 * <b>Activer le cache memoire (optionnel)</b><br>
	 * Cette classe peut utiliser un cache memoire en RAM, pour cela il suffit
	 * d'appeler cette methode.<br>
	 */
	public static void activateLruCache()
	{
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize;
		if (maxMemory > 64)
		{
			// Runtime.maxMemory is in bytes, so these sizes are in kilobytes, matching sizeOf; a
			// 64 MB heap gives 65536 KB and a 16384 KB cache.
			cacheSize = maxMemory / 4; // si maxMemory (en Ko) est supérieur à
										// 64, le cache prend 1/4 du heap.
		} else
		{
			cacheSize = maxMemory / 2; // sinon le cache prend la moitié du
										// heap
		}

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	/**
	 * Ajoute une image dans la RAM<br>
	 * 
	 * @param key
	 *            clé de l'image (nom de fichier issu de l'URL)
	 * @param bitmap
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		Log.d("ISUAsyncImage", "ajout de : " + key + " dans le cache");
		// An existing entry for the key is kept, not replaced.
		if (getBitmapFromMemCache(key) == null)
		{
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Recupere une image dans la RAM<br>
	 * 
	 * @param key
	 *            clé de l'image (nom de fichier issu de l'URL)
	 * @return le bitmap ou null si il est absent du cache RAM
	 */
	public Bitmap getBitmapFromMemCache(String key)
	{
		Log.d("ISUAsyncImage",
				"get " + key + " ? " + (mMemoryCache.get(key) != null));
		return mMemoryCache.get(key);
	}

	/**
	 * Charge l'image dans l'ImageView si elle est dans le cache memoire, si on
	 * a l'image dans les assets, ou si elle est dans le répertoire cache de
	 * l'appli.<br>
	 * Elle sera rafraichie à l'appel de execute si elle a + de 1 minute.<br>
	 */
	private void loadInCache()
	{
		// Read once per process and reused as the modification date for images from the RAM cache
		// or assets, so they are treated as being as old as the build.
		if (LAST_COMPILATION_DATE == 0)
		{
			LAST_COMPILATION_DATE = ISUTools.getLastCompilationDate(context);
		}

		if (automaticDPC)
		{
			// heap entre 32 et 48Mo : facteur 2, en dessous de 32Mo : facteur 4
			if (ISUTools.getHeapMemory() <= 48 && ISUTools.getHeapMemory() >= 32)
			{
				this.setDividePixelCountBy(2);
			} else if (ISUTools.getHeapMemory() < 32)
			{
				this.setDividePixelCountBy(4);
			} else
			{
				this.setDividePixelCountBy(1);
			}
		}

		// The factor is clamped after the automatic choice, so automatic mode can still be capped
		// by maxDividePixelCount.
		if (dividePixelCount > maxDividePixelCount)
		{
			dividePixelCount = maxDividePixelCount;
		}

		BitmapFactory.Options options;

		// A URL ending in the text "null" counts as invalid, as well as a null URL.
		if (mUrl != null && !mUrl.endsWith("null"))
		{
			this.validUrl = true;

			if (mMemoryCache != null && mMemoryCache.get(filename) != null)
			{
				this.mBmp = this.getBitmapFromMemCache(filename);
				this.lastModified = LAST_COMPILATION_DATE;
			} else
			{
				options = new BitmapFactory.Options();
				// inSampleSize 2 halves each dimension, so the bitmap uses about a quarter of the
				// memory.
				options.inSampleSize = dividePixelCount;

				// on essaye les assets
				InputStream is;
				try
				{
					is = context.getAssets().open("image_cache/" + filename);
					mBmp = BitmapFactory.decodeStream(is, null, options);
					if (mBmp != null)
					{
						lastModified = LAST_COMPILATION_DATE;
					}
					is.close();
				} catch (IOException e)
				{
					// on essaye les assets avec le path seul
					try
					{
						URL url = new URL(mUrl);
						try
						{
							is = context.getAssets().open(
									"image_cache/" + transformUrl(url.getPath()));
							mBmp = BitmapFactory.decodeStream(is, null, options);
							if (mBmp != null)
							{
								lastModified = LAST_COMPILATION_DATE;
							}
							is.close();
						} catch (IOException e1)
						{
						}
					} catch (MalformedURLException e1)
					{
					}
				}

				// on essaye le répertoire cache de l'appli
				if (mBmp == null)
				{
					File f = new File(
							(context.getCacheDir().getAbsolutePath() + "/" + this.filename));

					if (f.isFile())
					{
						// The file's own modification time drives both the one-minute freshness
						// check and If-Modified-Since.
						lastModified = f.lastModified();
					}

					this.mBmp = BitmapFactory.decodeFile(
							context.getCacheDir().getAbsolutePath() + "/" + this.filename,
							options);
				}

				if (mMemoryCache != null && mBmp != null)
				{
					this.addBitmapToMemoryCache(filename, mBmp);
				}
			}

			if (this.mBmp != null)
			{
				this.imageIsCached = true;
				if (uiImageView != null)
				{
					uiImageView.setImageBitmap(mBmp);
				}
			} else
			{
				if (placeHolderResource != 0 && uiImageView != null)
				{
					uiImageView.setImageResource(placeHolderResource);
				}
			}

		} else
		{
			this.validUrl = false;
		}

		// vérifie si on est connecté (ou en cours de connexion) en wifi
		ConnectivityManager connec = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// Sets connectedOnWifi, which lets doInBackground refresh an image that is already cached.
		if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
		{
			if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING
					|| connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
			{
				this.connectedOnWifi = true;
			}
		}

	}

	/**
	 * Ouvre une connexion HTTP vers l'image (avec If-Modified-Since) et
	 * retourne le flux.<br>
	 * 
	 * @param pictureUrl
	 * @return le flux de l'image, ou null si l'image n'a pas été modifiée
	 *         (et est déjà chargée) ou en cas d'erreur
	 */
	protected InputStream downloadPicture(String pictureUrl)
	{
		InputStream stream = null;

		if (pictureUrl != null)
		{
			try
			{
				URL url = new URL(pictureUrl);
				connect = (HttpURLConnection) url.openConnection();
				connect.setDoInput(true);
				connect.setUseCaches(true);
				connect.setInstanceFollowRedirects(true);
				// lastModified of 0 means no cached copy, so the server should answer with the
				// full image.
				connect.setIfModifiedSince(lastModified);
				connect.connect();
				responseCode = connect.getResponseCode();

				// A 304 with no bitmap in hand still reads the body so the task has something to
				// show.
				if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED
						|| mBmp == null)
				{
					stream = connect.getInputStream();
				}

			} catch (MalformedURLException e)
			{
				stream = null;
			} catch (IOException e)
			{
				stream = null;
			}
		}

		return stream;
	}

	@Override
	protected Void doInBackground(Void... arg0)
	{
		// Downloads when nothing is cached, or on Wi-Fi to refresh a cached image unless the cache
		// is preferred.
		if (validUrl && (!imageIsCached || (connectedOnWifi && !preferCache)))
		{
			InputStream is = downloadPicture(mUrl);

			try
			{
				if (responseCode != HttpURLConnection.HTTP_NOT_MODIFIED
						&& is != null && connect.getContentLength() != 0)
				{

					File f = new File(
							(context.getCacheDir().getAbsolutePath() + "/" + this.filename));
					// Overwrites the cached file at the URL-derived name; the file is decoded
					// after closing so the bitmap matches what is on disk.
					FileOutputStream out = new FileOutputStream(f);
					byte buf[] = new byte[51200];
					int len;

					while ((len = is.read(buf)) > 0)
					{
						out.write(buf, 0, len);
					}

					out.flush();
					out.close();

					// décode le fichier téléchargé
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = dividePixelCount;

					this.mBmp = BitmapFactory.decodeFile(context.getCacheDir().getAbsolutePath()
							+ "/" + this.filename, options);
					if (mMemoryCache != null && mBmp != null)
					{
						this.addBitmapToMemoryCache(filename, mBmp);
					}

				}
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
				// a broken download leaves no partial file for the next load to take as cached
				new File(context.getCacheDir().getAbsolutePath() + "/" + this.filename).delete();
			} finally
			{
				// releases the response stream and the connection, read or not
				if (connect != null)
					connect.disconnect();
			}

		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (validUrl && mBmp != null)
		{
			if (mMemoryCache != null && mBmp != null)
			{
				this.addBitmapToMemoryCache(filename, mBmp);
			}

			// On a 304 the view already shows the cached bitmap, so it is not set again and no
			// fade runs.
			if (uiImageView != null
					&& responseCode != HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				uiImageView.setImageBitmap(mBmp);
				// The fade is only for images that were not first shown from cache.
				if (canAnimate && !imageIsCached)
				{
					uiImageView.startAnimation(fadeIn);
				}
			}
			if (listener != null)
			{
				listener.onImageLoaded(this);
			}
		} else
		{
			// The fallback image and placeholder are only applied when a listener is set; the
			// placeholder wins since it is set last.
			if (listener != null)
			{
				if (defaultBmp != null && uiImageView != null)
				{
					uiImageView.setImageBitmap(defaultBmp);
				}
				if (placeHolderResource != 0 && uiImageView != null)
				{
					uiImageView.setImageResource(placeHolderResource);
				}
				listener.onImageFailed(this);
			}
		}
	}

	/**
	 * <p>
	 * lance la tache asynchrone. Charge l'image depuis le cache puis la
	 * telecharge si elle n'est pas en cache ou si elle a plus de 1 minute
	 * (sauf si le cache est préféré).
	 * </p>
	 */
	@SuppressLint("NewApi")
	public void execute()
	{
		loadInCache();

		// Loaded before either branch because onPostExecute may use it synchronously below.
		fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);

		Date now = new Date();
		// An image loaded less than a minute after its modification date, or any cached image when
		// the cache is preferred, is delivered right away on the calling thread with no download.
		if (validUrl
				&& imageIsCached
				&& (preferCache
						|| (now.getTime() < (lastModified + 60000L))))
		{
			this.onPostExecute(null);
		} else
		{
			// is honeycomb ?
			if (ISUTools.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB
					&& simultaneousExecution)
			{
				// From Honeycomb the default executor is serial, so the thread pool is used to let
				// several images load at once.
				executeOnExecutor(THREAD_POOL_EXECUTOR);
			} else
			{
				super.execute();
			}
		}
	}

	public ImageView getImageView()
	{
		return this.uiImageView;
	}

	public Bitmap getBitmap()
	{
		return this.mBmp;
	}

	public void setDefaultBitmap(Bitmap defaultBitmap)
	{
		this.defaultBmp = defaultBitmap;
	}

	public void setPlaceholderResource(int r)
	{
		placeHolderResource = r;
	}

	public boolean isCachePreferred()
	{
		return preferCache;
	}

	public void preferCache(boolean prefer)
	{
		this.preferCache = prefer;
	}

	public void setISUAsyncImageListener(ISUAsyncImageListener listener)
	{
		this.listener = listener;
	}

	public ISUAsyncImageListener getISUAsyncImageListener()
	{
		return this.listener;
	}

	public String getOriginalUrl()
	{
		return this.mUrl;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return this.id;
	}

	public void canExecuteSimulteanously(boolean can)
	{
		simultaneousExecution = can;
	}

	public boolean canExecuteSimulteanously()
	{
		return simultaneousExecution;
	}

	/**
	 * Reduit la taille de l'image en divisant ses dimensions par count<br>
	 * par exemple 2 pour diviser par 2<br>
	 * (defaut: 1)
	 * 
	 * @param count
	 */
	public void setDividePixelCountBy(int count)
	{
		this.dividePixelCount = count;
	}

	/**
	 * Retourne le facteur de division utilisé
	 * 
	 * @return
	 */
	public int getDividePixelCount()
	{
		return this.dividePixelCount;
	}

	/**
	 * réduit automatiquement la taille de l'image selon le heap<br>
	 * (facteur 2 entre 32 et 48Mo, facteur 4 en dessous de 32Mo)
	 * 
	 * @param automatic
	 */
	public void setAutomaticDividePixelCount(boolean automatic)
	{
		this.automaticDPC = automatic;
	}

	/**
	 * Facteur de division maximal (defaut: 4)
	 * 
	 * @param max
	 */
	public void setMaxDividePixelCount(int max)
	{
		this.maxDividePixelCount = max;
	}

	public int getMaxDividePixelCount()
	{
		return this.maxDividePixelCount;
	}

	public void setCanAnimate(boolean can)
	{
		this.canAnimate = can;
	}

	public boolean canAnimate()
	{
		return this.canAnimate;
	}

	public Animation getAnimation()
	{
		return fadeIn;
	}

	public boolean isImageCached()
	{
		return this.imageIsCached;
	}

	public static interface ISUAsyncImageListener
	{
		public void onImageLoaded(ISUAsyncImage asyncImage);

		public void onImageFailed(ISUAsyncImage asyncImage);
	}

	/**
	 * Transforme une URL en un nom de fichier en remplacant les ':', '/', '?',
	 * '&', '-' par '_'
	 * 
	 * @param s
	 * @return
	 */
	private String transformUrl(String s)
	{
		String fileName = null;
		if (s != null)
		{
			// Distinct URLs can map to the same name, for example ones differing only by '-'
			// versus '_', and then share a cache entry.
			fileName = new String(s).replace(":", "_").replace("/", "_").replace("?", "_").replace("&", "_").replace("-",
					"_");
		}
		return fileName;
	}
}
