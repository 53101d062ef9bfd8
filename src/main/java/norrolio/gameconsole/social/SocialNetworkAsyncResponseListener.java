package norrolio.gameconsole.social;

/**
 * Hears how an asynchronous social network request (login, post) ended.
 */
public interface SocialNetworkAsyncResponseListener {
	/**
	 * One method for each way the request ended: done, cancelled or failed.
	 */
	public void onComplete();

	public void onCancel();

	public void onError(SocialNetworkError error);
}
