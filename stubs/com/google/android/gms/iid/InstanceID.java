// Stand-in for Google's InstanceID (GCM is no longer served): every token request fails as the
// real client does when the service is unavailable.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
