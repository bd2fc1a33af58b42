package fr.tallanor.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ISUTools {
  
	public interface DataStorageListener {

		public void onDataLoaded(String data);

		public void onFailToLoadData(String message);

		public void onDataSaved();

		public void onFailToSave(String message);

	}
	
	/**
	 * Current ISUFramework version
	 */
	public static final double ISUFRAMEWORK_VERSION = 1.1;
	/**
	 * All available Twitter official and non-official apps
	 */
	public final static String[] COMMON_TWITTER_APPS = {"com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android"};
	/**
	 * The official package name for the Twitter app
	 */
	public static final String TWITTER_OFFICIAL_APP_PACKAGE_NAME = "com.twitter.android";
	/**
	 * The official package name for the Facebook app
	 */
	public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
	/**
	 * The official profile class name for Facebook
	 */
	public static final String FACEBOOK_PROFILE_CLASS_NAME = "com.facebook.katana.ProfileTabHostActivity";
	/**
	 * The official package name for the YouTube app
	 */
	public static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";
	/**
	 * The official package name for the Dailymotion app
	 */
	public static final String DAILYMOTION_PACKAGE_NAME = "com.dailymotion.dailymotion";
	/**
	 * The server date format
	 */
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	/**
	 * Activate mail software installed on device.
	 *@param activity activity calling sendMail
	 * @param subject mail subject
	 * @param message mail content
	 * @param recipients an array of recipients emails
	 * @param intentTitle intent title
	 */
	public static void sendMail(Activity activity, String subject, String message, String[] recipients, String intentTitle) {
		Intent i = getMailIntent(subject, message, recipients);
		activity.startActivity(Intent.createChooser(i, intentTitle));
	}
	
	/**
	 * Generate an Intent for sending email
	 * @param subject mail subject
	 * @param message mail content
	 * @param recipients an array of recipients emails
	 * @return the mail Intent
	 */
	public static Intent getMailIntent(String subject, String message, String[] recipients) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, recipients);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The message is read as HTML, so markup is rendered and plain line breaks collapse;
		// escape the text if it must stay literal.
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
		return i;
	}
	
	/**
	 * Get accounts Google registered on the device
	 * @param context
	 * @return ArrayList<Account>
	 */
	public static ArrayList<Account> getDeviceAccounts(Context context) {
		AccountManager manager = AccountManager.get(context); 
		// Only Google-type accounts are returned; an empty list means none are registered.
		Account[] aAccounts = manager.getAccountsByType("com.google"); 
		ArrayList<Account> accounts = new ArrayList<Account>();
		for(Account account : aAccounts)
		  accounts.add(account);
		return accounts;
	}
	
	/**
	 * Send a SMS
	 * @param activity sender activity
	 * @param message sms content
	 * @param recipientNumber recipient mobile number
	 */
	public static void sendSMS(Activity activity, String message, String recipientNumber) {
		// A null number gives a bare "smsto:" URI, so the messaging app opens with no recipient.
		Uri smsto = Uri.parse("smsto:" + (recipientNumber == null ? "" : recipientNumber)); 
		Intent it = new Intent(Intent.ACTION_SENDTO, smsto); 
		it.putExtra("sms_body", message);
		activity.startActivity(it);
	}
	
	/**
	 * Call a phone number
	 * @param activity caller activity
	 * @param phoneNumber phone number
	 */
	public static void callNumber(Activity activity, String phoneNumber) {
		 Intent i = new Intent(Intent.ACTION_DIAL);
		 i.setData(Uri.parse("tel:"+phoneNumber));
		 activity.startActivity(i);
	}

	/**
	 * Open a browser to the given URL
	 * @param activity the activity from which you call openWebsite
	 * @param url the URL to open
	 */
	public static void openWebsite(Activity activity, String url) {
		 Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
         activity.startActivity(viewIntent);
	}
	
	/**
	 * Open Google Play frame about an article.
	 * @param activity caller activity
	 * @param packageName the product package name 
	 */
	public static void openGooglePlay(Activity activity, String packageName) {
		try {
			// The market: scheme needs a store app; without one, the same details page opens over
			// the web.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	    } catch (android.content.ActivityNotFoundException anfe) {
	        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
	    }
	}
	
	/**
	 * Open Google Maps with the given destination
	 * @param activity caller activity
	 * @param destinationLocation The destination location
	 */
	public static void openGoogleMaps(Activity activity, Location destinationLocation) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + destinationLocation.getLatitude() + "," + destinationLocation.getLongitude())); 
		// Naming the component explicitly means startActivity throws ActivityNotFoundException
		// when that maps activity is absent; nothing here catches it.
		intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
		activity.startActivity(intent);
	}
	
	/**
	 * Open Google Maps with the given location and the given destination
	 * @param activity caller activity
	 * @param from Current location
	 * @param to Destination location
	 */
	public static void openGoogleMaps(Activity activity, Location from, Location to) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + from.getLatitude() + "," + from.getLongitude() + "&daddr=" + to.getLatitude() + "," + to.getLongitude())); 
		intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
		activity.startActivity(intent);
	}

	/**
	 * Play the given video with the provided URL in the YouTube app
	 * @param activity caller activity
	 * @param url video url
	 */
	public static void playVideo(Activity activity, String url) {
		try { 
            // getPackageInfo is used only as a presence test; an absent app throws
            // NameNotFoundException and the URL opens in a browser instead.
            activity.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE_NAME, 0); 
            Intent intent = new Intent(Intent.ACTION_VIEW); 
            intent.setPackage(YOUTUBE_PACKAGE_NAME); 
            intent.setData(Uri.parse(url)); 
            activity.startActivity(intent);
	    } catch (NameNotFoundException e) {
	        e.printStackTrace();
	        ISUTools.openWebsite(activity, url); 
	    } 
	}
	
	/**
	 * Play the given Dailymotion video with the provided URL in the Dailymotion app
	 * @param activity caller activity
	 * @param url video url
	 */
	public static void playDailymotionVideo(Activity activity, String url) {
		try { 
            activity.getPackageManager().getPackageInfo(DAILYMOTION_PACKAGE_NAME, 0); 
            Intent intent = new Intent(Intent.ACTION_VIEW); 
            intent.setPackage(DAILYMOTION_PACKAGE_NAME); 
            intent.setData(Uri.parse(url)); 
            activity.startActivity(intent);
	    } catch (NameNotFoundException e) {
	        e.printStackTrace();
	        ISUTools.openWebsite(activity, url); 
	    } 
	}
	
	/**
	 * Open PDF file with given filename
	 * @param activity caller activity
	 * @param pdfFileName the PDF file name in cache
	 */
	public static void openPDF(Activity activity, String pdfFileName) {
		Intent intent;   
		try {
			// The file is expected at external storage / package name / cache key, the same layout
			// ISUCacheManager.transformUrl names files under.
			String filePath = Environment.getExternalStorageDirectory() + "/" + activity.getApplicationContext().getPackageName() + "/" + ISUCacheManager.transformUrl(pdfFileName);
			File file = new File(filePath);  
	        Uri path = Uri.fromFile(file);  
	        intent = new Intent(Intent.ACTION_VIEW); 
	        intent.setType("application/pdf");  
	        intent.setDataAndType(path, "application/pdf");
	        PackageManager pm = activity.getPackageManager();
	        List<ResolveInfo> lPDFReaderApps = pm.queryIntentActivities(intent, 0);
	        // Checking for a resolver first means the alert shows without a failed launch; the
	        // catch covers a reader that disappears in between.
	        if(lPDFReaderApps != null && lPDFReaderApps.size() > 0) {
	        	activity.startActivity(Intent.createChooser(intent, "Ouvrir le PDF avec"));  
	        } else {
	        	showNoPDFReaderAlert(activity);
	        }
		} catch (ActivityNotFoundException e) {
			showNoPDFReaderAlert(activity);
		}
	}
	
	/**
	 * Show a notification when user has no app to read PDF
	 * @param parent parent activity
	 */
	private static void showNoPDFReaderAlert(final Activity parent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle("Lecteur de PDF manquant");
		builder.setMessage("Il semblerait que vous n'avez pas de lecteur de PDF sur votre appareil. Pour installer Adobe Reader, cliquez sur \"Installer\"");
		builder.setPositiveButton("Installer",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openGooglePlay(parent, "com.adobe.reader");
			}
		});
		builder.setNegativeButton("Annuler",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		builder.show();
	}
	
	/**
	 * Function to save data locally
	 * @param context context
	 * @param userDataPath File name to save
	 * @param data String to save
	 * @param listener DataStorageListener to get data saved callbacks
	 */
	public static void saveData(Context context, String userDataPath, String data, DataStorageListener listener) {
		boolean isSuccess = false;
		String exceptionThrowed = "";
		try {
			// Private mode replaces an existing file rather than appending to it.
			OutputStream out = context.openFileOutput(userDataPath, Context.MODE_PRIVATE);
			// getBytes uses the platform default charset; loadData decodes with the same default
			// through FileReader.
			out.write(data.getBytes());
			out.close();
			isSuccess = true;
		} catch (FileNotFoundException e) {
			isSuccess = false;
			exceptionThrowed = e.getMessage();
		} catch (IOException e) {
			isSuccess = false;
			exceptionThrowed = e.getMessage();
		}
		// Exactly one callback fires, after the stream work is finished. A failure with no message
		// passes null to onFailToSave.
		if(isSuccess) {
			listener.onDataSaved();
		} else {
			listener.onFailToSave(exceptionThrowed);
		}
	}
	
	/**
	 * Function to save data locally
	 * @param context context
	 * @param userDataPath File name to save
	 * @param data String to save
	 * @return success
	 */
	public static boolean saveData(Context context, String userDataPath, String data) {
		boolean isSuccess = false;
		try {
			OutputStream out = context.openFileOutput(userDataPath, Context.MODE_PRIVATE);
			out.write(data.getBytes());
			out.close();
			isSuccess = true;
		} catch (FileNotFoundException e) {
			isSuccess = false;
		} catch (IOException e) {
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * Function to load data stored locally
	 * @param context context
	 * @param userDataPath File name to load data
	 * @param listener DataStorageListerner to get data loaded callbacks
	 */
	public static void loadData(Context context, String userDataPath, DataStorageListener listener) {
		String exceptionThrowed = "";
		StringBuilder data = new StringBuilder();
		try {
			FileInputStream fin = context.openFileInput(userDataPath);
			BufferedReader br = new BufferedReader(new FileReader(fin.getFD()));
			String line;
		    // Every line, including the last, gets a trailing newline, so an unterminated file
		    // comes back one "\n" longer than it was stored.
		    while ((line = br.readLine()) != null) {
		    	data.append(line);
		    	data.append("\n");
		    }
		    br.close();
		    // Called inside the try, so an IOException thrown by the listener itself would also
		    // reach onFailToLoadData.
		    listener.onDataLoaded(data.toString());
		} catch (FileNotFoundException e) {
			exceptionThrowed = e.getMessage();
			listener.onFailToLoadData(exceptionThrowed);
		} catch (IOException e) {
			exceptionThrowed = e.getMessage();
			listener.onFailToLoadData(exceptionThrowed);
		}
	}
	
	/**
	 * Function to load data stored locally
	 * @param context context
	 * @param userDataPath File name to load data
	 * @return String containing data file content
	 */
	public static String loadData(Context context, String userDataPath) {
		StringBuilder data = new StringBuilder();
		try {
			FileInputStream fin = context.openFileInput(userDataPath);
			BufferedReader br = new BufferedReader(new FileReader(fin.getFD()));
			String line;
		    while ((line = br.readLine()) != null) {
		    	data.append(line);
		    	data.append("\n");
		    }
		    br.close();
		} catch (FileNotFoundException e) { 
		} catch (IOException e) { }
		// A missing or unreadable file returns an empty string, the same result as an empty file.
		return data.toString();
	}
	
	/**
	 * Delete a locally stored file
	 * @param context context
	 * @param userDataPath File name to delete
	 */
	public static void deleteFile(Context context, String userDataPath) {
		context.deleteFile(userDataPath);
	}
	
	/**
	 * Line breaks are dropped: the lines are concatenated with no separator. On failure the
	 * partial text read so far is returned.
	 */
	public static String getAssetStringContent(AssetManager am, String filePath) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStream is = am.open(filePath);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Open the Facebook Application to a profile with the given Facebook id. It will open the web version if the application is not installed
	 * @param activity caller activity
	 * @param fbId the Facebook id
	 */
	public static void openFacebookProfile(Activity activity, String fbId) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		try {
			activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE_NAME, 0);
			intent.setData(Uri.parse("fb://profile/" + fbId));
			Log.d("ISUTools", "Facebook found");
			activity.startActivity(intent);
		} catch (NameNotFoundException e) {
			ISUTools.openWebsite(activity, "http://m.facebook.com/profile.php?id=" + fbId);
		}
	}
	
	/**
	 * Open the Facebook Application to the page with the given Facebook id. It will open the web version if the application is not installed
	 * @param activity
	 * @param fbId
	 */
	public static void openFacebookPage(Activity activity, String fbId) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		try {
			activity.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE_NAME, 0);
			intent.setData(Uri.parse("fb://page/" + fbId));
			Log.d("ISUTools", "Facebook found");
			activity.startActivity(intent);
		} catch (NameNotFoundException e) {
			ISUTools.openWebsite(activity, "http://m.facebook.com/profile.php?id=" + fbId);
		}
	}
	
	/**
	 * Open Twitter official app. If this app is not installed, it opens the web app.
	 * @param activity caller
	 * @param twitterPseudo Twitter username
	 */
	public static void openTwitterProfile(Activity activity, String twitterPseudo) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setType("application/twitter");
		PackageManager packageManager = activity.getPackageManager();
		try {
			// With the official app installed, the twitter: scheme is used; otherwise the mobile
			// web profile opens. Either way the same intent is launched.
			packageManager.getPackageInfo(TWITTER_OFFICIAL_APP_PACKAGE_NAME, 0);
			intent.setData(Uri.parse("twitter://user?screen_name=" + twitterPseudo));
		} catch (NameNotFoundException e) {
			intent.setData(Uri.parse("http://mobile.twitter.com/" + twitterPseudo + "/"));
		}
		activity.startActivity(intent);
	}

	/**
	 * Open the Android add a Contact activity
	 * @param activity caller activity
	 * @param contactDetails HashMap<String, String> containing contact informations.
	 * For example, if you want to add a contact with name : Test and phone number : 06.06.06.06.06 :
	 * HashMap<String, String> contactDetails = new HashMap<String, String>();
	 * 		contactDetails.put("name", "Test");
	 * 		contactDetails.put("phone", "06.06.06.06.06");
	 * 
	 * ISUTools.addContactToAdressBook(Activity activity, HashMap<String, String> contactDetails);
	 * 
	 * The following HashMap keys are available :
	 * 		- name
	 * 		- phone
	 * 		- email
	 * 		- notes
	 */
	public static void addContactToAdressBook(Activity activity, HashMap<String, String> contactDetails) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.dir/contact");
		String filteredString = null;
		intent.putExtra("name", contactDetails.get("name")); 
		// Values that are null or begin with the text "null" are left out, so a missing field is
		// never stored as that text. The name is always put, even when absent.
		if((filteredString = contactDetails.get("phone")) != null && !filteredString.startsWith("null")) { 
			intent.putExtra("phone", contactDetails.get("phone")); 
		}
		if((filteredString = contactDetails.get("email")) != null && !filteredString.startsWith("null")) { 
			intent.putExtra("email", contactDetails.get("email")); 
		}
		if((filteredString = contactDetails.get("notes")) != null && !filteredString.startsWith("null")) { 
			intent.putExtra("notes", contactDetails.get("notes")); 
        }
        activity.startActivity(intent);
	}
	
	/**
	 * Get picture orientation for future correctly rescaling
	 * @param context
	 * @param targetUri
	 * @return the orientation, or -1 if it could not be read
	 */
	public static int getPictureOrientation(Context context, Uri targetUri) {
		int orientation = -1;
		String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
		Cursor cur = context.getContentResolver().query(targetUri, orientationColumn, null, null, null);
		// Only a single-row result is read; zero or several rows give -1. The query can return
		// null, and this line would then throw.
		if (cur.getCount() == 1) {
		    cur.moveToFirst();
		    orientation = cur.getInt(0);
		}
		cur.close();
		return orientation;
	}
	
	/**
	 * Rescale picture according to given Uri (uses ISUTools#getPictureOrientation(Context context, Uri targetUri) to get orientation)
	 * @param context application context
	 * @param bitmap source to rescale
	 * @param newWidth new width scale
	 * @param newHeight new height scale
	 * @param targetUri source Uri of the picture
	 * @return rescaled bitmap with correct orientation
	 */
	public static Bitmap rescalePicture(Context context, Bitmap bitmap, int newWidth, int newHeight, Uri targetUri) {
		Bitmap rescaleBmp;
		// Portrait sources get newWidth x newHeight and landscape or square sources get the two
		// swapped, so callers pass the target size for a portrait picture.
		if(bitmap.getHeight() > bitmap.getWidth()) {
			rescaleBmp = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		} else {
			rescaleBmp = Bitmap.createScaledBitmap(bitmap, newHeight, newWidth, true);
		}
		if(targetUri != null) {
			int orientation = ISUTools.getPictureOrientation(context, targetUri);
			// Only a positive orientation rotates; 0 and the -1 "unreadable" result leave the
			// scaled bitmap as is.
			if(orientation > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				// The rotation runs after scaling, so for 90 or 270 degrees the returned width and
				// height are swapped relative to the scaled size.
				rescaleBmp = Bitmap.createBitmap(rescaleBmp, 0, 0, rescaleBmp.getWidth(), rescaleBmp.getHeight(), matrix, true);
			}
		}
		return rescaleBmp;
	}
	
	/**
	 * Crop picture to get its center
	 * @param pBmp Bitmap to get center
	 * @return Cropped bitmap
	 */
	public static Bitmap centerOfBitmap(Bitmap pBmp) {
		// A copy is taken first so the returned bitmap is never the caller's own instance, even
		// when no crop applies.
		Bitmap bmp = Bitmap.createBitmap(pBmp);
		int width = bmp.getWidth();      
		int height = bmp.getHeight(); 
		if(width < height) {
			// A portrait picture is cropped only when its height exceeds width plus a quarter of
			// it. For 400x600, 400/4 + 400 = 500 < 600, so the square of 400 starts 100 pixels
			// down. A 400x480 picture is returned uncropped.
			if(((width/4)+width) < height) {
				bmp = Bitmap.createBitmap(bmp, 0, width/4, width, width);
			}
		} else {
			// Mirror of the portrait case: for 600x400, 100 + 400 = 500 < 600, so a 400 square
			// starting 100 pixels from the left is kept. The offset is a quarter of the short
			// side, not half of the surplus, so the crop is only centred when the long side is 1.5
			// times the short side.
			if(((height/4)+height) < width) {
				bmp = Bitmap.createBitmap(bmp, +(height/4), 0, height, height);
			}
		}
		return bmp;
	}
	
	/**
	 * Convert date with string format to string
	 * @param oldDateFormat date format in source string
	 * @param newDateFormat date format in returned string
	 * @param dateToFormat date to convert in String format
	 * @return converted date in String format
	 */
	public static String convertDateFormat(String oldDateFormat, String newDateFormat, String dateToFormat) {
		// Returns null when dateToFormat does not match oldDateFormat. Both formats use the French
		// locale, so month and day names are read and written in French.
		String stringDate = null;
		SimpleDateFormat oldSdf = new SimpleDateFormat(oldDateFormat, Locale.FRANCE);
		try {
			Date oldDateFormatDate = oldSdf.parse(dateToFormat);
			SimpleDateFormat newSdf = new SimpleDateFormat(newDateFormat, Locale.FRANCE);
			stringDate = newSdf.format(oldDateFormatDate);
		} catch (ParseException e) { e.printStackTrace(); }
		return stringDate;
	}
	
	/**
	 * Generate date formatted and return its String representation
	 * @param millis milliseconds since epoch time
	 * @return String representation
	 */
	public static String formatDate(long millis) {
		SimpleDateFormat sdf = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.FRANCE);
		Date date = new Date(millis);
		return sdf.format(date);
	}
	
	/**
	 * Check if the device is a tablet or not
	 * @param context
	 * @return true if the device is a tablet
	 */
	public static boolean isTablet(Activity context){
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (xlarge || large) {
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// A large or xlarge screen counts as a tablet only at these densities; any other
			// density, including ones not listed, returns false.
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || 
					metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ||
					metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
					metrics.densityDpi == DisplayMetrics.DENSITY_TV ||
					metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true; 
			}
		}
		return false;
	}
	
	/**
	 * Get the screen density
	 * @param context context
	 * @return the screen density in dpi
	 */
	public static int getScreenDensity(Context context) {
	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    mgr.getDefaultDisplay().getMetrics(metrics);
	    return metrics.densityDpi;
	}
	
	/**
	 * Return scale to convert dp to pixel
	 * @param context
	 * @return Current screen scale
	 */
	public static float getScale(Context context) {
		// 160 dpi is the baseline where one dp equals one pixel: 240 dpi gives 1.5, 320 dpi gives
		// 2.0.
		return getScreenDensity(context) / 160.0f;
	}
	
	/**
	 * Return current OS version
	 * @return int API Level from OS system
	 */
	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Return the maximum heap memory
	 * @return Maximum heap memory in MB
	 */
	public static long getHeapMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Integer division truncates to whole megabytes; 201,326,592 bytes gives 192.
		return runtime.maxMemory() / (1024 * 1024);
	}
	
	/**
	 * Get available cores.
	 * @return Available cores number
	 */
    public static int getAvailableCores() {  
        Runtime runtime = Runtime.getRuntime();
        return runtime.availableProcessors();
    }
    
    /**
     * Get classes.dex last modified time date
     * @param context
     * @return milliseconds since epoch
     */
    public static long getLastCompilationDate(Context context) {
    	final PackageManager packageManager = context.getPackageManager();
    	long time = 0L;
		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			// The zip entry time is the build time of classes.dex. Without a readable package or
			// classes.dex entry this stays 0L, which printInformations formats as the epoch.
			if (ze != null)
				time = ze.getTime();
			zf.close();
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return time;
    }
    
    /**
     * Check if application is in debug mode
     * @param c
     * @return true if the app is in debug mode
     */
    public static boolean isInDebugMode(Context c){    
        PackageManager pm = c.getPackageManager();    
        ApplicationInfo ai = new ApplicationInfo();    
        try {    
            ai = pm.getApplicationInfo(c.getPackageName(), 0);    
        } catch (NameNotFoundException e) {    
            return false;    
        }    
        // A package that cannot be found reports false rather than throwing.
        return (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));    
    }
    
	@SuppressLint("NewApi")
	public static void printInformations(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat(ISUTools.SERVER_DATE_FORMAT, Locale.FRANCE);
        Date compilationDate = new Date(ISUTools.getLastCompilationDate(context));
    	Log.d("ISUTools", "Android version : " + ISUTools.getOSVersion() + "(" + Build.VERSION.CODENAME + ")");
        Log.d("ISUTools", "Heap size: " + ISUTools.getHeapMemory());
        Log.d("ISUTools", "Number of cores : " + ISUTools.getAvailableCores());
        Log.d("ISUTools", "Screen density : " + ISUTools.getScreenDensity(context));
        // smallestScreenWidthDp only exists from HONEYCOMB_MR2 on, hence the guard and the lint
        // suppression above.
        if(ISUTools.getOSVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	Log.d("ISUTools", "SmallestScreenWidth : " + context.getApplicationContext().getResources().getConfiguration().smallestScreenWidthDp);
        }
        Log.d("ISUTools", "Compilation date : " + sdf.format(compilationDate));
        Log.d("ISUTools", "ISUFramework version : " + ISUTools.ISUFRAMEWORK_VERSION);
    }
	
	/**
	 * Convert byte array to HexString format
	 * @param bytes
	 * @return HexString  
	 */
	public static String toHexString(byte[] bytes) {
		// Signum 1 reads the bytes as an unsigned magnitude, so a first byte of 0xff never
		// produces a minus sign.
		BigInteger bi = new BigInteger(1, bytes);
		// Width is two hex digits per byte, zero-padded, so leading zero bytes survive: {0x00,
		// 0x0f} gives "%04x" and "000f". An empty array gives "%0x", which String.format rejects.
		return String.format("%0" + (bytes.length << 1) + "x", bi);
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
  
	/*-------------- API Level Constants ----------------------*/
	public static final int FROYO = 8;
	public static final int GINGERBREAD = 9;
	public static final int HONEYCOMB = 11;
	public static final int ICE_CREAM_SANDWICH = 14;
	public static final int JELLY_BEAN = 16;
}
