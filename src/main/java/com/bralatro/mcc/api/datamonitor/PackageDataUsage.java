/*
 * Records one app's network traffic, keyed by its uid, as running download and upload totals built
 * from snapshots of the uid's byte counters. connectionStart stores the current receive and
 * transmit counts in the start fields. connectionEnded adds the change since that snapshot to the
 * totals and resets the starts to -1, so each start and end pair counts one connection once. The
 * object can be written to bytes and read back through toByteArray and fromByteArray, and written
 * as one XML element through toXMLString.
 */
package com.bralatro.mcc.api.datamonitor;

import android.net.TrafficStats;
import android.os.Build;

import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

public class PackageDataUsage implements BralatroStorable, Serializable {
	
	private static final long serialVersionUID = -7267673472214990763L;
	public String mPackageName;
	public String mApplicationName;
	public int mUid = 0;
	/**
	 * -1 marks that no connection is open; it is also the value of TrafficStats.UNSUPPORTED, so an
	 * unreadable counter looks the same as no snapshot.
	 */
	public long mDownloadAmountStart = -1;
	public long mUploadAmountStart = -1;
	public long mTotalDownloadAmount = 0;
	public long mTotalUploadAmout = 0;
	
	public PackageDataUsage(PackageDataUsage packageDataUsage)
	{
		// The names are copied into new String objects, so the source must have non-null names.
		mPackageName = new String(packageDataUsage.mPackageName);
		mApplicationName = new String(packageDataUsage.mApplicationName);
		mUid = packageDataUsage.mUid;
		mDownloadAmountStart = packageDataUsage.mDownloadAmountStart;
		mUploadAmountStart = packageDataUsage.mUploadAmountStart;
		mTotalDownloadAmount = packageDataUsage.mTotalDownloadAmount;
		mTotalUploadAmout = packageDataUsage.mTotalUploadAmout;
	}
	
	public PackageDataUsage(byte[] dataUsage)
	{
		fromByteArray(dataUsage);
	}
	
	public PackageDataUsage(String packageName, String applicationName, int uid)
	{
		mPackageName = packageName;
		mApplicationName = applicationName;
		
		mTotalDownloadAmount = 0;
		mTotalUploadAmout = 0;
		
		mUid = uid;
		
	}
	
	/**
	 * Reports whether per-uid counters can be read now, returning false when either the receive or
	 * the transmit value equals TrafficStats.UNSUPPORTED.
	 */
	public boolean isValid()
	{
		long[] bytes = BralatroTrafficStats.getUidRxTxBytes(mUid);
		if (bytes[0] == TrafficStats.UNSUPPORTED
				|| bytes[1] == TrafficStats.UNSUPPORTED)
		{
			//this means it will probably return -1 all the time and can't be trusted!
			return false;
		}
		return true;
	}
	
	public boolean connectionStart()
	{
		
		// A snapshot is taken only when none is open, so repeated calls during one connection keep
		// the first starting point.
		if (mDownloadAmountStart == -1
				&& mUploadAmountStart == -1)
		{
			long[] bytes = BralatroTrafficStats.getUidRxTxBytes(mUid);
			mDownloadAmountStart = bytes[0];
			mUploadAmountStart = bytes[1];
		}
		
		//this means it will probably return -1 all the time and can't be trusted!
		if (mDownloadAmountStart == TrafficStats.UNSUPPORTED
				|| mUploadAmountStart == TrafficStats.UNSUPPORTED)
		{
			// An unsupported read leaves the starts at -1, so the next call tries a fresh
			// snapshot.
			return false;
		}
		
		return true;
	}
	
	public String toString()
	{
		return mPackageName + ": " + mTotalDownloadAmount + "/" + mTotalUploadAmout + " (" + mDownloadAmountStart + "/" + mUploadAmountStart + ")";
	}
	
