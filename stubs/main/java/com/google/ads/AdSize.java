// Stand-in (legacy AdMob SDK com.google.ads, not served): the banner size the old editor
// (com.zalvotec.ImageEditor) asks for.
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
