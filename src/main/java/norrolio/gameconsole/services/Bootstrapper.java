/*
 * Contract for a setup step: one method reports from shared preferences whether setup has run, the
 * other runs it and may throw IOException.
 */
package norrolio.gameconsole.services;

import android.content.SharedPreferences;

import com.dalrodex.utils.Countdown;

import java.io.IOException;

public interface Bootstrapper {
	public boolean isBootstrapped(SharedPreferences prefs);

	public boolean bootstrap(SharedPreferences prefs, Countdown countdown) throws IOException;
}
