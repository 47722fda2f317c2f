/*
 * Moves activity state objects in and out of a Bundle or an Intent under a caller-chosen key,
 * using Java serialization or Parcelable as the state's getPersistenceMethod() reports. Each write
 * stores the method byte in a companion entry beside the state itself. Each read takes that byte
 * first to choose the matching getter, so a read only succeeds on an entry written by the matching
 * write method with the same key. Unknown method bytes and null results end in
 * IllegalStateException.
 */
package com.solvelin.appsupport.activity.state;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.solvelin.appsupport.subclasses.SerializableSparseArray;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

/** State object of an Activity, storable in a Bundle or an Intent */
public class BaseActivityState extends BaseState {


    private static final long serialVersionUID = 5280176261355715928L;
    /**
     * Appended to the caller's key to name the companion entry holding the method byte; key
     * "state" gives "state:serializationMethod".
     */
    private static final String SERIALIZATION_METHOD_SUFFIX = ":serializationMethod"; //$NON-NLS-1$


    public int screenOrientation = 0;
    public boolean recreated = false;
    public final SerializableSparseArray<StaticRequestCallback> requestCallbacks = new SerializableSparseArray<>();


    /** Reads a state from bundle */
    public static <S extends BaseActivityState> S readStateFromBundle(Bundle b, String key) {
        S state;
        // getByte returns 0 for a missing entry, and 0 matches neither constant, so a key never
        // written by writeStateToBundle lands in the default branch and throws.
        byte method = b.getByte(key + SERIALIZATION_METHOD_SUFFIX);
        switch (method) {
            case PERSISTENCE_METHOD_SERIALIZABLE:
                state = (S) b.getSerializable(key);
                break;
            case PERSISTENCE_METHOD_PARCELABLE:
                state = (S) b.getParcelable(key);
                break;
            default:
                throw new IllegalStateException("Unexpected persistence method: " + method); //$NON-NLS-1$
        }
        // The method byte can be present while the state entry itself is missing or null, so this
        // is checked separately.
        if (state == null)
            throw new IllegalStateException("State object was read as null"); //$NON-NLS-1$
        return state;
    }


    /** Reads a state from intent */
    public static <S extends BaseActivityState> S readStateFromIntent(Intent i, String key) {
        S state;
        // The -1 default matches neither constant, so an absent companion extra is rejected like
        // an unknown method.
        byte method = i.getByteExtra(key + SERIALIZATION_METHOD_SUFFIX, (byte) -1);
        switch (method) {
            case PERSISTENCE_METHOD_SERIALIZABLE:
                state = (S) i.getSerializableExtra(key);
                break;
            case PERSISTENCE_METHOD_PARCELABLE:
                state = (S) i.getParcelableExtra(key);
                break;
            default:
                throw new IllegalStateException("Unexpected persistence method: " + method); //$NON-NLS-1$
        }
        if (state == null)
            throw new IllegalStateException("State object was read as null"); //$NON-NLS-1$
        return state;
    }

    /** Writes a state object into the given bundle */
    public static void writeStateToBundle(BaseActivityState state, Bundle b, String key) {
        byte method = state.getPersistenceMethod();
        // Stored before the switch, so the Parcelable check below fails with only the method byte
        // already in the bundle.
        b.putByte(key + SERIALIZATION_METHOD_SUFFIX, method);
        switch (method) {
            case PERSISTENCE_METHOD_SERIALIZABLE:
                b.putSerializable(key, state);
                break;
            case PERSISTENCE_METHOD_PARCELABLE:
                if (state instanceof Parcelable == false)
                    throw new IllegalStateException("State object with PARCELABLE persistence-method must implement Parcelable: " + state); //$NON-NLS-1$
                b.putParcelable(key, (Parcelable) state);
                break;
            default:
                throw new IllegalStateException("Unexpected persistence method: " + method); //$NON-NLS-1$
        }
    }

    /** Writes a state object into the Intent object */
    public static void writeStateToIntent(BaseActivityState state, Intent i, String key) {
        byte method = state.getPersistenceMethod();
        i.putExtra(key + SERIALIZATION_METHOD_SUFFIX, method);
        switch (method) {
            case PERSISTENCE_METHOD_SERIALIZABLE:
                // The static type is Serializable and not Parcelable, so this resolves to the
                // Serializable overload of putExtra.
                i.putExtra(key, state);
                break;
            case PERSISTENCE_METHOD_PARCELABLE:
                // The explicit cast selects the Parcelable overload of putExtra.
                i.putExtra(key, (Parcelable) state);
                break;
            default:
                throw new IllegalStateException("Unexpected persistence method: " + method); //$NON-NLS-1$
        }
    }

}
