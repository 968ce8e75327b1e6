package com.jaltalin.u3d;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import java.util.ArrayList;

public class PermissionActivity extends FragmentActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "PermissionActivity";

    private ArrayList<String> permissionList = new ArrayList<String>();

    private int curReauestIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        requesDangerousPermissions();
    }

    private void requesDangerousPermissions() {
        // Requests nothing itself. It starts JaltalinU3dActivity in a cleared new task, where
        // permissions are asked, and finishes so this screen leaves the back stack.
        Intent intent = new Intent(this,JaltalinU3dActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
