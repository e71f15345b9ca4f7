/*
 * Records the platform version, manufacturer, model and language when the object is constructed,
 * escaping each value for XML. toXmlString writes them as a handset element whose platform is
 * always "android".
 */
package com.bralatro.mcc.api.routetracker;

import android.os.Build;

import java.io.Serializable;
import java.util.Locale;

public class RouteHandset implements Serializable {
	private static final long serialVersionUID = 4883022882843122207L;
	
	private String mPlatformVersion;
	private String mManufacturer;
	private String mModel;
	private String mLanguage;
	
	public RouteHandset() {
		String ourLang = Locale.getDefault().getLanguage();
		
		// A null language, or one shorter than two characters, is replaced by "en".
		if (ourLang == null || ourLang.length() < 2) {
			mLanguage = "en";
		} else {
			mLanguage = Route.makeXmlSafe(ourLang);
		}
		
		mManufacturer = Route.makeXmlSafe(Build.MANUFACTURER);
		mModel = Route.makeXmlSafe(Build.MODEL);
		mPlatformVersion = Route.makeXmlSafe(Build.VERSION.RELEASE);
	}
	
	public String toXmlString() {
		StringBuffer xml = new StringBuffer();
		
		xml.append("<handset>");
		xml.append(("<platform>android</platform>"));
		xml.append(("<platform_version>" + mPlatformVersion + "</platform_version>"));
		xml.append(("<manufacturer>" + mManufacturer + "</manufacturer>"));
		xml.append(("<model>" + mModel + "</model>"));
		
		if (mLanguage != null) {
			xml.append(("<language>" + mLanguage + "</language>"));
		}
		
		xml.append("</handset>");
		
		return xml.toString();
	}
	
}
