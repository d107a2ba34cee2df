/*
 * Loads projects page by page from a search endpoint and exposes what has arrived so far by index.
 * loadMore adds the next page number to the base URL and starts a background fetch that
 * authenticates through FPContext. On the main thread, each entry of the results array becomes an
 * FPProject appended to mItems, the paging and error flags are updated and the callback is
 * notified. mLoading keeps a second fetch from starting while one runs.
 */
package com.caldatia;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.caldatia.util.HttpUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiDataLoader implements DataLoader<FPProject> {
    private final List<FPProject> mItems = new ArrayList<>();
    private DataLoaderCallback<FPProject> mCallback;
    private final FPContext mFpContext;
    private final Uri mUrl;
    private final boolean mCanEdit;
    private boolean mLoading = false;
    private boolean mLoadingError = false;
    /**
     * Cleared once a page brings fewer than 10 items, and never set back to true.
     */
    private boolean mMayHaveMore = true;
    private int mPagesLoaded = 0;

    public ApiDataLoader(FPContext context, Uri url, boolean canEdit) {
        mFpContext = context;
        mUrl = url;
        mCanEdit = canEdit;
    }

    @Override
    public void setCallback(DataLoaderCallback<FPProject> callback) {
        mCallback = callback;
    }

    @Override
    public int length() {
        return mItems.size();
    }

    @Override
    public boolean mayHaveMore() {
        return mMayHaveMore;
    }

    @Override
    public boolean hasLoadingError() {
        return mLoadingError;
    }

    @Override
    public FPProject getItem(int index) {
        // Indices past the loaded items give null rather than throwing.
        if (index < mItems.size())
            return mItems.get(index);
        else
            return null;
    }

    @Override
    public void loadMore() {
        // execute runs onPreExecute before returning, so mLoading is already set when a second
        // call arrives.
        if (mLoading) return;
        // Pages are 1-based and counted as they arrive, so an item skipped while parsing does not
        // make the same page load again.
        int page = mPagesLoaded + 1;
        // After two pages, for example, this requests page=3 on top of the base query.
        Uri url = mUrl.buildUpon().appendQueryParameter("page", Integer.toString(page)).build();
        new GetProjectsTask().execute(url.toString());
    }

    private class GetProjectsTask extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(String... strings) {
            try {
                URL url = FPContext.URLWithToken(strings[0], mFpContext.getToken(false));

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // check if we got a "access denied" response, if so, create a new access token
                // (it may have expired).
                if (HttpUtil.isAccessDenied(connection)) {
                    url = FPContext.URLWithToken(strings[0], mFpContext.getToken(true));
                    connection = (HttpURLConnection) url.openConnection();
                }

                String body = HttpUtil.getConnectionBody(connection);

                JSONObject bodyObject = new JSONObject(body);
                // A body without a results array yields null, so the page is not counted and will
                // be requested again.
                return bodyObject.optJSONArray("results");
            } catch (UnknownHostException e) {
                // An unresolved host is flagged but, unlike other errors, is not logged or
                // reported.
                mLoadingError = true;
            } catch (Exception e) {
                mLoadingError = true;
                Log.e("ApiDataLoader", "Unexpected exception while downloading data", e);
                FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
                crash.log("Unexpected exception while downloading data");
                crash.recordException(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            mLoading = true;
            mLoadingError = false;
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONArray array) {
            if (array != null) {
                mPagesLoaded++;
                // Ten matches per_page=10 in the FPContext URLs. A page of 7 results ends paging,
                // while exactly 10 keeps it open until a later page comes back shorter.
                if (array.length() < 10)
                    mMayHaveMore = false;

                for (int i = 0; i < array.length(); i++) {
                    try {
                        FPProject project = new FPProject(array.getJSONObject(i), mCanEdit);
                        mItems.add(project);
                    } catch (JSONException e) {
                        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
                        crash.log("Unexpected exception while parsing data");
                        crash.recordException(e);
                    }
                }
            }

            // Runs on failure too, so the listener can read hasLoadingError.
            if (mCallback  != null) {
                mCallback.notifyChanges(ApiDataLoader.this);
            }

            // Cleared only after the callback, so a loadMore made from inside notifyChanges is
            // ignored.
            mLoading = false;
        }
    }
}
