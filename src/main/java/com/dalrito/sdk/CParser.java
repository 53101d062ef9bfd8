/*
 * Builds a native object from the text of a JSON object and keeps its pointer for other native
 * calls through getHandle; destroy or finalization frees it once and zeroes the field.
 */
package com.dalrito.sdk;

import org.json.JSONObject;

public class CParser {
	private static native long init0(String parserJson);
	private static native void destroy0(long parserPointer);

	private long m_cParserPointer = 0;

	public CParser(JSONObject json) {
		m_cParserPointer = init0(json.toString());
	}

	public void destroy() {
		if (m_cParserPointer != 0) {
			destroy0(m_cParserPointer);
			m_cParserPointer = 0;
		}
	}

	/**
	 * Returns 0 once the object has been destroyed.
	 */
	public long getHandle() {
		return m_cParserPointer;
	}

	@Override
	protected void finalize( ) throws Throwable {
		destroy();
		super.finalize();
	}
}
