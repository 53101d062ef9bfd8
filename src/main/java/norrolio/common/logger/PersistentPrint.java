/*
 * Prints each message to the Android log when debug mode is on, and stores messages above VERBOSE
 * in the remote logger. A per-thread marker in mThreadLocks detects a println call on a thread
 * that is already inside println. Such nested calls still reach the Android log but are not
 * stored, so logging caused by storing a message cannot loop back into storage.
 */
package norrolio.common.logger;

import android.util.Log;

import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.Ln;

import java.util.Hashtable;

public class PersistentPrint extends Ln.Print {
	Hashtable<Long, Boolean> mThreadLocks = new Hashtable<Long, Boolean>();
	private final Object	mSyncObject = new Object();
	
	private final AndroidRemoteLogger mRemoteLogger = AndroidRemoteLogger.getInstance();
	/**
	 * Read once, when the printer is created.
	 */
	private boolean             mIsDebug	= DalrodexConfig.getInstance().getDebugMode();

	private void storeLogMessage(final int level, final String tag, final String message)
	{
		mRemoteLogger.log(AndroidRemoteLogger.fromAndroidLogLevel(level), tag, message, false);
	}

	@Override
	public int println(final int level, final String message)
	{
		int			ret    = 0;

		Long			tid = Thread.currentThread().getId();
		Boolean		b = true;
		
		Boolean lock;
		
		synchronized(mSyncObject)
		{
			// put returns this thread's previous marker, which is non-null only for a nested call.
			lock = mThreadLocks.put(tid, b);
		}

		// True when this thread is already inside println (re-entrant call)
		boolean able = (lock != null) ? lock.booleanValue() : false;

		try
		{
			final String m = processMessage(message);
			if (mIsDebug)
			{
				ret = Log.println(level, getScope(5), m);
			}

			if (!able)
			{
				if (level > Log.VERBOSE)
				{
					storeLogMessage(level, getScope(0), m);
				}

				// Returns twice the message's character count, so a 5-character message gives 10;
				// nested calls return 0 or the Log.println result.
				ret = m.length() * 2;
			}
		} finally
		{
			synchronized(mSyncObject)
			{
				mThreadLocks.remove(tid);
			}
		}

		return ret;
	}
}
