package com.zalvotec.classes.java.awt.image;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.utils.MemoryTrimmer;
import com.zalvotec.classes.java.awt.Rectangle;

import java.io.File;
import java.io.IOException;

/**
 * Stores one int per pixel in a single-bank DataBuffer of width * height elements.
 */
public class Raster {

  private String TAG = "Raster";
  ProgressEvents event;

  /**
   * The DataBuffer storing image data.
   */
  protected DataBuffer dataBuffer;

  /**
   * The X translation from the Raster to the SampleModel coordinate space.
   */
  protected int sampleModelTranslateX;

  /**
   * The Y translation from the Raster to the SampleModel coordinate space.
   */
  protected int sampleModelTranslateY;

  /**
   * The height in pixels of the area covered by this Raster.
   */
  protected int height;

  /**
   * The width in pixels of the area covered by this Raster.
   */
  protected int width;

  protected int minX;
  protected int minY;

  /**
   * The number of bands for this Raster.
   */
  protected int numBands;

  /**
   * The number of data elements that make up a single pixel in this Raster.
   * This corresponds to the number of data elements per pixels in the
   * <code>SampleModel</code>.
   */
  protected int numDataElements;

  /**
   * The <code>SampleModel</code> describing internal and external
   * layout of the image.
   */
  protected SampleModel sampleModel;

  /**
   * If there is a parent this is the parent raster.
   */
  protected Raster parent;

  public Raster(int width, int height, ProgressEvents event) throws IOException {
    this(width, height, null, false, event);
  }

  public Raster(int width, int height, File srcFile, boolean useVirtualMemory, ProgressEvents event) throws IOException {
    if (event == null)
      throw new IllegalArgumentException("ERROR: event is null");
    this.event = event;

    // The origin is always 0,0 after construction.
    minX = 0;
    minY = 0;
    this.width = width;
    this.height = height;
    try {
      // width * height ints; 1920 x 1080 gives 2,073,600 ints, or 8,294,400 bytes when held in
      // RAM.
      dataBuffer = new DataBuffer(width * height, srcFile, useVirtualMemory, event);
    } catch (OutOfMemoryError err) {
      // not sure if the run-time reaches this line but just in case:
      if (MemoryTrimmer.onTrimMemory != null) {
        // The trim hook runs once and the allocation is retried once; a second OutOfMemoryError
        // propagates.
        MemoryTrimmer.onTrimMemory.run();
        // try again
        dataBuffer = new DataBuffer(width * height, srcFile, useVirtualMemory, event);
      } else
        throw err;
    }
    int bankOffset[] = {0};
    // Bank offset 0 matches the single bank that DataBuffer always creates at offset 0.
    sampleModel = new SampleModel(DataBuffer.TYPE_INT, width, height, 1, width, bankOffset, event);
  }

  public Rectangle getBounds() {
    return new Rectangle(minX, minY, width, height);
  }

  public DataBuffer getDataBuffer() {
    return dataBuffer;
  }

  public int getDataElements(int x, int y, Object outData) {
    // Coordinates shift into sample-model space; this class never assigns the translation fields,
    // so the shift is 0 here.
    return sampleModel.getDataElements(x - sampleModelTranslateX, y - sampleModelTranslateY, outData, dataBuffer);
  }

  public int[] getDataElements(int x, int y, int w, int h, int[] outData) {
    return sampleModel.getDataElements(x, y, w, h, outData, dataBuffer);
  }

  public final int getHeight() {
    return height;
  }

  public final int getMinX() {
    return minX;
  }

  public final int getMinY() {
    return minY;
  }

  public int[] getPixels(int x, int y, int width, int height, int[] outData) {
    return sampleModel.getPixels(x - sampleModelTranslateX, y - sampleModelTranslateY, width, height, outData, dataBuffer);
  }

  public final int getWidth() {
    return width;
  }

  public void setDataElements(int x, int y, int w, int h, int[] data) {
    sampleModel.setDataElements(x - sampleModelTranslateX, y - sampleModelTranslateY, w, h, data, dataBuffer);
  }

  public void setPixels(int x, int y, int w, int h, int[] pixels) {
    sampleModel.setPixels(x - sampleModelTranslateX, y - sampleModelTranslateY, w, h, pixels, dataBuffer);
  }

}
