/*
 * Start-up gate that makes sure storage write permission is granted before opening HomeActivity.
 * onCreate collects missing permissions into pendingPermissions and either requests them or
 * proceeds. onRequestPermissionsResult closes the activity if any storage grant is refused. On
 * Android Q and later, proceed asks once for media location access, and the answer to that request
 * leads to HomeActivity whether it is granted or not.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oipalette.R;

public class CheckPermissionsActivity extends Activity {

    private static final String[] WRITE_STORAGE_PERMISSIONS = new String[] {
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    private static final String[] MEDIA_LOCATION_PERMISSIONS = new String[] {
            "android.permission.ACCESS_MEDIA_LOCATION"
    };

    private final int REQUEST_CODE_STORAGE = 10101;
    private final int REQUEST_CODE_LOCATION = 10102;

    private List<String> pendingPermissions = new ArrayList<String>();
    private boolean locationRequested = false;

    private boolean collectMissingPermissions(String[] permissions) {
        for (String p : permissions) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(p);
            }
        }
        // True when nothing is missing. The list is only appended to, so a second call would also
        // count entries left from the first.
        return pendingPermissions.size() <= 0;
    }

    private void requestStoragePermissions() {
        if (pendingPermissions.size() > 0) {
            requestPermissions(pendingPermissions.toArray(new String[0]), REQUEST_CODE_STORAGE);
        } else {
            proceed();
        }
    }

    private void requestLocationPermission() {
        requestPermissions(MEDIA_LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION);
    }

    private void closeActivity() {
        finish();
    }

    private void proceed() {
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            // locationRequested prevents a loop: after the location result, proceed runs again
            // and, if access was denied, would otherwise request it forever.
            if (!locationRequested &&
                    PackageManager.PERMISSION_GRANTED != checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION")) {
                locationRequested = true;
                requestLocationPermission();
                return;
            }
        }

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // finish removes this gate, so pressing back from HomeActivity does not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_permissions);

        if (collectMissingPermissions(WRITE_STORAGE_PERMISSIONS)) {
            proceed();
        } else {
            requestStoragePermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (REQUEST_CODE_STORAGE == requestCode) {
            boolean allOK = true;
            // An empty grantResults leaves allOK true, so the flow proceeds.
            for (int result : grantResults) {
                if (PackageManager.PERMISSION_GRANTED != result) {
                    allOK = false;
                    break;
                }
            }
            if (allOK) {
                proceed();
            } else {
                closeActivity();
                return;
            }
        } else if (REQUEST_CODE_LOCATION == requestCode) {
            proceed();
        }
    }
}
