package com.dalrodex.api.ads;

/**
 * The type of luring video ad (either incentivised or non incentivised).
 */
public enum VideoKind {

	NonIncentivised,
	Incentivised
}
