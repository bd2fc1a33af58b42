/*
 * Reads and writes small local resources for an Android app, keyed by a URL or name that
 * transformUrl flattens into a single file name. getStreamForUrl tries bundled assets, the app
 * cache directory and an external-storage folder named after the package, in an order that depends
 * on the FileType. The saveFile overloads write to the same cache or external folders under the
 * same flattened name, so getStreamForUrl with FileType.FILE can find the results later.
 * cleanCache reads maxCacheSize and typeExceptions on every call, so setMaxCacheSize and
 * addFileTypeException only take effect on the calls that follow them. The background save
 * variants run saveFile on a new thread and report through OnDataSaveListener.
 */
package fr.tallanor.framework;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/*
 * Ce manager de cache permet d'accéder à des ressources locales de différentes manières:
 * 
 * - Pour les images:
 * 
 * On cherche d'abord l'image dans le dossier assets/image_cache avec le nom du fichier transformé. Si ce n'est pas trouvé,
 * on prend le chemin de l'url transformé. En dernier recours, on cherche dans le dossier de cache de l'application.
 * 
 * - Pour les fichiers:
 * 
 * On cherche d'abord dans le dossier de cache de l'application, puis dans le dossier de l'application sur le stockage
 * externe, puis dans le dossier assets/file_cache (avec le nom transformé, puis avec le chemin de l'url transformé).
 * 
 * Dans tous les cas, le nom de fichier a été transformé en remplaçant ":", "/", "-", "?", "&" par "_". Cela évite
 *  de créer un chemin d'accès factice.
 * 
 */


public class ISUCacheManager {
	
	final String TAG = "ISUCacheManager";
	Context context;
	/**
	 * Extensions without the leading dot; cleanCache protects a file whose name ends in "." plus
	 * one of them, so "json" keeps "data.json".
	 */
	ArrayList<String> typeExceptions;
	/**
	 * A limit in bytes, compared with the sum of File.length() over the cache directory's entries.
	 */
	int maxCacheSize;
	
	/**
	 * Passed to setMaxCacheSize, it raises the limit to the largest int value.
	 */
	public static final int NO_CACHE_SIZE_LIMIT = Integer.MAX_VALUE;
	public static final int DEFAULT_MAX_CACHE_SIZE = 2*1024*1024; //en bytes -> 2Mo
	
	public interface OnDataSaveListener{
		public void onDataSaved(String name);
		public void onDataFailedToSave(String name);
	}


	
	public enum FileType{
		IMAGE,
		FILE,
		JSON;
	}
	
	
	public ISUCacheManager(Context context){
		this.context = context;
		maxCacheSize = DEFAULT_MAX_CACHE_SIZE;
		typeExceptions = new ArrayList<String>();
	}
	
	
	public void setMaxCacheSize(int maxSize){
		this.maxCacheSize = maxSize;
	}
	
	public void addFileTypeException(String fileType){
		typeExceptions.add(fileType);
	}
		
