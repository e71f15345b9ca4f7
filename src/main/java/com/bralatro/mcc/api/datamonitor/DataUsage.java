/*
 * Accumulates network statistics for one connection type on Android: time connected, time
 * available, time disabled, and bytes received and sent, optionally split per app uid. Callers
 * pair each start method with its stop method. A start records a timestamp and, for connections, a
 * traffic counter baseline; the matching stop adds the difference into a running total and clears
 * the start field so the next interval can open. Per-app entries live in a table keyed by uid,
 * built from installed apps, running processes and running services, and are started and stopped
 * together with the connection. Totals are reported as an XML fragment and persisted through a
 * fixed binary layout that toByteArray writes and fromByteArray reads back in the same order.
 */
package com.bralatro.mcc.api.datamonitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Holds running totals plus the start values of any open interval. The start/stop pairs are
 * synchronized so that concurrent calls on one instance don't interleave their read-modify-write
 * of these fields; the getters and per-app methods are not.
 */
@SuppressLint("UseValueOf")
public class DataUsage implements BralatroStorable, Serializable {
	
	private static final long serialVersionUID = -4860333428145684814L;
	/*
	 * 3GPP Network Types Constants
	 */
	public static final String[] NETWORK_TYPES = new String[] {
		"UNKNOWN",	// NETWORK_TYPE_UNKNOWN	0	// Unknown
		"GPRS",		// NETWORK_TYPE_GPRS	1	// aka GSM and GPRS
		"EDGE",		// NETWORK_TYPE_EDGE	2	// Enhanced Data Rates for GSM Evolution
		"UMTS",		// NETWORK_TYPE_UMTS	3	// aka WCDMA and UMTS
		"CDMA",		// NETWORK_TYPE_CDMA	4	// Can't differentiate between EVDO and 1x.	
		"EVDO_0",	// NETWORK_TYPE_EVDO_0	5	// EV-DO Rev.0
		"EVDO_A",	// NETWORK_TYPE_EVDO_A	6	// EV-DO Rev.A
		"1xRTT",	// NETWORK_TYPE_1xRTT	7	// aka CDMA2000
		"HSDPA",	// NETWORK_TYPE_HSDPA	8	// aka WCDMA and UMTS
		"HSUPA",	// NETWORK_TYPE_HSUPA	9	// aka WCDMA and UMTS
		"HSPA",		// NETWORK_TYPE_HSPA	10	// aka WCDMA and UMTS
		"IDEN",		// NETWORK_TYPE_IDEN	11	// Integrated Digital Enhanced Network 
		"EVDO_B",	// NETWORK_TYPE_EVDO_B	12	// EV-DO Rev.B
		"LTE",	// NETWORK_TYPE_LTE	13
		"EHRPD",	// NETWORK_TYPE_EHRPD	14	// aka HPRD and iHRPD
		"HSPAP"		// NETWORK_TYPE_HSPAP	15	// aka WCDMA and UMTS
	};
	
	/**
	 * Sentinel codes compared with == against mConnectionType and the type arguments. They lie
	 * outside the 0 to 15 range that NETWORK_TYPES covers, so they cannot match a subtype index.
	 */
	public static int NETWORK_TYPE_WIFI = 12345;
	public static int NETWORK_NO_DATA = 999998;
	public static int NETWORK_TYPE_MOBILE = 999483;
	/**
	 * The OS_SERVICES key is skipped when per-app tracking starts or stops; STREAMING_MEDIA is
	 * only used as a lookup key in initPackageDataUsages.
	 */
	public static final int OS_SERVICES = 99999;
	public static final int STREAMING_MEDIA = 1013;
	
	/**
	 * In each total/start pair the start field is 0 while no interval is open and nonzero while
	 * one is, and that is how the start methods decide whether to record a new start.
	 */
	public long mTotalConnectionTime;
	public long mConnectionStartTime;
	public long mTotalAvailabilityTime;
	public long mAvailabilityStartTime;
	public long mTotalDisabledTime;
	public long mDisabledStartTime;
    public int mConnectionType;
	public String mSubTypeName;

