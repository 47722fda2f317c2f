package com.solvelin.appsupport.activity.state;

import android.os.Parcel;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.OH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/** Holds a Serializable value and stores it, written into a Parcel, in its own persist file.
  *
  * With autoPersist enabled, every change of the value is written to the persist file immediately
  * (a null value deletes the file), so the persisted version stays in sync with the value in memory.
  *
  * This class is marked as Serializable because it can be part of objects that should be serializable.
  * Only the value is transient; the persist file reference is serialized and the value is read back from it on demand.
  */
public class AutoPersistable<V extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1916853402553578645L;
    private static final String FILENAME_PREFIX = "autoParcel_";

    private final boolean autoPersist;
    /**
     * Transient, so after Java deserialization this is null and get() reloads it from persistFile.
     */
    private transient V value;
    /** The persist file that stores the parcel content */
    private File persistFile;


    public AutoPersistable(BaseApplication app) {
        this(app, true);
    }

    public AutoPersistable(BaseApplication app, boolean autoPersist) {
        this(app, autoPersist, null);
    }

    public AutoPersistable(BaseApplication app, boolean autoPersist, V value) {
        // The path must exist before set(), which may write to persistFile; autoPersist is
        // assigned before set() too, since set() reads it.
        updatePersistFilePath(app);
        this.autoPersist = autoPersist;
        set(value);
    }


    public static void deleteAllPersistFiles(BaseApplication app) {
        File persistDir = app.getPersistDir();
        // listFiles() returns null when the directory does not exist or cannot be listed; then
        // there is nothing to delete.
        File[] files = persistDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            if (f.getName().startsWith(FILENAME_PREFIX) && !f.delete()) {
                D.e("Could not delete persist file: " + f.getAbsolutePath()); //$NON-NLS-1$
                A.sendNonFatalException("AutoPersistable.deleteAllPersistFiles() failed delete, file=" + f); //$NON-NLS-1$
            }
    }


    /**
     * Reads the given file into a memory array with exactly the same size as the file itself.
     *
     * @param file
     * @throws IOException
     */
    public static byte[] readBytesFromFile(File file) throws IOException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            int len = (int) is.getChannel().size();
            byte[] b = new byte[len];

            // A single read() must fill the whole array; a shorter read throws instead of
            // returning partial data. An empty file gives an empty array.
            int read = is.read(b, 0, len);
            if (read != len)
                throw new IllegalStateException("Unexpected state file length"); //$NON-NLS-1$
            return b;
        } finally {
            if (is != null)
                is.close();
        }
    }

    /** Read parcel data from persist file and create a Parcel object from that data */
    public static Parcel readParcelFromFile(File file) throws IOException {
        Parcel parcel = Parcel.obtain();

        byte[] b = readBytesFromFile(file);

        parcel.unmarshall(b, 0, b.length);
        // unmarshall() leaves the position at the end of the data, so it is rewound before any
        // read. The caller must recycle the returned Parcel.
        parcel.setDataPosition(0);

        return parcel;
    }

    /** Reads the persist file and restores the value from it */
    private void readPersistFile() {
        Parcel parcel = null;
        try {
            parcel = readParcelFromFile(persistFile);

            Serializable o = parcel.readSerializable();
            // A Class entry means the value follows as a separate entry, read with that class's
            // loader; otherwise the serializable itself is the value.
            if (o instanceof Class)
                value = (V) parcel.readValue(((Class<?>) o).getClassLoader());
            else
                value = (V) o;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            if (parcel != null)
                parcel.recycle();
        }
    }

    /**
     * Writes the given byte array into the given file and creates the file if it doesn't exist
     *
     * @param file
     * @param data
     * @throws IOException
     */
    public static void writeBytesToFile(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(data);
            os.flush();
        } finally {
            if (os != null)
                os.close();
        }
    }

    /** Writes the given Parcel into the give file */
    public static void writeParcelToFile(File file, Parcel parcel) throws IOException {
        byte[] data = parcel.marshall();
        writeBytesToFile(file, data);
    }

    /** Writes the value into a Parcel and the Parcel to the persist file */
    private void writePersistFile() {
        // A null value is never written; its file is deleted instead, so a file written here never
        // holds null.
        if (this.value != null) {
            Parcel parcel = Parcel.obtain();
            parcel.writeSerializable(this.value);
            try {
                writeParcelToFile(persistFile, parcel);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                parcel.recycle();
            }
        } else { // delete old persist file
            persistFile.delete();
        }
    }

    /** Clears the value (and, when auto-persisting, its underlying file) */
    public void clear() {
        set(null);
    }


    @Override
    protected void finalize() throws Throwable {
        try {
            // This deletes the file only when autoPersist is on and a value is held in memory;
            // otherwise set(null) returns early.
            clear();
        } catch (Throwable e) {/* very unlikely to get here */}
        super.finalize();
    }

    /** If there is no value in memory, tries reading it from the persist file */
    public V get() {
        // value doesn't exist (in memory) - check if there is a persist file
        if (value == null && persistFile.exists()) {
            // The file exists, so a null result means its data could not be turned into a value.
            readPersistFile();
            if (value == null)
                throw new IllegalStateException("Could not read persisted value"); //$NON-NLS-1$
        }
        return value;
    }

    public String getPersistFileName() { return persistFile.getName(); }

    public String getPropertiesDebug() {
        return "autoPersist=" + autoPersist + ", value=" + value; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Writes the current value to the persist file */
    public void persist() {
        // Writes even when autoPersist is off; with a null value the file is deleted.
        writePersistFile();
    }

    /** Assigns the given value and, if it differs from the current one and autoPersist is enabled,
     *  stores it to file */
    public void set(V v) {

        // An equal value skips the write. After deserialization the in-memory value is null, so
        // set(null) then leaves the file in place.
        if (OH.equals(v, value))
            return;

        value = v;
        if (autoPersist)
            writePersistFile();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getPropertiesDebug() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Updates the persist file path based on the next unique ID, moving the content of the file assigned before to it */
    public void updatePersistFilePath(BaseApplication app) {
        File oldFile = persistFile;

        // get new file
        int uniqueId = app.getNextPersistUniqueId();
        // like <persistDir>/autoParcel_14.obj
        persistFile = new File(app.getPersistDir(),
                FILENAME_PREFIX + uniqueId + ".obj"); //$NON-NLS-1$

        // copy the old file's content to the new file, then delete the old file
        if (oldFile != null && oldFile.exists()) {
            try {
                writeBytesToFile(persistFile, readBytesFromFile(oldFile));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            oldFile.delete();
        }
    }
}
