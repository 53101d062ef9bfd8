/*
 * An IOException subtype that carries only a message string.
 */
package com.dalrodex.utils;

import java.io.IOException;

public class RoamingException extends IOException {
	private static final long serialVersionUID = 1L;
	
	public RoamingException(String msg) {
		super(msg);
	}
}
