/*
 * The three kinds of ad that AdsPlatform.hasAdType is asked about.
 */
package com.solvelin.ads;

public enum AdType {
	Interstitial,
	Rewarded,
	AppOpen
}
