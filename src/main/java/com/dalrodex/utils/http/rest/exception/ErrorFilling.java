package com.dalrodex.utils.http.rest.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects several InvalidData errors in one exception; it is never empty right after
 * construction.
 */
public class ErrorFilling extends IllegalArgumentException {

	private static final long serialVersionUID = 5696282260000066833L;

	private List<InvalidData> mErrors;
	
	public ErrorFilling(final InvalidData aError) {
		// No message and no cause; the detail is in the list of errors.
		super(null, null);
		
		mErrors = new ArrayList<InvalidData>(5);
		
		mErrors.add(aError);
	}

	/**
	 * Adds an error to the error list
	 * 
	 * @param aError the error
	 */
	public final void addError(final InvalidData aError) {
		mErrors.add(aError);
	}

	/**
	 * Returns a list of all errors
	 * 
	 * @return a list of all errors
	 */
	public final List<InvalidData> getErrors() {
		// Returns a copy, so callers cannot change the internal list.
		return new ArrayList<InvalidData>(mErrors);
	}
	
	/**
	 * Returns true is this error is empty
	 * 
	 * @return true is this error is empty
	 */
	public boolean isEmpty() {
		return mErrors.size() <= 0;
	}
}
