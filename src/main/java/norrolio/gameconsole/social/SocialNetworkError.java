/*
 * Holds one social network error message, returned by getMessage and toString.
 */
package norrolio.gameconsole.social;

public class SocialNetworkError {
	private final String mMsg;

	public SocialNetworkError(String msg) {
		mMsg = msg;
	}
	
	public String getMessage() {
		return mMsg;
	}
	
	@Override
	public String toString() {
		return mMsg;
	}
}
