/*
 * Exposes the remote logger through static methods. init builds a ReferrerProvider, passes its
 * referrer and the size and time limits to Initializer.initRemoteLogger, and then starts
 * IsAliveService. The remaining calls forward to AndroidRemoteLogger.getInstance().
 */
package com.norrolio.logger;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dalrodex.analytics.ReferrerProvider;

import norrolio.common.Initializer;
import norrolio.common.logger.AndroidRemoteLogger;

/**
 * A static facade for universal access to the RemoteLogger API
 */
public class RemoteLogger
{    
    /**
     * Created once at class load, and getFactory returns this same instance on every call.
     */
    private final static RemoteLoggerFactory factory = new RemoteLoggerFactory();
    private static ReferrerProvider sReferrerProvider;
    
    public static final RemoteLoggerServices getFactory()
    {
        return factory;
    }
    
    public static void init (Application application, String serverUrl, String campaignId, String pubkitVersion,
    		String packageKey, int dumpSizeThresholdBytes, int dumpTimeThresholdMs,
    		int fileSizeLimitBytes, int logEntrySizeLimitBytes)
    {
    	sReferrerProvider = new ReferrerProvider(application);
    	Initializer.initRemoteLogger(application, serverUrl, campaignId, pubkitVersion, packageKey, dumpSizeThresholdBytes, dumpTimeThresholdMs, fileSizeLimitBytes, 
    			logEntrySizeLimitBytes, sReferrerProvider.getReferrer());
    	// The start intent has no action, so IsAliveService reports only if its delay has passed
    	// since its last stored trigger, or if no trigger is stored.
    	startIsAliveService(application);
    }
    
    private static void startIsAliveService(Application application)
    {
        Intent intent = new Intent(application,IsAliveService.class);
        application.startService(intent);
    }
    
    public static String getReferrer()
    {
    	// sReferrerProvider is set only by init, so init must run before this call.
    	return sReferrerProvider.getReferrer();
    }
    
    public static void dumpNow()
    {
        // ConnectivityChangedReceiver calls this on each connectivity broadcast, so pending logs
        // are sent once the network returns.
        AndroidRemoteLogger.getInstance().dumpNow();
    }
    
    public static void log(int level, String tag, String msg)
    {
        // Always passes true, so the entry is also offered to the system log.
        AndroidRemoteLogger.getInstance().log(level, tag, msg, true);
    }
    
    public static void startActivity( Activity activity )
    {
        AndroidRemoteLogger.getInstance().logStartActivity( activity );
    }
    
    public static void stopActivity( Activity activity )
    {
        AndroidRemoteLogger.getInstance().logStopActivity( activity );
    }

	public static void setGameSessionId(String gameSessionId)
	{
		AndroidRemoteLogger.getInstance().setGameSessionId(gameSessionId);
	}

	public static void setLevelSessionId(String level)
	{
		AndroidRemoteLogger.getInstance().setLevelSessionId(level);
	}

	public static void setGameAuxVars(String vars)
	{
		AndroidRemoteLogger.getInstance().setGameAuxVars(vars);
	}

	public static void setNetworkTime(int serverTime)
	{
		AndroidRemoteLogger.getInstance().setNetworkTimeReporter(serverTime);
	}

	public static void setNetSessionId(String id)
	{
		AndroidRemoteLogger.getInstance().setNetSessionId(id);
	}
}
