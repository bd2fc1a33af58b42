/*
 * Acts as the app's one shared store and gateway for remote content. It downloads a JSON catalogue
 * of expeditions, diffusions, products, topics and partners, parses it into public lists, and
 * caches the raw text on disk, so a failed request can fall back to the saved copy or to the
 * bundled asset. Registered DataFactoryListener objects learn of success, failure and preload
 * progress through the fire methods. Once the catalogue is loaded, preloadBitmaps walks the lists
 * on a timer thread and starts throttled image downloads whose callbacks share runningTasks and
 * the preload counters. Separate request methods talk to the live service for questions, votes,
 * login, geolocation and chat, each reporting to a listener, while favorites live in memory and
 * are mirrored to favorites.json.
 */
package tv.torsatec.rendezvous.factories;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.facebook.android.Facebook;

import fr.tallanor.framework.ISUCacheManager;
import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.cloud.ISUCloudUserClient;
import fr.tallanor.framework.cloud.models.User;
import fr.tallanor.framework.net.ISUAsyncImage;
import fr.tallanor.framework.net.ISUHttpRequest;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.torsatec.rendezvous.models.ChatMessage;
import tv.torsatec.rendezvous.models.ChatThread;
import tv.torsatec.rendezvous.models.Diffusion;
import tv.torsatec.rendezvous.models.Expedition;
import tv.torsatec.rendezvous.models.Favorite;
import tv.torsatec.rendezvous.models.Live;
import tv.torsatec.rendezvous.models.Partner;
import tv.torsatec.rendezvous.models.Picture;
import tv.torsatec.rendezvous.models.Product;
import tv.torsatec.rendezvous.models.Question;
import tv.torsatec.rendezvous.models.ScheduledAlert;
import tv.torsatec.rendezvous.models.Topic;

/**
 * One instance is built by createInstance. Most members are public fields that callers read
 * directly, so a list may be replaced (parseData, parseFavorites) or set to null (unload) between
 * two reads.
 */
public class DataFactory
{
	static public final String TAG = "DataFactory";

	// Variables
	private JSONObject data;

	/**
	 * Parsed catalogue lists, null until the first parseData. That method empties the old lists
	 * and then swaps in new ones, so references kept from an earlier parse end up empty.
	 */
	public ArrayList<Expedition> expeditions;
	public ArrayList<Diffusion> diffusions;
	public ArrayList<Product> products;
	public ArrayList<Topic> topics;
	public ArrayList<Partner> partners;
	/**
	 * Last live block returned by getLiveInfos or getQuestions; null until one of them succeeds.
	 */
	public Live live;
	/**
	 * Session for the signed-in user; its token and expiry are restored from Preferences at
	 * construction.
	 */
	public Facebook facebookInstance;
	/**
	 * Second session built with a fixed token and expiry 0, kept apart from the user's session.
	 */
	public Facebook facebookCommentInstance;
	public int randomBackground;
	/**
	 * Null until loadFavorites or parseFavorites runs; addFavorite, removeFavorite, isInFavorite
	 * and saveFavorites all dereference it.
	 */
	public ArrayList<Favorite> favorites;
	public Context context;
	public ArrayList<ScheduledAlert> alerts;
	/**
	 * Downloads started but not yet finished. The preload loops poll its size as their throttle,
	 * and cancelRunningTasks cancels whatever is in it.
	 */
	List<ISUAsyncImage> runningTasks;
	/**
	 * Replaced on each successful getQuestions.
	 */
	public ArrayList<Question> questions;

	/**
	 * Progress counters for preloadBitmaps. The target is set on the timer thread, and the count
	 * rises through addPreloaded from both that thread and the image callbacks.
	 */
	public int totalPreloadable;
	public int totalPreloaded;

	/**
	 * preloading keeps a second preloadBitmaps call from starting another pass while one runs.
	 * canPreload is the flag the preload loops check to stop early. hasCheckedForLive turns true
	 * after the first successful getLiveInfos.
	 */
	boolean preloading = false;
	boolean canPreload = true;
	boolean hasCheckedForLive = false;

	// Data factory listener
	private List<DataFactoryListener>	_listeners = new ArrayList<DataFactoryListener>();

	// Static
	private static DataFactory instance;

	/**
	 * Only the first call builds the instance, so the Context passed then is the one kept; later
	 * calls ignore their argument and return the same object.
	 */
	public static DataFactory createInstance(Context pContext)
	{
		if(instance==null)
		{
			instance = new DataFactory(pContext);
		}
		return instance;
	}

	/**
	 * Returns null until createInstance has been called.
	 */
	public static DataFactory getInstance()
	{
		return instance;
	}