	/**
	 * Each pass relists the cache directory, totals its size, and deletes the oldest unprotected
	 * file by lastModified. It stops when the total is back under the limit or stops changing.
	 * Example: with a 2 MiB limit and files of 1.5, 1 (oldest) and 0.5 MiB, the total of 3 MiB
	 * drops to 2 MiB after one deletion, which no longer exceeds the limit.
	 */
	public void cleanCache() {
		File dir = new File(context.getCacheDir().toString());
		
		
		File[] cacheFiles = dir.listFiles();
		
		int cacheSize = 0;
		
		for(File f : cacheFiles){
			cacheSize += f.length();
		}	

		if(cacheSize > maxCacheSize){//Si on a dépassé la limite, on se met à supprimer les fichiers
			boolean allDeleted = false;
			int oldCacheSize = 0;
			dir = new File(context.getCacheDir().toString());
			
			while(cacheSize > maxCacheSize && !allDeleted){
				cacheFiles = dir.listFiles();
				File toDel = null;
				cacheSize = 0;
				for(File f : cacheFiles){
					boolean deleteFile = true;
					cacheSize += f.length();
					// A file is a candidate only if it is older than the current pick, and the
					// extension check below can still reject it.
					if(toDel == null || f.lastModified() < toDel.lastModified()){
						for(String type : typeExceptions){
							if(f.getName().endsWith("."+type)){
								deleteFile = false;
								break;
							}
						}
						if(deleteFile){
							toDel = f;
						}
					}
				}
				if(toDel != null){
					cacheSize -= toDel.length();
					Log.d(TAG, "Delete "+toDel.getAbsolutePath());
					toDel.delete();
				}
				
				// When no file could be deleted, two passes give the same total, and this ends the
				// loop instead of spinning forever. On the first pass oldCacheSize is 0, so it
				// cannot match a non-empty total.
				if(cacheSize == oldCacheSize){
					allDeleted = true;
					Log.d(TAG, "Stop");
				}
				oldCacheSize = cacheSize;
			}
			
		}
		
		
		
	}
	/**
	 * Removes every entry in the cache directory, ignoring both the size limit and typeExceptions.
	 */
	public void deleteCache(){
		File dir = new File(context.getCacheDir().toString());

		File[] cacheFiles = dir.listFiles();
		
		for(File f : cacheFiles){
			f.delete();
		}
		
	}
	
	/**
	 * A plain name is not a valid URL, so only the lookups that use its transformed form can
	 * succeed.
	 */
	public InputStream getStreamForFileName(String fileName, FileType fileType){
		return getStreamForUrl(fileName, fileType);
	}
	
	public InputStream getStreamForUrl(String mUrl, FileType fileType) {
		InputStream is = null;
		String fileName = transformUrl(mUrl);

		// JSON has no case here, so for that type the method returns null.
		switch(fileType){
		case IMAGE:
			try {
				is = context.getAssets().open("image_cache/"+fileName);
			} catch (IOException e1) {
				try{
					// This fallback uses only the URL's path, so the example above is looked up as
					// "_img_x_1.png".
					URL url = new URL(mUrl);
					try {
						is = context.getAssets().open("image_cache/"+transformUrl(url.getPath()));
					} catch (IOException e3) {

					}

				}catch(MalformedURLException e){
				}
			}
			// The cache lookup uses the full transformed name, which matches what
			// saveFile(filename, is) writes.
			if(is == null){
				try{
					is = new FileInputStream(context.getCacheDir().getAbsolutePath() + "/" + fileName);
				}catch(FileNotFoundException e2){
				}
			}
			
			break;
		case FILE:
			try {
				is = new FileInputStream(context.getCacheDir().getAbsolutePath() + "/" + fileName);
			} catch (FileNotFoundException e2) {
			}
			
			
			if(is == null){
				try {		
					is = new FileInputStream(Environment.getExternalStorageDirectory() + "/" + context.getApplicationContext().getPackageName() + "/" + fileName);
				} catch (FileNotFoundException e1) {
				}
			}
	
			if(is == null){
				try {		
					is = context.getAssets().open("file_cache/"+fileName);
				} catch (IOException e1) {
					try{
						URL url = new URL(mUrl);
						try {
							is = context.getAssets().open("file_cache/"+transformUrl(url.getPath()));
						} catch (IOException e3) {

						}

					}catch(MalformedURLException e){
					}
				}
			}
			
			break;
		}	
		return is;
	}
	

	
	
