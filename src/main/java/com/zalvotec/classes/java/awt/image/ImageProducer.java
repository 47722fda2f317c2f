package com.zalvotec.classes.java.awt.image;

/**
 * A source of image pixels.
 */
public abstract class ImageProducer {
}
