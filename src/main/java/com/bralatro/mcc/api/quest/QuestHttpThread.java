/*
 * Runs one refresh pass off the main thread. It first downloads the quest list for the device's
 * last known location, then the achievement status, each from a URL built from the registration
 * id, operator and device language. The quest response replaces the contents of the Quests store
 * and copies completed quests into CompletedQuests, saving both. It then broadcasts
 * QUESTS_UPDATED_ACTION when the set of quest ids changed, or QUESTS_REFRESHED_ACTION otherwise.
 * The achievement response is merged through QuestAchievements and saved only when it changed
 * something. In debug mode a file on the SD card can replace either response, and the text
 * received is written back out there.
 */
package com.bralatro.mcc.api.quest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestHttpThread extends Thread {
	
	private Context mContext;
	/**
	 * True only while run is executing; false before start and again after run ends, including
	 * after an exception.
	 */
	private boolean mIsRunning = false;
	
	public QuestHttpThread(Context context) {
		super();
		mContext = context;
	}
	
	@Override
	public void run() {
		try {
			mIsRunning = true;
			
			// Retrieve quests JSON from server
			getLatestQuests(); 
			
			// Get all the achievements 
			getThemeBadgeStatus();
			
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
		
		// Cleared outside the try, so the scheduler can start a new pass even after a failure.
		mIsRunning = false;
	}
	
	public void getLatestQuests() {
		try {
			Location location = BralatroLocationManager.getLastKnownLocation(mContext);
			// Without a location or a registration nothing is requested and neither broadcast is
			// sent.
			if (location != null) {
				RegistrationDetails registrationDetails = RegistrationManager.getInstance(mContext).getRegistrationDetails();
				if (registrationDetails.isRegistered()) {
					String urlString = MccServiceSettings.getQuestsUrl() + "?registrationId=" + registrationDetails.getRegistrationId();
					urlString += "&operatorId=" + MccServiceSettings.getAppOperator();
					urlString += "&language=" + BralatroTools.getDeviceLanguage();
					urlString += "&lat=" + location.getLatitude();
					urlString += "&lon=" + location.getLongitude();

					String json = HttpTools.getData(mContext, urlString);

					// If debug mode is enabled and the file exists on the SD card - ignore downloaded results
					if (MccServiceSettings.DEBUG_MODE_ENABLED) {
						String savedJson = SdCardTools.loadStringFromSdCard(mContext, "/MCC/quests.json.txt");
						if (savedJson != null && savedJson.length() > 0) {
							json = savedJson;
						}
					}

					// Stays false if parsing fails, so a bad response leads to
					// QUESTS_REFRESHED_ACTION rather than QUESTS_UPDATED_ACTION.
					boolean questsUpdated = false;
					try {
						BralatroTools.log(getClass().getName(), "Quests JSON:" + json);

						try {
							if (MccServiceSettings.DEBUG_MODE_ENABLED) {
								SdCardTools.savesBytesToFile("MCC", "current_quests.xml", json.getBytes());
								SdCardTools.registerFile(mContext, "MCC", "current_quests.xml");
							}
						} catch (Exception ignore) {}

						JSONObject jsonObject = new JSONObject(json);
						
						// in_whitelist is optional; it is stored before the quests array is read,
						// so it persists even if that array is missing.
						if (jsonObject.has("in_whitelist")) {
							boolean inWhitelist = jsonObject.getBoolean("in_whitelist");
							
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
							SharedPreferences.Editor editPrefs = sharedPreferences.edit();
							editPrefs.putBoolean("quest_user_in_whitelist", inWhitelist);
							editPrefs.commit();
						}
						
						JSONArray questsJsonArray = jsonObject.getJSONArray("quests");

						// An empty array passes this check, so the stored quests are cleared and
						// saved as empty.
						if (questsJsonArray.length() >= 0) {
							Quests quests = Quests.getInstance(mContext);
							CompletedQuests completedQuests = CompletedQuests.getInstance(mContext);
							// Ids known before the refresh are captured before clear; each id seen
							// again is removed below, so whatever remains marks quests that
							// disappeared.
							ArrayList<String> questKeys = quests.getKeys();
							quests.clear();

							for (int i = 0; i < questsJsonArray.length(); i++) {
								JSONObject questJsonObject = questsJsonArray.getJSONObject(i);

								Quest quest = null;
								// Objects with type ROI become RouteQuest. A missing type makes
								// get throw, which ends the loop after the store was already
								// cleared and skips both saves.
								if (questJsonObject != null && questJsonObject.get("type").equals("ROI")) {
									quest = new RouteQuest(questJsonObject);
								} else {
									quest = new Quest(questJsonObject);
								}

								quests.add(quest);

								/*
								If it has been completed already, then add it to the completed quests list.
								 */
								if (quest.hasBeenCompleted()) {
									// A completed quest is added only once; one already in the
									// completed list is left as it is.
									if (!completedQuests.contains(quest)) {
										completedQuests.add(quest);
									}
								}

								// Example: stored ids {A, B} and response {B, C}: C sets
								// questsUpdated, and A stays in questKeys and sets it below; an
								// unchanged {A, B} leaves it false.
								if (questKeys.contains(quest.getId())) {
									// Keys left over afterwards belong to quests that are no longer retrieved
									questKeys.remove(quest.getId());
								} else {
									questsUpdated = true;
								}
							}

							// Any remaining keys belong to quests no longer returned
							// from the server
							if (questKeys.size() > 0) {
								questsUpdated = true;
							}

							// Both stores are saved only when the loop finishes without an
							// exception.
							quests.save(mContext);
							completedQuests.save(mContext);
						}
					} catch (Exception ex) {
						BralatroTools.logException(getClass().getName(), ex);
					}

					// Notify anyone interested that we've got some new quests
					if (questsUpdated) {
						String action = "com.bralatro.mcc.api.quest.QUESTS_UPDATED_ACTION";
						Intent intent = new Intent(action);
						mContext.sendBroadcast(intent);
					} else {
						String action = "com.bralatro.mcc.api.quest.QUESTS_REFRESHED_ACTION";
						Intent intent = new Intent(action);
						mContext.sendBroadcast(intent);
					}
				} else {
					// Can't do anything if not registered
				}
			} else {
				// Can't do anything if we don't have a location
			}
		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
	}

	public void getThemeBadgeStatus() {
		try {
			RegistrationDetails registrationDetails = RegistrationManager.getInstance(mContext).getRegistrationDetails();
			// Unlike the quest request, this one needs only a registration, not a location.
			if (registrationDetails.isRegistered()) {
				String urlString = MccServiceSettings.getQuestAchievementsUrl() + "?registrationId=" + registrationDetails.getRegistrationId();
				urlString += "&operatorId=" + MccServiceSettings.getAppOperator();
				urlString += "&language=" + BralatroTools.getDeviceLanguage();

				String json = HttpTools.getData(mContext, urlString);

				// If debug mode is enabled and the file exists on the SD card - ignore downloaded results
				if (MccServiceSettings.DEBUG_MODE_ENABLED) {
					String savedJson = SdCardTools.loadStringFromSdCard(mContext, "/MCC/quest_achievements.json.txt");
					if (savedJson != null && savedJson.length() > 0) {
						json = savedJson;
					}
				}

				try {
					BralatroTools.log(getClass().getName(), "Quests JSON:" + json);

					try {
						if (MccServiceSettings.DEBUG_MODE_ENABLED) {
							SdCardTools.savesBytesToFile("MCC", "current_quest_achievements.xml", json.getBytes());
							SdCardTools.registerFile(mContext, "MCC", "current_quest_achievements.xml");
						}
					} catch (Exception ignore) {}

					QuestAchievements questAchievements = QuestAchievements.getInstance(mContext);
					// updateAchievements returns false both on a parse error and when nothing
					// changed, so the files are rewritten only after a real change.
					if (questAchievements.updateAchievements(new JSONObject(json))) {
						questAchievements.saveAchievements(mContext);
					}

				} catch (Exception ex) {
					BralatroTools.logException(getClass().getName(), ex);
				}
			}

		} catch (Exception ex) {
			BralatroTools.logException(getClass().getName(), ex);
		}
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
	
}