	/**
	 * Byte totals add up counter deltas across intervals; the start amounts hold the counter
	 * reading taken when the current connection interval opened.
	 */
	public long mTotalDownloadAmount = 0;
	public long mTotalUploadAmount = 0;
	public long mDownloadStartAmount;
	public long mUploadStartAmount;

	/**
	 * Per-app usage keyed by uid. It is null before the first start or while per-app monitoring is
	 * off, so each reader checks for null first.
	 */
	Hashtable<Integer, PackageDataUsage> mPackageDataUsages = null;

	public DataUsage(int connectionType, String subTypeName) {
		mConnectionType = connectionType;
		mSubTypeName = subTypeName;
	}
	
	/**
	 * Rebuilds state from bytes made by toByteArray. On null input every field keeps its default;
	 * if a read fails partway, the fields read so far stay set.
	 */
	public DataUsage(byte[] data) {
		fromByteArray(data);
	}

	/**
	 * Copies every scalar field. Each table entry is rebuilt through the PackageDataUsage copy
	 * constructor so the two instances never hold the same entry objects, and a null table stays
	 * null.
	 */
	public DataUsage(DataUsage dataUsage) {
		this.mTotalConnectionTime = dataUsage.mTotalConnectionTime;
		this.mConnectionStartTime = dataUsage.mConnectionStartTime;
		this.mTotalAvailabilityTime = dataUsage.mTotalAvailabilityTime;
		this.mAvailabilityStartTime = dataUsage.mAvailabilityStartTime;
		this.mTotalDisabledTime = dataUsage.mTotalDisabledTime;
		this.mDisabledStartTime = dataUsage.mDisabledStartTime;
		this.mConnectionType = dataUsage.mConnectionType;
		this.mSubTypeName = dataUsage.mSubTypeName;
		this.mTotalDownloadAmount = dataUsage.mTotalDownloadAmount;
		this.mTotalUploadAmount = dataUsage.mTotalUploadAmount;
		this.mDownloadStartAmount = dataUsage.mDownloadStartAmount;
		this.mUploadStartAmount = dataUsage.mUploadStartAmount;
		
		if (dataUsage.mPackageDataUsages != null) {
			this.mPackageDataUsages = new Hashtable<Integer, PackageDataUsage>();
			
			Enumeration<Integer> e = dataUsage.mPackageDataUsages.keys();
			while (e.hasMoreElements()) {
				Integer key = e.nextElement();
				PackageDataUsage value = dataUsage.mPackageDataUsages.get(key);
				this.mPackageDataUsages.put(key, new PackageDataUsage(value));
			}
		}
	}

	/**
	 * Opens an interval only if none is open, so repeated calls keep the first baseline. For Wi-Fi
	 * the baseline is total minus mobile counters: total received 5000 and mobile 2000 give 3000.
	 * Any other type except no-data uses the mobile counters. For no-data only the time is
	 * recorded and per-app tracking is not started. The branch uses the argument, not the stored
	 * type.
	 */
	public synchronized void connectionStart(long startTime, Context context, int connectionType) {
		if (mConnectionStartTime == 0) {
			mConnectionStartTime 	= startTime;
			
			if (connectionType == NETWORK_TYPE_WIFI) {
				mDownloadStartAmount = (BralatroTrafficStats.getTotalRxBytes() - BralatroTrafficStats.getMobileRxBytes());
				mUploadStartAmount = (BralatroTrafficStats.getTotalTxBytes() - BralatroTrafficStats.getMobileTxBytes());
				startPackageDataUsages(context);
			} else if (connectionType != NETWORK_NO_DATA) {
				mDownloadStartAmount = BralatroTrafficStats.getMobileRxBytes();
				mUploadStartAmount = BralatroTrafficStats.getMobileTxBytes();
				startPackageDataUsages(context);
			}
		}
	}
	