	private DataFactory(Context pContext)
	{
		context = pContext;
		// Added to on the timer thread and removed from by the image callbacks on the main thread.
		runningTasks = Collections.synchronizedList(new ArrayList<ISUAsyncImage>());

		// Facebook
		facebookInstance = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Restores the saved user session, so a login from an earlier run carries over without
		// signing in again.
		facebookInstance.setAccessToken(Preferences.getInstance().getFacebookAccessToken());
		facebookInstance.setAccessExpires(Preferences.getInstance().getFacebookAccessExpires());
		
		facebookCommentInstance = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebookCommentInstance.setAccessToken("YOUR_FACEBOOK_APP_ACCESS_TOKEN");
		facebookCommentInstance.setAccessExpires(0);

		// The location manager is fetched once here and handed out by getLocationManager.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Either reuses the parsed catalogue or downloads a fresh one. Every path ends in a listener
	 * event: fireDataReceived on success, or fireDataReceptionFailed after loadData falls back to
	 * stored data.
	 */
	public void updateData(boolean forceReload)
	{
		Log.d(TAG,"last update : "+Preferences.getInstance().getLastDataUpdate());
		Log.d(TAG,"current date: "+System.currentTimeMillis());

		// Cached data is reused for one hour
		if(!forceReload&&Preferences.getInstance().getLastDataUpdate()+(1000*60*60)>System.currentTimeMillis()&&expeditions!=null&&expeditions.size()>1)
		{
			// The cache is taken only when forceReload is false, the last saved download is under
			// 3,600,000 ms old and at least two expeditions are parsed. For example, a save made
			// 59 minutes ago is reused, and one made 60 minutes ago is refetched.
			Log.d(TAG,"Using data cache");
			fireDataReceived();
		}
		else
		{
			Log.d(TAG,"Requesting new data");

			// The connect timeout is 3 s and the read timeout 15 s. The request runs
			// asynchronously and reports through the listener below.
			ISUHttpRequest request = new ISUHttpRequest("http://data-service.example/api.json");
			request.setUsername("DATA_API_USERNAME");
			request.setPassword("DATA_API_PASSWORD");
                        request.setConnectTimeout(3000);
                        request.setSocketTimeout(15000);
			request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
				@Override
				public void onISUHttpRequestCompleted(ISUHttpRequest request) {
					String result = request.getResult();

					// Statuses 200 to 399 with a body count as answered. Anything else, such as
					// 404 or a null result, takes the same failure path as a network error.
					if(request.getStatusCode()<200||request.getStatusCode()>=400||result==null)
					{
						onISUHttpRequestFailed("HTTP status "+request.getStatusCode());
					}
					else
					{
						try {
							JSONObject tmpJson = new JSONObject(result);
							// A missing success key throws JSONException and is handled as a
							// failure below.
							if(tmpJson.getBoolean("success"))
							{
								// Order matters. parseData reads this field and nulls it when
								// done, saveData persists the raw text and stamps the update time,
								// and only then are listeners told.
								data = tmpJson;
								parseData();
								saveData(result);
								fireDataReceived();
							}
							else
							{
								// The service answered but refused. Fall back to stored data and
								// pass the service's JSON body, unchanged, to the listeners.
								loadData();
								fireDataReceptionFailed(tmpJson);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							onISUHttpRequestFailed(e.getMessage());
						}
					}

				}

				@Override
				public void onISUHttpRequestFailed(String error) {
					Log.d(TAG,"Request failed:"+error);
					// Builds a failure object shaped like a service reply (success false, plus the
					// error text when there is one), so listeners handle both kinds of failure
					// alike.
					JSONObject response = new JSONObject();
					try {
						response.put("success",false);
						if(error!=null) response.put("error",error);
					} catch(JSONException e) {
						e.printStackTrace();
					}
					loadData();
					fireDataReceptionFailed(response);
				}
			});
			request.execute();


		}
	}

	/**
	 * True once any parse has run, even if the expeditions array was missing and the list is
	 * empty; unload resets it to false.
	 */
	public boolean hasData()
	{
		return expeditions!=null;
	}

