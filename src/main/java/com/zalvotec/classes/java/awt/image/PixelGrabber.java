/*
 * Provides a pixel grabber whose constructors keep none of their arguments, whose width, height
 * and status are always 0, whose pixel array is always null, and whose grabPixels does nothing.
 */
package com.zalvotec.classes.java.awt.image;

import com.zalvotec.classes.java.awt.Image;

public class PixelGrabber {
  public PixelGrabber(ImageProducer ip, int x, int y, int w, int h, Object pix, int off, int scansize) {
    // not implemented
  }

  public PixelGrabber(Image image, int x, int y, int w, int h, Object pix, int off, int scansize) {
    // not implemented
  }

  public int getHeight() {
    return 0;
  }

  public int[] getPixels() {
    return null;
  }

  public int getWidth() {
    return 0;
  }

  public void grabPixels() {

  }

  public int status() {
    return 0;
  }
}
