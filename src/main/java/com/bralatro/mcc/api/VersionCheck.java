/*
 * Holds an update offer, a version string plus download URL and dialog texts, and compares its
 * dotted major.minor.revision version against another. Parsing is lenient: a null, short or
 * non-numeric version yields zeros for the parts it could not read, so the comparisons never
 * throw.
 */
package com.bralatro.mcc.api;

import java.io.Serializable;

public class VersionCheck implements Serializable {
	private static final long serialVersionUID = -3045733348199848389L;
	
	public static final String UPDATE_AVAILABLE_ACTION = "com.bralatro.datalogger.core.VersionCheck.UPDATE_AVAILABLE_ACTION";
	public static final String UPDATE_EXTRA = "update_extra";
	public static final String UPDATE_NOTIFICATION_ID = "notification_id";
	public static final String NO_UPDATE_AVAILABLE_ACTION = "com.bralatro.datalogger.core.VersionCheck.NO_UPDATE_AVAILABLE_ACTION";
	
	private String version = null;
	private String url = null;
	private String title = null;
	private String message = null;
	private String yesButtonLabel = null;
	private String noButtonLabel = null;
	
	public VersionCheck () {
		
	}
	
	public VersionCheck (String version) {
		setVersion(version);
	}
	
	/**
	 * Each getter reparses the stored version string.
	 */
	public int getMajorVersion() {
		return parseVersion(version)[0];
	}
	
	public int getMinorVersion() {
		return parseVersion(version)[1];
	}
	
	public int getRevisionVersion() {
		return parseVersion(version)[2];
	}
	
	/**
	 * Splits on literal dots and fills parts in order until one fails, so "2.x.5" gives {2,0,0},
	 * "3.1" gives {3,1,0} and null gives {0,0,0}. Parts beyond the third are ignored.
	 */
	private int[] parseVersion(String version) {
		int[] out = new int[3];
		out[0] = out[1] = out[2] = 0;
		try {
			String[] split = version.split("\\.");
			out[0] = Integer.parseInt(split[0]);
			out[1] = Integer.parseInt(split[1]);
			out[2] = Integer.parseInt(split[2]);
		} catch (Exception e) {}
		return out;
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getYesButtonLabel() {
		return yesButtonLabel;
	}

	public void setYesButtonLabel(String yesButtonLabel) {
		this.yesButtonLabel = yesButtonLabel;
	}

	public String getNoButtonLabel() {
		return noButtonLabel;
	}

	public void setNoButtonLabel(String noButtonLabel) {
		this.noButtonLabel = noButtonLabel;
	}
	
	public String toString() {
		String out = 	"Version:" + version + " URL:" + url + "\n" +
						"Title:" + title + " Message:" + message + " " +
						"YesButton:" + yesButtonLabel + " NoButton:" + noButtonLabel;
		return out;
	}
	
	/**
	 * Compares part by part, most significant first: 1.2.10 is newer than 1.2.9, but no version is
	 * newer than itself. Missing parts count as 0, so 1.2 and 1.2.0 compare equal.
	 */
	public boolean isNewer(String version) {
		try {
			int major = getMajorVersion();
			int minor = getMinorVersion();
			int rev = getRevisionVersion();
			int[] v2 = parseVersion(version);
			
			if (major > v2[0] ||
					    (v2[0] == major && minor > v2[1]) ||
					    (v2[0] == major && v2[1] == minor && rev > v2[2])) {
					return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Same ordering as isNewer with equality added. Two null versions both parse to 0.0.0, so this
	 * returns true for them.
	 */
	public boolean isNewerOrEqual(String version) {
		try {
			int major = getMajorVersion();
			int minor = getMinorVersion();
			int rev = getRevisionVersion();
			int[] v2 = parseVersion(version);
			
			if (major > v2[0] ||
					    (v2[0] == major && minor > v2[1]) ||
					    (v2[0] == major && v2[1] == minor && rev > v2[2]) ||
					    (v2[0] == major && v2[1] == minor && v2[2] == rev)) {
					return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

}
