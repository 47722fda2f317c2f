package com.zalvotec.classes.java.awt;

import com.zalvotec.classes.java.awt.image.ImageObserver;
import com.zalvotec.classes.java.awt.image.ImageProducer;

/**
 * The base of the port's images.
 */
public abstract class Image {
	public abstract int getWidth(ImageObserver observer);

	public abstract int getHeight(ImageObserver observer);

	public abstract ImageProducer getSource();
}
