/*
 * Names the two directions a wallet operation can take: money coming in or money going out.
 */
package com.dalrodex.report.utils;

public enum WalletOperation {
	Deposit,
	Withdraw
}
