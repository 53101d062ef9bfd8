package com.norrolio.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.L;

/**
 * A BroadcastReceiver that is notified on connectivity changes and triggers
 * an immediate dump of the RemoteLogger, so pending logs are sent once the
 * device comes online.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver
{

	/**
	 * Fires on every connectivity broadcast, online or offline; dumpNow() itself checks for a
	 * connection and defers the dump when there is none.
	 */
	@Override
	public void onReceive( Context context, Intent intent )
	{
		if( L.isEnabled() )
		{
			L.d( "I'm awake!" );
		}

		RemoteLogger.dumpNow();
	}

}
