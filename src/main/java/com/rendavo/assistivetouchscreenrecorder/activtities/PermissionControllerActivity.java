/*
 * Shows a vertical list driven by PermissionAdapter. A new adapter is built and attached on every
 * resume and after every permission result, so the list is recreated each time the user returns or
 * answers a request.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.adapters.PermissionAdapter;

public class PermissionControllerActivity
        extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * Null until the first onResume; each rebuild replaces it rather than updating it.
     */
    PermissionAdapter adapter;

    public static Intent newIntent(Context context) {
        return new Intent(context, PermissionControllerActivity.class);
    }

    private void onBackClick(View view) {
        this.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_permission_controller);
        this.recyclerView = this.findViewById(R.id.recyclerView);
        // Only the layout manager is set here; the adapter is first attached in onResume.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onBackClick(view);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The results themselves are not read; a new adapter is built so the list is created again
        // after the user answers.
        this.adapter = new PermissionAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.adapter = new PermissionAdapter(this);
        this.recyclerView.setAdapter(this.adapter);
    }
}
