/*
 * Keeps one bank of int elements either in a Java int array (RAM) or in a file under the VM
 * storage path that is read and written through memory-mapped regions of a FileChannel (VM). The
 * constructor assigns an id and calls init, which picks the storage from free heap, free disk
 * space, a source file and a force flag. Every element accessor branches on the storage type, and
 * setType, tryUseRAM and useVM move the contents between the two stores by calling init again in
 * re-init mode. After recycle the file is deleted and most public accessors throw RecycledError.
 */
package com.zalvotec.classes.java.awt.image;

import android.os.StatFs;
import android.os.SystemClock;

import com.solvelin.appsupport.runnables.Function;
import com.zalvotec.BitmapEditor.BESettings;
import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.MemoryTrimmer;
import com.zalvotec.classes.java.awt.exceptions.RecycledError;
import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class DataBuffer {

  public static final int TYPE_UNDEFINED = 32;
  public static final int TYPE_FLOAT = 4;
  public static final int TYPE_DOUBLE = 5;

  public static final int TYPE_BYTE = 0;
  public static final int TYPE_USHORT = 1;
  public static final int TYPE_SHORT = 2;
  public static final int TYPE_INT = 3;

  /**
   * Shared counter read and advanced by the full constructor, so each instance gets the next id in
   * creation order; the id appears in the VM file name and in toString.
   */
  public static int nextDataBufferId = 1;

  // storage types
  public static final int TYPE_NONE = 0;
  /**
   * Storage kinds held in the type field; recycle sets it to TYPE_NONE, which neither the VM nor
   * the RAM branch of the accessors expects.
   */
  public static final int TYPE_RAM = 1;
  public static final int TYPE_VM = 2;
  public int dataBufferId;

  protected int dataType;

  protected int offset;

  protected int banks;

  protected int offsets[];

  public int length;

  ProgressEvents event = null;

  /**
   * Set by every setter through notifyChanged and cleared only by validate.
   */
  boolean dataChanged = true;
  String __recycleTrace;
  /**
   * True if data was taken externally by getData() method
   */
  boolean dataTaken = false;
  public boolean recycled = false;
  /**
   * Storage kind (TYPE_NONE, TYPE_RAM or TYPE_VM), separate from dataType, which describes the
   * elements.
   */
  public int type = 0;

  private File dataFile = null;
  private RandomAccessFile randomAccessFile = null;
  private FileChannel fileChannel = null;

  /**
   * Only bank 0 is used; in VM mode data[0] is null after useVM.
   */
  int[][] data;

  /**
   * The id is taken before init because init builds the VM file name from dataBufferId.
   */
  public DataBuffer(int length, File srcFile, boolean forceUseVM, ProgressEvents event) throws IOException {
    this.dataBufferId = nextDataBufferId++;
    init(length, srcFile, forceUseVM, event, false);
  }

  public DataBuffer(int length, ProgressEvents event) throws IOException {
    this(length, null, event);
  }

  public DataBuffer(int length, File srcFile, ProgressEvents event) throws IOException {
    this(length, srcFile, false, event);
  }

  /**
   * Returns the data type size.
   *
   * @param type The data type.
   * @return The data type size.
   * @throws IllegalArgumentException If {@code type} is not valid.
   */
  public static int getDataTypeSize(int type) {
    // Sizes are in bits, e.g. TYPE_FLOAT gives 32 and TYPE_DOUBLE 64; TYPE_UNDEFINED and any other
    // code throw.
    switch (type) {
      case TYPE_BYTE:
        return 8;
      case TYPE_USHORT:
      case TYPE_SHORT:
        return 16;
      case TYPE_INT:
      case TYPE_FLOAT:
        return 32;
      case TYPE_DOUBLE:
        return 64;

      default:
        throw new IllegalArgumentException("Unknown data type {0}");
    }
  }

  /**
   * Converts free heap bytes to an int count at 4 bytes each after keeping 1 MB back, e.g. 9 MB
   * free gives (9437184 - 1048576) / 4 = 2097152; with under 1 MB free the result is negative.
   */
  public static int getMaxRAMLength() {
    long freeMem = Runtime.getRuntime().freeMemory();

    // reserve 1MB for other app code
    return (int) ((freeMem - 1024 * 1024) / 4);
  }

  private int[] getVM(long pos, int length) {
    return getVM(pos, length, null, 0);
  }

  /**
   * Positions and lengths are in ints, so the byte region mapped is pos*4 to pos*4 + length*4. At
   * most min(outData.length, remaining) ints are copied into outData starting at outDataOffset; a
   * fresh array is made when outData is null.
   */
  private int[] getVM(final long pos, final int length, int[] outData, int outDataOffset) {
    if (fileChannel == null)
      throw new IllegalArgumentException("Error in getVM(" + pos + "," + length + ") fileChannel is null");
    if (pos < 0 || length < 0) {
      throw new IllegalArgumentException("Invalid position and maxLength: " + pos + ", " + length);
    }
    try {
      // read directly from the memory-mapped file region
      MappedByteBuffer buf = MemoryTrimmer.create(new Function<MappedByteBuffer>() {
        public MappedByteBuffer run() {
          try {
            // The IOException is wrapped because Function.run declares no checked exceptions.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, pos * 4, length * 4);
          } catch (IOException ex) {
            throw new RuntimeException(ex);
          }
        }
      });
      IntBuffer ib = buf.asIntBuffer();
      int bufRemaining = ib.remaining();
      if (outData == null)
        outData = MemoryTrimmer.createIntArray(bufRemaining);
      ib.get(outData, outDataOffset, Math.min(outData.length, bufRemaining));
    } catch (OutOfMemoryError err) {
      // OutOfMemoryError passes out unchanged so callers can react to low memory; any other
      // failure is wrapped in an Error naming the region.
      throw err;
    } catch (Throwable t) {
      t.printStackTrace();
      throw new Error("Error in getVM(" + pos + "," + length + ")", t);
    }
    return outData;
  }

  public static boolean isSufficientRAM(int minDataLength) {
    // Needs free heap above 4 bytes per int plus a 2 MB reserve, e.g. 1000000 ints need more than
    // 6097152 free bytes.
    return Runtime.getRuntime().freeMemory() > minDataLength * 4 + 2097152L;
  }

  public static boolean isSufficientRAM(int minDataLength, int length) {
    return isSufficientRAM(minDataLength * length);
  }

  public static boolean isSufficientVM(int minDataLength) throws IOException {
    // Compares free bytes on the file system holding the VM path with 4 bytes per int; any failure
    // from StatFs is printed and reported as not sufficient.
    long requiredSpace = minDataLength * 4;
    boolean isSufficient = false;
    try {
      StatFs stat = new StatFs(BESettings.STORAGE_VM_PATH);
      long availableSpace = stat.getBlockSize() * (long) stat.getFreeBlocks();
      isSufficient = availableSpace > requiredSpace;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return isSufficient;
  }

  private void setVM(int[] data, long pos) {
    try {
      // Maps a read-write region at pos*4 sized to the whole array and writes all of data there,
      // so writes go straight to the file.
      MappedByteBuffer buf = fileChannel.map(FileChannel.MapMode.READ_WRITE, pos * 4, data.length * 4);
      IntBuffer intBuf = buf.asIntBuffer();
      intBuf.put(data);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Throws RecycledError if this object is recycled
   */
  protected void checkRecycledAndThrow() {
    if (recycled)
      throw new RecycledError("Cannot use a DataBuffer after recycle, recycleTrace=" + __recycleTrace);
  }

  public boolean copyFile(File sourceFile, File destFile) throws IOException {
    D.i("copyFile()");
    // Copies in 8 KB chunks; when sourceFile is not a regular file nothing is copied, yet true is
    // still returned.
    if (sourceFile.isFile()) {
      FileInputStream fis = new FileInputStream(sourceFile);
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(destFile);
        BufferedInputStream bis = new BufferedInputStream(fis);
        BufferedOutputStream bos = new BufferedOutputStream(fos);

        byte[] buf = new byte[8192];
        int i;
        while ((i = bis.read(buf)) != -1) {
          bos.write(buf, 0, i);
        }
        bis.close();
        bos.close();
      } finally {
        fis.close();
        if (fos != null)
          fos.close();
      }
    }
    return true;
  }

  public boolean fitsInRAM() {
    return isSufficientRAM(length);
  }

  public int[] getData() {
    return getData(false);
  }


  /**
   * Returns a copy either from RAM or from VM when stored in VM
   */
  public int[] getData(int offset, int length) {
    return getDataInto(offset, length, null, 0);
  }

  /**
   * With dontCopyInRAM in RAM mode the live backing array is returned, so caller changes alter
   * this buffer; otherwise a clone, or in VM mode a fresh array read from the whole file, is
   * returned.
   */
  public int[] getData(final boolean dontCopyInRAM) {
    checkRecycledAndThrow();
    notifyTaken();
    int [] r;
    if (type == TYPE_VM)
      r = getVM(0, length);
    else { // TYPE_RAM
      if (dontCopyInRAM)
        r = data[0];
      else {
        r = MemoryTrimmer.create(new Function<int[]>() {
          @Override
          public int[] run() {
            return data[0].clone();
          }
        });
      }
    }
    return r;
  }

  public int[] getDataInto(int offset, int length, int[] outData, int outDataOffset) {
    checkRecycledAndThrow();
    notifyTaken();
    if (type == TYPE_VM)
      outData = getVM(offset, length, outData, outDataOffset);
    else {// TYPE_RAM
      // A plain allocation is tried first and MemoryTrimmer.createIntArray only after an
      // OutOfMemoryError.
      if (outData == null)
        try {
          outData = new int[length];
        } catch (OutOfMemoryError e) {
          outData = MemoryTrimmer.createIntArray(length);
        }
      if (data == null || data[0] == null) {
        BEA.sendDebugEvent("DataBuffer.getDataInto() data[0]==null", "data=" + data + ", type=" + type + ", recycled=" + recycled);
      }
      System.arraycopy(data[0], offset, outData, outDataOffset, length);
    }

    return outData;
  }

  public int[] getDataSafe(int offset, int length) {
    checkRecycledAndThrow();
    // Clamps the request to the stored length, e.g. length 100, offset 90 and a request of 20 read
    // 10 ints; an offset at or past the end yields an empty array.
    int recLen = length;
    if (offset >= this.length)
      return new int[0];
    if (offset + length > this.length)
      recLen = this.length - offset;
    return getData(offset, recLen);
  }

  public int getDataType() {
    return this.dataType;
  }

  public int getElem(int pos) {
    checkRecycledAndThrow();
    if (type == TYPE_VM) {
      // The offset field is added to pos here and in setElem; init always sets it to 0.
      int[] ret = getVM(offset + pos, 1);
      return ret[0];
    } else {
      return data[0][offset + pos];
    }
  }

  public File getFile() {
    return dataFile;
  }

  public int getNumBanks() {
    return banks;
  }

  public int getOffset() {
    return offset;
  }

  public int[] getOffsets() {
    return offsets;
  }

  public int getSize() {
    return length;
  }


  /**
   * isReInitContext keeps the existing data array and, in VM mode, the existing file and channel,
   * which lets tryUseRAM and useVM switch storage without losing the contents still held in the
   * old store.
   */
  public void init(int length, File srcFile, boolean isForcedVM, ProgressEvents event, boolean isReInitContext) throws IOException {
    if (event == null)
      throw new IllegalArgumentException("ERROR: event is null");
    this.event = event;
    dataType = TYPE_INT;
    this.length = length;
    banks = 1;
    offset = 0;
    offsets = new int[banks];
    if (!isReInitContext)
      data = new int[banks][];

    // switch to VM if srcFile is provided or there is not RAM/enough RAM
    if (!isForcedVM && srcFile == null && (isSufficientRAM(length) || !isSufficientVM(length))) {
      try {
        event.onStartProgress("allocating memory", 1);
        data[0] = MemoryTrimmer.createIntArray(length);
        event.onEndProgress("allocating memory");
        this.type = TYPE_RAM;
        return;
      } catch (OutOfMemoryError e) {
        D.e("Insufficient RAM for " + length + " bytes DataBuffer, trying VM next...");
      }
    }

    if (!isSufficientVM(length))
      throw new IOException("Insufficient free space left on device! Allocate another partition for virtual memory.");

    event.onStartProgress("allocating space", 8);

    // Elapsed time plus the buffer id keeps file names from clashing between instances and runs.
    String filename = SystemClock.elapsedRealtime() + "_" + dataBufferId + ".db";


    if (!isReInitContext || dataFile == null) {
      dataFile = new File(BESettings.STORAGE_VM_PATH, filename);

      try {
        if (srcFile == null) {
          randomAccessFile = new RandomAccessFile(dataFile, "rw");
          fileChannel = randomAccessFile.getChannel();
          // map a memory buffer to the file channel
          MappedByteBuffer buf = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, length * 4);
          buf.force(); // pre-fill the buffer
        } else {
          copyFile(srcFile, dataFile);
          randomAccessFile = new RandomAccessFile(dataFile, "rw");
          fileChannel = randomAccessFile.getChannel();
        }
      } catch (Throwable t) {
        t.printStackTrace();
        throw new IOException("Error creating VM file", t);
      }
    }
    // Before failing, a diagnostic event records the file state, write access to the VM directory
    // and the result of creating a probe file there.
    if (!dataFile.isFile()){
      // report diagnostic details about the missing VM file
      try {
        File dummy = new File(BESettings.STORAGE_VM_PATH, "aa123.txt");
        boolean md = dummy.mkdirs();
        BEA.sendDebugEvent("DataBuffer.readArgs() file does not exist error", "dataFile=" + dataFile + ", dataFile.canWrite()=" + (dataFile != null ? dataFile.canWrite() : "?") + ", dataFile.exists()=" + (dataFile != null ? dataFile.exists() : "?") + ", srcFile=" + srcFile + ", srcFile.canRead()=" + (srcFile != null ? srcFile.canRead() : "?") + ", BESettings.STORAGE_VM_PATH=" + BESettings.STORAGE_VM_PATH + ", new File(BESettings.STORAGE_VM_PATH).canWrite()=" + new File(BESettings.STORAGE_VM_PATH).canWrite() + ", md=" + md + ", dummy.canWrite() 1=" + dummy.canWrite() + ", dummy.createNewFile()=" + dummy.createNewFile() + ", dummy.canWrite() 2=" + dummy.canWrite() + ", filename=" + filename+", stdinfo="+ErrorDescriptor.getStandardInfo());
      } catch (Throwable t) {
        BEA.sendDebugEvent("DataBuffer.readArgs() file does not exist error error", "e=" + ErrorDescriptor.getExceptionInfo(t));
      }
      throw new Error("Error creating VM file, file does not exist");
    }
    if (fileChannel == null)
      throw new Error("Error creating fileChannel");

    this.type = TYPE_VM;

    event.onEndProgress("allocating space");
  }

  void notifyChanged() {
    dataChanged = true;
  }


  void notifyTaken() {
    dataTaken = true;
  }

  /**
   * Recycles most used resources represented by this object.
   */
  public void recycle() throws IOException {
    // The stack trace is kept so later RecycledError messages show where recycle happened.
    recycled = true;
    __recycleTrace = ErrorDescriptor.getTrace();

    data = null;
    recycleVM();
    event = null;
    type = TYPE_NONE;
  }


  protected void recycleVM() throws IOException {
    try {
      if (dataFile != null) {
        // The file is deleted before its RandomAccessFile and channel are closed; close failures
        // of the RandomAccessFile are only printed.
        dataFile.delete();
        dataFile = null;
      }
      if (randomAccessFile != null) {
        try {
          randomAccessFile.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (fileChannel != null)
        fileChannel.close();
    } catch (Throwable t) {
      throw new Error("Data recycling could not be completed", t);
    }
  }

  public void setData(int data[]) {
    checkRecycledAndThrow();
    if (data == null)
      throw new IllegalArgumentException("Source data is missing");
    // The length follows the new array; in RAM mode the array itself is stored, not a copy.
    length = data.length;
    if (type == TYPE_VM)
      setVM(data, 0);
    else // TYPE_RAM
      this.data[0] = data;
    notifyChanged();
  }

  /**
   * offset counts ints from the start of the bank.
   */
  public void setData(int[] data, int offset) {
    checkRecycledAndThrow();
    if (type == TYPE_VM)
      setVM(data, offset);
    else
      System.arraycopy(data, 0, this.data[0], offset, data.length);
    notifyChanged();
  }

  public void setElem(int pos, int val) {
    checkRecycledAndThrow();
    if (type == TYPE_VM)
      setVM(new int[]{val}, offset + pos);
    else
      this.data[0][offset + pos] = val;
    notifyChanged();
  }

  public void setType(int type) throws IOException {
    checkRecycledAndThrow();
    if (type != this.type) {
      if (type == TYPE_VM) {
        D.w("moving to VM: " + this);
        useVM();
      } else {
        D.w("moving to RAM: " + this);
        // The whole file is read into a new array before the file is deleted; errors from that
        // deletion are ignored.
        data[0] = getVM(0, length);
        try {
          recycleVM();
        } catch (Exception e) {
        }
      }
      this.type = type;
    }
  }

  @Override
  public String toString() {
    String dataLen = "?";
    if (this.data != null && this.data[0] != null)
      dataLen = this.data[0].length + "";
    return String.format(Locale.ENGLISH, "{DataBuffer %d length=%s%s}", dataBufferId, dataLen,
            recycled ? " recycled" : type == TYPE_VM ? " VM" : type == TYPE_RAM ? " RAM" : " ?");
  }

  /**
   * @return true if ended up as RAM type
   */
  public boolean tryUseRAM() {
    if (this.type == TYPE_VM) {
      try {
        // Re-init keeps the file open, so if init picks RAM the contents are still read from the
        // file, stored by setData and only then the file is removed; if init stays on VM the
        // existing file is reused. An IOException is printed and the result reports the final
        // storage.
        init(length, null, false, event, true);
        if (type == TYPE_RAM) {
          setData(getVM(0, length));
          recycleVM();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return type == TYPE_RAM;
  }

  public void useVM() throws IOException {
    if (type == TYPE_RAM) {
      // With the RAM array kept by re-init, the forced VM init creates a new file, setData copies
      // the array into it, and data[0] is then dropped to free the heap.
      init(length, null, true, event, true);
      if (data != null && data[0] != null) {
        setData(data[0]);
      }
      data[0] = null;
    }
  }

  void validate() {
    dataChanged = false;
  }

}
