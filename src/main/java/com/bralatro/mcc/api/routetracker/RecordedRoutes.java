/*
 * Keeps one process-wide table of recorded routes, keyed by route uid, and persists the whole
 * table to a single private file. getInstance creates the instance and loads the file on first
 * use. add converts a Route, stores it, saves and sends a local broadcast. The delete, clear and
 * status methods change memory only, so save must be called for those changes to reach the file.
 * Most methods take an int type mask, and a route matches when its type shares any bit with it.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class RecordedRoutes {

	/**
	 * Action of the local broadcast that add sends after each stored route.
	 */
	public static final String RECORDED_ROUTES_UPDATED_ACTION = "com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION";
	
	private static final String RECORDED_ROUTES_FILENAME = "recorded_routes.ser";
	
	private static RecordedRoutes mInstance = null;
	
	/**
	 * Hashtable rejects null keys and values, so a route with a null uid makes put throw.
	 */
	private Hashtable<String, RecordedRoute> mRecordedRoutes = new Hashtable<String, RecordedRoute>();
	
	/**
	 * Synchronized on the class, so only one instance is made and load runs once; later calls
	 * ignore their context.
	 */
	public final static synchronized RecordedRoutes getInstance(Context context) {
		if (mInstance==null) {
			mInstance = new RecordedRoutes();
			mInstance.load(context);
		}
		return mInstance;
	}
	
	protected RecordedRoutes() {
	}
	
	public synchronized boolean isEmpty() {
		return mRecordedRoutes.isEmpty();
	}
	
	public synchronized int size() {
		return mRecordedRoutes.size();
	}
	
	/**
	 * A route counts when (type & mask) != 0: type 6 with mask 2 counts, with mask 1 it does not.
	 * A mask of 0 counts nothing. Any exception is swallowed and the count so far is returned.
	 */
	public synchronized int size(int type) {
		int count = 0;
		try {
			Enumeration<String> iter = mRecordedRoutes.keys();
			while (iter.hasMoreElements()) {
				String key = iter.nextElement();
				RecordedRoute recordedRoute = mRecordedRoutes.get(key);
				if ((recordedRoute.getType() & type) != 0) {
					count++;
				}
			}
		} catch (Exception e) {}
		return count;
	}
	
	public synchronized void clear(Context context) {
		clear(context, 0);
	}
	
	/**
	 * A type of 0 removes every route. For each match, the private file "route_<uid>.ser.gz" is
	 * deleted before the entry leaves the table.
	 */
	public synchronized void clear(Context context, int type) {
		try {
			Enumeration<String> iter = mRecordedRoutes.keys();
			while (iter.hasMoreElements()) {
				String key = iter.nextElement();
				RecordedRoute recordedRoute = mRecordedRoutes.get(key);
				if (recordedRoute != null) {
					if (type == 0 || (recordedRoute.getType() & type) != 0) {
						FileTools.deletePrivateFile(context, "route_" + recordedRoute.getRouteUid() + ".ser.gz");
						mRecordedRoutes.remove(key);
					}
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Only the table entry goes; no route file is deleted and nothing is saved.
	 */
	public synchronized void deleteRecordedRoute(String uid) {
		try {
			mRecordedRoutes.remove(uid);
		} catch (Exception e) {}
	}
	
	/**
	 * Not synchronized; it relies on the Hashtable's own locking.
	 */
	public RecordedRoute getRecordedRoute(String uid) {
		return mRecordedRoutes.get(uid);
	}
	
	/**
	 * Retrieves a list of recorded route UID sorted by start time. The sort 
	 * order can be specified as either ascending or descending to determine 
	 * where the most recent recorded route should be first. 
	 * @param descending true if sorting should be descending start time
	 * @return Array list of UIDs sorted by start time according to the 
	 * 		   specified <code>descending</code> parameter.
	 */
	public synchronized ArrayList<String> getSortedUids(boolean descending) {
		return getSortedUids(descending, 0);
	}
	
	/**
	 * Insertion sort: each route goes before the first entry whose start time is <= its own
	 * (descending) or >= its own (ascending), or at the end. Descending with times 5, 9, 7 gives
	 * [5], then [9,5], then [9,7,5]. Ties put the later enumerated route first. A type of 0 or
	 * less applies no filter. On an exception the list built so far is returned.
	 */
	public synchronized ArrayList<String> getSortedUids(boolean descending, int type) {
		ArrayList<String> uids = new ArrayList<String>();
		ArrayList<Long> startTimes = new ArrayList<Long>();
		
		try {
			Enumeration<String> iter = mRecordedRoutes.keys();
			
			boolean inserted=false;
			while (iter.hasMoreElements()) {
				String key = iter.nextElement();
				RecordedRoute recordedRoute = mRecordedRoutes.get(key);
				
				if (type > 0) {
					if ((recordedRoute.getType() & type) == 0) {
						continue;
					}
				}

				long startTime = recordedRoute.getStartTime();
				inserted = false;
				if (uids.isEmpty()) {
					uids.add(key);
					startTimes.add(startTime);
				} else {
					for (int i=0; i<uids.size(); i++) {
						long uidStartTime = startTimes.get(i);
						if (descending ? uidStartTime <= startTime : uidStartTime >= startTime) {
							uids.add(i, key);
							startTimes.add(i, startTime);
							inserted = true;
							break;
						}
					}
					if (!inserted) {
						uids.add(key);
						startTimes.add(startTime);
					}
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
		return uids;
	}
	
	public synchronized boolean add(Context context, Route r) {
		return add(context, r, false);
	}
	
	public synchronized boolean add(Context context, Route r, boolean isDraft) {
		if (r==null) {
			return false;
		} else {
			String routeUid = r.getUid();
			RecordedRoute recordedRoute = new RecordedRoute(r);
			
			// Only a true value is applied; the new record already defaults to false.
			if (isDraft) {
				recordedRoute.setIsDraft(isDraft);
			}
			
			// A route whose uid is already stored replaces the earlier record.
			mRecordedRoutes.put(routeUid, recordedRoute);
			save(context);
			
			// Broadcast an intent to notify others of the new recorded route available
			BralatroTools.sendLocalBroadcast(context, new Intent(RECORDED_ROUTES_UPDATED_ACTION));
			
			return true;
		}
	}
	
	/**
	 * Unknown uids are skipped; returns true if at least one stored state changed. A null list
	 * returns false.
	 */
	public synchronized boolean setStatus(int status, ArrayList<String> uidList) {
		boolean statusChanged = false;
		if (uidList!=null) {
			Iterator<String> iter = uidList.iterator();
			RecordedRoute recordedRoute = null;
			while (iter.hasNext()) {
				String uid = iter.next();
				recordedRoute = mRecordedRoutes.get(uid);
				if (recordedRoute != null && recordedRoute.getState()!=status) {
					recordedRoute.setState(status);
					statusChanged = true;
				}
			}
		}
		return statusChanged;
	}
	
	public synchronized boolean setStatus(int status, String uid) {
		boolean statusChanged = false;
		RecordedRoute recordedRoute = mRecordedRoutes.get(uid);
		if (recordedRoute != null) {
			if (recordedRoute.getState() != status) {
				recordedRoute.setState(status);
				statusChanged = true;
			}
		}
		return statusChanged;
	}
	
	/**
	 * Failures are logged, not thrown, so callers cannot tell whether the write succeeded.
	 */
	public synchronized void save(Context context) {
		try {
			FileTools.saveObjectToPrivateFile(context, RECORDED_ROUTES_FILENAME, mRecordedRoutes, true);
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	/**
	 * A missing file, a null object, an object that is not a Hashtable, or any other failure all
	 * leave an empty table.
	 */
	public synchronized void load(Context context) {
		try {
			if (FileTools.privateFileExists(context, RECORDED_ROUTES_FILENAME)) {
				Object object = FileTools.loadObjectFromPrivateFile(context, RECORDED_ROUTES_FILENAME);
				if (object==null) {
					mRecordedRoutes = new Hashtable<String, RecordedRoute>();
				} else {
					mRecordedRoutes = (Hashtable<String, RecordedRoute>)object;
				}
			} else {
				mRecordedRoutes = new Hashtable<String, RecordedRoute>();
			}
		} catch (ClassCastException e) {
			mRecordedRoutes = new Hashtable<String, RecordedRoute>();
			Log.e(this.getClass().getName(), e.toString());
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			mRecordedRoutes = new Hashtable<String, RecordedRoute>();
			Log.e(this.getClass().getName(), e.toString());
		}
	}
}
