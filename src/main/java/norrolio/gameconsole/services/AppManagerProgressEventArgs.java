/*
 * Progress event that carries, beside the progress value kept by the base class, the application
 * it concerns and a total size.
 */
package norrolio.gameconsole.services;

import norrolio.gameconsole.common.ProgressEventArgs;
import norrolio.gameconsole.core.models.Application;

public class AppManagerProgressEventArgs extends ProgressEventArgs
{
	private Application mApp;
	private float mTotalSize;
	
	/**
	 * Progress goes straight to the base class; the application and size are stored as given, with
	 * no null or range check.
	 */
	public AppManagerProgressEventArgs(Application app, int progress, float totalSize)
	{
		super(progress);
		this.mApp = app;
		this.mTotalSize = totalSize;
	}
	
	public Application getApp()
	{
		return mApp;
	}
	
	public float getTotalSize()
	{
		return mTotalSize;
	}
}
