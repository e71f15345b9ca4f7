/*
 * Builds a serializable snapshot of the subscriber number, IMSI and SIM MCC/MNC when it is
 * constructed. toXmlString then writes the non-empty fields out as a <user> XML fragment.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public class RouteUser implements Serializable {
	private static final long serialVersionUID = 6763505458310808211L;
	
	public String mImei = "";
	public String mImsi = "";
	public String mMsisdn = "";
	public int mSimMcc = 0;
	public int mSimMnc = 0;

	public RouteUser(Context context) {
		mMsisdn = MccServiceSettings.getMsisdn(context);
		mImsi = MccServiceSettings.getImsi(context);
		// An absent IMSI is stored as "0", so toXmlString still writes an imsi element.
		if (mImsi == null || mImsi.length() == 0) mImsi = "0";
		
		// The IMEI is read but not reported; mImei stays empty
		String imei = BralatroTools.getImei(context);
		
		if (imei == null || imei.length() == 0) {
		}
		
		// Index 0 holds the MCC and index 1 the MNC, so the returned array must have at least two
		// entries.
		int[] mccmnc = BralatroTools.getSimMccMncInt(context);
		mSimMcc = mccmnc[0];
		mSimMnc = mccmnc[1];
		
	}
	
	public String toXmlString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<user>");
		if (mImei != null && mImei.length() > 0) sb.append("<imei>" + mImei + "</imei>");
		if (mImsi != null && mImsi.length() > 0) sb.append("<imsi>" + mImsi + "</imsi>");
		if (mMsisdn != null && mMsisdn.length() > 0) sb.append("<msisdn>" + mMsisdn + "</msisdn>");
		// Negative codes are left out of the XML, but zero is still written, so an unset code
		// appears as 0.
		if (mSimMcc >= 0) sb.append("<sim_mcc>" + mSimMcc + "</sim_mcc>");
		if (mSimMnc >= 0) sb.append("<sim_mnc>" + mSimMnc + "</sim_mnc>");
		sb.append("</user>");
		
		return sb.toString();
	}
	
}
