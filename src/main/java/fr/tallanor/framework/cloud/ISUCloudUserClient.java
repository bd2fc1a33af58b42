/*
 * Sends a user's data to the cloud subscriber endpoint and reports the outcome to one listener.
 * createInstance builds the single instance with an API key, and getInstance returns null until
 * that call has happened. updateUser posts the key plus the user's map. On an HTTP 200 it also
 * subscribes the user's email to push email events, when a push daemon exists and the email is
 * non-null. It then notifies the listener.
 */
package fr.tallanor.framework.cloud;

import fr.tallanor.framework.cloud.models.User;
import fr.tallanor.framework.net.ISUHttpRequest;
import fr.tallanor.framework.push.PushDaemon;

import java.net.HttpURLConnection;

/**
 * ISUCloud|User client
 */
public class ISUCloudUserClient {

    private static final String API_URL = "https://cloud.service.example/api/v1/subscriber";

    /**
     * Null until createInstance runs; later createInstance calls return the first instance and
     * ignore their key argument.
     */
    private static ISUCloudUserClient instance;

    /* interface */
    public interface OnISUCloudUserListener {
        void onISUCloudUserUpdateCompleted(boolean isSuccess);
    }

    /* données */
    private String apiKey;
    /**
     * Read when the response arrives, not when the request starts, so a listener set after
     * updateUser still receives that result; null drops the outcome.
     */
    OnISUCloudUserListener listener;

    /**
     * Creates the singleton instance
     * @return The singleton instance
     */
    public static ISUCloudUserClient createInstance(String pApiKey) {
        if(instance == null) {
            instance = new ISUCloudUserClient(pApiKey);
        }
        return instance;
    }

    /**
     * @return the instance of ISUCloudUserClient
     */
    public static ISUCloudUserClient getInstance() {
        return instance;
    }

    /**
     * Constructeur privé
     */
    private ISUCloudUserClient(String pApiKey) {
        this.apiKey = pApiKey;
    }

    /**
     * Met à jour les données du user auprès de ISUCloud
     * @param pUser L'utilisateur
     */
    public void updateUser(User pUser) {
        // Final copy so the anonymous callback can read the email once the response arrives.
        final User finalUser = pUser;
        ISUHttpRequest request = new ISUHttpRequest(API_URL);
        request.setMethod(ISUHttpRequest.Method.POST);
        request.canExecuteSimulteanously(true);
        request.addPostParam("api_key", apiKey);
        request.addPostParams(pUser.toHashMap());
        request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
            @Override
            public void onISUHttpRequestFailed(String error) {
                if(listener != null) {
                    listener.onISUCloudUserUpdateCompleted(false);
                }
            }

            @Override
            public void onISUHttpRequestCompleted(ISUHttpRequest request) {
                // Only exactly 200 counts as success; a 201 or 204 is reported as false.
                boolean success = (request.getStatusCode() == HttpURLConnection.HTTP_OK);
                if(success && PushDaemon.getInstance() != null && finalUser.getEmail() != null) {
                    PushDaemon.getInstance().subscribeEmailEvent(finalUser.getEmail(), null);
                }
                if(listener != null) {
                    listener.onISUCloudUserUpdateCompleted(success);
                }
            }
        });
        request.execute();
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setOnISUCloudUserListener(OnISUCloudUserListener pListener) {
        listener = pListener;
    }

}
