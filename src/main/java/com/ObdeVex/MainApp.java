/*
 * Holds the one application-wide ObdeVexManager that the activities reach through getAppState.
 */
package com.ObdeVex;

import android.app.Application;
import android.util.Log;

public class MainApp extends Application
{
    private ObdeVexManager appState = null;

	public MainApp()
	{
		Log.v("Info","ObdeVex Android Client, developed by developer@mail.example");
		appState = new ObdeVexManager();
	}
    
	public final ObdeVexManager getAppState()
	{
		// Creates the manager lazily if the constructor's copy is gone.
		if (appState == null) 
		{
			appState = new ObdeVexManager();
		}
		// Every call republishes this object as ObdeVexManager.instance.
		ObdeVexManager.instance = appState;
		return appState;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
