package com.bralatro.mcc.api.quest;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Hashtable;

public class CompletedQuests
{
	private static final String COMPLETED_QUESTS_FILENAME = "completed_quests.ser";
	
	/**
	 * Keys are quest ids. Values are private copies, so later changes to a caller's Quest do not
	 * affect the stored ones.
	 */
	private Hashtable<String, Quest> mCompletedQuests = new Hashtable<String, Quest>();
	
	private static CompletedQuests mInstance = null;
	
	public static final synchronized CompletedQuests getInstance(Context context)
	{
		if (mInstance==null)
		{
			mInstance = new CompletedQuests();
			mInstance.load(context);
		}
		return mInstance;
	}
	
	protected CompletedQuests()
	{
		
	}
	
	public synchronized boolean isEmpty()
	{
		return mCompletedQuests.isEmpty();
	}
	
	public synchronized int size()
	{
		return mCompletedQuests.size();
	}
	
	public synchronized void clear()
	{
		mCompletedQuests.clear();
	}
	
	/**
	 * Returns null for an unknown key, because the NullPointerException from get(key).isRoute() is
	 * swallowed. Both branches return the same stored object; the cast adds nothing at runtime.
	 */
	public synchronized Quest get(String key)
	{
		Quest quest = null;
		try
		{
			if (mCompletedQuests.get(key).isRoute())
			{
				quest = (RouteQuest)mCompletedQuests.get(key);
			}
			else
			{
				quest = (Quest)mCompletedQuests.get(key);
			}
		}
		catch (Exception ex)
		{
			
		}
		return quest;
	}
	
	public synchronized boolean contains(Quest aQuest)
	{
		if (aQuest != null)
		{
			return mCompletedQuests.containsKey(aQuest.getId());
		}
		else
		{
			return false;
		}
	}
	
	public synchronized Hashtable<String, Quest> getCopy()
	{
		return this.getCopy(null);
	}
	
	/**
	 * A null or empty theme list copies everything. Otherwise a quest is kept only if its theme
	 * matches one of the themes, ignoring case. A quest with a null theme is
	 * never kept when filtering.
	 */
	public synchronized Hashtable<String, Quest> getCopy(ArrayList<String> questThemes)
	{
		Hashtable<String, Quest> copy = new Hashtable<String, Quest>();
		for (String key : mCompletedQuests.keySet())
		{
			boolean copyQuest = true;
		
			// if theme filtering has been enabled, only take quests that match
			if (questThemes!=null && questThemes.size()>0)
			{
				copyQuest = false;
				for (String theme : questThemes)
				{
					if (mCompletedQuests.get(key).getTheme() != null && mCompletedQuests.get(key).getTheme().equalsIgnoreCase(theme))
					{
						copyQuest = true;
						break;
					}
				}		
			}
			
			// should we add this quest to our new hashtable
			if (copyQuest)
			{
				if (mCompletedQuests.get(key).isRoute())
				{
					// Deep copies are made so that callers cannot change the stored quests through
					// the returned table.
					copy.put(key, new RouteQuest((RouteQuest)mCompletedQuests.get(key)));
				}
				else
				{
					copy.put(key, new Quest(mCompletedQuests.get(key)));
				}
			}
		}
		return copy;
	}
	
	public synchronized Quest remove(String key)
	{
		Quest returnedQuest = null;
		try
		{
			returnedQuest = (Quest)mCompletedQuests.remove(key);
		}
		catch (Exception e)
		{
			
		}
		return returnedQuest;
	}
	
	/**
	 * Marks the caller's object as completed before copying it, so the caller sees the change too.
	 * A quest already stored with the same id is replaced. The result is always true for non-null
	 * input.
	 */
	public synchronized boolean add(Quest newQuest)
	{
		boolean added = false;
		if (newQuest == null)
		{
			return false;
		}
		newQuest.setCompleted(true);
		if (newQuest.isRoute())
		{
			// Routes are copied through the RouteQuest constructor so the subtype survives the
			// copy.
			mCompletedQuests.put(newQuest.getId(), new RouteQuest((RouteQuest)newQuest));
		}
		else
		{
			mCompletedQuests.put(newQuest.getId(), new Quest(newQuest));
		}
		added = true;
		return added;
	}

	/** 
	 * Serialise & Save CompletedQuests hashtable to internal storage.
	 * @param context The context used to access internal storage.
	 */
	public synchronized void save(Context context)
	{
		try
		{
			FileTools.saveObjectToPrivateFile(context, COMPLETED_QUESTS_FILENAME, mCompletedQuests, true);
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	/** 
	 * De-serialises the CompletedQuests hashtable from internal storage.
	 * @param context The context used to access internal storage.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void load(Context context)
	{
		// Like NetworkTestResults.load, this always leaves a usable non-null table, empty on any
		// failure.
		try
		{
			if (FileTools.privateFileExists(context, COMPLETED_QUESTS_FILENAME))
			{
				Object loadedFile = FileTools.loadObjectFromPrivateFile(context, COMPLETED_QUESTS_FILENAME);
				if (loadedFile == null)
				{
					mCompletedQuests = new Hashtable<String, Quest>();
					return;
				}
				mCompletedQuests = (Hashtable<String, Quest>)loadedFile;
			}
			else
			{
				mCompletedQuests = new Hashtable<String, Quest>();
			}	
		}
		catch (ClassCastException cce)
		{
			mCompletedQuests = new Hashtable<String, Quest>();
		}
		catch (Exception e)
		{
			// the file read has not worked, make sure we still have a valid hashtable for the caller to use
			BralatroTools.logException(this.getClass().getName(), e);
			mCompletedQuests = new Hashtable<String, Quest>();
		}
	}
	
	public synchronized ArrayList<String> getUniqueThemes()
	{
		ArrayList<String> themes = new ArrayList<String>();
		try
		{
			for (String key : mCompletedQuests.keySet())
			{
				Quest q = mCompletedQuests.get(key);
				// Duplicate themes are removed with a case-sensitive test, unlike the
				// case-insensitive match in getCopy.
				if (q.getTheme() != null && !themes.contains(q.getTheme()))
				{
					themes.add(q.getTheme());
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return themes;
	}
	
	public synchronized String[] getUniqueThemesArray()
	{
		ArrayList<String> themesArrayList = getUniqueThemes();
		String themesStringArray[] = new String[themesArrayList.size()];
		int it=0;
		for (String theme : themesArrayList)
		{
			themesStringArray[it] = theme;
			it++;
		}
		return themesStringArray;
	}
}
