/*
 * Converts state objects and plain Serializable objects to and from raw Parcel bytes for storage
 * in files or streams. The state methods delegate to BaseState's parcel methods, which put a
 * persistence-method byte before the state. The object methods store a bare Serializable without
 * that byte, so data from one pair cannot be read by the other. Every method obtains its own
 * Parcel and recycles it in finally, and wraps failures in RuntimeException.
 */
package com.solvelin.appsupport.activity.state;

import android.os.Parcel;

import com.solvelin.appsupport.helper.IS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/** Application state that can be written to and read from a persist file through a Parcel */
public class BaseApplicationState extends BaseState {


    private static final long serialVersionUID = -6462832370711797602L;


    /** Reads a simple serializable object from the given stream */
    public static <S> S readObjectFromFile(InputStream is) {
        S object;
        Parcel parcel = Parcel.obtain();
        try {
            byte[] b = IS.getByteArrayFromInputStream(is);
            parcel.unmarshall(b, 0, b.length);
            // unmarshall leaves the data position at the end of the data, so it is rewound before
            // reading.
            parcel.setDataPosition(0);

            object = (S) parcel.readSerializable();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            parcel.recycle();
        }
        return object;
    }


    /** Reads a state from file */
    public static <S extends BaseState> S readStateFromFile(File file) {
        S state;
        Parcel parcel = Parcel.obtain();
        try {
            FileInputStream is = new FileInputStream(file);
            int len;
            byte[] b;
            try {
                // The file size becomes the buffer length. A single read call that returns fewer
                // bytes throws, which reaches the caller as a RuntimeException.
                len = (int) is.getChannel().size();
                b = new byte[len];

                int read = is.read(b, 0, len);
                if (read != len)
                    throw new IllegalStateException("Unexpected state file length"); //$NON-NLS-1$
            } finally {
                // The stream is closed before the bytes are unmarshalled, even when the read
                // fails.
                is.close();
            }

            parcel.unmarshall(b, 0, len);
            parcel.setDataPosition(0);

            // Reads the method byte first, then the state in the matching form.
            state = readStateFromParcel(parcel);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            parcel.recycle();
        }
        return state;
    }

    /** Writes a simple serializable object to the given stream */
    public static void writeObjectToFile(Serializable object, OutputStream os) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeSerializable(object);
            byte[] data = parcel.marshall();
            // The stream is neither flushed nor closed here; whoever passed it in still owns it.
            os.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            parcel.recycle();
        }

    }


    /** Writes a state in a parcel and then writes the parcel to file */
    public static void writeStateToFile(BaseState state, File file) {
        Parcel parcel = Parcel.obtain();
        try {
            writeStateToParcel(state, parcel);

            // write parcel to file
            file.getParentFile().mkdirs();
            // FileOutputStream truncates an existing file, so the old state is replaced rather
            // than appended to.
            FileOutputStream os = new FileOutputStream(file);
            try {
                os.write(parcel.marshall());
                os.flush();
            } finally {
                os.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public String getPropertiesDebug() {
    	// An empty string makes toString give just the class name with empty parentheses, such as
    	// "BaseApplicationState()".
    	return ""; //$NON-NLS-1$
    }

    @Override
    public String toString() {
    	return getClass().getSimpleName() + "(" + getPropertiesDebug() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
