/*
 * Broadcast receiver that, on each alarm, asks the expansion downloader library to start
 * ElevEarthDownloaderService when a download is still required.
 */
package com.dalravia.terrain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class DownloaderAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ElevEarthDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry is only logged, so the receiver returns normally.
			e.printStackTrace();
		}
	}
}
