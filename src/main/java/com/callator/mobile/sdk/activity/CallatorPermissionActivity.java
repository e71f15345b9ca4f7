package com.callator.mobile.sdk.activity;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks the user for the permissions of the extra "permissions_array" and hands the answer to the
 * "result_receiver" (keys "permissions_array" and "grant_result", result code = request code).
 */
public class CallatorPermissionActivity extends AppCompatActivity {

    private ResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultReceiver = getIntent().getParcelableExtra("result_receiver");
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra("permissions_array"),
                    getIntent().getIntExtra("request_code", 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Bundle result = new Bundle();
        result.putStringArray("permissions_array", permissions);
        result.putIntArray("grant_result", grantResults);
        if (resultReceiver != null) {
            resultReceiver.send(requestCode, result);
        }
        finish();
    }
}
