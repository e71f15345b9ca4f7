/*
 * Describes one serving or neighbour cell. The constructor keeps only the identity fields that
 * belong to its technology and sets the rest to -1. setSignal keeps either the LTE figures or the
 * GSM/UMTS figures and marks the others with Integer.MIN_VALUE. toXmlString writes each field only
 * if it passes its own range check, so the -1 and MIN_VALUE markers never reach the XML.
 */
package com.bralatro.mcc.api.routetracker;

import java.io.Serializable;

public class RouteCell implements Serializable {
	
	private static final long serialVersionUID = 565948373966002307L;
	
	public final static String CELL_TYPE_SERVING = "serving";
	public final static String CELL_TYPE_NEIGHBOUR = "neighbour";
	
	public final static String TECHNOLOGY_UNKNOWN = "unknown";
	public final static String TECHNOLOGY_GSM = "gsm";
	public final static String TECHNOLOGY_UMTS = "umts";
	public final static String TECHNOLOGY_LTE = "lte";
	
	private String mCellType;
	private String mTechnology;
	private int mMcc;
	private int mMnc;
	private int mLac;
	private int mRnc;
	private int mCid;
	private int mTac;
	private int mPsc;
	private int mPci;
	
	private int mSignal;
	private int mSignalLevel;
	private int mLteRsrq;
	private int mLteCqi;
	private int mLteSnr;
	private int mGsmEcno;
	private int mGsmBer;
	
	public RouteCell(String type, int cid, int lac, int tac, int rnc, int psc, int pci, int mcc, int mnc, String technology) {
		mCellType = type;
		mMcc = mcc;
		mMnc = mnc;
		mTechnology = technology;
		
		// The technology is compared without regard to case and must not be null, because
		// equalsIgnoreCase is called on it.
		if (mTechnology.equalsIgnoreCase(TECHNOLOGY_LTE)) {
			mCid = cid;
			mRnc = -1;
			mLac = -1;
			mPsc = -1;
			mTac = tac;
			mPci = pci;
		} else if (mTechnology.equalsIgnoreCase(TECHNOLOGY_UMTS)) {
			mCid = cid;
			mRnc = rnc;
			mLac = lac;
			mPsc = psc;
			mTac = -1;
			mPci = -1;
		} else {
			mCid = cid;
			mLac = lac;
			mRnc = -1;
			mPsc = -1;
			mTac = -1;
			mPci = -1;
		}
	}
	
	/**
	 * umtsEcNo and gsmBer are kept for every technology other than LTE.
	 */
	public void setSignal(int signal, int level, int umtsEcNo, int gsmBer, int lteRsrq, int lteCqi, int lteSnr) {
		mSignal = signal;
		mSignalLevel = level;
		
		if (mTechnology.equalsIgnoreCase(TECHNOLOGY_LTE)) {
			mLteRsrq = lteRsrq;
			mLteCqi = lteCqi;
			mLteSnr = lteSnr;
			mGsmEcno = Integer.MIN_VALUE;
			mGsmBer = Integer.MIN_VALUE;
		} else {
			mLteRsrq = Integer.MIN_VALUE;
			mLteCqi = Integer.MIN_VALUE;
			mLteSnr = Integer.MIN_VALUE;
			mGsmEcno = umtsEcNo;
			mGsmBer = gsmBer;
		}
	}
	
	public int getSignal() {
		return mSignal;
	}
	
	public int getSignalLevel() {
		return mSignalLevel;
	}
	
	public String toXmlString() {
		StringBuffer xml = new StringBuffer();
		
		xml.append("<cell type=" + "\"" + mCellType + "\"" + ">");
		xml.append("<technology>" + mTechnology + "</technology>");
		
		// A cid is left out when it is negative, 65535 or Integer.MAX_VALUE.
		if (mCid >= 0 &&
				mCid != 65535 &&
				mCid != Integer.MAX_VALUE) {
			xml.append("<cid>" + mCid + "</cid>");
		}
		
		if (mLac >= 0 && mLac != Integer.MAX_VALUE) {
			xml.append("<lac>" + mLac + "</lac>");
		}
		
		if (mRnc >= 0) {
			xml.append("<rnc>" + mRnc + "</rnc>");
		}
		
		// The mcc must be positive, while an mnc of 0 is still written.
		if (mMcc > 0) {
			xml.append("<mcc>" + mMcc + "</mcc>");
		}
		
		if (mMnc >= 0) {
			xml.append("<mnc>" + mMnc + "</mnc>");
		}
		
		// Only values below -1 are written, the same rule Route uses for a real reading.
		if (mSignal < -1) {
			xml.append("<signal>" + mSignal + "</signal>");
		}
		
		if (mPsc >= 0) {
			xml.append("<psc>" + mPsc + "</psc>");
		}
		
		// The tac must be positive, while a pci of 0 is written.
		if (mTac > 0) {
			xml.append("<tac>" + mTac + "</tac>");
		}
		
		if (mPci >= 0) {
			xml.append("<pci>" + mPci + "</pci>");
		}
		
		if (mLteRsrq != Integer.MIN_VALUE) {
			xml.append("<rsrq>" + mLteRsrq + "</rsrq>");
		}
		
		if (mLteCqi != Integer.MIN_VALUE) {
			xml.append("<cqi>" + mLteCqi + "</cqi>");
		}
		
		if (mLteSnr != Integer.MIN_VALUE) {
			xml.append("<snr>" + mLteSnr + "</snr>");
		}
		
		if (mGsmEcno != Integer.MIN_VALUE) {
			xml.append("<ecno>" + mGsmEcno + "</ecno>");
		}
		
		// Written as rxqual only when it is not negative.
		if (mGsmBer != Integer.MIN_VALUE && mGsmBer >= 0) {
			xml.append("<rxqual>" + mGsmBer + "</rxqual>");
		}
		
		xml.append("</cell>");
		
		return xml.toString();
	}
	
}
