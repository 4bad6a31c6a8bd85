/*
 * Talks to the inspection server over HTTP through a Volley request queue. It logs in, checks for
 * a newer app build, looks up a vehicle's status, validates a bucket by tag and position, and
 * posts an inspection record. Each call builds a URL from SERVER_URL plus an endpoint and wraps
 * the caller's listeners in its own. Each request is tagged with the context so cancelAllRequests
 * can drop it, and carries a bearer token taken from the static currentUser. After a successful
 * login the username and password are saved in shared preferences. On an HTTP 401, the vehicle,
 * bucket and inspection calls use them to log in once more and repeat the request with retry
 * turned off.
 */
package br.com.zenmelio.emlurb.fiscalizacao.service;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.zenmelio.emlurb.fiscalizacao.model.Bucket;
import br.com.zenmelio.emlurb.fiscalizacao.model.FiscalizationRecord;
import br.com.zenmelio.emlurb.fiscalizacao.model.User;
import br.com.zenmelio.emlurb.fiscalizacao.model.Vehicle;
import br.com.zenmelio.emlurb.fiscalizacao.util.LogWrapper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static currentUser and newAppVersionUrl are shared by every instance; the queue, preferences
 * handle and hasAppUpdate belong to one instance.
 */
public class EmlurbService implements IEmlurbService {
    private static final String TAG = IEmlurbService.class.getCanonicalName();
    /**
     * The log tag and the preferences file name both come from the interface's canonical name, so
     * every instance reads and writes the same stored credentials.
     */
    private static final String SHARED_PREFERENCES_NAME = IEmlurbService.class.getCanonicalName();
    private static final String SHARED_PREFERENCES_USERNAME_KEY = "user.username";
    private static final String SHARED_PREFERENCES_PASSWORD_KEY = "user.password";
    /**
     * Read once, when the class loads; setting the emlurb.server.url system property after that
     * has no effect.
     */
    private static final String SERVER_URL = System.getProperty("emlurb.server.url", "https://www.inspection-service.example");

    /**
     * Sent as the versionType query value by checkForNewVersion.
     */
    private static final String VERSION_TYPE = "1";

    private static final String VERSION_VALIDATE_ENDPOINT = "/service/version/validate/";
    private static final String LOGIN_ENDPOINT = "/service/login";
    private static final String SEARCH_VEHICLE_ENDPOINT = "/service/vehicle/status";
    private static final String SEARCH_BUCKET_ENDPOINT = "/service/bucket/validation";
    private static final String INSPECT_BUCKET_ENDPOINT = "/service/bucket/inspection";

    /**
     * Static, so a login through any instance sets the token that every instance sends; it becomes
     * null after a login reply that lacks a field, and after doLogout.
     */
    private static User currentUser;
    private final Context context;
    private final RequestQueue queue;
    private SharedPreferences sharedPref;
    private static String newAppVersionUrl;
    /**
     * Per instance, unlike newAppVersionUrl, so a fresh instance reports false until its own check
     * succeeds or setHasAppUpdate is called.
     */
    private boolean hasAppUpdate;

    /**
     * Opens the private preferences file that holds the saved credentials and creates a new Volley
     * queue for this context.
     */
    public EmlurbService(Context context) {
        this.context = context;
        sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        queue = Volley.newRequestQueue(context);
    }

    @Override
    public void doLogin(final String username, final String password, Response.Listener listener, final Response.ErrorListener errorListener) {
        String url = SERVER_URL + LOGIN_ENDPOINT + "?";
        try {
            // Both values are URL-encoded, so characters such as '&' or '=' in a password cannot
            // break the query string.
            url += "username=" + URLEncoder.encode(username, "UTF-8");
            url += "&";
            url += "password=" + URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding throws, the request is still sent with whatever query text was appended
            // so far.
            LogWrapper.e(TAG, "Unable to encode the login: " + e.getMessage());
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogWrapper.d(TAG, "doLogin response received.");
                User user = new User();
                // getString throws when a key is missing, so one absent field among the six sends
                // control to the catch below.
                try {
                    user.setName(response.getString("userName"));
                    user.setEmail(response.getString("email"));
                    user.setProfile(response.getString("perfil"));
                    user.setAccessType(response.getString("accessType"));
                    user.setCompanyName(response.getString("companyName"));
                    user.setToken(response.getString("token"));
                    // Credentials are stored only after all six fields parse, so a failed parse
                    // leaves the previously saved pair untouched.
                    setAuthPassword(password);
                    setAuthUsername(username);
                } catch (Exception e) {
                    LogWrapper.e(TAG, "Error while requesting login: " + e.getMessage());
                    user = null;
                }
                // A parse failure still reaches the success listener, with null rather than
                // through errorListener, and it also clears currentUser.
                currentUser = user;
                if ( listener != null ) {
                    listener.onResponse(user);
                }
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are passed on unchanged; currentUser and the saved
                // credentials are left as they were.
                LogWrapper.e(TAG, "Error while requesting login: " + error.getMessage());
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorResponseListener);
        // The context tag is what cancelAllRequests matches on.
        request.setTag(context);
        queue.add(request);
    }

