package com.caldatia.floorplanfinder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.caldatia.FPContext;

/**
 * Logs in with e-mail and password, or on the service's login page in the browser, with the token
 * of that page's redirect (handed on by LoginResultActivity). Opened while logged in, it logs out.
 * Every change returns RESULT_OK.
 */
public class LoginActivity extends AppCompatActivity
{
    private EditText mEmailView;
    private EditText mPasswordView;

    //==================================================================================================================
    // Activity methods.
    //==================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FPContext fpContext = FPContext.getSharedContext(this);
        if (fpContext.isLoggedIn())
        {
            // The account item reads "Log out" when logged in.
            fpContext.logout();
            setResult(RESULT_OK);
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        mEmailView = (EditText)findViewById(R.id.email);
        mPasswordView = (EditText)findViewById(R.id.password);
        findViewById(R.id.button_login).setOnClickListener(view -> login());
        // This activity stays open under the browser until the page's redirect brings it back.
        findViewById(R.id.button_login_website).setOnClickListener(view -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/auth/login"))));
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The login page's redirect: caldatia://login?token=<long-term token>
        String token = intent.getData().getQueryParameter("token");
        FPContext.getSharedContext(this).login(token, this::loginComplete);
    }

    //==================================================================================================================
    // Logging in.
    //==================================================================================================================

    private void login()
    {
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        FPContext.getSharedContext(this).login(email, password, this::loginComplete);
    }

    private void loginComplete(boolean wasSuccess)
    {
        if (wasSuccess)
        {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
