/*
 * Base for one-time setup steps. Each subclass passes a fixed UUID whose string form is the
 * SharedPreferences key for its done flag. isBootstrapped reads that flag and gives false when it
 * is absent, and markBootstrapped sets it to true.
 */
package norrolio.gameconsole.bootstrap;

import android.content.SharedPreferences;

import com.dalrodex.utils.Countdown;

import java.io.IOException;
import java.util.UUID;

import norrolio.gameconsole.services.Bootstrapper;

public abstract class AbstractBootstrapper implements Bootstrapper
{
    private final UUID uuid;

    protected AbstractBootstrapper(UUID uuid)
    {
        this.uuid = uuid;
    }

    @Override
    public abstract boolean bootstrap(SharedPreferences sharedPreferences, Countdown totalTimeLeft) throws IOException;

    @Override
    public boolean isBootstrapped(SharedPreferences sharedPreferences)
    {
        return sharedPreferences.getBoolean(uuid.toString(), false);
    }

    protected void markBootstrapped(SharedPreferences sharedPreferences)
    {
        // commit writes the flag synchronously, so it is stored by the time bootstrap returns.
        sharedPreferences.edit().putBoolean(uuid.toString(), true).commit();
    }
}
