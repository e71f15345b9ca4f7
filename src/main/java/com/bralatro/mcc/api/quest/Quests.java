/*
 * Keeps one process-wide, in-memory cache of quests keyed by id, saved to and loaded from a
 * serialized file in app-private storage, and answers filtering, counting and sorting queries over
 * it. getInstance creates the single instance on its first call and loads the file right away;
 * later changes stay in memory until save is called. Quests go in and come out through copy
 * constructors (RouteQuest for route quests, Quest otherwise), and the counts and filtered copies
 * check CompletedQuests as well as each quest's own completed flag. Every instance method is
 * synchronized on the instance, so the map is only read or changed under that lock. A separate
 * static helper tests whether a numeric string falls inside a fixed table of inclusive number
 * ranges.
 */
package com.bralatro.mcc.api.quest;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores all cached quests.
 *
 */
public class Quests
{
	public static final String QUESTS_UPDATED_ACTION = "com.bralatro.mcc.api.quest.QUESTS_UPDATED_ACTION";
	public static final String QUESTS_REFRESHED_ACTION = "com.bralatro.mcc.api.quest.QUESTS_REFRESHED_ACTION";
	
	/**
	 * Shared by save and load; renaming it makes load miss an existing cache file, so the cache
	 * starts empty.
	 */
	private static final String QUESTS_FILENAME = "quests.ser";
	
	/**
	 * Created lazily by getInstance, whose static synchronization keeps two threads from each
	 * creating and loading their own instance.
	 */
	private static Quests mInstance = null;
	
	/**
	 * Keys are quest ids. load replaces this reference outright rather than refilling it.
	 */
	private Hashtable<String,Quest> mQuests;
	
