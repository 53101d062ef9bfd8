/*
 * Checked exception whose message states the minimum required service version.
 */
package norrolio.gameconsole.services;

public class IncompatibleServiceVersionException extends Exception{	
	private static final long serialVersionUID = 1L;
	private int mMinVersion;
	
	/**
	 * The version is both stored and embedded in the message text.
	 */
	public IncompatibleServiceVersionException(int minVersion){
		super("Service version too old, minimal required version is " + minVersion);
		mMinVersion = minVersion;
	}	
}