	/**
	 * readLine drops line breaks, so the lines are joined with no separator. On a read error the
	 * text read so far is returned.
	 */
	public String getStringContentForUrl(String mUrl, FileType fileType){
		InputStream is = getStreamForUrl(mUrl, fileType);
		// Like the stream, the content is null when no location has the resource.
		if (is == null)
			return null;
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line = br.readLine()) != null){
				sb.append(line);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	/**
	 * The listener is called on the new thread, after saveFile returns or throws.
	 */
	public void saveFileInBackground(final String filename, final String content, final boolean external, final OnDataSaveListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					saveFile(filename, content, external);
					if(listener != null) listener.onDataSaved(filename);
				} catch (IOException e) {
					if(listener != null) listener.onDataFailedToSave(filename);
				}	
			}
		}).start();
	}
	
	
	/**
	 * getBytes uses the platform default charset.
	 */
	public void saveFile(String filename, String content, boolean external) throws IOException{
		File f;
		String packageFolder = context.getApplicationContext().getPackageName();
		
		if(external){
			File extPath = Environment.getExternalStorageDirectory();
			String path = extPath.getPath() + "/" + packageFolder;
			Log.d(TAG, "application external storage folder : "+path);
			File filesDir = new File(path);
			// mkdir also returns false when the folder already exists, so its result is only
			// logged.
			boolean success = filesDir.mkdir();
			Log.d(TAG, "success : "+success);
			f = new File(path+ "/" +transformUrl(filename));
			
		}else{
			
			String path = context.getCacheDir().getAbsolutePath();
			f = new File(path+ "/" +transformUrl(filename));
		}

		

		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes());
		out.close();
	}
	
	
	
	/**
	 * This method never closes the stream, so the caller keeps ownership of it.
	 */
	public void saveFileInBackground(final String filename, final InputStream is, final boolean external, final OnDataSaveListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				try {
					saveFile(filename, is, external);
					if(listener != null) listener.onDataSaved(filename);
					
				} catch (IOException e) {
					if(listener != null) listener.onDataFailedToSave(filename);
				}
			}
		}).start();
		
	}
	
	public void saveFile(String filename, InputStream is, boolean external) throws IOException{
		File f;
		
		String packageFolder = context.getApplicationContext().getPackageName();
		
		if(external){
			File extPath = Environment.getExternalStorageDirectory();
			
			String path = extPath.getPath() + "/" + packageFolder;
			Log.d(TAG, "application external storage folder : "+path);
			File filesDir = new File(path);
			boolean success = filesDir.mkdir();
			Log.d(TAG, "success : "+success);
			f = new File(path+ "/" +transformUrl(filename));
			
		}else{
			
			String path = context.getCacheDir().getAbsolutePath();
			f = new File(path+ "/" +transformUrl(filename));
		}
		
		FileOutputStream out = new FileOutputStream(f);
		byte[] buffer = new byte[50*1024];
		int len;
		// Copying continues until read reports no more bytes, in chunks of at most 50 KiB.
		while ((len = is.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		out.flush();
		out.close();
	}
	

	
	public void saveFileInBackground(final String filename, final InputStream is, final OnDataSaveListener listener) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					saveFile(filename, is);
					if(listener != null) listener.onDataSaved(filename);

				} catch (IOException e) {
					if(listener != null) listener.onDataFailedToSave(filename);
				}
			}
		}).start();
	}
	
	/**
	 * Always writes to the cache directory, where cleanCache and deleteCache can remove the file.
	 */
	public void saveFile(String filename, InputStream is) throws IOException{
		String path = context.getCacheDir().getAbsolutePath();
		File f = new File(path+ "/" +transformUrl(filename));
		FileOutputStream out = new FileOutputStream(f);
		byte[] buffer = new byte[50*1024];
		int len;
		while ((len = is.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		out.flush();
		out.close();
	}
	

	
	/**
	 * Dots and "=" are kept. Different inputs can map to the same name, for example "a/b" and
	 * "a:b" both become "a_b", and the later save overwrites the earlier one.
	 */
	public static String transformUrl(String url)  {
		return new String(url).replace(":", "_").replace("/", "_").replace("?", "_").replace("&", "_").replace("-", "_");
	}
	


}
