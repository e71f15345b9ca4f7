// Stand-in for Google's InstanceIDListenerService: a plain Service whose onTokenRefresh a
// subclass overrides; nothing delivers token refreshes here.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
