package norrolio.gameconsole.services;

/**
 * Basic immutable class to hold a pair of two objects.
 * The pair object does nothing with the objects it holds. 
 *
 */

final class Result<TValue, TStatus> {
	/**
	 * Both fields are set only in the constructor and have no setters, so the held references
	 * never change.
	 */
	private TValue mValue;
	private TStatus mStatus;
	
	public Result(TValue value, TStatus status) {
		mValue = value;
		mStatus = status;
	}
	
	public TStatus getStatus() {
		return mStatus;
	}
	
	public TValue getValue() {
		return mValue;
	}
}
