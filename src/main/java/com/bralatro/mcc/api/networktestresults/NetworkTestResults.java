package com.bralatro.mcc.api.networktestresults;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Used to store current list of NetworkTestResult(s).
 * Includes functionality to load/save list to storage media, in addition
 * to basic CRUD & iteration functionality.
 */
public class NetworkTestResults
{
	/**
	 * Changing this name orphans the existing saved file; load would then start empty.
	 */
	private static final String NETWORK_TEST_RESULTS_FILENAME = "network_test_results.ser";
	
	private Hashtable<String, NetworkTestResult> mNetworkTestResults;
	
	private static NetworkTestResults mInstance = null;
	
	// singleton object access
	public static final synchronized NetworkTestResults getInstance(Context context)
	{
		if (mInstance==null) 
		{
			mInstance = new NetworkTestResults();
			mInstance.load(context);
		}
		return mInstance;
	}
	
	/**
	 * Adds a new NetworkTestResult to the hashtable of network test results
	 * @param networkTestResult The new result to add
	 */
	public synchronized void addNetworkTestResult(NetworkTestResult networkTestResult)
	{
		if (networkTestResult != null)
		{
			// The key is the decimal string of the timestamp, e.g. 1500 gives "1500". Adding a
			// result with an existing timestamp replaces the stored one.
			mNetworkTestResults.put(Long.toString(networkTestResult.getTimestamp()), networkTestResult);
		}
	}
	
	/**
	 * Find the number of objects in the network test results hashtable
	 * @return Number of objects in the network test results hashtable
	 */
	public int size()
	{
		// Not synchronized, unlike the mutating methods; it reads the Hashtable directly.
		return mNetworkTestResults.size();
	}
	
	/**
	 * Returns sorted keys of the hashtable.
	 * To be used if the hashtable needs to be written
	 * to a list view for example.
	 * 
	 * @param desc - Sort ascending or desending.
	 */
	public synchronized ArrayList<String> getSortedKeys(boolean desc)
	{
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		
		try
		{
			Enumeration<String> keyEnum = mNetworkTestResults.keys();
			while (keyEnum.hasMoreElements())
			{
				String key = keyEnum.nextElement();
				long testResultTimestamp = mNetworkTestResults.get(key).getTimestamp();
				
				if (keys.isEmpty())
				{
					keys.add(key);
					values.add(Long.valueOf(testResultTimestamp));
				}
				else
				{
					boolean added = false;
					
					for (int i=0; i<keys.size(); i++)
					{
						Long value = values.get(i);
						
						if (desc)
						{
							if (value.longValue() <= testResultTimestamp)
							{
								keys.add(i, key);
								values.add(i, Long.valueOf(testResultTimestamp));
								added = true;
								break;
							}
						}
						else
						{
							if (value.longValue() >= testResultTimestamp)
							{
								keys.add(i, key);
								values.add(i, Long.valueOf(testResultTimestamp));
								added = true;
								break;
							}
						}
					}
					
					if (!added)
					{
						keys.add(key);
						values.add(Long.valueOf(testResultTimestamp));
					}
				}
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
		return keys;
	}
	
	/**
	 * Fetches the object stored under a certain key in the hashtable of network test results objects
	 * @param key The key of the object to fetch
	 * @return The NetworkTestResult object for the given key if retrieved, null otherwise
	 */
	public NetworkTestResult getNetworkTestResult(String key)
	{
		return mNetworkTestResults.get(key);
	}
	
	/**
	 * Remove the object stored under a certain key in the hashtable of network test result objects
	 * @param key The key of the object to remove
	 */
	public synchronized void deleteNetworkTestResult(String key)
	{
		try
		{
			mNetworkTestResults.remove(key);
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Serialise & save the current state of the network test results hashtable.
	 * @param context Context for accessing internal storage files
	 */
	public synchronized void save(Context context)
	{
		// The whole table is rewritten on each call. Callers must invoke this after add or delete,
		// since neither method saves.
		try
		{
			FileTools.saveObjectToPrivateFile(context, NETWORK_TEST_RESULTS_FILENAME, mNetworkTestResults, true);
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	/**
	 * De-serialises the network test results state
	 * from the given context's internal storage media
	 * @param context Context used to de-serialise the filed
	 */
	@SuppressWarnings("unchecked")
	public synchronized void load(Context context)
	{
		// Always leaves mNetworkTestResults non-null: a missing file, a null read, a wrong type or
		// any other failure gives an empty table. This keeps later calls free of null checks.
		try
		{
			if (FileTools.privateFileExists(context, NETWORK_TEST_RESULTS_FILENAME))
			{
				Object loadedFile = FileTools.loadObjectFromPrivateFile(context, NETWORK_TEST_RESULTS_FILENAME);
				if (loadedFile == null)
				{
					mNetworkTestResults = new Hashtable<String, NetworkTestResult>();
				}
				else
				{
					// This cast is unchecked for the generic types, so only a non-Hashtable object
					// is caught here. Wrong entry types would fail later, when they are read.
					mNetworkTestResults = (Hashtable<String, NetworkTestResult>)loadedFile;
				}
			}
			else
			{
				mNetworkTestResults = new Hashtable<String, NetworkTestResult>();
			}	
		}
		// the loaded object was not of the expected type,
		// just ensure mNetworkTestResults is reinitialised.
		catch (ClassCastException cce)
		{
			mNetworkTestResults = new Hashtable<String, NetworkTestResult>();
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
			mNetworkTestResults = new Hashtable<String, NetworkTestResult>();
		}
	}
}
