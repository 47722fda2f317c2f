package com.zalvotec.classes.java.awt.image;

/**
 * The constructor keeps none of its arguments, so an instance holds no pixels, size or stride.
 */
public class MemoryImageSource extends ImageProducer {
  /**
   * Constructs an instance of MemoryImageSource.
   *
   * @param width             the width in pixels
   * @param height            the height in pixels
   * @param pixels            an array of pixel values
   * @param offset            index into pixels array of first pixel
   * @param scanlineStride    scan line stride within pixel array
   */
  public MemoryImageSource(int width, int height, int[] pixels, int offset, int scanlineStride) {

  }
}