	/**
	 * Closes the interval only when both times are positive and stop is after start: start 1000
	 * and stop 4000 add 3000. Bytes are added only for Wi-Fi and NETWORK_TYPE_MOBILE; for Wi-Fi, a
	 * current Wi-Fi reading of 5000 against a baseline of 3000 adds 2000.
	 */
	public synchronized void connectionStop(long stopTime, int connectedType) {
		if ((stopTime > 0) && (mConnectionStartTime > 0) && (mConnectionStartTime < stopTime)) {
			mTotalConnectionTime = mTotalConnectionTime + (stopTime - mConnectionStartTime);
			
			if (connectedType == NETWORK_TYPE_WIFI) {
				mTotalDownloadAmount = mTotalDownloadAmount + ((BralatroTrafficStats.getTotalRxBytes() - BralatroTrafficStats.getMobileRxBytes()) - mDownloadStartAmount);
				mTotalUploadAmount = mTotalUploadAmount + ((BralatroTrafficStats.getTotalTxBytes() - BralatroTrafficStats.getMobileTxBytes()) - mUploadStartAmount);
				stopPackageDataUsages();
			} else if (connectedType == NETWORK_TYPE_MOBILE) {
				mTotalDownloadAmount = mTotalDownloadAmount + (BralatroTrafficStats.getMobileRxBytes() - mDownloadStartAmount);
				mTotalUploadAmount = mTotalUploadAmount + (BralatroTrafficStats.getMobileTxBytes() - mUploadStartAmount);
				stopPackageDataUsages();
			}
		}
		// The reset runs even when the interval was rejected, so a bad stop still closes it and
		// the next connectionStart can take a new baseline.
		mConnectionStartTime = 0;
	}

	/**
	 * Time since the open interval began, measured with BralatroTools.currentTimeMillis, or 0 when
	 * none is open; mTotalConnectionTime is not included.
	 */
	public long getCurrentElapsedTime() {
		long elapsedTime = 0;
		if (mConnectionStartTime > 0) {
			elapsedTime = BralatroTools.currentTimeMillis() - mConnectionStartTime;
		}
		return elapsedTime;
	}

	/**
	 * Same open-only-once rule as connectionStart, with no traffic baseline.
	 */
	public synchronized void availabilityStart(long startTime) {
		if (mAvailabilityStartTime == 0) {
			mAvailabilityStartTime = startTime;
		}
	}

	/**
	 * Same guard and unconditional reset as connectionStop, so a stop time at or before the start
	 * discards the interval.
	 */
	public synchronized void availabilityStop(long stopTime) {
		if ((stopTime > 0) && (mAvailabilityStartTime > 0) && (mAvailabilityStartTime < stopTime)) {
			mTotalAvailabilityTime = mTotalAvailabilityTime + (stopTime - mAvailabilityStartTime);
		}
		mAvailabilityStartTime = 0;
	}
	
	/**
	 * Disabled time follows the same rules as availability; addXMLDataConnection reports it only
	 * for NETWORK_TYPE_MOBILE.
	 */
	public synchronized void disabledStart(long startTime) {
		if (mDisabledStartTime == 0) {
			mDisabledStartTime = startTime;
		}
	}
	
	public synchronized void disabledStop(long stopTime) {
		if ((stopTime > 0) && (mDisabledStartTime > 0) && (mDisabledStartTime < stopTime)) {
			mTotalDisabledTime = mTotalDisabledTime + (stopTime - mDisabledStartTime);
		}
		mDisabledStartTime = 0;
	}

	/**
	 * Branches on the stored type: Wi-Fi uses total minus mobile, and every other type, no-data
	 * included, uses the mobile counter. The baseline is subtracted whether or not an interval is
	 * open, so after connectionStop the result still counts from the last baseline.
	 */
	public long getCurrentElapsedDownload() {
		long elapsedDownload = 0;
		if (getTypeMobile() == NETWORK_TYPE_WIFI) {
			elapsedDownload =  (BralatroTrafficStats.getTotalRxBytes() - BralatroTrafficStats.getMobileRxBytes()) - getStartDownload();
		} else {
			elapsedDownload =  BralatroTrafficStats.getMobileRxBytes() - getStartDownload();
		}
		return elapsedDownload;
	}

