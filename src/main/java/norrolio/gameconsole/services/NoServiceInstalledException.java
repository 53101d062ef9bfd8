package norrolio.gameconsole.services;

/**
 * Thrown when the console app that serves the social data is not installed.
 */
public class NoServiceInstalledException extends Exception {
	/**
	 * Fixed so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 1L;

	public NoServiceInstalledException() {
		super("The game console service is not installed");
	}
}
