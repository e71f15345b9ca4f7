// Stand-in for Google's GcmListenerService: a plain Service whose onMessageReceived a subclass
// overrides; GCM is no longer served, so nothing delivers messages here.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
