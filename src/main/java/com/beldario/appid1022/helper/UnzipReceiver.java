/*
 * Listens for UnZipService's download-finished action and then refreshes the DownloadActivity it
 * was built with: toolbar first, then state, then views.
 */
package com.beldario.appid1022.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1022.activities.DownloadActivity;
import com.beldario.appid1022.map_module.UnZipService;

public class UnzipReceiver extends BroadcastReceiver {
	
	Activity activity;
	
	static final String TAG = "UnzipReceiver";
	
	public UnzipReceiver(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * When built this way the activity stays null, so the instanceof check fails and broadcasts
	 * are only logged.
	 */
	public UnzipReceiver(){
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		Log.d(TAG, "action = "+action);
		
		// Any other action is only logged.
		if (action.equals(UnZipService.ACTION_DOWNLOAD_FINISHED)){
			if (activity instanceof DownloadActivity){
				((DownloadActivity) activity).updateDownloadToolbar();
				((DownloadActivity) activity).updateState(((DownloadActivity) activity).getCurrentState());
				((DownloadActivity) activity).refreshViews();
			}
		}
	}
}
