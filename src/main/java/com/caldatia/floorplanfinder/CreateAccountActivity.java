/*
 * Collects an e-mail and password, asks the shared FPContext to create that account, and once it
 * exists logs in with the same two strings before returning RESULT_OK and finishing. If creation
 * fails, a toast is shown and the screen stays open so the user can try again.
 */
package com.caldatia.floorplanfinder;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.caldatia.FPContext;

/**
 * Creates an account with e-mail and password, then logs in with them and returns RESULT_OK.
 */
public class CreateAccountActivity extends AppCompatActivity
{
    /**
     * Bound once in onCreate and read only when the button is pressed, so the account uses
     * whatever text is in the fields at that moment.
     */
    private EditText mEmailView;
    private EditText mPasswordView;

    //==================================================================================================================
    // Activity methods.
    //==================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        mEmailView = (EditText)findViewById(R.id.email);
        mPasswordView = (EditText)findViewById(R.id.password);
        findViewById(R.id.button_create_account).setOnClickListener(view -> createAccount());
    }

    //==================================================================================================================
    // Account creation.
    //==================================================================================================================

    private void createAccount()
    {
        // Read once here; the same strings are passed to the follow-up login, so editing the
        // fields while the request runs changes neither call.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        FPContext fpContext = FPContext.getSharedContext(this);
        fpContext.createAccount(email, password, (user, e) -> {
            // A null user means the service refused the account, for example because the e-mail is
            // taken; the exception e is not inspected.
            if (user != null)
            {
                // MainActivity reads the login state again on RESULT_OK.
                fpContext.login(email, password, wasSuccess -> {
                    setResult(RESULT_OK);
                    finish();
                });
            } else {
                // Nothing is cleared, so the user can change the e-mail and press the button
                // again.
                Toast.makeText(this, R.string.create_account_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
