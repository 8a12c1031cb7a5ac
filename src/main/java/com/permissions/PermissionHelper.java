package com.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the runtime permission that a request code stands for and reports the answer. Code 11
 * is CALL_PHONE. A permission already granted is reported at once; otherwise a headless fragment
 * asks the user and passes on the result.
 */
public class PermissionHelper {

    public interface PermissionResultListener {
        void onPermissionResult(int requestCode, boolean result);
    }

    private static String permissionFor(int requestCode) {
        switch (requestCode) {
            case 11:
                return Manifest.permission.CALL_PHONE;
            default:
                throw new IllegalArgumentException("Unknown permission request code " + requestCode);
        }
    }

    public static void requestPermission(Activity activity, int requestCode, PermissionResultListener listener) {
        String permission = permissionFor(requestCode);
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionResult(requestCode, true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        fragment.setArguments(args);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, "PermissionHelper" + requestCode).commitNow();
    }

    public static class RequestFragment extends Fragment {
        PermissionResultListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int requestCode = getArguments().getInt("requestCode");
            if (savedInstanceState == null) {
                requestPermissions(new String[]{permissionFor(requestCode)}, requestCode);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (listener != null) {
                listener.onPermissionResult(requestCode,
                        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
