package com.solvelin.appsupport.activity.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvelin.appsupport.helper.ParcelHelper;

import java.io.Serializable;

/** Base class for state objects that can be persisted through Serializable or Parcelable */
public abstract class BaseState implements Serializable {


    /** State is persisted through Java serialization */
    public static final byte PERSISTENCE_METHOD_SERIALIZABLE = 1;
    /** State is persisted as a Parcelable; the state class must implement Parcelable */
    public static final byte PERSISTENCE_METHOD_PARCELABLE = 2;

    private static final long serialVersionUID = 5005131293771505567L;


    /** Reads a state from parcel */
    public static <S extends BaseState> S readStateFromParcel(Parcel p) {
        S state;
        // The method byte must come first, as written by writeStateToParcel; it decides how the
        // payload is read.
        byte method = p.readByte();
        switch (method) {
            case PERSISTENCE_METHOD_SERIALIZABLE:
                state = (S) p.readSerializable();
                break;
            case PERSISTENCE_METHOD_PARCELABLE:
                state = (S) ParcelHelper.readGenericParcelable(p);
                break;
            default:
                throw new IllegalStateException("Unexpected persistence method: " + method); //$NON-NLS-1$
        }
        // Unknown bytes and null payloads are both rejected, so callers never receive null.
        if (state == null)
            throw new IllegalStateException("State object was read as null"); //$NON-NLS-1$
        return state;
    }

    /** Writes a state object into the Parcel object */
    public static void writeStateToParcel(BaseState state, Parcel p) {
        byte method = state.getPersistenceMethod();
        p.writeByte(method);
        switch (method) {
            case PERSISTENCE_METHOD_SERIALIZABLE:
                p.writeSerializable(state);
                break;
            case PERSISTENCE_METHOD_PARCELABLE:
                // Checked here because a subclass can return PARCELABLE from
                // getPersistenceMethod() without implementing Parcelable.
                if (state instanceof Parcelable == false)
                    throw new IllegalStateException("State object with PARCELABLE persistence-method must implement Parcelable: " + state); //$NON-NLS-1$
                ParcelHelper.writeGenericParcelable(p, (Parcelable) state);
                break;
            default:
                throw new IllegalStateException("Unexpected persistence method: " + method); //$NON-NLS-1$
        }
    }

    protected BaseState() {}

    /**
     * Subclasses override this to choose PARCELABLE. The returned byte is stored with the state
     * and must be 1 or 2 for reading to succeed.
     */
    public byte getPersistenceMethod() { return PERSISTENCE_METHOD_SERIALIZABLE; }

    public String getPropertiesDebug() { return ""; } //$NON-NLS-1$

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getPropertiesDebug() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
