/*
 * Background task that reverse-geocodes the first Location argument in the default locale and
 * reports the first non-null postal code among up to three addresses, or null if none.
 */
package com.callator.mobile.task;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.List;
import java.util.Locale;

public class AddressLookupTask extends AbstractTask<Location, String> {

	public AddressLookupTask(ResultListener<String> listener, Context context) {
		super(listener, context);
	}

	@Override
	protected String compute(Location... params) throws Exception {
		String postalCode = null;
		if (params != null) {
			Location location = params[0];
			if (location != null) {
				Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
				List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 3);
				postalCode = findPostalCode(addresses);
			}
		}
		return postalCode;
	}
	
	/**
	 * Scans in order and stops at the first address with a postal code, so later addresses are
	 * ignored.
	 */
	private String findPostalCode(List<Address> addresses) {
		String postalCode = null;
		for (Address address : addresses) {
			if (address.getPostalCode() != null) {
				postalCode = address.getPostalCode();
				break;
			}
		}
		return postalCode;
	}

}
