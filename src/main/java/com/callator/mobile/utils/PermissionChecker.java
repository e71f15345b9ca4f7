/*
 * Reports whether the permission is granted to this process or to its current IPC caller.
 */
package com.callator.mobile.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {
	
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

}
