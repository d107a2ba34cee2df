/*
 * Holds the signed-in state and talks to the web API for it. A long-term token, persisted in
 * shared preferences, is exchanged by getToken for a short-term token cached in memory, which
 * URLWithToken appends to request URLs. sendApiRequest posts a JSON body on a background task and,
 * when a token is required, retries once with a fresh token on access denied. It passes the parsed
 * response through a factory to the caller's callback on the main thread. Login, account creation
 * and project creation go through it, while getProjects and searchProjects return ApiDataLoader
 * instances for paged lists.
 */
package com.caldatia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.caldatia.util.HttpUtil;
import com.caldatia.util.JSONUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FPContext {
    private final SharedPreferences mSettings;
    private boolean mLoggedIn = false;
    /**
     * Created on the first call; later calls get that instance and ignore their context argument.
     */
    private static FPContext mSharedContext;
    private String mLongTermToken;
    /**
     * Kept in memory only, and replaced when getToken is asked for a new one.
     */
    private String mCachedToken = null;

    public interface LoginCallback {
        void onLoginComplete(boolean wasSuccess);
    }

    public static FPContext getSharedContext(Context context) {
        if (mSharedContext == null) {
            mSharedContext = new FPContext(context);
        }

        return mSharedContext;
    }

    public FPContext(Context context) {
        mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        mLongTermToken = mSettings.getString("FPLongTermToken", null);
        // Logged-in means a stored token exists; it is not checked with the server here.
        mLoggedIn = (mLongTermToken != null);
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void logout() {
        mLongTermToken = null;
        // The cached short-term token is dropped as well, so getToken returns null until the next
        // login.
        mCachedToken = null;
        mSettings.edit().remove("FPLongTermToken").apply();
        mLoggedIn = false;
    }

    public void login(String email, String password, final LoginCallback callback) {
        try {
            URL url = new URL("https://service.example/auth/login.json");

            JSONObject sendData = new JSONObject()
                                              .put("email", email)
                                              .put("password", password);

            // The factory pulls long_term_token from the response, and no token is attached
            // because the user has none yet.
            sendApiRequest(url, sendData,
                    (JSONObject body) -> JSONUtil.optString(body, "long_term_token"),
                    (String longTermToken, Throwable error) -> {
                        // A non-2xx reply arrives as a null token with a null error, so it counts
                        // as a failure just like an exception.
                        boolean wasSuccess = (longTermToken != null && error == null);
                        if (wasSuccess)
                            login(longTermToken);
                        if (callback != null)
                            callback.onLoginComplete(wasSuccess);
                    }
            );
        } catch (Exception e) {
            // A failure to build the URL or body is reported at once, on the calling thread.
            if (callback != null)
                callback.onLoginComplete(false);
        }
    }

    /// Stores the given token as the long term token.
    public void login(String token, final LoginCallback callback) {
        login(token);
        // Unlike the other overload, this calls the callback without a null check, so the callback
        // must be non-null.
        callback.onLoginComplete(true);
    }

    private interface JSONFactory <T> {
        T create(JSONObject object);
    }

    public interface CreateCallback<T> {
        void onCreated(T object, Throwable error);
    }

    private <T> void sendApiRequest(final URL url, final JSONObject data, final JSONFactory<T> fetchMethod, final CreateCallback<T> callback) {
        // Shorthand for requests sent without a token, as login and account creation need.
        sendApiRequest(url, data, fetchMethod, false, callback);
    }

    static URL URLWithToken(final String url, final String token) throws MalformedURLException {
        if (token == null) // Not logged in. Just return the http url without a token.
            return new URL(url);

        // The token is added after any existing query parameters, so a base with ?per_page=10
        // becomes ?per_page=10&token=<value>.
        Uri uriWithToken = Uri.parse(url).buildUpon().appendQueryParameter("token", token).build();
        return new URL(uriWithToken.toString());
    }

    static URL URLWithToken(final URL url, final String token) throws MalformedURLException {
        return URLWithToken(url.toString(), token);
    }

    @SuppressLint("StaticFieldLeak")
    private <T> void sendApiRequest(final URL url, final JSONObject data, final JSONFactory<T> fetchMethod, final boolean requiresToken, final CreateCallback<T> callback) {

        // doInBackground returns either the parsed body or the error in a pair, and onPostExecute
        // turns that pair into the callback result on the main thread.
        new AsyncTask<Void, Void, Pair<JSONObject, Throwable>>() {
            @Override
            protected Pair<JSONObject, Throwable> doInBackground(Void... voids) {
                String body = null;
                try {
                    // getToken may do network I/O, so it is called here, off the main thread.
                    URL iurl = requiresToken ? URLWithToken(url, getToken(false)) : url;
                    HttpURLConnection urlConnection = (HttpURLConnection)iurl.openConnection();
                    HttpUtil.setPostData(urlConnection, data);

                    // Access denied? We likely have a cached access token which expired now. Create a new one.
                    if (requiresToken && HttpUtil.isAccessDenied(urlConnection)) {
                        // Only one retry is made: a second denial falls through to the status
                        // check below.
                        urlConnection = (HttpURLConnection)URLWithToken(url, getToken(true)).openConnection();
                        HttpUtil.setPostData(urlConnection, data);
                    }

                    int code = urlConnection.getResponseCode();
                    // Any status outside 200–299 yields a pair of two nulls, so the callback gets
                    // neither an object nor an error.
                    if (code >= 200 && code <= 299) {
                        body = HttpUtil.getConnectionBody(urlConnection);
                    } else {
                        return new Pair<>(null, null);
                    }
                } catch (Exception ex) {
                    return new Pair<>(null, ex);
                }

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(body);
                } catch (JSONException ex) {
                    // A 2xx body that is not a JSON object is passed on as the error.
                    return new Pair<>(null, ex);
                }
                return new Pair<>(jsonObject, null);
            }

            @Override
            protected void onPostExecute(Pair<JSONObject, Throwable> jsonObject) {
                super.onPostExecute(jsonObject);
                // Without a callback, the result is discarded.
                if (callback != null) {
                    T object = null;
                    Throwable error = null;

                    try {
                        // Exceptions thrown by the factory are caught and passed on as the error
                        // instead of reaching the main thread.
                        if (jsonObject.first != null)
                            object = fetchMethod.create(jsonObject.first);
                        else
                            error = jsonObject.second;
                    } catch (Exception e) {
                        error = e;
                    }

                    callback.onCreated(object, error);
                }
            }
        }.execute();
    }

    /**
     * Returns null when logged out, or the cached token unless getNewToken is set; otherwise it
     * fetches a new one with a blocking POST of the long-term token. It does network I/O on that
     * path, so it must run off the main thread, and synchronized makes concurrent callers refresh
     * one at a time.
     */
    public synchronized String getToken(boolean getNewToken) {
        if (mLongTermToken == null)
            return null;

        if (mCachedToken != null && getNewToken == false)
            return mCachedToken;

        try {
            URL url = new URL("https://service.example/api/v2/tokens/short_term_token.json");

            JSONObject data = new JSONObject()
                    .put("token", mLongTermToken);

            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            HttpUtil.setPostData(urlConnection, data);

            int code = urlConnection.getResponseCode();
            if (code >= 200 && code <= 299) {
                String body = HttpUtil.getConnectionBody(urlConnection);
                JSONObject jsonObject = new JSONObject(body);
                mCachedToken = JSONUtil.optString(jsonObject, "short_term_token");
                return mCachedToken;
            } else {
                // A failed refresh returns null but leaves the previous cached token in place.
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Requests a token that authorizes managing one project, authenticated by the given short-term
     * token, and returns null on a non-2xx reply.
     */
    private String getEditorToken(int projectId, String token) throws IOException, JSONException {
        URL url = new URL("https://service.example/api/v2/tokens.json?token=" + token);

        JSONObject data = new JSONObject()
                .put("object", "project")
                .put("object_id", projectId)
                .put("authorize", "manage");
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        HttpUtil.setPostData(urlConnection, data);

        int code = urlConnection.getResponseCode();
        if (code >= 200 && code <= 299) {
            String body = HttpUtil.getConnectionBody(urlConnection);
            JSONObject jsonObject = new JSONObject(body);
            return JSONUtil.optString(jsonObject, "token");
        } else {
            return null;
        }
    }

    /**
     * Returns null on any failure. When the first request yields no editor token, it refreshes the
     * short-term token and tries once more.
     */
    public String getEditorToken(int projectId) {
        try {
            String token = getToken(false);
            if (token == null)
                return null;

            String editorToken = getEditorToken(projectId, token);
            if (editorToken == null) {
                // Might have expired. Create a new one.
                token = getToken(true);
                if (token == null) {
                    return null;
                }

                editorToken = getEditorToken(projectId, token);
            }

            return editorToken;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Country, language and account type are fixed, and the confirmation repeats the password. The
     * new user reaches the callback through FPUser's constructor.
     */
    public void createAccount(String email, String password, final CreateCallback<FPUser> callback) {
        try {
            URL url = new URL("https://service.example/users.json?mobile=true");

            JSONObject userData = new JSONObject()
                    .put("email", email)
                    .put("account-type", "free")
                    .put("country-code", "us")
                    .put("language", "en")
                    .put("password", password)
                    .put("password-confirmation", password);

            JSONObject sendData = new JSONObject()
                    .put("user", userData);

            sendApiRequest(url, sendData, FPUser::new, callback);
        } catch (Exception e) {
            if (callback != null)
                callback.onCreated(null, e);
        }
    }

    public void createProject(String name, String comment, final CreateCallback<FPProject> callback) {
        try {
            URL url = new URL("https://service.example/api/v2/projects.json?mobile=true");

            JSONObject projectData = new JSONObject()
                    .put("name", name)
                    .put("description", comment);

            JSONObject sendData = new JSONObject()
                    .put("project", projectData);

            // Requires a token, and the created project is marked not editable.
            sendApiRequest(url, sendData, (JSONObject body) -> new FPProject(body, false), true, callback);
        } catch (Exception e) {
            if (callback != null)
                callback.onCreated(null, e);
        }
    }

    private void login(String token) {
        mLongTermToken = token;
        // apply writes the preference in the background, while the in-memory fields change at
        // once.
        mSettings.edit().putString("FPLongTermToken", mLongTermToken).apply();
        mLoggedIn = true;
    }

    public DataLoader<FPProject> getProjects(String tag) {
        // Ten per page matches the loader's end-of-list check. A tag filters by the name
        // parameter, and the results are editable.
        Uri parsed = Uri.parse("https://service.example/api/v2/projects/search.json?per_page=10");
        if (tag != null)
            parsed = parsed.buildUpon().appendQueryParameter("name", tag).build();
        return new ApiDataLoader(this, parsed, true);
    }

    public DataLoader<FPProject> searchProjects(String text) {
        // The search text goes in the tags parameter, and the results are marked not editable.
        Uri parsed = Uri.parse("https://service.example/api/v2/projects/search.json?per_page=10&thumbnail_3d=true&all=true");
        if (text != null)
            parsed = parsed.buildUpon().appendQueryParameter("tags", text).build();
        return new ApiDataLoader(this, parsed, false);
    }
}
