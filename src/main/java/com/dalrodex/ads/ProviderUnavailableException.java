package com.dalrodex.ads;

/**
 * An Exception that should be used to signal we're trying to reach out for a provider that isn't fully functional
 * for some reason.
 *
 */
public class ProviderUnavailableException extends Exception {

	/**
	 * Fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -1685115784355697207L;

	public ProviderUnavailableException(String reason) {
		super(reason);
	}

}
