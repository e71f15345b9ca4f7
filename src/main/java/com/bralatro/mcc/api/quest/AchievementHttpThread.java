/*
 * Fetches quest achievements once per run on a background thread. When the device is registered,
 * it builds a GET URL from the registration id, operator and device language and downloads the
 * JSON. It then hands the JSON to QuestAchievements and saves the achievements only if that update
 * reports a change. The running flag lets AchievementHttpScheduler avoid starting a second thread.
 */
package com.bralatro.mcc.api.quest;

import android.content.Context;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import org.json.JSONObject;

public class AchievementHttpThread extends Thread
{
	private Context mContext = null;
	private boolean mIsRunning = false;
	
	public AchievementHttpThread(Context context)
	{
		mContext = context;
	}
	
	public void run()
	{
		try
		{
			mIsRunning = true;
			RegistrationManager registrationManager = RegistrationManager.getInstance(mContext);
			RegistrationDetails registrationDetails = registrationManager.getRegistrationDetails();
			// An unregistered device makes no request, and the thread just clears its flag and
			// ends.
			if(registrationDetails.isRegistered())
			{
				String urlStr = MccServiceSettings.getQuestAchievementsUrl();
				urlStr += "?registrationId=" + registrationDetails.getRegistrationId();
				urlStr += "&operatorId=" + MccServiceSettings.getAppOperator();
				urlStr += "&language=" + BralatroTools.getDeviceLanguage();
				
				String httpResp = HttpTools.getData(mContext, urlStr);
				
				// if in debug mode, attempt to read from sdcard instead
				if (MccServiceSettings.DEBUG_MODE_ENABLED)
				{
					// In debug mode, a non-empty file on the SD card replaces the downloaded text,
					// and the final text is also written back to the card. Failures while writing
					// are ignored so they cannot stop the update.
					String sdCardQuests = SdCardTools.loadStringFromSdCard(mContext, "/MCC/quest_achievements.json.txt");
					if (sdCardQuests != null && sdCardQuests.length()>0)
					{
						httpResp = sdCardQuests;
					}
				}
				
				BralatroTools.log(getClass().getName(), "Quests JSON:" + httpResp);

				try
				{
					if (MccServiceSettings.DEBUG_MODE_ENABLED)
					{
						SdCardTools.savesBytesToFile("MCC", "current_quest_achievements.xml", httpResp.getBytes());
						SdCardTools.registerFile(mContext, "MCC", "current_quest_achievements.xml");
					}
				}
				catch (Exception e) {}
				
				try
				{
					QuestAchievements questAchievements = QuestAchievements.getInstance(mContext);
					// A response that is not a JSON object throws here and is logged, which leaves
					// the stored achievements untouched.
					if (questAchievements.updateAchievements(new JSONObject(httpResp)))
					{
						questAchievements.saveAchievements(mContext);
					}
				}
				catch (Exception e)
				{
					BralatroTools.logException(getClass().getName(), e);
				}
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
		// This line is also reached after any caught exception, so a failed fetch does not block
		// later refreshes.
		mIsRunning = false;
	}
	
	public boolean isRunning()
	{
		return mIsRunning;
	}
}