	/**
	 * The context is used only on the first call, to load the file; later calls ignore it and
	 * return the instance already in memory.
	 */
	public static final synchronized Quests getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new Quests();
			// The file is read before the instance is returned, so no caller ever sees the empty
			// map from the constructor.
			mInstance.load(context);
		}
		return mInstance;
	}
	
	/**
	 * Starts with an empty map; getInstance fills it through load.
	 */
	protected Quests()
	{
		mQuests = new Hashtable<String,Quest>();
	}
	
	public synchronized boolean isEmpty()
	{
		return mQuests.isEmpty();
	}

	public synchronized int size()
	{
		return mQuests.size();
	}
	
	public synchronized void clear()
	{
		// Empties the memory cache only; the file keeps the old quests until save is called.
		mQuests.clear();
	}
	
	public synchronized Hashtable<String,Quest> getCopy(Context context, boolean ingnoreCompleted)
	{
		// A null whitelist means no theme filtering.
		return getCopy(context, ingnoreCompleted, null);
	}
	
	/**
	 * Builds a new map of copied quests that pass the theme filter and, when ignoreCompleted is
	 * set, are not completed. Changes to the returned map do not add or remove cache entries.
	 */
	public synchronized Hashtable<String,Quest> getCopy(Context context, boolean ignoreCompleted, ArrayList<String> themeWhitelist)
	{
		Hashtable<String,Quest> copy = new Hashtable<String, Quest>(); 
		
		boolean themeAllowed;
		// Looked up once per call and reused for every id in the loop.
		CompletedQuests completedQuests = CompletedQuests.getInstance(context);
		Enumeration<String> questIdStrings = mQuests.keys();
		String id;
		Quest quest;
		while (questIdStrings.hasMoreElements())
		{
			id = questIdStrings.nextElement();
			quest = mQuests.get(id);
			
			// An empty whitelist is treated like null and lets every theme through.
			if (themeWhitelist != null && themeWhitelist.size() > 0)
			{
				themeAllowed = false;
				for (String theme : themeWhitelist)
				{
					// Matching ignores case, so a whitelist of ["Forest"] admits a quest themed
					// "forest". A quest with a null theme never matches a non-empty whitelist.
					if (mQuests.get(id).getTheme() != null && mQuests.get(id).getTheme().equalsIgnoreCase(theme))
					{
						themeAllowed = true;
						break;
					}
				}
			}
			else
				themeAllowed = true;
			
			// TODO: Change this to DB queries?
			if (ignoreCompleted)
			{
				// A quest is skipped if CompletedQuests has an entry for its id or the quest
				// reports itself completed, so either source can hide it.
				if (completedQuests.get(id) == null && !quest.hasBeenCompleted() && themeAllowed)
				{
					// The cast relies on route quests being stored as RouteQuest objects, which
					// add makes sure of by storing a RouteQuest copy.
					if (mQuests.get(id).isRoute())
						copy.put(id, new RouteQuest((RouteQuest)mQuests.get(id)));
					else
						copy.put(id, new Quest(mQuests.get(id)));
				}
			}
			else
			{
				// Without ignoreCompleted, only the theme filter applies.
				if (themeAllowed)
				{
					if (mQuests.get(id).isRoute())
						copy.put(id, new RouteQuest((RouteQuest)mQuests.get(id)));
					else
						copy.put(id, new Quest(mQuests.get(id)));
				}
			}
		}
		
		return copy;
	}
	
	/**
	 * Get the number of available quests for the given location.
	 */
	public synchronized int getNumAvailableQuests(Context context, Location location)
	{	
		// A null location gives 0 instead of falling back to the count with no location.
		if (location != null)
			return getNumAvailableQuests(context, location.getLatitude(), location.getLongitude(), 0);
		else
			return 0;
	}

	/**
	 * Same as the overload above, but passes the caller's includeByFlag through unchanged.
	 */
	public synchronized int getNumAvailableQuests(Context context, Location location, int includeByFlag)
	{	
		if (location != null)
			return getNumAvailableQuests(context, location.getLatitude(), location.getLongitude(), includeByFlag);
		else
			return 0;
	}
	
	public synchronized int getNumAvailableQuests(Context context, double latitude, double longitude)
	{	
		// Uses 0 for includeByFlag.
		return getNumAvailableQuests(context, latitude, longitude, 0);
	}
	
	/**
	 * Counts quests for which Quest.isAvailable returns true for these coordinates and flag, that
	 * have no CompletedQuests entry, and that do not report themselves completed. All three checks
	 * must pass.
	 */
	public synchronized int getNumAvailableQuests(Context context, double latitude, double longitude, int includeByFlag)
	{	
		int count = 0;
		Quest quest;
		String id;
		CompletedQuests completedQuests = CompletedQuests.getInstance(context);
		Enumeration<String> questIdStrings = mQuests.keys();
		while (questIdStrings.hasMoreElements())
		{
			id = questIdStrings.nextElement();
			quest = mQuests.get(id);
			// TODO: Change this to DB queries?
			if (quest.isAvailable(latitude, longitude, includeByFlag) && completedQuests.get(id) == null && !quest.hasBeenCompleted())
				count++;
		}
		return count;
	}
	
	/**
	 * Unlike the overloads that take a location, this skips isAvailable and counts every quest
	 * that is not completed in either source.
	 */
	public synchronized int getNumAvailableQuests(Context context)
	{	
		int count = 0;
		Quest quest;
		String id;
		CompletedQuests completedQuests = CompletedQuests.getInstance(context);
		Enumeration<String> questIdStrings = mQuests.keys();
		while (questIdStrings.hasMoreElements())
		{
			id = questIdStrings.nextElement();
			quest = mQuests.get(id);
			// TODO: Change this to DB queries?
			if (completedQuests.get(id) == null && !quest.hasBeenCompleted())
				count++;
		}
		return count;
	}
	
	/**
	 * Returns the keys of the given map ordered by straight-line distance from the reference
	 * point, nearest first, using an insertion sort that is quadratic in the number of quests. It
	 * reads only its argument, not the cache.
	 */
	public static ArrayList<String> sortQuestsByDistance(Hashtable<String,Quest> quests, double refLatitude, double refLongitude)
	{
		ArrayList<String> sort = new ArrayList<String>();
		try
		{
			// Each entry pairs a key with its distance as a boxed Float, kept in ascending order
			// as entries are added.
			ArrayList<Object[]> distSort = new ArrayList<Object[]>();
			Enumeration<String> keys = quests.keys();
			String key;
			Quest q;
			// Reused for every quest; Location.distanceBetween writes the distance in metres into
			// index 0.
			float[] dist = new float[1];
			boolean added;
			float dd;
			while (keys.hasMoreElements())
			{
				key = keys.nextElement();
				q = quests.get(key);
				
				Location.distanceBetween(refLatitude, refLongitude, q.getLatitude(), q.getLongitude(), dist);
				if (distSort.size() == 0 || dist[0] == Float.NaN)
				{
					distSort.add(new Object[]{key, dist[0]});
				}
				else
				{
					added = false;
					// The new entry goes in front of the first entry whose distance is strictly
					// greater, so equal distances keep enumeration order. Example: distances 50,
					// 20, 20 give [50], then [20, 50], then [20, 20, 50], with the second 20
					// placed after the first.
					for (int i = 0; i < distSort.size(); i++)
					{
						dd = ((Float)distSort.get(i)[1]).floatValue();
						if (dist[0] < dd)
						{
							distSort.add(i, new Object[]{key, dist[0]});
							added = true;
							break;
						}
					}
					// A distance no smaller than every entry so far goes at the end.
					if (!added)
						distSort.add(new Object[]{key, dist[0]});
				}
			}
			
			// Drops the distances and keeps only the keys, in sorted order.
			for (int i = 0; i < distSort.size(); i++)
				sort.add((String)distSort.get(i)[0]);
		}
		catch (Exception e)
		{
		}
		// Exceptions are swallowed. A failure inside the distance loop returns an empty list,
		// because keys are copied only after that loop ends.
		return sort;
	}
	
	public synchronized ArrayList<String> getKeys()
	{
		try
		{
			// A snapshot; later changes to the cache do not show up in the list, and editing the
			// list does not touch the cache.
			return new ArrayList<String>(mQuests.keySet());
		}
		catch (Exception e)
		{
		}
		// Reached only if building the list throws; callers then get null, not an empty list.
		return null;
	}
	
	/**
	 * Get the quest with the given id
	 * @param id The id of the quest to be returned
	 * @return Copy of the quest or null if none found
	 */
	public synchronized Quest get(String id)
	{
		try
		{
			// A null id (Hashtable.get throws) and an unknown id (isRoute on null throws) both
			// land in the catch and return null.
			if (mQuests.get(id).isRoute())
				return new RouteQuest((RouteQuest)mQuests.get(id));
			else
				return new Quest(mQuests.get(id));
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	public synchronized Quest remove(String id)
	{
		try
		{
			// Returns the stored instance itself, not a copy. A null id makes Hashtable.remove
			// throw, which ends in null.
			return mQuests.remove(id);
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	public synchronized boolean add(Quest quest)
	{
		// A null quest is rejected without changing the cache.
		if (quest == null)
			return false;
		
		// A copy is stored, so later changes to the caller's object do not reach the cache. An
		// existing entry with the same id is replaced.
		if (quest.isRoute())
			mQuests.put(quest.getId(), new RouteQuest((RouteQuest)quest));
		else
			mQuests.put(quest.getId(), new Quest(quest));
		return true;
	}
	
	public synchronized void save(Context context)
	{
		try
		{
			// Writes the whole map in one call. Failures are only logged, so the caller cannot
			// tell whether the file was written.
			FileTools.saveObjectToPrivateFile(context, QUESTS_FILENAME, mQuests, true);
		}
		catch (Exception e)
		{			
			BralatroTools.logException(this.getClass().getName(), e);
		}			
	}
	
	public synchronized void load(Context context)
	{
		try
		{
			// A missing file is normal on first run and gives an empty cache without logging
			// anything.
			if (FileTools.privateFileExists(context, QUESTS_FILENAME))
			{
				Object o = FileTools.loadObjectFromPrivateFile(context, QUESTS_FILENAME);
				// A null from the loader is treated like an empty file.
				if (o == null)
					mQuests = new Hashtable<String,Quest>();
				else
					mQuests = (Hashtable<String,Quest>)o;
			}
			else
				mQuests = new Hashtable<String,Quest>();
		}
		catch (java.lang.ClassCastException e)
		{
			// The cast to Hashtable is unchecked, so this catch runs only when the stored object
			// is not a Hashtable at all. The types of the keys and values inside are not checked
			// here.
			mQuests = new Hashtable<String,Quest>();
		}
		catch (Exception e)
		{
			// Any other read failure is logged and the cache starts empty, so callers never get a
			// null map.
			BralatroTools.logException(this.getClass().getName(), e);
			mQuests = new Hashtable<String,Quest>();
		}
	}
	
	/**
	 * Lists each non-null theme once, in the order first seen while walking the map.
	 */
	public synchronized ArrayList<String> getUniqueThemes()
	{
		ArrayList<String> themes = new ArrayList<String>();
		try
		{
			String id;
			Quest quest;
			Enumeration<String> keys = mQuests.keys();
			while (keys.hasMoreElements())
			{
				id = keys.nextElement();
				quest = mQuests.get(id);
				// The duplicate check uses equals and so is case-sensitive: "Forest" and "forest"
				// both appear, although getCopy's whitelist treats them as the same theme.
				if (quest.getTheme() != null && !themes.contains(quest.getTheme()))
					themes.add(quest.getTheme());
			}
		}
		catch (Exception e)
		{
		}
		
		return themes;
	}
	
	public synchronized String[] getUniqueThemesArray()
	{
		int idx;
		// Uses getUniqueThemes, so the array has the same order and the same case-sensitive
		// duplicates.
		ArrayList<String> themes = getUniqueThemes();
		
		// With no themes this gives a zero-length array, not null.
		String[] array = new String[themes.size()];
		idx = 0;
		for (String s : themes)
			array[idx++] = s;
		
		return array;
	}
	
	/**
	 * Each row is an inclusive {low, high} pair. isMsisdnInWhitelist scans every row and stops at
	 * the first match, so row order does not matter and adjacent or overlapping rows do no harm.
	 */
	private static final long[][] VALID_MISISDN_RANGES = {
		{79005550000l,79005559999l}, 
		{79006110000l,79006199999l}, 
		{79007000000l,79007499999l}, 
		{79009000000l,79009009999l}, 
		{79011800000l,79011899999l}, 
		{79012020000l,79012029999l}, 
		{79014000000l,79014099999l}, 
		{79014200000l,79014299999l}, 
		{79014610000l,79014619999l}, 
		{79014640000l,79014649999l}, 
		{79014700000l,79014709999l}, 
		{79015000000l,79015999999l}, 
		{79017000000l,79017999999l}, 
		{79019000000l,79019099999l}, 
		{79019820000l,79019829999l}, 
		{79019830000l,79019839999l}, 
		{79030000000l,79030199999l}, 
		{79031000000l,79031999999l}, 
		{79032000000l,79032999999l}, 
		{79033630000l,79033639999l}, 
		{79035000000l,79035999999l}, 
		{79036100000l,79036299999l}, 
		{79036600000l,79036899999l}, 
		{79037000000l,79037999999l}, 
		{79039600000l,79039799999l}, 
		{79055000000l,79055999999l}, 
		{79057000000l,79057999999l}, 
		{79060000000l,79060999999l}, 
		{79067000000l,79067999999l}, 
		{79091500000l,79091699999l}, 
		{79096200000l,79096999999l}, 
		{79099000000l,79099999999l}, 
		{79100000000l,79100059999l}, 
		{79100080000l,79100099999l}, 
		{79100130000l,79100139999l}, 
		{79100150000l,79100159999l}, 
		{79100190000l,79100199999l}, 
		{79100480000l,79100509999l}, 
		{79100810000l,79100899999l},
		{79104000000l,79104999999l}, 
		
		{79150000000l,79154999999l}, 
		{79160000000l,79169999999l}, 
		{79175000000l,79175999999l}, 
		{79191000000l,79191099999l}, 
		{79191390000l,79191399999l}, 
		{79194100000l,79194119999l}, 
		{79197200000l,79197299999l}, 
		{79197600000l,79197799999l}, 
		{79197840000l,79197849999l}, 
		{79197860000l,79197869999l}, 
		{79199600000l,79199699999l}, 
		{79199700000l,79199709999l}, 
		{79199900000l,79199999999l}, 
		{79250000000l,79256969999l}, 
		{79257000000l,79259209999l}, 
		{79259220000l,79259489999l}, 
		{79259600000l,79259619999l}, 
		{79259670000l,79259709999l}, 
		{79259740000l,79259749999l}, 
		{79259850000l,79259859999l}, 
		{79259910000l,79259919999l}, 
		{79259970000l,79259999999l}, 
		{79260000000l,79269999999l}, 
		{79295000000l,79296999999l}, 
		{79299000000l,79299999999l}, 
		{79360000000l,79360009999l}, 
		{79366000000l,79366009999l}, 
		{79367770000l,79367779999l}, 
		{79411000000l,79411004999l}, 
		{79418100000l,79418104999l}, 
		{79580680000l,79580879999l}, 
		{79581000000l,79581009999l}, 
		{79581110000l,79581119999l}, 
		{79581120000l,79581129999l}, 
		{79582975000l,79582977999l}, 
		{79582980000l,79582999999l}, 
		{79583000000l,79583139999l}, 
		{79583348000l,79583775999l}, 
		{79583896000l,79583899999l}, 
		{79584499000l,79584499999l}, 
		{79584600000l,79584999999l}, 
		{79585000000l,79585079999l}, 
		{79585170000l,79585179999l}, 
		{79585190000l,79585199999l}, 
		{79585200000l,79585209999l}, 
		{79585230000l,79585239999l}, 
		{79585240000l,79585279999l}, 
		{79585340000l,79585349999l}, 
		{79585350000l,79585359999l}, 
		{79585368000l,79585368999l}, 
		{79585369000l,79585369999l}, 
		{79585370300l,79585370499l}, 
		{79585371000l,79585371999l}, 
		{79585374100l,79585376034l}, 
		{79585385000l,79585385999l}, 
		{79585386000l,79585386999l}, 
		{79585387000l,79585389999l}, 
		{79585411150l,79585411159l}, 
		{79585550000l,79585559999l}, 
		{79585770000l,79585779999l}, 
		{79585810000l,79585839999l}, 
		{79585920000l,79585929999l}, 
		{79586300000l,79586444999l}, 
		{79586650000l,79586651999l}, 
		{79587000000l,79587699999l}, 
		{79588800000l,79588809999l}, 
		{79588880000l,79588889999l}, 
		{79588900000l,79588999999l}, 
		{79589000000l,79589999999l},
		{79623600000l,79623699999l}, 
		{79629000000l,79629999999l}, 
		{79636000000l,79636999999l}, 
		{79637100000l,79637139999l}, 
		{79637140000l,79637199999l}, 
		{79637200000l,79637299999l}, 
		{79637500000l,79637509999l}, 
		{79637510000l,79637599999l}, 
		{79637600000l,79637899999l}, 
		{79639200000l,79639299999l}, 
		{79639600000l,79639799999l}, 
		{79639900000l,79639999999l}, 
		{79645000000l,79645399999l}, 
		{79645500000l,79645999999l}, 
		{79646200000l,79646499999l}, 
		{79647000000l,79647299999l}, 
		{79647600000l,79647699999l}, 
		{79647700000l,79647999999l}, 
		{79651000000l,79651999999l}, 
		{79652000000l,79652499999l}, 
		{79652500000l,79654499999l}, 
		{79660000000l,79660999999l}, 
		{79661000000l,79661999999l}, 
		{79663000000l,79663999999l}, 
		{79670000000l,79672999999l}, 
		{79680000000l,79680999999l}, 
		{79683100000l,79689999999l}, 
		{79690000000l,79690089999l}, 
		{79690100000l,79692849999l}, 
		{79693000000l,79693499999l}, 
		{79696800000l,79696999999l}, 
		{79702340000l,79702349999l}, 
		{79772500000l,79779999999l}, 
		{79850000000l,79850999999l}, 
		{79851000000l,79852192999l}, 
		{79852200000l,79853199999l}, 
		{79853300000l,79853699999l}, 
		{79853800000l,79854929999l}, 
		{79855000000l,79855999999l}, 
		{79856000000l,79856009999l}, 
		{79856040000l,79856049999l}, 
		{79856100000l,79856399999l}, 
		{79856400000l,79856499999l}, 
		{79856550000l,79856551999l}, 
		{79856600000l,79856699999l}, 
		{79856800000l,79856999999l}, 
		{79857000000l,79857009999l}, 
		{79857040000l,79857049999l}, 
		{79857100000l,79857199999l}, 
		{79857200000l,79857299999l}, 
		{79857300000l,79857599999l}, 
		{79857600000l,79858999999l}, 
		{79859040000l,79859049999l}, 
		{79859050000l,79859059999l}, 
		{79859060000l,79859099999l}, 
		{79859100000l,79859299999l}, 
		{79859500000l,79859599999l}, 
		{79859600000l,79859799999l}, 
		{79859800000l,79859839999l}, 
		{79859850000l,79859859999l}, 
		{79859860000l,79859869999l}, 
		{79859870000l,79859889999l}, 
		{79859900000l,79859999999l}, 
		{79911100000l,79911199999l}, 
		{79955500000l,79955599999l},
		{79971000000l,79971009999l},  
		{79971010000l,79971019999l},  
		{79971020000l,79971029999l},  
		{79971030000l,79971039999l},  
		{79971040000l,79971049999l},  
		{79971050000l,79971059999l},  
		{79971060000l,79971069999l},  
		{79971070000l,79971079999l},  
		{79971080000l,79971089999l},
		{79971090000l,79971099999l},  
		{79971100000l,79971109999l},  
		{79971110000l,79971119999l},  
		{79971120000l,79971129999l},  
		{79971130000l,79971139999l},  
		{79971140000l,79971149999l},  
		{79971150000l,79971159999l},  
		{79971160000l,79971169999l},  
		{79971170000l,79971179999l},  
		{79971180000l,79971189999l},  
		{79971190000l,79971199999l},  
		{79971200000l,79971209999l},  
		{79971210000l,79971219999l},  
		{79971220000l,79971229999l},  
		{79971230000l,79971239999l},  
		{79971240000l,79971249999l},  
		{79971250000l,79971259999l},  
		{79971260000l,79971269999l},  
		{79971270000l,79971279999l},  
		{79971280000l,79971289999l},  
		{79971290000l,79971299999l},
		{79971300000l,79971309999l},  
		{79971310000l,79971319999l},  
		{79971320000l,79971329999l},  
		{79971330000l,79971339999l},  
		{79971340000l,79971349999l},  
		{79971350000l,79971359999l},  
		{79971360000l,79971369999l},  
		{79971370000l,79971379999l},  
		{79971380000l,79971389999l},  
		{79971390000l,79971399999l},  
		{79971400000l,79971409999l},  
		{79971410000l,79971419999l},  
		{79971420000l,79971429999l},  
		{79971430000l,79971439999l},  
		{79971440000l,79971449999l},  
		{79971450000l,79971459999l},  
		{79971460000l,79971469999l},  
		{79971470000l,79971479999l},  
		{79971480000l,79971489999l},  
		{79971490000l,79971499999l},
		{79971500000l,79971509999l},  
		{79971510000l,79971519999l},  
		{79971520000l,79971529999l},  
		{79971530000l,79971539999l},  
		{79971540000l,79971549999l},  
		{79971550000l,79971559999l},  
		{79971560000l,79971569999l},  
		{79971570000l,79971579999l},  
		{79971580000l,79971589999l},  
		{79971590000l,79971599999l},  
		{79971600000l,79971609999l},  
		{79971610000l,79971619999l},  
		{79971620000l,79971629999l},  
		{79971630000l,79971639999l},  
		{79971640000l,79971649999l},  
		{79971650000l,79971659999l},  
		{79971660000l,79971669999l},  
		{79971670000l,79971679999l},  
		{79971680000l,79971689999l},  
		{79971690000l,79971699999l},  
		{79971710000l,79971719999l},  
		{79971720000l,79971729999l},  
		{79971730000l,79971739999l},
		{79971740000l,79971749999l},  
		{79971750000l,79971759999l},  
		{79971760000l,79971769999l},  
		{79971770000l,79971779999l},  
		{79971780000l,79971789999l},  
		{79971790000l,79971799999l},  
		{79971800000l,79971809999l},  
		{79971810000l,79971819999l},  
		{79971820000l,79971829999l},  
		{79971830000l,79971839999l},  
		{79971840000l,79971849999l},  
		{79971850000l,79971859999l},  
		{79971860000l,79971869999l},  
		{79971870000l,79971879999l},  
		{79971880000l,79971889999l},  
		{79971890000l,79971899999l},  
		{79971900000l,79971909999l},  
		{79971910000l,79971919999l},  
		{79971920000l,79971929999l},  
		{79971930000l,79971939999l},
		{79971940000l,79971949999l},  
		{79971950000l,79971959999l},  
		{79971960000l,79971969999l},  
		{79971970000l,79971979999l},  
		{79971980000l,79971989999l},  
		{79971990000l,79971999999l},  
		{79976000000l,79976009999l},  
		{79976010000l,79976019999l},  
		{79976020000l,79976029999l},  
		{79976030000l,79976039999l},  
		{79976040000l,79976049999l},  
		{79976050000l,79976059999l},  
		{79976060000l,79976069999l},  
		{79976070000l,79976079999l},  
		{79976080000l,79976089999l},  
		{79976090000l,79976099999l},
		{79976100000l,79976109999l},  
		{79976110000l,79976119999l},  
		{79976120000l,79976129999l},  
		{79976130000l,79976139999l},  
		{79976140000l,79976149999l},  
		{79976150000l,79976159999l},  
		{79976160000l,79976169999l},  
		{79976170000l,79976179999l},  
		{79976180000l,79976189999l},  
		{79976190000l,79976199999l},  
		{79976200000l,79976209999l},  
		{79976210000l,79976219999l},  
		{79976220000l,79976229999l},  
		{79976230000l,79976239999l},  
		{79976240000l,79976249999l},  
		{79976250000l,79976259999l},  
		{79976260000l,79976269999l},  
		{79976270000l,79976279999l},  
		{79976280000l,79976289999l},  
		{79976290000l,79976299999l},
		{79976300000l,79976309999l},  
		{79976310000l,79976319999l},  
		{79976320000l,79976329999l},  
		{79976330000l,79976339999l},  
		{79976340000l,79976349999l},  
		{79976350000l,79976359999l},  
		{79976360000l,79976369999l},  
		{79976370000l,79976379999l},  
		{79976380000l,79976389999l},  
		{79976390000l,79976399999l},  
		{79976400000l,79976409999l},  
		{79976410000l,79976419999l},  
		{79976420000l,79976429999l},  
		{79976430000l,79976439999l},  
		{79976440000l,79976449999l},  
		{79976450000l,79976459999l},  
		{79976460000l,79976469999l},  
		{79976470000l,79976479999l},  
		{79976480000l,79976489999l},  
		{79976490000l,79976499999l},  
		{79976510000l,79976519999l},  
		{79976520000l,79976529999l},
		{79976530000l,79976539999l},  
		{79976540000l,79976549999l},  
		{79976550000l,79976559999l},  
		{79976560000l,79976569999l},  
		{79976570000l,79976579999l},  
		{79976580000l,79976589999l},  
		{79976590000l,79976599999l},  
		{79976600000l,79976609999l},  
		{79976610000l,79976619999l},  
		{79976620000l,79976629999l},  
		{79976630000l,79976639999l},  
		{79976640000l,79976649999l},  
		{79976650000l,79976659999l},  
		{79976660000l,79976669999l},  
		{79976670000l,79976679999l},  
		{79976680000l,79976689999l},  
		{79976690000l,79976699999l},  
		{79976710000l,79976719999l},  
		{79976720000l,79976729999l},  
		{79976730000l,79976739999l},
		{79976740000l,79976749999l},  
		{79976750000l,79976759999l},  
		{79976760000l,79976769999l},  
		{79976770000l,79976779999l},  
		{79976780000l,79976789999l},  
		{79976790000l,79976799999l},  
		{79976800000l,79976809999l},  
		{79976810000l,79976819999l},  
		{79976820000l,79976829999l},  
		{79976830000l,79976839999l},  
		{79976840000l,79976849999l},  
		{79976850000l,79976859999l},  
		{79976860000l,79976869999l},  
		{79976870000l,79976879999l},  
		{79976880000l,79976889999l},  
		{79976890000l,79976899999l},  
		{79976900000l,79976909999l},  
		{79976910000l,79976919999l},  
		{79976920000l,79976929999l},  
		{79976930000l,79976939999l},
		{79976940000l,79976949999l},  
		{79976950000l,79976959999l},  
		{79976960000l,79976969999l},  
		{79976970000l,79976979999l},  
		{79976980000l,79976989999l},  
		{79976990000l,79976999999l}, 
		{79990000000l,79990002999l},
		{79990003000l,79990004999l},  
		{79990005000l,79990044999l},  
		{79990103000l,79990199999l},  
		{79990950000l,79990970999l},  
		{79990989000l,79990999999l},  
		{79991110000l,79991149999l},  
		{79992302000l,79992302999l},  
		{79992763000l,79992799999l},  
		{79992803000l,79992847999l},  
		{79992853000l,79992899999l},  
		{79992903000l,79992947999l},  
		{79993330000l,79993339999l},  
		{79993348000l,79993397999l},  
		{79993403000l,79993499999l},  
		{79993503000l,79993597999l},  
		{79993603000l,79993604999l},  
		{79993833000l,79993979999l},  
		{79994440000l,79994449999l},  
		{79995003000l,79995097999l},  
		{79995403000l,79995472999l},  
		{79995503000l,79995589999l},  
		{79995717000l,79995809999l},  
		{79995903000l,79995999999l},  
		{79996580000l,79996599999l},  
		{79996605000l,79996659999l},  
		{79996660000l,79996679999l},  
		{79996703000l,79996799999l},
		{79996903000l,79996909999l},  
		{79997110000l,79997199999l},  
		{79997403000l,79997409999l},  
		{79997653000l,79997687999l},  
		{79997710000l,79997739999l},  
		{79997770000l,79997779999l},  
		{79997799000l,79997799999l},  
		{79997977000l,79997992999l},  
		{79998000000l,79998499999l},  
		{79998500000l,79998799999l},  
		{79998800000l,79999299999l},  
		{79999500000l,79999599999l},  
		{79999600000l,79999799999l},  
		{79999800000l,79999999999l}  
	};
	
	/**
	 * Checks whether the msisdn lies within one of the whitelisted number ranges.
	 */
	public static boolean isMsisdnInWhitelist(String msisdn)
	{
		// Null, empty and whitespace-only input are rejected before parsing.
		if (msisdn == null || msisdn.trim().length() == 0)
			return false;
		
		long val;
		try
		{
			// Surrounding whitespace is trimmed first. Non-digit text or a value too large for a
			// long throws and returns false.
			val = Long.parseLong(msisdn.trim());
		}
		catch (Exception e)
		{
			return false;
		}
		
		for (int i = 0; i < VALID_MISISDN_RANGES.length; i++)
		{
			// Both bounds are inclusive. Example: "79005559999" equals the high end of the first
			// row and returns true, while 79005560000 lies between the first row's high end and
			// the second row's low end, 79006110000. No later row reaches that low, so the result
			// is false.
			if (val >= VALID_MISISDN_RANGES[i][0] && val <= VALID_MISISDN_RANGES[i][1])
				return true;
		}		
		return false;
	}
}
