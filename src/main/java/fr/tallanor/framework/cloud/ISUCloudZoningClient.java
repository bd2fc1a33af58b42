package fr.tallanor.framework.cloud;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import fr.tallanor.framework.cloud.models.Zone;
import fr.tallanor.framework.net.ISUHttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ISUCloud|Zoning client
 */
public class ISUCloudZoningClient implements ISUHttpRequest.ISUHttpRequestListener {

    private static final String API_URL = "https://cloud.service.example/api/v1/zoning";

    /**
     * One client per API key, so each key has its own cache and listener list.
     */
    static HashMap<String, ISUCloudZoningClient> instances = new HashMap<>();

    /* interface */
    public interface ISUCloudZoningRequestListener {
        void onISUCloudZoningRequestCompleted(boolean success, boolean isCache, List<Zone> zones);
    }

    /* données */
    boolean isUpdating = false;

    String apiKey;
    String lang;
    ArrayList<ISUCloudZoningRequestListener> listeners;
    List<Zone> cachedZones;

    /* stats */
    long startTimestamp;
    long endTimestamp;

    /**
     * Creates the singleton instance
     * @param apiKey Clé d'API
     * @return The singleton instance
     */
    public static ISUCloudZoningClient getInstance(String apiKey) {
        // Not synchronized; two threads asking for a new key at once can each build a client.
        ISUCloudZoningClient instance = instances.get(apiKey);
        if(instance == null) {
            // The language is taken from the default locale at first creation and kept after that.
            instance = new ISUCloudZoningClient(apiKey, Locale.getDefault().getLanguage());
            instances.put(apiKey, instance);
        }
        return instance;
    }

    /**
     * Constructeur privé
     * @param pLang Lang code
     */
    private ISUCloudZoningClient(String apiKey, String pLang) {
        this.apiKey = apiKey;
        this.lang = pLang;
        this.listeners = new ArrayList<>();
        // Seeds the in-memory list from the database rows saved for this key, so cached zones are
        // ready before any request.
        cachedZones = new Select().from(Zone.class).where("api_key = ?", apiKey ).execute();
        if(cachedZones != null) {
            Log.d("ISUCloudZoningClient", "(constructeur) nb zones => " + cachedZones.size());
        }
        else {
            cachedZones = new ArrayList<>();
        }
    }

    /**
     * Met à jour la liste des zones
     * @param pForceRefresh Force la mise à jour
     */
    public void update(boolean pForceRefresh) {
        isUpdating = true;
        // lecture du cache
        if(this.cachedZones.size() > 0) {
            Log.d("ISUCloudZoningClient", "nb points => " + this.cachedZones.size());
            // Cached zones go to the listeners at once with isCache true; the network result fires
            // them again later.
            fireListeners(true, true, this.cachedZones);
        }
        else {
            Log.d("ISUCloudPointsClient", "pas de points en cache Oo");
        }
        // mise à jour
        startTimestamp = System.currentTimeMillis();
        ISUHttpRequest request = new ISUHttpRequest(API_URL);
        request.setMethod(ISUHttpRequest.Method.GET);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("api_key", apiKey);
        request.setGetParams(params);
        request.canExecuteSimulteanously(true);
        // A forced refresh bypasses the request cache; otherwise the response may come from it.
        request.canUseCache(!pForceRefresh);
        request.parseJSONAsynchronously(true);
        request.setISUHttpRequestListener(this);
        request.execute();
    }

    /**
     * @return whether the request is in progress
     */
    public boolean isUpdating() {
        return isUpdating;
    }

    /**
     * @return the list of cached zones
     */
    public List<Zone> getZones() {
        // Returns the live list, which is replaced, not changed in place, on each successful
        // update.
        return cachedZones;
    }

    /**
     * @return True if zones is not empty
     */
    public boolean hasZones() {
        return cachedZones != null && cachedZones.size() > 0;
    }

    /**
     * Ajoute un listener aux réponses de la requête
     * @param pListener Le listener
     */
    public void addListener(ISUCloudZoningRequestListener pListener) {
        this.listeners.add(pListener);
    }

    /**
     * Supprime un listener
     * @param pListener Le listener
     */
    public void removeListener(ISUCloudZoningRequestListener pListener) {
        listeners.remove(pListener);
    }

    /**
     * Supprime tous les listeners
     */
    public void removeAllListeners() {
        this.listeners.clear();
    }

    /**
     * Notifie les listeners
     * @param pSuccess True si la requête est retournée avec succès
     * @param pIsFromCache True si la réponse provient du cache
     * @param pZones liste des zones
     */
    private void fireListeners(boolean pSuccess, boolean pIsFromCache, List<Zone> pZones) {
        // Iterates the live list, so a listener that adds or removes listeners during its callback
        // can throw a concurrent modification error.
        for (ISUCloudZoningRequestListener listener : this.listeners) {
            if (listener != null) {
                listener.onISUCloudZoningRequestCompleted(pSuccess, pIsFromCache, pZones);
            }
        }
    }

    @Override
    public void onISUHttpRequestCompleted(ISUHttpRequest pRequest) {
        isUpdating = false;
        endTimestamp = System.currentTimeMillis();
        Log.d("ISUCloudZoningClient", "loading time : " + (endTimestamp - startTimestamp));
        // A 200 without parsed JSON or without a zones array is treated as a failure.
        if(pRequest.getStatusCode() == HttpURLConnection.HTTP_OK && pRequest.getJSONResult() != null && pRequest.getJSONResult().optJSONArray("zones") != null) {
            JSONObject jsonObject = pRequest.getJSONResult();
            List<Zone> zones = new Select().from(Zone.class).where("api_key = ?", apiKey).execute();
            // mise à jour du cache
            ActiveAndroid.setLoggingEnabled(true);
            // 1. vider la base
            if (zones != null && zones.size() > 0) {
                // Rows for this key are deleted one by one before reinsertion, so the table
                // mirrors the latest response.
                for (Zone zone : zones) {
                    zone.delete();
                }
            }
            // 2. mettre les données dans la base
            // parcours des zones
            JSONArray jsonZones = jsonObject.optJSONArray("zones");
            for (int i = 0; i < jsonZones.length(); i++) {
                // The Zone constructor is relied on to persist itself; the result is not kept
                // here.
                new Zone(jsonZones.optJSONObject(i), apiKey);
            }
            // 3. mise à jour de la liste actuelle
            cachedZones = new Select().from(Zone.class).where("api_key = ?", apiKey).execute();
            // Reloads from the database so listeners see exactly what was stored.
            fireListeners(true, pRequest.isFromCache(), cachedZones);
        }
        else {
            // Failures pass a null list; listeners must check success before using it.
            fireListeners(false, false, null);
        }
    }

    @Override
    public void onISUHttpRequestFailed(String error) {
        this.isUpdating = false;
        fireListeners(false, false, null);
    }
}
