package norrolio.gameconsole.services;

import java.io.IOException;

/**
 * Runs the added one-time setup steps until each has succeeded once.
 */
public interface BootstrapService {
	public void addBootstrapper(Bootstrapper bootstrapper);

	/**
	 * Runs the added steps that have not yet succeeded once; throws IOException when one fails.
	 */
	public void bootstrap(long timeout) throws IOException;

	/**
	 * True once every added step has succeeded.
	 */
	public boolean isBootstrapped();
}