	/**
	 * Turns the JSON held in data into the five lists, and requires data to be non-null. Each
	 * section has its own try, so a missing or malformed key leaves only that list empty while the
	 * others still fill.
	 */
	public void parseData()
	{
		// Clear data
		if(expeditions!=null) expeditions.clear();
		if(diffusions!=null) diffusions.clear();
		if(products!=null) products.clear();
		if(topics!=null) topics.clear();
		if(partners!=null) partners.clear();

		// Create containers
		expeditions = new ArrayList<Expedition>();
		diffusions = new ArrayList<Diffusion>();
		products = new ArrayList<Product>();
		topics = new ArrayList<Topic>();
		partners = new ArrayList<Partner>();

		// Parse expeditions
		try {
			JSONArray jsonArray = data.getJSONArray("expeditions");
			for(int i=0;i<jsonArray.length();i++)
			{
				// An element that fails mid-array stops this loop, keeping the items already
				// added.
				expeditions.add(new Expedition(jsonArray.getJSONObject(i)));
			}
			// Each parsed array is removed from data, and data is dropped at the end, so the raw
			// JSON can be collected.
			data.remove("expeditions");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Parse diffusions
		try {
			JSONArray jsonArray = data.getJSONArray("diffusions");
			for(int i=0;i<jsonArray.length();i++)
			{
				diffusions.add(new Diffusion(jsonArray.getJSONObject(i)));
			}
			data.remove("diffusions");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Parse products
		try {
			JSONArray jsonArray = data.getJSONArray("products");
			for(int i=0;i<jsonArray.length();i++)
			{
				products.add(new Product(jsonArray.getJSONObject(i)));
			}
			data.remove("products");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Parse topics
		try {

			JSONArray jsonArray = data.getJSONArray("topics");
			for(int i=0;i<jsonArray.length();i++)
			{
				topics.add(new Topic(jsonArray.getJSONObject(i)));
			}
			data.remove("topics");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Parse partners
		try
		{
			JSONArray jsonArray = data.getJSONArray("partners");
			for(int i=0;i<jsonArray.length();i++)
			{
				partners.add(new Partner(jsonArray.getJSONObject(i)));
			}
			data.remove("partners");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		data = null;
		System.gc();

	}

	/**
	 * Reads a Facebook user JSON, stores the id and name in Preferences, and returns request
	 * parameters. fb_id is raw, fb_name and city are URL-encoded, and email is raw; city and email
	 * become empty strings when absent. Any JSON error returns null, though the id and name may
	 * already have been saved.
	 */
	public Map<String,Object> parseFBUserInfos(String json)
	{
		Log.d(TAG,"fb json result:"+json);

		Map<String,Object> infos = new HashMap<String,Object>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Preferences.getInstance().setFacebookId(jsonObject.getString("id"));
			Preferences.getInstance().setFacebookName(jsonObject.getString("name"));
			infos.put("fb_id", jsonObject.getString("id"));
			infos.put("fb_name", Uri.encode(jsonObject.getString("name")));
			// location.name becomes city; for example, a location named "Lyon, France" is sent as
			// Lyon%2C%20France.
			if(!jsonObject.isNull("location"))
				infos.put("city", Uri.encode(jsonObject.getJSONObject("location").getString("name")));
			else
				infos.put("city", "");
			if(!jsonObject.isNull("email"))
				infos.put("email", jsonObject.getString("email"));
			else
				infos.put("email", "");

			// Update cloud user
			User user = new User(jsonObject);
			ISUCloudUserClient.getInstance().updateUser(user);

		} catch (JSONException e) {
			infos = null;
			e.printStackTrace();
		}
		return infos;
	}

	/**
	 * Always replaces favorites with a new list before parsing. A bad document therefore leaves an
	 * empty list, and a bad element keeps the ones before it.
	 */
	public void parseFavorites(String strData)
	{
		favorites = new ArrayList<Favorite>();
		try {
			JSONObject jsonObject = new JSONObject(strData);
			JSONArray jsonFavorites = jsonObject.getJSONArray("favorites");
			for(int i=0;i<jsonFavorites.length();i++) {
				Log.d(TAG,"Favorite found");
				Favorite newFavorite = new Favorite(jsonFavorites.getJSONObject(i));
				favorites.add(newFavorite);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * favorites must already be set. The whole list is written back after the add, and duplicates
	 * are not checked.
	 */
	public void addFavorite(Favorite favorite)
	{
		favorites.add(favorite);
		saveFavorites();
	}

	/**
	 * Removes only the first entry that isEqualTo reports as matching; the file is rewritten
	 * whether or not anything was removed.
	 */
	public void removeFavorite(Favorite favoriteToRemove)
	{
		Favorite favoriteSelected = null;
		for (Favorite favorite: favorites) {
			if(favoriteToRemove.isEqualTo(favorite)) {
				favoriteSelected = favorite;
				break;
			}
		}
		if(favoriteSelected != null) favorites.remove(favoriteSelected);
		saveFavorites();
	}

	/**
	 * Maps favorites to Picture objects through their expedition, keeping the order of favorites.
	 */
	public ArrayList<Picture> getFavoritePictures()
	{
		ArrayList<Picture> pictures = new ArrayList<Picture>();
		Picture picture;
		if(favorites != null && favorites.size() > 0) {
			for (Favorite favorite : favorites) {
				Log.d(TAG,"favorite("+favorite.expeditionId+","+favorite.pictureId+")");
				Expedition expedition = findExpeditionById( favorite.expeditionId);
				// A favorite whose expedition is no longer in the data is left out.
				if(expedition == null)
					continue;
				// pictureId counts from 1 across free then premium pictures. With 5 free pictures,
				// pictureId 3 gives free index 2; pictureId 7, with a first premium sortOrder of
				// 6, gives premium index 1.
				if(favorite.pictureId <= expedition.freePictures.size()) {
					picture = expedition.freePictures.get(favorite.pictureId-1);
				} else {
					picture = expedition.premiumPictures.get(favorite.pictureId - expedition.premiumPictures.get(0).sortOrder);
				}
				pictures.add(picture);
			}
		}
		return pictures;
	}

	/**
	 * Matches on expeditionId and pictureId directly rather than through isEqualTo; favorites must
	 * be non-null.
	 */
	public boolean isInFavorite(Favorite favoriteToFind) {
		boolean isFavorite = false;
		for(Favorite favorite: favorites)
		{
			if(favoriteToFind.expeditionId==favorite.expeditionId&&favoriteToFind.pictureId==favorite.pictureId)
			{
				isFavorite = true;
				break;
			}
		}
		return isFavorite;
	}

	/**
	 * Linear scan returning the first expedition with this id, or null; expeditions must have been
	 * parsed.
	 */
	public Expedition findExpeditionById(int id)
	{
		Expedition expeditionFound = null;
		for(Expedition expedition:expeditions)
		{
			if(expedition.id==id)
			{
				expeditionFound = expedition;
				break;
			}
		}
		return expeditionFound;
	}

	public Partner findPartnerById(int id)
	{
		Partner partnerFound = null;
		for(Partner partner: partners)
		{
			if(partner.getId() == id)
			{
				partnerFound = partner;
				break;
			}
		}
		return partnerFound;
	}

	/**
	 * Case-insensitive match on the partner name; a null name matches nothing.
	 */
	public Partner findPartnerByName(String name)
	{
		Partner partnerFound = null;
		for(Partner partner: partners)
		{
			if(partner.getName().equalsIgnoreCase(name))
			{
				partnerFound = partner;
				break;
			}
		}
		return partnerFound;
	}

	/**
	 * Exact string match on postId; id must be non-null, as compareTo dereferences it.
	 */
	public Topic findTopicByPostId(String id)
	{
		Topic topicFound = null;
		for(Topic topic:topics)
		{
			if(topic.postId.compareTo(id)==0)
			{
				topicFound = topic;
				break;
			}
		}
		return topicFound;
	}

	/**
	 * Builds the query by hand. Each entry becomes key=value joined by &, in the map's iteration
	 * order, so values must arrive already URL-encoded; for example, {fb_id=42, text=Hi} may give
	 * api/submit_question?fb_id=42&text=Hi.
	 */
	public void askQuestion(Map<String,Object> params,final QuestionsListener pListener)
	{
		final QuestionsListener listener = pListener;
		String method = "api/submit_question?";
		boolean withAnd = false;
		for (Map.Entry<String,Object> entry: params.entrySet())
		{
			Log.d(TAG,entry.getKey()+":"+entry.getValue());
			if(withAnd) method += "&";
			method += entry.getKey()+"="+entry.getValue();
			withAnd = true;
		}
		Log.d(TAG,"http://live-service.example/"+method);
		ISUHttpRequest request = new ISUHttpRequest("http://live-service.example/"+method);
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				Log.d(TAG, "question submitted result : " + result);
				try {
					JSONObject jsonResult = new JSONObject(result);
					// On success the share_link is handed to the listener. A missing link, bad
					// JSON or a false flag all end in onQuestionSubmitFailed.
					if (jsonResult.getBoolean("success")) {
						listener.onQuestionSubmitted(jsonResult.getString("share_link"));
					} else {
						listener.onQuestionSubmitFailed();
					}
				} catch (JSONException e) {
					listener.onQuestionSubmitFailed();
				}
			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onQuestionSubmitFailed();
			}
		});
		request.execute();

	}

	/**
	 * Builds the same hand-made query as askQuestion, against the vote endpoint. Only
	 * onVotedSuccessFully or onVoteFailed is called on the listener.
	 */
	public void voteQuestion(Map<String,Object> params,final QuestionsListener pListener)
	{
		final QuestionsListener listener = pListener;
		String method = "api/vote_question?";
		boolean withAnd = false;

		Log.d(TAG,"voteQuestion");

		for(Map.Entry<String,Object> entry: params.entrySet())
		{
			Log.d(TAG,entry.getKey()+":"+entry.getValue());
			if(withAnd) method += "&";

			method += entry.getKey()+"="+entry.getValue();

			withAnd = true;
		}

		ISUHttpRequest request = new ISUHttpRequest("http://live-service.example/"+method);
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				Log.d(TAG, "vote result : " + result);
				try {
					JSONObject jsonResult = new JSONObject(result);
					if (jsonResult.getBoolean("success")) {
						listener.onVotedSuccessFully();
					} else {
						listener.onVoteFailed();
					}
				} catch (JSONException e) {
					listener.onVoteFailed();
				}
			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onVoteFailed();
			}
		});
		request.execute();
	}


	/**
	 * Starts one background pass that downloads expedition headers, guest pictures and maps, then
	 * partner headers, counting each item in totalPreloaded. Calling it again while a pass runs
	 * only re-enables canPreload. expeditions and partners must be non-null by the time the task
	 * runs.
	 */
	public void preloadBitmaps()
	{
		canPreload = true;
		if(!preloading)
		{
			preloading = true;
			// Preload bmp into disk cache
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// The target count is three images per expedition, one per partner, plus 5
					// counted at once. For example, 10 expeditions and 2 partners give 37, of
					// which 5 are reported immediately.
					totalPreloadable = expeditions.size()*3 + partners.size() + 5;
					final ISUCacheManager cacheManager = new ISUCacheManager(context);
					boolean exists;
					resetPreloaded();
					addPreloaded(5);
					for(Expedition expedition:expeditions)
					{
						// cancelRunningTasks clears canPreload, which ends this loop at the next
						// expedition.
						if(!canPreload)
							break;
						// Load header
						if(expedition.getHeaderExpedition(context)!=null)
						{
							// A header that is already available counts as done without a
							// download.
							addPreloaded();
						}
						else
						{
							// Header downloads run asynchronously; the callback uses the id set
							// here to name the header file.
							ISUAsyncImage asyncImage = new ISUAsyncImage(context,expedition.backgroundUrl);
							asyncImage.setId(expedition.id);
							asyncImage.preferCache(true);
							asyncImage.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
								@Override
								public void onImageLoaded(ISUAsyncImage isuAsyncImage) {
									Bitmap originalBmp = isuAsyncImage.getBitmap();
									// Keeps the bottom 300 rows at full width, or the whole image
									// if it is shorter; for example, a 1024-high image yields rows
									// 724 to 1023.
									int heightOffset = Math.min(300,originalBmp.getHeight());
									Bitmap bmp = Bitmap.createBitmap(originalBmp,0,originalBmp.getHeight()-heightOffset,originalBmp.getWidth(),heightOffset,null,true);
									// createBitmap can return the source itself when the region is
									// the whole image, so the original is recycled only when a new
									// bitmap was made.
									if(bmp!=originalBmp) originalBmp.recycle();
									FileOutputStream out;
									try {
										// Written as JPEG at quality 80 into the app cache
										// directory as header_expedition_<id>.jpg. A write error
										// is only logged, and the item still counts as done.
										out = new FileOutputStream(context.getCacheDir().getAbsolutePath()+"/header_expedition_"+isuAsyncImage.getId()+".jpg");
										bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
										out.close();
										bmp.recycle();
									} catch (IOException e) {
										Log.d(TAG,"Header write failed");
									}
									System.gc();
									addPreloaded();
									isuAsyncImage.getBitmap().recycle();
									runningTasks.remove(isuAsyncImage);
								}

								@Override
								public void onImageFailed(ISUAsyncImage isuAsyncImage) {
									// Failures still count, so the progress total can be reached.
									addPreloaded();
									runningTasks.remove(isuAsyncImage);
								}
							});
							// Added before execute so the throttle below sees it at once.
							runningTasks.add(asyncImage);
							asyncImage.execute();
						}

						// Load guest pictures
						InputStream is = cacheManager.getStreamForUrl(expedition.guestPictureUrl, ISUCacheManager.FileType.IMAGE);
						if(is!=null)
							exists = true;
						else
							exists = false;

						if(exists)
						{
							addPreloaded();
							try {
								is.close();
							} catch (IOException e) {
							}
						}
						else
						{

							ISUAsyncImage guestPicture = new ISUAsyncImage(context,expedition.guestPictureUrl);
							guestPicture.setId(expedition.id);
							guestPicture.preferCache(true);
							guestPicture.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
								@Override
								public void onImageLoaded(ISUAsyncImage isuAsyncImage) {
									System.gc();
									addPreloaded();
									isuAsyncImage.getBitmap().recycle();
									runningTasks.remove(isuAsyncImage);
								}

								@Override
								public void onImageFailed(ISUAsyncImage isuAsyncImage) {
									addPreloaded();
									runningTasks.remove(isuAsyncImage);
								}
							});
							runningTasks.add(guestPicture);
							guestPicture.execute();
						}
						// Throttle: polls every 10 ms until fewer downloads are in flight than
						// there are available cores. For example, with 4 cores and 4 pending
						// downloads, the timer thread waits until a callback removes its task.
						while(runningTasks.size()>=ISUTools.getAvailableCores())
						{
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// Load maps
					for(Expedition expedition:expeditions)
					{
						if(!canPreload)
							break;
						// Maps follow the same cached-or-download rule as guest pictures.
						InputStream is = cacheManager.getStreamForUrl(expedition.mapUrl, ISUCacheManager.FileType.IMAGE);
						if(is!=null)
							exists = true;
						else
							exists = false;

						if(exists)
						{
							addPreloaded();
							try {
								is.close();
							} catch (IOException e) {
							}
						}
						else
						{
							ISUAsyncImage mapPicture = new ISUAsyncImage(context,expedition.mapUrl);
							mapPicture.setId(expedition.id);
							mapPicture.preferCache(true);
							mapPicture.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
								@Override
								public void onImageLoaded(ISUAsyncImage isuAsyncImage) {
									System.gc();
									addPreloaded();
									isuAsyncImage.getBitmap().recycle();
									runningTasks.remove(isuAsyncImage);
								}

								@Override
								public void onImageFailed(ISUAsyncImage isuAsyncImage) {
									addPreloaded();
									runningTasks.remove(isuAsyncImage);
								}
							});
							runningTasks.add(mapPicture);
							mapPicture.execute();
						}

