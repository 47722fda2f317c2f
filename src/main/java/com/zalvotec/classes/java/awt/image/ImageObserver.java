package com.zalvotec.classes.java.awt.image;

/**
 * Told about an image while it loads; the port's images are always loaded.
 */
public interface ImageObserver {
}