    @Override
    public void checkForNewVersion(final String appVersion, final NewAppVersionCallback newAppVersionCallback) {
        String url = SERVER_URL + VERSION_VALIDATE_ENDPOINT + "?";
        url += "versionType=" + VERSION_TYPE;
        url += "&";
        url += "intVersion=" + appVersion;

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogWrapper.d(TAG, "checkForNewVersion response: " + response);
                try {
                    // Any non-blank body is taken as the download URL of a newer version; for
                    // example, a body of a single space counts as "no update".
                    if ( response != null && !response.trim().isEmpty() ) {
                        setNewAppVersionUrl(response);
                        setHasAppUpdate(true);
                    } else {
                        LogWrapper.i(TAG, "There is no new app version.");
                        setHasAppUpdate(false);
                    }
                } catch (Exception e) {
                    LogWrapper.e(TAG, "Error while parsing new app version response: " + e.getMessage());
                }

                // Runs after every successful reply, whether or not an update was found; callers
                // read getNewAppVersionUrl and hasAppUpdate to learn which.
                if ( newAppVersionCallback != null ) {
                    newAppVersionCallback.onNewAppVersion();
                }
            }
        };

        // On error the failure is only logged: the callback is not invoked and hasAppUpdate keeps
        // its previous value.
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogWrapper.e(TAG, "Error while requesting new app version: " + error.getMessage());
                if ( error.networkResponse != null ) {
                    int statusCode = error.networkResponse.statusCode;
                    LogWrapper.e(TAG, "Response status code: " + statusCode);
                }

            }
        };

        StringRequest request = new StringRequest(Request.Method.GET, url, responseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                // Volley calls getHeaders when it sends the request, so the token is read at that
                // moment, not when the request is built.
                params.put("Authorization", "Bearer " + getCurrentUserToken());
                return params;
            }
        };
        request.setTag(context);
        queue.add(request);
    }

    @Override
    public User getCurrentUser() {
        return currentUser;
    }

    private String getCurrentUserToken() {
        // With nobody logged in, the header becomes "Bearer " followed by nothing.
        return currentUser != null ? currentUser.getToken() : "";
    }

    @Override
    public boolean hasAlreadyAuthenticated() {
        // True whenever a non-empty username is saved, even if currentUser is null because no
        // login has run yet in this process.
        return !getAuthUsername().isEmpty();
    }

    @Override
    public void refreshToken(Response.Listener listener, Response.ErrorListener errorListener) {
        // Replays the saved credentials; if none are saved, both are sent as empty strings.
        doLogin(getAuthUsername(), getAuthPassword(), listener, errorListener);
    }

    @Override
    public void doLogout() {
        // Clears local state only: no request goes to the server, and requests already queued
        // still run and still read the token when sent.
        currentUser = null;
        setAuthPassword("");
        setAuthUsername("");
    }

    @Override
    public void getVehicleStatus(final Vehicle vehicle, final Response.Listener listener, final Response.ErrorListener errorListener) {
        // The interface entry point always starts with one re-authentication allowed.
        getVehicleStatus(vehicle, listener, errorListener, true);
    }

    /**
     * On a 401 with retryAuthenticate true, this logs in again with the saved credentials and then
     * calls itself with false. That allows at most one repeat: a second 401 goes straight to
     * errorListener.
     */
    public void getVehicleStatus(final Vehicle vehicleInput, final Response.Listener listener, final Response.ErrorListener errorListener, final boolean retryAuthenticate) {
        String url = SERVER_URL + SEARCH_VEHICLE_ENDPOINT + "?";
        url += "registrationNumber=" + vehicleInput.getPlate();

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogWrapper.d(TAG, "getVehicleStatus response: " + response);
                // The plate is copied from the input rather than read from the reply; a reply
                // missing status or company yields null for the listener.
                Vehicle vehicle = new Vehicle();
                try {
                    vehicle.setPlate(vehicleInput.getPlate());
                    vehicle.setStatus(response.getString("status"));
                    vehicle.setCompany(response.getString("company"));
                } catch (Exception e) {
                    LogWrapper.e(TAG, "Error while requesting vehicle: " + e.getMessage());
                    vehicle = null;
                }
                if (listener != null) {
                    listener.onResponse(vehicle);
                }
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogWrapper.e(TAG, "Error while requesting getVehicleStatus: " + error.getMessage());

                // -1 marks an error with no HTTP response, such as a timeout, so it can never
                // match 401.
                int statusCode = -1;
                if ( error.networkResponse != null ) {
                    statusCode = error.networkResponse.statusCode;
                    LogWrapper.i(TAG, "Response status code: " + statusCode);
                }
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && retryAuthenticate) {
                    LogWrapper.d(TAG, "Trying authenticate again.");
                    // doLogin's success listener also fires when the login body failed to parse
                    // and the user is null, so the repeat is still attempted and will likely
                    // answer 401 again.
                    doLogin(getAuthUsername(), getAuthPassword(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            LogWrapper.d(TAG, "Authenticate retry was successful. get vehicle status again.");
                            getVehicleStatus(vehicleInput, listener, errorListener, false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogWrapper.d(TAG, "Authenticate retry was failed.");
                            if ( error.networkResponse != null ) {
                                int statusCode = error.networkResponse.statusCode;
                                LogWrapper.i(TAG, "Response status code: " + statusCode);
                            }
                            // The caller receives the login error, not the original 401.
                            if (errorListener != null) {
                                errorListener.onErrorResponse(error);
                            }
                        }
                    });
                } else {
                    if ( errorListener != null ){
                        errorListener.onErrorResponse(error);
                    }
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Authorization", "Bearer " + getCurrentUserToken());
                return params;
            }
        };
        // The original request and its retry share the context tag, so one cancelAllRequests call
        // drops either.
        request.setTag(context);
        queue.add(request);
    }

    @Override
    public void checkBucketValidation(final Bucket bucket, final Response.Listener listener, final Response.ErrorListener errorListener) {
        checkBucketValidation(bucket, listener, errorListener, true);
    }

    public void checkBucketValidation(final Bucket bucketInput, final Response.Listener listener, final Response.ErrorListener errorListener, final boolean retryAuthenticate) {
        String url = SERVER_URL + SEARCH_BUCKET_ENDPOINT + "?";
        // Example query: internalSerialNumber=<tag>&latitude=<lat>&longitude=<lon>, each value
        // appended as given without URL-encoding.
        url += "internalSerialNumber=" + bucketInput.getTagAsLongString();
        url += "&";
        url += "latitude=" + bucketInput.getLatitude();
        url += "&";
        url += "longitude=" + bucketInput.getLongitude();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogWrapper.d(TAG, "checkBucketValidation response: " + response);
                if (listener != null) {
                    // The raw reply text goes to the listener unchanged; bucketInput's status is
                    // not updated here.
                    listener.onResponse(response);
                }
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogWrapper.e(TAG, "Error while requesting checkBucketValidation: " + error.getMessage());

                int statusCode = -1;
                if ( error.networkResponse != null ) {
                    statusCode = error.networkResponse.statusCode;
                    LogWrapper.i(TAG, "Response status code: " + statusCode);
                }
                // Uses the same single-retry pattern as getVehicleStatus, again passing false so a
                // repeat cannot trigger another login.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && retryAuthenticate) {
                    LogWrapper.d(TAG, "Trying authenticate again.");
                    doLogin(getAuthUsername(), getAuthPassword(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            LogWrapper.d(TAG, "Authenticate retry was successful. check bucket validation again.");
                            checkBucketValidation(bucketInput, listener, errorListener, false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogWrapper.d(TAG, "Authenticate retry was failed.");
                            if ( error.networkResponse != null ) {
                                int statusCode = error.networkResponse.statusCode;
                                LogWrapper.i(TAG, "Response status code: " + statusCode);
                            }
                            if (errorListener != null) {
                                errorListener.onErrorResponse(error);
                            }
                        }
                    });
                } else {
                    if ( errorListener != null ){
                        errorListener.onErrorResponse(error);
                    }
                }
            }
        };

        StringRequest request = new StringRequest(Request.Method.GET, url, responseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Authorization", "Bearer " + getCurrentUserToken());
                return params;
            }
        };
        request.setTag(context);
        queue.add(request);
    }

    @Override
    public void registerFiscalization(final FiscalizationRecord record, final Response.Listener listener, final Response.ErrorListener errorListener) {
        registerFiscalization(record, listener, errorListener, true);
    }

    public void registerFiscalization(final FiscalizationRecord record, final Response.Listener listener, final Response.ErrorListener errorListener, final boolean retryAuthenticate) {
        String url = SERVER_URL + INSPECT_BUCKET_ENDPOINT;
        int method = Request.Method.POST;

        String bodyJson = null;
        JSONObject jsonRequest = new JSONObject();
        try {
            // The event date is sent as the value of its getTime() call.
            jsonRequest.put("dateEvent", record.getEventDate().getTime());
            jsonRequest.put("latitude", Double.valueOf(record.getLatitude()));
            jsonRequest.put("longitude", Double.valueOf(record.getLongitude()));
            jsonRequest.put("comment", record.getComments());

            // internalSerialNumber is omitted entirely when the record has no tag.
            if (record.getTag() != null) {
                jsonRequest.put("internalSerialNumber", Long.valueOf(record.getTagAsLongString()));
            }
            LogWrapper.d(TAG, "jsonRequest: " + jsonRequest);

            // JSONObject.toString gives compact text ending in '}', which the splice below depends
            // on.
            bodyJson = jsonRequest.toString();
            if (record.getPhotoPath() != null) {
                // The photo is spliced into the serialized JSON before its closing brace.
                String photoAsString = record.getPhotoAsString();
                // For example, {"comment":"x"} becomes {"comment":"x", "bucketImage": "ABC" } with
                // photo text ABC. The photo text is inserted between quotes as-is, so it must
                // contain no quote or backslash.
                bodyJson = bodyJson.substring(0, bodyJson.length() - 1) + ", \"bucketImage\": \"" + photoAsString + "\" }";
            }
        } catch (JSONException e) {
            LogWrapper.e(TAG, "Unable to build json request body.");
        }
        LogWrapper.d(TAG, "bodyJson: " + bodyJson);
        // A final copy is needed so that the anonymous request below can capture the body.
        final String jsonBody = bodyJson;

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogWrapper.d(TAG, "registerFiscalization response: " + response);
                if (listener != null) {
                    // Success always passes null to the listener; the reply text is only logged.
                    listener.onResponse(null);
                }
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogWrapper.e(TAG, "Error while requesting registerFiscalization: " + error.getMessage());

                int statusCode = -1;
                if ( error.networkResponse != null ) {
                    statusCode = error.networkResponse.statusCode;
                    LogWrapper.i(TAG, "Response status code: " + statusCode);
                }
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && retryAuthenticate) {
                    LogWrapper.d(TAG, "Trying authenticate again.");
                    doLogin(getAuthUsername(), getAuthPassword(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            LogWrapper.d(TAG, "Authenticate retry was successful. registering fiscalization again.");
                            // The retry rebuilds the body from the record, including the photo
                            // text, instead of reusing jsonBody.
                            registerFiscalization(record, listener, errorListener, false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogWrapper.d(TAG, "Authenticate retry was failed.");
                            if ( error.networkResponse != null ) {
                                int statusCode = error.networkResponse.statusCode;
                                LogWrapper.i(TAG, "Response status code: " + statusCode);
                            }
                            if (errorListener != null) {
                                errorListener.onErrorResponse(error);
                            }
                        }
                    });
                } else {
                    if ( errorListener != null ){
                        errorListener.onErrorResponse(error);
                    }
                }
            }
        };

        StringRequest request = new StringRequest(method, url, responseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + getCurrentUserToken());
                return params;
            }

            @Override
            public byte[] getBody() {
                try {
                    return jsonBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    LogWrapper.e(TAG, "Error while building body: " + uee.getMessage());
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        request.setTag(context);
        queue.add(request);
    }

    private String getAuthPassword() {
        // An empty string, never null, when nothing is saved; hasAlreadyAuthenticated and
        // refreshToken rely on that.
        return sharedPref.getString(SHARED_PREFERENCES_PASSWORD_KEY, "");
    }

    private String getAuthUsername() {
        return sharedPref.getString(SHARED_PREFERENCES_USERNAME_KEY, "");
    }

    private void setAuthPassword(final String password) {
        // commit writes to storage synchronously before returning, so the value is saved by the
        // time the login listener is called.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(SHARED_PREFERENCES_PASSWORD_KEY, password);
        editor.commit();
    }

    private void setAuthUsername(final String username) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(SHARED_PREFERENCES_USERNAME_KEY, username);
        editor.commit();
    }

    @Override
    public void cancelAllRequests() {
        // Cancels every queued request tagged with this context, including a re-login or retry
        // queued from an error handler; Volley delivers no callback for a cancelled request.
        queue.cancelAll(context);
    }

    @Override
    public String getNewAppVersionUrl() {
        return newAppVersionUrl;
    }

    private void setNewAppVersionUrl(String newAppVersionUrl) {
        // The field is static, so the URL stays visible to every instance after one successful
        // check.
        EmlurbService.newAppVersionUrl = newAppVersionUrl;
    }

    @Override
    public boolean hasAppUpdate() {
        return hasAppUpdate;
    }

    @Override
    public void setHasAppUpdate(boolean hasAppUpdate) {
        this.hasAppUpdate = hasAppUpdate;
    }
}