                        // Waits only while in-flight downloads reach the core count and either
                        // fewer than two are running or the reported heap figure is under 48. For
                        // example, 4 cores, 4 running and a heap figure of 100 let the loop move
                        // on without waiting.
                        while(runningTasks.size()>=ISUTools.getAvailableCores()
                                &&(runningTasks.size()<2
                                    ||ISUTools.getHeapMemory()<48))
                        {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
					}

					// Load partner headers
					for(Partner partner:partners)
					{
						// Partner headers are not throttled, so each one missing from the cache
						// starts a download at once.
						if(!canPreload)
							break;

						// Load header
						if(partner.getHeader(context)!=null)
						{
							addPreloaded();
						}
						else
						{
							ISUAsyncImage asyncImage = new ISUAsyncImage(context,partner.getBackgroundUrl());
							asyncImage.setId(partner.getId());
							asyncImage.preferCache(true);
							asyncImage.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
								@Override
								public void onImageLoaded(ISUAsyncImage isuAsyncImage) {
									Bitmap originalBmp = isuAsyncImage.getBitmap();
									int heightOffset = Math.min(300,originalBmp.getHeight());
									Bitmap bmp = Bitmap.createBitmap(originalBmp,0,originalBmp.getHeight()-heightOffset,originalBmp.getWidth(),heightOffset,null,true);
									if(bmp!=originalBmp) originalBmp.recycle();
									FileOutputStream out;
									try {
										// Same crop and save as expedition headers, stored as
										// header_partner_<id>.jpg.
										out = new FileOutputStream(context.getCacheDir().getAbsolutePath()+"/header_partner_"+isuAsyncImage.getId()+".jpg");
										bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
										out.close();
										bmp.recycle();
									} catch (IOException e) {
										Log.d(TAG,"Header write failed");
									}
									System.gc();
									addPreloaded();
									isuAsyncImage.getBitmap().recycle();
									runningTasks.remove(isuAsyncImage);
								}

								@Override
								public void onImageFailed(ISUAsyncImage isuAsyncImage) {
									addPreloaded();
									runningTasks.remove(isuAsyncImage);
								}
							});
							runningTasks.add(asyncImage);
							asyncImage.execute();
						}
					}

				}
			};

			// A new Timer runs the task once after 100 ms on its own thread, so this method
			// returns immediately.
			Timer timer = new Timer();
			timer.schedule(task,100);
		}

	}

	/**
	 * Warms the cache with the thumbnail and full image of every free picture. Unlike
	 * preloadBitmaps, it runs on the caller's thread and blocks there while the throttle waits,
	 * and it does not touch the preload counters.
	 */
	public void preloadFreePictures()
	{
		for(Expedition expedition:expeditions)
		{
			// Checked once per expedition, so cancelling takes effect before the next expedition's
			// pictures.
			if(!canPreload)
				break;
			for(Picture picture: expedition.freePictures)
			{
				ISUAsyncImage thumbImage = new ISUAsyncImage(context,picture.thumbUrl);
				thumbImage.setId(expedition.id);
				thumbImage.preferCache(true);
				thumbImage.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
					@Override
					public void onImageLoaded(ISUAsyncImage isuAsyncImage) {
						System.gc();
						runningTasks.remove(isuAsyncImage);
					}

					@Override
					public void onImageFailed(ISUAsyncImage isuAsyncImage) {
						runningTasks.remove(isuAsyncImage);
					}
				});
				runningTasks.add(thumbImage);
				thumbImage.execute();

				ISUAsyncImage fullImage = new ISUAsyncImage(context,picture.imageUrl);
				fullImage.setId(expedition.id);
				fullImage.preferCache(true);
				fullImage.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
					@Override
					public void onImageLoaded(ISUAsyncImage isuAsyncImage) {
						System.gc();
						runningTasks.remove(isuAsyncImage);
					}

					@Override
					public void onImageFailed(ISUAsyncImage isuAsyncImage) {
						runningTasks.remove(isuAsyncImage);
					}
				});
				runningTasks.add(fullImage);
				fullImage.execute();

				while(runningTasks.size()>=ISUTools.getAvailableCores()
					&&(runningTasks.size()<2
						||ISUTools.getHeapMemory()<48))
				{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Asks for the latest questions with limit 5 but keeps only the live block; the URL ends in
	 * last_questions?&limit=5.
	 */
	public void getLiveInfos(final LiveListener pListener)
	{
		final LiveListener listener = pListener;
		String url = "http://live-service.example/"+"api/last_questions?";
		url += "&limit="+5;

		ISUHttpRequest request = new ISUHttpRequest(url);
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				try {
					JSONObject jsonResult = new JSONObject(result);
					Log.d(TAG,"get live result : "+result);
					if(jsonResult.getBoolean("success")) {
						live = new Live(jsonResult.getJSONObject("live"));
						listener.onLiveInfosReceived();
						// Set only after a successful reply, and after the listener has been
						// called.
						hasCheckedForLive = true;
					} else {
						listener.onLiveInfosFailed();
					}
				} catch (JSONException e) {
					listener.onLiveInfosFailed();
				}
			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onLiveInfosFailed();
			}
		});
		request.execute();
	}


	/**
	 * Adds fb_id when a Facebook id is stored and limit when it is non-zero. For example, id 42
	 * and limit 10 give last_questions?fb_id=42&limit=10, while no id and limit 0 give a bare
	 * last_questions?.
	 */
	public void getQuestions(final QuestionsListener pListener, int limit)
	{
		final QuestionsListener listener = pListener;
		String url = "http://live-service.example/"+"api/last_questions?";
		String fbId = Preferences.getInstance().getFacebookId();
		if(fbId!=null)
			url += "fb_id="+fbId;
		if(limit!=0)
			url += "&limit="+limit;
		Log.d(TAG,url);
		ISUHttpRequest request = new ISUHttpRequest(url);
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				try {
					JSONObject jsonResult = new JSONObject(result);
					Log.d(TAG,"get questions result : "+result);
					if(jsonResult.getBoolean("success")) {
						JSONArray jsonQuestions = jsonResult.getJSONArray("questions");
						// questions is replaced before live is read, so an error after this point
						// leaves an empty or partial list even though the listener hears of a
						// failure.
						questions = new ArrayList<Question>();
						live = new Live(jsonResult.getJSONObject("live"));
						for(int i=0;i<jsonQuestions.length();i++)
							questions.add(new Question(jsonQuestions.getJSONObject(i)));
						listener.onQuestionsReceived();
					} else {
						listener.onQuestionReceptionFailed();
					}
				} catch (JSONException e) {
					listener.onQuestionReceptionFailed();
				}
			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onQuestionReceptionFailed();
			}
		});
		request.execute();

	}

	/**
	 * Parameters go to the request as GET parameters rather than being built by hand.
	 */
	public void login(Map<String,Object> params,final LoginListener pListener)
	{
		final LoginListener listener = pListener;
		String url = "http://live-service.example/";
		String method = "api/login?";
		Log.d(TAG,url+method);
		ISUHttpRequest request = new ISUHttpRequest(url+method);
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setGetParams(params);
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				String result = request.getResult();
				try {
					JSONObject jsonResult = new JSONObject(result);
					// A reply without a success key counts as a failed login instead of raising an
					// exception.
					if(jsonResult.has("success")&&jsonResult.getBoolean("success")) {
						listener.onLoggedIn();
					} else {
						listener.onFailedToLogin();
					}
				} catch (JSONException e) {
					listener.onFailedToLogin();
				}
			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onFailedToLogin();
			}
		});
		request.execute();
	}

	/**
	 * The caller's listener receives the raw request directly, and nothing is parsed here. params
	 * is expected to carry lat and lon, which are logged.
	 */
	public void findNearby(Map<String,Object> params,final ISUHttpRequest.ISUHttpRequestListener listener)
	{
		String url = "http://live-service.example/";
		String method = "api/find_nearby?";
		Log.d(TAG,url+method);
		Log.d(TAG,"lat="+params.get("lat"));
		Log.d(TAG,"lon="+params.get("lon"));
		ISUHttpRequest request = new ISUHttpRequest(url+method);
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setGetParams(params);
		request.setISUHttpRequestListener(listener);
		request.execute();
	}

	/**
	 * Sends the stored Facebook id as fb_id; the reply goes unparsed to the caller's listener.
	 */
	public void unsubscribeGeoloc(final ISUHttpRequest.ISUHttpRequestListener listener)
	{
		String url = "http://live-service.example/";
		String method = "api/unsubscribe?";
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("fb_id", Preferences.getInstance().getFacebookId());
		Log.d(TAG,url+method);
		Log.d(TAG,"fb_id="+params.get("fb_id"));
		ISUHttpRequest request = new ISUHttpRequest(url+method);
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setGetParams(params);
		request.setISUHttpRequestListener(listener);
		request.execute();
	}

	public LocationManager getLocationManager()
	{
		return locationManager;
	}

	private LocationManager locationManager;

	/**
	 * The stored Facebook id serves as user_id. A false success with no reason key throws, and the
	 * exception message reaches the listener.
	 */
	public void getChatThreadList(final ChatDataListener pListener)
	{
		final ChatDataListener listener = pListener;
		Map<String,Object>	params = new HashMap<String, Object>();
		params.put("user_id", Preferences.getInstance().getFacebookId());

		ISUHttpRequest request = new ISUHttpRequest("http://live-service.example/chat/list_threads");
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setGetParams(params);
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();
				JSONObject json;
				try {
					json = new JSONObject(result);
					ArrayList<ChatThread> threads = new ArrayList<ChatThread>();

					boolean success = json.getBoolean("success");
					if(success) {
						JSONArray jsonThreads = json.getJSONArray("threads");
						for (int i = 0; i < jsonThreads.length(); i++)
							threads.add(new ChatThread(jsonThreads.getJSONObject(i)));
						listener.onThreadListLoaded(threads);
					} else {
						listener.onThreadListFailedToLoad(json.getString("reason"));
					}
				} catch (JSONException e) {
					listener.onThreadListFailedToLoad(e.getMessage());
					e.printStackTrace();
				}

			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onThreadListFailedToLoad(error);
			}
		});
		request.execute();
	}

	public void getChatMessageList(String otherUserId,final ChatDataListener pListener)
	{
		final ChatDataListener listener = pListener;
		Map<String,Object>	params = new HashMap<String, Object>();
		params.put("user_id", Preferences.getInstance().getFacebookId());
		params.put("user2_id", otherUserId);

		ISUHttpRequest request = new ISUHttpRequest("http://live-service.example/chat/list_messages");
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setGetParams(params);
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();
				JSONObject json;
				try {
					json = new JSONObject(result);
					ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
					boolean success = json.getBoolean("success");
					if(success) {
						tv.torsatec.rendezvous.models.User friend = new tv.torsatec.rendezvous.models.User(json.getJSONObject("friend"));
						JSONArray jsonMessages = json.getJSONArray("messages");
						// The JSON key blacklisted feeds hasBlacklistedOpponent and
						// opponentBlacklisted feeds isBlacklisted, and the listener receives them
						// in that order.
						boolean hasBlacklistedOpponent = json.getBoolean("blacklisted");
						boolean isBlacklisted = json.getBoolean("opponentBlacklisted");
						for (int i = 0; i < jsonMessages.length(); i++)
							messages.add(new ChatMessage(jsonMessages.getJSONObject(i)));
						listener.onMessageListLoaded(friend,messages,hasBlacklistedOpponent,isBlacklisted);
					} else {
						listener.onMessageListFailedToLoad(json.getString("reason"));
					}
				} catch (JSONException e) {
					listener.onMessageListFailedToLoad(e.getMessage());
					e.printStackTrace();
				}

			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onMessageListFailedToLoad(error);
			}
		});
		request.execute();
	}

	/**
	 * params are sent as given; only success and reason are read back.
	 */
	public void postChatMessage(Map<String,Object> params,final ChatDataListener pListener)
	{
		final ChatDataListener listener = pListener;

		ISUHttpRequest request = new ISUHttpRequest("http://live-service.example/chat/post_message");
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setGetParams(params);
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();
				JSONObject json;
				try {
					json = new JSONObject(result);
					boolean success = json.getBoolean("success");
					if(success) {
						listener.onMessagePosted();
					} else {
						listener.onMessageFailedToPost(json.getString("reason"));
					}
				} catch (JSONException e) {
					listener.onMessageFailedToPost(e.getMessage());
					e.printStackTrace();
				}

			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onMessageFailedToPost(error);
			}
		});
		request.execute();
	}

	/**
	 * Sends the stored Facebook id and the target id; the reason key is read only on failure.
	 */
	public void addUserToBlacklist(String blacklistedId,final ChatBlacklistListener pListener)
	{
		final ChatBlacklistListener listener = pListener;
		Map<String,Object>	params = new HashMap<String, Object>();
		params.put("user_id", Preferences.getInstance().getFacebookId());
		params.put("blacklisted_id", blacklistedId);

		ISUHttpRequest request = new ISUHttpRequest("http://live-service.example/chat/add_blacklist");
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setGetParams(params);
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();
				JSONObject json;
				try {
					json = new JSONObject(result);
					if(json.getBoolean("success"))
						listener.onAddedUserToBlacklist();
					else
						listener.onFailedAddUserToBlacklist(json.getString("reason"));
				} catch (JSONException e) {
					listener.onFailedAddUserToBlacklist(e.getMessage());
				}

			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onFailedAddUserToBlacklist(error);
			}
		});
		request.execute();
	}

	/**
	 * Mirrors addUserToBlacklist against the remove endpoint.
	 */
	public void removeUserFromBlacklist(String blacklistedId,final ChatBlacklistListener pListener)
	{
		final ChatBlacklistListener listener = pListener;
		Map<String,Object>	params = new HashMap<String, Object>();
		params.put("user_id", Preferences.getInstance().getFacebookId());
		params.put("blacklisted_id", blacklistedId);

		ISUHttpRequest request = new ISUHttpRequest("http://live-service.example/chat/remove_blacklist");
		request.setUsername("LIVE_API_USERNAME");
		request.setPassword("LIVE_API_PASSWORD");
		request.setGetParams(params);
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
				String result = pRequest.getResult();
				JSONObject json;
				try {
					json = new JSONObject(result);
					if(json.getBoolean("success"))
						listener.onRemovedUserFromBlacklist();
					else
						listener.onFailedRemoveUserFromBlacklist(json.getString("reason"));
				} catch (JSONException e) {
					listener.onFailedRemoveUserFromBlacklist(e.getMessage());
				}

			}

			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onFailedRemoveUserFromBlacklist(error);
			}
		});
		request.execute();
	}

	/**
	 * Drops the raw JSON, expeditions and diffusions, so hasData turns false; products, topics,
	 * partners and favorites stay in memory.
	 */
	public void unload()
	{
		data = null;
		expeditions = null;
		diffusions = null;
		System.gc();
	}

	/**
	 * Restores the catalogue without the network: first the api.json saved by saveData, then, if
	 * that cannot be read, the api.json bundled in the app assets. Either way parseData fills the
	 * lists, and no listener is notified from here.
	 */
	public void loadData()
	{
		ISUTools.loadData(context, "api.json", new ISUTools.DataStorageListener() {
			@Override
			public void onDataSaved() {

			}

			@Override
			public void onFailToSave(String error) {

			}

			@Override
			public void onDataLoaded(String strData) {
				try {
					data = new JSONObject(strData);
					Log.d(TAG,"data length:"+data.length());
					parseData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailToLoadData(String error) {

				try {
					InputStream is = context.getAssets().open("api.json");
					StringBuilder dataStr = new StringBuilder();
					InputStreamReader ir = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(ir);
					String line;
					// Lines are rejoined with newlines so the asset text reaches the JSON parser
					// intact.
					while((line=br.readLine())!=null)
					{
						dataStr.append(line);
						dataStr.append("\n");
					}
					try {
						data = new JSONObject(dataStr.toString());
						Log.d(TAG,"data length:"+data.length());
						parseData();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * The update time is stamped only after a successful write, so a failed save makes the next
	 * updateData refetch instead of trusting the cache.
	 */
	private void saveData(String strData)
	{
		ISUTools.saveData(context, "api.json", strData,new ISUTools.DataStorageListener() {
			@Override
			public void onDataSaved() {
				Preferences.getInstance().setLastDataUpdate(System.currentTimeMillis());
				Log.d(TAG,"api.json saved successfully");
			}

			@Override
			public void onFailToSave(String error) {

			}

			@Override
			public void onDataLoaded(String data) {

			}

			@Override
			public void onFailToLoadData(String error) {

			}
		});
	}


	/**
	 * A missing or unreadable file leaves favorites as an empty list, so later favorite calls have
	 * a list to work on.
	 */
	public void loadFavorites()
	{
		ISUTools.loadData(context, "favorites.json", new ISUTools.DataStorageListener() {
			@Override
			public void onDataSaved() {
			}

			@Override
			public void onFailToSave(String error) {
			}

			@Override
			public void onDataLoaded(String strData) {
				Log.d(TAG,"Loaded favorites.json");
				parseFavorites(strData);
			}

			@Override
			public void onFailToLoadData(String error) {
				Log.d(TAG,"Failed to load favorites.json");
				favorites = new ArrayList<Favorite>();
			}
		});
	}

	/**
	 * Serializes the whole list as {"favorites":[...]} and overwrites favorites.json; a JSON error
	 * skips the write.
	 */
	public void saveFavorites()
	{
		try {
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonFavorites = new JSONArray();
			for(Favorite favorite:favorites)
			{
				jsonFavorites.put(favorite.toJson());
			}
			jsonObject.put("favorites",jsonFavorites);

			ISUTools.saveData(context, "favorites.json", jsonObject.toString(), new ISUTools.DataStorageListener() {
				@Override
				public void onDataSaved() {
					Log.d(TAG,"favorites.json saved successfully");
				}

				@Override
				public void onFailToSave(String error) {

				}

				@Override
				public void onDataLoaded(String data) {

				}

				@Override
				public void onFailToLoadData(String error) {

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Image download
	public int getRunningTaskCount()
	{
		// Number of downloads started but not yet finished.
		return runningTasks.size();
	}

	/**
	 * Stops both preload loops at their next check and cancels each download still listed.
	 * Clearing preloading lets the next preloadBitmaps call start a fresh pass.
	 */
	public void cancelRunningTasks()
	{
		canPreload = false;
		preloading = false;
		// Iterating a synchronizedList requires holding its lock, or a callback removing a task
		// could disturb the loop.
		synchronized(runningTasks)
		{
			for(ISUAsyncImage image:runningTasks)
			{
				image.cancel(true);
			}
		}
	}

	/**
	 * Synchronized because both the timer thread and the download callbacks update the count.
	 * preloading ends only when the count equals the target exactly, and every change is
	 * broadcast.
	 */
	public synchronized void addPreloaded(int add)
	{
		totalPreloaded += add;
		if(totalPreloaded==totalPreloadable)
		{
			preloading = false;
		}
		fireDataPreloaded(totalPreloaded, totalPreloadable);
	}

	public synchronized void addPreloaded()
	{
		totalPreloaded++;
		if(totalPreloaded==totalPreloadable)
		{
			preloading = false;
		}
		fireDataPreloaded(totalPreloaded, totalPreloadable);
	}

	/**
	 * Called at the start of each pass so progress restarts from zero.
	 */
	public void resetPreloaded()
	{
		totalPreloaded = 0;
	}

	// Event callbacks
	public interface DataFactoryListener
	{
		public void onDataReceived(); // When data is fully loaded
		public void onDataReceptionFailed(JSONObject error);
		/**
		 * Receives the running count and target from addPreloaded.
		 */
		public void onDataPreloaded(int currentlyPreloaded,int preloadSize);
	}

	// Questions listeners
	public interface QuestionsListener
	{
		public void onQuestionsReceived();
		public void onQuestionReceptionFailed();

		/**
		 * Gets the share_link from the submit reply.
		 */
		public void onQuestionSubmitted(String shareLink);
		public void onQuestionSubmitFailed();

		public void onVotedSuccessFully();
		public void onVoteFailed();
	}

	// Login listeners
	public interface LoginListener
	{
		public void onLoggedIn();
		public void onFailedToLogin();
	}

	// Live listeners
	public interface LiveListener
	{
		public void onLiveInfosReceived();
		public void onLiveInfosFailed();
	}

	// Chat listeners
	public interface ChatDataListener
	{
		public void onThreadListLoaded(ArrayList<ChatThread> threads);
		public void onThreadListFailedToLoad(String reason);
		public void onMessageListLoaded(tv.torsatec.rendezvous.models.User friend, ArrayList<ChatMessage> messages, boolean hasBlacklistedOpponent, boolean isBlacklisted);
		public void onMessageListFailedToLoad(String reason);
		public void onMessagePosted();
		public void onMessageFailedToPost(String reason);
	}

	// Chat blacklist listener
	public interface ChatBlacklistListener
	{
		public void onAddedUserToBlacklist();
		public void onFailedAddUserToBlacklist(String reason);
		public void onRemovedUserFromBlacklist();
		public void onFailedRemoveUserFromBlacklist(String reason);
	}

	// Listener management
	public boolean hasCheckedForLive()
	{
		return hasCheckedForLive;
	}

	/**
	 * Listeners are kept and notified in registration order; a listener added twice is notified
	 * twice.
	 */
	public synchronized void addEventListener(DataFactoryListener listener)
	{
		_listeners.add(listener);
	}

	public synchronized void removeEventListener(DataFactoryListener listener)
	{
		_listeners.remove(listener);
	}

	/**
	 * Notifies each non-null listener under the instance lock, on whichever thread called
	 * addPreloaded.
	 */
	private synchronized void fireDataPreloaded(int count,int total)
	{
		Iterator<DataFactoryListener> i = _listeners.iterator();
		DataFactoryListener next;
		while(i.hasNext())
		{
			next = i.next();
			if(next != null)
			{
				next.onDataPreloaded(count,total);
			}
			else
			{
				_listeners.remove(next);
			}
		}
	}

	/**
	 * Runs on the thread that calls it: the request callback after a download, or the updateData
	 * caller when the cache is used.
	 */
	private synchronized void fireDataReceived()
	{
		Iterator<DataFactoryListener> i = _listeners.iterator();
		DataFactoryListener next;
		while(i.hasNext())
		{
			next = i.next();
			if(next != null)
			{
				next.onDataReceived();
			}
			else
			{
				_listeners.remove(next);
			}
		}
	}

	/**
	 * Passes the failure JSON, which is either the service's own reply or one built from the error
	 * text.
	 */
	private synchronized void fireDataReceptionFailed(JSONObject error)
	{
		Iterator<DataFactoryListener> i = _listeners.iterator();
		DataFactoryListener next;
		while(i.hasNext())
		{
			next = i.next();
			if(next != null)
			{
				next.onDataReceptionFailed(error);
			}
			else
			{
				_listeners.remove(next);
			}
		}
	}

}
