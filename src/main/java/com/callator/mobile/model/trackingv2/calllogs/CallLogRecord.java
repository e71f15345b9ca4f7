package com.callator.mobile.model.trackingv2.calllogs;

import com.google.gson.annotations.SerializedName;
import com.callator.mobile.features.calllog.LocationFix;
import com.callator.mobile.utils.DateUtils;

import java.util.Date;

/**
 * <p>Holds a timestamp, transition cell data and location grid UUIDs.
 */
class CallLogRecord {
	
	@SerializedName("gridUuids")
	private GridUuidPair gridUuids;
	
	@SerializedName("timestamp")
	private String timestamp;
	
	@SerializedName("cellData")
	private LteToUmtsTransitionCellData cellData;

	/**
	 * Creates new instance of CallLogRecord.
	 * 
	 * @param timestamp Timestamp of record capture.
	 *
	 */
	public CallLogRecord(Date timestamp, LteToUmtsTransitionCellData cellData) {
		super();
	
		// The Date is stored as an ISO string, so the JSON "timestamp" field holds text rather
		// than a number.
		this.timestamp = DateUtils.toIsoString(timestamp);
		this.cellData = cellData;
	}
	
	/**
	 * Sets the grid UUIDs from a location fix. A null location leaves the current value as it is,
	 * so an earlier pair is not cleared.
	 */
	public void setGridUuids(final LocationFix location){

		if (location != null) {
			gridUuids = new GridUuidPair(location);
		}
	}
}
