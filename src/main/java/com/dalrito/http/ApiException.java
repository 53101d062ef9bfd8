/*
 * Carries an HTTP status code and detail text as a checked exception whose message methods both
 * join them, so code 404 with detail "Not Found" reads "404 Not Found".
 */
package com.dalrito.http;

public class ApiException extends Exception {
	
	private int m_code;
	private String m_detail;
	
	public ApiException(int code, String detail) {
		super();
		m_code = code;
		m_detail = detail;
	}
	
	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}
	
	@Override
	public String getMessage() {
		return Integer.toString(m_code) + ' ' + m_detail;
	}

}
