package com.caldatia.floorplanfinder;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for the name and description of a new project. Confirmed, it returns RESULT_OK with the
 * extras "Name" and "Description" that MainActivity.createProject(Intent) reads; cancelled, it
 * returns nothing.
 */
public class CreateProjectActivity extends AppCompatActivity
{
    private EditText mNameView;
    private EditText mDescriptionView;

    //==================================================================================================================
    // Activity methods.
    //==================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_project);

        mNameView = (EditText)findViewById(R.id.project_name_input);
        mDescriptionView = (EditText)findViewById(R.id.project_description_input);
        findViewById(R.id.button_create_project).setOnClickListener(view -> createProject());
    }

    //==================================================================================================================
    // Creating the project.
    //==================================================================================================================

    private void createProject()
    {
        // The name is not checked here: the service refuses an empty one and MainActivity says so.
        Intent result = new Intent();
        result.putExtra("Name", mNameView.getText().toString());
        result.putExtra("Description", mDescriptionView.getText().toString());
        setResult(RESULT_OK, result);
        finish();
    }
}