	/**
	 * Mirrors getCurrentElapsedDownload for transmitted bytes.
	 */
	public long getCurrentElapsedUpload() {
		long elapsedUpload = 0;
		if (getTypeMobile() == NETWORK_TYPE_WIFI) {
			elapsedUpload =  (BralatroTrafficStats.getTotalTxBytes() - BralatroTrafficStats.getMobileTxBytes()) - getStartUpload();
		} else {
			elapsedUpload =  BralatroTrafficStats.getMobileTxBytes() - getStartUpload();
		}
		return elapsedUpload;
	}

	@SuppressLint("UseValueOf")
	public void startPackageDataUsages(Context context) {
		try {
			if (MccServiceSettings.getMonitorAppDataUsage() == false) {
				if (mPackageDataUsages != null) {
					mPackageDataUsages.clear();
					mPackageDataUsages = null;
				}
			} else {
				// Later starts reuse the existing table, so apps that appear after the first build
				// are not added.
				if (mPackageDataUsages == null) {
					initPackageDataUsages(context);
				}

				Set<Integer> packageKeys = mPackageDataUsages.keySet();
				for (Integer key : packageKeys) {
					if (key != OS_SERVICES) {
						PackageDataUsage packageDataUsage = mPackageDataUsages.get(key);
						packageDataUsage.connectionStart();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the table with an empty one and fills it from three sources in turn. Within each
	 * source the first record for a uid wins, and an entry already in the table is never replaced,
	 * so earlier sources take precedence. Entries whose isValid is false are dropped. Any
	 * exception stops the remaining steps silently and keeps what was added.
	 */
	public void initPackageDataUsages(Context context) {
		try {
			mPackageDataUsages = new Hashtable<Integer, PackageDataUsage>();

			PackageDataUsage sm = mPackageDataUsages.get(STREAMING_MEDIA);
			if (sm == null) {
				// The streaming package is looked up first and stored under its own uid, so its
				// fixed display name wins over the later scans; only a positive uid is accepted.
				int uid = BralatroTrafficStats.getUidForPackage(context, "com.streaming.media");
				if (uid > 0) {
					PackageDataUsage newUsage = new PackageDataUsage("com.streaming.media", "Streaming media", uid);
					if (newUsage.isValid()) {
						mPackageDataUsages.put(uid, newUsage);
					}
				}
			}

			final PackageManager pm = context.getPackageManager();
			
			// Method 1: Get package names via application manager
			List<ApplicationInfo> packages = pm.getInstalledApplications(0);
			if (packages != null && packages.size() > 0) {
				Hashtable<Integer, PackageInformation> uids = new Hashtable<Integer, PackageInformation>();

				for (ApplicationInfo packageInfo : packages) {
					if (packageInfo != null && packageInfo.packageName != null) {
						PackageInformation pi = new PackageInformation();
						int uid = packageInfo.uid;
						// only add non-duplicate uids
						if (!uids.containsKey(uid)) {
							String packageName = packageInfo.packageName;
							// Cuts a process suffix, so "com.example:remote" becomes
							// "com.example", the form the package lookups expect.
							if (packageName.indexOf(':') != -1) {
								packageName = packageName.substring(0, packageName.indexOf(':'));
							}
							pi.setPackgeName(packageName);
							// This pass takes the label straight from the installed app's info.
							pi.setAppName(packageInfo.loadLabel(pm).toString());

							uids.put(uid, pi);
						}
					}
				}

				Set<Integer> uidKeys = uids.keySet();
				for (int uid : uidKeys) {
					String packageName = uids.get(uid).getPackgeName();
					String applicationName = uids.get(uid).getAppName();
					PackageDataUsage newUsage = mPackageDataUsages.get(uid);
					if (newUsage == null) {
						newUsage = new PackageDataUsage(packageName, applicationName, uid);
						if (newUsage.isValid()) {
							mPackageDataUsages.put(uid, newUsage);
						}
					}
				}
			}
			
			// Method 2: Get running process names via activity manager
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
			if (processes != null && processes.size() > 0) {
				Hashtable<Integer, PackageInformation> uids = new Hashtable<Integer, PackageInformation>();
				
				for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
					if (processInfo != null && processInfo.processName != null) {
						PackageInformation pi = new PackageInformation();
						// only add non-duplicate uids
						int uid = processInfo.uid;
						if (!uids.containsKey(uid)) {
							String packageName = processInfo.processName;
							if (packageName.indexOf(':') != -1) {
								packageName = packageName.substring(0, packageName.indexOf(':'));
							}
							pi.setPackgeName(packageName);
							
							try {
								// A lookup failure, as for a process name that is not an installed
								// package, gives "UNKNOWN"; a null label leaves the empty default
								// name.
								ApplicationInfo packageInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
								CharSequence label = pm.getApplicationLabel(packageInfo);
								if (label != null) {
									pi.setAppName(label.toString());
								}
							} catch (Exception e) {
								pi.setAppName("UNKNOWN");
							}

							uids.put(uid, pi);
						}
					}
				}

				Set<Integer> uidKeys = uids.keySet();
				for (int uid : uidKeys) {
					String packageName = uids.get(uid).getPackgeName();
					String applicationName = uids.get(uid).getAppName();
					PackageDataUsage newUsage = mPackageDataUsages.get(uid);
					if (newUsage == null) {
						newUsage = new PackageDataUsage(packageName, applicationName, uid);
						if (newUsage.isValid()) {
							mPackageDataUsages.put(uid, newUsage);
						}
					}
				}
			}
			
			// Method 3: Get running service names via activity manager
			List<ActivityManager.RunningServiceInfo> l = activityManager.getRunningServices(100);
			// Services come from a query capped at 100 entries; names and labels are resolved the
			// same way as for processes.
			if (l != null && l.size() > 0) {
				Hashtable<Integer, PackageInformation> uids = new Hashtable<Integer, PackageInformation>();
				
				for (ActivityManager.RunningServiceInfo info : l){
					if (info != null && info.process != null) {
						PackageInformation pi = new PackageInformation();
						// only add non-duplicate uids
						int uid = info.uid;
						if (!uids.containsKey(uid)) {
							String packageName = info.process;
							if (packageName.indexOf(':') != -1) {
								packageName = packageName.substring(0, packageName.indexOf(':'));
							}
							pi.setPackgeName(packageName);
							
							try {
								ApplicationInfo packageInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
								CharSequence label = pm.getApplicationLabel(packageInfo);
								if (label != null) {
									pi.setAppName(label.toString());
								}
							} catch (Exception e) {
								pi.setAppName("UNKNOWN");
							}
							uids.put(uid, pi);
						}
					}
				}

				Set<Integer> uidKeys = uids.keySet();
				for (int uid : uidKeys) {
					String packageName = uids.get(uid).getPackgeName();
					String applicationName = uids.get(uid).getAppName();
					PackageDataUsage newUsage = mPackageDataUsages.get(uid);
					if (newUsage == null) {
						newUsage = new PackageDataUsage(packageName, applicationName, uid);
						if (newUsage.isValid()) {
							mPackageDataUsages.put(uid, newUsage);
						}
					}
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Mirror of startPackageDataUsages: ends the interval of every entry except the OS_SERVICES
	 * key, and drops the table when the setting is off. Unlike start, it never builds the table
	 * and has no catch.
	 */
	public void stopPackageDataUsages() {
		if (MccServiceSettings.getMonitorAppDataUsage() == false) {
			if (mPackageDataUsages != null) {
				mPackageDataUsages.clear();
				mPackageDataUsages = null;
			}
		} else if (mPackageDataUsages != null) {
			Set<Integer> keys = mPackageDataUsages.keySet();
			for (Integer key : keys) {
				if (key != OS_SERVICES) {
					PackageDataUsage packageDataUsage = mPackageDataUsages.get(key);
					packageDataUsage.connectionEnded();
				}
			}
		}
	}

	/**
	 * Returns the type the instance was created or restored with, not the argument last passed to
	 * connectionStart.
	 */
	public int getTypeMobile() {
		return mConnectionType;
	}

	public long getTotalConnectionTime() {
		return mTotalConnectionTime;
	}
	
	public long getTotalAvailabilityTime() {
		return mTotalAvailabilityTime;
	}

	public long getStartDownload() {
		return mDownloadStartAmount;
	}

	public long getStartUpload() {
		return mUploadStartAmount;
	}

	/**
	 * A total below zero, which the stop arithmetic yields when a counter reads lower than its
	 * baseline, is reported as 0.
	 */
	public long getTotalDownload() {
		if (mTotalDownloadAmount < 0) {
			return 0;
		}
		return mTotalDownloadAmount;
	}

	public long getTotalUpload() {
		if (mTotalUploadAmount < 0) {
			return 0;
		}
		return mTotalUploadAmount;
	}
	
	public long getTotalDisabledTime() {
		return mTotalDisabledTime;
	}
	
	public String getSubTypeName() {
		return mSubTypeName;
	}

	/**
	 * Only indent levels 0 and 1 produce output; any other gives "". Wi-Fi and no-data get fixed
	 * type names and mobile uses the subtype name. For any other stored type only the opening
	 * prefix and the closing tag are written.
	 */
	public String toXmlString(int indentLevel) {
		StringBuilder sb = new StringBuilder();
		switch (indentLevel) {
		case 0: case 1:
			sb.append("<data_connection type=\"");

			if (mConnectionType == NETWORK_NO_DATA) {
				sb.append("NO_DATA");
				sb.append("\"");
				sb.append(">\n");
				addXMLDataConnection(sb, NETWORK_NO_DATA);
			} else if (mConnectionType == NETWORK_TYPE_WIFI) {
				sb.append("WIFI");
				sb.append("\"");
				sb.append(">\n");
				addXMLDataConnection(sb, NETWORK_TYPE_WIFI);
			} else if (mConnectionType == NETWORK_TYPE_MOBILE) {
				sb.append(getSubTypeName());
				sb.append("\"");
				sb.append(">\n");
				addXMLDataConnection(sb, NETWORK_TYPE_MOBILE);
			}

			sb.append("</data_connection>\n");
			break;
		}

		return sb.toString();
	}
	
	/**
	 * Appends to sb and returns its contents. Connection time is always written; no-data stops
	 * there, and disabled time appears only for mobile. When both byte totals are 0 it returns ""
	 * early, but the tags above are already in sb and toXmlString ignores the return value, so
	 * only the per-app block is skipped.
	 */
	public String addXMLDataConnection(StringBuilder sb, int type) {
		sb.append("<connection_time>");
		sb.append(getTotalConnectionTime());
		sb.append("</connection_time>\n");
		
		if (type != NETWORK_NO_DATA) {
			sb.append("<available_time>");
			sb.append(getTotalAvailabilityTime());
			sb.append("</available_time>\n");
			
			if (type == NETWORK_TYPE_MOBILE) {
				sb.append("<disabled_time>");
				sb.append(getTotalDisabledTime());
				sb.append("</disabled_time>\n");
			}
			
			sb.append("<total_upload>");
			sb.append(getTotalUpload());
			sb.append("</total_upload>\n");
			sb.append("<total_download>");
			sb.append(getTotalDownload());
			sb.append("</total_download>\n");

			if ((getTotalDownload() > 0) || (getTotalUpload() > 0)) {
				// The per-app block needs both the setting on and a table present.
				if (MccServiceSettings.getMonitorAppDataUsage() && mPackageDataUsages != null) {
					sb.append("<data_usage>\n");

					// calculate total download + upload per app
					long totalAppDownload = 0;
					long totalAppUpload = 0;
					// The per-app table is known to exist here.
					Set<Integer> keys = mPackageDataUsages.keySet();
					
					for (int key : keys) {

						PackageDataUsage packageDataUsage = mPackageDataUsages.get(key);
						totalAppDownload = totalAppDownload + packageDataUsage.getTotalDownloadAmount();
						totalAppUpload = totalAppUpload + packageDataUsage.getTotalUploadAmout();

						sb.append(packageDataUsage.toXMLString());
					}

					//create the OS_SERVICES
					PackageDataUsage pd = new PackageDataUsage("com.android.os.services", "OS Services + others", 0);
					// OS services take the remainder of the connection totals: a download total of
					// 10000 with an app sum of 7000 gives 3000, while an app sum of 12000 gives
					// -5000, clamped to 0. This entry uses uid 0, is never put in the table, and
					// is written only when one direction is positive.
					long downloadOS = getTotalDownload() - totalAppDownload;
					long uploadOS = getTotalUpload() - totalAppUpload;
					if (downloadOS < 0) {
						downloadOS = 0;
					}
					if (uploadOS < 0) {
						uploadOS = 0;
					}
					pd.setTotalDownloadAmount(downloadOS);
					pd.setTotalUploadAmout(uploadOS);
					if (downloadOS > 0 || uploadOS > 0) {
						sb.append(pd.toXMLString());
					}

					sb.append("</data_usage>\n");
				}
			} else {
				return "";
			}
		}
		return sb.toString();
	}
	
	/**
	 * Holds the name and label for one uid during a scan; both default to "" so an unset label
	 * stays empty, not null.
	 */
	private class PackageInformation {
		private String packageName = "";
		private String applicationName = "";
		
		public String getPackgeName() {
			return packageName;
		}
		public String getAppName() {
			return applicationName;
		}
		public void setPackgeName(String packageName) {
			this.packageName = packageName;
		}
		public void setAppName(String appName) {
			this.applicationName = appName;
		}
	}
	
	@Override
	public String toString() {
		String returnString = "Connection " + mConnectionType + " Started: " + mConnectionStartTime + " Elapsed: " + mTotalConnectionTime;
		return returnString;
	}

	@Override
	public byte[] toByteArray() {
		byte[] data;
		try {
			ByteArrayOutputStream outData = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outData);
			out.writeInt(mConnectionType);
			out.writeUTF(mSubTypeName);

			out.writeLong(mTotalConnectionTime);
			out.writeLong(mConnectionStartTime);
			out.writeLong(mTotalAvailabilityTime);
			out.writeLong(mAvailabilityStartTime);
			out.writeLong(mTotalDisabledTime);
			out.writeLong(mDisabledStartTime);
			out.writeLong(mTotalDownloadAmount);
			out.writeLong(mTotalUploadAmount);
			out.writeLong(mDownloadStartAmount);
			out.writeLong(mUploadStartAmount);
			
			// A missing table is written as count 0, so it reads back as an empty table rather
			// than null.
			if (mPackageDataUsages != null) {
				Set<Integer> keys = mPackageDataUsages.keySet();
				out.writeInt(keys.size());
				for (Integer key : keys) {
					out.writeInt(key);
					PackageDataUsage packageDataUsage = mPackageDataUsages.get(key);
					byte[] packageDataUsageBytes = packageDataUsage.toByteArray();
					out.writeInt(packageDataUsageBytes.length);
					out.write(packageDataUsageBytes);
				}
			} else {
				out.writeInt(0);
			}
			
			data = outData.toByteArray();
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
			data = null;
		}
		return data;
	}

	@Override
	public void fromByteArray(byte[] data) {
		if (data != null) {
			try {
				ByteArrayInputStream inData = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(inData);
				mConnectionType = in.readInt();
				mSubTypeName = in.readUTF();

				mTotalConnectionTime = in.readLong();
				mConnectionStartTime = in.readLong();
				mTotalAvailabilityTime = in.readLong();
				mAvailabilityStartTime = in.readLong();
				mTotalDisabledTime = in.readLong();
				mDisabledStartTime = in.readLong();
				mTotalDownloadAmount = in.readLong();
				mTotalUploadAmount = in.readLong();
				mDownloadStartAmount = in.readLong();
				mUploadStartAmount = in.readLong();
				
				int size = in.readInt();
				// The table is always created here, even when the count is 0.
				mPackageDataUsages = new Hashtable<Integer, PackageDataUsage>();
				for (int i = 0; i < size; i++) {
					int packageKey = in.readInt();
					int packageDataUsageBytesSize = in.readInt();
					// The length prefix sizes the buffer for each nested record so the next key
					// starts right after it.
					byte[] packageDataUsageBytes = new byte[packageDataUsageBytesSize];
					in.read(packageDataUsageBytes);
					PackageDataUsage packageDataUsage = new PackageDataUsage(packageDataUsageBytes);
					mPackageDataUsages.put(packageKey, packageDataUsage);
				}
			} catch (Exception ex) {
				BralatroTools.logException(getClass().getName(), ex);
			}
		} 
	}
}
