/*
 * Reads the device's last known position, measures great-circle distances and builds encoded
 * latitude and longitude parameters. getLastKnownLocation chooses a provider from the granted
 * permissions, and distanceKm applies the haversine formula on a sphere of radius 6371 km.
 */
package com.callator.mobile.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.callator.mobile.sdk.permissions.CallatorPermissionUtil;
import com.callator.mobile.utils.log.Logger2;

public class LocationUtils {
	
	 private static final String TAG = "LocationUtils";
	
	/**
	 * Returns the last known location, preferring GPS over the network
	 * provider, or null if no location is available.
	 */
	public static Location getLastKnownLocation(Context context){
		LocationManager locMgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		boolean hasPerm = false;
		try {
			// Fine permission gates GPS; coarse permission alone reaches only the network
			// provider.
			hasPerm = CallatorPermissionUtil.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
			if(hasPerm && locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				location = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// GPS is enabled but has no fix yet, so fall back to the network provider.
				if(null==location){
					if ((hasPerm || 
						 CallatorPermissionUtil.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) &&
						locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					{
						location = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
			} else if (hasPerm ||
					CallatorPermissionUtil.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
				
				if(locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
					location = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
		} catch (SecurityException e1) {
			// A SecurityException from LocationManager is swallowed, and the method returns
			// whatever location was found before it, or null.
			Logger2.debug(TAG, "Last known location not available as there is no permission in AndroidManifest to access location on the device.");
		}
		
		return location;
	}
	
	public static double distanceKm(double lat1, double lon1,
			double lat2, double lon2){
		
		double lat1_ = Math.toRadians(lat1);
		double lat2_ = Math.toRadians(lat2);
		
		double latDiff = lat2_-lat1_;
		double lonDiff = Math.toRadians(lon2-lon1);
		
		// Example: two points one degree of latitude apart on one meridian give latDiff 0.01745,
		// so a is about 7.615e-5, c is about 0.01745 and the result is about 111.19 km.
		double a = Math.sin(latDiff/2.0)*Math.sin(latDiff/2.0) +
				Math.sin(lonDiff/2.0)*Math.sin(lonDiff/2.0)*Math.cos(lat1_)*Math.cos(lat2_);
		// c is the central angle in radians; multiplying it by R gives kilometres.
		double c = 2.0*Math.atan2(Math.sqrt(a),Math.sqrt(1-a));
		
		double R = 6371.0D;
		
		return R*c;
	}
	
	public static String getLatitudeParam(String latitude){
		return FieldValueEncoder.encodeField("lat", latitude);
	}
	
	public static String getLongitudeParam(String longitude){
		return FieldValueEncoder.encodeField("lon", longitude);
	}

	
}
