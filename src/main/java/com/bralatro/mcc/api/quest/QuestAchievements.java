/*
 * Keeps two in-memory tables of achievements, one keyed by theme id and one keyed by quest id,
 * behind one lazily created instance that loads both tables from private files on first access.
 * updateAchievements merges a server JSON payload into the tables, only ever raising levels. It
 * then broadcasts ACHIEVEMENTS_UPDATED_ACTION listing the entries whose level rose. It writes
 * nothing to disk, so saveAchievements must follow a change, as the HTTP thread does when the
 * merge returns true. Loading replaces each table as a whole and falls back to an empty table when
 * a file is missing, null or unreadable.
 */
package com.bralatro.mcc.api.quest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestAchievements {
	
	public final static String ACHIEVEMENTS_UPDATED_ACTION = "com.bralatro.mcc.api.quest.ACHIEVEMENTS_UPDATED_ACTION";
	
	private final static String QUEST_ACHIEVEMENTS_FILENAME = "quest_achievements.ser";
	private final static String QUEST_SPECIFIC_ACHIEVEMENTS_FILENAME = "quest_specific_achievements.ser";
	
	/**
	 * Assigned only by getInstance; the Context passed on that first call is the one later
	 * broadcasts go through.
	 */
	private static QuestAchievements mInstance = null;
	
	private Context mContext = null;
	
	/**
	 * Theme achievements keyed by theme_id; loadAchievements swaps in a new table object rather
	 * than filling this one.
	 */
	private Hashtable<Integer, QuestAchievement> mAchievements;
	/**
	 * Quest-specific achievements keyed by quest_id, held in the same QuestAchievement type with
	 * the quest id in its theme id slot.
	 */
	private Hashtable<Integer, QuestAchievement> mQuestSpecificAchievements;
	
	protected QuestAchievements(Context context) {
		super();
		mContext = context;
		mAchievements = new Hashtable<Integer, QuestAchievement>();
		mQuestSpecificAchievements = new Hashtable<Integer, QuestAchievement>();
	}
	
	/**
	 * Synchronized so racing first calls create and load only one instance; the context argument
	 * of every later call is ignored.
	 */
	public final static synchronized QuestAchievements getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new QuestAchievements(context);
			mInstance.loadAchievements(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Returns true when any entry was added or raised. A missing or non-array "achievements" key
	 * throws, is logged and yields false. A failure part way through also yields false, although
	 * entries merged before it stay in memory.
	 */
	public boolean updateAchievements(JSONObject jsonObject) {
		boolean changed = false;
		
		try {
			JSONArray achievementsJsonArray = jsonObject.getJSONArray("achievements");
			
			int totalAchievementsUpdated = 0;
			int totalQuestsUpdated = 0;
			
			ArrayList<Bundle> achievementBundleList = new ArrayList<Bundle>();
						
			if (achievementsJsonArray.length() > 0) {
				for (int i = 0; i < achievementsJsonArray.length(); i++) {
					JSONObject achievementJsonObject = achievementsJsonArray.getJSONObject(i);
					// Entries with theme_id go to the theme table, otherwise quest_id sends them
					// to the quest table; entries with neither are skipped.
					if (achievementJsonObject.has("theme_id")) {

						int key = achievementJsonObject.optInt("theme_id", 0);
						int level = achievementJsonObject.optInt("level", 0);
						String themeName = achievementJsonObject.optString("theme_name", "theme");
						if (mAchievements.containsKey(key)) {
							QuestAchievement achievement = (QuestAchievement) mAchievements.get(key);
							// Only a rise is applied, counted and reported. Example: stored level
							// 2 with incoming 3 updates and adds a bundle, while incoming 2 or 5
							// is ignored.
							if (level <= 4 && level > achievement.getLevel()) {
								achievement.setLevel(achievementJsonObject.getInt("level"));
								changed = true;
								totalAchievementsUpdated++;
								
								Bundle bundle = new Bundle();
								bundle.putString("theme_name", themeName);
								bundle.putInt("theme_id", key);
								bundle.putInt("theme_level", level);
								achievementBundleList.add(bundle);
							}
						} else {
							// A first-seen entry is stored without a bundle or count, so new
							// entries alone set changed but never trigger the broadcast.
							QuestAchievement achievement = new QuestAchievement(themeName, key);
							achievement.setLevel(level);
							mAchievements.put(achievement.getThemeId(), achievement);
							changed = true;
						}
						
					} else if (achievementJsonObject.has("quest_id")) {
						int key = achievementJsonObject.optInt("quest_id", 0);
						int level = achievementJsonObject.optInt("level", 0);
						String themeDescription = achievementJsonObject.optString("theme_description", "");
						if (mQuestSpecificAchievements.containsKey(key)) {
							QuestAchievement achievement = (QuestAchievement) mQuestSpecificAchievements.get(key);
							if (level <= 4 && level > achievement.getLevel()) {
								achievement.setLevel(achievementJsonObject.getInt("level"));
								changed = true;
								totalQuestsUpdated++;
								
								Bundle bundle = new Bundle();
								bundle.putString("theme_name", themeDescription);
								bundle.putInt("theme_id", key);
								bundle.putInt("theme_level", level);
								achievementBundleList.add(bundle);
							}
						} else {
							QuestAchievement achievement = new QuestAchievement(themeDescription, key);
							achievement.setLevel(level);
							mQuestSpecificAchievements.put(achievement.getThemeId(), achievement);
							changed = true;
						}
					}
				}
				
				// The broadcast needs at least one level rise; its extras carry both counts and
				// the bundles with theme_name, theme_id and theme_level.
				if (changed && (totalAchievementsUpdated > 0 || totalQuestsUpdated > 0)) {
					String action = QuestAchievements.ACHIEVEMENTS_UPDATED_ACTION;
					Intent intent = new Intent(action);
					intent.putExtra("total_updated", totalAchievementsUpdated);
					intent.putExtra("total_quests_updated", totalQuestsUpdated);
					intent.putExtra("achievements", achievementBundleList);
					
					mContext.sendBroadcast(intent);
				}
			}
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
			changed = false;
		}
		
		return changed;
	}
	
	/**
	 * Failures are only logged, so the caller cannot tell whether the save succeeded; being
	 * synchronized, it cannot interleave with loadAchievements swapping tables.
	 */
	public synchronized void saveAchievements(Context context) {
		try {
			FileTools.saveObjectToPrivateFile(context, QUEST_ACHIEVEMENTS_FILENAME, mAchievements, true);
			FileTools.saveObjectToPrivateFile(context, QUEST_SPECIFIC_ACHIEVEMENTS_FILENAME, mQuestSpecificAchievements, true);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Each table has its own try, so a bad theme file does not stop the quest file from loading.
	 */
	public synchronized void loadAchievements(Context context) {
		try {
			if (FileTools.privateFileExists(context, QUEST_ACHIEVEMENTS_FILENAME)) {
				Object object = FileTools.loadObjectFromPrivateFile(context, QUEST_ACHIEVEMENTS_FILENAME);
				if (object == null) {
					mAchievements = new Hashtable<Integer, QuestAchievement>();
				} else {
					mAchievements = (Hashtable<Integer, QuestAchievement>) object;
				} 
			} else {
				mAchievements = new Hashtable<Integer, QuestAchievement>();
			}
		} catch (ClassCastException cex) {
			// An object that is not a Hashtable is dropped without logging, unlike other load
			// failures.
			mAchievements = new Hashtable<Integer, QuestAchievement>();
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
			mAchievements = new Hashtable<Integer, QuestAchievement>();
		}
		
		try {
			if (FileTools.privateFileExists(context, QUEST_SPECIFIC_ACHIEVEMENTS_FILENAME)) {
				Object object = FileTools.loadObjectFromPrivateFile(context, QUEST_SPECIFIC_ACHIEVEMENTS_FILENAME);
				if (object == null) {
					mQuestSpecificAchievements = new Hashtable<Integer, QuestAchievement>();
				} else {
					mQuestSpecificAchievements = (Hashtable<Integer, QuestAchievement>) object;
				} 
			} else {
				mQuestSpecificAchievements = new Hashtable<Integer, QuestAchievement>();
			}
		} catch (ClassCastException cex) {
			mQuestSpecificAchievements = new Hashtable<Integer, QuestAchievement>();
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
			mQuestSpecificAchievements = new Hashtable<Integer, QuestAchievement>();
		}
	}
	
}
