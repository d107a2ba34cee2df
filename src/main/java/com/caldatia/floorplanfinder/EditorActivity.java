package com.caldatia.floorplanfinder;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.caldatia.FPContext;

/**
 * Opens the web editor in a WebView for the project of its caldatia://project/ID Intent, with an
 * editor token for that project. Without a token (not the owner, or logged out) it says so and
 * finishes.
 */
public class EditorActivity extends AppCompatActivity
{
    private WebView mWebView;

    /**
     * The web editor is a large JavaScript application that a low-RAM device cannot run well, so
     * its entries are offered only on other devices.
     */
    public static boolean isDeviceSupported(Context context)
    {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        return !activityManager.isLowRamDevice();
    }

    //==================================================================================================================
    // Activity methods.
    //==================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        mWebView = (WebView)findViewById(R.id.editor_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Keeps the editor's own navigation in this WebView instead of handing it to a browser.
        mWebView.setWebViewClient(new WebViewClient());

        int projectId = Integer.parseInt(getIntent().getData().getLastPathSegment());
        openEditor(projectId);
    }

    //==================================================================================================================
    // Opening the editor.
    //==================================================================================================================

    @SuppressLint("StaticFieldLeak")
    private void openEditor(final int projectId)
    {
        final FPContext fpContext = FPContext.getSharedContext(this);
        // getEditorToken blocks on the network, so it runs off the main thread.
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... voids)
            {
                return fpContext.getEditorToken(projectId);
            }

            @Override
            protected void onPostExecute(String editorToken)
            {
                if (editorToken == null)
                {
                    Toast.makeText(EditorActivity.this, R.string.editor_error, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Uri editorUrl = Uri.parse("https://service.example/editor/" + projectId).buildUpon()
                        .appendQueryParameter("token", editorToken).build();
                mWebView.loadUrl(editorUrl.toString());
            }
        }.execute();
    }
}
