/*
 * Shows a static about screen. It sets an author line built from the package name and a version
 * line read from the package manager, and its back image calls onBackPressed. Other screens start
 * it through createIntent.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.assistivetouchscreenrecorder.R;

/**
 * Says whose app this is: the package it is published under and its version. Back closes it.
 */
public class AuthorActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, AuthorActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author);
        ((TextView) findViewById(R.id.txtAuthor)).setText(getString(R.string.author_made_by, getPackageName()));
        // The version stays an empty string if the package lookup fails, so the version line is
        // still shown, with a blank value.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.txtVersion)).setText(getString(R.string.author_version, version));
        // The back image behaves like the system Back key and closes the screen the same way.
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
