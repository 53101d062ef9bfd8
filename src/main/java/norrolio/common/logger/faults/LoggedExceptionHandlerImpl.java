package norrolio.common.logger.faults;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrolio.logger.PlatformRemoteLogger;
import com.norrolio.logger.RemoteLogger;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import java.io.PrintWriter;
import java.io.StringWriter;

import norrolio.common.Initializer;

/**
 * Process-wide crash handler: logs the throwable locally and remotely, records the crash time,
 * then either kills the process or hands off to the default handler when crashes come too close
 * together.
 */
public class LoggedExceptionHandlerImpl implements LoggedExceptionHandler
{
	final private static String PREF_NAME = "Dalrodex.LoggedExceptionHandler";

    private final Context mContext;

    private static final long DELAY_BETWEEN_CRASHES_MS = 3000;

	private static final String LAST_CRASH_TIME_MS_PREF = "lastCrashTime";

    private final PlatformRemoteLogger mRemoteLogger;

    /**
     * Set on first entry so a crash raised while handling a crash returns at once instead of
     * recursing.
     */
    private boolean mCrashing;

    private final Ln.Print mPrint;

    @Inject
    public LoggedExceptionHandlerImpl(Context context, Ln.Print print)
	{
		mContext = context;
        mRemoteLogger = RemoteLogger.getFactory().getRemoteLogger();
        mPrint = print;
	}

    /**
     * Order matters: deferred dumping is re-enabled with no delay before forcing the flush, so
     * buffered prints are written before the process dies.
     */
    private void flush()
    {
        // Dump all the deferred prints from the buffer.
        mRemoteLogger.resetDumpDeferredDelay();
        mRemoteLogger.enableDeferredDump();
        mRemoteLogger.platformForceFlush();
        mRemoteLogger.dumpDeferred();
    }

    /**
     * The stack trace is written both to logcat and, as an ASSERT-level line, through the injected
     * printer so it reaches the remote log.
     */
    private void printAssert(Throwable t, String tag)
    {
        Log.e(tag, "UNHANDLED EXCEPTION", t);
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        final String stacktrace = sw.toString();
        pw.close();

        String message = AndroidUtils.usFormat("%s - UNCAUGHT EXCEPTION message = %s, stacktrace = %s", tag, t.getMessage(), stacktrace);
        mPrint.println(Log.ASSERT, message);
    }

	@Override
	public void uncaughtException(Thread thread, Throwable t)
	{
        // Stays null if the Context is missing; every later use of prefs checks for null, so the
        // handler still kills or delegates without stored state.
        SharedPreferences prefs = null;
        boolean crashLoop = false;

        // Be careful - the Context might be null and we might get a NPE here.
        try
        {
            prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        }
        catch (Exception e)
        {
            // Do nothing.
        }

        // Any failure while logging is swallowed so the finally block always decides how the
        // process ends.
        try
        {
            // There is a case where it's possible to have another crash while we're in the middle of
            // handling one. If this is the case - there's nothing more we want to do, we might even be
            // in a bad state, so just go down to let the OS handle it.
            if (mCrashing)
            {
                return;
            }
            mCrashing = true;

            printAssert(t, "CRASH");

            // We want to get all ASSERT prints on crash so disable the deferred thing.
            flush();
        }
        catch (Throwable mt)
        {
            // Even logging the secondary failure is guarded; nothing here may throw out of the
            // handler.
            try
            {
                Ln.e(mt, "Unexpected error in MyExceptionHandler!");
            }
            catch (Throwable ant)
            {
                // Do nothing.
            }
        }
        finally
        {
            try
            {
                try
                {
                    // With no stored time the default 0 makes the difference huge, so a first
                    // crash is never treated as a loop.
                    long lastCrashTime = 0;
                    if (prefs != null)
                    {
                        lastCrashTime = prefs.getLong(LAST_CRASH_TIME_MS_PREF, 0);
                    }
                    // Two crashes under 3000 ms apart, e.g. stored 10000 and now 12500, count as a
                    // crash loop and go to the default handler instead of a silent kill.
                    if (System.currentTimeMillis() - lastCrashTime < DELAY_BETWEEN_CRASHES_MS)
                    {
                        // This is crashlooping. We want to log this fact and let the OS handle this crash before this situation gets worse.
                        printAssert(t, "CRASHLOOP");

                        flush(); // flush the crash loop log too!

                        // time to let the OS handle it!
                        Initializer.getDefaultExceptionHandler().uncaughtException(thread, t);
                        // Set only after delegating, so if the default handler throws, the finally
                        // block still kills the process.
                        crashLoop = true;
                    }
                }
                catch (Exception e)
                {
                    L.e(e, "Unexpected error in uncuaght exception handler");
                }

                // keep track of this time!
                if (prefs != null)
                {
                    // The time is saved in every case, looping or not, so the next crash compares
                    // against this one; commit writes synchronously because the process ends right
                    // after.
                    prefs.edit().putLong(LAST_CRASH_TIME_MS_PREF, System.currentTimeMillis()).commit();
                }
            }
            finally
            {
                if (!crashLoop)
                {
                    // Killed only when the default handler was not given the crash, so the OS does
                    // not also see it twice.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
	}
}
