/*
 * A unit of sync work run under a Countdown, with a name and an active-users-only flag.
 */
package norrolio.common.services.sync;

import com.dalrodex.utils.Countdown;

public interface SyncAdapter {
	public boolean sync(Countdown timeout);
	
	public String getAdapterName();
	
	public boolean isForActiveUsersOnly();
}
