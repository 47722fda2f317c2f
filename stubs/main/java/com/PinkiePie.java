// Stand-in (ads): marks where an ad load or show stood; does nothing.
package com;

public class PinkiePie {

	public static void DianePie() {
	}
}
