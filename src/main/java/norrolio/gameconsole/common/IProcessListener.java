package norrolio.gameconsole.common;

/**
 * Follows a process that runs elsewhere: its start, its progress and its end.
 */
public interface IProcessListener<T> {
	public void onStart(Object sender, T args);

	/**
	 * The capital O is part of the signature, so overrides must spell it exactly so.
	 */
	public void OnProgress(Object sender, T args);

	public void onEnd(Object sender, T args);
}
