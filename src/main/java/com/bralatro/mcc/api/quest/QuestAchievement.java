/*
 * Serializable record of one achievement's theme name, id and level, where the level starts at
 * zero.
 */
package com.bralatro.mcc.api.quest;

import java.io.Serializable;

public class QuestAchievement implements Serializable {

	private static final long serialVersionUID = -4738926473072766645L;
	
	private String mThemeName;
	private int mThemeId;
	private int mLevel;
	
	public QuestAchievement(String themeName, int themeId) {
		super();
		
		if (themeName != null && themeName.length() > 0) {
			mThemeName = themeName;
		} else {
			mThemeName = "Unknown";
		}
		
		mThemeId = themeId;
		mLevel = 0;
	}
	
	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		// Values outside 1 to 4, including 0, are ignored without notice, so once a level is set
		// it can never return to 0.
		if (level > 0 && level <= 4) {
			this.mLevel = level;
		}
	}
	
	public String getThemeName() {
		return mThemeName;
	}
	
	public int getThemeId() {
		return mThemeId;
	}
	
}
