/*
 * Fixes a wall-clock deadline at construction; remaining() never goes below zero, and expired() is
 * true once it reaches zero.
 */
package com.dalrodex.utils;

public class Countdown {
		
		private long expirationTime;

		public Countdown(long milliseconds) {
			expirationTime = System.currentTimeMillis() + milliseconds;
		}
		
		
		public boolean expired() {
			return remaining() <= 0;
		}

		
		public long remaining() {
			return Math.max(0, expirationTime - System.currentTimeMillis());
		}
	}
