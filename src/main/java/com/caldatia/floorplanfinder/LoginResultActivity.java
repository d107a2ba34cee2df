package com.caldatia.floorplanfinder;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that handles the result of the login page. It passes the data of the incoming Intent on to the
 * LoginActivity, bringing that activity back to the top, and then finishes.
 *
 */

public class LoginResultActivity extends AppCompatActivity
{
    //==================================================================================================================
    // Activity methods.
    //==================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent loginComplete = new Intent(this, LoginActivity.class);
        loginComplete.setData(getIntent().getData());
        // CLEAR_TOP with SINGLE_TOP reuses the LoginActivity instance already in the task and
        // hands it this Intent, instead of stacking a second copy.
        loginComplete.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(loginComplete);

        // Finishing keeps this activity out of the back stack.
        finish();
    }
}
