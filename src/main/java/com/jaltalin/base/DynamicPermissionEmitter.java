/*
 * Checks runtime permissions against the activity set by init and, when some are missing, adds a
 * headless fragment that requests only those. The result map is built before the request and
 * handed to the fragment. The fragment overwrites the answered entries and passes that same map to
 * the callback. init must run before emitterPermission.
 */
package com.jaltalin.base;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks for runtime permissions through a headless support Fragment, so the answer comes back to the
 * callback and not to the activity.
 */
public class DynamicPermissionEmitter {

    public interface ApplyPermissionsCallback {
        void applyPermissionResult(Map<String, DynamicPermissionEntity> permissions);
    }

    private static final String FRAGMENT_TAG = "DynamicPermissionEmitter";
    private static final int REQUEST_CODE = 1;
    private static DynamicPermissionEmitter instance;

    private FragmentActivity activity;

    public static DynamicPermissionEmitter getInstance() {
        if (instance == null) {
            instance = new DynamicPermissionEmitter();
        }
        return instance;
    }

    public void init(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * The callback runs at once when every permission is granted; else the missing ones are
     * requested and the callback runs with the answer. The map holds every permission asked for.
     */
    public void emitterPermission(ApplyPermissionsCallback callback, String... permissions) {
        // Example: asking for CAMERA, already granted, and a denied storage permission puts both
        // in the map but requests only the storage one.
        Map<String, DynamicPermissionEntity> result = new HashMap<String, DynamicPermissionEntity>();
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            result.put(permission, new DynamicPermissionEntity(permission, granted));
            if (!granted) {
                missing.add(permission);
            }
        }
        // With nothing to ask, the callback runs synchronously on the caller's thread.
        if (missing.isEmpty()) {
            callback.applyPermissionResult(result);
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        PermissionFragment fragment = new PermissionFragment();
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commit();
        // Running the add now attaches the fragment at once; requestPermissions on a fragment not
        // yet attached to its host throws.
        manager.executePendingTransactions();
        // Set after attaching but before requesting, so both are in place when the answer arrives.
        fragment.callback = callback;
        fragment.result = result;
        fragment.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    public static class PermissionFragment extends Fragment {
        ApplyPermissionsCallback callback;
        Map<String, DynamicPermissionEntity> result;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Ignores other request codes and a fragment whose fields were never set.
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            // A cancelled request answers no permission; those stay denied.
            for (int i = 0; i < permissions.length; i++) {
                result.put(permissions[i], new DynamicPermissionEntity(permissions[i],
                        grantResults[i] == PackageManager.PERMISSION_GRANTED));
            }
            callback.applyPermissionResult(result);
        }
    }
}