	public void connectionEnded()
	{

		if (mUid != 99999) {// 99999 is a placeholder uid that has no per-uid traffic stats
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {// This will ONLY run on Froyo + devices
				
				if (mDownloadAmountStart > -1
						&& mUploadAmountStart > -1)
				{
					// Adds only the bytes moved since the snapshot; for example, a start of 1000
					// and a current count of 1500 add 500 to the download total.
					mTotalDownloadAmount = mTotalDownloadAmount + (TrafficStats.getUidRxBytes(mUid) - mDownloadAmountStart);
					mTotalUploadAmout = mTotalUploadAmout + (TrafficStats.getUidTxBytes(mUid) - mUploadAmountStart);
					
					// Resetting to -1 closes this connection, so a second call adds nothing and
					// the next connectionStart takes a new snapshot.
					mDownloadAmountStart = -1;
					mUploadAmountStart = -1;
				}
			}
		}
	}
	
	public String toXMLString() {
		
		// An app with no positive total produces an empty string, so idle apps are left out of the
		// output.
		if (getTotalDownloadAmount()>0 
				|| getTotalUploadAmout()>0)
		{
			StringBuilder b = new StringBuilder();
			
			b.append("<application_usage package_name=\"" + makeXmlSafe(getPackageName()) + "\" " +
						"application_name=\"" + makeXmlSafe(getApplicationName()) + "\" " +
						"download=\"" + getTotalDownloadAmount() + "\" " +
						"upload=\"" + getTotalUploadAmout() + "\"/>\n");
			
			return b.toString();
		}
		return "";
	}
	
	/**
	 * Escapes the five XML special characters; the ampersand goes first so the entities added by
	 * the later replacements are not escaped again.
	 */
	public String makeXmlSafe(String s)
	{
		//TODO should do a more efficient replace
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getApplicationName() {
		return mApplicationName;
	}

	public int getmUid() {
		return mUid;
	}
	
	public long getDownloadAmountStart() {
		return mDownloadAmountStart;
	}
	
	public long getUploadAmountStart() {
		return mUploadAmountStart;
	}
	
	public long getTotalDownloadAmount()
	{
		// A negative stored total is reported as 0.
		if (mTotalDownloadAmount >= 0)
		{
			return mTotalDownloadAmount;
		}
		
		return 0;
	}
	
	public long getTotalUploadAmout()
	{
		if (mTotalUploadAmout >= 0)
		{
			return mTotalUploadAmout;
		}
		
		return 0;
	}
	
	public void setTotalDownloadAmount(long mTotalDownloadAmount) {
		this.mTotalDownloadAmount = mTotalDownloadAmount;
	}

	public void setTotalUploadAmout(long mTotalUploadAmout) {
		this.mTotalUploadAmout = mTotalUploadAmout;
	}
	
	@Override
	public byte[] toByteArray() {
		try
		{
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bas);
			
			// The field order here must match fromByteArray exactly, since the bytes carry no
			// field tags.
			das.writeUTF(mPackageName);
			das.writeUTF(mApplicationName);
			das.writeInt(mUid);
			das.writeLong(mDownloadAmountStart);
			das.writeLong(mUploadAmountStart);
			das.writeLong(mTotalDownloadAmount);
			das.writeLong(mTotalUploadAmout);
			
			byte[] array = bas.toByteArray();
			
			return array;
		}
		catch(Exception e)
		{
			// Any failure, such as a null name passed to writeUTF, is logged and the method
			// returns null.
			BralatroTools.logException(this.getClass().getName(),e);
		}
		
		return null;
	}

	@Override
	public void fromByteArray(byte[] dataUsage) {
		try
		{
			ByteArrayInputStream bas = new ByteArrayInputStream(dataUsage);
			DataInputStream das = new DataInputStream(bas);
			
			mPackageName = das.readUTF();
			mApplicationName = das.readUTF();
			mUid = das.readInt();
			mDownloadAmountStart = das.readLong();
			mUploadAmountStart = das.readLong();
			mTotalDownloadAmount = das.readLong();
			mTotalUploadAmout = das.readLong();
		}
		catch(Exception e)
		{
			// On failure, the fields read so far keep their new values and the rest keep their
			// earlier ones, which for the byte-array constructor are the field defaults.
			BralatroTools.logException(this.getClass().getName(),e);
		}
	}	
	
}
