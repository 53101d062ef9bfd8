/*
 * Lists the three outcomes a wallet operation can end with: success, failure or cancellation.
 */
package com.dalrodex.report.utils;

public enum WalletResult {
	Success,
	Failed,
	Cancel
}
