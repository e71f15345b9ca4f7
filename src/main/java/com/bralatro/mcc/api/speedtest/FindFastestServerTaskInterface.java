/*
 * Callback receiving the selected server's download, upload and ping URLs.
 */
package com.bralatro.mcc.api.speedtest;

public interface FindFastestServerTaskInterface {
	public void findFastestServerTaskFinished(String download_url, String upload_url, String ping_url);
}
