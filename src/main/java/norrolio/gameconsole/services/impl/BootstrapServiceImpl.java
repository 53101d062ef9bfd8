/*
 * Runs registered Bootstrapper steps in the order they were added, each one deciding from the
 * shared "bootstrap" preferences whether it has already run. bootstrap first takes the storage
 * provider's sync lock, waiting up to ten seconds. It then runs every step not yet done, passing
 * each the same preferences and one Countdown built from the timeout. isBootstrapped reports true
 * only when every registered step says it is done.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.Bootstrapper;

public class BootstrapServiceImpl implements BootstrapService {

	private static final String BOOTSTRAP_PREFERENCES = "bootstrap";
	private static final int LOCK_ACQUIRE_TIMEOUT_SECS = 10;
	private List<Bootstrapper> mBootstrappers = new ArrayList<Bootstrapper>();
	private Context mContext;
	private IConsoleStorageProvider mStorageProvider;

	@Inject
	public BootstrapServiceImpl(Context context, IConsoleStorageProvider storageProvider) {
		mContext = context;
		mStorageProvider = storageProvider;
	}

	@Override
	public void addBootstrapper(Bootstrapper bootstrapper) {
		Ln.d("Adding bootstrapper: %s", bootstrapper.getClass().getSimpleName());
		mBootstrappers.add(bootstrapper);
	}

	@Override
	public void bootstrap(long timeout) throws IOException {
		SharedPreferences prefs = mContext.getSharedPreferences(BOOTSTRAP_PREFERENCES, 0);

		boolean locked = false;
		try {
			// An interrupt while waiting leaves locked false, so the method returns just as it
			// does on a timeout.
			locked = mStorageProvider.getSyncLock().tryLock(LOCK_ACQUIRE_TIMEOUT_SECS, TimeUnit.SECONDS);
		} catch (InterruptedException ignored) {
		}

		if (!locked) {
			Ln.d("Lock held by someone else too long - giving up");
			return;
		}

		// One Countdown is made for the whole run and handed to each bootstrapper in turn.
		Countdown countdown = new Countdown(timeout);
		try {
			for (Bootstrapper bootstrapper : mBootstrappers) {
				if (!bootstrapper.isBootstrapped(prefs)) {
					Ln.d("Bootstrapping: %s", bootstrapper.getClass().getName());
					// A false result or an exception from one bootstrapper is only logged; the
					// loop goes on to the next, and bootstrap still returns normally.
					try {
						long start = System.currentTimeMillis();
						if (bootstrapper.bootstrap(prefs, countdown)) {
							Ln.d("Bootstrap of adapter %s SUCCESS! (took %dms)",
									bootstrapper.getClass().getSimpleName(),
									System.currentTimeMillis() - start);
						} else {
							Ln.e("Bootstrap of adapter: %s has FAILED (look for errors above)!", bootstrapper.getClass().getName());
						}
					} catch (Exception exc) {
						Ln.e(exc, "Bootstrap of adapter: %s has FAILED due to exception!", bootstrapper.getClass().getName());
						exc.printStackTrace();
					}
				}
			}
		} finally {
			Ln.d("Bootstraping completed!");
			// Unlocking here is reached only after the lock was acquired, since the give-up return
			// comes before the try.
			mStorageProvider.getSyncLock().unlock();
		}
	}

	@Override
	public boolean isBootstrapped() {
		SharedPreferences prefs = mContext.getSharedPreferences(BOOTSTRAP_PREFERENCES, 0);
		// Stops at the first step not done; with no bootstrappers registered the result is true.
		for (Bootstrapper bootstrapper : mBootstrappers) {
			if (!bootstrapper.isBootstrapped(prefs)) {
				Ln.d("Bootstrapper %s is NOT bootstrapped", bootstrapper.getClass().getSimpleName());
				return false;
			}
			Ln.d("Bootstrapper %s is bootstrapped!", bootstrapper.getClass().getSimpleName());
		}
		return true;
	}
}
